/*
 * Stand-in for Firebase Auth's AuthResult (Firebase's sign-in service is not served here): the user
 * a sign-in or a link ended with.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
