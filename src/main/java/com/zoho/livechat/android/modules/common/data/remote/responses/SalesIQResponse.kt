/*
 * Raw outcome of a server call, converted into the app-facing SalesIQResult by the extensions at
 * the end.
 */
package com.zoho.livechat.android.modules.common.data.remote.responses

import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * A server answer: the parsed body, or the error (HTTP code, the server's {error:{code,message}} body, cause).
 */
class SalesIQResponse<T>(val data: T? = null, val error: Error? = null) {

    /**
     * Success only means no error was set; data can still be null, as with an empty body.
     */
    val isSuccess: Boolean get() = error == null

    @JvmName("isSuccessful")
    fun isSuccess(): Boolean = isSuccess

    /**
     * Only the data type changes; the error is carried over, so a failure stays a failure.
     */
    fun <R> copy(data: R?): SalesIQResponse<R> = SalesIQResponse(data, error)

    class Error(val responseCode: Int? = null, val error: ErrorResponse? = null, val throwable: Throwable? = null) {
        constructor(errorResponse: ErrorResponse) : this(null, errorResponse, null)

        // This is the server's own code from the body, not responseCode, the HTTP status.
        val code: Int? get() = error?.error?.code
        val cause: Throwable? get() = throwable

        class ErrorResponse(val error: Error) {
            class Error(val code: Int, val message: String)
        }
    }

    companion object {
        fun <T> failure(throwable: Throwable): SalesIQResponse<T> = SalesIQResponse(error = Error(throwable = throwable))
        fun <T> failure(error: Error): SalesIQResponse<T> = SalesIQResponse(error = error)
    }
}

fun <T> SalesIQResponse<T>.toSalesIQResult(): SalesIQResult<T> =
    error?.toSalesIQResult() ?: SalesIQResult(data = data)

fun <T> SalesIQResponse.Error.toSalesIQResult(): SalesIQResult<T> = SalesIQResult.failure(
    SalesIQResult.Error(error?.error?.message ?: throwable?.message ?: "HTTP $responseCode", code ?: responseCode ?: -1, throwable),
)
