package com.zoho.livechat.android.modules.conversations.data.local

/** A triggered bot chat the visitor waits for. */
data class WaitingChatDetails(val botId: String?, val botName: String?, val isIntelligentTrigger: Boolean)
