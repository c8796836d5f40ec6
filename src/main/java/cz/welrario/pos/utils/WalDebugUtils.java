package cz.welrario.pos.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Debug log of the database's write-ahead-log state (tag "WalDebug").
 */
public class WalDebugUtils {

    private static final String TAG = "WalDebug";

    /**
     * Logs whether WAL is on and the sizes of the database file and its -wal and -shm files.
     */
    public static void logWalStatus(Context context, SQLiteDatabase db, String databaseName) {
        File file = context.getDatabasePath(databaseName);
        Log.d(TAG, databaseName + ": wal enabled=" + db.isWriteAheadLoggingEnabled()
                + ", db=" + file.length() + " B, wal=" + new File(file.getPath() + "-wal").length()
                + " B, shm=" + new File(file.getPath() + "-shm").length() + " B");
    }

    public static void logJournalMode(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("PRAGMA journal_mode", null)) {
            Log.d(TAG, "journal_mode=" + (cursor.moveToFirst() ? cursor.getString(0) : "?"));
        }
    }
}
