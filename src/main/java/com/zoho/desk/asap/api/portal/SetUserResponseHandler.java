/*
 * Handles the set-user response: stores the returned user details in the session's preferences and
 * reports success, or reports the server's message as an error and removes the user.
 */
package com.zoho.desk.asap.api.portal;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.response.DeskUserProfileWrapper;
import com.zoho.desk.asap.api.util.ResponseCallback;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;

final class SetUserResponseHandler extends ResponseCallback {
    final SetUserTask task;
    final ZDPortalCallback.SetUserCallback callback;

    SetUserResponseHandler(final SetUserTask task, final ZDPortalCallback.SetUserCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object response) {
        DeskUserProfileWrapper userProfileWrapper = (DeskUserProfileWrapper) response;
        ZDPortalException exception;
        // A response without user details counts as failure even though the call itself succeeded.
        if (userProfileWrapper.getUserDetails() != null) {
            task.session.prefUtil.setUserPref(userProfileWrapper.getUserDetails());
            callback.onUserSetSuccess();
        } else {
            exception = new ZDPortalException(userProfileWrapper.getMessage());
            ZohoDeskPortalSDK.Logger.checkAndLogMessage("Invalid user " + userProfileWrapper.getMessage());
            callback.onException(exception);
            // The callback is notified before removeUser runs.
            ZohoDeskAPIImpl.getInstance(task.session.context).removeUser();
            return;
        }

    }

    @Override
    public void onFailure(ZDPortalException exception) {
        // Request failures are only logged and forwarded; the stored user is left untouched.
        ZohoDeskPortalSDK.Logger.checkAndLogMessage(exception.getMessage());
        callback.onException(exception);
    }
}
