package com.zoho.desk.asap.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zoho.accounts.clientframework.SignInClient;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;

import java.lang.reflect.Field;

import stubs.portal.PortalStubServer;

/**
 * Tests and examples: starts the portal stand-in (with extra route sets), points the portal
 * settings at it (first app of portal.json), signs out and drops the previous PortalSession.
 */
public final class PortalFixture {

    /**
     * Preferences are written before the session singleton is dropped, so the next
     * PortalSession.getInstance reads this server's domain and first app.
     */
    public static PortalStubServer start(Context context, PortalStubServer.Routes... extra) throws Exception {
        PortalStubServer server = PortalStubServer.start(extra);
        JsonObject app = server.data.getAsJsonArray("apps").get(0).getAsJsonObject();
        // clear() comes first so a desk key or user id left by an earlier test never reaches the
        // new server.
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().clear()
                .putString("domain", server.domain())
                .putString("appId", app.get("appId").getAsString())
                .putLong("orgId", app.get("orgId").getAsLong())
                .putString("hcId", app.get("hcId").getAsString())
                .commit();
        // Nulling the static field makes the next getInstance build a fresh session from these
        // preferences instead of reusing one bound to the old server.
        Field instance = PortalSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SignInClient.signOut();
        return server;
    }
}
