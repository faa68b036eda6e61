/*
 * Keeps one shared SQLite helper over the file desk_community.db and hands out its category DAO
 * through categoryDao(); when the file is first made, its one table of forums and sub-forums is
 * created.
 */
package com.zoho.desk.asap.asap_community.localdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local community database: the forums and sub-forums last fetched from the portal.
 */
public class DeskCommunityDatabase extends SQLiteOpenHelper {
    private static DeskCommunityDatabase instance;
    /**
     * Built with this helper, so the DAO and the database it opens always belong together.
     */
    private final CategoryDao categoryDao = new CategoryDao(this);

    private DeskCommunityDatabase(Context context) {
        super(context, "desk_community.db", null, 1);
    }

    public static synchronized DeskCommunityDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared helper never holds on to a caller's
            // activity.
            instance = new DeskCommunityDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public CategoryDao categoryDao() {
        return categoryDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE community_category (id TEXT PRIMARY KEY, name TEXT, parentCategoryId TEXT,"
                + " isLocked INTEGER, postCount INTEGER, permissions TEXT, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
