/*
 * Stand-in for Firebase Auth's FirebaseUser (Firebase's sign-in service is not served here): a user
 * of the in-memory sign-in service in FirebaseAuth, with its uid, token and linked Facebook token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandIn;

public class FirebaseUser {
    private final FirebaseAuth mAuth;
    private final String mUid = FirebaseAuth.newId();
    private String mToken = FirebaseAuth.newId();
    /** The Facebook access token linked to this user, or null. */
    String mFacebookToken;

    FirebaseUser(FirebaseAuth auth) {
        mAuth = auth;
    }

    public String getUid() {
        return mUid;
    }

    /** The user's token; a new one when forced. Only the signed-in user gets one. */
    public Task<GetTokenResult> getToken(final boolean forceRefresh) {
        return StandIn.later(() -> {
            if (mAuth.getCurrentUser() != this) {
                throw new FirebaseException("This user is not signed in.");
            }
            if (forceRefresh) {
                mToken = FirebaseAuth.newId();
            }
            return new GetTokenResult(mToken);
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return mAuth.link(this, credential);
    }
}
