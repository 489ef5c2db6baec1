/*
 * Stand-in for Firebase Auth's exception for a credential that is already linked to another user
 * (Firebase's sign-in service is not served here).
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
