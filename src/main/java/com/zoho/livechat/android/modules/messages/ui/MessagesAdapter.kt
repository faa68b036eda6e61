/*
 * Binds each message to a row showing its text and time. A tap on an image row calls back with
 * that message unless the set chat has the ended status.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.salesiqembed.ktx.formattedTime

/** Rows of the chat, newest first; a tap on an image row opens it. */
class MessagesAdapter(private val onImageClick: (Message) -> Unit) : RecyclerView.Adapter<MessagesAdapter.MessageViewHolder>() {

    private var salesIQChat: SalesIQChat? = null
    /**
     * Each assignment rebinds the whole list.
     */
    var messages: List<Message> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Rows of an ended chat (status 4) no longer open images. */
    fun setSalesIQChat(chat: SalesIQChat?) {
        salesIQChat = chat
    }

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.siq_message_text)
        val time: TextView = view.findViewById(R.id.siq_message_time)
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder =
        MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.siq_item_message, parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        // Falls back to the attachment's file name; with neither, the row shows no text.
        holder.text.text = message.message ?: message.attachment?.fileName
        holder.time.text = message.serverTime?.formattedTime()
        // Non-image rows get a null listener, so a recycled holder drops the click of the image
        // row it showed before.
        holder.itemView.setOnClickListener(
            if (message.type == Message.Type.Image && salesIQChat?.status != 4) View.OnClickListener { onImageClick(message) } else null
        )
    }
}
