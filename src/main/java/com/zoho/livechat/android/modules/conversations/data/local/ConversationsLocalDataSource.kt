/*
 * Reads and writes single columns of the conversations table through the application's content
 * resolver. Rows are selected by CHATID, except in handleError, which matches CONVID. Writes
 * through update return exceptions as a failed SalesIQResult. handleError and saveDraft call the
 * resolver directly, so their exceptions propagate.
 */
package com.zoho.livechat.android.modules.conversations.data.local

import android.content.ContentResolver
import android.content.ContentValues
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract

/** The conversations table (SIQ_CONVERSATIONS), through the content provider. */
class ConversationsLocalDataSource {

    /**
     * Looked up on each use, so this throws until the init provider holds an application.
     */
    private val contentResolver: ContentResolver get() = MobilistenInitProvider.application()!!.contentResolver
    private val uri = ZohoLDContract.ChatConversation.contenturi

    private fun update(chatId: String?, values: ContentValues): SalesIQResult<Unit> = runCatching {
        contentResolver.update(uri, values, "CHATID=?", arrayOf(chatId))
        // The count of changed rows is dropped, so a chat id that matches no row still counts as
        // success.
        Unit
    }.toSalesIQResult()

    /** A join the server refused (any server error code, not -1) means the conversation is over: it is marked ended (4). */
    suspend fun handleError(conversationId: String?, code: Int) {
        if (code != -1 && conversationId != null) {
            contentResolver.update(uri, ContentValues().apply { put("STATUS", 4) }, "CONVID=?", arrayOf(conversationId))
        }
    }

    fun getLatestConversationTime(chatId: String): SalesIQResult<Long?> = runCatching {
        contentResolver.query(uri, arrayOf("LATEST_CONVERSATION_TIME"), "CHATID=?", arrayOf(chatId), null)?.use {
            // Returns null when no row matches, the column is SQL NULL, or no cursor comes back;
            // use closes the cursor.
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }.toSalesIQResult()

    fun updateLatestConversationTime(chatId: String, time: Long) = update(chatId, ContentValues().apply { put("LATEST_CONVERSATION_TIME", time) })

    suspend fun updateChatQueueDetails(chatId: String, currentPosition: Int?, averageResponseTime: Long?) = update(
        chatId,
        ContentValues().apply {
            put("QUEUE_POSITION", currentPosition)
            put("AVERAGE_RESPONSE_TIME", averageResponseTime)
        },
    )

    suspend fun updateConversation(chatId: String?, unreadCount: Int?) = update(chatId, ContentValues().apply { put("UNREADCOUNT", unreadCount) })

    fun saveDraft(contentResolver: ContentResolver, chatId: String, draft: String?) {
        contentResolver.update(uri, ContentValues().apply { put("DRAFT", draft) }, "CHATID=?", arrayOf(chatId))
    }
}
