/*
 * Runs one ticket-related portal call after the shared base-task setup, then passes the reply to
 * the given ResponseCallback. The call comes from a CallMaker, so this one task class can serve
 * any HelpCenterApi method that takes params and authorization. Upload does the same for a file:
 * it uses the multipart setup of PortalSession.MultipartUploadTask and sends its requestBody.
 */
package com.zoho.desk.asap.api.portal;

import com.zoho.desk.asap.api.HelpCenterApi;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.util.ResponseCallback;

import java.io.File;
import java.util.HashMap;

import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * One ticket-form call, made once the session has the desk key and the sign-in token; its answer
 * goes to the given ResponseCallback.
 */
public final class TicketsRequest extends PortalSession.BaseTask {
    /**
     * Builds the call from the portal API, the request's params and the authorization value; for
     * example, a lambda that picks one HelpCenterApi method.
     */
    public interface CallMaker {
        Call make(HelpCenterApi api, HashMap<String, String> params, String authorization);
    }

    private final CallMaker callMaker;
    private final ResponseCallback handler;

    public TicketsRequest(PortalSession session, HashMap<String, String> params, ZDPortalCallback callback,
                          CallMaker callMaker, ResponseCallback handler) {
        session.super(params, callback);
        this.callMaker = callMaker;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        if (error != null) {
            return;
        }
        // Reached only when setup left error null. The handler receives both the success and the
        // failure of this call.
        callMaker.make(PortalSession.portalApi, params, authorization).enqueue(handler);
    }

    /** Sends a file as multipart to the portal's uploads. */
    public static final class Upload extends PortalSession.MultipartUploadTask {
        private final ResponseCallback handler;

        public Upload(PortalSession session, HashMap<String, String> params, ZDPortalCallback callback, File file,
                      ResponseCallback handler) {
            session.super(params, callback, file);
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            if (error != null) {
                return;
            }
            RequestBody body = requestBody;
            PortalSession.portalApi.uploadAttachment(body, params, authorization).enqueue(handler);
        }
    }
}
