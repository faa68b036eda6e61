/*
 * Shows the large-file upload toast on the fragment's context; the scope argument is not used.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast
import com.zoho.livechat.android.R
import kotlinx.coroutines.CoroutineScope

/** Tells the visitor a large file is being sent. */
internal class LargeFileUploadToast(private val fragment: ChatFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Showing a toast needs a looper thread, so this must be invoked on the main thread.
        Toast.makeText(fragment.context, R.string.livechat_messages_large_file_upload, Toast.LENGTH_SHORT).show()
    }
}
