// Stand-in for the ActiveAndroid ORM, written from this app's callers: the body of a SELECT or
// DELETE on the model type T. Clauses of repeated where() calls are joined with AND; strings are
// used verbatim and values are bound to the ? placeholders.
package com.activeandroid.query;

import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class From<T extends Model> {
    private final Class<T> type;
    private final String columns;
    private final boolean delete;
    private String alias;
    private String groupBy;
    private String orderBy;
    private Integer limit;
    private Integer offset;
    private final List<Join> joins = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();

    From(Class<T> type, String columns, boolean delete) {
        this.type = type;
        this.columns = columns;
        this.delete = delete;
    }

    public From<T> as(String alias) {
        this.alias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return new Join("JOIN ", table);
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join("LEFT JOIN ", table);
    }

    public From<T> where(String clause, Object... values) {
        wheres.add(clause);
        Collections.addAll(args, values);
        return this;
    }

    /** Each non-empty word must occur (LIKE %word%) in the ascii column, or in any text column if there is none. */
    public From<T> search(String[] words) {
        return search(type, alias, words);
    }

    /** search() over the first joined table. */
    public From<T> searchItem(String[] words) {
        return search(joins.get(0).table, joins.get(0).alias, words);
    }

    private From<T> search(Class<? extends Model> table, String as, String[] words) {
        TableInfo info = Cache.getTableInfo(table);
        String prefix = (as != null ? as : info.getTableName()) + ".";
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Field> column : info.getColumns().entrySet()) {
            if (column.getValue().getType() == String.class) {
                names.add(column.getKey());
            }
        }
        if (names.contains("ascii")) {
            names = Collections.singletonList("ascii");
        }
        for (String word : words) {
            if (!word.isEmpty()) {
                where(prefix + String.join(" LIKE ? OR " + prefix, names) + " LIKE ?",
                        Collections.nCopies(names.size(), "%" + word + "%").toArray());
            }
        }
        return this;
    }

    public From<T> groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The rows as models; for a Delete, deletes them and returns null. */
    public List<T> execute() {
        if (delete) {
            // Unlike ActiveAndroid, a delete run through this From sends no content change
            // notification.
            SQLiteUtils.execSql(sql(null), args.toArray());
            return null;
        }
        return SQLiteUtils.rawQuery(type, sql(limit), args.toArray());
    }

    public T executeSingle() {
        List<T> rows = SQLiteUtils.rawQuery(type, sql(1), args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return (int) longFor("SELECT COUNT(*) FROM (" + sql(limit) + ")");
    }

    public boolean exists() {
        return longFor("SELECT EXISTS (" + sql(limit) + ")") != 0;
    }

    private long longFor(String sql) {
        try (SQLiteStatement st = Cache.openDatabase().compileStatement(sql)) {
            SQLiteUtils.bind(st, args.toArray());
            return st.simpleQueryForLong();
        }
    }

    private String sql(Integer rows) {
        String table = Cache.getTableInfo(type).getTableName();
        // With joins and no column list, only the main table's columns are selected (alias.* or
        // table.*); ActiveAndroid's Select puts a plain * here.
        StringBuilder sql = new StringBuilder(delete ? "DELETE" : "SELECT " + (columns != null ? columns
                : joins.isEmpty() ? "*" : (alias != null ? alias : table) + ".*"));
        sql.append(" FROM ").append(table).append(alias != null ? " " + alias : "");
        for (Join join : joins) {
            sql.append(' ').append(join.kind).append(Cache.getTableInfo(join.table).getTableName())
                    .append(join.alias != null ? " " + join.alias : "").append(" ON ").append(join.on);
        }
        if (!wheres.isEmpty()) sql.append(" WHERE (").append(String.join(") AND (", wheres)).append(')');
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (rows != null || offset != null) sql.append(" LIMIT ").append(rows != null ? rows : -1);
        if (offset != null) sql.append(" OFFSET ").append(offset);
        return sql.toString();
    }

    public class Join {
        private final String kind;
        private final Class<? extends Model> table;
        private String alias;
        private String on;

        Join(String kind, Class<? extends Model> table) {
            this.kind = kind;
            this.table = table;
        }

        public Join as(String alias) {
            this.alias = alias;
            return this;
        }

        public From<T> on(String on) {
            this.on = on;
            // A join enters the query only once on() is called; ActiveAndroid's From keeps every
            // join from join() itself, and its Join also offers using().
            joins.add(this);
            return From.this;
        }
    }
}
