/*
 * Forwards to ZohoLiveChat's application manager, which callers treat as possibly null.
 */
package com.zoho.salesiqembed

import com.zoho.livechat.android.ZohoLiveChat

object ZohoSalesIQ {

    @JvmStatic
    fun getApplicationManager(): ZohoLiveChat.ApplicationManager? = ZohoLiveChat.getApplicationManager()
}
