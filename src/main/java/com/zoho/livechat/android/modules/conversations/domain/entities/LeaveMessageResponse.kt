/*
 * Holds a leave-message outcome: the chat id and two result flags.
 */
package com.zoho.livechat.android.modules.conversations.domain.entities

data class LeaveMessageResponse(val chatId: String?, val openNewConversation: Boolean, val leaveApiSuccess: Boolean)
