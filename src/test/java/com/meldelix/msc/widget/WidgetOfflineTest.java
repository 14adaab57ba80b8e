/*
 * Places a widget while the ConnectivityManager reports no active network and there is no cached
 * data. It checks that the widget lists the games read from the bundled data, with no icons.
 */
package com.meldelix.msc.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meldelix.msc.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetOfflineTest {

    @Test
    public void withoutNetworkAndCacheTheWidgetShowsTheGamesShippedWithTheApp() throws Exception {
        Device device = new Device();
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the widget code.
        shadowOf(cm).setActiveNetworkInfo(null);
        int widget = device.placeWidget();
        device.settle();

        List<String> shown = device.describe(widget);
        // describe returns one line per item plus one status line, so four items give five lines.
        assertEquals(5, shown.size());
        // No images can be downloaded offline, so every icon stays unset.
        assertEquals("> 1/4 | Word Duel | Challenge your friends to a game of words. | [Download] | icon not set", shown.get(0));
        assertEquals("  3/4 | Poker Night | Join a table and play hold'em poker. | [Download] | icon not set", shown.get(2));
    }
}
