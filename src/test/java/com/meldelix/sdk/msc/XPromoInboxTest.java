/*
 * Checks inbox mode, where buttons show a request count instead of the badge count. Both a
 * zid-built button and a Facebook-built button show "5". The test then checks which snId, and for
 * Facebook which snuId and user tag, reached the recorded calls. setInboxMode is static, so it
 * stays in force for later buttons in this class.
 */
package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.meldelix.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPromoInboxTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
        XPromoButton.setPageLoadDelay(0);
    }

    @Test
    public void inboxModeCountsRequestsForTheZidAndForTheFacebookUser() throws Exception {
        XPromoButton.setInboxMode("http://zgn.static.meldelix.com/sgs/inbox.html");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds the button from the gid and two zids with null Facebook values. The request it
        // sends carries snId "18".
        XPromoButton byZid = new XPromoButton(game, null, "80000004", "5551", "5550", null, null);
        game.setContentView(byZid);
        assertEquals("5", XPromoButtonTest.awaitCount(byZid));
        byZid.cleanup();
        assertEquals(1, StandIn.count("sgs.getRequestCount {\"snId\":\"18\""));

        // The Facebook button's request carries snId "1" with snuId "77", and the recorded call is
        // tagged " sn=1 u=1:77".
        XPromoButton byFacebook = XPromoButtonTest.button(game, "80000004", "77", "fbtoken", "1999999999");
        assertEquals("5", XPromoButtonTest.awaitCount(byFacebook));
        byFacebook.cleanup();
        StandIn.awaitCall("sgs.getRequestCount {\"snId\":\"1\",\"snuId\":\"77\"", 1);
        assertEquals(1, StandIn.count(" sn=1 u=1:77"));
    }
}
