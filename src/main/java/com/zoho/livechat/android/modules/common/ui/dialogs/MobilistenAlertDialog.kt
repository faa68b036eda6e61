package com.zoho.livechat.android.modules.common.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Creates a plain AppCompat AlertDialog builder for the context, adding no theme or settings.
 */
object MobilistenAlertDialog {

    @JvmStatic
    fun getAlertDialogBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)
}
