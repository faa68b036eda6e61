/*
 * Declares the portal's help-center, department, ticket-form, ticket and upload endpoints for
 * Retrofit, with a small factory for the OkHttp clients that carry them. Callers build a client
 * from newClientBuilder and add HeaderInterceptor so each request gets an orgId header. Every call
 * takes a params map, sent as query parameters, and an authorization value, sent as the
 * Authorization header. Retrofit skips the header when authorization is null and rejects a null
 * key or value inside params.
 */
package com.zoho.desk.asap.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.response.DeskUserProfileWrapper;
import com.zoho.desk.asap.api.response.HCPreferences;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.Ticket;
import okhttp3.RequestBody;
import retrofit2.http.Body;

/**
 * Portal calls, relative to {domain}portal/api/. params carry portalId (the desk key); the
 * Authorization header carries the sign-in token when there is one.
 */
public interface HelpCenterApi {

    @GET("helpCenters/{hcId}/preferences")
    Call<HCPreferences> getHCPreferences(@Path("hcId") String hcId, @QueryMap HashMap<String, String> params,
                                         @Header("Authorization") String authorization);

    @GET("myProfile")
    Call<DeskUserProfileWrapper> getMyProfile(@QueryMap HashMap<String, String> params,
                                              @Header("Authorization") String authorization);

    @POST("installations")
    Call<JsonObject> getInstallationId(@QueryMap HashMap<String, String> params,
                                       @Header("Authorization") String authorization);

    class HelpCenterClientFactory {

        /**
         * Returns a fresh builder each time, so interceptors one caller adds don't reach another
         * caller's client.
         */
        public static OkHttpClient.Builder newClientBuilder() {
            return new OkHttpClient.Builder();
        }

        /**
         * Sends the organisation id with every portal call.
         */
        public static class HeaderInterceptor implements Interceptor {
            private final Context context;

            public HeaderInterceptor(Context context) {
                this.context = context;
            }

            @Override
            public Response intercept(Chain chain) throws IOException {
                // The id is read from preferences on every request, so a changed orgId takes
                // effect on the next call; e.g. 7 goes out as the header value "7".
                long orgId = ZohoDeskPrefUtil.getInstance(context).getOrgId();
                // header() replaces any orgId header already on the request rather than adding a
                // second one.
                return chain.proceed(chain.request().newBuilder()
                        .header("orgId", String.valueOf(orgId))
                        .build());
            }
        }
    }

    // lists answer {"data": [...]}
    @GET("departments")
    Call<JsonObject> getDepartments(@QueryMap HashMap<String, String> params, @Header("Authorization") String authorization);

    @GET("{formData}")
    Call<JsonObject> getTicketFormData(@Path("formData") String formData, @QueryMap HashMap<String, String> params,
                                       @Header("Authorization") String authorization);

    @GET("ticketTemplates/{templateId}")
    Call<JsonObject> getTemplateDetails(@Path("templateId") String templateId, @QueryMap HashMap<String, String> params,
                                        @Header("Authorization") String authorization);

    /**
     * tickets picks the endpoint, e.g. "tickets" or "guestTickets", and the JSON ticket goes as
     * the request body.
     */
    @POST("{tickets}")
    Call<Ticket> createTicket(@Path("tickets") String tickets, @Body JsonObject ticket, @QueryMap HashMap<String, String> params,
                              @Header("Authorization") String authorization);

    @POST("uploads")
    Call<ASAPAttachment> uploadAttachment(@Body RequestBody file, @QueryMap HashMap<String, String> params,
                                          @Header("Authorization") String authorization);
}
