/*
 * Fetches the signed-in user's profile after the shared base-task setup, and stops if that setup
 * recorded an error. SetUserResponseHandler gets the reply together with this task and the
 * callback.
 */
package com.zoho.desk.asap.api.portal;

import com.zoho.desk.asap.api.ZDPortalCallback;

/**
 * Asks the portal for the signed-in user's profile; SetUserResponseHandler stores it.
 */
final class SetUserTask extends PortalSession.BaseTask {
    final PortalSession session;
    private final ZDPortalCallback.SetUserCallback callback;

    SetUserTask(PortalSession session, ZDPortalCallback.SetUserCallback responseCallback,
                ZDPortalCallback.SetUserCallback callback) {
        session.super(null, responseCallback);
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        if (error != null) {
            return;
        }
        PortalSession.portalApi.getMyProfile(params, authorization).enqueue(new SetUserResponseHandler(this, callback));
    }
}
