/*
 * Walks the article repository through a run and prints each result instead of asserting. It syncs
 * dept-orders categories, then articles for two categories, one of which has no German text. It
 * fetches, likes and views a1, lists articles and recently viewed titles, tries a disabled
 * article, and shows the server's stats. The file also holds the helpers that
 * ArticlesRepositoryTest uses: show formats a result, preferences opens the SDK's preference file,
 * and withArticlesServer sets up the server, settings and singletons before running a block.
 */
package com.zoho.livechat.android.modules.knowledgebase

import android.app.Application
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.ArticlesDatabase
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.KnowledgeBaseLocalDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.repository.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.livechat.ArticlesRoutes
import stubs.livechat.LiveChatStubServer

/**
 * Start of the live-chat knowledge-base data layer: syncs categories and articles from the stand-in server (SDK language
 * German, default article language English), likes one, views one, and prints what the flows then give.
 * mvn -B -ntp test -Dtest=ArticlesExample
 */
@RunWith(RobolectricTestRunner::class)
class ArticlesExample {

    /**
     * withArticlesServer runs the block inside runBlocking, so the repository's suspend calls are
     * made directly.
     */
    @Test
    fun run() = withArticlesServer { server, repository ->
        println("syncArticleCategories(dept-orders, root): " + repository.syncArticleCategories("dept-orders", null, false).show())
        // first() takes only the flow's current list, and then the flow is no longer collected.
        repository.getArticleCategories(null, "dept-orders", null).data!!.first().forEach { println("  category $it") }
        println("syncArticles(dept-orders, c1): " + repository.syncArticles("dept-orders", "c1", null, true, null).show())
        println("syncArticles(dept-orders, c3) (no German text: English fallback): " +
                repository.syncArticles("dept-orders", "c3", null, true, null).show())
        // Syncs a single article by id.
        println("syncArticle(a1): " + repository.syncArticle("a1").show())
        println("performAction(a1, Liked): " + repository.performAction("a1", null, ArticleAction.Liked).show())
        println("updateLastViewedTime(a1): " + repository.updateLastViewedTime("a1").show())
        repository.getArticles(null, "dept-orders", null, true, false).data!!.first().forEach { println("  article $it") }
        println("recently viewed: " + repository.getRecentlyViewedArticles("dept-orders", null, false).data!!.first().map { it.title })
        println("syncArticle(a6) (disabled): " + repository.syncArticle("a6").show())
        // The parameter named server is the ArticlesRoutes; its data holds the article JSON, and
        // the stats of the first entry are printed.
        println("server stats of a1: " + server.data().getAsJsonArray("articles")[0].asJsonObject["stats"])
    }
}

/**
 * Success prints the data; failure prints code, message and throwable, and the !! assumes a failed
 * result always has an error.
 */
internal fun SalesIQResult<*>.show() = if (isSuccess) "success $data" else "failure ${error!!.code} ${error!!.message} ${error!!.throwable}"

/**
 * Opens the SDK's preference file in mode 0, which is private mode.
 */
internal fun preferences() = MobilistenInitProvider.application()!!.getSharedPreferences(CommonPreferencesLocalDataSource.PREFERENCES, 0)

/** Starts the stand-in server with the article routes, points the settings at it and hands a fresh repository. */
internal fun withArticlesServer(block: suspend (ArticlesRoutes, ArticlesRepository) -> Unit) {
    val routes = ArticlesRoutes()
    // The routes are handed to the server at start, so tests can edit their data and change later
    // responses.
    val server = LiveChatStubServer.start(routes)
    try {
        val application = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java) // Android starts it with the app
        // German SDK language, English as the allowed fallback, the category classifier on, and
        // two departments.
        preferences().edit()
            .putString(CommonPreferencesLocalDataSource.SERVER_URL, server.baseUrl())
            .putString("screen_name", "t2sfood").putString("app_id", "t2s-app-1").putString("lsid", "t2s-lsid-1")
            .putString("sdk_language", "de").putString("default_article_language", "en")
            .putBoolean("can_use_default_article_language", true).putBoolean("article_category_classifier_enabled", true)
            .putString("resource_departments", """[{"id":"dept-orders","name":"Orders"},{"id":"dept-payments","name":"Payments"}]""")
            .commit()
        // the repository, data source and dao are one per process: start each run on this test's application
        listOf(ArticlesRepository::class.java, KnowledgeBaseLocalDataSource::class.java).forEach { type ->
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Closes the previous run's database helper and drops the dao; the safe calls make both
        // steps do nothing on the first run.
        ArticlesDatabase.articlesDao?.helper?.close()
        ArticlesDatabase.articlesDao = null
        // Clears article and category data held in memory, such as sync page numbers, so runs do
        // not share it.
        DataModule.commonPreferencesInMemoryDataSource.clearArticleAndCategoriesData()
        runBlocking { block(routes, ArticlesRepository.getInstance(application as Application)) }
    } finally {
        // Runs even when the block throws, so the server is always stopped.
        server.stop()
    }
}
