/*
 * Helpers that work from the default locale or from the application reached through ZohoSalesIQ: a
 * right-to-left check, a short toast, and a MIME type for a uri. Without an application the toast
 * is skipped and the MIME lookup uses only the file extension.
 */
package com.zoho.livechat.android.utils

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.zoho.salesiqembed.ZohoSalesIQ
import java.util.Locale

object MobilistenUtil {

    @JvmStatic
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun showToast(resId: Int) {
        ZohoSalesIQ.getApplicationManager()?.application?.let {
            Toast.makeText(it, resId, Toast.LENGTH_SHORT).show()
        }
    }

    object File {
        /** The content resolver's type for the uri, else the type of its file extension. */
        @JvmStatic
        fun getMimeType(uri: Uri?): String? {
            uri ?: return null
            val application = ZohoSalesIQ.getApplicationManager()?.application
            // E.g. a uri ending in photo.PNG with no resolver type gives extension PNG, lowercased
            // to png, giving image/png; an unknown extension gives null.
            return application?.contentResolver?.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT)
                )
        }
    }
}
