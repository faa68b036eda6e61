/*
 * Serves the app's SQLite database through a ContentProvider, where the last path segment of each
 * uri names the table to query, insert into, update or delete from. onCreate stores an open helper
 * in a static field that getDatabase reads. Other code can therefore use the writable database
 * directly, but only after the provider's onCreate has run.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The live-chat SQLite database (tables of {@link ZohoLDContract}), one table per content uri. */
public class ZohoLDProvider extends ContentProvider {

    /**
     * Static, so getDatabase works without a provider instance; a second provider instance's
     * onCreate would replace it.
     */
    private static SQLiteOpenHelper helper;

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having clauses cannot be passed through this provider.
        return getDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that number becomes
        // the last segment of the returned uri.
        return Uri.withAppendedPath(uri, String.valueOf(getDatabase().insert(uri.getLastPathSegment(), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "siq_livechat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created.
            db.execSQL(ZohoLDContract.ChatConversation.CREATE);
            db.execSQL(ZohoLDContract.Messages.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
