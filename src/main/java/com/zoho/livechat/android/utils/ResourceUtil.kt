package com.zoho.livechat.android.utils

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue

object ResourceUtil {

    /** The theme's accent colour of the activity, or a plain blue without one. */
    @JvmStatic
    fun fetchAccentColor(context: Activity?): Int {
        val value = TypedValue()
        // true resolves a reference to its final colour; a null activity or unresolved attribute
        // falls back to the fixed blue.
        return if (context?.theme?.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true) == true) {
            value.data
        } else {
            Color.parseColor("#0A84FF")
        }
    }
}
