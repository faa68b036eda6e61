/*
 * Describes debug reports as a closed set of cases. Two carry an optional stack trace for a
 * missing application context, and two carry an info map about bot-trigger waiting timing out.
 */
package com.zoho.livechat.android.modules.common.domain.repositories.entities

internal sealed class DebugInfoData(
    val message: String? = null,
    open val stackTrace: String? = null,
    open val info: Map<String, Any>? = null
) {
    class NullApplicationContext(override val stackTrace: String? = null) : DebugInfoData()
    class NullApplicationContextFromAttachInfoData(override val stackTrace: String? = null) : DebugInfoData()
    class BotTriggerWaitingTimedOut(override val info: Map<String, Any>) : DebugInfoData()
    class BotTriggerReceivedAfterTimedOut(override val info: Map<String, Any>) : DebugInfoData()
}
