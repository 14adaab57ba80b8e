/*
 * Checks InstallTracker's events as seen by StandIn. First launch and FTUE complete each go out
 * once, because a flag in OSSTrack_Prefs blocks a repeat. Every ad click is sent. The tracker
 * publishes four casper.publish calls in all.
 */
package com.meldelix.sdk.installtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.StandIn;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Polls up to 200 × 50 ms, about 10 s, for the key to appear, then requires it to be true.
     */
    private static void awaitFlag(SharedPreferences prefs, String key) throws Exception {
        for (int i = 0; i < 200 && !prefs.contains(key); i++) {
            Thread.sleep(50);
        }
        assertTrue(key, prefs.getBoolean(key, false));
    }

    @Test
    public void firstLaunchAndFtueAreSentOnceAdClicksEachTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences flags = app.getSharedPreferences("OSSTrack_Prefs", Context.MODE_PRIVATE);
        InstallTracker tracker = InstallTracker.getInstance(app);

        tracker.appLaunch("80000004");
        // The second launch is only made once the first-fire flag is stored, so it must be skipped
        // because of that flag.
        awaitFlag(flags, "app_first_fire");
        tracker.appLaunch("80000004");
        JSONObject launch = StandIn.args(StandIn.awaitCall("\"userAction\":\"AppFireFirstTime\"", 1));
        assertEquals("80000004", launch.getString("sourceGameId"));
        // The device id is sent in both zDID and snuId.
        assertEquals(launch.getString("zDID"), launch.getString("snuId"));

        tracker.ftueComplete("80000004", "1", "77");
        awaitFlag(flags, "ftue_complete");
        tracker.ftueComplete("80000004", "1", "77");
        assertEquals("77", StandIn.args(StandIn.awaitCall("\"userAction\":\"FTUEComplete\"", 1)).getString("gameNetworkUserId"));

        tracker.adClicked("80000004", "5000001", "com.meldelix.wordduel");
        tracker.adClicked("80000004", "5000002", "com.meldelix.farmtown");
        StandIn.awaitCall("\"userAction\":\"AdClick\"", 2);
        // Gives any late duplicate event time to arrive before the counts are taken.
        Thread.sleep(500);
        assertEquals(1, StandIn.count("AppFireFirstTime"));
        assertEquals(1, StandIn.count("FTUEComplete"));
        // Four publishes: one launch, one FTUE complete and two ad clicks.
        assertEquals(4, StandIn.count("casper.publish"));
    }
}
