package com.meldelix.msc;

import com.meldelix.StandIn;
import com.meldelix.msc.widget.MSCAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host (Robolectric) against the stand-in server.
 * mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        StandIn.start();
        Device device = new Device();
        int widget = device.placeWidget();
        device.settle();
        System.out.println("== widget ==");
        device.describe(widget).forEach(System.out::println);
        device.broadcast(MSCAppWidgetProvider.NOTIFICATION_NEXT_NEWS_ITEM, widget);
        device.settle();
        System.out.println("== next ==");
        device.describe(widget).forEach(System.out::println);
        device.broadcast(MSCAppWidgetProvider.NOTIFICATION_PREV_NEWS_ITEM, widget);
        device.settle();
        System.out.println("== prev ==");
        device.describe(widget).forEach(System.out::println);
        android.view.View item = Device.flipper(device.widgetView(widget)).getChildAt(3);
        System.out.println("click " + item.findViewById(com.meldelix.sdk.msc.R.id.left_btn).performClick());
        device.settle();
        System.out.println("opened " + device.opened);
        System.out.println("more " + device.widgetView(widget).findViewById(com.meldelix.sdk.msc.R.id.widget_more_games).performClick());
        device.settle();
        System.out.println("activities " + device.activities);
        System.out.println("== calls ==");
        StandIn.calls().forEach(System.out::println);
    }
}
