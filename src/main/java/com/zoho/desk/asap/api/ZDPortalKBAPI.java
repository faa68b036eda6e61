/*
 * Fetches knowledge-base categories, article lists, searches, single articles, related articles,
 * attachments and locales, and posts votes and feedback. Each public method puts its extra query
 * values into params and passes enqueue two lambdas: a Request that picks the KBApi endpoint, and
 * a Result that casts the parsed body and calls the matching callback. enqueue queues a task on
 * the session from ZDPortalAPI.session(), so ZDPortalAPI.init must have run first. When the task
 * runs it builds a fresh Retrofit client and sends the call with the task's params and
 * authorization, and every call here passes needsUser false.
 */
package com.zoho.desk.asap.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.response.KBArticle;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.api.response.KBCategoriesList;
import com.zoho.desk.asap.api.util.ResponseCallback;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Knowledge-base calls of the portal. Each runs as a portal task (desk key, and the sign-in token
 * when there is one) and answers on its callback; params go as query parameters (locale ...).
 */
public class ZDPortalKBAPI {

    /**
     * Gson converts each answer into the declared type; endpoints declared as JsonObject leave the
     * "data" unwrapping to their Result lambda.
     */
    interface KBApi {
        @GET("kbCategories")
        Call<KBCategoriesList> getCategories(@QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbArticles")
        Call<KBArticlesList> getArticles(@QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbSearch")
        Call<KBArticlesList> searchArticles(@QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbArticleDetails")
        Call<KBArticle> getArticle(@QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbArticles/{articleId}/related")
        Call<KBArticlesList> getRelatedArticles(@Path("articleId") String articleId, @QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbArticles/{articleId}/attachments")
        Call<JsonObject> getArticleAttachments(@Path("articleId") String articleId, @QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        /**
         * action becomes the last segment, e.g. articleId "42" with "like" posts to
         * kbArticles/42/like.
         */
        @POST("kbArticles/{articleId}/{action}")
        Call<JsonObject> postArticleAction(@Path("articleId") String articleId, @Path("action") String action, @QueryMap HashMap<String, String> params, @Header("Authorization") String token);

        @GET("kbLocales")
        Call<JsonObject> getLocales(@QueryMap HashMap<String, String> params, @Header("Authorization") String token);
    }

    /**
     * Picks the endpoint, receiving the task's params field and authorization when the task runs.
     */
    interface Request {
        Call make(KBApi api, HashMap<String, String> params, String token);
    }

    /**
     * Receives the parsed body on success and turns it into a call of the callback's own method.
     */
    interface Result {
        void onResult(Object body);
    }

    /**
     * Root categories with their sections (params: locale, departmentId), or with "parentId" the
     * sections of one category; each with its article and section counts.
     */
    public static void getCategories(ZDPortalCallback.KBCategoriesCallback callback, HashMap<String, String> params) {
        enqueue(callback, params, (api, p, token) -> api.getCategories(p, token),
                body -> callback.onCategoriesDownloaded((KBCategoriesList) body));
    }

    /**
     * One page of a category's articles (params: categoryId, from, limit, locale).
     */
    public static void getArticles(ZDPortalCallback.KBArticlesCallback callback, HashMap<String, String> params) {
        enqueue(callback, params, (api, p, token) -> api.getArticles(p, token),
                body -> callback.onArticlesDownloaded((KBArticlesList) body));
    }

    /**
     * Articles holding params' searchStr; with isSearchSection the matching sections too.
     */
    public static void searchArticles(ZDPortalCallback.KBArticlesCallback callback, boolean isSearchSection, HashMap<String, String> params) {
        // Written into the caller's map, so that map holds "searchSections" as "true" or "false"
        // afterwards.
        params.put("searchSections", String.valueOf(isSearchSection));
        enqueue(callback, params, (api, p, token) -> api.searchArticles(p, token),
                body -> callback.onArticlesDownloaded((KBArticlesList) body));
    }

    /**
     * One article by id, or by permalink when isPermalink.
     */
    public static void getArticle(ZDPortalCallback.KBArticleCallback callback, String idOrPermalink, boolean isPermalink, HashMap<String, String> params) {
        // The key depends on isPermalink, e.g. ("how-to", true) sends permalink=how-to and ("42",
        // false) sends articleId=42.
        params.put(isPermalink ? "permalink" : "articleId", idOrPermalink);
        enqueue(callback, params, (api, p, token) -> api.getArticle(p, token),
                body -> callback.onArticleDownloaded((KBArticle) body));
    }

    public static void getRelatedArticles(String articleId, String locale, ZDPortalCallback.KBArticlesCallback callback, HashMap<String, String> params) {
        // The caller's map gains locale, and a null locale would be rejected by Retrofit's query
        // map.
        params.put("locale", locale);
        enqueue(callback, params, (api, p, token) -> api.getRelatedArticles(articleId, p, token),
                body -> callback.onArticlesDownloaded((KBArticlesList) body));
    }

    public static void getArticleAttachments(ZDPortalCallback.KBArticleAttachmentsCallback callback, String articleId, String locale, HashMap<String, String> params) {
        // A null params gets a fresh map here so locale can be added; otherwise the caller's map
        // is changed.
        HashMap<String, String> query = params == null ? new HashMap<String, String>() : params;
        query.put("locale", locale);
        // The answer is {"data":[...]}; its array becomes the attachment list, and a missing
        // "data" gives null.
        enqueue(callback, query, (api, p, token) -> api.getArticleAttachments(articleId, p, token),
                body -> callback.onAttachmentsDownloaded(new Gson().fromJson(((JsonObject) body).get("data"), new TypeToken<List<ASAPAttachment>>() {
                }.getType())));
    }

    /**
     * A like (isLike) or dislike of the article, once per user.
     */
    public static void voteArticle(ZDPortalCallback.KBActionCallback callback, String articleId, boolean isLike, String locale) {
        HashMap<String, String> params = new HashMap<>();
        params.put("locale", locale);
        // e.g. isLike false posts to kbArticles/42/dislike with only locale as a query value.
        enqueue(callback, params, (api, p, token) -> api.postArticleAction(articleId, isLike ? "like" : "dislike", p, token),
                body -> callback.onActionDone());
    }

    /**
     * Written feedback on an article (params: feedback, locale).
     */
    public static void sendArticleFeedback(ZDPortalCallback.KBActionCallback callback, String articleId, HashMap<String, String> params) {
        // The feedback text travels as a query parameter, not a body, and the path ends in
        // /feedback.
        enqueue(callback, params, (api, p, token) -> api.postArticleAction(articleId, "feedback", p, token),
                body -> callback.onActionDone());
    }

    /**
     * The locales the portal's knowledge base is written in.
     */
    public static void getLocales(ZDPortalCallback.KBLocalesCallback callback) {
        // null params is handed to the task as is, and the answer's "data" array becomes the
        // locale list.
        enqueue(callback, null, (api, p, token) -> api.getLocales(p, token),
                body -> callback.onLocalesDownloaded(new Gson().fromJson(((JsonObject) body).get("data"), new TypeToken<List<ASAPLocale>>() {
                }.getType())));
    }

    static void enqueue(final ZDPortalCallback callback, HashMap<String, String> params, final Request request, final Result result) {
        // The session comes from ZDPortalAPI's stored application context, and its context field
        // supplies the domain and orgId below.
        final PortalSession session = ZDPortalAPI.session();
        final Context context = session.context;
        // session.new is needed because BaseTask is an inner class of PortalSession; every KB call
        // passes the same trailing false, false flags.
        session.runAfterFetch(session.new BaseTask(params, callback) {
            @Override
            public void run() {
                // The base run goes first, and a non-null error afterwards stops the request from
                // being built.
                super.run();
                if (error != null)
                    return;
                // A new client and Retrofit instance are built for each call, so a changed domain
                // or orgId applies to the next request.
                KBApi api = new Retrofit.Builder()
                        .baseUrl(ZohoDeskAPIImpl.readDomain(context) + "portal/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(HelpCenterApi.HelpCenterClientFactory.newClientBuilder()
                                .addInterceptor(new HelpCenterApi.HelpCenterClientFactory.HeaderInterceptor(context)).build())
                        .build().create(KBApi.class);
                // this.params is the task's field, the value the Request receives as p.
                request.make(api, this.params, authorization).enqueue(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // Result casts or unwraps the body for its callback.
                        result.onResult(response);
                    }

                    @Override
                    public void onFailure(ZDPortalException exception) {
                        // Failures skip Result and go straight to the caller's onException.
                        callback.onException(exception);
                    }
                });
            }
        }, false, false);
    }
}
