/*
 * Tests for the conversations repository and ConversationsUtil, each run on Robolectric against a
 * fresh stub server created in setUp and stopped in tearDown. A test seeds local state through
 * LiveChatTestSupport with a chat row, its question message and preferences. It then calls the
 * repository or util and checks three places: the server's JSON data, the local conversation and
 * message tables, and in-memory caches. Calls through ConversationsUtil run on the application
 * scope, so tests await it before asserting.
 */
package com.zoho.livechat.android.modules.conversations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.livechat.LiveChatStubServer
import stubs.livechat.WmsConnection

@RunWith(RobolectricTestRunner::class)
class ConversationsRepositoryTest {
    /**
     * Both are set again before every test, because start clears the repository singleton bound to
     * the previous test's application.
     */
    private lateinit var server: LiveChatStubServer
    private lateinit var repository: ConversationsRepository

    @Before
    fun setUp() {
        server = LiveChatTestSupport.start()
        repository = ConversationsRepository.getInstance(MobilistenInitProvider.application()!!)
    }

    @After
    fun tearDown() = LiveChatTestSupport.stop(server)

    /**
     * Each element is cast to JsonObject, so a non-object entry in the server data throws here.
     */
    private fun serverConversations() = server.data.getAsJsonArray("conversations").map { it as JsonObject }

    @Test
    fun startConversationStoresTheOpenedChatAndItsQueuePosition() {
        // Seeds the department list, so the chat's departmentName can be checked as Orders below.
        LiveChatTestSupport.preferences().edit().putString("resource_departments", """[{"id":"dept-orders","name":"Orders"}]""").commit()
        // The question is stored as failed under a temporary chat id; start is expected to mark it
        // Sent and replace the chat id.
        LiveChatTestSupport.storeChat("ack-1", "temp_chid", 0, "q-1", "Where is my order?")
        assertTrue(runBlocking { repository.startConversation("ack-1", "dept-orders", false, false, "Menu", null, null) }.isSuccess)

        // single() also checks that exactly one conversation was opened on the server.
        val opened = serverConversations().single()
        assertEquals("Where is my order?", opened["question"].asString)
        assertEquals("waiting", opened["status"].asString)
        // Starting is expected to connect WMS with the visitor_wms_id that start put in
        // preferences.
        assertEquals("wms-visitor-1", WmsConnection.connectedVisitor())
        val chat = LiveChatUtil.getChatFromConvID("ack-1")
        // The local row now holds the server's chatId instead of temp_chid.
        assertEquals(opened["chatId"].asString, chat.chid)
        assertEquals(1, chat.status)
        assertEquals("q-1", chat.visitorid)
        assertEquals("dept-orders", LiveChatTestSupport.column("ack-1", "DEPTID"))
        assertEquals("Orders", chat.departmentName)
        // The queue position is stored and read back as text, so it is compared with "1".
        assertEquals("1", LiveChatTestSupport.column("ack-1", "QUEUE_POSITION"))
        val question = LiveChatTestSupport.messages(chat.chid).single()
        assertEquals(Message.Status.Sent.ordinal, question.status)
        // The question message is tied to the server's wmsChatId through rChatId.
        assertEquals(opened["wmsChatId"].asString, question.rChatId)
        assertEquals("q-1", runBlocking { repository.getQuestion("ack-1") }!!.id)
    }

    @Test
    fun startConversationWithMissingDataFailsAndReportsIt() {
        // With no visitor_wms_id and no stored chat for ack-none, both required values are null,
        // and the message names them in that order.
        LiveChatTestSupport.preferences().edit().remove("visitor_wms_id").commit()
        val result = runBlocking { repository.startConversation("ack-none", null, false, false, null, null, null) }
        assertEquals("The following variable(s) must not be null for open conversation: visitorWmsId, question.", result.error!!.message)
        // The failure is also reported to the server as exactly one debug log, and no conversation
        // is opened.
        val log = server.data.getAsJsonArray("debugLogs").single() as JsonObject
        assertEquals("InSufficientDataForOpenConversation", log["type"].asString)
        assertTrue(serverConversations().isEmpty())
    }

    @Test
    fun startConversationRefusedByTheServerMarksTheQuestionFailed() {
        // A wrong app_id makes the server refuse the request with UNKNOWN_APP.
        LiveChatTestSupport.preferences().edit().putString("app_id", "wrong-app").commit()
        // The question is stored as Sent, so the Failure status checked below can only come from
        // the refused start.
        LiveChatTestSupport.storeChat("ack-3", "temp_chid3", 0, "q-3", "Hello?", Message.Status.Sent)
        val result = runBlocking { repository.startConversation("ack-3", null, false, false, null, null, null) }
        assertEquals(LiveChatStubServer.UNKNOWN_APP, result.error!!.code)
        assertEquals(Message.Status.Failure.ordinal, LiveChatTestSupport.messages("temp_chid3").single().status)
        // The ongoing add-visit request id is expected to be cleared after the failure.
        assertNull(SalesIQCache.getOnGoingAddVisitRequestId())
    }

    @Test
    fun joinConversationJoinsOncePerIdUntilTheCacheIsCleared() {
        LiveChatTestSupport.storeChat("ack-1", "temp_chid", 0, "q-1", "Where is my order?")
        runBlocking { repository.startConversation("ack-1", null, false, false, null, null, null) }
        val chatId = LiveChatUtil.getChatFromConvID("ack-1").chid!!
        ConversationsUtil.join(chatId, "ack-1")
        LiveChatTestSupport.awaitApplicationScope()
        val joinedBy = serverConversations().single()["joinedBy"].asJsonArray
        // joinedBy is kept as a reference; the later count of 2 relies on the server appending to
        // this same array.
        assertEquals(1, joinedBy.size())
        // A second join for an id already in the joined-ids cache is refused without a new server
        // join.
        assertTrue(runBlocking { repository.joinConversation(chatId, "ack-1") }.error!!.message.startsWith("Conversation already joined"))
        // Emptying the cache lets the same id join again.
        ConversationsUtil.clearJoinedConversationIdsCache()
        assertTrue(runBlocking { repository.joinConversation(chatId, "ack-1") }.isSuccess)
        assertEquals(2, joinedBy.size())

        // A chat with status 1 that the server has no conversation for.
        LiveChatTestSupport.storeChat("ack-gone", "chat-gone", 1, "q-9", "Old")
        assertEquals(LiveChatStubServer.NO_CONVERSATION, runBlocking { repository.joinConversation("chat-gone", "ack-gone") }.error!!.code)
        // After NO_CONVERSATION the local row's STATUS is expected to read 4.
        assertEquals("4", LiveChatTestSupport.column("ack-gone", "STATUS"))
    }

    @Test
    fun leaveAsMissedStoresTheMissedChatInfo() {
        LiveChatTestSupport.storeChat("ack-1", "temp_chid", 0, "q-1", "Where is my order?")
        runBlocking { repository.startConversation("ack-1", "dept-orders", false, false, null, null, null) }
        val chatId = LiveChatUtil.getChatFromConvID("ack-1").chid
        // data!! fails the test if the call returned an error instead of a result.
        val result = runBlocking { repository.leaveAsMissedConversation(chatId, "ack-1", "dept-orders", "Call me back", null) }.data!!
        // The leave API succeeded and no new conversation was needed, so exactly one left message
        // reaches the server.
        assertTrue(result.leaveApiSuccess)
        assertFalse(result.openNewConversation)
        assertEquals("Call me back", (server.data.getAsJsonArray("leftMessages").single() as JsonObject)["question"].asString)
        assertEquals("missed", serverConversations().single()["status"].asString)
        // The local row's status is expected to become 3.
        assertEquals(3, LiveChatUtil.getChatFromConvID("ack-1").status)
        // The info message is picked out of all the chat's messages by type; single fails on none
        // or more than one.
        val info = LiveChatTestSupport.messages(result.chatId).single { it.messageType == Message.Type.InfoMessage.stringValue }
        assertEquals("{\"type\":\"MISSED_CHAT\"}", info.message)
    }

    @Test
    fun leaveAsMissedOpensANewConversationWhenAnOperatorIsOnline() {
        // Nothing is started first, so the chat still has temp_chid when it is left as missed.
        LiveChatTestSupport.storeChat("ack-5", "temp_chid", 0, "q-5", "Card declined")
        val result = runBlocking { repository.leaveAsMissedConversation("temp_chid", "ack-5", "dept-payments", "Card declined", null) }.data!!
        // With an operator online, a new conversation is opened and the leave API is not called,
        // so leftMessages stays empty.
        assertTrue(result.openNewConversation)
        assertFalse(result.leaveApiSuccess)
        val opened = serverConversations().single()
        assertEquals("open", opened["status"].asString)
        // The returned chat id is the server's new one and is also written to the local row.
        assertEquals(opened["chatId"].asString, result.chatId)
        assertEquals(result.chatId, LiveChatUtil.getChatFromConvID("ack-5").chid)
        assertTrue(server.data.getAsJsonArray("leftMessages").isEmpty)
    }

    @Test
    fun updateConversationSetsTheUnreadCount() {
        LiveChatTestSupport.storeChat("ack-1", "chat-1", 1, "q-1", "Hi")
        // The row is found by chat id and gets unread count 4.
        assertTrue(runBlocking { repository.updateConversation("chat-1", 4) }.isSuccess)
        assertEquals("4", LiveChatTestSupport.column("ack-1", "UNREADCOUNT"))
    }

    @Test
    fun clearConversationsExceptKeepsTheServersAndTheOpenOnes() {
        // Four rows with statuses 1, 4, 3 and 2; only the status-1 row survives both clears below.
        LiveChatTestSupport.storeChat("ack-open", "chat-open", 1, "q-open", "a")
        LiveChatTestSupport.storeChat("ack-kept", "chat-kept", 4, "v-kept", "b")
        LiveChatTestSupport.storeChat("ack-old", "chat-old", 3, "v-old", "c")
        // the same visitor's earlier chat: the first pass deletes both rows, the second deletes none
        LiveChatTestSupport.storeChat("ack-older", "chat-older", 2, "v-older", "d")
        for ((ack, visitor) in listOf("ack-kept" to "v-kept", "ack-old" to "v-old", "ack-older" to "v-old")) {
            // syncConversation rewrites each row with its new visitor id, and ack-older ends up
            // with v-old.
            CursorUtility.syncConversation(LiveChatUtil.getChatFromConvID(ack).apply { visitorid = visitor })
        }
        // Collects the message extra of every receivelivechat broadcast sent during the clear.
        val broadcasts = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.getStringExtra("message") }
            },
            IntentFilter("receivelivechat"),
        )
        ConversationsUtil.clearConversationsExcept(listOf("v-kept"))
        LiveChatTestSupport.awaitApplicationScope()
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so it is idled
        // before the broadcasts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one broadcast is expected, carrying the deletion-validation message.
        assertEquals(listOf("validate_conversation_for_deletion"), broadcasts)
        assertNull(LiveChatUtil.getChatFromConvID("ack-old"))
        assertNull(LiveChatUtil.getChatFromConvID("ack-older"))
        // The deleted chat's messages are removed together with its row.
        assertTrue(LiveChatTestSupport.messages("chat-old").isEmpty())

        // An empty keep list now also removes ack-kept, while the open chat stays with its one
        // message.
        assertTrue(runBlocking { repository.clearConversationsExcept(emptyList()) }.data!!)
        assertNull(LiveChatUtil.getChatFromConvID("ack-kept"))
        assertEquals(1, LiveChatUtil.getChatFromConvID("ack-open").status)
        assertEquals(1, LiveChatTestSupport.messages("chat-open").size)
    }

    @Test
    fun loadDraftFillsTheFormsKnownVisitorValue() {
        LiveChatTestSupport.storeChat("ack-1", "chat-1", 1, "q-1", "Hi")
        // The form asks for visitor_email, so the draft is expected to be filled from the stored
        // email preference.
        SalesIQCache.setCurrentSalesIQFormMessage(form("visitor_email"))
        ConversationsUtil.loadDraftIntoConversation("chat-1")
        assertEquals("priya@mail.example", LiveChatUtil.getChat("chat-1").draft)

        // With this stored visitor name, a form asking for visitor_name is expected to leave the
        // draft null.
        LiveChatTestSupport.preferences().edit().putString("visitor_name", "Visitor 8812").commit()
        SalesIQCache.setCurrentSalesIQFormMessage(form("visitor_name"))
        ConversationsUtil.loadDraftIntoConversation("chat-1")
        assertNull(LiveChatUtil.getChat("chat-1").draft)

        // With no current form message, loading the draft reports failure.
        SalesIQCache.setCurrentSalesIQFormMessage(null)
        assertFalse(repository.loadDraftWithAvailableInputData("chat-1").isSuccess)
    }

    /**
     * Builds a form message with only its id, chat id and input card type set; all other fields
     * are null.
     */
    private fun form(type: String) = Message("f", null, "chat-1", null, null, null, null, null, null, null, null, Message.Meta(Message.Meta.InputCard(type)))

    @Test
    fun waitingMessageIsParsedOrTheDefault() {
        // Without a waiting_message preference, the default text is returned.
        assertEquals("Please wait while we connect you to an operator.", repository.getFlowMessage("chat-1", GetFlowMessageUseCase.Type.WaitingMessage).data)
        // %visitor.name% is replaced by the stored visitor name, while the literal 100% is left as
        // it is.
        LiveChatTestSupport.preferences().edit().putString("waiting_message", "Hold on %visitor.name%, 100% sure").commit()
        assertEquals("Hold on Priya, 100% sure", repository.getFlowMessage("chat-1", GetFlowMessageUseCase.Type.WaitingMessage).data)
    }

    @Test
    fun conversationTimesLastMessagesIdsAndWaitingChats() {
        LiveChatTestSupport.storeChat("ack-1", "chat-1", 1, "q-1", "First question")
        // A chat with no stored time reads 0.
        assertEquals(0L, ConversationsUtil.getLatestConversationTime("chat-1"))
        ConversationsUtil.updateLatestConversationTime("chat-1", 1234L)
        assertEquals(1234L, ConversationsUtil.getLatestConversationTime("chat-1"))

        // Results keep the input order; the second chat has no messages, so its lastMessage is
        // null.
        val chats = ConversationsUtil.getLastMessageMappedConversations(listOf(SalesIQChat("ack-1", "chat-1", 1), SalesIQChat("x", "none", 1)))
        assertEquals("First question", chats[0].lastMessage!!.message)
        assertNull(chats[1].lastMessage)

        // The expected result for this input is only the trailing digits.
        assertEquals("123", ConversationsUtil.trimUserIdPrefixes("abc_b123"))

        val first = com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails("bot-1", "Bot", false)
        val second = first.copy(botId = "bot-2")
        // The first waiting chat is set as current without setting a global one.
        ConversationsUtil.currentWaitingChat(first)
        assertNull(ConversationsUtil.globalTriggerWaitingChat)
        // A second call with a different bot id makes that chat both current and global.
        ConversationsUtil.currentWaitingChat(second)
        assertEquals(second, ConversationsUtil.currentTriggerWaitingChat)
        assertEquals(second, ConversationsUtil.globalTriggerWaitingChat)
    }
}
