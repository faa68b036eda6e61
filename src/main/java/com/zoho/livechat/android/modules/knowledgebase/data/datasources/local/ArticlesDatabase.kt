/*
 * Opens the knowledge-base SQLite file at version 1, creating the articles and article_categories
 * tables on first open, and hands out a single ArticlesDao built over it through an Application
 * extension that creates it lazily under a lock.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.datasources.local

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.dao.ArticlesDao

/** The knowledge-base database: articles and their categories. */
internal class ArticlesDatabase(context: Context) : SQLiteOpenHelper(context, "siq_articles.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The three counts and the device-only columns lastViewedTime and
        // recentlyViewedTimeInSearch are NOT NULL DEFAULT 0, because ArticlesDao reads them with
        // !! and its upsert never writes the two times.
        db.execSQL("CREATE TABLE articles (id TEXT PRIMARY KEY, departmentId TEXT, categoryId TEXT, categoryName TEXT," +
                " title TEXT, content TEXT, languageCode TEXT, enabled INTEGER, viewedCount INTEGER NOT NULL DEFAULT 0," +
                " likedCount INTEGER NOT NULL DEFAULT 0, dislikedCount INTEGER NOT NULL DEFAULT 0, author TEXT," +
                " createdTime INTEGER, modifiedTime INTEGER, ratedType TEXT, lastViewedTime INTEGER NOT NULL DEFAULT 0," +
                " recentlyViewedTimeInSearch INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE article_categories (id TEXT PRIMARY KEY, departmentId TEXT, parentCategoryId TEXT," +
                " name TEXT, articlesCount INTEGER NOT NULL, childrenCount INTEGER NOT NULL, languageCode TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile
        var articlesDao: ArticlesDao? = null
    }
}

/** The one ArticlesDao of the process, on the database of this application. */
fun Application.articlesDao(): ArticlesDao = ArticlesDatabase.articlesDao ?: synchronized(ArticlesDatabase) {
    // Checked again inside the lock so two callers racing past the volatile read build only one
    // DAO.
    ArticlesDatabase.articlesDao ?: ArticlesDao(ArticlesDatabase(this)).also { ArticlesDatabase.articlesDao = it }
}
