/*
 * Stand-in for the Facebook SDK's LoginResult (Facebook's sign-in service is not reachable here):
 * what a successful login answered with (no token when the screen gave none).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
