/*
 * Holds one shared portal session that runs API tasks once a desk key and, when needed, an OAuth
 * token are ready. runAfterFetch gets the key from prefs, from a network call, or as an error;
 * runWithDeskKey then runs the task at once or goes through authenticateAndRun, which fetches a
 * token and sets the Authorization value. Each task is a BaseTask whose run builds params, reports
 * a set error or a missing network to its callback, and leaves error set so subclasses skip their
 * request. The Retrofit service lives in a static field used by every task.
 */
package com.zoho.desk.asap.api.portal;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zoho.accounts.clientframework.IAMErrorCodes;
import com.zoho.accounts.clientframework.IAMToken;
import com.zoho.accounts.clientframework.IAMTokenCallback;
import com.zoho.desk.asap.api.HelpCenterApi;
import com.zoho.desk.asap.api.HelpCenterApi.HelpCenterClientFactory;
import com.zoho.desk.asap.api.SessionApi;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.HelpCenterApi.HelpCenterClientFactory.HeaderInterceptor;
import com.zoho.desk.asap.api.util.NetworkUtils;
import com.zoho.desk.asap.api.util.ResponseCallback;
import com.zoho.desk.asap.api.util.SessionInitCallback;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PortalSession {

    public Context context;
    public ZohoDeskPrefUtil prefUtil;

    /**
     * Static and reassigned by every constructor call, so it holds the service built by the most
     * recent PortalSession.
     */
    protected static HelpCenterApi portalApi;

    PortalSession(Context context) {
        this.context = context;
        this.prefUtil = ZohoDeskPrefUtil.getInstance(context);
        // Every request through this service passes the HeaderInterceptor; the base URL is the
        // domain read from context followed by portal/api/.
        OkHttpClient okHttpClient = HelpCenterClientFactory.newClientBuilder()
                .addInterceptor(new HeaderInterceptor(context))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ZohoDeskAPIImpl.readDomain(context)+"portal/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        portalApi = retrofit.create(HelpCenterApi.class);
    }

    /**
     * Converts the map by serializing it to a JSON string and parsing that back, so every value
     * stays a JSON string: {a=1} becomes {"a":"1"}.
     */
    protected static JsonObject toJsonObject(HashMap<String, String> params) {
        Gson gson = new Gson();
        String json = gson.toJson(params);
        return gson.fromJson(json, JsonObject.class);
    }

    /**
     * Carries the state of one call; setPortalId, setAuthorization and setError must run before
     * run, which reads portalId and error, while subclasses read authorization and params.
     */
    public class BaseTask implements Runnable {
        protected String portalId;
        protected String authorization;
        /**
         * Starts empty and is filled only in run; the caller's map is kept separately in
         * extraParams and copied in then.
         */
        protected HashMap<String, String> params = new HashMap<>();
        protected ZDPortalException error;
        private HashMap<String, String> extraParams = new HashMap<>();
        private ZDPortalCallback callback;

        public BaseTask(HashMap<String, String> params, ZDPortalCallback callback) {
            this.extraParams = params;
            this.callback = callback;
        }

        public final void setError(ZDPortalException exception) {
            this.error = exception;
        }

        public final void setPortalId(String portalId) {
            this.portalId = portalId;
        }

        public final void setAuthorization(String authorization) {
            this.authorization = authorization;
        }

        @Override
        public void run() {
            // portalId goes in first, so a portalId key in extraParams replaces it; a second run
            // adds to the same map.
            params.put("portalId", this.portalId);

            if (extraParams != null && !extraParams.isEmpty()) {
                params.putAll(extraParams);
            }
            // An error set before run, such as a 403 or a desk-key failure, reaches the callback
            // here.
            if(error != null && callback != null){
                callback.onException(error);
            }
            // A missing network sets code 101 only when no error is set yet, so a call reports one
            // error; subclasses still see error set and skip their request.
            if (error == null && !NetworkUtils.isNetworkAvailable(context)) {
                error = new ZDPortalException(101, "No Network connection");
                if(callback != null){
                    callback.onException(error);
                }
            }
        }
    }

    /**
     * Builds a multipart form body with one part named file holding the file's contents;
     * requestBody stays null when error is set.
     */
    protected class MultipartUploadTask extends BaseTask {
        protected RequestBody requestBody;
        private File file;

        public MultipartUploadTask(HashMap<String, String> params, ZDPortalCallback callback, File file) {
            super(params, callback);
            this.file = file;
        }

        @Override
        public void run() {
            super.run();
            if(error != null){
                return;
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is the text after the last dot: for "Photo.JPG" the index is 6 and ext
            // is "jpg"; with no dot, lastIndexOf gives -1, the index is 0 and the whole name is
            // used.
            int index = file.getName().lastIndexOf('.')+1;
            String ext = file.getName().substring(index).toLowerCase();
            // Stays empty when MimeTypeMap has no type for the extension.
            String type = "" ;
            if(ext != null &&  mime.getMimeTypeFromExtension(ext) != null ) {
                type = mime.getMimeTypeFromExtension(ext);
            }
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(type),
                            file))
                    .build();
        }
    }

    /**
     * Creates the single instance on first use; the first context passed is kept and later
     * contexts are ignored.
     */
    public static PortalSession getInstance(Context context) {
        if (instance == null) {
            instance = new PortalSession(context);
        }
        return instance;
    }

    /**
     * Only reports code 105 through the callback and returns nothing, so the caller continues
     * either way unless it checks the file itself.
     */
    public static void validateUploadFile(ZDPortalCallback.UploadAttachmentCallback callback, File file) {
        if (file == null || !file.exists())
            callback.onException(new ZDPortalException(105, "File doesn't exist"));
    }

    /**
     * Delivers a download response to the attachment callback as the response body's byte stream.
     */
    protected final class DownloadHandler extends ResponseCallback {
        ZDPortalCallback.DownloadAttachmentCallback callback;


        public DownloadHandler(ZDPortalCallback.DownloadAttachmentCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(Object object) {
            ResponseBody body = (ResponseBody) object;
            // Any exception while opening the stream or inside onAttachmentDownloaded is reported
            // as code 103.
            try {
                callback.onAttachmentDownloaded(body.byteStream());
            } catch (Exception ex) {
                callback.onException(new ZDPortalException(103, "Parse Exception"));
            }
        }

        @Override
        public final void onFailure(ZDPortalException exception) {
            callback.onException(exception);
        }
    }

    private static PortalSession instance;

    /**
     * Sets the portal id, then fetches a token when a user is signed in through prefs or IAM, else
     * runs the task with no token. The token fetch is asynchronous, so in that branch the task
     * runs from the token callback, not before this method returns.
     */
    private void authenticateAndRun(final String portalId, final BaseTask task, final boolean needsUser) {
        task.setPortalId(portalId);

        if (prefUtil.isUserSignedIn() || ZohoDeskAPIImpl.getInstance(context).isIAMLoggedIn()) {
            IAMTokenCallback tokenCallback = new IAMTokenCallback() {

                @Override
                public void onTokenFetchInitiated() {

                }

                @Override
                public void onTokenFetchComplete(IAMToken token) {
                    if (token != null && !TextUtils.isEmpty(token.getToken())) {
                        // The Authorization header is "Zoho-oauthtoken <token>".
                        task.setAuthorization("Zoho-oauthtoken " + token.getToken());
                        task.run();
                    }
                }

                @Override
                public void onTokenFetchFailed(IAMErrorCodes iamErrorCodes) {

                    // With needsUser, a token failure becomes a 403 reported by the task; without
                    // it the task runs with no token.
                    if (needsUser) {
                        // The task still runs after the failure so that BaseTask.run reports the
                        // 403 through its callback.
                        ZDPortalException error = new ZDPortalException(403,
                                "Un Authenticated");
                        task.setError(error);
                    }
                    task.setPortalId(portalId);
                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(iamErrorCodes.getDescription());

                    task.run();
                }
            };
            ZohoDeskAPIImpl.getInstance(context).startOAuthToken(tokenCallback);

        } else {

            // No signed-in user: with needsUser the task gets a 403 that BaseTask.run reports;
            // otherwise it runs with authorization left null.
            if (needsUser) {
                ZDPortalException error = new ZDPortalException(403, "Un Authenticated");
                task.setError(error);
            }
            task.run();
        }
    }

    // Returns the cached desk key, a pending call that fetches it, or the network error.
    public final Object fetchDeskKey() {
        // This client has no HeaderInterceptor and uses getDomain() rather than
        // readDomain(context).
        OkHttpClient sessionOkHttpClient = SessionApi.SessionClientFactory.newClientBuilder().build();
        // The Retrofit service is built on every call, even when the stored key is returned.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ZohoDeskAPIImpl.getDomain() + "portal/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(sessionOkHttpClient)
                .build();
        SessionApi sessionApi = retrofit.create(SessionApi.class);

        // A non-empty stored key is returned without any request.
        if (!TextUtils.isEmpty(prefUtil.getDeskKey())) {
            return prefUtil.getDeskKey();
        } else {
            String appId = prefUtil.getAppId();
            long orgId = prefUtil.getOrgId();
            // Request fields for the desk-key call: app id, org id as a decimal string, the OS
            // type and this app's package name.
            Map<String, String> map = new HashMap<>();
            map.put("appId", appId);
            map.put("orgId", String.valueOf(orgId));
            map.put("ostype", "android");
            map.put("bundleName", context.getPackageName());
            if (NetworkUtils.isNetworkAvailable(context)) {
                // Returns the call unsent; runAfterFetch enqueues it.
                return sessionApi.getDeskKey(map);
            }
            String description = "No Network connection";
            ZohoDeskPortalSDK.Logger.checkAndLogMessage(description);
            return new ZDPortalException(101, description);
        }
    }


    public final void getInstallationId(ZDPortalCallback.InstallationIdCallback callback) {
        // needsUser true makes a missing sign-in fail with 403; skipAuthentication false sends the task
        // through authentication.
        runAfterFetch(new InstallationIdTask(PortalSession.this, callback, callback), true, false);
    }

    public final void setUser(ZDPortalCallback.SetUserCallback callback) {
        // Same flow as getInstallationId but with a SetUserTask; the one callback serves as both
        // the general and the typed callback.
        runAfterFetch(new SetUserTask(this, callback, callback), true, false);
    }

    /**
     * skipAuthentication skips authentication entirely; in both paths the desk key becomes the task's
     * portalId.
     */
    final void runWithDeskKey(BaseTask task, String deskKey, boolean needsUser, boolean skipAuthentication) {
        if (!skipAuthentication) {
            authenticateAndRun(deskKey, task, needsUser);
        } else {
            task.setPortalId(deskKey);
            task.run();
        }
    }

    /**
     * Dispatches on what fetchDeskKey returned: a String runs the task at once, a Call is enqueued
     * and the task runs from its callback, and a ZDPortalException is set on the task so run
     * reports it.
     */
    public final void runAfterFetch(final BaseTask task, final boolean needsUser, final boolean skipAuthentication) {
        Object deskkeyOrcall = fetchDeskKey();
        if (deskkeyOrcall instanceof String) {
            runWithDeskKey(task, (String) deskkeyOrcall, needsUser, skipAuthentication);
        } else if (deskkeyOrcall instanceof Call) {
            SessionInitCallback callback = new SessionInitCallback(context) {
                @Override
                public void initSuccess() {
                    // The key is read back from prefUtil, not taken from the response object.
                    runWithDeskKey(task, prefUtil.getDeskKey(), needsUser, skipAuthentication);
                }

                @Override
                public void initFailure(ZDPortalException exception) {
                    // The task still runs so BaseTask.run delivers the failure to its callback.
                    task.setError(exception);
                    task.run();
                }
            };
            ((Call) deskkeyOrcall).enqueue(callback);
        } else if (deskkeyOrcall instanceof ZDPortalException) {
            task.setError((ZDPortalException) deskkeyOrcall);
            task.run();
        }
    }
}
