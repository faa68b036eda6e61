// Stand-in: the sign-in service client (not the real client library). The sign-in itself is not rebuilt: a run or
// test signs in with signIn(token) (a token the portal stand-in knows); the client then hands that token out.
// Without a sign-in every token fetch fails.
package com.zoho.accounts.clientframework;

public final class SignInClient {
    private static IAMToken token;

    public static void signIn(String accessToken) {
        token = new IAMToken(accessToken);
    }

    public static void signOut() {
        token = null;
    }

    public static boolean isSignedIn() {
        return token != null;
    }

    public static void getToken(IAMTokenCallback callback) {
        callback.onTokenFetchInitiated();
        IAMToken current = token;
        if (current != null) {
            callback.onTokenFetchComplete(current);
        } else {
            callback.onTokenFetchFailed(IAMErrorCodes.no_user);
        }
    }
}
