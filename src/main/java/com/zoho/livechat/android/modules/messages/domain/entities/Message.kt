/*
 * Defines the domain message the chat screen shows, along with its type and status enums and its
 * attachment, extras and meta classes, which are parsed from JSON.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

data class Message(
    val id: String,
    val acknowledgementKey: String?,
    val chatId: String?,
    val type: Type?,
    val status: Status?,
    val message: String?,
    val sender: String?,
    val displayName: String?,
    val serverTime: Long?,
    val attachment: Attachment?,
    val extras: Extras?,
    val meta: Meta?,
) {
    /**
     * stringValue is what the messageType column holds, and lookups compare it exactly.
     */
    enum class Type(val stringValue: String) {
        Question("question"),
        ReopenQuestion("reopen_question"),
        InfoMessage("info_message"),
        Image("image"),
        Video("video"),
        Audio("audio"),
        File("file"),
        Text("text"),
    }

    /**
     * Status is stored by ordinal (Failure 0, Sent 1), so reordering or inserting constants
     * changes the meaning of stored rows.
     */
    enum class Status { Failure, Sent }

    /**
     * fileSize is only a constructor parameter, so size is the field that actually holds it.
     */
    class Attachment(fileSize: Long, val fileName: String?, val thumbnailPath: String?, val dimension: Dimension?, val mimeType: String?, val type: String?) {
        val size: Long? = fileSize

        class Dimension(val width: Int, val height: Int)
    }

    /**
     * attachmentPath is only a constructor parameter, so localFilePath is the field that holds it.
     */
    class Extras(attachmentPath: String?, val voiceNoteId: String?, val voiceNoteSize: Long, val voiceNoteDuration: Long, val voiceNoteDurationMS: String?, val uploadType: UploadFileType) {
        val localFilePath: String? = attachmentPath
    }

    /** A bot form message's input request. */
    class Meta(val inputCard: InputCard?) {
        /**
         * type names the input the form expects; ChatFragment compares it with "visitor_email" and
         * "visitor_phone".
         */
        class InputCard(val type: String?)
    }
}
