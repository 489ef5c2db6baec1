/*
 * Stand-in for the Facebook SDK's FacebookCallback (Facebook's sign-in service is not reachable
 * here): how a login or a game request answers.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
