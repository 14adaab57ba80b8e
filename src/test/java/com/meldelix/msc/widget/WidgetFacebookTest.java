package com.meldelix.msc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.meldelix.StandIn;
import com.meldelix.msc.Device;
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

        device.app.sendBroadcast(new Intent(MSCAppWidgetProvider.NOTIFICATION_ITEM_CLICKED)
                .putExtra(MSCAppWidgetProvider.EXTRA_NOTIF_TYPE, MSCAppWidgetProvider.EXTRA_TYPE_FB_LOGIN)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        device.settle();

        assertTrue(device.activities.get(0) instanceof FacebookLoginActivity);
        String fbId = FacebookWrapper.getInstance(device.app, MSCAppWidgetProvider.FACEBOOK_APP_ID).getUserId();
        assertTrue(StandIn.awaitCall("sgs.getGamesAffinityWithSocialContext", 2).endsWith(" sn=1 u=1:" + fbId));
        assertTrue(StandIn.awaitCall("sgs.getNews", 2).endsWith(" sn=1 u=1:" + fbId));
        StandIn.awaitCall("\"counter\":\"fb_connect\"", 1);
        assertEquals(4, Device.flipper(device.widgetView(widget)).getChildCount());
    }
}
