/*
 * Checks, when invoked as a suspending function, whether the shown chat's conversation still
 * exists locally. The lookup runs on IO; a missing chat finishes the activity, and a found one
 * re-lists the messages.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Closes the screen when the shown conversation was deleted, else refreshes its messages. */
internal class DeletedConversationCheck(private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no shown chat or no conversation id, nothing is checked.
        val convId = fragment.salesIQChat?.convID ?: return
        val chat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(convId) }
        if (chat == null) {
            fragment.activity?.finish()
        } else {
            fragment.refreshChatList()
        }
    }
}
