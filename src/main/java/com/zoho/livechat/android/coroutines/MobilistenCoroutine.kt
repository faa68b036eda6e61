/*
 * Process-wide coroutine scope on the IO dispatcher, plus a shared mutex. The SupervisorJob keeps
 * one failed child from cancelling the others.
 */
package com.zoho.livechat.android.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

object MobilistenCoroutine {
    /** Work that outlives any screen. */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    object MutexLock {
        // Holders of this mutex run their conversation and message work one at a time.
        val conversationAndMessage = Mutex()
    }
}
