/*
 * Builds the conversation use cases for the UI layer by hand: each factory makes a new use case
 * over a repository obtained from getInstance with the application held by MobilistenInitProvider.
 * No factory keeps a reference, so every call goes through getInstance again.
 */
package com.zoho.livechat.android.modules.conversations.ui

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearCachedJoinedConversationIdsUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.ClearConversationsUseCases
import com.zoho.livechat.android.modules.conversations.domain.usecases.GetLatestConversationTimeMessageUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.JoinConversationUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.LoadDraftMessageIntoConversationFromFormsUseCase
import com.zoho.livechat.android.modules.conversations.domain.usecases.UpdateLatestConversationTimeMessageUseCase
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.usecases.GetLastMessageUseCase
import com.zoho.livechat.android.provider.MobilistenInitProvider

/**
 * The !! throws NullPointerException when MobilistenInitProvider.application() returns null, so
 * none of these factories may run while it does.
 */
internal fun createConversationsRepository(): ConversationsRepository = ConversationsRepository.getInstance(MobilistenInitProvider.application()!!)

internal fun createMessagesRepository(): MessagesRepository = MessagesRepository.getInstance(MobilistenInitProvider.application()!!)

internal fun createLoadDraftMessageIntoConversationFromForms() = LoadDraftMessageIntoConversationFromFormsUseCase(createConversationsRepository())

internal fun createJoinConversation() = JoinConversationUseCase(createConversationsRepository())

internal fun createClearCachedJoinedConversationIds() = ClearCachedJoinedConversationIdsUseCase(createConversationsRepository())

internal fun createClearConversations() = ClearConversationsUseCases(createConversationsRepository())

/**
 * The one factory here over MessagesRepository rather than ConversationsRepository, built through
 * createMessagesRepository with the same application requirement.
 */
internal fun createGetLastMessage() = GetLastMessageUseCase(createMessagesRepository())

internal fun createGetLatestConversationTimeMessage() = GetLatestConversationTimeMessageUseCase(createConversationsRepository())

internal fun createUpdateLatestConversationTimeMessage() = UpdateLatestConversationTimeMessageUseCase(createConversationsRepository())
