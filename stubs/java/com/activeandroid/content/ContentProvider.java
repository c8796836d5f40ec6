// Stand-in for the ActiveAndroid ORM, written from this app's callers: a provider that opens the
// database with getConfiguration() and serves its tables (content://authority/TableName).
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

public class ContentProvider extends android.content.ContentProvider {
    protected Configuration getConfiguration() {
        return new Configuration.Builder(getContext()).create();
    }

    @Override
    public boolean onCreate() {
        ActiveAndroid.initialize(getConfiguration());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Null here; ActiveAndroid's provider returns a per-table MIME type.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Unlike ActiveAndroid, no notification URI is set and the writes below notify nothing.
        return Cache.openDatabase().query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, Cache.openDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return Cache.openDatabase().update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return Cache.openDatabase().delete(table(uri), selection, args);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }
}
