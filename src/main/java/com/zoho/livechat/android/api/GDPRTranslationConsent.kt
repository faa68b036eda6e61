/*
 * Sends a visitor's translation consent as a form POST through the shared Retrofit client. request
 * reads the screen name from stored preferences. It returns null, sending nothing, when the screen
 * name or the visitor id is missing. Otherwise it launches the call on the application-wide IO
 * scope and returns that Job.
 */
package com.zoho.livechat.android.api

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/** Tells the server whether the visitor lets their chat be machine-translated into [language]. */
class GDPRTranslationConsent(private val visitorId: String?, private val language: String?, private val accepted: Boolean) {

    private interface Api {
        @FormUrlEncoded
        @POST("{screenName}/visitors/{visitorId}/translationconsent")
        suspend fun consent(@Path("screenName") screenName: String, @Path("visitorId") visitorId: String, @Field("lang") language: String?, @Field("accepted") accepted: Boolean): Response<Unit>
    }

    fun request(): Job? {
        // application() is asserted non-null, so this throws if called before the init provider
        // holds an application.
        val screenName = CommonPreferencesLocalDataSource.getInstance(MobilistenInitProvider.application()!!).getScreenName() ?: return null
        val visitor = visitorId ?: return null
        return MobilistenCoroutine.applicationScope.launch {
            // The SalesIQResponse is discarded. HTTP and network failures are caught inside
            // request, so they do not fail the Job.
            DataModule.request { DataModule.retrofit().create(Api::class.java).consent(screenName, visitor, language, accepted) }
        }
    }
}
