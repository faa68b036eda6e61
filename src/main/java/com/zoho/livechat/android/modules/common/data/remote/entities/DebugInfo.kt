package com.zoho.livechat.android.modules.common.data.remote.entities

/** A debug report sent to the server; its kind is the class name. */
sealed class DebugInfo(val message: String?) {
    /**
     * Each class name is sent as the report type; renaming one changes the type the server sees.
     */
    class InSufficientDataForOpenConversation(appendedMessage: String) : DebugInfo(appendedMessage)
    class OpenConversationNullResponse(appendedMessage: String) : DebugInfo(appendedMessage)
    class OpenConversationChatIdNull(appendedMessage: String) : DebugInfo(appendedMessage)
    class OpenConversationException(exceptionMessage: String?) : DebugInfo(exceptionMessage)
    class InSufficientDataForJoinConversation(appendedMessage: String) : DebugInfo(appendedMessage)
}
