/*
 * Tests that an article id given in the intent is shown when the article is enabled, and that the
 * screen finishes otherwise. withArticlesServer provides the server's routes, whose data() can be
 * edited, and a repository for syncing articles into local storage. The articles activity is used
 * for one case and the chat activity for the others, and each rejected case waits for the activity
 * to finish and then checks the "deleted or disabled" toast.
 */
package com.zoho.livechat.android.ui

import android.content.Intent
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.withArticlesServer
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArticleScreenTest {


    /**
     * Builds an intent for the given activity class with the article id under "article_id".
     */
    private fun intent(type: Class<*>, articleId: String) = Intent(MobilistenInitProvider.application(), type).putExtra("article_id", articleId)

    @Test
    fun enabledArticleIsShownAndADisabledOneLeavesTheScreen() = withArticlesServer { routes, repository ->
        val articles = Robolectric.buildActivity(ArticlesActivity::class.java, intent(ArticlesActivity::class.java, "a1")).setup().get()
        // Waits until the article's title from the server data is in the action bar, then checks
        // its content view.
        idleUntil { articles.supportActionBar?.title == "Bestellung verfolgen" }
        assertEquals("Öffne Bestellungen und tippe auf die Bestellung.", articles.findViewById<TextView>(R.id.siq_article_content).text.toString())
        assertFalse(articles.isFinishing)

        // Syncs the department's articles into local storage first. Only after that is "a5" set to
        // disabled on the server, so the chat activity finds it stored but is told it is disabled,
        // and finishes. first() throws if "a5" is absent.
        repository.syncArticles("dept-orders", "c3", null, true, null)
        routes.data().getAsJsonArray("articles").map { it.asJsonObject }.first { it["id"].asString == "a5" }.addProperty("enabled", false)
        val chat = Robolectric.buildActivity(SalesIQActivity::class.java, intent(SalesIQActivity::class.java, "a5")).setup().get()
        idleUntil { chat.isFinishing }
        assertEquals(chat.getString(R.string.mobilisten_article_has_been_deleted_or_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anArticleNeverStoredLeavesTheScreenToo() = withArticlesServer { _, _ ->
        val unknown = Robolectric.buildActivity(ArticlesActivity::class.java, intent(ArticlesActivity::class.java, "a404")).setup().get()
        // "a404" was never stored, so the articles activity finishes.
        idleUntil { unknown.isFinishing }
        val disabled = Robolectric.buildActivity(SalesIQActivity::class.java, intent(SalesIQActivity::class.java, "a6")).setup().get()
        idleUntil { disabled.isFinishing }
        assertEquals(disabled.getString(R.string.mobilisten_article_has_been_deleted_or_disabled), ShadowToast.getTextOfLatestToast())
    }
}
