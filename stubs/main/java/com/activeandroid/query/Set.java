/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: the SET and WHERE parts of an
 * update; every value is a bound parameter.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Update update;
    private final String set;
    private final List<Object> args = new ArrayList<>();
    private String where;

    Set(Update update, String set, Object[] setArgs) {
        this.update = update;
        this.set = set;
        args.addAll(Arrays.asList(setArgs));
    }

    public Set where(String where, Object... whereArgs) {
        this.where = where;
        args.addAll(Arrays.asList(whereArgs));
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + Cache.getTableInfo(update.table).getTableName() + " SET " + set
                + (where == null ? "" : " WHERE " + where);
        QueryRunner.execute(sql, args.toArray());
    }
}
