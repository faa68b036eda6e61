/*
 * Sends the portal's community requests through one generic Retrofit interface whose path is a
 * free string. Each public method only builds a path, a query map and an optional JSON body or
 * file, then hands them to run. run wraps the work in a CommunityTask and gives it to
 * PortalSession.runAfterFetch. When the task runs, it builds a client, picks get, delete, upload,
 * patch or post from the method string, and parses the answer into the callback's type with one
 * shared Gson. Reads pass needsUser false, while drafts, writes, deletes and uploads pass true,
 * and an answer wrapped as {"data": ...} is unwrapped before parsing except for DeskTopicsList.
 */
package com.zoho.desk.asap.api;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.CommunityCategory;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.response.CommunityTopicComment;
import com.zoho.desk.asap.api.response.DeskTopicsList;
import com.zoho.desk.asap.api.util.ResponseCallback;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The portal's community calls: forums, topics, drafts, comments and attachment uploads. Each call
 * runs once the portal session has its desk key (and the user's token when signed in) and answers
 * on the callback.
 */
public class ZDPortalCommunityAPI {

    interface CommunityApi {
        /**
         * encoded = true keeps the slashes in a path such as "communityTopics/5/comments" as
         * segment separators instead of percent-encoding them.
         */
        @GET("{path}")
        Call<JsonElement> get(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> params, @Header("Authorization") String auth);

        @POST("{path}")
        Call<JsonElement> post(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> params, @Body JsonObject body, @Header("Authorization") String auth);

        @PATCH("{path}")
        Call<JsonElement> patch(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> params, @Body JsonObject body, @Header("Authorization") String auth);

        @DELETE("{path}")
        Call<JsonElement> delete(@Path(value = "path", encoded = true) String path, @QueryMap Map<String, String> params, @Header("Authorization") String auth);

        /**
         * Always posts to "uploads", whatever path run was given.
         */
        @Multipart
        @POST("uploads")
        Call<JsonElement> upload(@QueryMap Map<String, String> params, @Part MultipartBody.Part file, @Header("Authorization") String auth);
    }

    /**
     * Shared by every call to turn the answer JSON into the callback's type.
     */
    private static final Gson gson = new Gson();

    /**
     * Forums answer as {"data":[...]}, and run unwraps that array into the list.
     */
    public static void getForums(Context context, ZDPortalCallback.CommunityCallback<List<CommunityCategory>> callback) {
        run(context, "GET", "communityCategory", new HashMap<String, String>(), null, null, false,
                new TypeToken<List<CommunityCategory>>() { }.getType(), callback);
    }

    /** from is 1-based; type null lists all types. A forum's list includes its sub-forums' topics. */
    public static void getTopics(Context context, ZDPortalCallback.CommunityCallback<DeskTopicsList> callback, String categoryId, int from, int limit, String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryId", categoryId);
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(limit));
        // Leaving the key out when type is null matters, because Retrofit rejects null values in a
        // query map.
        if (type != null) {
            params.put("type", type);
        }
        // DeskTopicsList is parsed from the whole answer, so run does not strip its "data"
        // wrapper.
        run(context, "GET", "communityTopics", params, null, null, false, DeskTopicsList.class, callback);
    }

    /** Published topics of the forum (and its sub-forums) whose subject holds searchStr. */
    public static void searchTopics(Context context, ZDPortalCallback.CommunityCallback<DeskTopicsList> callback, String categoryId, String searchStr, int from, int limit) {
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryId", categoryId);
        params.put("searchStr", searchStr);
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(limit));
        run(context, "GET", "communityTopics/search", params, null, null, false, DeskTopicsList.class, callback);
    }

    public static void getTopic(Context context, ZDPortalCallback.CommunityCallback<CommunityTopic> callback, String topicId) {
        // topicId must already be URL-safe, since the path is sent encoded and characters such as
        // "/" are not escaped.
        run(context, "GET", "communityTopics/" + topicId, new HashMap<String, String>(), null, null, false, CommunityTopic.class, callback);
    }

    /** The comments in order, each followed by its replies; from is 1-based. */
    public static void getTopicComments(Context context, ZDPortalCallback.CommunityCallback<List<CommunityTopicComment>> callback, String topicId, int from, int limit) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(limit));
        run(context, "GET", "communityTopics/" + topicId + "/comments", params, null, null, false,
                new TypeToken<List<CommunityTopicComment>>() { }.getType(), callback);
    }

    /** The signed-in user's drafts, newest first. */
    public static void getUserDrafts(Context context, ZDPortalCallback.CommunityCallback<DeskTopicsList> callback, int from, int limit) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(limit));
        // needsUser is true because drafts belong to the signed-in user.
        run(context, "GET", "user/communityDrafts", params, null, null, true, DeskTopicsList.class, callback);
    }

    /** topic: subject, content, type, categoryId, status (DRAFT or PUBLISHED), tags, attachmentIds. */
    public static void addTopic(Context context, ZDPortalCallback.CommunityCallback<CommunityTopic> callback, JsonObject topic) {
        // The topic object is sent as the body as given; run adds nothing to it.
        run(context, "POST", "communityTopics", new HashMap<String, String>(), topic, null, true, CommunityTopic.class, callback);
    }

    public static void updateTopic(Context context, ZDPortalCallback.CommunityCallback<CommunityTopic> callback, String topicId, JsonObject topic) {
        run(context, "PATCH", "communityTopics/" + topicId, new HashMap<String, String>(), topic, null, true, CommunityTopic.class, callback);
    }

    public static void moveTopic(Context context, ZDPortalCallback.CommunityCallback<CommunityTopic> callback, String topicId, String categoryId) {
        JsonObject body = new JsonObject();
        // The move body carries only the target forum, e.g. {"categoryId":"9"}.
        body.addProperty("categoryId", categoryId);
        run(context, "POST", "communityTopics/" + topicId + "/move", new HashMap<String, String>(), body, null, true, CommunityTopic.class, callback);
    }

    public static void deleteTopic(Context context, ZDPortalCallback.CommunityCallback<JsonElement> callback, String topicId) {
        // Parsed as JsonElement, so whatever the delete answers reaches the callback, or its
        // "data" member when there is one.
        run(context, "DELETE", "communityTopics/" + topicId, new HashMap<String, String>(), null, null, true, JsonElement.class, callback);
    }

    /** A reply when commentId is given, else a comment of the topic. */
    public static void addComment(Context context, ZDPortalCallback.CommunityCallback<CommunityTopicComment> callback, String topicId, String commentId, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        // e.g. with topicId "5", commentId null gives "communityTopics/5/comments" and commentId
        // "8" gives "communityTopics/5/comments/8/replies".
        String path = "communityTopics/" + topicId + "/comments" + (commentId == null ? "" : "/" + commentId + "/replies");
        run(context, "POST", path, new HashMap<String, String>(), body, null, true, CommunityTopicComment.class, callback);
    }

    /** replyId null edits the comment itself. */
    public static void updateComment(Context context, ZDPortalCallback.CommunityCallback<CommunityTopicComment> callback, String topicId, String commentId, String replyId, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        run(context, "PATCH", commentPath(topicId, commentId, replyId), new HashMap<String, String>(), body, null, true, CommunityTopicComment.class, callback);
    }

    public static void deleteComment(Context context, ZDPortalCallback.CommunityCallback<JsonElement> callback, String topicId, String commentId, String replyId) {
        run(context, "DELETE", commentPath(topicId, commentId, replyId), new HashMap<String, String>(), null, null, true, JsonElement.class, callback);
    }

    public static void uploadAttachment(Context context, ZDPortalCallback.CommunityCallback<ASAPAttachment> callback, File file) {
        // The file is checked before any session work, so a null or absent file answers at once
        // with code 105 and no request is made.
        if (file == null || !file.exists()) {
            callback.onException(new ZDPortalException(105, "File doesn't exist"));
            return;
        }
        run(context, "UPLOAD", "uploads", new HashMap<String, String>(), null, file, true, ASAPAttachment.class, callback);
    }

    private static String commentPath(String topicId, String commentId, String replyId) {
        // e.g. topic "5" and comment "8" give "communityTopics/5/comments/8" when replyId is null,
        // and replyId "3" adds "/replies/3".
        return "communityTopics/" + topicId + "/comments/" + commentId + (replyId == null ? "" : "/replies/" + replyId);
    }

    private static CommunityApi api(Context context) {
        // Each call builds a new client and Retrofit instance, so a changed domain or orgId
        // applies to the next call; HeaderInterceptor adds the orgId header.
        OkHttpClient client = HelpCenterApi.HelpCenterClientFactory.newClientBuilder()
                .addInterceptor(new HelpCenterApi.HelpCenterClientFactory.HeaderInterceptor(context))
                .build();
        // readDomain is joined directly with "portal/api/", so the domain must end with a slash
        // for the base URL to form correctly, and Retrofit needs the base to end with one too.
        return new Retrofit.Builder()
                .baseUrl(ZohoDeskAPIImpl.readDomain(context) + "portal/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build().create(CommunityApi.class);
    }

    private static <T> void run(final Context context, final String method, final String path, HashMap<String, String> params,
                                final JsonObject body, final File file, boolean needsUser, final Type type,
                                final ZDPortalCallback.CommunityCallback<T> callback) {
        final PortalSession session = PortalSession.getInstance(context);
        // runAfterFetch is given the task together with needsUser; the request itself is built
        // only when the task's run is called.
        session.runAfterFetch(new CommunityTask(session, params, callback) {
            @Override
            public void run() {
                // The base run comes first; its error field, checked next, stops the request when
                // set, and authorization below is read from the task.
                super.run();
                if (error != null) {
                    return;
                }
                CommunityApi api = api(context);
                Call<JsonElement> call;
                // Method strings are compared exactly; anything other than GET, DELETE, UPLOAD or
                // PATCH falls through to post, which is how "POST" is handled.
                if ("GET".equals(method)) {
                    call = api.get(path, params, authorization);
                } else if ("DELETE".equals(method)) {
                    call = api.delete(path, params, authorization);
                } else if ("UPLOAD".equals(method)) {
                    // e.g. "photo.png" gives extension "png" and type "image/png"; a name whose
                    // type MimeTypeMap doesn't know is sent as application/octet-stream.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    // The part is named "file" and keeps the file's own name, and the file
                    // contents become the part body.
                    call = api.upload(params, MultipartBody.Part.createFormData("file", file.getName(),
                            RequestBody.create(MediaType.parse(mime == null ? "application/octet-stream" : mime), file)), authorization);
                } else if ("PATCH".equals(method)) {
                    call = api.patch(path, params, body, authorization);
                } else {
                    call = api.post(path, params, body, authorization);
                }
                call.enqueue(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        JsonElement json = (JsonElement) response;
                        // e.g. {"data":[{...}]} for List<CommunityCategory> is reduced to the
                        // array before parsing, while non-object answers, answers without "data"
                        // and DeskTopicsList answers are parsed whole.
                        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("data") && !DeskTopicsList.class.equals(type)) {
                            json = json.getAsJsonObject().get("data");
                        }
                        // A null answer body makes Gson return null, so the callback can receive
                        // null.
                        callback.onCommunityResponse(gson.<T>fromJson(json, type));
                    }

                    @Override
                    public void onFailure(ZDPortalException exception) {
                        // Failures go to onException, and the success method is not called.
                        callback.onException(exception);
                    }
                });
            }
        }, needsUser, false);
    }

    static class CommunityTask extends PortalSession.BaseTask {
        /**
         * BaseTask is an inner class of PortalSession, so the constructor must name session as the
         * enclosing instance with session.super.
         */
        CommunityTask(PortalSession session, HashMap<String, String> params, ZDPortalCallback callback) {
            session.super(params, callback);
        }
    }
}
