package com.zoho.livechat.android.modules.messages.data.remote.responses

/**
 * Holds the server's message shapes; Message carries only the content's type string.
 */
class MessageResponse {
    /** A message's content as the server sends it. */
    data class Message(val type: String)
}
