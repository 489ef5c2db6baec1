/*
 * Exercises FirebaseXBridge together with Firebase Auth, Database and Analytics. Every bridge call
 * takes a handle first and answers the native side through NativeGame.calls as Name(handle,
 * payload). answers and answer pick out one handle's payloads, and read looks at the database
 * directly. Setup wipes the database and signs in under handle 1000, so each test starts signed in
 * with its uid stored. Tests issue several calls and then assert, because answers waits for
 * pending work first.
 */
package com.vellano.FirebaseX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.game.NativeGame;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Persist handles are not reused across tests: the native side drops a removed one for good. */
public class FirebaseXBridgeTest extends AppTestBase {
    /**
     * Splits a recorded call such as LoginCallback(7, 200) into its name, handle 7 and payload
     * 200. A call with no payload, such as RemovePersistCallback(20), leaves group 3 null.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\((\\d+)(?:, (.*))?\\)");
    private String uid;

    @Before
    public void emptyServerAndSignedIn() {
        // Signing out, going online and wiping the root give each test an empty database and a
        // newly signed-in user, whatever an earlier test left behind.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().goOnline();
        db("").setValue(null);
        idle();
        // Cleared after idle so only the sign-in below is recorded; answer(1000) then finds
        // exactly that one.
        NativeGame.calls.clear();
        FirebaseXBridge.userSignInOnServer(1000);
        idle();
        uid = FirebaseXBridge.getUserUID();
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand the snapshot out. It stays null if
        // the listener has not fired by the time idle returns.
        DataSnapshot[] read = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return read[0];
    }

    /** What the native side got through the handle so far, in order: codes, JSON, or RemovePersistCallback. */
    private static List<String> answers(long handle) {
        // Waits first so that answers to calls just made are recorded; the array copy keeps the
        // loop apart from any calls added meanwhile.
        idle();
        List<String> answers = new ArrayList<String>();
        for (String call : NativeGame.calls.toArray(new String[0])) {
            Matcher m = CALL.matcher(call);
            if (m.matches() && m.group(2).equals(String.valueOf(handle))) {
                // A call with a payload contributes the payload, and one without contributes its
                // name: RemovePersistCallback(20) yields the string RemovePersistCallback for
                // handle 20.
                answers.add(m.group(3) != null ? m.group(3) : m.group(1));
            }
        }
        return answers;
    }

    private static String answer(long handle) {
        List<String> answers = answers(handle);
        // Fails with the full list when the handle got no answer or more than one.
        assertEquals("answers to " + handle + ": " + answers, 1, answers.size());
        return answers.get(0);
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void signInAnswersTheUidThroughTheAuthListener() {
        assertEquals("{\"uid\":\"" + uid + "\"}", answer(1000));
        assertEquals(28, uid.length());
        assertTrue(FirebaseXBridge.isUserSignedIn());
        // Signing in while already signed in answers 3002; refreshing the token answers 200.
        FirebaseXBridge.userSignInOnServer(1);
        FirebaseXBridge.userRefreshToken(2);
        assertEquals("3002", answer(1));
        assertEquals("200", answer(2));
        FirebaseXBridge.userLogout(3);
        assertEquals("200", answer(3));
        assertFalse(FirebaseXBridge.isUserSignedIn());
        assertEquals("", FirebaseXBridge.getUserUID());

        // A sign-in that ends while the activity is stopped is answered when it starts again.
        app.pause().stop();
        // With the activity stopped, the sign-in gets no answer yet. It arrives once the activity
        // restarts, carrying the new uid.
        FirebaseXBridge.userSignInOnServer(5);
        assertEquals(Arrays.asList(), answers(5));
        app.restart().resume();
        assertEquals("{\"uid\":\"" + FirebaseXBridge.getUserUID() + "\"}", answer(5));
    }

    @Test
    public void userRecordNickAndCount() {
        // The user record does not exist yet, so querySelf answers 3101. With no userCount node,
        // the counter answers null; once userCount is 41, the increase answers 42.
        FirebaseXBridge.userQuerySelf(1);
        FirebaseXBridge.userIncreaseCountOnServer(2);
        assertEquals("3101", answer(1));
        assertEquals("{\"userCount\":null}", answer(2));
        db("userCount").setValue(41);
        FirebaseXBridge.userIncreaseCountOnServer(3);
        FirebaseXBridge.userCreateRecordOnServer(4, uid, 7);
        FirebaseXBridge.userCreateNickOnServer(5, uid, "BOB12");
        assertEquals("{\"userCount\":42}", answer(3));
        assertEquals("200", answer(4));
        assertEquals("200", answer(5));

        // Keys with a slash are paths: stats/wins lands as a nested stats object, next to the fbid
        // given here and the no field set by create.
        FirebaseXBridge.userUpdateRecordOnServer(6, uid, "{\"fbid\":\"55\",\"stats/wins\":3}");
        FirebaseXBridge.userQuerySelf(7);
        // BOB12 was created for uid above and maps back to it; an unknown nick answers 3101.
        FirebaseXBridge.roomPrivateGetFirebaseID(8, "BOB12");
        FirebaseXBridge.roomPrivateGetFirebaseID(9, "NOBODY");
        assertEquals("200", answer(6));
        assertEquals("{\"fbid\":\"55\",\"no\":7,\"stats\":{\"wins\":3}}", answer(7));
        assertEquals("{\"FirebaseID\":\"" + uid + "\"}", answer(8));
        assertEquals("3101", answer(9));
    }

    @Test
    public void presenceLastOnlineAndServerTime() {
        long before = System.currentTimeMillis();
        // Presence answers handle 10 at once; handle 11 stays silent until the connection drops.
        FirebaseXBridge.establishPresence(10, 11);
        FirebaseXBridge.establishLastOnline();
        FirebaseXBridge.establishGetServerTime(12);
        assertEquals(Arrays.asList("200"), answers(10));
        assertEquals(Arrays.asList(), answers(11));
        // The server time is cut out of the time JSON and must fall between the test's start and
        // now.
        double time = Double.parseDouble(answer(12).replaceAll("\\{\"time\":(.*)\\}", "$1"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // lastOnline is written only when the connection goes, so it is absent while online.
        assertNull(read("users/" + uid + "/lastOnline").getValue());

        FirebaseDatabase.getInstance().goOffline();
        assertEquals(Arrays.asList("200"), answers(11));
        assertTrue(read("users/" + uid + "/lastOnline").getValue(Long.class) >= before);
    }

    @Test
    public void publicRoomCreateCountSearchListenAndClean() {
        db("roomPublicCount").setValue(0);
        db("roomPublicCountAllTime").setValue(5);
        // Creating a public slot with cp 150 raises roomPublicCount from 0 to 1 and
        // roomPublicCountAllTime from 5 to 6.
        FirebaseXBridge.roomPublicSlotCreate(1, uid, 150);
        assertEquals("200", answer(1));
        FirebaseXBridge.roomPublicSlotListen(20, uid);
        FirebaseXBridge.roomPublicGetSlotCount(2);
        // Searches take a cp range. 150 to 300 includes the slot's 150, 151 to 300 does not and
        // answers 3101, and 0 to 9999 finds it again.
        FirebaseXBridge.roomPublicSlotSearch(3, 150, 300);
        FirebaseXBridge.roomPublicSlotSearch(4, 151, 300);
        FirebaseXBridge.roomPublicSlotSearch(5, 0, 9999);
        // The listener's first answer is the slot as stored, including the created time the bridge
        // wrote.
        String slot = "{\"cp\":150,\"created\":" + read("roomPublicSlot/" + uid + "/created").getValue() + "}";
        assertEquals(slot, answer(20));
        assertEquals("{\"count\":1}", answer(2));
        assertEquals("{\"" + uid + "\":" + slot + "}", answer(3));
        assertEquals("3101", answer(4));
        assertEquals("{\"" + uid + "\":" + slot + "}", answer(5));
        assertEquals(6L, read("roomPublicCountAllTime").getValue());

        db("roomPublicSlot/" + uid + "/rival").setValue("RIVAL");
        // A rival written to the slot reaches the listener as a second answer carrying the extra
        // field.
        assertEquals(slot.replace("}", ",\"rival\":\"RIVAL\"}"), answers(20).get(1));
        FirebaseXBridge.roomPublicCleaning();
        // Cleaning ends the listener with RemovePersistCallback, removes every public slot and
        // sets the count back to 0.
        assertEquals(Arrays.asList("RemovePersistCallback"), answers(20).subList(2, 3));
        assertFalse(read("roomPublicSlot").exists());
        assertEquals(0L, read("roomPublicCount").getValue());
    }

    @Test
    public void publicMatchHasOneWinnerAndRefusesStaleSlots() {
        long now = System.currentTimeMillis();
        db("roomPublicSlot/RIVAL").setValue(Map.of("cp", 120, "created", now));
        // OLD was created 27000 ms before now and AHEAD 27500 ms after it; both are refused with
        // 3202, as is a slot that does not exist.
        db("roomPublicSlot/OLD").setValue(Map.of("cp", 120, "created", now - 27000));
        db("roomPublicSlot/AHEAD").setValue(Map.of("cp", 120, "created", now + 27500));
        FirebaseXBridge.roomPublicSlotMatch(1, "RIVAL");
        // Only the first of two matches on RIVAL wins; the second answers 3202.
        FirebaseXBridge.roomPublicSlotMatch(2, "RIVAL");
        FirebaseXBridge.roomPublicSlotMatch(3, "OLD");
        FirebaseXBridge.roomPublicSlotMatch(4, "AHEAD");
        FirebaseXBridge.roomPublicSlotMatch(5, "GONE");
        assertEquals(Arrays.asList("200", "3202", "3202", "3202", "3202"),
                Arrays.asList(answer(1), answer(2), answer(3), answer(4), answer(5)));
        Map<?, ?> matched = (Map<?, ?>) read("roomPublicSlot/RIVAL").getValue();
        assertEquals(uid, matched.get("rival"));
        // A won match replaces cp with rival, set to the matcher's uid, and a matched time;
        // refused slots keep their cp.
        assertFalse(matched.containsKey("cp"));
        assertTrue((Long) matched.get("matched") >= now);
        assertEquals(120L, read("roomPublicSlot/OLD/cp").getValue());
    }

    @Test
    public void privateRoomCreateListenCheckMatchAndClean() {
        db("roomPrivateCount").setValue(3);
        // Creating a private slot raises roomPrivateCount from 3 to 4.
        FirebaseXBridge.roomPrivateSlotCreate(1, uid, 200);
        FirebaseXBridge.roomPrivateSlotListen(30, uid);
        FirebaseXBridge.roomPrivateCheckAndGetCP(2, uid);
        // Checking a slot that does not exist answers 3101.
        FirebaseXBridge.roomPrivateCheckAndGetCP(3, "FRIEND");
        assertEquals("200", answer(1));
        assertEquals("{\"cp\":200}", answer(30));
        assertEquals("{\"cp\":200}", answer(2));
        assertEquals("3101", answer(3));
        assertEquals(4L, read("roomPrivateCount").getValue());

        db("roomPrivateSlot/FRIEND/cp").setValue(90);
        FirebaseXBridge.roomPrivateSlotMatch(4, "FRIEND");
        // The second match on the same private slot answers 3204. The slot ends up holding only
        // the first matcher as rival, and its cp is gone.
        FirebaseXBridge.roomPrivateSlotMatch(5, "FRIEND");
        assertEquals("200", answer(4));
        assertEquals("3204", answer(5));
        assertEquals(Map.of("rival", uid), read("roomPrivateSlot/FRIEND").getValue());
        FirebaseXBridge.roomPrivateCleaning();
        // Cleaning closes listener 30, removes this user's slot and brings the count back to 3.
        assertEquals("RemovePersistCallback", answers(30).get(1));
        assertFalse(read("roomPrivateSlot/" + uid).exists());
        assertEquals(3L, read("roomPrivateCount").getValue());
    }

    @Test
    public void userEstablishedCleansBothSlots() {
        FirebaseXBridge.roomPublicSlotCreate(1, uid, 1);
        FirebaseXBridge.roomPrivateSlotCreate(2, uid, 2);
        FirebaseXBridge.roomPublicSlotListen(40, uid);
        FirebaseXBridge.roomPrivateSlotListen(41, uid);
        // Waits until both listeners have their first answer, so that the RemovePersistCallback
        // sent by userEstablished is the second.
        idle();
        FirebaseXBridge.userEstablished();
        assertEquals("RemovePersistCallback", answers(40).get(1));
        assertEquals("RemovePersistCallback", answers(41).get(1));
        assertFalse(read("roomPublicSlot").exists() || read("roomPrivateSlot").exists());
    }

    @Test
    public void arenaHostMemberCommandsAndCleaning() throws Exception {
        db("arenaCount").setValue(0);
        // The arena slot's key is the host uid followed by M.
        String slot = "arenaSlot/" + uid + "M";
        // The cpAvg of 9 in the JSON is replaced by the separate 150 argument, as gameParam shows
        // below.
        FirebaseXBridge.arenaSlotHostCreate(1, uid, "M", "{\"mode\":2,\"cpAvg\":9}", 150, "{\"nick\":\"A\"}");
        assertEquals("200", answer(1));
        FirebaseXBridge.arenaSlotMemberInformReady(2, uid, "M", "{\"nick\":\"B\"}");
        FirebaseXBridge.arenaSlotMemberReadArenaParam(3, uid, "M");
        // The start time returned by informReady lies about 3000 ms after the arena's created
        // time, within 1000 ms.
        long start = new JSONObject(answer(2)).getLong("start");
        JSONObject arena = new JSONObject(answer(3));
        assertEquals("{\"host\":false,\"nick\":\"B\",\"start\":" + start + "}", arena.getJSONObject("M").toString());
        assertEquals("{\"host\":true,\"nick\":\"A\"}", arena.getJSONObject(uid).toString());
        JSONObject gameParam = arena.getJSONObject("gameParam");
        assertEquals(start, gameParam.getLong("created") + 3000, 1000);
        assertEquals("{\"cpAvg\":150,\"mode\":2}", gameParam.toString().replaceAll(",\"created\":\\d+", ""));
        assertEquals(1L, read("arenaCount").getValue());

        FirebaseXBridge.arenaSlotListenUser(50, uid, "M", true);
        FirebaseXBridge.arenaSlotListenCmdList(51, uid, "M", false);
        FirebaseXBridge.arenaSendCmdList(uid, "M", false, "{\"1\":\"move\"}");
        assertEquals(Arrays.asList("{\"host\":\"true\"}", "{\"nick\":\"A\"}"), answers(50));
        assertEquals(Arrays.asList("{\"1\":\"move\"}"), answers(51));
        FirebaseXBridge.arenaSlotListenTerminate(uid, "M", false);
        // After terminate, the second command is stored but not delivered: listener 51 ends with
        // RemovePersistCallback, and 50 gets it as its third answer.
        FirebaseXBridge.arenaSendCmdList(uid, "M", false, "{\"2\":\"jump\"}");
        FirebaseXBridge.arenaSlotGetJSON(4, uid, "M");
        assertEquals(Arrays.asList("{\"1\":\"move\"}", "RemovePersistCallback"), answers(51));
        assertEquals("RemovePersistCallback", answers(50).get(2));
        assertEquals("{\"1\":\"move\",\"2\":\"jump\"}", new JSONObject(answer(4)).getJSONObject("M").getJSONObject("cmdList").toString());

        // The connection drops: terminate (as member) took back the member's own walkout, not the host's.
        FirebaseDatabase.getInstance().goOffline();
        assertFalse(read(slot + "/M/walkout").exists());
        assertEquals(true, read(slot + "/" + uid + "/walkout").getValue());
        FirebaseXBridge.arenaCleaning(5, uid, "M");
        assertEquals("200", answer(5));
        // Cleaning twice answers 200 both times; afterwards the slot answers 3101 and arenaCount
        // is back to 0.
        FirebaseXBridge.arenaCleaning(6, uid, "M");
        FirebaseXBridge.arenaSlotGetJSON(7, uid, "M");
        assertEquals("200", answer(6));
        assertEquals("3101", answer(7));
        assertEquals(0L, read("arenaCount").getValue());
    }

    @Test
    public void leaderboardsKeepTheTopWinStreaks() throws Exception {
        int[] streaks = {5, 12, 9, 1};
        for (int i = 0; i < streaks.length; i++) {
            // Streaks 5, 12, 9 and 1 go to u0 through u3; all other fields are the same.
            FirebaseXBridge.leaderboardPokeAll(1 + i, "u" + i, streaks[i], 100, "N", 2, 3, "", "ID", "r");
            assertEquals("200", answer(1 + i));
        }
        FirebaseXBridge.leaderboardQueryAll(5, 3);
        JSONObject top = new JSONObject(answer(5));
        // The top 3 by streak are u1 (12), u2 (9) and u0 (5), listed from the lowest streak up.
        assertEquals(Arrays.asList("u0", "u2", "u1"), keys(top));
        assertTrue(top.getJSONObject("u1").getLong("timeStamp") > 0);
        assertEquals("N", top.getJSONObject("u1").getString("name"));

        FirebaseXBridge.leaderboardDeleteAll(6, "u1");
        // The week calls share the second argument 7; this board holds u0 with streak 2, apart
        // from the all-time board.
        FirebaseXBridge.leaderboardPokeWeek(7, 7, "u0", 2, 100, "N", 2, 3, "", "ID", "r");
        FirebaseXBridge.leaderboardQueryAll(8, 3);
        FirebaseXBridge.leaderboardQueryWeek(9, 7, 10);
        assertEquals("200", answer(6));
        assertEquals("200", answer(7));
        // With u1 deleted, the top 3 are u2 (9), u0 (5) and u3 (1), again lowest first.
        assertEquals(Arrays.asList("u3", "u0", "u2"), keys(new JSONObject(answer(8))));
        assertEquals(Arrays.asList("u0"), keys(new JSONObject(answer(9))));
        FirebaseXBridge.leaderboardDeleteWeek(10, 7, "u0");
        FirebaseXBridge.leaderboardQueryWeek(11, 7, 10);
        assertEquals("200", answer(10));
        // Deleting the week's only entry leaves the week query answering 3101.
        assertEquals("3101", answer(11));
    }

    @Test
    public void facebookLinkSignInAndCollision() {
        // Linking token 1 succeeds; linking a second Facebook token to the same user answers 3021.
        FirebaseXBridge.linkWithFacebook(1, "fb-token-1");
        assertEquals("200", answer(1));
        FirebaseXBridge.linkWithFacebook(2, "fb-token-2");
        assertEquals("3021", answer(2));

        FirebaseXBridge.userLogout(3);
        FirebaseXBridge.userSignInOnServer(4);
        assertEquals(1, answers(4).size());
        // After logout and a new sign-in, linking token 1 again answers 3022.
        FirebaseXBridge.linkWithFacebook(5, "fb-token-1");
        assertEquals("3022", answer(5));
        // An empty token answers 3023. Signing in with token 1 returns to the user from setup, so
        // the uid matches again.
        FirebaseXBridge.signInWithFacebook(6, "");
        assertEquals("3023", answer(6));
        FirebaseXBridge.signInWithFacebook(7, "fb-token-1");
        assertEquals("200", answer(7));
        assertEquals(uid, FirebaseXBridge.getUserUID());
    }

    @Test
    public void saveDataGoesUpAndComesBack() throws Exception {
        File save = File.createTempFile("save", ".bin");
        // The save file's path comes from the system property game.saveDataPath, which finally
        // clears.
        System.setProperty("game.saveDataPath", save.getPath());
        try {
            FirebaseXBridge.saveDataDownload(1);
            assertEquals("3007", answer(1));
            Files.write(save.toPath(), new byte[] {1, 2, 3});
            FirebaseXBridge.saveDataUpload(2);
            assertEquals("200", answer(2));
            // The local file is overwritten, so the download must bring back the uploaded bytes 1,
            // 2, 3.
            Files.write(save.toPath(), new byte[] {9});
            FirebaseXBridge.saveDataDownload(3);
            assertEquals("200", answer(3));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(save.toPath()));
            save.delete();
            FirebaseXBridge.saveDataUpload(4);
            assertEquals("3006", answer(4));
        } finally {
            System.clearProperty("game.saveDataPath");
            save.delete();
        }
    }

    @Test
    public void remoteConfigShowsDefaultsUntilAFetchIsActivated() {
        FirebaseXBridge.remoteConfigFetch(1);
        assertEquals("200", answer(1));
        // The fetch succeeds, but the key still shows its default of a question mark.
        assertEquals("?", FirebaseXBridge.remoteConfigGetString("resource_seed"));
        System.setProperty("remoteconfig.resource_seed", "42");
        try {
            // A server value set through the property stays hidden until the next fetch activates
            // it; keys without one keep the default.
            assertEquals("?", FirebaseXBridge.remoteConfigGetString("resource_seed"));
            FirebaseXBridge.remoteConfigFetch(2);
            assertEquals("200", answer(2));
            assertEquals("42", FirebaseXBridge.remoteConfigGetString("resource_seed"));
            assertEquals(42L, FirebaseXBridge.remoteConfigGetInteger("resource_seed"));
            assertEquals("?", FirebaseXBridge.remoteConfigGetString("country_seed"));
        } finally {
            System.clearProperty("remoteconfig.resource_seed");
        }
    }

    @Test
    public void refundIsCheckedThenClaimed() {
        db("usersRefund/BOB12").setValue(Map.of("gems", 100));
        // Check answers with the refund node; after a claim the node is gone and check answers
        // 3101.
        FirebaseXBridge.refundCheck(1, "BOB12");
        assertEquals("{\"gems\":100}", answer(1));
        FirebaseXBridge.refundClaim(2, "BOB12");
        FirebaseXBridge.refundCheck(3, "BOB12");
        assertEquals("200", answer(2));
        assertEquals("3101", answer(3));
    }

    @Test
    public void analyticsEventsAndUserProperties() {
        FirebaseAnalytics.received.clear();
        // The firebase_x event is not passed on; only level_end and the user property reach
        // Analytics.
        FirebaseXBridge.analyticsLogEvent("level_end", "level", "3");
        FirebaseXBridge.analyticsLogEvent("firebase_x", "level", "3");
        FirebaseXBridge.analyticsSetUserProperty("country", "ID");
        assertEquals(Arrays.asList("event level_end {level=3}", "userProperty country=ID"), FirebaseAnalytics.received);
    }

    @Test
    public void testWritesAndJsonMapHelpers() throws Exception {
        // Between them, testz1 and testz2 write the same map to coba1 and coba2.
        FirebaseXBridge.testz1();
        FirebaseXBridge.testz2();
        Map<String, Object> written = Map.of("uid", "012345", "nomor", 123L, "title", "ganteng");
        assertEquals(written, read("coba1").getValue());
        assertEquals(written, read("coba2").getValue());

        // jsonToMap turns arrays into lists and objects into maps, keeping numbers as parsed: 1
        // stays Integer and 2.5 stays Double.
        Map<String, Object> map = FirebaseXBridge.jsonToMap(new JSONObject("{\"a\":[1,{\"b\":2.5}],\"c\":{\"d\":\"e\"}}"));
        assertEquals(Map.of("a", Arrays.asList(1, Map.of("b", 2.5)), "c", Map.of("d", "e")), map);
        db("x").setValue(map);
        assertEquals(Map.of("a", Arrays.asList(1L, Map.of("b", 2.5)), "c", Map.of("d", "e")), read("x").getValue());
        // dataSnapshotToJSONObject writes the list as an object keyed by index 0 and 1, and a leaf
        // snapshot gives an empty object.
        assertEquals("{\"a\":{\"0\":1,\"1\":{\"b\":2.5}},\"c\":{\"d\":\"e\"}}", FirebaseXBridge.dataSnapshotToJSONObject(read("x")).toString());
        assertEquals("{}", FirebaseXBridge.dataSnapshotToJSONObject(read("x/c/d")).toString());
    }
}
