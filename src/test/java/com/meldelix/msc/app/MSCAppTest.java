/*
 * Follows MSCApp from the anonymous sign-in at application start to the track calls sent through
 * that session. The test reads the arguments StandIn recorded for each call. It then forces the
 * session to expire through private fields and checks that a count signs in again first. Last, it
 * fakes a sign-in whose token is already expired and drains the pending queue on a separate
 * thread, to show that the queue returns and keeps its call.
 */
package com.meldelix.msc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.StandIn;
import com.meldelix.sdk.svcs.Track;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MSCAppTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void startSignsInAnonymouslyThenTracksThroughTheNewSessionAndSignsInAgainWhenItExpires() throws Exception {
        MSCApp app = (MSCApp) RuntimeEnvironment.getApplication();
        // The password sent at device registration must come back unchanged in the token request.
        String password = StandIn.args(StandIn.awaitCall("auth.registerDevice", 1)).getString("password");
        JSONObject issue = StandIn.args(StandIn.awaitCall("auth.issueToken", 1));
        assertEquals(password, issue.getString("password"));
        assertEquals(MSCApp.ZLIVE_APP_ID, issue.getString("appId"));
        // The zid saved in the anon_prefs file after sign-in is the one every track call must
        // carry.
        String zid = app.getSharedPreferences("anon_prefs", Context.MODE_PRIVATE).getString("zid", null);
        assertNotNull(zid);
        // Track.getSharedInstance is only checked after StandIn reports the app's sign-in
        // finished.
        StandIn.awaitAppSignIn();
        assertNotNull(Track.getSharedInstance());

        app.trackVisit();
        JSONObject visit = StandIn.args(StandIn.awaitCall("track.logVisit", 1));
        assertEquals(zid, visit.getString("zid"));
        // clientId must be sent as the string "3", and kingdom must be non-empty.
        assertEquals("3", visit.getString("clientId"));
        assertTrue(visit.getString("kingdom").length() > 0);

        // once the session has expired, a count first signs in again, then goes out
        ReflectionHelpers.setField(app, "mSessionExpires", 0L);
        app.trackCount("expired", "k", null, null);
        // The second issueToken call is the re-sign-in caused by setting mSessionExpires to 0.
        StandIn.awaitCall("auth.issueToken", 2);
        JSONObject count = StandIn.args(StandIn.awaitCall("track.logCount {\"kingdom\":\"k\"", 1));
        assertEquals("expired", count.getString("counter"));
        // The re-sign-in reuses the stored credentials, so the device is still registered only
        // once.
        assertEquals(1, StandIn.calls().stream().filter(c -> c.startsWith("auth.registerDevice")).count());

        // a sign-in that answers with an already expired token leaves a waiting call queued and returns
        ReflectionHelpers.setField(app, "mInitInProgress", true);
        ReflectionHelpers.setField(app, "mSessionEstablished", false);
        app.trackVisit();
        ReflectionHelpers.setField(app, "mSessionEstablished", true);
        ReflectionHelpers.setField(app, "mSessionExpires", 0L);
        // Draining runs on a daemon thread joined for at most 5 s, so a drain that never returns
        // fails the isAlive check instead of hanging the run.
        Thread drain = new Thread(() -> ReflectionHelpers.callInstanceMethod(app, "completePendingTrackCalls"));
        drain.setDaemon(true);
        drain.start();
        drain.join(5000);
        assertFalse(drain.isAlive());
        // The expired session stops the drain, and the visit stays as the single queued entry.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(app, "pendingQueue").size());
    }
}
