package com.zoho.desk.asap.api.util;

import android.content.Context;

import com.zoho.accounts.clientframework.IAMTokenCallback;
import com.zoho.accounts.clientframework.SignInClient;

/**
 * The portal domain setting and the sign-in client as the portal session uses them.
 */
public class ZohoDeskAPIImpl {
    /**
     * A static cache shared by all instances. It is null until readDomain runs and keeps its old
     * value if the setting changes later.
     */
    private static String domain;
    private final Context context;

    private ZohoDeskAPIImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns a new instance on every call; only the context is held.
     */
    public static ZohoDeskAPIImpl getInstance(Context context) {
        return new ZohoDeskAPIImpl(context);
    }

    /**
     * Reads the "domain" setting; getDomain() then gives the same value.
     */
    public static String readDomain(Context context) {
        domain = ZohoDeskPrefUtil.getInstance(context).getDomain();
        return domain;
    }

    public static String getDomain() {
        return domain;
    }

    public boolean isIAMLoggedIn() {
        return SignInClient.isSignedIn();
    }

    public void startOAuthToken(IAMTokenCallback callback) {
        SignInClient.getToken(callback);
    }

    /**
     * Clears the stored user before signing out of the sign-in client.
     */
    public void removeUser() {
        ZohoDeskPrefUtil.getInstance(context).removeUser();
        SignInClient.signOut();
    }
}
