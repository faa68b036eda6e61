/*
 * Reads and writes the messages table of ZohoLDProvider's database. Every read goes through
 * query(), which orders rows and turns each one into a MessageEntity with toEntity(); every write
 * builds its columns with toValues(). Both directions rely on the column names matching
 * MessageEntity's Gson field names, with the three timestamps kept as flat columns. Reads are
 * wrapped in runCatching and returned as SalesIQResult, while the update and delete methods are
 * not wrapped, so their database errors reach the caller.
 */
package com.zoho.livechat.android.modules.messages.data.local

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.JsonObject
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.provider.ZohoLDProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The messages table (SIQ_MESSAGES). */
class MessagesLocalDataSource {

    private val table = ZohoLDContract.Messages.TABLE
    /**
     * This is a getter, so every use asks the provider for the database again instead of keeping a
     * handle.
     */
    private val database get() = ZohoLDProvider.getDatabase()

    /** Messages of a type matching the acknowledgement key or the chat id, oldest first. */
    fun getMessages(acknowledgementKey: String?, chatId: String?, type: Message.Type): SalesIQResult<Flow<List<MessageEntity>>> = runCatching {
        // Each non-null id becomes a (clause, argument) pair, so a null id drops out of the filter
        // completely. For example, key "k1" with a null chatId gives only ["acknowledgementKey=?"
        // to "k1"].
        val ids = listOfNotNull(acknowledgementKey?.let { "acknowledgementKey=?" to it }, chatId?.let { "chatId=?" to it })
        // The parentheses keep the OR inside the type filter. With both ids the clause is
        // "messageType=? AND (acknowledgementKey=? OR chatId=?)"; with neither it is the type
        // filter alone, which matches every message of that type.
        val where = "messageType=?" + if (ids.isEmpty()) "" else " AND (${ids.joinToString(" OR ") { it.first }})"
        // The query runs only when the flow is collected, and each collection queries again and
        // emits a single list. The type argument comes first to line up with the first
        // placeholder.
        flow { emit(query(where, arrayOf(type.stringValue) + ids.map { it.second })) }
    }.toSalesIQResult()

    fun getLastMessageWithChatId(chatId: String): SalesIQResult<MessageEntity?> = runCatching {
        // The order string carries LIMIT 1, so only the row with the highest serverTime comes
        // back; a chat without messages gives null.
        query("chatId=?", arrayOf(chatId), "serverTime DESC LIMIT 1").firstOrNull()
    }.toSalesIQResult()

    /** The latest message of every chat. */
    fun getLastMessages(): SalesIQResult<List<MessageEntity>> = runCatching {
        // A correlated subquery picks each chat's largest serverTime. Two messages in one chat
        // that share that time are both returned. There are no placeholders, hence the empty
        // argument array.
        query("serverTime=(SELECT MAX(serverTime) FROM $table m WHERE m.chatId=$table.chatId)", arrayOf())
    }.toSalesIQResult()

    fun updateStatusWithAcknowledgementKey(acknowledgementKey: String?, type: Message.Type, status: Message.Status) {
        // The status is stored as the enum ordinal, and update() skips the write when the key is
        // null.
        update(ContentValues().apply { put("status", status.ordinal) }, "acknowledgementKey=? AND messageType=?", acknowledgementKey, type.stringValue)
    }

    fun updateStatus(questionId: String?, type: Message.Type, status: Message.Status) {
        // The question is matched by its messageId; a null questionId makes update() skip the
        // write.
        update(ContentValues().apply { put("status", status.ordinal) }, "messageId=? AND messageType=?", questionId, type.stringValue)
    }

    /** Moves the messages of the previous chat id, the acknowledgement key or the question to the new chat id. */
    fun updateChatId(previousChatId: String?, acknowledgementKey: String?, questionId: String?, newChatId: String?, newWmsChatId: String?) {
        val ids = listOfNotNull(previousChatId?.let { "chatId=?" to it }, acknowledgementKey?.let { "acknowledgementKey=?" to it }, questionId?.let { "messageId=?" to it })
        // The method stops without writing when there is no new chat id or no old id to match.
        // Otherwise the update would run with an empty selection.
        if (newChatId == null || ids.isEmpty()) return
        val values = ContentValues().apply {
            put("chatId", newChatId)
            put("rChatId", newWmsChatId)
        }
        // OR joins the clauses, so a row matching any one of the given ids is moved. The rChatId
        // column takes newWmsChatId even when that is null.
        database.update(table, values, ids.joinToString(" OR ") { it.first }, ids.map { it.second }.toTypedArray())
    }

    /** Invite messages the trigger put in its placeholder chat. */
    fun deleteTriggerChatInviteMessagesIfAvailable() {
        // Question messages in the placeholder chat are kept. ChatFragment.loadTriggeredChat reads
        // the same placeholder id.
        database.delete(table, "chatId=? AND messageType!=?", arrayOf("trigger_temp_chid", Message.Type.Question.stringValue))
    }

    /** Updates the stored message (same chat, id and type), or inserts it when absent and [insertIfAbsent]. */
    fun updateMessage(message: MessageEntity, insertIfAbsent: Boolean) {
        val values = toValues(message)
        // "messageId=?" cannot match a NULL column, so a missing id is matched with IS NULL
        // instead.
        val where = "chatId=? AND messageType=? AND " + if (message.messageId == null) "messageId IS NULL" else "messageId=?"
        // listOfNotNull drops a null messageId, so the argument count matches the placeholders:
        // two arguments for IS NULL, three otherwise.
        val updated = database.update(table, values, where, listOfNotNull(message.chatId, message.messageType, message.messageId).toTypedArray())
        // An insert happens only when no row matched. If several rows match, all of them are
        // overwritten.
        if (updated == 0 && insertIfAbsent) database.insert(table, null, values)
    }

    fun deleteMessages(chatId: String, visitorId: String?) {
        // Without a visitorId the chat id is also compared against conversationId, so rows whose
        // conversationId equals the chat id are deleted too.
        database.delete(table, "chatId=? OR conversationId=?", arrayOf(chatId, visitorId ?: chatId))
    }

    private fun update(values: ContentValues, where: String, vararg args: String?) {
        // If any argument is null the whole update is skipped, rather than binding a null.
        if (args.all { it != null }) database.update(table, values, where, args)
    }

    /**
     * The default order is ascending serverTime, so the oldest message comes first. use() closes
     * the cursor, and the sequence ends at the first false moveToNext because toEntity never
     * returns null.
     */
    private fun query(where: String, args: Array<String>, order: String = "serverTime"): List<MessageEntity> =
        database.query(table, null, where, args, null, null, order).use { cursor ->
            generateSequence { if (cursor.moveToNext()) toEntity(cursor) else null }.toList()
        }

    private fun toValues(message: MessageEntity) = ContentValues().apply {
        // The entity is serialised by Gson, so its property names become the column names.
        val json = DataModule.gson.toJsonTree(message).asJsonObject
        // The nested time object is taken out and its fields (clientTime, serverTime,
        // previousMessageTime) are written as top-level columns next to the rest. Every value is
        // stored as its string form.
        val time = json.remove("time").asJsonObject
        (json.entrySet() + time.entrySet()).forEach { (key, value) -> put(key, value.asString) }
    }

    private fun toEntity(cursor: Cursor): MessageEntity {
        val json = JsonObject()
        val time = JsonObject()
        // The _id column and NULL columns are left out, so those properties stay at Gson's
        // defaults. Any column whose name ends in "Time" is regrouped into the nested time object,
        // which is why the Time fields must keep that suffix.
        cursor.columnNames.filter { it != "_id" && !cursor.isNull(cursor.getColumnIndex(it)) }.forEach {
            (if (it.endsWith("Time")) time else json).addProperty(it, cursor.getString(cursor.getColumnIndex(it)))
        }
        json.add("time", time)
        return DataModule.gson.fromJson(json, MessageEntity::class.java)
    }

    /** The messages of a chat, by its chat id or conversation id, oldest first. */
    fun getChatMessages(chatId: String?, conversationId: String?): SalesIQResult<List<MessageEntity>> = runCatching {
        // A null id is bound as an empty string instead of null, so both placeholders always get
        // an argument.
        query("chatId=? OR conversationId=?", arrayOf(chatId ?: "", conversationId ?: ""))
    }.toSalesIQResult()
}
