/*
 * Converts a stored message row into the domain Message.
 */
package com.zoho.livechat.android.modules.messages.data.repository.mapper

import android.app.Application
import com.google.gson.Gson
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * An unknown type string or an out-of-range status number becomes null instead of failing; for
 * example, status 2 with Status's two values gives null. A null messageId becomes an empty id, and
 * each JSON column is parsed by Gson into its nested class.
 */
fun MessageEntity.toDomainEntity(application: Application, gson: Gson): Message = Message(
    id = messageId ?: "",
    acknowledgementKey = acknowledgementKey,
    chatId = chatId,
    type = Message.Type.values().firstOrNull { it.stringValue == messageType },
    status = Message.Status.values().getOrNull(status),
    message = message,
    sender = sender,
    displayName = displayName,
    serverTime = time.serverTime,
    attachment = gson.fromJson(attachment, Message.Attachment::class.java),
    extras = gson.fromJson(extras, Message.Extras::class.java),
    meta = gson.fromJson(meta, Message.Meta::class.java),
)
