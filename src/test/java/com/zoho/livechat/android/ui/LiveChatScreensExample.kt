/*
 * Holds idleUntil, which the tests in this package and the chat screen tests use to wait for
 * background work, and a runnable example that opens a screen and prints what it shows. The chat
 * case starts a conversation through the repository, opens the chat activity on the chat id read
 * back from the database, then sends one text. The article case opens the articles activity on
 * "a1". Both call show, which lays the screen out and prints its toolbar and visible texts.
 */
package com.zoho.livechat.android.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.conversations.LiveChatTestSupport
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.knowledgebase.withArticlesServer
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.livechat.ChatRoutes

/** Idles the main looper until the background work (server calls, database) has brought the condition about. */
internal fun idleUntil(condition: () -> Boolean) {
    // Ten-second limit. Each pass idles first and checks after, so a condition that is already
    // true returns after a single idle.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Past the deadline, check throws IllegalStateException with "timed out". Otherwise a 20
        // ms sleep lets background threads move on, which allows about 500 passes.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Starts of the live-chat screens, as Android launches them, against the stand-in server:
 * mvn -B -ntp test -Dtest=LiveChatScreensExample -Dscreen=chat    (SalesIQActivity on a conversation)
 * mvn -B -ntp test -Dtest=LiveChatScreensExample -Dscreen=article (ArticlesActivity on an article)
 */
@RunWith(RobolectricTestRunner::class)
class LiveChatScreensExample {

    @Test
    fun run() {
        // The "screen" property defaults to "chat", and any value except "article" runs the chat
        // case.
        if (System.getProperty("screen", "chat") == "article") article() else chat()
    }

    private fun chat() {
        val server = LiveChatTestSupport.start()
        ChatRoutes().register(server)
        try {
            // Stores conversation "ack-1" with a temporary chid, status 0 and the visitor's
            // question. startConversation's result is printed as it is returned.
            LiveChatTestSupport.storeChat("ack-1", "temp_chid", 0, "q-1", "My card was declined")
            println("conversation started: " + runBlocking {
                ConversationsRepository.getInstance(MobilistenInitProvider.application()!!).startConversation("ack-1", "dept-payments", false, false, "Checkout", null, null)
            })
            // The chid is read back from the database after startConversation, so the activity
            // opens on the id now stored for "ack-1".
            val chatId = LiveChatUtil.getChatFromConvID("ack-1").chid
            val activity = Robolectric.buildActivity(SalesIQActivity::class.java, Intent(MobilistenInitProvider.application(), SalesIQActivity::class.java).putExtra("chid", chatId)).setup().get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.siq_fragment_container) as ChatFragment
            idleUntil { fragment.messagesAdapter!!.itemCount > 0 }
            show("SalesIQActivity on $chatId", activity)
            fragment.chatViewHolder.msgEditText.setText("It happened twice")
            println("typed \"It happened twice\", Send clicked")
            fragment.chatViewHolder.sendButton.performClick()
            // ?.size() yields null while the server has no list for the chat, so the wait
            // continues until it holds exactly one message. Then every row on screen must reach
            // Sent.
            idleUntil { ChatRoutes.messages(server, chatId)?.size() == 1 }
            idleUntil { fragment.messagesAdapter!!.messages.all { it.status?.name == "Sent" } }
            show("SalesIQActivity after sending", activity)
            println("server's messages of $chatId: " + ChatRoutes.messages(server, chatId))
        } finally {
            // Runs even when a wait times out, so the server is always stopped.
            LiveChatTestSupport.stop(server)
        }
    }

    private fun article() = withArticlesServer { _, _ ->
        val activity = Robolectric.buildActivity(ArticlesActivity::class.java, Intent(MobilistenInitProvider.application(), ArticlesActivity::class.java).putExtra("article_id", "a1")).setup().get()
        // Waits until the article content view has text before printing.
        idleUntil { activity.findViewById<TextView>(R.id.siq_article_content).text.isNotEmpty() }
        show("ArticlesActivity on a1", activity)
    }

    /** The toolbar and every visible text of the screen, list rows included. */
    private fun show(title: String, activity: AppCompatActivity) {
        println("== $title")
        println("toolbar: " + activity.supportActionBar?.title + (activity.supportActionBar?.subtitle?.let { " / $it" } ?: ""))
        val root = activity.findViewById<View>(R.id.siq_fragment_container)
        // Measures the container at exactly 480×800 and lays it out, so the list creates its rows
        // and they can be walked.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        // Depth-first in child order. A view that is not shown is skipped with its whole subtree,
        // and each non-empty TextView is printed with its class's simple name.
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) println("  " + view.javaClass.simpleName + ": " + view.text)
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
    }
}
