/*
 * Fetches the portal's installation id for the signed-in user and passes it to a callback. The
 * task first runs the shared setup in PortalSession.BaseTask. If that setup leaves error set, it
 * stops. Otherwise it queues the id call with the inherited params and authorization, and the
 * answer reaches callback.
 */
package com.zoho.desk.asap.api.portal;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.util.ResponseCallback;

/**
 * Asks the portal for this installation's id for the signed-in user.
 */
final class InstallationIdTask extends PortalSession.BaseTask {
    private final ZDPortalCallback.InstallationIdCallback callback;

    InstallationIdTask(PortalSession session, ZDPortalCallback.InstallationIdCallback responseCallback,
                       ZDPortalCallback.InstallationIdCallback callback) {
        // BaseTask is an inner class of PortalSession, so session supplies its enclosing instance.
        // The base task starts with null params and holds responseCallback.
        session.super(null, responseCallback);
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        if (error != null) {
            return;
        }
        PortalSession.portalApi.getInstallationId(params, authorization).enqueue(new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                // The body must be a JSON object with a string member named installationId.
                callback.onInstallationIdFetched(((JsonObject) response).get("installationId").getAsString());
            }

            @Override
            public void onFailure(ZDPortalException exception) {
                callback.onException(exception);
            }
        });
    }
}
