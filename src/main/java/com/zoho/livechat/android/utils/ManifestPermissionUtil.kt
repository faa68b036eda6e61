/*
 * Records permissions the user denied for good in a string set under "blocked" in the private
 * "siq_permissions" preferences.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import com.zoho.salesiqembed.ZohoSalesIQ

object ManifestPermissionUtil {

    /** Remembers a permission the user denied for good ("don't ask again"). */
    @JvmStatic
    fun addBlockPermission(permission: String) {
        val preferences = ZohoSalesIQ.getApplicationManager()?.application
            ?.getSharedPreferences("siq_permissions", Context.MODE_PRIVATE) ?: return
        // The set from getStringSet must not be changed in place, so it is copied; adding a
        // permission already there changes nothing.
        val blocked = preferences.getStringSet("blocked", emptySet())!!.toMutableSet()
        blocked.add(permission)
        preferences.edit().putStringSet("blocked", blocked).apply()
    }
}
