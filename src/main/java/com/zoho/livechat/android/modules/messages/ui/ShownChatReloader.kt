/*
 * Reloads the shown chat's record by its chid; with no shown chat, a null chid is passed on.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope

/** Reads the shown chat again. */
internal class ShownChatReloader(private val fragment: ChatFragment) : suspend (CoroutineScope) -> SalesIQChat? {
    override suspend fun invoke(scope: CoroutineScope): SalesIQChat? = LiveChatUtil.getChat(fragment.salesIQChat?.chid)
}
