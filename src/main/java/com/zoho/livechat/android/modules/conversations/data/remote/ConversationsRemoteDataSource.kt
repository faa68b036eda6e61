/*
 * Calls the live-chat server's conversation endpoints: open a conversation, join one, and leave a
 * message as a missed conversation. Every call goes through DataModule.request, so network and
 * HTTP failures come back inside a SalesIQResponse rather than as exceptions. fields builds the
 * open and leave-message forms, dropping each pair whose value is null and stringifying the rest,
 * so optional values are simply absent.
 */
package com.zoho.livechat.android.modules.conversations.data.remote

import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.conversations.data.remote.entities.ConversationResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

class ConversationsRemoteDataSource {

    /**
     * Each relative path is resolved against the Retrofit base URL, with screenName and
     * conversationId filling the braces.
     */
    private interface Api {
        @FormUrlEncoded
        @POST("{screenName}/conversations")
        suspend fun open(@Path("screenName") screenName: String, @FieldMap fields: Map<String, String>): Response<ConversationResponse>

        @FormUrlEncoded
        @POST("{screenName}/conversations/{conversationId}/join")
        suspend fun join(@Path("screenName") screenName: String, @Path("conversationId") conversationId: String?, @Field("sessionId") sessionId: String, @Field("visitorWMSId") visitorWMSId: String): Response<Unit>

        @FormUrlEncoded
        @POST("{screenName}/leavemessage")
        suspend fun leaveMessage(@Path("screenName") screenName: String, @FieldMap fields: Map<String, String>): Response<ConversationResponse>
    }

    /**
     * The proxy is created from DataModule.retrofit on every access, so each call uses the server
     * address current at that moment.
     */
    private val api: Api get() = DataModule.retrofit().create(Api::class.java)

    /** The fields that have a value. */
    private fun fields(vararg pairs: Pair<String, Any?>) = pairs.filter { it.second != null }.associate { it.first to it.second.toString() }

    suspend fun startConversation(
        screenName: String,
        appId: String,
        visitorWMSId: String,
        question: String,
        acknowledgementKey: String?,
        questionId: String,
        departmentId: String?,
        isLoggerEnabled: Boolean,
        isTriggeredChat: Boolean,
        isBot: Boolean,
        sessionId: String?,
        avuid: String?,
        cvuid: String?,
        visitorName: String?,
        visitorEmail: String?,
        visitorPhone: String?,
        attenderEmail: String?,
        attenderId: String?,
        zldp: String?,
        zldt: String?,
        pageTitle: String?,
        visitorInfo: String?,
        siqVisitorLocation: String?,
    ): SalesIQResponse<ConversationResponse> = DataModule.request {
        // For example, departmentId null and isBot false send no departmentId field but do send
        // isBot=false. The Boolean parameters are never null, so they are always present.
        api.open(
            screenName,
            fields(
                "appId" to appId, "visitorWMSId" to visitorWMSId, "question" to question, "acknowledgementKey" to acknowledgementKey,
                "questionId" to questionId, "departmentId" to departmentId, "isLoggerEnabled" to isLoggerEnabled,
                "isTriggeredChat" to isTriggeredChat, "isBot" to isBot, "sessionId" to sessionId, "avuid" to avuid, "cvuid" to cvuid,
                "visitorName" to visitorName, "visitorEmail" to visitorEmail, "visitorPhone" to visitorPhone,
                "attenderEmail" to attenderEmail, "attenderId" to attenderId, "zldp" to zldp, "zldt" to zldt, "pageTitle" to pageTitle,
                "visitorInfo" to visitorInfo, "siqVisitorLocation" to siqVisitorLocation,
            ),
        )
    }

    /**
     * The session and WMS ids are form fields, while conversationId fills the path. Retrofit
     * rejects a null path value, and request returns that as a failed response.
     */
    suspend fun joinConversation(screenName: String, conversationId: String?, sessionId: String, visitorWMSId: String): SalesIQResponse<Unit> =
        DataModule.request { api.join(screenName, conversationId, sessionId, visitorWMSId) }

    suspend fun leaveAsMissedConversation(
        screenName: String,
        questionId: String,
        visitorWMSId: String,
        visitorName: String?,
        visitorEmail: String?,
        visitorPhone: String?,
        avuid: String?,
        cvuid: String?,
        pageTitle: String?,
        visitorInfo: String,
        question: String?,
        departmentId: String?,
        acknowledgementKey: String?,
    ): SalesIQResponse<ConversationResponse> = DataModule.request {
        // questionId, visitorWMSId and visitorInfo are non-null and always sent. Name, email,
        // phone, ids, page title, question, department and acknowledgement key are left out of the
        // form when null.
        api.leaveMessage(
            screenName,
            fields(
                "questionId" to questionId, "visitorWMSId" to visitorWMSId, "visitorName" to visitorName, "visitorEmail" to visitorEmail,
                "visitorPhone" to visitorPhone, "avuid" to avuid, "cvuid" to cvuid, "pageTitle" to pageTitle, "visitorInfo" to visitorInfo,
                "question" to question, "departmentId" to departmentId, "acknowledgementKey" to acknowledgementKey,
            ),
        )
    }
}
