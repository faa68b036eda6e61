/*
 * Stores forums in the community_category table of DeskCommunityDatabase and reads them back as
 * entities. replaceAll rewrites the whole table in one transaction, saving each forum's list
 * position and its permissions as JSON. Every read goes through query, which orders rows by that
 * position and decodes the JSON again. Lookups are by id, by parent id, or for the top-level
 * forums that have no parent.
 */
package com.zoho.desk.asap.asap_community.localdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and replaces the stored forums; reads are synchronous.
 */
public class CategoryDao {
    private final DeskCommunityDatabase database;
    private final Gson gson = new Gson();

    /**
     * Package-private, so only code in this package can build one.
     */
    CategoryDao(DeskCommunityDatabase database) {
        this.database = database;
    }

    public CommunityCategoryEntity getCategory(String id) {
        // Returns the first row in position order, or null when the id is not stored.
        List<CommunityCategoryEntity> list = query("id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<CommunityCategoryEntity> getSubCategories(String parentId) {
        return query("parentCategoryId = ?", parentId);
    }

    public List<CommunityCategoryEntity> getCategories() {
        // Top-level forums are those stored with a null parent.
        return query("parentCategoryId IS NULL", null);
    }

    public void replaceAll(List<CommunityCategoryEntity> categories) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The delete and the inserts commit together: if any step throws, endTransaction runs
        // without setTransactionSuccessful, rolls back, and the old rows stay.
        db.beginTransaction();
        try {
            db.delete("community_category", null, null);
            for (int i = 0; i < categories.size(); i++) {
                CommunityCategoryEntity c = categories.get(i);
                ContentValues values = new ContentValues();
                values.put("id", c.getId());
                values.put("name", c.getName());
                values.put("parentCategoryId", c.getParentCategoryId());
                // Booleans are stored as 1 or 0, and query reads only 1 back as locked.
                values.put("isLocked", c.isLocked() ? 1 : 0);
                values.put("postCount", c.getPostCount());
                // A null list stays null, so reads can tell no permissions apart from an empty
                // list.
                values.put("permissions", c.getPermissions() == null ? null : gson.toJson(c.getPermissions()));
                // The index in the given list, so reads return the forums in the order they were
                // given here.
                values.put("position", i);
                db.insert("community_category", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<CommunityCategoryEntity> query(String where, String arg) {
        List<CommunityCategoryEntity> list = new ArrayList<>();
        // A null arg passes no selection arguments, for a where clause with no placeholder.
        Cursor c = database.getReadableDatabase().query("community_category", null, where,
                arg == null ? null : new String[]{arg}, null, null, "position");
        try {
            while (c.moveToNext()) {
                CommunityCategoryEntity e = new CommunityCategoryEntity();
                e.setId(c.getString(c.getColumnIndexOrThrow("id")));
                e.setName(c.getString(c.getColumnIndexOrThrow("name")));
                e.setParentCategoryId(c.getString(c.getColumnIndexOrThrow("parentCategoryId")));
                e.setLocked(c.getInt(c.getColumnIndexOrThrow("isLocked")) == 1);
                e.setPostCount(c.getInt(c.getColumnIndexOrThrow("postCount")));
                String perms = c.getString(c.getColumnIndexOrThrow("permissions"));
                // The TypeToken keeps the element type, so Gson builds a List<String>.
                e.setPermissions(perms == null ? null : gson.<List<String>>fromJson(perms, new TypeToken<List<String>>() {
                }.getType()));
                list.add(e);
            }
        } finally {
            // Closed in finally, so a failing getColumnIndexOrThrow does not leak the cursor.
            c.close();
        }
        return list;
    }
}
