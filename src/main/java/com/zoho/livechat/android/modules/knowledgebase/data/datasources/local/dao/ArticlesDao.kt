/*
 * Runs the SQL for stored articles and categories. Writes go through write, which runs a block in
 * one transaction on Dispatchers.IO and then bumps a counter; Flow reads go through observe, which
 * reruns the query on every counter value. Arguments are bound by type through a cursor factory,
 * and list arguments expand into one placeholder per value.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.dao

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleCategoryEntity
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The articles and article_categories tables. Every write bumps [changes], so each query Flow runs again
 * and emits the new rows.
 */
class ArticlesDao(internal val helper: SQLiteOpenHelper) {

    /**
     * Starts at 0, so a new collector queries at once; a StateFlow conflates, so several quick
     * writes may cause only one rerun for a slow collector.
     */
    private val changes = MutableStateFlow(0L)

    suspend fun clearAndInsertArticleCategories(
        departmentId: String?,
        parentCategoryId: String?,
        shouldIgnoreCategoryCheck: Boolean,
        entities: List<ArticleCategoryEntity>?
    ) = write {
        // IS matches a null departmentId or parentCategoryId to null, and the flag binds as 1 or
        // 0, so true clears every category of the department. Example: null department, flag
        // false, null parent removes only top-level categories with no department.
        execute("DELETE FROM article_categories WHERE departmentId IS ? AND (? OR parentCategoryId IS ?)",
            departmentId, shouldIgnoreCategoryCheck, parentCategoryId)
        entities?.forEach {
            // VALUES has no column list, so the seven values must follow the table's column order;
            // OR REPLACE deletes and reinserts a row with the same id, giving it a new rowid.
            execute("INSERT OR REPLACE INTO article_categories VALUES (?, ?, ?, ?, ?, ?, ?)", it.id, it.departmentId,
                it.parentCategoryId, it.name, it.articlesCount, it.childrenCount, it.languageCode)
        }
    }

    /** Replaces the articles of a category (of the whole department when shouldIgnoreCategoryCheck) with [articles]. */
    suspend fun clearAndInsertArticles(
        departmentId: String?,
        categoryId: String?,
        shouldIgnoreCategoryCheck: Boolean,
        articles: List<ArticleEntity>?
    ) = write {
        val ids = articles.orEmpty().map { it.id }
        // Example: stored a, b, c in the category and new list b, d: a and c are deleted, b is
        // updated in place, d inserted. A null or empty list gives NOT IN (), which SQLite treats
        // as true, clearing the whole scope.
        execute("DELETE FROM articles WHERE departmentId IS ? AND (? OR categoryId IS ?) AND id NOT IN (${marks(ids)})",
            departmentId, shouldIgnoreCategoryCheck, categoryId, *ids.toTypedArray())
        // isFullData defaults to false here, so rows that already exist keep their stored content.
        upsert(articles)
    }

    /** Stores [articles], keeping what only the device knows; a listing (not [isFullData]) keeps the stored content. */
    suspend fun insertArticles(articles: List<ArticleEntity>?, isFullData: Boolean) = write { upsert(articles, isFullData) }

    fun getArticleCategories(
        parentCategoryId: String?,
        departmentId: String?,
        searchKey: String?,
        shouldIgnoreCountCheck: Boolean
    ): Flow<List<ArticleCategoryEntity>> = observe {
        // A null parent matches top-level rows; a null department or searchKey drops that filter;
        // a true flag keeps categories with no articles and no children. rowid order follows the
        // latest insert, as OR REPLACE gives replaced rows new rowids.
        query("SELECT * FROM article_categories WHERE parentCategoryId IS ? AND (? IS NULL OR departmentId = ?)" +
                " AND (? IS NULL OR name LIKE '%' || ? || '%') AND (? OR articlesCount > 0 OR childrenCount > 0) ORDER BY rowid",
            parentCategoryId, departmentId, departmentId, searchKey, searchKey, shouldIgnoreCountCheck) { category() }
    }

    fun getArticles(
        categoryId: String?,
        departmentId: String?,
        searchKey: String?,
        shouldIgnoreCategoryCheck: Boolean,
        shouldSearchFromAll: Boolean,
        resourceDepartmentIds: List<String>
    ): Flow<List<ArticleEntity>> = observe {
        // Arguments follow placeholder order. An empty resourceDepartmentIds gives IN (), which is
        // false, so nothing returns; shouldSearchFromAll drops the department and category filters
        // but not the resource department list.
        query("SELECT * FROM articles WHERE enabled = 1 AND departmentId IN (${marks(resourceDepartmentIds)})" +
                " AND (? IS NULL OR title LIKE '%' || ? || '%')" +
                " AND (? OR ((? IS NULL OR departmentId = ?) AND (? OR categoryId IS ?))) ORDER BY rowid",
            *resourceDepartmentIds.toTypedArray(), searchKey, searchKey,
            shouldSearchFromAll, departmentId, departmentId, shouldIgnoreCategoryCheck, categoryId) { article() }
    }

    fun getRelatedArticles(
        exceptionalIds: List<String>,
        searchKey: String?,
        resourceDepartmentIds: List<String>
    ): Flow<List<ArticleEntity>> = observe {
        // Excluded ids bind before department ids, matching the two placeholder lists; an empty
        // exclusion list excludes nothing.
        query("SELECT * FROM articles WHERE enabled = 1 AND id NOT IN (${marks(exceptionalIds)})" +
                " AND departmentId IN (${marks(resourceDepartmentIds)}) AND (? IS NULL OR title LIKE '%' || ? || '%') ORDER BY rowid",
            *exceptionalIds.toTypedArray(), *resourceDepartmentIds.toTypedArray(), searchKey, searchKey) { article() }
    }

    /**
     * A one-time read, not a Flow: rows come back in the order of ids, ids with no row are absent,
     * and a repeated id yields its row once.
     */
    suspend fun getArticles(ids: List<String>?): List<ArticleEntity> = withContext(Dispatchers.IO) {
        val list = ids.orEmpty()
        query("SELECT * FROM articles WHERE id IN (${marks(list)})", *list.toTypedArray()) { article() }
            .sortedBy { list.indexOf(it.id) }
    }

    /** Emits the article on every change and ends once it is gone, so firstOrNull() gives null for a missing one. */
    fun getArticle(articleId: String?): Flow<ArticleEntity> = observe {
        // takeWhile also ends the Flow when the article is deleted later, so the !! after it never
        // sees null.
        query("SELECT * FROM articles WHERE id = ?", articleId) { article() }.firstOrNull()
    }.takeWhile { it != null }.map { it!! }

    fun getRecentlyViewedArticles(
        departmentId: String?,
        categoryId: String?,
        fetchOnlyFromChildCategories: Boolean,
        shouldIgnoreCategoryCheck: Boolean,
        resourceDepartmentIds: List<String>,
        limit: Int
    ): Flow<List<ArticleEntity>> = observe {
        // Only viewed, enabled rows. The category filter is skipped when the flag is true or
        // categoryId is null; otherwise fetchOnlyFromChildCategories selects articles whose
        // category's parent is categoryId, one level down, instead of those in categoryId itself.
        // SQLite treats a negative limit as none.
        query("SELECT * FROM articles WHERE lastViewedTime > 0 AND enabled = 1" +
                " AND departmentId IN (${marks(resourceDepartmentIds)}) AND (? IS NULL OR departmentId = ?)" +
                " AND (? OR ? IS NULL OR CASE WHEN ? THEN categoryId IN" +
                " (SELECT id FROM article_categories WHERE parentCategoryId = ?) ELSE categoryId = ? END)" +
                " ORDER BY lastViewedTime DESC LIMIT ?",
            *resourceDepartmentIds.toTypedArray(), departmentId, departmentId, shouldIgnoreCategoryCheck, categoryId,
            fetchOnlyFromChildCategories, categoryId, categoryId, limit) { article() }
    }

    fun getRecentlyViewedArticlesFromSearch(resourceDepartmentIds: List<String>): Flow<List<ArticleEntity>> = observe {
        query("SELECT * FROM articles WHERE recentlyViewedTimeInSearch > 0 AND enabled = 1" +
                " AND departmentId IN (${marks(resourceDepartmentIds)}) ORDER BY recentlyViewedTimeInSearch DESC",
            *resourceDepartmentIds.toTypedArray()) { article() }
    }

    /**
     * Updating an id with no row changes nothing but still bumps changes, so open queries rerun.
     */
    suspend fun updateLastViewedArticleTime(articleId: String?, time: Long) =
        write { execute("UPDATE articles SET lastViewedTime = ? WHERE id = ?", time, articleId) }

    suspend fun updateRatedType(articleId: String?, type: String?) =
        write { execute("UPDATE articles SET ratedType = ? WHERE id = ?", type, articleId) }

    suspend fun incrementActionViewCount(articleId: String?, articleAction: ArticleAction?) = write {
        // The column name comes only from these three constants, so it goes straight into the SQL;
        // null or any other action counts as a view.
        val column = when (articleAction) {
            ArticleAction.Liked -> "likedCount"
            ArticleAction.Disliked -> "dislikedCount"
            else -> "viewedCount"
        }
        execute("UPDATE articles SET $column = $column + 1 WHERE id = ?", articleId)
    }

    suspend fun updateRecentlyViewedTimeInSearch(articleId: String?, time: Long) =
        write { execute("UPDATE articles SET recentlyViewedTimeInSearch = ? WHERE id = ?", time, articleId) }

    suspend fun deleteAllArticles() = write { execute("DELETE FROM articles") }

    suspend fun clearAllCategories() = write { execute("DELETE FROM article_categories") }

    suspend fun deleteArticle(id: String?) = write { execute("DELETE FROM articles WHERE id = ?", id) }

    private fun SQLiteDatabase.upsert(articles: List<ArticleEntity>?, isFullData: Boolean = false) = articles?.forEach {
        // The insert names no ratedType, lastViewedTime or recentlyViewedTimeInSearch and the
        // update never sets them, so device-only values survive a refresh and new rows get null
        // and 0. content changes only when the last argument, isFullData, is true.
        execute("INSERT INTO articles (id, departmentId, categoryId, categoryName, title, content, languageCode, enabled," +
                " viewedCount, likedCount, dislikedCount, author, createdTime, modifiedTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" +
                " ON CONFLICT(id) DO UPDATE SET departmentId = excluded.departmentId, categoryId = excluded.categoryId," +
                " categoryName = excluded.categoryName, title = excluded.title, languageCode = excluded.languageCode," +
                " enabled = excluded.enabled, viewedCount = excluded.viewedCount, likedCount = excluded.likedCount," +
                " dislikedCount = excluded.dislikedCount, author = excluded.author, createdTime = excluded.createdTime," +
                " modifiedTime = excluded.modifiedTime, content = CASE WHEN ? THEN excluded.content ELSE content END",
            it.id, it.departmentId, it.categoryId, it.categoryName, it.title, it.content, it.languageCode, it.enabled,
            it.viewedCount, it.likedCount, it.dislikedCount, it.author, it.createdTime, it.modifiedTime, isFullData)
    }

    /**
     * If the block throws, endTransaction rolls back and the exception leaves before changes is
     * bumped, so observers do not rerun.
     */
    private suspend fun write(block: SQLiteDatabase.() -> Unit) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bumped after the commit so each rerun query sees the written rows.
        changes.update { it + 1 }
        Unit
    }

    /**
     * Each collector runs read on its own, on Dispatchers.IO.
     */
    private fun <T> observe(read: () -> T): Flow<T> = changes.map { read() }.flowOn(Dispatchers.IO)

    private fun marks(values: List<*>) = values.joinToString(", ") { "?" }

    private fun SQLiteDatabase.execute(sql: String, vararg args: Any?) =
        compileStatement(sql).use { bind(it, args); it.execute() }

    /** Runs a query with typed arguments (null, numbers and booleans included), one row mapped by [row]. */
    private fun <T> query(sql: String, vararg args: Any?, row: Cursor.() -> T): List<T> {
        // rawQuery takes string arguments only, so this factory binds the typed values into the
        // compiled program before the cursor is made; a Boolean sent as text would not equal 1.
        val factory = SQLiteDatabase.CursorFactory { _, driver, table, program ->
            bind(program, args)
            SQLiteCursor(driver, table, program)
        }
        return helper.readableDatabase.rawQueryWithFactory(factory, sql, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.row() else null }.toList()
        }
    }

    /**
     * SQLite indices start at 1. Booleans become 1 or 0, every Number goes through toLong so
     * fractions are dropped, and anything else is bound as its toString().
     */
    private fun bind(program: SQLiteProgram, args: Array<out Any?>) = args.forEachIndexed { i, value ->
        when (value) {
            null -> program.bindNull(i + 1)
            is Boolean -> program.bindLong(i + 1, if (value) 1 else 0)
            is Number -> program.bindLong(i + 1, value.toLong())
            else -> program.bindString(i + 1, value.toString())
        }
    }

    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    private fun Cursor.category() = ArticleCategoryEntity(
        text("id")!!, text("departmentId"), text("parentCategoryId"), text("name"),
        long("articlesCount")!!.toInt(), long("childrenCount")!!.toInt(), text("languageCode")
    )

    /**
     * enabled stays null when stored as NULL and is true only for 1; the counts and both view
     * times are NOT NULL in the schema, which the !! relies on.
     */
    private fun Cursor.article() = ArticleEntity(
        text("id")!!, text("departmentId"), text("categoryId"), text("categoryName"), text("title"), text("content"),
        text("languageCode"), long("enabled")?.let { it == 1L }, long("viewedCount")!!.toInt(), long("likedCount")!!.toInt(),
        long("dislikedCount")!!.toInt(), text("author"), long("createdTime"), long("modifiedTime"), text("ratedType"),
        long("lastViewedTime")!!, long("recentlyViewedTimeInSearch")!!
    )
}
