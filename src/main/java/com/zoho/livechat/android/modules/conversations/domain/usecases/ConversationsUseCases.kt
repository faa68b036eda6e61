/*
 * Wraps single repository calls in small use case classes; each passes its arguments unchanged to
 * one BaseConversationsRepository method and returns that method's SalesIQResult, with no logic of
 * its own.
 */
package com.zoho.livechat.android.modules.conversations.domain.usecases

import com.zoho.livechat.android.modules.conversations.data.repository.BaseConversationsRepository

internal class JoinConversationUseCase(private val repository: BaseConversationsRepository) {
    /**
     * Takes non-null ids although the repository accepts nulls, so callers must resolve both
     * before joining.
     */
    suspend operator fun invoke(chatId: String, conversationId: String) = repository.joinConversation(chatId, conversationId)
}

internal class LoadDraftMessageIntoConversationFromFormsUseCase(private val repository: BaseConversationsRepository) {
    operator fun invoke(chatId: String) = repository.loadDraftWithAvailableInputData(chatId)
}

internal class ClearCachedJoinedConversationIdsUseCase(private val repository: BaseConversationsRepository) {
    operator fun invoke() = repository.clearCachedJoinedConversationIds()
}

internal class ClearConversationsUseCases(private val repository: BaseConversationsRepository) {
    /**
     * Exposed as except rather than invoke; the list goes to the repository as given.
     */
    suspend fun except(availableIds: List<String>) = repository.clearConversationsExcept(availableIds)
}

internal class GetLatestConversationTimeMessageUseCase(private val repository: BaseConversationsRepository) {
    operator fun invoke(chatId: String) = repository.getLatestConversationTime(chatId)
}

internal class UpdateLatestConversationTimeMessageUseCase(private val repository: BaseConversationsRepository) {
    operator fun invoke(chatId: String, latestVisitTime: Long) = repository.updateLatestConversationTime(chatId, latestVisitTime)
}

internal class GetFlowMessageUseCase(private val repository: BaseConversationsRepository) {
    operator fun invoke(chatId: String, type: Type) = repository.getFlowMessage(chatId, type)

    /**
     * WaitingMessage is the only Type there is, so getFlowMessage receives only that one.
     */
    enum class Type { WaitingMessage }
}
