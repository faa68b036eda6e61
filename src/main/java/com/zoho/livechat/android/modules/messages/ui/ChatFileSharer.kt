/*
 * Turns a shared file or input stream into an outgoing chat message. It resolves a File, writing
 * the stream to disk through ImageUtils when no File was given. It then reads pixel bounds for
 * images and playback length for audio or video. With that it builds the attachment and extras and
 * hands everything to chatViewModel.sendMessage. The class is a suspend function of
 * CoroutineScope, so callers can pass it straight to withContext. All work runs on the caller's
 * dispatcher except the large-file notice, which switches to Main.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.UploadFileType
import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatFileSharer(
    private val file: File?,
    private val messageTime: Long?,
    private val stream: InputStream?,
    private val fileName: String?,
    private val size: Long,
    private val mimetype: String?,
    private val fragment: ChatFragment,
    private val isVoiceNote: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(fragment) {
            // This timestamp is used both for naming a file written from the stream and as the
            // message time string.
            val chatTimeStamp = messageTime ?: LDChatConfig.getServerTime()
            // A given File takes priority over the stream; if both are null, imageFile is null and
            // nothing is sent.
            val imageFile = file ?: stream?.let {
                ImageUtils.writeImageToFile(it, ImageUtils.getFileName(fileName, chatTimeStamp))
            }
            if (imageFile != null) {
                var dimensions: Message.Attachment.Dimension? = null
                var duration: Long = -1
                var durationMS: String? = null
                // Images up to 50,000,000 bytes get dimensions; a larger image keeps a null
                // dimension.
                if(size<=50_000_000) {
                    if (mimetype != null && mimetype.contains("image")) {
                        val options = BitmapFactory.Options()
                        // Bounds-only decoding fills outWidth and outHeight from the header
                        // without allocating pixel memory.
                        options.inJustDecodeBounds = true
                        options.inInputShareable = false
                        options.inPurgeable = true
                        options.inPreferredConfig = Bitmap.Config.ALPHA_8
                        options.inDither = true
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options)
                        dimensions = ImageUtils.getDimensions(options.outWidth, options.outHeight)
                    }
                }
                if (mimetype?.contains("video") == true || mimetype?.contains("audio") == true) {
                    // Without a context the duration stays -1 and durationMS stays null.
                    if(context!=null) {
                        val mmr = MediaMetadataRetriever()
                        mmr.setDataSource(context, Uri.fromFile(imageFile))
                        // Missing or non-numeric metadata maps to -1, which skips the formatting
                        // below.
                        val fileDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1
                        if (fileDuration != -1L) {
                            duration = fileDuration
                            val seconds = fileDuration / 1000
                            val minutes: Long = seconds / 60
                            // Pads both parts to two digits, e.g. 125000 ms gives seconds 125,
                            // minutes 2 and "02:05"; minutes are not capped, so 6000000 ms gives
                            // "100:00".
                            durationMS = (if (minutes < 10) "0" else "") + minutes + ":" + (if ((seconds % 60) < 10) "0" else "") + (seconds % 60)
                        }
                        mmr.release()
                    }
                }
                // All three ids must be present or the file is dropped without sending; this check
                // is what makes the !! on chid and visitorid below hold.
                val isChatValid = salesIQChat?.chid != null && salesIQChat?.visitorid != null && salesIQChat?.rchatid != null
                if (isChatValid) {
                    // Image is tested first, then video, then audio, so "video/mp4" becomes Video
                    // and an unmatched or null mimetype becomes File.
                    val messagetype = if (mimetype?.contains("image") == true) Message.Type.Image else if (mimetype?.contains("video") == true) Message.Type.Video else if (mimetype?.contains("audio") == true) Message.Type.Audio else Message.Type.File
                    val attachment = Message.Attachment(fileSize = size, fileName = fileName, thumbnailPath = imageFile.absolutePath, dimension = dimensions, mimeType = mimetype, type = mimetype)
                    // The voice-note fields are filled for every upload; only uploadType differs
                    // between voice notes and ordinary attachments.
                    val fileExtras = Message.Extras(attachmentPath = imageFile.absolutePath, voiceNoteId = imageFile.name, voiceNoteSize = size, voiceNoteDuration = duration, voiceNoteDurationMS = durationMS, uploadType = if(isVoiceNote) UploadFileType.VoiceNote else UploadFileType.Attachment)
                    // At exactly 50,000,000 bytes a file both gets image dimensions above and is
                    // flagged large here.
                    var isLargeFile = size >= 50_000_000
                    if(isLargeFile){
                        // Runs LargeFileUploadToast on the main dispatcher and suspends until it
                        // returns, before the send starts.
                        withContext(Dispatchers.Main, LargeFileUploadToast(fragment))
                    }
                    chatViewModel.sendMessage(
                        chatId = salesIQChat?.convID,
                        chid = salesIQChat?.chid!!,
                        name = salesIQChat?.visitorid!!,
                        content = null,
                        type = messagetype,
                        time = chatTimeStamp.toString(),
                        attachment = attachment,
                        extras = fileExtras,
                        file = imageFile,
                        isLargeFile = isLargeFile
                    )
                }
            }
        }
    }
}
