// Stand-in for the ActiveAndroid ORM, written from this app's callers: base class of the table
// models (save, delete, load by id). Referenced models are loaded with their row; within one load
// each row becomes one instance, so reference cycles end.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class Model {
    private static final ThreadLocal<Map<String, Model>> LOADING = new ThreadLocal<>();

    private Long mId;

    public Long getId() {
        return mId;
    }

    /** Inserts the row (or updates it when it has an id) and returns the id. */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        List<String> names = new ArrayList<>(info.getColumns().keySet());
        List<Object> values = new ArrayList<>();
        try {
            for (Field field : info.getColumns().values()) {
                values.add(field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = Cache.openDatabase();
        if (mId != null) {
            values.add(mId);
            try (SQLiteStatement st = db.compileStatement("UPDATE " + info.getTableName() + " SET "
                    + String.join(" = ?, ", names) + " = ? WHERE " + info.getIdName() + " = ?")) {
                SQLiteUtils.bind(st, values.toArray());
                if (st.executeUpdateDelete() > 0) {
                    return mId;
                }
            }
            // Unlike ActiveAndroid, whose save() only updates when an id is set, a missing row is
            // then inserted with this id.
            names.add(info.getIdName());
        }
        try (SQLiteStatement st = db.compileStatement("INSERT INTO " + info.getTableName() + " ("
                + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")")) {
            SQLiteUtils.bind(st, values.toArray());
            mId = st.executeInsert();
        }
        // ActiveAndroid also notifies the content resolver of the change at this point; this stub
        // sends no notification, and delete() sends none either.
        return mId;
    }

    public void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteUtils.execSql("DELETE FROM " + info.getTableName() + " WHERE " + info.getIdName() + " = ?",
                new Object[]{mId});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).getIdName() + " = ?", id).executeSingle();
    }

    /** Reads every row of the cursor into a new instance of type (public no-arg constructor). */
    public static <T extends Model> List<T> fromCursor(Class<T> type, Cursor cursor) {
        Map<String, Model> seen = LOADING.get();
        boolean outer = seen == null;
        if (outer) {
            LOADING.set(seen = new HashMap<>());
        }
        try {
            TableInfo info = Cache.getTableInfo(type);
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndexOrThrow(info.getIdName());
            List<T> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.mId = cursor.getLong(idIndex);
                seen.put(info.getTableName() + '#' + model.mId, model);
                for (Map.Entry<String, Field> column : info.getColumns().entrySet()) {
                    int i = cursor.getColumnIndex(column.getKey());
                    Field field = column.getValue();
                    if (i < 0 || cursor.isNull(i) && field.getType().isPrimitive()) {
                        continue;
                    }
                    field.set(model, cursor.isNull(i) ? null : read(cursor, i, field.getType(), seen));
                }
                list.add(type.cast(model));
            }
            return list;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            if (outer) {
                LOADING.remove();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor c, int i, Class<?> t, Map<String, Model> seen) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == char.class || t == Character.class) return c.getString(i).charAt(0);
        if (t == byte[].class) return c.getBlob(i);
        if (t == Date.class) return new Date(c.getLong(i));
        if (t == BigDecimal.class) return new BigDecimal(c.getString(i));
        if (t.isEnum()) return Enum.valueOf((Class) t, c.getString(i));
        Class<? extends Model> ref = t.asSubclass(Model.class);
        // Only rows met in the current load are reused; ActiveAndroid also looks in its entity
        // cache shared across loads, so separate loads here give separate instances.
        Model known = seen.get(Cache.getTableInfo(ref).getTableName() + '#' + c.getLong(i));
        return known != null ? known : load(ref, c.getLong(i));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Model) || mId == null) {
            return this == o;
        }
        Model other = (Model) o;
        return mId.equals(other.mId) && table().equals(other.table());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : Objects.hash(table(), mId);
    }

    @Override
    public String toString() {
        return table() + "@" + mId;
    }

    private String table() {
        return Cache.getTableInfo(getClass()).getTableName();
    }
}
