/*
 * Android creates this content provider at app start. Its onCreate stores the Application in a
 * static field read through application(), which returns null before that. The provider serves no
 * data: query, getType and insert return null, while delete and update report 0 rows.
 */
package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Started by Android with the app (declared in the manifest): hands the Application to the live-chat code.
 */
public class MobilistenInitProvider extends ContentProvider {

    private static Application application;

    public static Application application() {
        return application;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // The context may already be the Application; otherwise its application context is taken,
        // and the cast requires that to be an Application.
        application = (Application) (context instanceof Application ? context : context.getApplicationContext());
        // Returning true tells Android the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
