// Stand-in for the ActiveAndroid ORM, written from this app's callers: opens and closes the
// database and wraps its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    /** Opens the database once; tables of the listed models are created now, others on first use. */
    public static synchronized void initialize(Configuration config) {
        if (Cache.helper == null) {
            Cache.helper = new SQLiteOpenHelper(config.context, config.name, null, config.version) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    db.setForeignKeyConstraintsEnabled(true);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        for (Class<? extends Model> type : config.models) {
            Cache.getTableInfo(type);
        }
    }

    public static synchronized void dispose() {
        if (Cache.helper != null) {
            Cache.helper.close();
            Cache.helper = null;
        }
        Cache.clearTables();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
