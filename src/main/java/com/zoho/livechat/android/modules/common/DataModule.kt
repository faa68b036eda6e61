/*
 * Process-wide holder of the live-chat data layer: one Gson, lazily created data sources and a
 * cached Retrofit client. retrofit reads the server address from preferences on every call and
 * rebuilds the client only when the address changed. request wraps any suspending Retrofit call
 * and returns its outcome as a SalesIQResponse, so callers get errors as values rather than
 * exceptions.
 */
package com.zoho.livechat.android.modules.common

import com.google.gson.Gson
import com.zoho.livechat.android.modules.common.data.remote.CommonRemoteDataSource
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.messages.data.local.MessagesLocalDataSource
import com.zoho.livechat.android.provider.MobilistenInitProvider
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DataModule {
    val gson: Gson = Gson()

    @JvmName("gson")
    fun getGson(): Gson = gson

    val commonRemoteDataSource: CommonRemoteDataSource by lazy { CommonRemoteDataSource() }
    val messagesLocalDataSource: MessagesLocalDataSource by lazy { MessagesLocalDataSource() }
    val commonPreferencesInMemoryDataSource: CommonPreferencesInMemoryDataSource by lazy { CommonPreferencesInMemoryDataSource() }

    private var retrofit: Retrofit? = null

    /** Retrofit for the live-chat server whose address is the server-url setting. */
    @Synchronized
    fun retrofit(): Retrofit {
        val url = CommonPreferencesLocalDataSource.getInstance(MobilistenInitProvider.application()!!).getServerUrl()
        // The cached client is reused only while its base URL string equals the stored address;
        // otherwise a new one is built and cached. @Synchronized stops two threads building at
        // once.
        return retrofit?.takeIf { it.baseUrl().toString() == url }
            ?: Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create(gson)).build().also { retrofit = it }
    }

    /** Runs a call; an HTTP error body {error:{code,message}} or an exception becomes the response's error. */
    suspend fun <T> request(call: suspend () -> Response<T>): SalesIQResponse<T> = try {
        val response = call()
        if (response.isSuccessful) {
            SalesIQResponse(data = response.body())
        } else {
            // A missing or malformed error body leaves body null instead of throwing.
            val body = runCatching { gson.fromJson(response.errorBody()?.charStream(), SalesIQResponse.Error.ErrorResponse::class.java) }.getOrNull()
            // The HTTP code is always kept, and the parsed body is kept only when it has an error
            // object. For example, a 404 with an empty body gives code 404 and no body.
            SalesIQResponse.failure(SalesIQResponse.Error(response.code(), body?.takeIf { it.error != null }, Throwable("HTTP ${response.code()}")))
        }
    } catch (e: Exception) {
        SalesIQResponse.failure(e)
    }
}
