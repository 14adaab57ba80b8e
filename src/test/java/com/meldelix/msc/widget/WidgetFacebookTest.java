/*
 * Logs in to Facebook from the widget's last item and checks the result. FacebookLoginActivity
 * opens and finishes. The games and news lists are fetched again with the Facebook user in the
 * session, the fb_connect counter is sent, and the widget ends up with four items.
 */
package com.meldelix.msc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.meldelix.StandIn;
import com.meldelix.msc.Device;
import com.meldelix.sdk.msc.R;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetFacebookTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void facebookLoginFromTheWidgetRefetchesGamesAndNewsWithTheFacebookSession() throws Exception {
        Device device = new Device();
        int widget = device.placeWidget();
        device.settle();

        ViewGroup flipper = Device.flipper(device.widgetView(widget));
        // The connect button is the left button of the flipper's last child.
        flipper.getChildAt(flipper.getChildCount() - 1).findViewById(R.id.left_btn).performClick();
        device.settle();

        assertTrue(device.activities.get(0) instanceof FacebookLoginActivity);
        assertTrue(device.activities.get(0).isFinishing());
        String fbId = FacebookWrapper.getInstance(device.app, MSCAppWidgetProvider.FACEBOOK_APP_ID).getUserId();
        // The second request of each list must end with the social-network part carrying the
        // Facebook user id from the wrapper.
        assertTrue(StandIn.awaitCall("sgs.getGamesAffinityWithSocialContext", 2).endsWith(" sn=1 u=1:" + fbId));
        assertTrue(StandIn.awaitCall("sgs.getNews", 2).endsWith(" sn=1 u=1:" + fbId));
        StandIn.awaitCall("\"counter\":\"fb_connect\"", 1);
        // After the login, four items remain in the flipper.
        assertEquals(4, Device.flipper(device.widgetView(widget)).getChildCount());
    }
}
