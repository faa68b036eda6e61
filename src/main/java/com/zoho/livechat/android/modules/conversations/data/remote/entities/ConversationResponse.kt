package com.zoho.livechat.android.modules.conversations.data.remote.entities

/** The server's answer to opening a conversation or leaving a message; id is the visitor's (question's) id. */
data class ConversationResponse(
    val chatId: String?,
    val id: String?,
    val wmsChatId: String?,
    val department: Department?,
    val referenceId: String?,
    val startTime: String?,
    val queueType: String?,
    val module: String?,
    val currentPosition: Int?,
    val averageResponseTime: Long?,
    val acknowledgementKey: String?,
) {
    /**
     * Gson reads only the id from the department object and ignores the rest.
     */
    data class Department(val id: String?)
}
