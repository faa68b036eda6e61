/*
 * Gives Java callers static entry points into conversation use cases and repositories. Each of
 * these is built by its create function the first time it is used. Join and clear work is launched
 * on the shared application scope, and those methods return at once.
 * getLastMessageMappedConversations instead blocks the calling thread. Two mutable fields track
 * waiting chats, and UI receivers learn of changes through local broadcasts with action
 * "receivelivechat".
 */
package com.zoho.livechat.android.modules.conversations.ui

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearCachedJoinedConversationIdsUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearConversationsUseCases
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetLatestConversationTimeMessageUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.JoinConversationUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.LoadDraftMessageIntoConversationFromFormsUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.UpdateLatestConversationTimeMessageUseCase
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.usecases.GetLastMessageUseCase
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.salesiqembed.ktx.toLongOrZero
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal object ConversationsUtil {
    /**
     * The getter reads MobilistenCoroutine.applicationScope on every access and does not cache it.
     */
    private val appScope: CoroutineScope
        get() = MobilistenCoroutine.applicationScope

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls share one instance and
     * nothing is built until a method needs it.
     */
    private val loadDraftMessageIntoConversationFromForms: LoadDraftMessageIntoConversationFromFormsUseCase by lazy {
        createLoadDraftMessageIntoConversationFromForms()
    }

    private val joinConversation: JoinConversationUseCase by lazy {
        createJoinConversation()
    }

    private val clearCachedJoinedConversationIds: ClearCachedJoinedConversationIdsUseCase by lazy {
        createClearCachedJoinedConversationIds()
    }

    private val clearConversations: ClearConversationsUseCases by lazy {
        createClearConversations()
    }

    private val getLastMessage: GetLastMessageUseCase by lazy {
        createGetLastMessage()
    }

    private val getLatestConversationTimeMessage: GetLatestConversationTimeMessageUseCase by lazy {
        createGetLatestConversationTimeMessage()
    }

    private val updateLatestConversationTimeMessage: UpdateLatestConversationTimeMessageUseCase by lazy {
        createUpdateLatestConversationTimeMessage()
    }

    internal val conversationsRepository: ConversationsRepository by lazy {
        createConversationsRepository()
    }

    internal val messagesRepository: MessagesRepository by lazy {
        createMessagesRepository()
    }

    /**
     * currentWaitingChat replaces this on every call. globalTriggerWaitingChat changes there only
     * when this field was already non-null.
     */
    var currentTriggerWaitingChat: WaitingChatDetails? = null
    var globalTriggerWaitingChat: WaitingChatDetails? = null

    @JvmStatic
    fun join(chatId: String, conversationId: String) {
        // The method returns before the join runs, so callers cannot observe when it completes or
        // whether it fails.
        appScope.launch {
            joinConversation(chatId = chatId, conversationId = conversationId)
        }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getLastMessageMappedConversations(chats: List<SalesIQChat>): List<SalesIQChat> {
        // runBlocking holds the calling thread until the last messages are loaded. The @Throws
        // declaration exposes InterruptedException to Java callers for an interrupted wait.
        return runBlocking {
            // If data is null, no chat is changed and the input chats come back as they were.
            val resultList = getLastMessage.getAsList().data

            // The chats are changed in place and returned in the same order. Each chat takes the
            // first result whose chatId matches its chid.
            chats.map { chat ->
                resultList?.firstOrNull { chat.chid == it.chatId }
                    ?.let { chat.lastMessage = it }
                chat
            }
        }
    }

    /**
     * Example: "abc_b123" splits into ["abc", "b123"], takes "b123", then drops the leading "b" to
     * give "123". An id with no underscore only loses a leading "b", and null gives null.
     */
    @JvmStatic
    fun trimUserIdPrefixes(id: String?): String? = id?.split("_")?.lastOrNull()?.removePrefix("b")

    /**
     * If a waiting chat is already tracked, the new one also becomes the global waiting chat.
     */
    @JvmStatic
    fun currentWaitingChat(waitingChatDetails: WaitingChatDetails) {
        // Example: the first call sets only currentTriggerWaitingChat. A second call sets both
        // fields to the new details.
        if (currentTriggerWaitingChat != null) {
            globalTriggerWaitingChat = waitingChatDetails
        }
        currentTriggerWaitingChat = waitingChatDetails
    }

    @JvmStatic
    fun loadDraftIntoConversation(chatId: String) {
        // The use case is invoked directly, and only afterwards is a refresh broadcast for this
        // chat sent.
        loadDraftMessageIntoConversationFromForms(chatId)
        sendRefreshBroadCast(chatId)
    }

    private fun sendRefreshBroadCast(chatId: String? = null, conversationId: String? = null, setTriggerTimer: Boolean = false) {
        // With both ids null, no broadcast is sent. Otherwise the application must be available,
        // or the !! throws.
        if (chatId != null || conversationId != null) {
            val localBroadcastManagerChatHistory = LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!)
            val actionIntent = Intent("receivelivechat")
            actionIntent.putExtra("message", "refreshchat")
            if (chatId != null) {
                actionIntent.putExtra("chid", chatId)
            }
            if (conversationId != null) {
                actionIntent.putExtra("conversation_id", conversationId)
            }
            // The extra is added only when the flag is true, so receivers otherwise find it
            // absent.
            if (setTriggerTimer) {
                actionIntent.putExtra("StartWaitingTimer", true)
            }
            localBroadcastManagerChatHistory.sendBroadcast(actionIntent)
        }
    }

    @JvmStatic
    fun clearConversationsExcept(availableIds: List<String>) {
        appScope.launch {
            val result = clearConversations.except(availableIds)
            // A broadcast goes out only when the use case succeeds and its data is true.
            if (result.isSuccess && result.data as Boolean) {
                val localBroadcastManagerChatHistory = LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!)
                val actionIntent = Intent("receivelivechat")
                // This intent carries no ids, so receivers get only the message value.
                actionIntent.putExtra("message", "validate_conversation_for_deletion")
                localBroadcastManagerChatHistory.sendBroadcast(actionIntent)
            }
        }
    }

    @JvmStatic
    fun clearJoinedConversationIdsCache() {
        // The use case is invoked directly on the caller's thread rather than launched on
        // appScope.
        clearCachedJoinedConversationIds()
    }

    @JvmStatic
    fun getLatestConversationTime(chatId: String): Long {
        // Unlike join, this runs on the caller's thread, and the result's data is converted with
        // toLongOrZero.
        return getLatestConversationTimeMessage(chatId).data.toLongOrZero()
    }

    @JvmStatic
    fun updateLatestConversationTime(chatId: String, time: Long) {
        // The value passed as time is handed to the use case as latestVisitTime.
        updateLatestConversationTimeMessage(chatId = chatId, latestVisitTime = time)
    }
}
