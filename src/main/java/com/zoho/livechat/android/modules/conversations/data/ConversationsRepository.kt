/*
 * Starts, joins and leaves-as-missed live chat conversations by combining stored visitor
 * preferences, a remote conversations API, the local message store and the chat conversation
 * content provider. Start and leave calls read visitor identifiers from preferences and fail with
 * a debug log when required values are missing. Otherwise they call the remote source, then
 * rewrite the local conversation row and question messages under a shared mutex, so the
 * conversation keyed by the acknowledgement key gains the server chat id. A leave-as-missed call
 * rejected because the embed is online falls back to starting a regular conversation. Joined
 * conversation ids and the ongoing add-visit request id sit in shared in-memory caches that these
 * calls check, set and clear, while the cleanup methods delete conversation rows and their
 * messages by status or by id.
 */
package com.zoho.livechat.android.modules.conversations.data

import android.app.Application
import android.content.ContentValues
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.CommonRemoteDataSource
import com.zoho.livechat.android.modules.common.data.remote.entities.DebugInfo
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.ui.entities.SalesIQError
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.repositories.mappers.getValue
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsRemoteDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import com.zoho.livechat.android.modules.conversations.data.repository.BaseConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.data.remote.responses.MessageResponse
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.parser.DynamicVariableParser
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isGreaterThan
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import com.zoho.salesiqembed.ktx.toLongOrZero
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * The private constructor means instances come only from getInstance, so every caller in the
 * process shares one repository and its in-memory caches.
 */
internal class ConversationsRepository private constructor(private val application: Application) : BaseConversationsRepository {

    companion object {
        @Volatile
        private var instance: ConversationsRepository? = null
        /**
         * Monitor used only to serialize first-time creation in getInstance; the volatile instance
         * lets later calls skip the lock.
         */
        private var lock = Any()
        internal fun getInstance(application: Application): ConversationsRepository {
            // Creation happens inside the lock, which checks instance again before creating one.
            return instance ?: synchronized(lock) {
                instance ?: ConversationsRepository(application).also { instance = it }
            }
        }
    }

    /**
     * Each data source is resolved on first use from its module or singleton, so building the
     * repository does not touch those modules.
     */
    private val conversationsRemoteDataSource: ConversationsRemoteDataSource by lazy { ConversationsDataModule.conversationsRemoteDataSource }
    private val commonRemoteDataSource: CommonRemoteDataSource by lazy { DataModule.commonRemoteDataSource }
    private val conversationsLocalDataSource: ConversationsLocalDataSource by lazy { ConversationsDataModule.conversationsLocalDataSource }
    private val commonPreferencesLocalDataSource: CommonPreferencesLocalDataSource by lazy { CommonPreferencesLocalDataSource.getInstance(application) }
    private val messagesLocalDataSource: MessagesLocalDataSource by lazy { DataModule.messagesLocalDataSource }
    private val messagesRepository: MessagesRepository by lazy { MessagesRepository.getInstance(application) }
    private val commonPreferencesInMemoryDataSource: CommonPreferencesInMemoryDataSource by lazy { DataModule.commonPreferencesInMemoryDataSource }

    /**
     * A getter rather than a stored value, so each access reads DataModule.gson at that moment.
     */
    private val gson: Gson get() = DataModule.gson

    override suspend fun startConversation(
        acknowledgementKey: String?,
        departmentId: String?,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        pageTitle: String?,
        attenderEmail: String?,
        attenderId: String?,
    ): SalesIQResult<Unit> {
        // The internal variant returns the server chat id, which leaveAsMissedConversation needs
        // for its retry; public callers only learn success or failure.
        val startResult = startConversationInternal(
            acknowledgementKey = acknowledgementKey,
            departmentId = departmentId,
            isTriggeredChat = isTriggeredChat,
            isBot = isBot,
            attenderId = attenderId,
            attenderEmail = attenderEmail,
            pageTitle = pageTitle,
        )
        // Discards the chat id and keeps the success or failure state with its error.
        return startResult.map { }
    }

    private suspend fun startConversationInternal(
        acknowledgementKey: String?,
        departmentId: String?,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        attenderId: String?,
        attenderEmail: String?,
        pageTitle: String?,
    ): SalesIQResult<String> {
        // The WMS connection is requested before any precondition check, so it is attempted even
        // when the start then fails for missing data.
        LDChatConfig.connectToWMS()
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        val appId = commonPreferencesLocalDataSource.getAppId()
        // The question is the first locally stored Question message for this acknowledgement key;
        // its text and id are sent to the server.
        val question = getQuestion(acknowledgementKey = acknowledgementKey, chatId = null)
        // A pending add-visit request also blocks the start, as do a missing screen name, WMS id,
        // app id, question text or an empty question id.
        if (SalesIQCache.getOnGoingAddVisitRequestId() != null
            || screenName == null
            || visitorWmsId == null
            || appId == null
            || question?.message == null
            || question.id.isEmpty()
        ) {
            // getNullStrings names only the pairs whose value is null or prints as empty, e.g. a
            // null appId alone yields "...open conversation: appId."
            val message = "The following variable(s) must not be null for open conversation: ${
                getNullStrings(
                    listOf(
                        Pair(screenName, "screenName"),
                        Pair(visitorWmsId, "visitorWmsId"),
                        Pair(question, "question"),
                        Pair(appId, "appId"),
                    ),
                )
            }"
            // Clearing here lets a later start proceed instead of being blocked by the pending
            // request id checked above.
            SalesIQCache.clearOnGoingAddVisitRequestId()
            logDebugApi(
                debugInfo = DebugInfo.InSufficientDataForOpenConversation(
                    appendedMessage = message,
                ),
            )
            return SalesIQResult.failure(throwable = Throwable(message = message))
        }
        // Recorded before the remote call so other code can see that a new conversation for this
        // acknowledgement key is in flight.
        SalesIQCache.setOnGoingNewConversationRequestId(acknowledgementKey)
        val questionText = question.message
        val questionId = question.id
        // A missing preference and a result with null data both count as true.
        val isLoggerEnabled = commonPreferencesLocalDataSource.getBoolean(
            key = PreferenceKey.IsLoggerEnabled.getValue(),
            defaultValue = true,
        ).data ?: true
        val sessionId = commonPreferencesLocalDataSource.getSessionId()
        val avuid = commonPreferencesLocalDataSource.getAVUID()
        val cvuid = commonPreferencesLocalDataSource.getCVUID()
        val visitorName = commonPreferencesLocalDataSource.getVisitorName()
        val visitorEmail = commonPreferencesLocalDataSource.getVisitorEmail()
        val visitorPhone = commonPreferencesLocalDataSource.getVisitorPhone()
        // A null or empty attender email falls back to the operator email held in memory.
        val finalAttenderEmail: String? = if (attenderEmail.isNullOrEmpty()) {
            commonPreferencesInMemoryDataSource.getChatOperatorEmail()
        } else attenderEmail
        // An attender id is sent only for triggered chats and dropped otherwise.
        val finalAttenderId: String? = if (isTriggeredChat) attenderId else null
        val zldp = commonPreferencesLocalDataSource.getZldp()
        val zldt = commonPreferencesLocalDataSource.getZldt()
        val visitorInfo = commonPreferencesInMemoryDataSource.getVisitorInfo()
        // An empty visitor info map is sent as null instead of as an empty JSON object.
        val finalVisitorInfo = if (visitorInfo.isNotEmpty()) gson.toJson(visitorInfo) else null
        val siqVisitorLocation = commonPreferencesInMemoryDataSource.getSiqVisitorLocation()
        val result = conversationsRemoteDataSource.startConversation(
            screenName = screenName,
            appId = appId,
            visitorWMSId = visitorWmsId,
            question = questionText,
            acknowledgementKey = acknowledgementKey,
            questionId = questionId,
            departmentId = departmentId,
            isLoggerEnabled = isLoggerEnabled,
            isTriggeredChat = isTriggeredChat,
            isBot = isBot,
            sessionId = sessionId,
            avuid = avuid,
            cvuid = cvuid,
            visitorName = visitorName,
            visitorEmail = visitorEmail,
            visitorPhone = visitorPhone,
            attenderEmail = finalAttenderEmail,
            attenderId = finalAttenderId,
            zldp = zldp,
            zldt = zldt,
            pageTitle = pageTitle,
            visitorInfo = finalVisitorInfo,
            siqVisitorLocation = siqVisitorLocation,
        )
        if (result.isSuccess()) {
            val conversationResponse = result.data
            // Local bookkeeping runs first; the debug entry is then chosen from the response: a
            // null response gives OpenConversationNullResponse, a null chatId gives
            // OpenConversationChatIdNull, and a complete response logs nothing.
            val debugInfo = try {
                onNewChatSuccess(
                    conversationResponse = conversationResponse,
                    acknowledgementKey = acknowledgementKey,
                    isTriggeredChat = isTriggeredChat,
                )
                if (conversationResponse == null) {
                    DebugInfo.OpenConversationNullResponse(
                        appendedMessage = "The response of open conversation is null screen name: $screenName acknowledgement key: $acknowledgementKey",
                    )
                } else if (conversationResponse.chatId == null) {
                    DebugInfo.OpenConversationChatIdNull(
                        appendedMessage = "The chat Id from response of open conversation is null screen name: $screenName acknowledgement key: $acknowledgementKey",
                    )
                } else {
                    null
                }
            } catch (throwable: Throwable) {
                logDebugApi(
                    debugInfo = DebugInfo.OpenConversationException(
                        exceptionMessage = throwable.message,
                    ),
                )
                null
            }
            debugInfo?.let { logDebugApi(debugInfo = it) }
        }
        // On any failure the stored question for this acknowledgement key is marked Failure, so
        // the UI no longer shows it as pending.
        if (!result.isSuccess()) {
            messagesLocalDataSource.updateStatusWithAcknowledgementKey(
                acknowledgementKey = acknowledgementKey,
                type = Message.Type.Question,
                status = Message.Status.Failure,
            )
        }
        // Only the chat id is carried forward; a successful call whose response is null becomes a
        // success with null data.
        val salesIQResult = result.copy(data = result.data?.chatId).toSalesIQResult()
        // Runs on success and on failure, so no path through the remote call leaves the add-visit
        // id set.
        SalesIQCache.clearOnGoingAddVisitRequestId()
        return salesIQResult
    }

    /**
     * Each conversation id is joined at most once per cache lifetime; the cache is emptied by
     * clearCachedJoinedConversationIds.
     */
    override suspend fun joinConversation(chatId: String?, conversationId: String?): SalesIQResult<Unit> {
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        val sessionId = commonPreferencesLocalDataSource.getSessionId()
        // The joined id collection is a shared in-memory set that this method both reads and adds
        // to.
        val isConversationNotJoined = commonPreferencesInMemoryDataSource.getJoinedConversationIds().contains(conversationId).not()
        if (screenName == null || visitorWmsId == null || sessionId == null || isConversationNotJoined.not()) {
            // An already joined conversation is reported before any missing-value check and makes
            // no network call.
            return if (isConversationNotJoined.not()) {
                SalesIQResult.failure(
                    throwable = Throwable(message = "Conversation already joined (ID: $conversationId)"),
                )
            } else {
                val message = getNullStrings(
                    listOf(
                        Pair(screenName, "screenName"),
                        Pair(visitorWmsId, "visitorWmsId"),
                        Pair(sessionId, "sessionId"),
                    ),
                )
                logDebugApi(
                    debugInfo = DebugInfo.InSufficientDataForJoinConversation(
                        appendedMessage = message,
                    ),
                )
                SalesIQResult.failure(
                    throwable = Throwable(message = "The following variable(s) must not be null for /join: $message"),
                )
            }
        }
        val result = conversationsRemoteDataSource.joinConversation(
            screenName = screenName,
            conversationId = conversationId,
            sessionId = sessionId,
            visitorWMSId = visitorWmsId,
        )
        if (result.isSuccess()) {
            // The id is recorded only after a successful join, so a failed join can be retried.
            commonPreferencesInMemoryDataSource.getJoinedConversationIds().add(conversationId)
        }
        if (!result.isSuccess()) {
            // When the result carries no error, an error built from -1 and "Error is null" is used
            // so a code can still be read.
            val code = (
                result.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")),
                )
                ).code
            // The local source reacts to the failure code for this conversation; a null code skips
            // it.
            if (code != null) conversationsLocalDataSource.handleError(conversationId, code)
        }
        return result.toSalesIQResult()
    }

    override suspend fun leaveAsMissedConversation(
        chatId: String?,
        acknowledgementKey: String?,
        departmentId: String?,
        message: String?,
        pageTitle: String?,
    ): SalesIQResult<LeaveMessageResponse> {
        val screenName = commonPreferencesLocalDataSource.getScreenName()
        val visitorWmsId = commonPreferencesLocalDataSource.getVisitorWmsId()
        // A ReopenQuestion message takes precedence; the plain Question is looked up only when no
        // reopen question exists for this key and chat.
        val questionMessage = messagesLocalDataSource.getMessages(
            acknowledgementKey = acknowledgementKey,
            chatId = chatId,
            type = Message.Type.ReopenQuestion,
        ).data?.first()?.firstOrNull()
            ?: messagesLocalDataSource.getMessages(
                acknowledgementKey = acknowledgementKey,
                chatId = chatId,
                type = Message.Type.Question,
            ).data?.first()?.firstOrNull()
        val questionId = questionMessage?.messageId
        // A null or empty question message id blocks the call, because the server needs it to
        // attach the missed chat.
        if (screenName == null || visitorWmsId == null || questionId.isNullOrEmpty()) {
            // The add-visit id is cleared on this early exit as well, matching the other leave
            // outcomes.
            SalesIQCache.clearOnGoingAddVisitRequestId()
            return SalesIQResult.failure(
                throwable = Throwable(
                    message = "The following variable(s) must not be null for /leavemessage: ${
                        getNullStrings(
                            listOf(
                                Pair(screenName, "screenName"),
                                Pair(visitorWmsId, "visitorWmsId"),
                                Pair(questionId, "messageId"),
                            ),
                        )
                    }",
                ),
            )
        }
        val visitorName = commonPreferencesLocalDataSource.getVisitorName()
        val visitorEmail = commonPreferencesLocalDataSource.getVisitorEmail()
        val visitorPhone = commonPreferencesLocalDataSource.getVisitorPhone()
        val avuid = commonPreferencesLocalDataSource.getAVUID()
        val cvuid = commonPreferencesLocalDataSource.getCVUID()
        val visitorInfo = commonPreferencesInMemoryDataSource.getVisitorInfo()
        // Unlike startConversationInternal, the visitor info map is always serialized here, even
        // when it is empty.
        val finalVisitorInfo = gson.toJson(visitorInfo)
        val result = conversationsRemoteDataSource.leaveAsMissedConversation(
            screenName = screenName,
            questionId = questionId,
            visitorWMSId = visitorWmsId,
            visitorName = visitorName,
            visitorEmail = visitorEmail,
            visitorPhone = visitorPhone,
            avuid = avuid,
            cvuid = cvuid,
            pageTitle = pageTitle,
            visitorInfo = finalVisitorInfo,
            question = message,
            departmentId = departmentId,
            acknowledgementKey = acknowledgementKey,
        )
        // Set only when the embed-online retry starts a new conversation; it drives
        // openNewConversation in the result.
        var needRefreshChatIdAfterSuccess = false
        var newChatId = chatId
        if (result.isSuccess()) {
            // A successful leave rewrites the local conversation first, then adopts the server
            // chat id; a null response keeps the incoming chatId.
            result.data?.let {
                handleLeaveMessage(conversationResponse = it)
                newChatId = it.chatId
            }
            SalesIQCache.clearOnGoingAddVisitRequestId()
        } else {
            val errorCode = (
                result.error ?: SalesIQResponse.Error(
                    errorResponse = SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(-1, "Error is null")),
                )
                ).code
            // Retry as a regular conversation when the embed is online
            if (errorCode == SalesIQError.Conversations.LeaveAsMissedConversationEmbedOnline().code) {
                // The stored conversation row for this acknowledgement key is relabeled with chat
                // id "temp_chid" so that it can be fetched by that id just below.
                application.contentResolver?.let {
                    val contenturi = ZohoLDContract.ChatConversation.contenturi
                    val conversationValues = ContentValues()
                    conversationValues.put("CHATID", "temp_chid")
                    val whereCon = "CONVID=?"
                    it.update(contenturi, conversationValues, whereCon, arrayOf(acknowledgementKey))
                }
                // The retry reuses the stored chat's attender and runs as a non-triggered, non-bot
                // start; without a stored chat no retry happens.
                LiveChatUtil.getChat("temp_chid")?.let {
                    val retryResult = startConversationInternal(
                        acknowledgementKey = acknowledgementKey,
                        departmentId = departmentId,
                        isTriggeredChat = false,
                        isBot = false,
                        attenderId = it.attenderid,
                        attenderEmail = it.attenderEmail,
                        pageTitle = pageTitle,
                    )
                    if (retryResult.isSuccess()) {
                        // A successful retry with a null chat id keeps the previous newChatId but
                        // still sets the flag.
                        retryResult.data?.let {
                            newChatId = it
                        }
                        needRefreshChatIdAfterSuccess = true
                    }
                }
            }
            SalesIQCache.clearOnGoingAddVisitRequestId()
        }
        // Success when either the leave call or the retry succeeded, e.g. leave rejected as
        // embed-online and retry returning "c9" yields chatId "c9", openNewConversation true,
        // leaveApiSuccess false.
        return if (needRefreshChatIdAfterSuccess || result.isSuccess()) {
            SalesIQResult.success(
                data = LeaveMessageResponse(
                    chatId = newChatId,
                    openNewConversation = needRefreshChatIdAfterSuccess,
                    leaveApiSuccess = result.isSuccess(),
                ),
            )
        } else {
            // A failure keeps the error's cause when there is one, otherwise a generic message.
            result.error?.cause?.let {
                SalesIQResult.failure(throwable = it)
            } ?: run {
                SalesIQResult.failure(throwable = Throwable(message = "Leave message failed and cause is null"))
            }
        }
    }

    /**
     * Applies a successful start to local storage: message chat ids and status, the conversation
     * row, queue details, and the CHAT_OPEN listener event.
     */
    private suspend fun onNewChatSuccess(
        conversationResponse: ConversationResponse?,
        acknowledgementKey: String?,
        isTriggeredChat: Boolean,
    ) {
        conversationResponse?.let {
            // This mutex is shared with handleLeaveMessage, so conversation row and message
            // rewrites from the two paths never interleave.
            MobilistenCoroutine.MutexLock.conversationAndMessage.withLock {
                val chat = LiveChatUtil.getChatFromConvID(acknowledgementKey)
                // A conversation still holding the literal "trigger_temp_chid" had trigger invite
                // messages, which are removed once a real conversation starts.
                if (chat?.chid == "trigger_temp_chid") {
                    messagesLocalDataSource.deleteTriggerChatInviteMessagesIfAvailable()
                }
                // Messages keyed by the acknowledgement key and question id get the server chat
                // ids and the question becomes Sent, even when no stored chat exists.
                messagesLocalDataSource.updateChatId(
                    previousChatId = null,
                    acknowledgementKey = acknowledgementKey,
                    questionId = conversationResponse.id,
                    newChatId = conversationResponse.chatId,
                    newWmsChatId = conversationResponse.wmsChatId,
                )
                messagesLocalDataSource.updateStatus(questionId = conversationResponse.id, type = Message.Type.Question, status = Message.Status.Sent)
                val conversationValues = ContentValues()
                // Without a stored conversation for this key, only the message updates above take
                // effect.
                if (chat == null) return@withLock
                // DEPTID is written only when the response carries a department id.
                conversationResponse.department?.id.let {
                    if (it != null) {
                        conversationValues.put("DEPTID", it)
                    }
                }
                conversationResponse.referenceId?.let {
                    conversationValues.put("VISITID", it)
                }
                // Overwrite the chat data only when this conversation started after the latest stored one
                if (conversationResponse.chatId != null && conversationResponse.startTime.toLongOrZero() > conversationsLocalDataSource.getLatestConversationTime(chatId = conversationResponse.chatId).data.toLongOrZero()) {
                    conversationValues.put("CHATID", conversationResponse.chatId)
                    conversationValues.put("RCHATID", conversationResponse.wmsChatId)
                    conversationValues.put("VISITORID", conversationResponse.id)
                    // STATUS is written as 5 for triggered chats and 1 otherwise.
                    conversationValues.put("STATUS", if (isTriggeredChat) 5 else 1)
                } else {
                    LiveChatUtil.log("NewConversationFallback")
                }
                // The waiting timer starts at server time only when the response has no queue type
                // and the embed waiting time is positive.
                if (conversationResponse.queueType.isNull() && LiveChatUtil.getEmbedWaitingTime() > 0) {
                    conversationValues.put("WAITING_TIMER_START_TIME", LDChatConfig.getServerTime())
                }
                // Collected values are written to the row matched by CONVID, the acknowledgement
                // key, even when only some columns were added.
                application.contentResolver?.update(
                    ZohoLDContract.ChatConversation.contenturi,
                    conversationValues,
                    "CONVID=?",
                    arrayOf(
                        acknowledgementKey,
                    ),
                )
                // Queue position and average response time are stored only for a queued chat whose
                // module is "chat_queue" or whose queue type is "chat", and only with a chat id.
                if (conversationResponse.queueType != null && (conversationResponse.module.equals("chat_queue", ignoreCase = true) || conversationResponse.queueType.equals("chat", ignoreCase = true)) && conversationResponse.chatId != null) {
                    conversationsLocalDataSource.updateChatQueueDetails(chatId = conversationResponse.chatId, currentPosition = conversationResponse.currentPosition, averageResponseTime = conversationResponse.averageResponseTime)
                }
                // For a stored status other than 2, the in-memory chat object also adopts the new
                // chat id, so the listener below receives the updated chat.
                if (chat.status != 2) {
                    messagesLocalDataSource.updateChatId(
                        previousChatId = null,
                        acknowledgementKey = acknowledgementKey,
                        questionId = conversationResponse.id,
                        newChatId = conversationResponse.chatId,
                        newWmsChatId = conversationResponse.wmsChatId,
                    )
                    chat.chid = conversationResponse.chatId
                    messagesLocalDataSource.updateStatus(questionId = conversationResponse.id, type = Message.Type.Question, status = Message.Status.Sent)
                }
                // With multiple chats disabled, any pending trigger chat is removed once a real
                // conversation exists.
                if (LiveChatUtil.isMultipleChatsDisabled() && LiveChatUtil.isTriggerChatAvailable()) {
                    LiveChatUtil.deleteTriggerChat()
                }
                val event = "CHAT_OPEN"
                var lastMessage: Message? = null
                val chatId = conversationResponse.chatId
                if (chatId != null) {
                    // The listener gets the newest stored message for the new chat id; without
                    // one, the chat keeps its previous last message.
                    lastMessage = messagesLocalDataSource.getLastMessageWithChatId(chatId = chatId).data?.toDomainEntity(application = application, gson = gson)
                }
                chat.lastMessage = lastMessage ?: chat.lastMessage
                LiveChatUtil.triggerChatListener(event, chat)
            }
        }
    }

    /**
     * Applies a successful leave-as-missed response: records a MISSED_CHAT info message, moves
     * messages and the conversation row to the new chat id, and updates the chat object.
     */
    private suspend fun handleLeaveMessage(conversationResponse: ConversationResponse?) {
        conversationResponse?.let {
            MobilistenCoroutine.MutexLock.conversationAndMessage.withLock {
                // Nothing is written when no conversation is stored for the response's
                // acknowledgement key.
                val chat = LiveChatUtil.getChatFromConvID(it.acknowledgementKey) ?: return@withLock
                // Server time plus 700 is used for the info message's timestamps and time fields.
                val currentTime = LDChatConfig.getServerTime() + 700
                val chatId = it.chatId
                // The MISSED_CHAT info message is stored only when the response has a chat id,
                // since the message row is keyed to it.
                if (chatId != null) {
                    val message = MessageEntity(
                        it.acknowledgementKey,
                        it.id,
                        chatId,
                        null,
                        null,
                        Message.Type.InfoMessage.stringValue,
                        Message.Status.Sent.ordinal,
                        currentTime.toString(),
                        currentTime.toString(),
                        gson.toJson(
                            MessageResponse.Message(type = "MISSED_CHAT"),
                        ),
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        null,
                        MessageEntity.Time(currentTime, currentTime, -1L),
                    )
                    messagesLocalDataSource.updateMessage(message, true)
                }
                messagesLocalDataSource.updateChatId(
                    previousChatId = null,
                    acknowledgementKey = it.acknowledgementKey,
                    questionId = it.id,
                    newChatId = it.chatId,
                    newWmsChatId = it.wmsChatId,
                )
                // The row is matched by the chat's current chid before chat.chid is reassigned
                // below; reversing these steps would make the update miss the old row.
                val conversationValues = ContentValues()
                conversationValues.put("CHATID", it.chatId)
                conversationValues.put("RCHATID", it.wmsChatId)
                application.contentResolver?.update(
                    ZohoLDContract.ChatConversation.contenturi,
                    conversationValues,
                    "CHATID=?",
                    arrayOf(chat.chid),
                )
                it.referenceId?.let {
                    chat.visitid = it
                }
                chat.visitorid = it.id
                // The chat object takes status 3 and the new ids before
                // CursorUtility.syncConversation persists it.
                chat.status = 3
                chat.chid = it.chatId
                CursorUtility.syncConversation(chat)
                messagesLocalDataSource.updateStatus(
                    questionId = it.id,
                    type = Message.Type.Question,
                    status = Message.Status.Sent,
                )
            }
        }
    }

    /**
     * Delegates directly to the local source, which stores the unread count for the given chat.
     */
    override suspend fun updateConversation(chatId: String?, unreadCount: Int?): SalesIQResult<Unit> {
        return conversationsLocalDataSource.updateConversation(
            chatId = chatId,
            unreadCount = unreadCount,
        )
    }

    /**
     * Reads only the first emission of the message flow and its first element; a result without
     * data or an empty list yields null.
     */
    suspend fun getQuestion(acknowledgementKey: String?, chatId: String? = null): Message? {
        val salesIQResult = messagesLocalDataSource.getMessages(acknowledgementKey = acknowledgementKey, chatId = chatId, type = Message.Type.Question)
        return salesIQResult.map { messagesFlow ->
            val questionMessage = messagesFlow.first().firstOrNull()
            questionMessage?.toDomainEntity(application = application, gson = gson)
        }.data
    }

    /**
     * Debug entries are sent only when a screen name is stored, so entries are silently dropped
     * before setup completes.
     */
    private suspend fun logDebugApi(debugInfo: DebugInfo) {
        if (commonPreferencesLocalDataSource.getScreenName().isNotNull()) {
            commonRemoteDataSource.logDebugInfo(screenName = commonPreferencesLocalDataSource.getScreenName()!!, entity = debugInfo)
        }
    }

    /**
     * Example: pairs (null, "screenName"), ("", "appId"), ("x", "sessionId") produce "screenName,
     * appId."; with no match the result is just ".".
     */
    private fun getNullStrings(list: List<Pair<Any?, String>>) = list.filter { it.first.isNull() || it.first.toString().isEmpty() }.joinToString(", ") { it.second } + "."

    /**
     * Empties the shared joined-id collection, so each conversation can be joined again.
     */
    override fun clearCachedJoinedConversationIds(): SalesIQResult<Unit> {
        commonPreferencesInMemoryDataSource.getJoinedConversationIds().clear()
        return SalesIQResult.success(data = Unit)
    }

    /**
     * Returns true when at least one conversation row was deleted.
     */
    override suspend fun clearConversationsExcept(availableConversationIds: List<String>): SalesIQResult<Boolean> {
        var isDeleted = false
        // With an empty list, conversations are deleted by status, with statuses 1, 6, 5 and 7
        // passed as the ones to keep.
        if (availableConversationIds.isEmpty()) {
            isDeleted = deleteConversations(
                exceptionalStatusList = arrayOf(1, 6, 5, 7),
            ) > 0
        } else {
            // Candidate rows have status 2, 3 or 4; each pair holds CHATID then VISITORID.
            val existingConversationIds = ArrayList<Pair<String, String>>()
            getConversationIds(
                query = "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS = '2' OR STATUS = '4' OR STATUS = '3')",
                existingConversationIds = existingConversationIds,
            )
            // The given ids are compared with VISITORID, e.g. rows (c1, v1) and (c2, v2) with
            // available [v2] leave only (c1, v1) for deletion.
            existingConversationIds.removeAll { it.second in availableConversationIds }
            existingConversationIds.forEach {
                // The delete call sits on the left of the "or", so it runs for every remaining
                // pair even after one deletion has already set the flag.
                isDeleted = deleteConversations(chatId = it.first, visitorId = it.second) > 0 || isDeleted
            }
        }
        return SalesIQResult.success(data = isDeleted)
    }

    /**
     * Appends (CHATID, VISITORID) pairs from the raw query to the caller's list; the caller owns
     * and reads that list.
     */
    private fun getConversationIds(query: String, existingConversationIds: ArrayList<Pair<String, String>>) {
        val cursor = CursorUtility.executeRawQuery(query)
        cursor.moveToFirst()
        if (cursor != null && cursor.count.isGreaterThan(0)) {
            do {
                val chatId = cursor.getString(cursor.getColumnIndexOrThrow("CHATID"))
                val visitorId = cursor.getString(cursor.getColumnIndexOrThrow("VISITORID"))
                existingConversationIds.add(Pair(first = chatId, second = visitorId))
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Deletes conversation rows and, when requested, their messages; returns the row count
     * reported by the content resolver.
     */
    private suspend fun deleteConversations(
        chatId: String? = null,
        visitorId: String? = null,
        shouldDeleteMessages: Boolean = true,
        exceptionalStatusList: Array<Int> = arrayOf(),
    ): Int {
        val clearConversationIdsIfNotAvailable: ArrayList<Pair<String, String>> = ArrayList<Pair<String, String>>()
        // Without ids, the conversations whose messages will be deleted are read before the rows
        // are removed, since afterwards they can no longer be found.
        if (shouldDeleteMessages && chatId.isNull() && visitorId.isNull()) {
            getConversationIds(
                query = "SELECT CHATID, VISITORID FROM SIQ_CONVERSATIONS WHERE (STATUS != '1' AND STATUS != '5' AND STATUS != '6' AND STATUS != '7')",
                existingConversationIds = clearConversationIdsIfNotAvailable,
            )
        }
        val contentResolver = application.contentResolver
        val contenturi = ZohoLDContract.ChatConversation.contenturi
        // Each excluded status adds one placeholder, e.g. [1, 6, 5, 7] gives "(STATUS !=? AND
        // STATUS !=? AND STATUS !=? AND STATUS !=?)".
        val deleteConversationCondition =
            if (exceptionalStatusList.isEmpty()) "" else "(${exceptionalStatusList.joinToString(" AND ") {
                "STATUS !=?"
            }})"
        val whereCon = deleteConversationCondition + when {
            chatId.isNotNull() && visitorId.isNotNull() -> {
                "(CHATID =? OR VISITORID =? )"
            }
            chatId.isNotNull() -> {
                "(CHATID =?)"
            }
            visitorId.isNotNull() -> {
                "(VISITORID =?)"
            }
            else -> {
                ""
            }
        }
        // Argument order follows the placeholders: status values first, then chatId, then
        // visitorId; with no statuses and no ids the arguments are null.
        val whereConVal = if (exceptionalStatusList.isNotEmpty() && chatId.isNull() && visitorId.isNull()) {
            exceptionalStatusList.map { it.toString() }.toTypedArray()
        } else if (chatId != null && visitorId != null) {
            if (exceptionalStatusList.isNotEmpty()) {
                (exceptionalStatusList.map { it.toString() } + chatId + visitorId).toTypedArray()
            } else {
                arrayOf(chatId, visitorId)
            }
        } else if (chatId != null) {
            arrayOf(chatId)
        } else if (visitorId != null) {
            arrayOf(visitorId)
        } else {
            null
        }
        val totalDeletedConversations = contentResolver.delete(
            contenturi,
            whereCon,
            whereConVal,
        )
        if (shouldDeleteMessages) {
            // With ids given, messages are deleted only when chatId is non-null, passing visitorId
            // along; a visitorId alone removes no messages.
            if (chatId.isNotNull() || visitorId.isNotNull()) {
                chatId?.let { messagesRepository.deleteMessages(chatId, visitorId) }
            } else {
                // Without ids, messages are removed for each conversation collected before the row
                // delete.
                clearConversationIdsIfNotAvailable.forEach { conversationIds ->
                    conversationIds.first?.let {
                        messagesRepository.deleteMessages(it, conversationIds.second)
                    }
                }
            }
        }
        return totalDeletedConversations
    }

    override fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit> {
        // The draft type comes from the input card of the form message currently cached, if any.
        val formType = SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type
        return if (formType != null) {
            // The draft may be null when no stored visitor value fits the form type.
            conversationsLocalDataSource.saveDraft(contentResolver = application.contentResolver, chatId = chatId, draft = getAvailableFormInputData(formType))
            SalesIQResult.success()
        } else {
            SalesIQResult.failure(throwable = Throwable(message = "Form is null"))
        }
    }

    /**
     * Form types match case-insensitively; any type other than the three visitor fields yields
     * null.
     */
    private fun getAvailableFormInputData(formType: String?): String? = when {
        formType.equals("visitor_name", true) -> {
            commonPreferencesLocalDataSource.getVisitorName().let {
                // A stored name that LiveChatUtil.isAnnonVisitorbyName flags is not offered as a
                // draft.
                if (!LiveChatUtil.isAnnonVisitorbyName(it)) {
                    it
                } else {
                    null
                }
            }
        }
        formType.equals("visitor_email", true) -> commonPreferencesLocalDataSource.getVisitorEmail()
        formType.equals("visitor_phone", true) -> commonPreferencesLocalDataSource.getVisitorPhone()
        else -> null
    }

    override fun getFlowMessage(chatId: String, type: GetFlowMessageUseCase.Type): SalesIQResult<String> = when (type) {
        GetFlowMessageUseCase.Type.WaitingMessage -> {
            // A null or empty stored waiting message falls back to the bundled string resource,
            // and any text containing "%" is run through DynamicVariableParser for this chat.
            val waitingMessage = commonPreferencesLocalDataSource.getWaitingMessage().let {
                if (it.isNullOrEmpty()) {
                    null
                } else {
                    if (it.contains("%")) DynamicVariableParser.getParsedString(
                        chatId,
                        it,
                    ) else it
                }
            } ?: application.getString(R.string.livechat_operator_waiting_response)
            SalesIQResult.success(data = waitingMessage)
        }
    }

    /**
     * Both methods pass straight through to the local source, which stores the time that
     * onNewChatSuccess compares start times against.
     */
    override fun getLatestConversationTime(chatId: String): SalesIQResult<Long?> = conversationsLocalDataSource.getLatestConversationTime(chatId)

    override fun updateLatestConversationTime(chatId: String, time: Long): SalesIQResult<Unit> = conversationsLocalDataSource.updateLatestConversationTime(chatId, time)
}
