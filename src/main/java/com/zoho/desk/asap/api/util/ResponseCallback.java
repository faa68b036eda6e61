/*
 * Adapts Retrofit's Callback into two methods that subclasses implement: onSuccess with the parsed
 * body, and onFailure with a ZDPortalException.
 */
package com.zoho.desk.asap.api.util;

import com.google.gson.JsonParser;
import com.zoho.desk.asap.api.ZDPortalException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a call's result into onSuccess(body), or onFailure with the HTTP status and the server's
 * message; a failed connection gives 101, an unreadable answer 103.
 */
public abstract class ResponseCallback implements Callback {

    public abstract void onSuccess(Object response);

    public abstract void onFailure(ZDPortalException exception);

    @Override
    public void onResponse(Call call, Response response) {
        // Any status from 200 to 299 counts as success, and the body, which may be null, is passed
        // on unchecked.
        if (response.isSuccessful()) {
            onSuccess(response.body());
            return;
        }
        String message = response.message();
        // Keeps the HTTP reason phrase when the error body is absent, is not JSON, or has no
        // string message; the exception in those cases is swallowed.
        try {
            message = JsonParser.parseString(response.errorBody().string()).getAsJsonObject()
                    .get("message").getAsString();
        } catch (Exception ignored) {
        }
        onFailure(new ZDPortalException(response.code(), message));
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        onFailure(new ZDPortalException(t instanceof IOException ? 101 : 103, String.valueOf(t.getMessage())));
    }
}
