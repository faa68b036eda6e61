/*
 * Posts a debug report to the screen's debuglog endpoint through the shared Retrofit client.
 */
package com.zoho.livechat.android.modules.common.data.remote

import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.entities.DebugInfo
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

class CommonRemoteDataSource {

    private interface Api {
        @FormUrlEncoded
        @POST("{screenName}/debuglog")
        suspend fun logDebugInfo(@Path("screenName") screenName: String, @Field("type") type: String, @Field("message") message: String?): Response<Unit>
    }

    suspend fun logDebugInfo(screenName: String, entity: DebugInfo): SalesIQResponse<Unit> = DataModule.request {
        // type is the report's simple class name, for example OpenConversationNullResponse.
        // Retrofit omits a null message from the form. Failures come back inside the
        // SalesIQResponse rather than being thrown.
        DataModule.retrofit().create(Api::class.java).logDebugInfo(screenName, entity.javaClass.simpleName, entity.message)
    }
}
