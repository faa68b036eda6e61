/*
 * Passes along the latest stored message of each chat as domain messages and adds nothing of its
 * own to the repository call.
 */
package com.zoho.livechat.android.modules.messages.domain.usecases

import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** The latest message of each chat. */
class GetLastMessageUseCase(private val messagesRepository: MessagesRepository) {
    suspend fun getAsList(): SalesIQResult<List<Message>> = messagesRepository.getLastMessages()
}
