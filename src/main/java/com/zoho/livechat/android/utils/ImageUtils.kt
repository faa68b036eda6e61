package com.zoho.livechat.android.utils

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.salesiqembed.ZohoSalesIQ
import java.io.File
import java.io.InputStream

object ImageUtils {

    /** The name a shared file is stored under: its time, then its own name. */
    @JvmStatic
    fun getFileName(fileName: String?, time: Long): String = "${time}_${fileName ?: "file"}"

    /** Copies the stream into the app's shared-files folder; null when that fails. */
    @JvmStatic
    fun writeImageToFile(stream: InputStream, fileName: String): File? = runCatching {
        // A missing application manager or application throws at !!, and runCatching turns that
        // into null; mkdirs does nothing when the folder exists.
        val folder = File(ZohoSalesIQ.getApplicationManager()!!.application!!.filesDir, "Mobilisten/Files").apply { mkdirs() }
        // use closes both streams even when copying fails; an existing file of that name is
        // overwritten.
        File(folder, fileName).also { file -> stream.use { input -> file.outputStream().use { input.copyTo(it) } } }
    }.getOrNull()

    /**
     * Both sides must be positive, e.g. 0 × 480 gives null.
     */
    @JvmStatic
    fun getDimensions(width: Int, height: Int): Message.Attachment.Dimension? =
        if (width > 0 && height > 0) Message.Attachment.Dimension(width, height) else null
}
