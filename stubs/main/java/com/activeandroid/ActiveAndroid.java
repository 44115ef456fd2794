/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small working replacement on
 * Android's own SQLite. The database is opened here; tables are made from the model annotations.
 */
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    public static synchronized void initialize(Context context) {
        Cache.initialize(context);
    }

    public static synchronized void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
