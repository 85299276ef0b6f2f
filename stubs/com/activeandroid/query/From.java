/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): a SELECT over one model's
 * table, built by Select.from(). Rows are the from-table's only (joins filter). where() clauses
 * are joined with AND, or() with OR, each in parentheses. Arguments are bound as parameters: a
 * Model as its Id, a Boolean as 1 or 0, anything else as its String.valueOf.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

    private final Class<T> type;
    private final String table;
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
        this.table = Cache.getTableName(type);
    }

    /** An inner join; follow it with on(). */
    public From<T> join(Class<? extends Model> joined) {
        joins.append(" INNER JOIN \"").append(Cache.getTableName(joined)).append('"');
        return this;
    }

    public From<T> on(String condition) {
        joins.append(" ON ").append(condition);
        return this;
    }

    public From<T> where(String clause, Object... args) {
        return clause(" AND ", clause, args);
    }

    public From<T> or(String clause, Object... args) {
        return clause(" OR ", clause, args);
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<T> execute() {
        return SQLiteUtils.rawQuery(type, sql(null), args.toArray(new String[0]));
    }

    /** The first row's object, or null. */
    public T executeSingle() {
        List<T> list = SQLiteUtils.rawQuery(type, sql("1"), args.toArray(new String[0]));
        return list.isEmpty() ? null : list.get(0);
    }

    private From<T> clause(String operator, String clause, Object[] values) {
        where.append(where.length() == 0 ? "" : operator).append('(').append(clause).append(')');
        for (Object value : values) {
            args.add(toArg(value));
        }
        return this;
    }

    private static String toArg(Object value) {
        if (value instanceof Model) {
            Long id = ((Model) value).getId();
            return id == null ? null : id.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : String.valueOf(value);
    }

    private String sql(String limit) {
        StringBuilder sql = new StringBuilder("SELECT \"").append(table).append("\".* FROM \"")
                .append(table).append('"').append(joins);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
