/*
 * Follows MeldelixWidgetService through a widget's data life. The first fill comes from the server
 * and writes a cached model and images under the external cache dir. A restarted service reads
 * that cache without a server call while it is fresh. Backdating both timestamps forces a new
 * fetch. A news image the server lacks leaves no pending request. Stopping the services ends their
 * worker threads.
 */
package com.meldelix.msc.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.meldelix.StandIn;
import com.meldelix.msc.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

    /**
     * The games list call, counted before and after each restart.
     */
    private static final String GAMES = "sgs.getGamesAffinityWithSocialContext";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void placedWidgetIsFilledFromTheServerAndRefreshedOnlyWhenItsCacheIsOld() throws Exception {
        Device device = new Device();
        int widget = device.placeWidget();
        device.settle();

        List<String> shown = device.describe(widget);
        // Each line shows a current-item marker, position/total, title, text with any friends
        // note, button label and icon state.
        assertEquals("> 1/5 | Word Duel | Challenge your friends to a game of words. (3 friends play Word Duel) | [Download] | icon set",
                shown.get(0));
        assertEquals("  3/5 | City Builder | Build the city of your dreams, one street at a time. | [Download] | icon set", shown.get(2));
        assertEquals("  4/5 | Word Duel tournament | Join this weekend's tournament. | [Go] | icon set", shown.get(3));
        assertEquals("  5/5 | Connect with Facebook | See what your friends play | [Connect] | icon not set", shown.get(4));
        // The line after the five items describes the widget's body, spinner and both nav buttons.
        assertEquals("body shown, spinner hidden, prev shown/enabled, next shown/enabled", shown.get(5));
        File cache = new File(device.app.getExternalCacheDir(), "zws");
        File model = new File(cache, "currentData.wdm");
        // Downloaded item images are stored in the zws cache next to currentData.wdm.
        assertTrue(new File(cache, "xPromo_SQCL_5000001.png").exists());
        assertTrue(new File(cache, "tournament.png").exists());
        assertEquals(1, StandIn.count(GAMES));
        assertEquals(1, StandIn.count("sgs.getNews"));

        // a new service reads the fresh cached model and does not ask the server
        device.stopServices();
        device.startWidgetService("getData", widget);
        device.settle();
        // The count is still 1, so the restarted service filled the widget from the cache alone.
        assertEquals(1, StandIn.count(GAMES));
        assertEquals(5, Device.flipper(device.widgetView(widget)).getChildCount());

        // once the cached model is older than UPDATE_INTERVAL, both lists are fetched again
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(model.toPath())));
        // One second older than UPDATE_INTERVAL allows, so both lists count as stale.
        long old = System.currentTimeMillis() - MeldelixWidgetService.UPDATE_INTERVAL - 1000;
        // Both AppsLastUpdate and NewsLastUpdate are backdated in the cached JSON so that both
        // lists refresh.
        Files.write(model.toPath(), cached.put("AppsLastUpdate", old).put("NewsLastUpdate", old).toString().getBytes());
        device.stopServices();
        device.startWidgetService("getData", widget);
        device.settle();
        assertEquals(2, StandIn.count(GAMES));
        assertEquals(2, StandIn.count("sgs.getNews"));
        // The refetch writes a newer AppsLastUpdate back into the model.
        assertTrue(new JSONObject(new String(Files.readAllBytes(model.toPath()))).getLong("AppsLastUpdate") > old);

        // a news image the server lacks is not left pending, so a later request fetches it again
        device.app.startService(new Intent(device.app, MeldelixWidgetService.class).putExtra("reqType", "getNewsImg")
                .putExtra("imgUrl", "http://static.gameco.example/news/gone.html").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        device.settle();
        // The service instance is reached through Device's private map of service controllers.
        Map<Class<?>, ServiceController<?>> services = ReflectionHelpers.getField(device, "mServices");
        // The failed image request has been removed from mImageRequests.
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(services.get(MeldelixWidgetService.class).get(), "mImageRequests").isEmpty());

        // the services' threads end when the system destroys them
        device.stopServices();
        // Polls for up to 50 × 100 ms, so the threads get about 5 s to end.
        for (int i = 0; i < 50 && serviceThreads() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, serviceThreads());
    }

    /**
     * Counts live threads named MeldelixWidgetServiceThread.
     */
    private static long serviceThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MeldelixWidgetServiceThread")).count();
    }
}
