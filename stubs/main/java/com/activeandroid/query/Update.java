/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: UPDATE table SET ... WHERE ...
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    final Class<? extends Model> table;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    public Set set(String set) {
        return new Set(this, set, new Object[0]);
    }

    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }
}
