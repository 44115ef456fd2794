/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: the FROM part of a select or a
 * delete, with alias, inner join, where (bound parameters), order, limit and offset.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final Object query;
    private String alias;
    private final StringBuilder joins = new StringBuilder();
    private String where;
    private final List<Object> args = new ArrayList<>();
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> table, Object query) {
        this.table = table;
        this.query = query;
    }

    public From as(String alias) {
        if (joins.length() > 0) {
            joins.append(" AS ").append(alias);
        } else {
            this.alias = alias;
        }
        return this;
    }

    public From innerJoin(Class<? extends Model> joined) {
        joins.append(" INNER JOIN ").append(Cache.getTableInfo(joined).getTableName());
        return this;
    }

    public From on(String on) {
        joins.append(" ON ").append(on);
        return this;
    }

    public From where(String where, Object... whereArgs) {
        this.where = where;
        args.addAll(Arrays.asList(whereArgs));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder();
        if (query instanceof Select) {
            sql.append(((Select) query).toSql(alias));
        } else {
            sql.append("DELETE ");
        }
        sql.append("FROM ").append(Cache.getTableInfo(table).getTableName());
        if (alias != null) {
            sql.append(" AS ").append(alias);
        }
        sql.append(joins);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    /**
     * The selected rows as models; a delete runs and gives an empty list.
     */
    public <T extends Model> List<T> execute() {
        // A delete gives an empty list here, while ActiveAndroid's From gives null for it.
        if (query instanceof Delete) {
            QueryRunner.execute(toSql(), args.toArray());
            return new ArrayList<>();
        }
        return QueryRunner.query(table, toSql(), args.toArray());
    }

    public <T extends Model> T executeSingle() {
        // Only a select gets LIMIT 1, and a limit already set is kept. ActiveAndroid's From forces
        // limit 1 for a delete as well, so a delete run through executeSingle here removes every
        // matching row.
        if (query instanceof Select && limit == null) {
            limit = "1";
        }
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
