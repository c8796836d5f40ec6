// Stand-in for the ActiveAndroid ORM, written from this app's callers: the open database and the
// table of each model class, created (CREATE TABLE IF NOT EXISTS) the first time the class is used.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.util.SQLiteUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> CREATED = ConcurrentHashMap.newKeySet();

    private Cache() {
    }

    public static SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = INFOS.computeIfAbsent(type, TableInfo::new);
        if (helper != null && CREATED.add(type)) {
            openDatabase().execSQL(SQLiteUtils.createTableDefinition(info));
        }
        return info;
    }

    /** Forgets which tables were created, so that the next use creates them again (after a DROP). */
    public static void clearTables() {
        CREATED.clear();
    }
}
