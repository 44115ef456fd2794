/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: SELECT [columns] FROM ...
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] columns;

    public Select() {
        this.columns = null;
    }

    public Select(String... columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    String toSql(String alias) {
        if (columns != null && columns.length > 0) {
            return "SELECT " + android.text.TextUtils.join(", ", columns) + " ";
        }
        // Given an alias, this stub selects alias.* where ActiveAndroid selects *.
        return alias == null ? "SELECT * " : "SELECT " + alias + ".* ";
    }
}
