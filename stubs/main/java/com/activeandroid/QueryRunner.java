/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: runs the SQL the query builders
 * make, with every value bound as a parameter.
 */
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class QueryRunner {

    public static void execute(String sql, Object[] args) {
        Cache.openDatabase().execSQL(sql, TableInfo.toSqlArgs(args));
    }

    public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, Object[] args) {
        TableInfo info = Cache.getTableInfo(type);
        Cursor cursor = Cache.openDatabase().rawQuery(sql, TableInfo.toStringArgs(args));
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                rows.add(info.<T>fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
