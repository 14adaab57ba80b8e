/*
 * Follows the hub's social sign-in from the page's connect request to the next start. The activity
 * stores the returned id and token in its preferences, injects them into the page as script
 * globals and hides the connect prompt. A later hub then reads them back into its intent.
 */
package com.meldelix.msc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.sdk.msc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubFacebookTest {

    private static final String PAGE = "https://widgets.example/sgs/f/r3446b8/index.html";

    @Test
    public void connectingFromTheHubHandsTheSessionToThePageStoresItAndTheNextStartUsesIt() throws Exception {
        // pgview 7 with dfltview 4 opens all three tabs on feeds, which the reported page load
        // matches.
        Intent feeds = new Intent().putExtra("pgview", 7).putExtra("dfltview", 4);
        MainActivity hub = Hub.open(MainActivity.class, feeds);
        WebView page = Hub.webView(hub);
        View entice = hub.findViewById(R.id.fb_btn);
        Hub.pageFinished(page, PAGE + "?layout=games,friends,feeds#feeds");
        // The prompt's parent is the overlay whose visibility follows the session.
        View overlay = (View) entice.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        Hub.bridge(page, "connectToFacebook");
        SharedPreferences stored = hub.getPreferences(Activity.MODE_PRIVATE);
        // The connect completes asynchronously, so this polls up to 100 times at 50 ms (5 s),
        // idling the looper each time, until fbId is stored.
        for (int i = 0; i < 100 && !stored.contains("fbId"); i++) {
            Thread.sleep(50);
            Hub.idle();
        }
        Hub.idle();
        String uid = stored.getString("fbId", null);
        String token = stored.getString("fbTokenStore", null);
        // The first injection has a space after "gUid=" and the page-load one does not, so each
        // prefix ties the URL to its own code path.
        assertTrue(Hub.lastUrl(page), Hub.lastUrl(page).startsWith("javascript:window.gUid= '" + uid + "';window.gAccessToken='" + token));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // the hub keeps the new session: the next page load injects it and keeps the prompt away
        Hub.bridge(page, "updateStoredUrl", PAGE);
        Hub.pageFinished(page, PAGE + "?layout=games,friends,feeds#friends");
        assertTrue(Hub.lastUrl(page), Hub.lastUrl(page).startsWith("javascript:window.gUid='" + uid + "'; window.gAccessToken='" + token));
        assertTrue(Hub.lastUrl(page).contains("window.gAuthContext='AuthFacebookNoZid'"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // the next start reads the stored session back: no connect prompt
        MainActivity next = Hub.open(MainActivity.class, new Intent().putExtra("pgview", 7));
        // The stored session reaches the new hub as uid and aToken extras, and the connect button
        // is not there.
        assertEquals(uid, next.getIntent().getStringExtra("uid"));
        assertEquals(token, next.getIntent().getStringExtra("aToken"));
        assertNull(next.findViewById(R.id.fb_btn));
    }
}
