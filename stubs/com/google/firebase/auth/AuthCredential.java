/*
 * Stand-in for Firebase Auth's AuthCredential (Firebase's sign-in service is not served here): a
 * provider's access token, to sign in with or to link to a user.
 */
package com.google.firebase.auth;

public class AuthCredential {
    private final String mProvider;
    final String mToken;

    AuthCredential(String provider, String token) {
        mProvider = provider;
        mToken = token;
    }

    public String getProvider() {
        return mProvider;
    }
}
