/*
 * Turns each emitted list of messages into image items and forwards only the ones that can be
 * shown. Each message becomes a ChatImageItem with its local file and, once that file has reached
 * the attachment size, a decoded drawable. Items with a nonzero size and a non-empty local file
 * are kept, and that list is emitted once to the wrapped collector.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.drawable.Drawable

import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.ChatImageItem
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.salesiqembed.ktx.toLongOrZero

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

class ImageItemCollector<T>(private val collector: FlowCollector<Any>) :
    FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        (value as List<Message>).map {
            val file = it.extras?.localFilePath?.let { filePath -> File(filePath) }
            ChatImageItem(
            it.id,
            if(it.sender?.startsWith("$") == true) MobilistenInitProvider.application()?.getString(
                            R.string.livechat_messages_you)
        ?: it.displayName else it.displayName,
            it.serverTime, it.attachment?.size ?: 0L,
            it.attachment?.fileName,
            file,
            // Only decode the image once the local file is fully downloaded
            if(file != null && it.attachment?.size?.let { size -> file.length() >= size } == true) Drawable.createFromPath(
                    file.absolutePath
                ) else null
            ,
        )
        }.map{
            (if(it.size != 0L) {
                // A partly downloaded file, such as 1000 of 2048 bytes, passes here but has a null
                // drawable. A missing file counts as zero length and is dropped.
                it.file?.length().toLongOrZero() > 0L
            } else {
                false
            }) to it
        }.filter{ it.first }.map{it.second}.apply {
            collector.emit(this)
        }
    }
}
