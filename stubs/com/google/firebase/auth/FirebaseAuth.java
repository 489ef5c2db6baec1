/*
 * Stand-in for Firebase Auth (Firebase's sign-in service is not served here): an in-memory sign-in
 * service. Anonymous sign-in makes a user with a fresh uid; a Facebook credential signs in the user
 * linked to that access token, made and linked on its first use. The auth-state listeners are
 * called when added and on every change of the signed-in user (sign-in, link, sign-out). Tasks
 * finish, and listeners are called, on the main thread after the call returns.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.StandIn;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom s_random = new SecureRandom();
    private static FirebaseAuth s_instance = null;

    private FirebaseUser mCurrentUser = null;
    private final List<AuthStateListener> mListeners = new ArrayList<AuthStateListener>();
    /** Facebook access token -> the user it is linked to. */
    private final Map<String, FirebaseUser> mFacebookUsers = new HashMap<String, FirebaseUser>();

    public static synchronized FirebaseAuth getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseAuth();
        }
        return s_instance;
    }

    /** 28 letters and digits, as Firebase's uids are. */
    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            id.append(ID_CHARS.charAt(s_random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        final FirebaseUser user = new FirebaseUser(this);
        return StandIn.later(() -> signIn(user));
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return StandIn.later(() -> {
            FirebaseUser user;
            synchronized (this) {
                user = mFacebookUsers.get(checked(credential));
                if (user == null) {
                    user = new FirebaseUser(this);
                    linkTo(user, credential);
                }
            }
            return signIn(user);
        });
    }

    public void signOut() {
        synchronized (this) {
            mCurrentUser = null;
        }
        changed();
    }

    public synchronized void addAuthStateListener(final AuthStateListener listener) {
        mListeners.add(listener);
        call(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Linking fails when the user has a Facebook token already, or the token is another user's. */
    Task<AuthResult> link(final FirebaseUser user, final AuthCredential credential) {
        return StandIn.later(() -> {
            synchronized (this) {
                if (user.mFacebookToken != null) {
                    throw new FirebaseException("User has already been linked to the given provider.");
                }
                if (mFacebookUsers.containsKey(checked(credential))) {
                    throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.");
                }
                linkTo(user, credential);
            }
            changed();
            return () -> user;
        });
    }

    private static String checked(AuthCredential credential) throws FirebaseException {
        if (credential.mToken == null || credential.mToken.isEmpty()) {
            throw new FirebaseException("The supplied auth credential is malformed or has expired.");
        }
        return credential.mToken;
    }

    private void linkTo(FirebaseUser user, AuthCredential credential) {
        user.mFacebookToken = credential.mToken;
        mFacebookUsers.put(credential.mToken, user);
    }

    private AuthResult signIn(final FirebaseUser user) {
        synchronized (this) {
            mCurrentUser = user;
        }
        changed();
        return () -> user;
    }

    private synchronized void changed() {
        for (AuthStateListener listener : mListeners) {
            call(listener);
        }
    }

    /** Calls the listener on the main thread, if it is still added then. */
    private void call(final AuthStateListener listener) {
        StandIn.post(() -> {
            boolean added;
            synchronized (this) {
                added = mListeners.contains(listener);
            }
            if (added) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
