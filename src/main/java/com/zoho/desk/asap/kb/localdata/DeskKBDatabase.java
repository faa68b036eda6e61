/*
 * Keeps a local SQLite copy of knowledge-base categories, articles and attachments, plus saved
 * search queries, behind one process-wide helper. Writers serialize each entity to JSON with Gson
 * and copy the fields used in WHERE clauses into their own columns. Readers select only the json
 * column and deserialize it, so callers get the whole stored entity back. Lists are ordered by
 * rowid, and existing rows are updated in place, so a list keeps the order its rows were first
 * inserted in. Search builds LIKE queries over those columns and returns a map whose keys appear
 * only when something matched.
 */
package com.zoho.desk.asap.kb.localdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zoho.desk.asap.common.entities.DeskSearchHistoryEntity;
import com.zoho.desk.asap.kb.entities.KBArticleAttachmentEntity;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The knowledge base kept on the device: categories, articles and attachments per locale (each row
 * holds the entity as JSON beside the columns it is looked up by) and the search history.
 */
public class DeskKBDatabase extends SQLiteOpenHelper {

    /**
     * The shared helper. getInstance replaces it when given a different application context, and
     * saveSearchHistory reads it directly, so getInstance must have run before any history is
     * saved.
     */
    private static DeskKBDatabase instance;
    private final Gson gson = new Gson();
    private final AttachmentsDao attachmentsDao = new AttachmentsDao();
    private final Context context;

    private DeskKBDatabase(Context context) {
        // File name and schema version 1; onCreate builds all four tables the first time the file
        // is opened.
        super(context, "desk_kb.db", null, 1);
        this.context = context;
    }

    public static synchronized DeskKBDatabase getInstance(Context context) {
        // Comparing against the application context lets calls from different activities of the
        // same app reuse one helper.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DeskKBDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is (id, locale), so the same category can be stored once per locale.
        // departmentId and allDepartments are separate columns, so a row can carry both marks.
        db.execSQL("CREATE TABLE categories (id TEXT, locale TEXT, parentId TEXT, rootId TEXT, permalink TEXT, name TEXT, json TEXT, departmentId TEXT, allDepartments INTEGER, PRIMARY KEY (id, locale))");
        db.execSQL("CREATE TABLE articles (id TEXT, locale TEXT, categoryId TEXT, permalink TEXT, title TEXT, answer TEXT, json TEXT, PRIMARY KEY (id, locale))");
        db.execSQL("CREATE TABLE attachments (id TEXT, articleId TEXT, locale TEXT, json TEXT, PRIMARY KEY (id, articleId, locale))");
        // query is the primary key, so saving the same text again keeps a single row.
        db.execSQL("CREATE TABLE search_history (query TEXT PRIMARY KEY, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void saveSearchHistory(String query) {
        // Null or empty queries are never saved.
        if (TextUtils.isEmpty(query))
            return;
        ContentValues values = new ContentValues();
        values.put("query", query);
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE swaps out the row with the same query. For example, searching "vpn"
        // twice leaves one row holding the later time, which moves it to the top of the history
        // list.
        instance.getWritableDatabase().insertWithOnConflict("search_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks each row as stored for departmentId, or without one for all departments; a row keeps
     * the other mark it has (a root is listed for its department and for all).
     */
    public void insertCategories(List<KBCategoryEntitiy> categories, String departmentId) {
        SQLiteDatabase db = getWritableDatabase();
        for (KBCategoryEntitiy category : categories) {
            ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("locale", category.getLocale());
            values.put("parentId", category.getParentCategoryId());
            values.put("rootId", category.getRootCategoryId());
            values.put("permalink", category.getPermalink());
            values.put("name", category.getName());
            values.put("json", gson.toJson(category));
            // Only one mark is written per call. For example, storing root R with department "7"
            // and later with no department leaves R with departmentId "7" and allDepartments 1, so
            // both root queries in getCategories find it.
            if (TextUtils.isEmpty(departmentId))
                values.put("allDepartments", 1);
            else
                values.put("departmentId", departmentId);
            upsert(db, "categories", values);
        }
    }

    public void insertArticles(List<KBArticleEntity> articles) {
        SQLiteDatabase db = getWritableDatabase();
        for (KBArticleEntity article : articles) {
            ContentValues values = new ContentValues();
            values.put("id", article.getId());
            values.put("locale", article.getLocale());
            values.put("categoryId", article.getCategoryId());
            values.put("permalink", article.getPermalink());
            values.put("title", article.getTitle());
            values.put("answer", article.getAnswer());
            values.put("json", gson.toJson(article));
            upsert(db, "articles", values);
        }
    }

    /**
     * Updates the stored row in place (it keeps its place in the lists), else adds it.
     */
    private void upsert(SQLiteDatabase db, String table, ContentValues values) {
        String[] key = {values.getAsString("id"), values.getAsString("locale")};
        // update returns the number of rows changed. Zero means no row has this id and locale, so
        // the insert runs. When a row is updated, its rowid stays the same, and columns missing
        // from values (such as the other department mark) keep their old contents.
        if (db.update(table, values, "id = ? AND locale = ?", key) == 0)
            db.insert(table, null, values);
    }

    /**
     * Root categories stored for departmentId (without one, for all departments) when parentId is
     * empty, else the sections of parentId.
     */
    public ArrayList<KBCategoryEntitiy> getCategories(String parentId, String locale, String departmentId) {
        // Root rows are those whose parentId column is NULL; the department decides which of the
        // two marks must be set.
        if (TextUtils.isEmpty(parentId) && TextUtils.isEmpty(departmentId))
            return query(KBCategoryEntitiy.class, "SELECT json FROM categories WHERE parentId IS NULL AND locale = ? AND allDepartments = 1 ORDER BY rowid", locale);
        if (TextUtils.isEmpty(parentId))
            return query(KBCategoryEntitiy.class, "SELECT json FROM categories WHERE parentId IS NULL AND locale = ? AND departmentId = ? ORDER BY rowid", locale, departmentId);
        // Sections of a parent are matched on parentId and locale only, with no department filter.
        return query(KBCategoryEntitiy.class, "SELECT json FROM categories WHERE parentId = ? AND locale = ? ORDER BY rowid", parentId, locale);
    }

    public KBCategoryEntitiy getCategoryByPermalink(String permalink, String locale) {
        ArrayList<KBCategoryEntitiy> list = query(KBCategoryEntitiy.class, "SELECT json FROM categories WHERE permalink = ? AND locale = ?", permalink, locale);
        // Nothing in the schema makes permalink unique within a locale, so if several rows match,
        // the first one returned wins; no match gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<KBArticleEntity> getArticles(String categoryId, String locale) {
        return query(KBArticleEntity.class, "SELECT json FROM articles WHERE categoryId = ? AND locale = ? ORDER BY rowid", categoryId, locale);
    }

    public KBArticleEntity getArticle(String articleId, String locale) {
        ArrayList<KBArticleEntity> list = query(KBArticleEntity.class, "SELECT json FROM articles WHERE id = ? AND locale = ?", articleId, locale);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The id related articles are looked up under: the root category of the article's category
     * when it is stored, else the category itself.
     */
    public String getCategoryId(String categoryId) {
        // There is no locale filter, so any stored row with this id and a non-null rootId supplies
        // the answer. String.valueOf turns a null id into the text "null", so the bind argument is
        // never null.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT rootId FROM categories WHERE id = ? AND rootId IS NOT NULL", new String[]{String.valueOf(categoryId)})) {
            // For example, for section S under root R this returns R's id. For an id with no
            // stored row, or only rows with a null rootId, it returns the id that was passed in.
            return cursor.moveToFirst() ? cursor.getString(0) : categoryId;
        }
    }

    public void updateArticleVote(String articleId, boolean isLike, String localeId) {
        KBArticleEntity article = getArticle(articleId, localeId);
        // Only an article with no recorded vote (getLikeOrDislike() == 0) is changed, so a second
        // vote on a stored article leaves the first one stored. The change is written back through
        // the upsert in insertArticles.
        if (article != null && article.getLikeOrDislike() == 0) {
            article.setVote(isLike);
            ArrayList<KBArticleEntity> list = new ArrayList<>();
            list.add(article);
            insertArticles(list);
        }
    }

    /**
     * Articles (and with includeSections the sections) whose title or content holds the query, in
     * the locale and within the search scope; with includeHistory also the saved searches that
     * hold it, newest first. Keys as the list screens read them, each only when something was found.
     */
    public HashMap searchArticles(String query, boolean includeSections, Integer limit, boolean includeHistory, String locale,
                                  KBSettings.SearchScope scope, String categoryId) {
        HashMap map = new HashMap();
        // Wrapping the query in % makes a substring match; a null query becomes "%%" and matches
        // every row. Any % or _ inside the query is not escaped, so it acts as a wildcard.
        // SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + (query == null ? "" : query) + "%";
        String sql = "SELECT json FROM articles WHERE locale = ? AND (title LIKE ? OR answer LIKE ?)";
        ArrayList<String> args = new ArrayList<>();
        args.add(locale);
        args.add(like);
        args.add(like);
        // SECTION limits the search to articles directly in categoryId. CATEGORY also includes
        // articles in any category whose rootId is categoryId. Any other scope, or an empty
        // categoryId, searches the whole locale.
        if (!TextUtils.isEmpty(categoryId) && scope == KBSettings.SearchScope.SECTION) {
            sql += " AND categoryId = ?";
            args.add(categoryId);
        } else if (!TextUtils.isEmpty(categoryId) && scope == KBSettings.SearchScope.CATEGORY) {
            sql += " AND (categoryId = ? OR categoryId IN (SELECT id FROM categories WHERE rootId = ?))";
            args.add(categoryId);
            args.add(categoryId);
        }
        sql += " ORDER BY rowid";
        // The limit is bound as a string parameter; a null limit means no cap.
        if (limit != null) {
            sql += " LIMIT ?";
            args.add(String.valueOf(limit));
        }
        putFound(map, "solutionList", query(KBArticleEntity.class, sql, args.toArray(new String[0])));
        if (includeSections)
            putFound(map, "categoryList", query(KBCategoryEntitiy.class, "SELECT json FROM categories WHERE locale = ? AND parentId IS NOT NULL AND name LIKE ?", locale, like));
        if (includeHistory) {
            ArrayList<DeskSearchHistoryEntity> history = new ArrayList<>();
            // Returns at most the five newest saved queries containing the text, in any locale.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT query FROM search_history WHERE query LIKE ? ORDER BY time DESC LIMIT 5", new String[]{like})) {
                while (cursor.moveToNext())
                    history.add(new DeskSearchHistoryEntity(cursor.getString(0)));
            }
            putFound(map, "suggestList", history);
        }
        return map;
    }

    /**
     * A search's map holds only what was found, so finding nothing leaves it empty.
     */
    public static void putFound(HashMap map, String key, List found) {
        // Removing the key, instead of just not adding it, matters when the map already holds it.
        // For example, ArticleSearchCallback copies an earlier result, and an empty answer from
        // the portal then deletes the earlier list.
        if (found == null || found.isEmpty())
            map.remove(key);
        else
            map.put(key, found);
    }

    public AttachmentsDao attachmentsDao() {
        return attachmentsDao;
    }

    /**
     * Every SQL string passed here must select the json column first; each row is parsed into
     * type, and try-with-resources closes the cursor.
     */
    private <T> ArrayList<T> query(Class<T> type, String sql, String... args) {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext())
                list.add(gson.fromJson(cursor.getString(0), type));
        }
        return list;
    }

    /**
     * An inner class, so it uses the enclosing helper's database and Gson.
     */
    public final class AttachmentsDao {

        public List<KBArticleAttachmentEntity> getAttachments(String articleId, String localeId) {
            return query(KBArticleAttachmentEntity.class, "SELECT json FROM attachments WHERE articleId = ? AND locale = ? ORDER BY rowid", articleId, localeId);
        }

        public void replaceAttachments(String articleId, String localeId, List<KBArticleAttachmentEntity> attachments) {
            SQLiteDatabase db = getWritableDatabase();
            // Deleting first means attachments the new list leaves out disappear, and an empty
            // list leaves none stored. CONFLICT_REPLACE keeps the last entry when the list repeats
            // an id.
            db.delete("attachments", "articleId = ? AND locale = ?", new String[]{articleId, localeId});
            for (KBArticleAttachmentEntity attachment : attachments) {
                ContentValues values = new ContentValues();
                values.put("id", attachment.getId());
                values.put("articleId", articleId);
                values.put("locale", localeId);
                values.put("json", gson.toJson(attachment));
                db.insertWithOnConflict("attachments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
