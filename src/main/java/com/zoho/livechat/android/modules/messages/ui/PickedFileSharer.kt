/*
 * Reads the picked file's name and size from the content resolver, refuses files of 50,000,000
 * bytes or more with a toast on the main thread, and otherwise hands the opened stream to the
 * fragment to share. Missing data or a missing context stops the call silently.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.provider.OpenableColumns
import android.widget.Toast
import com.zoho.livechat.android.R
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shares the picked file under 50,000,000 bytes; a larger one gets the size-limit toast. */
internal class PickedFileSharer(private val data: Intent?, private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val uri = data?.data ?: return
        val resolver = fragment.context?.contentResolver ?: return
        // The name stays the URI's last path segment when the query gives no display name.
        var name = uri.lastPathSegment
        // The size stays 0 when the query reports none, so a file of unknown size passes the limit
        // check.
        var size = 0L
        resolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { index -> index >= 0 }?.let { index -> name = it.getString(index) }
                it.getColumnIndex(OpenableColumns.SIZE).takeIf { index -> index >= 0 }?.let { index -> size = it.getLong(index) }
            }
        }
        // Exactly 50,000,000 bytes is refused, while 49,999,999 passes.
        if (size >= 50_000_000) {
            withContext(Dispatchers.Main) {
                Toast.makeText(fragment.context, R.string.mobilisten_file_upload_size_limit_exceeded, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // The file is stamped with the current server time.
        fragment.shareFile(resolver.openInputStream(uri), null, MobilistenUtil.File.getMimeType(uri), size, name, LDChatConfig.getServerTime(), false)
    }
}
