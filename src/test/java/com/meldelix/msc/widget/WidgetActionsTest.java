/*
 * Drives a widget placed on a Device and checks what each control does. Next and previous flip the
 * items. A play button launches an installed game. Store links open in the market app or as they
 * are. More games opens MainActivity, and the close button opens RemovePopUp. StandIn is started
 * once for the class, so the calls it records build up across tests. This is why the counter tests
 * wait for a count relative to what is already there.
 */
package com.meldelix.msc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.widget.ViewFlipper;

import com.meldelix.StandIn;
import com.meldelix.msc.Device;
import com.meldelix.msc.app.MainActivity;
import com.meldelix.msc.app.RemovePopUp;
import com.meldelix.sdk.msc.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {

    /**
     * A fresh Device with one placed widget is built before each test, so intents and activities
     * opened in one test are not seen in the next.
     */
    private Device mDevice;
    /**
     * The widget id returned by placeWidget, which every broadcast and view lookup needs.
     */
    private int mWidget;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void placeWidget() throws Exception {
        mDevice = new Device();
        mWidget = mDevice.placeWidget();
        mDevice.settle();
    }

    /**
     * Returns the flipper child at the given position, which is one item of the widget.
     */
    private View item(int index) {
        return Device.flipper(mDevice.widgetView(mWidget)).getChildAt(index);
    }

    @Test
    public void nextAndPreviousFlipTheItemsAndAreCounted() throws Exception {
        ViewFlipper flipper = (ViewFlipper) Device.flipper(mDevice.widgetView(mWidget));
        mDevice.broadcast(MSCAppWidgetProvider.NOTIFICATION_NEXT_NEWS_ITEM, mWidget);
        mDevice.settle();
        // Next moves from the first child, index 0, to index 1.
        assertEquals(1, flipper.getDisplayedChild());
        mDevice.broadcast(MSCAppWidgetProvider.NOTIFICATION_PREV_NEWS_ITEM, mWidget);
        mDevice.broadcast(MSCAppWidgetProvider.NOTIFICATION_PREV_NEWS_ITEM, mWidget);
        mDevice.settle();
        // Two previous steps go from 1 to 0, then wrap to the last child, 4, so the flipper holds
        // five items.
        assertEquals(4, flipper.getDisplayedChild());
        // One forward count and two backward counts are expected, matching the one next and two
        // previous broadcasts.
        StandIn.awaitCall("{\"kingdom\":\"forward\",\"family\":\"1\",\"genus\"", 1);
        StandIn.awaitCall("{\"kingdom\":\"backward\",\"family\":\"1\",\"genus\"", 2);
        // All three button presses share the nav_buttons counter.
        assertEquals(3, StandIn.count("\"counter\":\"nav_buttons\""));
    }

    @Test
    public void anInstalledGameShowsPlayNowAndIsLaunchedOnClick() throws Exception {
        ComponentName game = Device.installGame("com.meldelix.wordduel");
        // Asking the service for data again makes the widget pick up the game installed just
        // before.
        mDevice.startWidgetService("getData", mWidget);
        mDevice.settle();
        // Only the installed game's item offers Play Now, and the next item still offers Download.
        assertTrue(mDevice.describe(mWidget).get(0).contains("[Play Now]"));
        assertTrue(mDevice.describe(mWidget).get(1).contains("[Download]"));

        item(0).findViewById(R.id.left_btn).performClick();
        mDevice.settle();
        assertEquals(game, mDevice.opened.get(0).getComponent());
        // The play count names the launched package in its class field.
        assertTrue(StandIn.awaitCall("track.logCount {\"kingdom\":\"play\"", 1).contains("\"class\":\"com.meldelix.wordduel\""));
    }

    @Test
    public void storeLinksGoToTheMarketAppUnlessTheyCarryPub() throws Exception {
        Device.installMarketApp();

        // Both links are clicked before settling, and the assertions below treat the two opened
        // URIs as a set, so their order does not matter.
        item(2).performClick();
        item(1).performClick();
        mDevice.settle();
        List<Uri> opened = Arrays.asList(mDevice.opened.get(0).getData(), mDevice.opened.get(1).getData());
        assertTrue(opened.toString(), opened.contains(Uri.parse("market://details?id=com.meldelix.citybuilder")));
        // The link that carries pub=meldelix keeps its https store address.
        assertTrue(opened.toString(), opened.contains(Uri.parse("https://play.google.com/store/apps/details?id=com.meldelix.farmtown&pub=meldelix")));
        StandIn.awaitCall("{\"kingdom\":\"go\",\"class\":\"market:", 1);
    }

    @Test
    public void withoutAMarketAppTheStoreLinkOpensAsItIs() throws Exception {
        item(2).findViewById(R.id.left_btn).performClick();
        mDevice.settle();
        // With no market app installed, the item's http link is opened without rewriting.
        assertEquals(Uri.parse("http://market.android.com/details?id=com.meldelix.citybuilder"), mDevice.opened.get(0).getData());
    }

    @Test
    public void moreGamesOpensTheHubOnItsDefaultViewAndIsCounted() throws Exception {
        // Taken first, because earlier tests in this class may already have sent this counter.
        int before = StandIn.count("\"counter\":\"more_games_button\"");
        mDevice.widgetView(mWidget).findViewById(R.id.widget_more_games).performClick();
        mDevice.settle();
        Activity hub = mDevice.activities.get(0);
        assertTrue(hub instanceof MainActivity);
        // The hub is started with dfltview set to 1.
        assertEquals(1, hub.getIntent().getIntExtra("dfltview", 0));
        StandIn.awaitCall("\"counter\":\"more_games_button\"", before + 1);
    }

    @Test
    public void closeButtonOpensTheRemovePopUpWhichClosesItself() throws Exception {
        mDevice.widgetView(mWidget).findViewById(R.id.widget_close_btn).performClick();
        mDevice.settle();
        RemovePopUp popUp = (RemovePopUp) mDevice.activities.get(0);
        // The pop-up is open until its own close button is pressed.
        assertFalse(popUp.isFinishing());
        popUp.findViewById(R.id.remove_close).performClick();
        assertTrue(popUp.isFinishing());
    }

}
