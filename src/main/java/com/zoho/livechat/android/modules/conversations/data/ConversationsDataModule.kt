/*
 * Creates each conversation data source once, on first use, and shares it. Kotlin's lazy makes
 * that creation thread-safe by default.
 */
package com.zoho.livechat.android.modules.conversations.data

import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import com.zoho.livechat.android.modules.conversations.data.remote.ConversationsRemoteDataSource

internal object ConversationsDataModule {
    val conversationsRemoteDataSource: ConversationsRemoteDataSource by lazy { ConversationsRemoteDataSource() }
    val conversationsLocalDataSource: ConversationsLocalDataSource by lazy { ConversationsLocalDataSource() }
}
