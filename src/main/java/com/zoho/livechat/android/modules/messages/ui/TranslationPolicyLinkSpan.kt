/*
 * A clickable span that, on tap, opens the given policy URL with a view intent started from the
 * fragment.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

/** Opens the translation consent's policy page. */
internal class TranslationPolicyLinkSpan(private val url: String?, private val fragment: ChatFragment) : ClickableSpan() {
    override fun onClick(widget: View) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
