/*
 * Keeps the shown chat's messages in a state flow, re-read from the local messages table after
 * each write, and calls the server's message endpoints through a Retrofit interface.
 * setAndRefreshCurrentConversationData sets which chat every later refresh reads, so it must run
 * first for the list to show the right rows. A sent message is stored as failed and marked sent
 * only after a successful response. A transcript sync then overwrites rows keyed by client message
 * id. startConversation writes a local chat row and a question row before the repository opens the
 * chat.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.SalesIQCache
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/** The messages of the shown chat: read from the messages table, sent to and synced from the server. */
class ChatViewModel : ViewModel() {

    enum class MessageSyncType { Reconnection }

    /** A message as the server keeps it. */
    class ServerMessage(
        val id: String,
        val clientMessageId: String?,
        val type: String?,
        val message: String?,
        val sender: String?,
        val displayName: String?,
        val fileName: String?,
        val size: Long?,
        val time: Long,
    )

    /**
     * All three calls share one path, filled from screenName and chatId. Text goes form-encoded, a
     * file goes as the raw body with its fields as query parameters, and the GET returns the whole
     * transcript.
     */
    private interface Api {
        @FormUrlEncoded
        @POST("{screenName}/conversations/{chatId}/messages")
        suspend fun send(@Path("screenName") screenName: String, @Path("chatId") chatId: String, @FieldMap fields: Map<String, String>): Response<ServerMessage>

        @POST("{screenName}/conversations/{chatId}/messages")
        suspend fun sendFile(@Path("screenName") screenName: String, @Path("chatId") chatId: String, @QueryMap fields: Map<String, String>, @Body file: okhttp3.RequestBody): Response<ServerMessage>

        @GET("{screenName}/conversations/{chatId}/messages")
        suspend fun transcript(@Path("screenName") screenName: String, @Path("chatId") chatId: String): Response<List<ServerMessage>>
    }

    /**
     * The !! throws if MobilistenInitProvider.onCreate has not yet stored the application.
     */
    private val application: Application get() = MobilistenInitProvider.application()!!
    private val messagesLocalDataSource get() = DataModule.messagesLocalDataSource
    private val preferences get() = CommonPreferencesLocalDataSource.getInstance(application)
    private val api: Api get() = DataModule.retrofit().create(Api::class.java)

    /**
     * Null until the first refresh, and null again when the local read returns no data, so
     * observers can tell "not loaded" from an empty chat.
     */
    private val messages = MutableStateFlow<List<Message>?>(null)
    val messagesStateFlow: StateFlow<List<Message>?> = messages

    private var conversationId: String? = null
    private var chatId: String? = null

    fun setAndRefreshCurrentConversationData(conversationId: String?, chatId: String?) {
        this.conversationId = conversationId
        this.chatId = chatId
        viewModelScope.launch { refresh() }
    }

    private suspend fun refresh() {
        // The read runs on IO; mapping and the state write happen back on viewModelScope's main
        // dispatcher.
        val entities = withContext(Dispatchers.IO) { messagesLocalDataSource.getChatMessages(chatId, conversationId).data }
        messages.value = entities?.map { it.toDomainEntity(application, DataModule.gson) }
    }

    /** Stores the server's messages of the chat; a visitor's own message keeps the id it was stored under. */
    fun syncMessagesTranscript(convId: String?, visitorId: String?, chid: String?, rchatid: String?, type: MessageSyncType, isSolved: Boolean, isAsync: Boolean) {
        val screenName = preferences.getScreenName() ?: return
        chid ?: return
        viewModelScope.launch {
            // When the request yields no data, the loop stores nothing, but the list is still
            // re-read.
            val response = withContext(Dispatchers.IO) { DataModule.request { api.transcript(screenName, chid) } }
            withContext(Dispatchers.IO) {
                response.data?.forEach {
                    messagesLocalDataSource.updateMessage(
                        entity(it.clientMessageId ?: it.id, chid, convId, it.type ?: Message.Type.Text.stringValue, Message.Status.Sent, it.message, it.sender, it.displayName, it.time,
                            it.fileName?.let { name -> DataModule.gson.toJson(Message.Attachment(it.size ?: 0L, name, null, null, null, null)) }, null),
                        true
                    )
                }
            }
            refresh()
        }
    }

    /** Stores the visitor's message, then sends it (with its file) to the server and marks it sent. */
    fun sendMessage(chatId: String?, chid: String, name: String, content: String?, type: Message.Type, time: String, attachment: Message.Attachment?, extras: Message.Extras?, file: File?, isLargeFile: Boolean) {
        val id = UUID.randomUUID().toString()
        // For example, "1700" becomes 1700L, while an empty or non-numeric string falls back to
        // the current server time.
        val serverTime = time.toLongOrNull() ?: LDChatConfig.getServerTime()
        // Stored as Failure first, so the row stays failed unless the send below succeeds. The
        // chatId argument fills the conversation id, chid the chat id, and the sender is name with
        // a leading $.
        val stored = entity(id, chid, chatId, type.stringValue, Message.Status.Failure, content, "$$name", null, serverTime,
            attachment?.let { DataModule.gson.toJson(it) }, extras?.let { DataModule.gson.toJson(it) })
        viewModelScope.launch {
            withContext(Dispatchers.IO) { messagesLocalDataSource.updateMessage(stored, true) }
            refresh()
            val screenName = preferences.getScreenName() ?: return@launch
            // listOfNotNull drops the pairs built from null values, so a missing content, file
            // name or mime type is left out of the request rather than sent empty.
            val fields = listOfNotNull("clientMessageId" to id, "visitorId" to name, "type" to type.stringValue, "time" to serverTime.toString(),
                content?.let { "message" to it }, attachment?.fileName?.let { "fileName" to it }, attachment?.mimeType?.let { "mimeType" to it }).toMap()
            val response = withContext(Dispatchers.IO) {
                DataModule.request {
                    // The body is typed by the attachment's mime type, or left untyped when that
                    // is missing or cannot be parsed.
                    if (file == null) api.send(screenName, chid, fields)
                    else api.sendFile(screenName, chid, fields, file.asRequestBody(attachment?.mimeType?.toMediaTypeOrNull()))
                }
            }
            if (response.isSuccess) {
                withContext(Dispatchers.IO) { messagesLocalDataSource.updateStatus(id, type, Message.Status.Sent) }
                refresh()
            }
        }
    }

    /**
     * A missing chat id, type, status or time defaults to empty, text, Sent or now. Attachment and
     * extras are not stored.
     */
    fun addMessageAsync(message: Message) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                messagesLocalDataSource.updateMessage(
                    entity(message.id, message.chatId ?: "", conversationId, (message.type ?: Message.Type.Text).stringValue, message.status ?: Message.Status.Sent,
                        message.message, message.sender, message.displayName, message.serverTime ?: LDChatConfig.getServerTime(), null, null),
                    true
                )
            }
            refresh()
        }
    }

    /**
     * Builds a text message but does not store it; the sender is "$" plus the visitor id, and a
     * null chat gives null.
     */
    fun newVisitorMessage(chat: SalesIQChat?, text: String?): Message? = chat?.let {
        Message(UUID.randomUUID().toString(), null, it.chid, Message.Type.Text, Message.Status.Sent, text, "$${it.visitorid}", null,
            LDChatConfig.getServerTime(), null, null, null)
    }

    /** Keeps a form's answer: the visitor's name, email or phone for the chats to come; the form is then done. */
    fun saveFormAnswer(formType: String?, answer: String) {
        // Only these three types are saved, each under the form type as its key. Mode 0 keeps the
        // preferences private to the app.
        if (formType in listOf("visitor_name", "visitor_email", "visitor_phone")) {
            application.getSharedPreferences(CommonPreferencesLocalDataSource.PREFERENCES, 0)
                .edit().putString(formType, answer).apply()
        }
        // Runs for every form type, so the pending form is cleared even when the answer is not
        // kept.
        SalesIQCache.setCurrentSalesIQFormMessage(null)
    }

    /** Stores a waiting chat with its question, then opens it on the server; the chat's row then carries the server's ids. */
    fun startConversation(question: String, isTriggeredChat: Boolean): SalesIQChat {
        // One random key is the chat's conversation id, the question row's id, conversation id and
        // acknowledgement key, and the argument passed to the repository below.
        val acknowledgementKey = UUID.randomUUID().toString()
        val chat = SalesIQChat(acknowledgementKey, "temp_chid", 1)
        // This write and the message write run on the calling thread before the method returns, so
        // the returned chat's row already exists with chat id "temp_chid".
        CursorUtility.syncConversation(chat)
        messagesLocalDataSource.updateMessage(
            entity(acknowledgementKey, "temp_chid", acknowledgementKey, Message.Type.Question.stringValue, Message.Status.Failure, question,
                "$${preferences.getVisitorWmsId()}", null, LDChatConfig.getServerTime(), null, null, acknowledgementKey),
            true
        )
        viewModelScope.launch {
            ConversationsRepository.getInstance(application).startConversation(acknowledgementKey, null, isTriggeredChat, false, null, null, null)
            refresh()
        }
        return chat
    }

    /**
     * The id fills three id slots, and the time fills both first time fields, with 0 as the third.
     * Status is stored as its ordinal, so reordering Message.Status changes how existing rows read
     * back.
     */
    private fun entity(id: String, chid: String, conversationId: String?, type: String, status: Message.Status, text: String?, sender: String?, displayName: String?, time: Long, attachment: String?, extras: String?, acknowledgementKey: String? = null) =
        MessageEntity(acknowledgementKey, id, chid, conversationId, null, type, status.ordinal, id, id, text, sender, displayName, attachment, extras, null,
            false, null, null, null, MessageEntity.Time(time, time, 0))
}
