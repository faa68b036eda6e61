/*
 * Runs the conversations repository end to end against the stub server under Robolectric and
 * prints what each step returns instead of asserting. A stored question is started as a
 * conversation, the chat is joined, then left as missed. A second question for another department
 * is left as missed while it still has its temporary chat id. Last, conversations are cleared
 * while keeping visitor q-2. ConversationsUtil calls run on the application scope, so each is
 * awaited before the server or database is read. The server is stopped in finally, so a failing
 * step still releases it.
 */
package com.zoho.livechat.android.modules.conversations

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Start of the live-chat conversations data layer: start, join, leave as missed and clear against the stand-in server.
 * mvn -B -ntp test -Dtest=ConversationsExample
 */
@RunWith(RobolectricTestRunner::class)
class ConversationsExample {

    @Test
    fun run() {
        // start resets the cached repository instance, so getInstance must come after it to get
        // one built for this run's application.
        val server = LiveChatTestSupport.start()
        val repository = ConversationsRepository.getInstance(MobilistenInitProvider.application()!!)
        try {
            // The question is stored under a temporary chat id with status 0, and its message is
            // stored as failed, which is the helper's default.
            LiveChatTestSupport.storeChat("ack-1", "temp_chid", 0, "q-1", "Where is my order?")
            println("start (Orders): " + runBlocking { repository.startConversation("ack-1", "dept-orders", false, false, "Menu", null, null) })
            print()
            // After start, the row carries the server's chat id in place of temp_chid, so it is
            // read back by acknowledgement key; the !! ends the run if none was stored.
            val chatId = LiveChatUtil.getChatFromConvID("ack-1").chid!!
            ConversationsUtil.join(chatId, "ack-1")
            // join only launches work on the application scope; waiting here lets the server's
            // joinedBy list include this join.
            LiveChatTestSupport.awaitApplicationScope()
            println("join: server's conversation joined by " + server.data.getAsJsonArray("conversations")[0].asJsonObject["joinedBy"])
            println("leave as missed (Orders): " + runBlocking { repository.leaveAsMissedConversation(chatId, "ack-1", "dept-orders", "Please call me back", "Menu") })
            LiveChatTestSupport.storeChat("ack-2", "temp_chid", 0, "q-2", "My card was declined")
            // Left as missed while still on temp_chid; the repository test expects this call to
            // open a new conversation when an operator is online, rather than leave a message.
            println("leave as missed (Payments, operator online): " + runBlocking { repository.leaveAsMissedConversation("temp_chid", "ack-2", "dept-payments", "My card was declined", "Checkout") })
            print()
            // Clearing also runs on the application scope, so it is awaited before printing.
            ConversationsUtil.clearConversationsExcept(listOf("q-2"))
            LiveChatTestSupport.awaitApplicationScope()
            println("clear except [q-2]:")
            print()
        } finally {
            // Stops the server and shuts down the database provider opened by start.
            LiveChatTestSupport.stop(server)
        }
    }

    private fun print() {
        // Each row prints as space-separated column=value pairs, and a NULL column prints as null.
        CursorUtility.executeRawQuery("SELECT CONVID, CHATID, VISITORID, STATUS, DEPTID, QUEUE_POSITION FROM SIQ_CONVERSATIONS").use {
            while (it.moveToNext()) println("  chat " + it.columnNames.indices.joinToString(" ") { i -> it.columnNames[i] + "=" + it.getString(i) })
        }
        CursorUtility.executeRawQuery("SELECT chatId, messageType, status, message FROM SIQ_MESSAGES").use {
            while (it.moveToNext()) println("  message " + it.columnNames.indices.joinToString(" ") { i -> it.columnNames[i] + "=" + it.getString(i) })
        }
    }
}
