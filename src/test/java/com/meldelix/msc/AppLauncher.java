/*
 * Runs one scripted tour of the app under Robolectric and prints each step rather than asserting.
 * It starts the server process, places the widget, flips its news items forward and back, clicks
 * the first item's button and the more-games link, then dumps the server's call record. Each user
 * action is followed by Device.settle, so the services and activities it starts have run before
 * the state is read.
 */
package com.meldelix.msc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.meldelix.StandIn;
import com.meldelix.msc.app.Hub;
import com.meldelix.msc.widget.MSCAppWidgetProvider;
import com.meldelix.sdk.msc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host (Robolectric, playing the device) against the
 * back-end stand-in, and prints what it shows and does. It is left out of the test run;
 * README: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * One Device per test instance; its lists gather every outside intent and in-app activity
     * opened during the script.
     */
    private final Device mDevice = new Device();

    @Test
    public void run() throws Exception {
        StandIn.start();
        int widget = mDevice.placeWidget();
        mDevice.settle();
        print("app started, signed in as zid "
                + mDevice.app.getSharedPreferences("anon_prefs", Context.MODE_PRIVATE).getString("zid", null));
        show("widget placed", widget);

        mDevice.broadcast(MSCAppWidgetProvider.NOTIFICATION_NEXT_NEWS_ITEM, widget);
        mDevice.settle();
        show("next", widget);
        mDevice.broadcast(MSCAppWidgetProvider.NOTIFICATION_PREV_NEWS_ITEM, widget);
        mDevice.settle();
        show("previous", widget);

        View item = Device.flipper(mDevice.widgetView(widget)).getChildAt(0);
        item.findViewById(R.id.left_btn).performClick();
        mDevice.settle();
        // settle appends in start order, so the last element is the newest outside intent.
        print("item 1 clicked: opened " + mDevice.opened.get(mDevice.opened.size() - 1).getData());

        mDevice.widgetView(widget).findViewById(R.id.widget_more_games).performClick();
        mDevice.settle();
        // The newest in-app activity is read as the hub the click opened; dfltview falls back to 0
        // when the extra is absent.
        Activity hub = mDevice.activities.get(mDevice.activities.size() - 1);
        print("more games: opened " + hub.getClass().getName() + " with dfltview=" + hub.getIntent().getIntExtra("dfltview", 0));
        print("  page " + Hub.lastUrl(Hub.webView(hub)));
        print("  header '" + ((TextView) hub.findViewById(R.id.app_header)).getText() + "', close button "
                + (hub.findViewById(R.id.close_btn).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", loading overlay " + (hub.findViewById(R.id.webview_loading_overlay).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        print("calls the server received:");
        // Read after the last settle, so the record holds the calls made through the whole run.
        StandIn.calls().forEach(c -> print("  " + c));
    }

    private void show(String title, int widget) {
        print(title + ":");
        mDevice.describe(widget).forEach(line -> print("  " + line));
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
