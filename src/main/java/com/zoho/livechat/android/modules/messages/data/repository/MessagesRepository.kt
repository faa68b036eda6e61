/*
 * Exposes stored messages to callers as domain Message objects. It delegates to the shared
 * messages data source and maps each row with the application and the shared Gson.
 */
package com.zoho.livechat.android.modules.messages.data.repository

import android.app.Application
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message

class MessagesRepository private constructor(private val application: Application) {

    private val messagesLocalDataSource get() = DataModule.messagesLocalDataSource

    /**
     * The delete is not wrapped in a SalesIQResult, so a database error reaches the caller.
     */
    suspend fun deleteMessages(chatId: String, visitorId: String?) {
        messagesLocalDataSource.deleteMessages(chatId, visitorId)
    }

    suspend fun getLastMessages(): SalesIQResult<List<Message>> =
        messagesLocalDataSource.getLastMessages().map { list -> list.map { it.toDomainEntity(application, DataModule.gson) } }

    companion object {
        /**
         * Each call builds a new repository; no instance is reused.
         */
        fun getInstance(application: Application) = MessagesRepository(application)
    }
}
