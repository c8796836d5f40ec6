// Stand-in for the ActiveAndroid ORM, written from this app's callers: runs SQL with bound
// arguments, loads query rows into models and writes a model's CREATE TABLE statement.
package com.activeandroid.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        execSql(sql, new Object[0]);
    }

    public static void execSql(String sql, Object[] args) {
        try (SQLiteStatement st = Cache.openDatabase().compileStatement(sql)) {
            bind(st, args);
            st.execute();
        }
        // Calling Cache.clearTables after a DROP statement is this stub's own step;
        // ActiveAndroid's execSql only hands the statement and its arguments to the database.
        if (sql.trim().regionMatches(true, 0, "DROP", 0, 4)) {
            Cache.clearTables();
        }
    }

    /**
     * ActiveAndroid's rawQuery takes String[] arguments and binds each one as text; this stub
     * takes Object[] and binds typed values through bind.
     */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, Object[] args) {
        try (Cursor cursor = Cache.openDatabase().rawQueryWithFactory((db, driver, table, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null)) {
            return Model.fromCursor(type, cursor);
        }
    }

    /** Binds values as SQLite stores them: a model as its id, booleans as 1/0, dates as millis, enums by name. */
    public static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof Model) v = ((Model) v).getId();
            else if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
            else if (v instanceof Date) v = ((Date) v).getTime();
            else if (v instanceof Enum) v = ((Enum<?>) v).name();
            if (v == null) program.bindNull(i + 1);
            else if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) program.bindDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Number) program.bindLong(i + 1, ((Number) v).longValue());
            else if (v instanceof byte[]) program.bindBlob(i + 1, (byte[]) v);
            else program.bindString(i + 1, v.toString());
        }
    }

    /**
     * Of the Column annotation, only unique, onUniqueConflict, onDelete and onUpdate are used
     * here; ActiveAndroid's definition also writes the notNull and length constraints.
     */
    public static String createTableDefinition(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.getTableName())
                .append(" (").append(info.getIdName()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : info.getColumns().entrySet()) {
            Class<?> t = column.getValue().getType();
            Column annotation = column.getValue().getAnnotation(Column.class);
            sql.append(", ").append(column.getKey()).append(' ').append(sqlType(t));
            if (annotation.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(annotation.onUniqueConflict());
            }
            if (Model.class.isAssignableFrom(t)) {
                TableInfo ref = Cache.getTableInfo(t.asSubclass(Model.class));
                sql.append(" REFERENCES ").append(ref.getTableName()).append('(').append(ref.getIdName())
                        .append(") ON DELETE ").append(annotation.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(annotation.onUpdate().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == double.class || t == float.class || t == Double.class || t == Float.class || t == BigDecimal.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class || t.isEnum()) {
            return "TEXT";
        }
        return t == byte[].class ? "BLOB" : "INTEGER";
    }
}
