/*
 * Wraps LiveChatUtil.getChat as a suspend block so it can be launched as a coroutine; the chid may
 * be null.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

/** Loads the chat of [chid]. */
internal class ChatByChidLoader(private val chid: String?) : suspend (CoroutineScope) -> SalesIQChat? {
    override suspend fun invoke(scope: CoroutineScope): SalesIQChat? = LiveChatUtil.getChat(chid)
}
