/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: holds the context, the open
 * database and each model's table description (made, and its table created, on first use).
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static final String DB_NAME = "Application.db";
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();

    static synchronized void initialize(Context context) {
        if (sHelper != null && sContext == context.getApplicationContext()) {
            return;
        }
        dispose();
        sContext = context.getApplicationContext();
        // The name is fixed as Application.db and the version as 1, and onCreate and onUpgrade are
        // empty; ActiveAndroid reads the name and version from the manifest, and its helper
        // creates the tables and runs migrations.
        sHelper = new SQLiteOpenHelper(sContext, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sTables.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return sHelper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            openDatabase().execSQL(info.createSql());
            sTables.put(type, info);
        }
        return info;
    }
}
