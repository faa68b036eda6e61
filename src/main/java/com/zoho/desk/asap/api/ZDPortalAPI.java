/*
 * Holds the application context that init stores and that session() hands to PortalSession, and
 * fetches the portal's departments through the ticket request path. init must run before any call
 * that reaches session().
 */
package com.zoho.desk.asap.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.portal.TicketsRequest;
import com.zoho.desk.asap.api.response.Department;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

/**
 * Portal calls not tied to one module. init gives them the application context.
 */
public class ZDPortalAPI {
    static Context context;

    public static void init(Context appContext) {
        // Storing the application context rather than the one passed in keeps an activity out of
        // this static field.
        context = appContext.getApplicationContext();
    }

    static PortalSession session() {
        return PortalSession.getInstance(context);
    }

    public static void getDepartments(final ZDPortalCallback.DepartmensCallback callback, HashMap<String, String> params) {
        ZDPortalTicketsAPI.run(callback, params, false, new TicketsRequest.CallMaker() {
            @Override
            public Call make(HelpCenterApi api, HashMap<String, String> params, String authorization) {
                return api.getDepartments(params, authorization);
            }
        }, new ZDPortalTicketsAPI.Handler(callback) {
            @Override
            public void onSuccess(Object response) {
                // The answer's "data" array becomes the department list; e.g.
                // {"data":[{...},{...}]} yields two departments, and a missing "data" yields null.
                callback.onDepartmentsDownloaded(ZDPortalTicketsAPI.dataOf((JsonObject) response, new TypeToken<ArrayList<Department>>() {}));
            }
        });
    }
}
