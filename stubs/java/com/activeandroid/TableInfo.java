// Stand-in for the ActiveAndroid ORM, written from this app's callers: table name, id column and
// the @Column fields (by column name) of one model class.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class TableInfo {
    private final String name;
    private final String idName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !columns.containsKey(column.name())) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    public String getTableName() {
        return name;
    }

    public String getIdName() {
        return idName;
    }

    public Map<String, Field> getColumns() {
        return columns;
    }
}
