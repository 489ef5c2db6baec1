/*
 * Stand-in for Firebase Auth's GetTokenResult (Firebase's sign-in service is not served here): the
 * user's current token.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
