/*
 * Fetches help-center preferences for a portal session and hands them to an HCPrefCallback. run
 * first lets BaseTask build params and check errors, then enqueues getHCPreferences with the
 * session's help-center id.
 */
package com.zoho.desk.asap.api.portal;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.response.HCPreferences;
import com.zoho.desk.asap.api.util.ResponseCallback;

import java.util.HashMap;

public final class HcPrefRequest extends PortalSession.BaseTask {
    final PortalSession session;
    final ZDPortalCallback.HCPrefCallback callback;
    public HcPrefRequest(PortalSession session, HashMap<String, String> params, ZDPortalCallback responseCallback, ZDPortalCallback.HCPrefCallback callback) {
        // Qualified super call: BaseTask is an inner class of PortalSession, so each instance must
        // be bound to a session object.
        session.super(params, responseCallback);
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        // BaseTask.run has already passed this error to responseCallback; here it is only logged,
        // and the HCPrefCallback is not called.
        if(error != null){

            ZohoDeskPortalSDK.Logger.checkAndLogMessage(error.getErrorMsg());
            return;
        }
        // The help-center id comes from the session's preferences, and params already holds
        // portalId plus the caller's extra entries.
        PortalSession.portalApi.getHCPreferences(session.prefUtil.getHCId(), params, authorization).enqueue(new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                HCPreferences preferences = (HCPreferences) response;
                callback.onHCPrefDownloaded(preferences);
            }

            @Override
            public void onFailure(ZDPortalException exception) {
                callback.onException(exception);
            }
        });
    }
}
