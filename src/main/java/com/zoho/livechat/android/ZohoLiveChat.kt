package com.zoho.livechat.android

import android.app.Application
import com.zoho.livechat.android.provider.MobilistenInitProvider

object ZohoLiveChat {

    /** Hands the SDK's code the application it runs in. */
    class ApplicationManager(val application: Application?)

    @JvmStatic
    fun getApplicationManager(): ApplicationManager? =
        MobilistenInitProvider.application()?.let { ApplicationManager(it) }
}
