/*
 * Checks that Track, once the app has signed in, sends each tracking call with the user's zid,
 * client id and network. A Track rebuilt from app credentials signs with the secret instead.
 * Answer turns both listener callbacks into one completed string, so errors are compared as text
 * and are not thrown.
 */
package com.meldelix.sdk.svcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meldelix.StandIn;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    static class Answer extends CompletableFuture<String> implements Track.TrackListener {
        @Override
        public void onSuccess(String action, String result) {
            complete(action + " " + result);
        }

        @Override
        public void onError(String action, int errorCode, String errorMessage) {
            // An error also completes the future normally, as "action error code message".
            complete(action + " error " + errorCode + " " + errorMessage);
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static Track signedInTrack() throws Exception {
        // Track.getSharedInstance is only called after the app sign-in has finished.
        StandIn.awaitAppSignIn();
        return Track.getSharedInstance();
    }

    @Test
    public void callsOfTheSignedInUserReachTheServerWithTheirKeys() throws Exception {
        Track track = signedInTrack();
        // The zid is read from the same "anon_prefs" file that the sign-in filled, so it can be
        // compared with what Track sends.
        String zid = RuntimeEnvironment.getApplication().getSharedPreferences("anon_prefs", Context.MODE_PRIVATE).getString("zid", null);
        assertEquals(24, track.getSocialNetworkId());
        track.count("sdk_count", new JSONObject().put("kingdom", "k1"));
        track.level("7", null);
        track.social("gift", Arrays.asList("11", "12"), null);
        track.install("email", null);

        // The match text stops before the closing brace because zid, clientId and counter follow
        // the caller's own arguments in the sent call.
        JSONObject count = StandIn.args(StandIn.awaitCall("track.logCount {\"kingdom\":\"k1\"", 1));
        assertEquals(zid, count.getString("zid"));
        assertEquals("3", count.getString("clientId"));
        assertEquals("sdk_count", count.getString("counter"));
        assertEquals("7", StandIn.args(StandIn.awaitCall("track.logLevel", 1)).getString("level"));
        assertTrue(StandIn.awaitCall("track.logSocial", 1).contains("\"gift\""));
        assertTrue(StandIn.awaitCall("track.logInstall", 1).contains("\"email\""));
        // The recorded logLevel call ends with network 24 and the user id kept in "anon_prefs".
        assertTrue(StandIn.awaitCall("track.logLevel", 1).endsWith(" sn=24 u=" + RuntimeEnvironment.getApplication()
                .getSharedPreferences("anon_prefs", Context.MODE_PRIVATE).getString("userId", null)));

        Answer key = new Answer();
        track.buildSendKey("email", null, key);
        String answer = key.get(20, TimeUnit.SECONDS);
        // The answer is the action name as the server spells it, followed by a 16-digit lowercase
        // hex key.
        assertTrue(answer, answer.matches("track.buildSendkey [0-9a-f]{16}"));
    }

    @Test
    public void appCredentialsSignTheCallsAndErrorsReachTheTrackListener() throws Exception {
        signedInTrack();
        // Clearing sTrack lets initSharedInstanceWithAppCredentials build a new shared instance in
        // place of the user-signed one.
        ReflectionHelpers.setStaticField(Track.class, "sTrack", null);
        assertTrue(Track.initSharedInstanceWithAppCredentials(RuntimeEnvironment.getApplication(), "80000009", "s3cret", 18, "5551"));
        Track track = Track.getSharedInstance();
        Answer key = new Answer();
        track.buildSendKey("sms", null, key);
        assertTrue(key.get(20, TimeUnit.SECONDS).startsWith("track.buildSendkey "));
        // App-signed calls carry the zid given to init, and their recorded text ends with only
        // "sn=18".
        assertTrue(StandIn.awaitCall("track.buildSendkey {\"zid\":\"5551\",\"channel\":\"sms\"", 1).endsWith(" sn=18"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Answer offline = new Answer();
        track.buildSendKey("sms", null, offline);
        // Without a network, error 600 reaches onError together with the action name.
        assertEquals("track.buildSendkey error 600 No active network", offline.get(20, TimeUnit.SECONDS));
    }
}
