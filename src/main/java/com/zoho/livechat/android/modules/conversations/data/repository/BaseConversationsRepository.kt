/*
 * Declares the conversation operations that the use cases delegate to, each wrapping its outcome
 * in a SalesIQResult; starting, joining, leaving as missed, updating and clearing all but some are
 * suspend functions, while the cached-id, draft, flow-message and latest-time calls are plain
 * ones.
 */
package com.zoho.livechat.android.modules.conversations.data.repository

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.conversations.domain.entities.LeaveMessageResponse
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetFlowMessageUseCase

internal interface BaseConversationsRepository {
    suspend fun startConversation(acknowledgementKey: String?, departmentId: String?, isTriggeredChat: Boolean, isBot: Boolean, pageTitle: String?, attenderEmail: String?, attenderId: String?): SalesIQResult<Unit>
    suspend fun joinConversation(chatId: String?, conversationId: String?): SalesIQResult<Unit>
    /**
     * Unlike the other calls, leaving gives back a LeaveMessageResponse with the chat id and two
     * outcome flags instead of Unit.
     */
    suspend fun leaveAsMissedConversation(chatId: String?, acknowledgementKey: String?, departmentId: String?, message: String?, pageTitle: String?): SalesIQResult<LeaveMessageResponse>
    suspend fun updateConversation(chatId: String?, unreadCount: Int?): SalesIQResult<Unit>
    fun clearCachedJoinedConversationIds(): SalesIQResult<Unit>
    suspend fun clearConversationsExcept(availableConversationIds: List<String>): SalesIQResult<Boolean>
    fun loadDraftWithAvailableInputData(chatId: String): SalesIQResult<Unit>
    fun getFlowMessage(chatId: String, type: GetFlowMessageUseCase.Type): SalesIQResult<String>
    fun getLatestConversationTime(chatId: String): SalesIQResult<Long?>
    fun updateLatestConversationTime(chatId: String, time: Long): SalesIQResult<Unit>
}
