/*
 * Mirrors one row of the messages table property for property, since the local data source maps it
 * to and from columns by name through Gson.
 */
package com.zoho.livechat.android.modules.messages.data.local.entities

/** A row of SIQ_MESSAGES; attachment, extras and meta are JSON. */
data class MessageEntity(
    val acknowledgementKey: String?,
    val messageId: String?,
    val chatId: String,
    val conversationId: String?,
    val rChatId: String?,
    val messageType: String,
    val status: Int,
    val messageUID: String,
    val clientMessageId: String?,
    val message: String?,
    val sender: String?,
    val displayName: String?,
    val attachment: String?,
    val extras: String?,
    val meta: String?,
    val isBot: Boolean,
    val senderId: String?,
    val respondedMessage: String?,
    val replyTo: String?,
    val time: Time,
) {
    /**
     * The three times are kept as flat columns and regrouped by their "Time" suffix.
     */
    data class Time(val clientTime: Long, val serverTime: Long, val previousMessageTime: Long)
}
