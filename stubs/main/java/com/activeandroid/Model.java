/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: the base of the stored models,
 * with the "Id" column the queries name. save() inserts or updates the row and returns its id.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Unlike ActiveAndroid's save, this sends no content-change notification after writing.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, info.toValues(this));
        } else {
            db.update(info.getTableName(), info.toValues(this), "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }
}
