/*
 * Loads a chat's image messages and publishes them in messagesFlow, which starts empty, so the
 * viewer has no pages until the first load finishes. The table read, mapping and filter run on IO
 * through flowOn; the collector writes the state on viewModelScope's dispatcher.
 */
package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.models.ChatImageItem
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/** The chat's image messages as viewer items. */
class ImageViewerViewModel : ViewModel() {

    val messagesFlow = MutableStateFlow<List<ChatImageItem?>>(emptyList())

    fun load(chid: String?) {
        viewModelScope.launch {
            flow {
                // Missing data becomes an empty list, so a failed read publishes no images. No
                // conversation id is passed.
                val entities = DataModule.messagesLocalDataSource.getChatMessages(chid, null).data.orEmpty()
                emit(entities.map { it.toDomainEntity(MobilistenInitProvider.application()!!, DataModule.gson) }.filter { it.type == Message.Type.Image })
            }.flowOn(Dispatchers.IO).collect(ImageItemCollector<ChatImageItem>(FlowCollector {
                @Suppress("UNCHECKED_CAST")
                messagesFlow.value = it as List<ChatImageItem?>
            }))
        }
    }
}
