/*
 * Device helpers: the default typeface and a connectivity check.
 */
package com.zoho.livechat.android.config

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import com.zoho.salesiqembed.ZohoSalesIQ

object DeviceConfig {

    @JvmStatic
    fun getRegularFont(): Typeface? = Typeface.DEFAULT

    @JvmStatic
    fun isConnectedToInternet(): Boolean {
        // With no application manager or no connectivity service this reports offline. Only a
        // connected active network counts as online.
        val application = ZohoSalesIQ.getApplicationManager()?.application ?: return false
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
