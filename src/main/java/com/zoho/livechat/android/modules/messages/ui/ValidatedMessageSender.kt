/*
 * Sends the composer text once validation has passed, and otherwise shows the stored error as a
 * toast. On success it clears the chat draft, saves it on the IO dispatcher and empties the input
 * field, then routes the text to form or plain sending. The caller shares the three
 * AtomicReferences and must fill them before this runs.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.widget.Toast

import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.toLongOr

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ValidatedMessageSender(private val validationStatus: AtomicReference<Boolean?>, private val fragment: ChatFragment, private val isFormMessage: Boolean, private val enteredTextMessage: AtomicReference<String?>, private val errorMessage: AtomicReference<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope){
        // A null status counts as failed validation.
        if(validationStatus.get() != true) {
            Toast.makeText(fragment.context, errorMessage.get(), Toast.LENGTH_SHORT).show()
        }
        else{
            fragment.salesIQChat?.draft = ""
            // These stay true and null unless the department branch below runs.
            var showTypedText = true
            var textMessageId: Long? = null
            // A department-only form with a known department: post the typed text first, then answer with the department name
            if(isFormMessage && LiveChatUtil.hasOnlyDepartmentsSuggestions(SalesIQCache.getCurrentSalesIQFormMessage()) && fragment.salesIQChat?.departmentName.isNotNull() && (fragment.salesIQChat?.departmentName?.isNotEmpty() == true)) {
                fragment.getNewMessageInstance(fragment.salesIQChat, enteredTextMessage.get())?.let {
                    // An id that does not parse becomes -1.
                    textMessageId = it.id.toLongOr(-1L)
                    fragment.chatViewModel.addMessageAsync(it)
                }
                // The form answer becomes the department name. The typed text is already its own
                // message, so showTypedText false keeps sendFormMessage from showing it again.
                enteredTextMessage.set(fragment.salesIQChat?.departmentName)
                showTypedText = false
            }
            // This waits for the draft save before the field is cleared.
            withContext(Dispatchers.IO, ChatDraftSaver(fragment))
            fragment.chatViewHolder.msgEditText.setText("")
            // A null text sends nothing.
            enteredTextMessage.get()?.let {
                if (isFormMessage) fragment.sendFormMessage(
                    it,
                    showMsg = showTypedText,
                    textMessageId = textMessageId
                ) else fragment.sendMessage(it)
            }
        }
    }
}
