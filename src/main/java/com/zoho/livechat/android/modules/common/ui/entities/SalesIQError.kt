package com.zoho.livechat.android.modules.common.ui.entities

/** Error codes the live-chat server answers with (the body's error.code). */
sealed class SalesIQError(val code: Int) {
    sealed class Conversations(code: Int) : SalesIQError(code) {
        class LeaveAsMissedConversationEmbedOnline : Conversations(1051)
    }
}
