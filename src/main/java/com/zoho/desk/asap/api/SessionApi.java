package com.zoho.desk.asap.api;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The session call, relative to {domain}portal/api/: the desk key of an app (appId, orgId,
 * ostype, bundleName), answered as {"deskKey": ...}.
 */
public interface SessionApi {

    /**
     * Takes no Authorization header; the app's params alone identify it.
     */
    @GET("deskKey")
    Call<JsonObject> getDeskKey(@QueryMap Map<String, String> params);

    class SessionClientFactory {

        /**
         * Each call gets a new builder, so interceptors stay with their own client.
         */
        public static OkHttpClient.Builder newClientBuilder() {
            return new OkHttpClient.Builder();
        }
    }
}
