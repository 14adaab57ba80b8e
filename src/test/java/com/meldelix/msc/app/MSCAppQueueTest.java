/*
 * Checks under Robolectric that MSCApp holds track calls made while it has no session, and sends
 * them once a sign-in succeeds. A visit is tracked before StandIn is started. After the start, a
 * count is tracked, and both the earlier visit and the count must then reach StandIn.
 */
package com.meldelix.msc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldelix.StandIn;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSCAppQueueTest {

    @Test
    public void callsMadeBeforeSignInWaitAndGoOutAfterIt() throws Exception {
        // the stand-in is not up yet: the sign-in at start fails, and so does the one the visit starts
        MSCApp app = (MSCApp) RuntimeEnvironment.getApplication();
        app.trackVisit();
        Thread.sleep(1000);

        StandIn.start();
        // Right after the start, no track call may have arrived yet, so the visit tracked earlier
        // is still held back.
        assertFalse(StandIn.calls().stream().anyMatch(c -> c.startsWith("track.")));
        app.trackCount("widget_count", "kingdom", "phylum", "class");

        // The visit has to come out even though it was tracked before any session existed.
        StandIn.awaitCall("track.logVisit", 1);
        JSONObject count = StandIn.args(StandIn.awaitCall("track.logCount", 1));
        assertEquals("widget_count", count.getString("counter"));
        assertEquals("phylum", count.getString("phylum"));
    }
}
