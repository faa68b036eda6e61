package com.zoho.livechat.android.modules.conversations

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDProvider
import com.zoho.livechat.android.utils.SalesIQCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import stubs.livechat.LiveChatStubServer

/** Test and example helper: the stand-in server, the visitor's session settings, stored chats. */
object LiveChatTestSupport {

    /**
     * Starts the SDK's providers as Android does at app start (Robolectric creates manifest providers only on first
     * use), starts the stand-in server and points the server-url setting at it; the visitor's session is set.
     */
    fun start(): LiveChatStubServer {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        database = Robolectric.setupContentProvider(ZohoLDProvider::class.java)
        val server = LiveChatStubServer.start()
        preferences().edit()
            .putString(CommonPreferencesLocalDataSource.SERVER_URL, server.baseUrl())
            .putString("screen_name", "t2sfood").putString("app_id", "t2s-app-1")
            .putString("visitor_wms_id", "wms-visitor-1").putString("session_id", "session-1")
            .putString("visitor_name", "Priya").putString("visitor_email", "priya@mail.example")
            .commit()
        freshSingletons()
        return server
    }

    private lateinit var database: ZohoLDProvider

    fun stop(server: LiveChatStubServer) {
        server.stop()
        database.shutdown()
    }

    fun preferences() = MobilistenInitProvider.application()!!.getSharedPreferences(CommonPreferencesLocalDataSource.PREFERENCES, 0)

    /** Robolectric gives each test a new Application: the SDK's singletons built for the previous one are rebuilt. */
    private fun freshSingletons() {
        ConversationsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val providers = Class.forName("com.zoho.livechat.android.modules.conversations.ui.ConversationsUseCaseProvidersKt")
        ConversationsUtil::class.java.declaredFields.filter { it.name.endsWith("\$delegate") }.forEach { field ->
            val lazy = field.apply { isAccessible = true }.get(ConversationsUtil)
            val name = field.name.removeSuffix("\$delegate")
            val create = providers.getDeclaredMethod("create" + name.replaceFirstChar { it.uppercase() }).apply { isAccessible = true }
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, create.invoke(null))
        }
        DataModule.commonPreferencesInMemoryDataSource.getJoinedConversationIds().clear()
        SalesIQCache.clearOnGoingAddVisitRequestId()
        SalesIQCache.setCurrentSalesIQFormMessage(null)
    }

    /** A chat as the chat screen stores it before opening: its row and the visitor's question. */
    fun storeChat(acknowledgementKey: String, chatId: String, status: Int, questionId: String, question: String, questionStatus: Message.Status = Message.Status.Failure) {
        CursorUtility.syncConversation(SalesIQChat(acknowledgementKey, chatId, status))
        val now = System.currentTimeMillis()
        DataModule.messagesLocalDataSource.updateMessage(
            MessageEntity(
                acknowledgementKey, questionId, chatId, null, null, Message.Type.Question.stringValue, questionStatus.ordinal,
                "$now", "$now", question, "\$visitor", "Priya", null, null, null, false, null, null, null, MessageEntity.Time(now, now, -1L),
            ),
            true,
        )
    }

    /** One column of a stored conversation. */
    fun column(acknowledgementKey: String, column: String): String? =
        CursorUtility.executeRawQuery("SELECT $column FROM SIQ_CONVERSATIONS WHERE CONVID = '$acknowledgementKey'").use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun messages(chatId: String?): List<MessageEntity> = Message.Type.values().flatMap { type ->
        runBlocking { DataModule.messagesLocalDataSource.getMessages(null, chatId, type).data!!.first() }
    }

    /** Waits for the work ConversationsUtil started on the application scope. */
    fun awaitApplicationScope() = runBlocking {
        MobilistenCoroutine.applicationScope.coroutineContext[Job]!!.children.forEach { it.join() }
    }
}
