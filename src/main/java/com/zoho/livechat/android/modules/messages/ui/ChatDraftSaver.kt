/*
 * Writes the fragment's current chat through CursorUtility when launched, and does nothing while
 * the fragment holds no chat.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.provider.CursorUtility
import kotlinx.coroutines.CoroutineScope

/** Stores the chat with its cleared draft. */
internal class ChatDraftSaver(private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.salesIQChat?.let { CursorUtility.syncConversation(it) }
    }
}
