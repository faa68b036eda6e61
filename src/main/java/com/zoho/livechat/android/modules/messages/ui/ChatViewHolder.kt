/*
 * Finds the chat screen's views once, when the holder is built from the inflated layout, so
 * callers reach them as fields instead of searching the view tree each time.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R

/** The views of the chat screen. */
class ChatViewHolder(view: View) {
    val timerLayout: TextView = view.findViewById(R.id.siq_timer)
    val queueParent: TextView = view.findViewById(R.id.siq_queue)
    val bannerView: TextView = view.findViewById(R.id.siq_banner)
    val messagesList: RecyclerView = view.findViewById(R.id.siq_messages)
    val inputParentLayout: View = view.findViewById(R.id.siq_input_parent)
    val msgEditText: EditText = view.findViewById(R.id.siq_msg_input)
    val sendButton: Button = view.findViewById(R.id.siq_send)
    private val noInternetLayout: View = view.findViewById(R.id.siq_no_internet)

    /**
     * The no-network view is private and is reached only through this getter.
     */
    fun getnoInternetLayout(): View = noInternetLayout
}
