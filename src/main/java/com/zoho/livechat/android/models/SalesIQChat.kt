/*
 * Mutable model of one stored conversation. Ids and status come from the constructor, and the
 * other fields are filled in later; they default to null or zero.
 */
package com.zoho.livechat.android.models

import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** A stored conversation (a row of SIQ_CONVERSATIONS). */
class SalesIQChat(
    var convID: String?,
    var chid: String?,
    var status: Int,
) {
    var rchatid: String? = null
    var visitorid: String? = null
    var visitid: String? = null
    var attenderid: String? = null
    var attenderEmail: String? = null
    var draft: String? = null
    var lastMessage: Message? = null

    var departmentName: String? = null
    var waitingTimerStartTime: Long = 0L
    var queuePosition: Int = 0

    /**
     * A queue position of 0 (the default) or below hides the queue, while 3 shows it.
     */
    fun canShowQueue(): Boolean = queuePosition > 0
}
