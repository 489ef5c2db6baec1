/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook's sign-in service is not reachable here):
 * the token and user id a login answered with; the current one is kept until logout.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken s_current = null;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        s_current = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
