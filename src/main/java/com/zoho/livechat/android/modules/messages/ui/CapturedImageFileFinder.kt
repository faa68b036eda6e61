package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ZohoSalesIQ
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** The file the camera wrote, under the camera folder takePicture() names it in. */
internal class CapturedImageFileFinder : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? {
        val application = ZohoSalesIQ.getApplicationManager()?.application ?: return null
        val name = SalesIQCache.cameraimageuri?.lastPathSegment ?: return null
        // Only the URI's last path segment is used, so the file must sit directly in
        // cacheDir/camera, where takePicture puts it. A missing file gives null.
        return File(File(application.cacheDir, "camera"), name).takeIf { it.exists() }
    }
}
