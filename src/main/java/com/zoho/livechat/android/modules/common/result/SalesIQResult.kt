/*
 * App-facing result: data on success, or an error holding a message, a code and an optional cause.
 * It includes helpers to build, map and convert from Kotlin's Result.
 */
package com.zoho.livechat.android.modules.common.result

data class SalesIQResult<T>(val data: T? = null, val error: Error? = null) {

    val isSuccess: Boolean get() = error == null

    @JvmName("isSuccessful")
    fun isSuccess(): Boolean = isSuccess

    @Suppress("UNCHECKED_CAST")
    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) SalesIQResult(data = transform(data as T)) else SalesIQResult(error = error)

    class Error(val message: String, val code: Int, val throwable: Throwable? = null)

    companion object {
        fun <T> success(data: T): SalesIQResult<T> = SalesIQResult(data = data)
        fun success(): SalesIQResult<Unit> = SalesIQResult(data = Unit)
        fun <T> failure(throwable: Throwable): SalesIQResult<T> =
            SalesIQResult(error = Error(throwable.message ?: throwable.toString(), -1, throwable))
        fun <T> failure(error: Error): SalesIQResult<T> = SalesIQResult(error = error)
    }
}

fun <T> Result<T>.toSalesIQResult(): SalesIQResult<T> =
    fold({ SalesIQResult.success(it) }, { SalesIQResult.failure(it) })
