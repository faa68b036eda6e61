/*
 * Both base methods are final, so subclasses only implement initSuccess and initFailure, and the
 * key is saved before initSuccess runs.
 */
package com.zoho.desk.asap.api.util;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalException;

/**
 * Answer of the desk-key call: stores the key, then initSuccess(); else initFailure.
 */
public abstract class SessionInitCallback extends ResponseCallback {
    private final Context context;

    public SessionInitCallback(Context context) {
        this.context = context;
    }

    public abstract void initSuccess();

    public abstract void initFailure(ZDPortalException exception);

    @Override
    public final void onSuccess(Object response) {
        JsonObject body = (JsonObject) response;
        // A null body, or one without deskKey, is reported as code 103, the same code
        // ResponseCallback gives an answer it cannot read.
        if (body == null || !body.has("deskKey")) {
            initFailure(new ZDPortalException(103, "Parse Exception"));
            return;
        }
        // The preference write uses apply, so the disk write is queued, but reads in the same
        // process see the new key at once.
        ZohoDeskPrefUtil.getInstance(context).setDeskKey(body.get("deskKey").getAsString());
        initSuccess();
    }

    @Override
    public final void onFailure(ZDPortalException exception) {
        initFailure(exception);
    }
}
