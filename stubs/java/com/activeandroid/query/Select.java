// Stand-in for the ActiveAndroid ORM, written from this app's callers: starts a SELECT; the given
// columns (e.g. "b.*") replace the default of all columns of the from-table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    private final String columns;

    public Select(String... columns) {
        this.columns = columns.length == 0 ? null : String.join(", ", columns);
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, columns, false);
    }
}
