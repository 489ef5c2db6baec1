/*
 * Connects a native Cocos2d-x game layer to Firebase Auth, Realtime Database, Storage, Remote
 * Config and Analytics through static methods. Most requests carry a long callback handle owned by
 * native code. Firebase reports results asynchronously, and those results are posted to the GL
 * thread as either an integer error code or a JSON string. "Once" natives serve single replies,
 * and "Persist" natives serve listeners that keep firing. The shared static state is the activity
 * and application weak references, the auth listener, pending handles for the sign-in and Facebook
 * flows, and one active listener plus handle each for the public room, the private room, the arena
 * user node and the arena command list. Both init methods must run before the rest, and
 * onActivityStart/onActivityStop attach and detach the auth listener.
 */
package com.vellano.FirebaseX;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.obsavik.ErrorCodes;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the process holds one set of bridge state; native code calls the
 * public methods directly and passes callback handles it owns.
 */
public class FirebaseXBridge {
    /**
     * Log tag used only by the two Facebook failure paths.
     */
    private static final String TAG = "FirebaseX";
    /**
     * Set by initFirebaseXBridge and nulled by destroyFirebaseXBridge; the Perform helpers post
     * nothing while this field is null, so results that arrive before init or after destroy are
     * dropped.
     */
    private static WeakReference<Cocos2dxActivity> s_activity = null;
    /**
     * Serves as the run-once guard for initFirebaseXBridgeApplication; destroyFirebaseXBridge
     * clears it, so a later call builds a fresh auth listener and sets Remote Config defaults
     * again.
     */
    private static WeakReference<Application> s_application = null;
    /**
     * Created in initFirebaseXBridge; analyticsLogEvent and analyticsSetUserProperty dereference
     * it, so they need that init first.
     */
    private static FirebaseAnalytics s_FirebaseAnalytics;
    /**
     * Assigned in initFirebaseXBridgeApplication and used by onActivityStart/onActivityStop,
     * anonymous sign-in and both Facebook flows.
     */
    private static FirebaseAuth s_auth = null;
    /**
     * Built once in initFirebaseXBridgeApplication but only registered by onActivityStart; it
     * delivers the success results of the deferred sign-in and Facebook flows.
     */
    private static FirebaseAuth.AuthStateListener s_authListener = null;

    // userSignInOnServer
    private static long s_lUserSignInOnServerCallback = 0;

    // roomPublic
    private static ValueEventListener s_roomPublicListener = null;
    /**
     * Native handle fed by s_roomPublicListener, with zero meaning none; before it is replaced or
     * cleared it is passed to RemovePersistCallback so the native side can release it.
     */
    private static long s_roomPublicCallback = 0;

    // roomPrivate
    private static ValueEventListener s_roomPrivateListener = null;
    /**
     * Private-room counterpart of s_roomPublicCallback, paired with s_roomPrivateListener under
     * the same replace-and-release rule.
     */
    private static long s_roomPrivateCallback = 0;

    // arena
    private static ChildEventListener s_arenaSlotUserListener = null;
    /**
     * Handle for the arena user-node listener; released on replacement and in
     * arenaSlotListenTerminate.
     */
    private static long s_arenaSlotUserCallback = 0;
    /**
     * Child listener on the arena command list; one at a time, swapped out by
     * arenaSlotListenCmdList and removed by arenaSlotListenTerminate.
     */
    private static ChildEventListener s_arenaSlotCmdListListener = null;
    /**
     * Handle fed by s_arenaSlotCmdListListener, zero when none is active.
     */
    private static long s_arenaSlotCmdListCallback = 0;

    // Facebook link / sign-in
    private static long s_lLinkWithFacebook = 0;
    /**
     * Pending Facebook handles, zero when nothing is pending. A task failure zeroes the handle and
     * posts an error, and the auth state listener zeroes it and posts OK when it runs with a
     * signed-in user, so each handle gets at most one reply.
     */
    private static long s_lSignInWithFacebook = 0;

    /**
     * In this class it is reached only through PerformOnCallbackErrorCodeOnce, so it runs on the
     * GL thread.
     */
    public static native void OnCallbackErrorCodeOnce(long lCallback, int nErrorCode);

    /**
     * Used by listeners that can fire many times on one handle (presence, room slots, arena
     * nodes), so the handle has to stay valid until RemovePersistCallback.
     */
    public static native void OnCallbackErrorCodePersist(long lCallback, int nErrorCode);

    public static native void OnCallbackJSONStringOnce(long lCallback, String sJSON);

    public static native void OnCallbackJSONStringPersist(long lCallback, String sJSON);

    /**
     * Called whenever a stored persistent handle is replaced or cleared, so the native side can
     * drop a handle that will receive no more calls.
     */
    public static native void RemovePersistCallback(long lCallback);

    /**
     * Delay added to server time in arenaSlotMemberInformReady to set the shared match start time.
     */
    private static native int getMultiplayerStartGameSyncMilliTime();

    /**
     * Local file path that saveDataUpload reads from and saveDataDownload writes to.
     */
    private static native String getSaveDataFullPath();

    /**
     * Used for the "created" and "matched" stamps on room and arena records and for the public
     * slot age check; the match code divides it by 1000 to get seconds.
     */
    private static native long getServerCurrentMilliTime();

    /**
     * Firebase listeners fire outside the GL thread, so this queues the native call with
     * runOnGLThread and native code runs on its render thread; the parameters are final so the
     * Runnable can read them after this method returns.
     */
    static void PerformOnCallbackErrorCodeOnce(final long lCallback, final int nErrorCode) {
        if (s_activity != null) {
            s_activity.get().runOnGLThread(new Runnable() {
                public void run() {
                    FirebaseXBridge.OnCallbackErrorCodeOnce(lCallback, nErrorCode);
                }
            });
        }
    }

    /**
     * JSON counterpart of the error-code helper; the string is passed unchanged, so each caller
     * builds its own JSON text.
     */
    private static void PerformOnCallbackJSONStringOnce(final long lCallback, final String sJSON) {
        if (s_activity != null) {
            s_activity.get().runOnGLThread(new Runnable() {
                public void run() {
                    FirebaseXBridge.OnCallbackJSONStringOnce(lCallback, sJSON);
                }
            });
        }
    }

    /**
     * Same thread hop as the Once helper, but for handles that remain registered and may be called
     * again.
     */
    private static void PerformOnCallbackErrorCodePersist(final long lCallback, final int nErrorCode) {
        if (s_activity != null) {
            s_activity.get().runOnGLThread(new Runnable() {
                public void run() {
                    FirebaseXBridge.OnCallbackErrorCodePersist(lCallback, nErrorCode);
                }
            });
        }
    }

    /**
     * Persistent JSON delivery used by the room and arena listeners on every change they see.
     */
    private static void PerformOnCallbackJSONStringPersist(final long lCallback, final String sJSON) {
        if (s_activity != null) {
            s_activity.get().runOnGLThread(new Runnable() {
                public void run() {
                    FirebaseXBridge.OnCallbackJSONStringPersist(lCallback, sJSON);
                }
            });
        }
    }

    /**
     * Compares against the JSONObject.NULL sentinel, not Java null; any other object is converted
     * recursively into a new mutable HashMap, which lets callers such as arenaSlotHostCreate add
     * keys afterwards.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        if (json != JSONObject.NULL) {
            return recJsonToMap(json);
        } else {
            return new HashMap<String, Object>();
        }
    }

    /**
     * Turns nested JSONObject/JSONArray values into Map/List, because Firebase setValue and
     * updateChildren take Java collections and not org.json types. Scalars pass through unchanged.
     * Example: {"a":[1,{"b":2}]} becomes {a=[1,{b=2}]}.
     */
    public static Map<String, Object> recJsonToMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object o = null;
            try {
                // The key comes from the object's own key iterator. If get still throws, o stays
                // null and the key is stored with a null value.
                o = object.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (o instanceof JSONArray) {
                o = recJsonToList((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = recJsonToMap((JSONObject) o);
            }
            map.put(key, o);
        }
        return map;
    }

    /**
     * Index order is preserved, so a JSON array [x,y] becomes a List whose element 0 is x and
     * element 1 is y, each converted the same way as map values.
     */
    public static List<Object> recJsonToList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object o = null;
            try {
                o = array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (o instanceof JSONArray) {
                o = recJsonToList((JSONArray) o);
            } else if (o instanceof JSONObject) {
                o = recJsonToMap((JSONObject) o);
            }
            list.add(o);
        }
        return list;
    }

    /**
     * A missing node yields an empty JSONObject, so callers can call toString without a null
     * check; an absent node serializes as "{}".
     */
    public static JSONObject dataSnapshotToJSONObject(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            return recDataSnapshotToJSONObject(dataSnapshot);
        }
        return new JSONObject();
    }

    /**
     * Walks the snapshot's children. A child with children of its own recurses into a nested
     * object, and a leaf child contributes its getValue. Example: users/{uid} = {no:5, fbid:""}
     * becomes {"no":5,"fbid":""}. Because only children are visited, a snapshot that is itself a
     * single leaf value converts to {}. List-like nodes come out as objects keyed "0", "1" and so
     * on.
     */
    public static JSONObject recDataSnapshotToJSONObject(DataSnapshot dataSnapshot) {
        JSONObject node = new JSONObject();
        for (DataSnapshot record : dataSnapshot.getChildren()) {
            if (record.hasChildren()) {
                try {
                    // A JSONException here skips only this key after printing the stack trace; the
                    // remaining children are still added.
                    node.put(record.getKey(), recDataSnapshotToJSONObject(record));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    node.put(record.getKey(), record.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return node;
    }

    /**
     * Only the first call takes effect until destroyFirebaseXBridge clears s_activity; a second
     * activity passed in before then is ignored and analytics stays bound to the first.
     */
    public static void initFirebaseXBridge(Cocos2dxActivity activity) {
        if (s_activity == null) {
            s_activity = new WeakReference<Cocos2dxActivity>(activity);
            s_FirebaseAnalytics = FirebaseAnalytics.getInstance(s_activity.get());
        }
    }

    /**
     * Creates the auth listener without registering it; onActivityStart adds it later. It also
     * installs Remote Config defaults so lookups have values before any fetch.
     */
    public static void initFirebaseXBridgeApplication(Application application) {
        if (s_application == null) {
            s_application = new WeakReference<Application>(application);
            s_auth = FirebaseAuth.getInstance();
            // Runs on each auth state change. With a signed-in user it completes whichever flows
            // are pending: the anonymous sign-in handle gets {"uid":"<uid>"}, and the Facebook
            // link and sign-in handles each get OK. Each handle is zeroed so a later state change
            // cannot answer the same request twice. When no user is signed in, as after a
            // sign-out, it does nothing.
            s_authListener = new FirebaseAuth.AuthStateListener() {
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        long lAuthCallback;
                        if (FirebaseXBridge.s_lUserSignInOnServerCallback != 0) {
                            FirebaseXBridge.PerformOnCallbackJSONStringOnce(FirebaseXBridge.s_lUserSignInOnServerCallback, "{\"uid\":\"" + user.getUid() + "\"}");
                            FirebaseXBridge.s_lUserSignInOnServerCallback = 0;
                        }
                        if (FirebaseXBridge.s_lLinkWithFacebook != 0) {
                            // The handle is copied and the field cleared before posting, so the
                            // field is already zero by the time the GL thread runs the native
                            // callback.
                            lAuthCallback = FirebaseXBridge.s_lLinkWithFacebook;
                            FirebaseXBridge.s_lLinkWithFacebook = 0;
                            FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lAuthCallback, ErrorCodes.OK);
                        }
                        if (FirebaseXBridge.s_lSignInWithFacebook != 0) {
                            lAuthCallback = FirebaseXBridge.s_lSignInWithFacebook;
                            FirebaseXBridge.s_lSignInWithFacebook = 0;
                            FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lAuthCallback, ErrorCodes.OK);
                        }
                    }
                }
            };
            // Until remoteConfigFetch activates fetched values, remoteConfigGetString returns the
            // literal "?" for these two keys.
            Map<String, Object> remoteConfigDefault = new HashMap<String, Object>();
            remoteConfigDefault.put("resource_seed", "?");
            remoteConfigDefault.put("country_seed", "?");
            FirebaseRemoteConfig.getInstance().setDefaults(remoteConfigDefault);
        }
    }

    /**
     * Clears only the two weak references. Listeners, s_auth, s_FirebaseAnalytics and stored
     * handles stay as they are, and from here on the Perform helpers drop results. Both init
     * methods can run again afterwards.
     */
    public static void destroyFirebaseXBridge() {
        s_activity = null;
        s_application = null;
    }

    /**
     * Needs initFirebaseXBridgeApplication first, since it dereferences s_auth and adds
     * s_authListener; pair each call with onActivityStop so the listener is not added twice.
     */
    public static void onActivityStart() {
        s_auth.addAuthStateListener(s_authListener);
    }

    /**
     * Guards on the listener only, so a call before initFirebaseXBridgeApplication does nothing.
     */
    public static void onActivityStop() {
        if (s_authListener != null) {
            s_auth.removeAuthStateListener(s_authListener);
        }
    }

    /**
     * Reads FirebaseAuth.getInstance() directly instead of s_auth, so it works before
     * initFirebaseXBridgeApplication; the default instance is the same object either way.
     */
    public static boolean isUserSignedIn() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null;
    }

    /**
     * Returns an empty string when signed out, so native code can test for "" instead of handling
     * a null.
     */
    public static String getUserUID() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : "";
    }

    /**
     * signOut completes synchronously, so OK is posted right away; the auth listener then sees no
     * user and posts nothing.
     */
    public static void userLogout(long lCallback) {
        FirebaseAuth.getInstance().signOut();
        PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
    }

    /**
     * getToken(true) forces a refresh from the server instead of returning a cached token. It
     * needs a signed-in user and a live activity. The listener is tied to the activity, so if the
     * activity stops first the callback is never posted.
     */
    public static void userRefreshToken(final long lCallback) {
        FirebaseAuth.getInstance().getCurrentUser().getToken(true).addOnCompleteListener(s_activity.get(), new OnCompleteListener<GetTokenResult>() {
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_REFRESH_TOKEN_FAILED);
                }
            }
        });
    }

    /**
     * One-time read of users/{uid} for the signed-in user. An absent record reports
     * FIREBASE_QUERY_EMPTY, and a present one is converted to JSON. Calling this while signed out
     * throws before any request is made.
     */
    public static void userQuerySelf(final long lCallback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Deletes any public and private room slots left under the current uid, adjusts their live
     * counters, and releases the room listeners and handles; both calls need a signed-in user.
     */
    public static void userEstablished() {
        roomPublicCleaning();
        roomPrivateCleaning();
    }

    /**
     * .info/connected is a client-side boolean that flips as the Database connection comes and
     * goes. Each change posts OK to lCallbackCon when connected, or to lCallbackNotCon when not,
     * so which handle fires tells native the state. The listener is not stored, so nothing in this
     * class removes it, and each call registers another.
     */
    public static void establishPresence(final long lCallbackCon, final long lCallbackNotCon) {
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue(Boolean.class)) {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallbackCon, ErrorCodes.OK);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallbackNotCon, ErrorCodes.OK);
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Registers a server-side write. When this client's connection drops, the server stores its
     * own timestamp at users/{uid}/lastOnline. It needs a signed-in user.
     */
    public static void establishLastOnline() {
        FirebaseDatabase.getInstance().getReference().child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("lastOnline").onDisconnect().setValue(ServerValue.TIMESTAMP);
    }

    /**
     * .info/serverTimeOffset is the client's estimate of server clock minus local clock, in
     * milliseconds. Adding it to the local time gives estimated server time. Example: local
     * 1500000000000 with offset 250 gives 1.50000000025E12, and Double string form puts that
     * exponent notation into the JSON, which is still a valid JSON number. A cancelled read posts
     * nothing.
     */
    public static void establishGetServerTime(final long lCallback) {
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                double offset = dataSnapshot.getValue(Double.class);
                double estimatedServerTimeMs = System.currentTimeMillis() + offset;
                FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, "{\"time\":" + estimatedServerTimeMs + "}");
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Starts anonymous sign-in only when no user exists. Success is not posted here: the stored
     * handle is answered by the auth state listener with the new uid, so onActivityStart must have
     * registered that listener. A failed task clears the handle and posts the error here. If a
     * user is already signed in, the already-signed-in code is returned at once.
     */
    public static void userSignInOnServer(final long lCallback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            s_lUserSignInOnServerCallback = lCallback;
            s_auth.signInAnonymously().addOnCompleteListener(s_activity.get(), new OnCompleteListener<AuthResult>() {
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        FirebaseXBridge.s_lUserSignInOnServerCallback = 0;
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_SIGN_IN_ANONYMOUSLY_FAILED);
                    }
                }
            });
            return;
        }
        PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_ALREADY_SIGN_IN);
    }

    /**
     * Transaction on the global userCount node. Firebase can run doTransaction several times,
     * retrying against the server's current value, so the handler computes only from mutableData.
     * Example: 41 commits as 42 and posts {"userCount":42}.
     */
    public static void userIncreaseCountOnServer(final long lCallback) {
        FirebaseDatabase.getInstance().getReference().child("userCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An absent counter commits unchanged and is never created here. onComplete then
                // reads a null Long, and the posted text becomes {"userCount":null}.
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long userCount = mutableData.getValue(Long.class) + 1;
                mutableData.setValue(userCount);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_COUNT_INCREASE_FAILED);
                    return;
                }
                // Any non-error outcome reports the snapshot value; the committed flag is not
                // consulted.
                FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, "{\"userCount\":" + dataSnapshot.getValue(Long.class) + "}");
            }
        });
    }

    /**
     * Writes usersNick/{nick} = Firebase ID with setValue, replacing any earlier owner of that
     * nick; roomPrivateGetFirebaseID reads this mapping back.
     */
    public static void userCreateNickOnServer(final long lCallback, String sFirebaseID, String sNick) {
        FirebaseDatabase.getInstance().getReference().child("usersNick").child(sNick).setValue(sFirebaseID, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_CREATE_NICK_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * setValue replaces the whole users/{id} node, so any children other than "no" and an empty
     * "fbid" are removed.
     */
    public static void userCreateRecordOnServer(final long lCallback, String sFirebaseID, int nUserNum) {
        Map<String, Object> userRecord = new HashMap<String, Object>();
        userRecord.put("no", nUserNum);
        userRecord.put("fbid", "");
        FirebaseDatabase.getInstance().getReference().child("users").child(sFirebaseID).setValue(userRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_CREATE_RECORD_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * updateChildren merges at top level: only keys present in the JSON are written, and an
     * object-valued key replaces that whole child. Example: {"fbid":"x"} changes fbid and leaves
     * "no" alone, while {"stats":{"w":1}} overwrites all of stats.
     */
    public static void userUpdateRecordOnServer(final long lCallback, String sFirebaseID, String sUserRecord) {
        Map<String, Object> userRecord = null;
        try {
            userRecord = jsonToMap(new JSONObject(sUserRecord));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("users").child(sFirebaseID);
        ref.updateChildren(userRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_UPDATE_RECORD_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Needs a signed-in user. The stored public listener is removed before the slot is deleted, so
     * that deletion is not pushed to native as an empty event. The delete runs only if the slot
     * exists, and roomPublicCount is decremented only after the delete succeeds.
     */
    public static void roomPublicCleaning() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPublicSlot").child(user.getUid());
        if (s_roomPublicListener != null) {
            ref.removeEventListener(s_roomPublicListener);
            s_roomPublicListener = null;
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ref.setValue(null, new DatabaseReference.CompletionListener() {
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                FirebaseXBridge.roomPublicSlotCountDown();
                            }
                        }
                    });
                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The handle is released right away, not after the asynchronous delete, so native code can
        // drop it as soon as this method returns.
        if (s_roomPublicCallback != 0) {
            RemovePersistCallback(s_roomPublicCallback);
            s_roomPublicCallback = 0;
        }
    }

    /**
     * An absent counter reports 0. The stored Long is narrowed with intValue, so a count of 7
     * posts {"count":7}.
     */
    public static void roomPublicGetSlotCount(final long lCallback) {
        FirebaseDatabase.getInstance().getReference().child("roomPublicCount").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                int nCount = 0;
                if (dataSnapshot.exists()) {
                    nCount = dataSnapshot.getValue(Long.class).intValue();
                }
                FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, "{\"count\":" + nCount + "}");
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * An nCPMax of 9999 or more means no upper bound, so every slot is read unfiltered and nCPMin
     * is ignored. Otherwise slots are ordered by "cp" and limited to [nCPMin, nCPMax] inclusive.
     * Example: min 100, max 300 returns slots with cp from 100 to 300. A matched slot, whose cp
     * was removed, drops out of that range query but still appears in the unbounded read.
     */
    public static void roomPublicSlotSearch(final long lCallback, int nCPMin, int nCPMax) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPublicSlot");
        if (nCPMax >= 9999) {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                    } else {
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                    }
                }

                public void onCancelled(DatabaseError databaseError) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
                }
            });
            return;
        }
        // startAt/endAt with numbers skip children that have no "cp", because Database ordering
        // places missing values before all numbers.
        Query roomQuery = ref.orderByChild("cp").startAt(nCPMin).endAt(nCPMax);
        roomQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Claims a rival's public slot inside a transaction, so only one client can commit the claim.
     * A client that loses finds "cp" gone on retry and aborts. The slot owner learns of the match
     * through roomPublicSlotListen.
     */
    public static void roomPublicSlotMatch(final long lCallback, String sIDRival) {
        FirebaseDatabase.getInstance().getReference().child("roomPublicSlot/" + sIDRival).runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An absent slot commits with no change; onComplete then sees a committed but
                // empty snapshot and reports match failure.
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                if (!mutableData.hasChild("cp")) {
                    return Transaction.abort();
                }
                // The age check applies only when "created" exists. Example: created 1000000 and
                // server now 1030000 gives 30.0 s, so the claim aborts; at 1020000 the gap is 20.0
                // s and the claim proceeds.
                if (mutableData.hasChild("created")) {
                    long created = mutableData.child("created").getValue(Long.class);
                    // A slot created more than 26 seconds away from now is treated as stale
                    float fTimeDiff = (FirebaseXBridge.getServerCurrentMilliTime() - created) / 1000.0f;
                    if (Math.abs(fTimeDiff) > 26.0f) {
                        return Transaction.abort();
                    }
                }
                mutableData.child("rival").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                // Removing "cp" marks the slot as taken, makes later claims abort at the "cp"
                // check, and drops the slot from range searches.
                mutableData.child("cp").setValue(null);
                mutableData.child("matched").setValue(FirebaseXBridge.getServerCurrentMilliTime());
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PUBLIC_SLOT_MATCH_FAILED);
                } else if (!committed || (committed && !dataSnapshot.exists())) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PUBLIC_SLOT_MATCH_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * setValue replaces the slot with just {cp, created}, so an earlier rival or matched stamp is
     * cleared. Any stored listener is detached before the write so it does not see the rewrite.
     * roomPublicCount rises only after the write succeeds, and OK is posted after that.
     */
    public static void roomPublicSlotCreate(final long lCallback, String sFirebaseID, int nCP) {
        Map<String, Object> roomRecord = new HashMap<String, Object>();
        roomRecord.put("cp", nCP);
        roomRecord.put("created", getServerCurrentMilliTime());
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPublicSlot").child(sFirebaseID);
        if (s_roomPublicListener != null) {
            ref.removeEventListener(s_roomPublicListener);
            s_roomPublicListener = null;
        }
        ref.setValue(roomRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PUBLIC_SLOT_CREATE_FAILED);
                    return;
                }
                FirebaseXBridge.roomPublicSlotCountUp();
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
            }
        });
    }

    /**
     * Keeps one public slot listener and handle at a time, and the previous handle is released
     * before the new one is stored. addValueEventListener reports the current value first and then
     * every change. An absent slot posts FIREBASE_QUERY_EMPTY, and a present one posts its full
     * JSON, including "rival" and "matched" once someone claims it.
     */
    public static void roomPublicSlotListen(final long lCallback, String sFirebaseID) {
        if (s_roomPublicCallback != 0) {
            RemovePersistCallback(s_roomPublicCallback);
            s_roomPublicCallback = 0;
        }
        s_roomPublicCallback = lCallback;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPublicSlot").child(sFirebaseID);
        if (s_roomPublicListener != null) {
            ref.removeEventListener(s_roomPublicListener);
            s_roomPublicListener = null;
        }
        s_roomPublicListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringPersist(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        ref.addValueEventListener(s_roomPublicListener);
    }

    /**
     * Runs two independent transactions with empty completion handlers, so a failure is silent.
     * Each counter is incremented only when it already holds a value; an absent counter is left
     * absent. The raw cast works because the Database client returns whole numbers as Long.
     */
    public static void roomPublicSlotCountUp() {
        FirebaseDatabase.getInstance().getReference().child("roomPublicCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = (Long) mutableData.getValue() + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        // The all-time counter rises together with the live count, but roomPublicSlotCountDown
        // does not touch it, so it only grows.
        FirebaseDatabase.getInstance().getReference().child("roomPublicCountAllTime").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = (Long) mutableData.getValue() + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Decrements only the live roomPublicCount; it runs after a public slot is successfully
     * deleted in roomPublicCleaning.
     */
    public static void roomPublicSlotCountDown() {
        FirebaseDatabase.getInstance().getReference().child("roomPublicCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = (Long) mutableData.getValue() - 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Private-room version of roomPublicCleaning: it detaches the stored private listener, deletes
     * roomPrivateSlot/{uid} if present, decrements roomPrivateCount on success, and releases the
     * handle right away.
     */
    public static void roomPrivateCleaning() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPrivateSlot").child(user.getUid());
        if (s_roomPrivateListener != null) {
            ref.removeEventListener(s_roomPrivateListener);
            s_roomPrivateListener = null;
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ref.setValue(null, new DatabaseReference.CompletionListener() {
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                FirebaseXBridge.roomPrivateSlotCountDown();
                            }
                        }
                    });
                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        if (s_roomPrivateCallback != 0) {
            RemovePersistCallback(s_roomPrivateCallback);
            s_roomPrivateCallback = 0;
        }
    }

    /**
     * The private slot holds only "cp" and no "created" stamp, so roomPrivateSlotMatch applies no
     * age check. The listener is detached before the write, and the counters rise only after it
     * succeeds.
     */
    public static void roomPrivateSlotCreate(final long lCallback, String sFirebaseID, int nCP) {
        Map<String, Object> roomRecord = new HashMap<String, Object>();
        roomRecord.put("cp", nCP);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPrivateSlot").child(sFirebaseID);
        if (s_roomPrivateListener != null) {
            ref.removeEventListener(s_roomPrivateListener);
            s_roomPrivateListener = null;
        }
        ref.setValue(roomRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PRIVATE_SLOT_CREATE_FAILED);
                    return;
                }
                FirebaseXBridge.roomPrivateSlotCountUp();
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
            }
        });
    }

    /**
     * Same single-listener, single-handle rule as roomPublicSlotListen, applied to
     * roomPrivateSlot/{id}.
     */
    public static void roomPrivateSlotListen(final long lCallback, String sFirebaseID) {
        if (s_roomPrivateCallback != 0) {
            RemovePersistCallback(s_roomPrivateCallback);
            s_roomPrivateCallback = 0;
        }
        s_roomPrivateCallback = lCallback;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("roomPrivateSlot").child(sFirebaseID);
        if (s_roomPrivateListener != null) {
            ref.removeEventListener(s_roomPrivateListener);
            s_roomPrivateListener = null;
        }
        s_roomPrivateListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringPersist(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        ref.addValueEventListener(s_roomPrivateListener);
    }

    /**
     * Reverse lookup of the mapping written by userCreateNickOnServer. Example: usersNick/abc =
     * "uidX" posts {"FirebaseID":"uidX"}. An absent entry reports FIREBASE_QUERY_EMPTY.
     */
    public static void roomPrivateGetFirebaseID(final long lCallback, String sIDGame) {
        FirebaseDatabase.getInstance().getReference().child("usersNick").child(sIDGame).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, "{\"FirebaseID\":\"" + dataSnapshot.getValue(String.class) + "\"}");
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Returns the whole slot as JSON, for example {"cp":120}, or {"rival":"..."} once a claim has
     * removed cp; native code decides from the fields whether the room is still open.
     */
    public static void roomPrivateCheckAndGetCP(final long lCallback, String sFirebaseID) {
        FirebaseDatabase.getInstance().getReference().child("roomPrivateSlot").child(sFirebaseID).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Same one-winner claim as the public match. A slot without "cp" aborts, which reports 3204.
     */
    public static void roomPrivateSlotMatch(final long lCallback, String sFirebaseID) {
        FirebaseDatabase.getInstance().getReference().child("roomPrivateSlot/" + sFirebaseID).runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An absent slot commits unchanged, and onComplete turns that into a match
                // failure, the same as the public match.
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                // Unlike the public match there is no age check: a private slot is claimable for
                // as long as its "cp" exists.
                if (mutableData.hasChild("cp")) {
                    mutableData.child("rival").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    mutableData.child("cp").setValue(null);
                    return Transaction.success(mutableData);
                }
                return Transaction.abort();
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PRIVATE_SLOT_MATCH_FAILED);
                } else if (!committed || (committed && !dataSnapshot.exists())) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ROOM_PRIVATE_SLOT_MATCH_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Same two-counter increment as the public version, reading through getValue(Long.class);
     * absent counters stay absent, and completion is ignored.
     */
    public static void roomPrivateSlotCountUp() {
        FirebaseDatabase.getInstance().getReference().child("roomPrivateCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        FirebaseDatabase.getInstance().getReference().child("roomPrivateCountAllTime").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Decrements only the live private count; it runs after a successful delete in
     * roomPrivateCleaning.
     */
    public static void roomPrivateSlotCountDown() {
        FirebaseDatabase.getInstance().getReference().child("roomPrivateCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) - 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * The arena node key joins host and member IDs with no separator. Example: host "h1" and
     * member "m2" give arenaSlot/h1m2. A missing node still reports OK. Deleting an existing node
     * decrements arenaCount and then reports OK. A read or delete error reports the remove-failed
     * code.
     */
    public static void arenaCleaning(final long lCallback, String sHostID, String sMemberID) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("arenaSlot/" + sHostID + sMemberID);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ref.setValue(null, new DatabaseReference.CompletionListener() {
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                FirebaseXBridge.arenaSlotCountDown();
                                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                                return;
                            }
                            FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ARENA_SLOT_REMOVE_FAILED);
                        }
                    });
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ARENA_SLOT_REMOVE_FAILED);
            }
        });
    }

    /**
     * Writes the arena node in one multi-path updateChildren, which Firebase applies all at once.
     * gameParam gets cpAvg and created added, the host record gets host:true, and the member
     * record is replaced by {host:false}. Example: host "A", member "B" and cpAvg 150 write
     * arenaSlot/AB/gameParam, arenaSlot/AB/A and arenaSlot/AB/B. arenaCount rises only after the
     * update succeeds.
     */
    public static void arenaSlotHostCreate(final long lCallback, String sHostUID, String sMemberUID, String sGameParam, int nCPAvg, String sHostParam) {
        Map<String, Object> gameParam = null;
        try {
            gameParam = jsonToMap(new JSONObject(sGameParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both JSON strings must parse to objects; the returned maps are mutable, which is what
        // lets these extra keys be added.
        gameParam.put("cpAvg", nCPAvg);
        gameParam.put("created", getServerCurrentMilliTime());
        Map<String, Object> hostRecord = null;
        try {
            hostRecord = jsonToMap(new JSONObject(sHostParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hostRecord.put("host", true);
        Map<String, Object> memberRecord = new HashMap<String, Object>();
        memberRecord.put("host", false);
        Map<String, Object> childUpdates = new HashMap<String, Object>();
        childUpdates.put("/gameParam", gameParam);
        childUpdates.put("/" + sHostUID, hostRecord);
        childUpdates.put("/" + sMemberUID, memberRecord);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("arenaSlot/" + sHostUID + sMemberUID);
        ref.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ARENA_SLOT_CREATE_FAILED);
                    return;
                }
                FirebaseXBridge.arenaSlotCountUp();
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
            }
        });
        // Registered right away, whatever the update's outcome: if this client's connection drops,
        // the server sets walkout:true on the host node. arenaSlotListenTerminate cancels it.
        DatabaseReference refWalkout = ref.child(sHostUID);
        Map<String, Object> recWalkout = new HashMap<String, Object>();
        recWalkout.put("walkout", true);
        refWalkout.onDisconnect().updateChildren(recWalkout);
    }

    /**
     * One-time read of the whole arena node (gameParam plus both user records), returned as JSON
     * or FIREBASE_QUERY_EMPTY.
     */
    public static void arenaSlotMemberReadArenaParam(final long lCallback, String sHostUID, String sMemberUID) {
        FirebaseDatabase.getInstance().getReference().child("arenaSlot/" + sHostUID + sMemberUID).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Merges the member's JSON plus a start time into the member node. The start time is server
     * now plus the native sync delay, and the same value goes back to native so it can be
     * scheduled. Example: now 5000 and delay 3000 write start 8000 and post {"start":8000}. It
     * also registers a walkout-on-disconnect for the member node.
     */
    public static void arenaSlotMemberInformReady(final long lCallback, String sHostUID, String sMemberUID, String sMemberParam) {
        String sPath = "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(sPath);
        Map<String, Object> memberRecord = null;
        try {
            memberRecord = jsonToMap(new JSONObject(sMemberParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final long startTime = getServerCurrentMilliTime() + getMultiplayerStartGameSyncMilliTime();
        memberRecord.put("start", startTime);
        ref.updateChildren(memberRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_ARENA_SLOT_MEMBER_READY_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, "{\"start\":" + startTime + "}");
                }
            }
        });
        Map<String, Object> recWalkout = new HashMap<String, Object>();
        recWalkout.put("walkout", true);
        ref.onDisconnect().updateChildren(recWalkout);
    }

    /**
     * Listens on the host's node when bHost is true and on the member's node otherwise.
     * onChildAdded fires once for each existing child when attached and then for each new child.
     * Changes, removals and cancellation post nothing.
     */
    public static void arenaSlotListenUser(final long lCallback, String sHostUID, String sMemberUID, boolean bHost) {
        if (s_arenaSlotUserCallback != 0) {
            RemovePersistCallback(s_arenaSlotUserCallback);
            s_arenaSlotUserCallback = 0;
        }
        s_arenaSlotUserCallback = lCallback;
        String sPath = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(sPath);
        if (s_arenaSlotUserListener != null) {
            ref.removeEventListener(s_arenaSlotUserListener);
            s_arenaSlotUserListener = null;
        }
        s_arenaSlotUserListener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.exists()) {
                    // Each child goes out as a one-key object whose value is the child's string
                    // form. Example: walkout true posts {"walkout":"true"}, and a nested child is
                    // stringified as a whole.
                    FirebaseXBridge.PerformOnCallbackJSONStringPersist(lCallback, "{\"" + dataSnapshot.getKey() + "\":\"" + dataSnapshot.getValue() + "\"}");
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.addChildEventListener(s_arenaSlotUserListener);
    }

    /**
     * Same path rule as arenaSlotListenUser, one level down at cmdList, with its own single
     * listener and handle. Each new command key posts one {"key":"value"} message.
     */
    public static void arenaSlotListenCmdList(final long lCallback, String sHostUID, String sMemberUID, boolean bHost) {
        if (s_arenaSlotCmdListCallback != 0) {
            RemovePersistCallback(s_arenaSlotCmdListCallback);
            s_arenaSlotCmdListCallback = 0;
        }
        s_arenaSlotCmdListCallback = lCallback;
        String sPath = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID + "/cmdList" : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID + "/cmdList";
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(sPath);
        if (s_arenaSlotCmdListListener != null) {
            ref.removeEventListener(s_arenaSlotCmdListListener);
            s_arenaSlotCmdListListener = null;
        }
        s_arenaSlotCmdListListener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.exists()) {
                    FirebaseXBridge.PerformOnCallbackJSONStringPersist(lCallback, "{\"" + dataSnapshot.getKey() + "\":\"" + dataSnapshot.getValue() + "\"}");
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodePersist(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                }
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };
        ref.addChildEventListener(s_arenaSlotCmdListListener);
    }

    /**
     * Rebuilds the same bHost-selected paths used by the two listen methods, so the stored
     * listeners are removed from the references they were added to. It releases both handles and
     * then cancels the pending walkout write on that user node.
     */
    public static void arenaSlotListenTerminate(String sHostUID, String sMemberUID, boolean bHost) {
        String sPathUser = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID;
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReference().child(sPathUser);
        if (s_arenaSlotUserListener != null) {
            refUser.removeEventListener(s_arenaSlotUserListener);
            s_arenaSlotUserListener = null;
        }
        if (s_arenaSlotUserCallback != 0) {
            RemovePersistCallback(s_arenaSlotUserCallback);
            s_arenaSlotUserCallback = 0;
        }
        String sPathCmdList = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID + "/cmdList" : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID + "/cmdList";
        DatabaseReference refCmdList = FirebaseDatabase.getInstance().getReference().child(sPathCmdList);
        if (s_arenaSlotCmdListListener != null) {
            refCmdList.removeEventListener(s_arenaSlotCmdListListener);
            s_arenaSlotCmdListListener = null;
        }
        if (s_arenaSlotCmdListCallback != 0) {
            RemovePersistCallback(s_arenaSlotCmdListCallback);
            s_arenaSlotCmdListCallback = 0;
        }
        String sPathWalkout = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID;
        DatabaseReference refWalkout = FirebaseDatabase.getInstance().getReference().child(sPathWalkout);
        // Cancels the onDisconnect write registered at this location by arenaSlotHostCreate or
        // arenaSlotMemberInformReady, so a normal exit is not recorded as a walkout.
        refWalkout.onDisconnect().cancel();
    }

    /**
     * Merges the JSON's keys into the bHost-selected cmdList with no completion handler. Each new
     * key reaches a cmdList listener on that path as one onChildAdded, but rewriting an existing
     * key fires only onChildChanged, which the listener ignores.
     */
    public static void arenaSendCmdList(String sHostUID, String sMemberUID, boolean bHost, String sCmd) {
        String sPath = bHost ? "arenaSlot/" + sHostUID + sMemberUID + "/" + sHostUID + "/cmdList" : "arenaSlot/" + sHostUID + sMemberUID + "/" + sMemberUID + "/cmdList";
        Map<String, Object> cmdNode = null;
        try {
            cmdNode = jsonToMap(new JSONObject(sCmd));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(sPath);
        ref.updateChildren(cmdNode);
    }

    /**
     * Same one-time full-node read as arenaSlotMemberReadArenaParam, with a null check done
     * through exists().
     */
    public static void arenaSlotGetJSON(final long lCallback, String sHostUID, String sMemberUID) {
        FirebaseDatabase.getInstance().getReference().child("arenaSlot/" + sHostUID + sMemberUID).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Raises the live and all-time arena counters in separate transactions; absent counters stay
     * absent, and completion results are ignored.
     */
    public static void arenaSlotCountUp() {
        FirebaseDatabase.getInstance().getReference().child("arenaCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        FirebaseDatabase.getInstance().getReference().child("arenaCountAllTime").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) + 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Decrements only arenaCount, after arenaCleaning deletes an arena node.
     */
    public static void arenaSlotCountDown() {
        FirebaseDatabase.getInstance().getReference().child("arenaCount").runTransaction(new Transaction.Handler() {
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Long count = mutableData.getValue(Long.class) - 1;
                mutableData.setValue(count);
                return Transaction.success(mutableData);
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * setValue replaces the user's whole entry under leaderboardAll/{uid}, so there is one entry
     * per user. ServerValue.TIMESTAMP is a placeholder the server replaces with its own clock when
     * the write lands.
     */
    public static void leaderboardPokeAll(final long lCallback, String sFirebaseUID, int nWinStreak, int nCP, String sName, int nAvatar, int nLevel, String sFBID, String sCountry, String sReplay) {
        HashMap<String, Object> leaderboardRecord = new HashMap<String, Object>();
        leaderboardRecord.put("winStreak", nWinStreak);
        leaderboardRecord.put("cp", nCP);
        leaderboardRecord.put("name", sName);
        leaderboardRecord.put("avatar", nAvatar);
        leaderboardRecord.put("level", nLevel);
        leaderboardRecord.put("fbid", sFBID);
        leaderboardRecord.put("country", sCountry);
        leaderboardRecord.put("replay", sReplay);
        leaderboardRecord.put("timeStamp", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference().child("leaderboardAll/" + sFirebaseUID).setValue(leaderboardRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_LEADERBOARD_POKE_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Same record as leaderboardPokeAll, stored under leaderboardWeek/{weekID}/{uid} so each week
     * keeps its own entries.
     */
    public static void leaderboardPokeWeek(final long lCallback, int nWeekID, String sFirebaseUID, int nWinStreak, int nCP, String sName, int nAvatar, int nLevel, String sFBID, String sCountry, String sReplay) {
        HashMap<String, Object> leaderboardRecord = new HashMap<String, Object>();
        leaderboardRecord.put("winStreak", nWinStreak);
        leaderboardRecord.put("cp", nCP);
        leaderboardRecord.put("name", sName);
        leaderboardRecord.put("avatar", nAvatar);
        leaderboardRecord.put("level", nLevel);
        leaderboardRecord.put("fbid", sFBID);
        leaderboardRecord.put("country", sCountry);
        leaderboardRecord.put("replay", sReplay);
        leaderboardRecord.put("timeStamp", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference().child("leaderboardWeek/" + nWeekID + "/" + sFirebaseUID).setValue(leaderboardRecord, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_LEADERBOARD_POKE_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Setting the entry to null deletes it; deleting an entry that does not exist still completes
     * without error and reports OK.
     */
    public static void leaderboardDeleteAll(final long lCallback, String sFirebaseUID) {
        FirebaseDatabase.getInstance().getReference().child("leaderboardAll/" + sFirebaseUID).setValue(null, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_LEADERBOARD_DELETE_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Deletes one user's entry from one week only; other weeks and leaderboardAll are unaffected.
     */
    public static void leaderboardDeleteWeek(final long lCallback, int nWeekID, String sFirebaseUID) {
        FirebaseDatabase.getInstance().getReference().child("leaderboardWeek/" + nWeekID + "/" + sFirebaseUID).setValue(null, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_LEADERBOARD_DELETE_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Orders entries by winStreak and keeps the last nCount, which are the highest streaks.
     * Example: with 25 entries and nCount 10, the top 10 come back. The reply is a JSON object
     * keyed by uid, and object keys carry no rank, so native code has to sort by winStreak itself.
     */
    public static void leaderboardQueryAll(final long lCallback, int nCount) {
        Query leaderboardQuery = FirebaseDatabase.getInstance().getReference().child("leaderboardAll").orderByChild("winStreak").limitToLast(nCount);
        leaderboardQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Same top-N query restricted to one week's entries.
     */
    public static void leaderboardQueryWeek(final long lCallback, int nWeekID, int nCount) {
        Query leaderboardQuery = FirebaseDatabase.getInstance().getReference().child("leaderboardWeek/" + nWeekID).orderByChild("winStreak").limitToLast(nCount);
        leaderboardQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Needs a signed-in user and a live activity. Success is not posted here: the handle is left
     * for the auth state listener, which posts OK the next time it runs with a user. Failures are
     * sorted by exception type.
     */
    public static void linkWithFacebook(final long lCallback, String sToken) {
        s_lLinkWithFacebook = lCallback;
        s_auth.getCurrentUser().linkWithCredential(FacebookAuthProvider.getCredential(sToken)).addOnCompleteListener(s_activity.get(), new OnCompleteListener<AuthResult>() {
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    try {
                        // Rethrowing the task's exception lets the catch clauses select the error
                        // code by type. The collision exception is a subclass of
                        // FirebaseException, so it must be caught first, since Java rejects a
                        // subclass catch placed after its superclass.
                        throw task.getException();
                    } catch (FirebaseAuthUserCollisionException e) {
                        FirebaseXBridge.s_lLinkWithFacebook = 0;
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_CREDENTIAL_ALREADY_ASSOCIATED_WITH_OTHER_FIREBASE_USER);
                    } catch (FirebaseException e) {
                        FirebaseXBridge.s_lLinkWithFacebook = 0;
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_ALREADY_LINKED_WITH_FACEBOOK);
                    } catch (Exception e) {
                        FirebaseXBridge.s_lLinkWithFacebook = 0;
                        Log.e(FirebaseXBridge.TAG, "linkWithFacebook", task.getException());
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_SIGNIN_WITH_FACEBOOK_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Like linkWithFacebook, success is left to the auth state listener, which fires once the
     * credential signs the user in. Any failure clears the handle, is logged at verbose level, and
     * posts one error code.
     */
    public static void signInWithFacebook(final long lCallback, String sToken) {
        s_lSignInWithFacebook = lCallback;
        s_auth.signInWithCredential(FacebookAuthProvider.getCredential(sToken)).addOnCompleteListener(s_activity.get(), new OnCompleteListener<AuthResult>() {
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    try {
                        throw task.getException();
                    } catch (Exception e) {
                        FirebaseXBridge.s_lSignInWithFacebook = 0;
                        Log.v(FirebaseXBridge.TAG, "signInWithFacebook", task.getException());
                        FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_USER_SIGNIN_WITH_FACEBOOK_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Uploads the native save file to users/{uid}/data1.bin in the bucket named by the literal
     * URL, so it needs a signed-in user. These listeners are not tied to the activity, but the
     * Perform helpers still need s_activity set to post the result.
     */
    public static void saveDataUpload(final long lCallback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://example-project.example").child("users").child(user.getUid()).child("data1.bin");
        Uri file = Uri.fromFile(new File(getSaveDataFullPath()));
        storageRef.putFile(file).addOnFailureListener(new OnFailureListener() {
            public void onFailure(@NonNull Exception exception) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_SAVE_DATA_UPLOAD_FAILED);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
            }
        });
    }

    /**
     * getFile writes the downloaded object to the local save path, replacing that file's contents;
     * it uses the same storage path as the upload.
     */
    public static void saveDataDownload(final long lCallback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://example-project.example").child("users").child(user.getUid()).child("data1.bin");
        File saveData = new File(getSaveDataFullPath());
        storageRef.getFile(saveData).addOnFailureListener(new OnFailureListener() {
            public void onFailure(@NonNull Exception exception) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_SAVE_DATA_DOWNLOAD_FAILED);
            }
        }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
            }
        });
    }

    /**
     * After a successful fetch, activateFetched makes the new values visible to
     * remoteConfigGetString and remoteConfigGetInteger; until then they return defaults or earlier
     * activated values. The listener is tied to the activity.
     */
    public static void remoteConfigFetch(final long lCallback) {
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(s_activity.get(), new OnCompleteListener<Void>() {
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseRemoteConfig.getInstance().activateFetched();
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                    return;
                }
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_REMOTE_CONFIG_FETCH_FAILED);
            }
        });
    }

    /**
     * Before activation the two seeded keys return "?", and a key with neither a default nor a
     * fetched value returns the library's empty-string default.
     */
    public static String remoteConfigGetString(String sKey) {
        return FirebaseRemoteConfig.getInstance().getString(sKey);
    }

    /**
     * Returns the library's long default of 0 for a key with no value, or when the stored value
     * does not parse as a number.
     */
    public static long remoteConfigGetInteger(String sKey) {
        return FirebaseRemoteConfig.getInstance().getLong(sKey);
    }

    /**
     * One-time read of usersRefund/{nick}, returned as JSON. Because of how the converter works,
     * an entry that is a single value and not an object posts "{}".
     */
    public static void refundCheck(final long lCallback, String sNick) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("usersRefund").child(sNick);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_EMPTY);
                } else {
                    FirebaseXBridge.PerformOnCallbackJSONStringOnce(lCallback, FirebaseXBridge.dataSnapshotToJSONObject(dataSnapshot).toString());
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_QUERY_ERROR);
            }
        });
    }

    /**
     * Deletes the refund entry without checking it first; deleting a missing entry still reports
     * OK.
     */
    public static void refundClaim(final long lCallback, String sNick) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("usersRefund").child(sNick);
        ref.setValue(null, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.FIREBASE_REFUND_CLAIM_FAILED);
                } else {
                    FirebaseXBridge.PerformOnCallbackErrorCodeOnce(lCallback, ErrorCodes.OK);
                }
            }
        });
    }

    /**
     * Logs an event with exactly one string parameter; it needs initFirebaseXBridge to have
     * created s_FirebaseAnalytics.
     */
    public static void analyticsLogEvent(String sEvent, String sParam, String sValue) {
        Bundle bundle = new Bundle();
        bundle.putString(sParam, sValue);
        s_FirebaseAnalytics.logEvent(sEvent, bundle);
    }

    /**
     * Sets one user property on the analytics instance created in initFirebaseXBridge.
     */
    public static void analyticsSetUserProperty(String sKey, String sValue) {
        s_FirebaseAnalytics.setUserProperty(sKey, sValue);
    }

    /**
     * Overwrites the fixed top-level node with the same three literal fields on every call; there
     * is no completion handler.
     */
    public static void testz1() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("uid", "012345");
        result.put("nomor", 123);
        result.put("title", "ganteng");
        FirebaseDatabase.getInstance().getReference().child("coba1").setValue(result);
    }

    /**
     * Same fixed three-field write as testz1, but to a second top-level node.
     */
    public static void testz2() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("uid", "012345");
        result.put("nomor", 123);
        result.put("title", "ganteng");
        FirebaseDatabase.getInstance().getReference().child("coba2").setValue(result);
    }
}
