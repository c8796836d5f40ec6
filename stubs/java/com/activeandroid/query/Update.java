// Stand-in for the ActiveAndroid ORM, written from this app's callers: UPDATE table SET ... WHERE ...
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Update {
    private final Class<? extends Model> type;
    private String set;
    private final List<Object> setArgs = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Object> whereArgs = new ArrayList<>();

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * Returns this Update itself, whereas ActiveAndroid's set returns a separate Set object, and
     * where and execute are called on that.
     */
    public Update set(String set, Object... args) {
        this.set = set;
        Collections.addAll(setArgs, args);
        return this;
    }

    /** Clauses of repeated calls are joined with AND. */
    public Update where(String clause, Object... args) {
        wheres.add(clause);
        Collections.addAll(whereArgs, args);
        return this;
    }

    public void execute() {
        List<Object> args = new ArrayList<>(setArgs);
        args.addAll(whereArgs);
        SQLiteUtils.execSql("UPDATE " + Cache.getTableInfo(type).getTableName() + " SET " + set
                + (wheres.isEmpty() ? "" : " WHERE (" + String.join(") AND (", wheres) + ")"), args.toArray());
    }
}
