/*
 * Tests ArticlesRepository inside withArticlesServer, so each test starts with a fresh repository
 * and database. Each starts with German as the SDK language and English allowed as the fallback.
 * Tests sync from the server's article and category data, then read back through the repository's
 * flows or direct results. Some edit the routes' JSON or the preferences between calls to change
 * what the next call sees. Two helper extensions read one article, and its stats, from the routes'
 * data.
 */
package com.zoho.livechat.android.modules.knowledgebase

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.commonpreferences.data.repositories.mappers.getValue
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.livechat.ArticlesRoutes

/** ArticlesRepository against the stand-in server (articles.json) and Robolectric's SQLite; SDK language German. */
@RunWith(RobolectricTestRunner::class)
class ArticlesRepositoryTest {

    /**
     * Returns the live JsonObject, so edits to it change what the server sends; first throws if no
     * article has the id.
     */
    private fun ArticlesRoutes.article(id: String) =
        data().getAsJsonArray("articles").map { it.asJsonObject }.first { it["id"].asString == id }

    /**
     * Serialized as compact JSON in stored key order, so it can be compared as a string.
     */
    private fun ArticlesRoutes.stats(id: String) = article(id).getAsJsonObject("stats").toString()

    @Test
    fun syncCategoriesReplacesStoredOnesAndFallsBackToDefaultLanguage() = withArticlesServer { _, repository ->
        assertEquals(true, repository.syncArticleCategories("dept-orders", null, false).data)
        // The flow form scoped to dept-orders gives one category, while passing true as the last
        // argument returns a plain list with both.
        assertEquals(listOf("Bestellungen"), repository.getArticleCategories(null, "dept-orders", null).data!!.first().map { it.name })
        assertEquals(listOf("Bestellungen", "Zahlungen"), repository.getArticleCategories(null, "dept-orders", true).data!!.map { it.name })

        preferences().edit().putString("sdk_language", "fr").commit() // not enabled on the server: English instead
        // Syncing again in French replaces the stored German names with the English ones.
        assertEquals(true, repository.syncArticleCategories("dept-orders", null, false).data)
        assertEquals(listOf("Orders", "Payments"), repository.getArticleCategories(null, "dept-orders", null).data!!.first().map { it.name })
    }

    @Test
    fun categoryFallbacks() = withArticlesServer { _, repository ->
        assertEquals(false, repository.syncArticleCategories("dept-orders", "c2", false).data) // no children in either language
        // With French and the fallback turned off, the sync fails with 1201 and nothing is stored.
        preferences().edit().putString("sdk_language", "fr").putBoolean("can_use_default_article_language", false).commit()
        assertEquals(1201, repository.syncArticleCategories("dept-orders", null, false).error!!.code)
        assertEquals(emptyList<Any>(), repository.getArticleCategories(null, "dept-orders", null).data!!.first())
    }

    @Test
    fun syncArticlesPagesThroughStoredPageNumbers() = withArticlesServer { routes, repository ->
        for (i in 1..100) {
            routes.data().getAsJsonArray("articles").add(JsonParser.parseString(
                """{"id":"p$i","departmentId":"dept-orders","categoryId":"c2","enabled":true,"text":{"de":{"title":"Seite $i","content":"-"}}}"""))
        }
        // The map is read after each sync, so these checks see the values the syncs wrote into it.
        val pages = DataModule.commonPreferencesInMemoryDataSource.getNextArticlesSyncPageNumbers()
        assertEquals(true, repository.syncArticles("dept-orders", "c2", null, true, null).data)
        // After the first page, 99 articles are stored and the next page for key dept-orders_c2 is
        // 2.
        assertEquals(2, pages["dept-orders_c2"])
        assertEquals(99, repository.getArticles("c2", "dept-orders", null, false, false).data!!.first().size)
        assertEquals(true, repository.syncArticles("dept-orders", "c2", null, false, null).data)
        // The second sync stores the rest, 101 in all, and the page number stays 2 because the
        // page was short.
        assertEquals(101, repository.getArticles("c2", "dept-orders", null, false, false).data!!.first().size)
        assertEquals(2, pages["dept-orders_c2"]) // a short page: asked again next time
    }

    @Test
    fun listingFallsBackToDefaultLanguageButSearchDoesNot() = withArticlesServer { _, repository ->
        assertEquals(true, repository.syncArticles("dept-orders", "c3", null, true, null).data)
        assertEquals(listOf("Pay by card"), repository.getArticles("c3", "dept-orders", null, false, false).data!!.first().map { it.title })
        // An English search term finds nothing because search does not fall back, while the German
        // term finds a2.
        assertEquals(false, repository.syncArticles("dept-orders", null, "vouchers", true, null).data)
        assertEquals(true, repository.syncArticles("dept-orders", null, "stornieren", true, null).data)
        assertEquals(listOf("a2"), repository.getArticles(null, null, "stornieren", false, true).data!!.first().map { it.id })
    }

    @Test
    fun likeAndViewAreVotedThenStored() = withArticlesServer { routes, repository ->
        repository.syncArticles("dept-orders", "c1", null, true, null)
        assertTrue(repository.performAction("a1", null, ArticleAction.Liked).isSuccess)
        assertTrue(repository.performAction("a1", null, ArticleAction.Viewed).isSuccess)
        // The server counts one view and one like.
        assertEquals("""{"viewed":1,"liked":1,"disliked":0}""", routes.stats("a1"))
        val a1 = repository.getArticle("a1").data!!.first()
        // The stored copy records the rating and the same counts.
        assertEquals("liked", a1.ratedType)
        assertEquals(listOf(1, 1), listOf(a1.stats.viewed, a1.stats.liked))
        // An unknown article id fails with 1205.
        assertEquals(1205, repository.performAction("nope", null, ArticleAction.Liked).error!!.code)
    }

    @Test
    fun singleArticleSyncExistsAndApi() = withArticlesServer { _, repository ->
        assertTrue(repository.syncArticle("a1").isSuccess)
        // The single article is stored with its German content.
        assertEquals("Öffne Bestellungen und tippe auf die Bestellung.", repository.getArticle("a1").data!!.first().content)
        assertFalse(repository.checkArticleExists("a2", false).isSuccess) // not stored, no fetch asked for
        assertNull(repository.getArticle("a2").data!!.firstOrNull())
        assertEquals(true, repository.checkArticleExists("a2", true).data) // not stored: fetched and stored
        assertEquals("Bestellung stornieren", repository.getSingleForApi("a2").data!!.first().title)
        // getArticleForApi with true also returns the category, named in German.
        assertEquals("Bestellungen", repository.getArticleForApi("a1", true).data!!.category!!.name)
    }

    @Test
    fun disabledArticleIsDeletedLocallyAndReported() = withArticlesServer { routes, repository ->
        repository.syncArticles("dept-orders", "c3", null, true, null)
        // a4 is stored while still enabled.
        assertTrue(repository.syncArticle("a4").isSuccess)
        routes.article("a4").addProperty("enabled", false) // stored, then disabled on the server
        // Once disabled on the server, a fetching existence check reports 1205.
        assertEquals(1205, repository.checkArticleExists("a4", true).error?.code)
        routes.article("a5").addProperty("enabled", false)
        // An article disabled before its first sync fails and is not stored.
        assertEquals(1205, repository.syncArticle("a5").error!!.code)
        assertNull(repository.getArticle("a5").data!!.firstOrNull())
        assertEquals("Article is disabled", repository.checkArticleExists("a6", false).error!!.message) // stored disabled, not fetched again
    }

    @Test
    fun recentlyViewedRelatedAndOneArticleFlows() = withArticlesServer { _, repository ->
        preferences().edit().putInt(PreferenceKey.KnowledgeBaseRecentlyViewedLimit.getValue(), 1).commit()
        repository.syncArticles("dept-orders", "c1", null, true, null)
        repository.updateLastViewedTime("a1")
        Thread.sleep(2) // two views at distinct server times
        repository.updateLastViewedTime("a2")
        repository.updateRecentlyViewedTimeInSearch("a1")
        // Only a2, the later of the two views, is kept under the limit.
        assertEquals(listOf("a2"), repository.getRecentlyViewedArticles("dept-orders", "c1", false).data!!.first().map { it.id })
        // Views from search are kept apart, so this list holds only a1.
        assertEquals(listOf("a1"), repository.getRecentlyViewedArticlesFromSearch().data!!.first().map { it.id })
        // Related articles for a1 leave a1 out and return a2.
        assertEquals(listOf("a2"), repository.getRelatedArticles(listOf("a1"), null).data!!.first().map { it.id })
    }

    @Test
    fun remoteListingsForPublicApiKeepChildCategoriesOnFallback() = withArticlesServer { _, repository ->
        assertEquals(listOf("a1", "a2", "a4"), repository.getArticlesFromRemote("dept-orders", "c1", null, 1, 10, true).data!!.map { it.id })
        // The old API with page size 1 returns just the first title.
        assertEquals(listOf("Bestellung verfolgen"), repository.getArticlesFromRemoteForOldApi("dept-orders", "c1", null, 1, 1).data!!.map { it.title })
        preferences().edit().putString("sdk_language", "fr").commit()
        // In French the listing falls back to English, which also includes a3.
        assertEquals(listOf("a1", "a2", "a3", "a4"), repository.getArticlesFromRemote("dept-orders", "c1", null, 1, 10, true).data!!.map { it.id })
        // Remote listings leave the stored sync page numbers empty.
        assertTrue(DataModule.commonPreferencesInMemoryDataSource.getNextArticlesSyncPageNumbers().isEmpty())
    }

    @Test
    fun clearAllArticlesAndCategories() = withArticlesServer { _, repository ->
        repository.syncArticleCategories("dept-orders", null, false)
        repository.syncArticles("dept-orders", "c1", null, true, null)
        // Clearing empties both stores and the in-memory page numbers.
        assertTrue(repository.clearAllArticlesAndCategories().isSuccess)
        assertTrue(repository.getArticleCategories(null, "dept-orders", null).data!!.first().isEmpty())
        assertTrue(repository.getArticles(null, null, null, false, true).data!!.first().isEmpty())
        assertTrue(DataModule.commonPreferencesInMemoryDataSource.getNextArticlesSyncPageNumbers().isEmpty())
    }
}
