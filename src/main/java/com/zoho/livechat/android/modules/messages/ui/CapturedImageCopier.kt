/*
 * A suspend function object, launched as a coroutine block, that copies a captured image. It
 * reports the copy and its length through the two AtomicReferences the caller shares with it.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.ImageUtils
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Copies the capture into the shared-files folder, handing back that file and its size. */
internal class CapturedImageCopier(
    private val imageFile: AtomicReference<File?>,
    private val file: File?,
    private val fileName: String?,
    private val messageTime: Long,
    private val fileSize: AtomicReference<Long?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When there is no file or no copy is written, the method returns and leaves both
        // references unchanged. The copy is named from fileName and messageTime.
        val copy = file?.inputStream()?.let { ImageUtils.writeImageToFile(it, ImageUtils.getFileName(fileName, messageTime)) } ?: return
        imageFile.set(copy)
        fileSize.set(copy.length())
    }
}
