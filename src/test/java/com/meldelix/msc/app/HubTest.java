/*
 * Drives MainActivity's web hub under Robolectric through the Hub helper, which builds the
 * activity, reports page loads and calls the page's script bridge. Each test checks one flow: the
 * URL and header chosen from the pgview and dfltview extras, the script globals injected after a
 * load, bridge calls that change views or start activities, the back stack of sub-pages, results
 * from the status screen, and the URL-based fallback bridge. Calls that reach the server are
 * checked against its call record, so the server process is started once before the class.
 */
package com.meldelix.msc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meldelix.StandIn;
import com.meldelix.msc.Device;
import com.meldelix.sdk.msc.R;
import com.meldelix.sdk.msc.friends.FriendsActivity;
import com.meldelix.sdk.msc.friends.FriendsStatusActivity;
import com.meldelix.sdk.util.JavascriptBridgeTest;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /**
     * Base URL the hub loads; it appends a layout query and a view fragment, e.g.
     * "?layout=games#games" when no extras are given.
     */
    private static final String PAGE = "https://widgets.example/sgs/f/r3446b8/index.html";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static MainActivity hub(Intent intent) {
        return Hub.open(MainActivity.class, intent);
    }

    private static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void launcherStartShowsTheHubWithTheAppsChangesAndLoadsThePage() throws Exception {
        // A launcher start with no extras opens games only, so the header is shown and the tab bar
        // is gone.
        MainActivity hub = hub(new Intent(Intent.ACTION_MAIN));
        WebView page = Hub.webView(hub);
        assertEquals(PAGE + "?layout=games#games", Hub.lastUrl(page));
        assertEquals(View.INVISIBLE, view(hub, R.id.close_btn).getVisibility());
        assertEquals(0xFFDC0606, ((ColorDrawable) view(hub, R.id.webview_loading_overlay).getBackground()).getColor());
        assertEquals("My Games", ((TextView) view(hub, R.id.app_header)).getText().toString());
        assertEquals(View.VISIBLE, view(hub, R.id.app_header).getVisibility());
        assertEquals(View.GONE, view(hub, R.id.tab_group).getVisibility());

        // After a load the hub injects all globals in one javascript: URL ending with setUpDAPI;
        // with no stored session the auth context is AuthNone.
        Hub.pageFinished(page, PAGE + "?layout=games#games");
        String globals = Hub.lastUrl(page);
        assertTrue(globals, globals.startsWith("javascript:window.gDapiServer='http://api.meldelix.com'; window.gGameId='80000001'; "));
        assertTrue(globals, globals.endsWith("window.gAuthContext='AuthNone'; gSGS.setUpDAPI();"));
    }

    @Test
    public void tabsFollowThePageViewBitmaskAndTheDefaultView() {
        // pgview is a bitmask: 7 = 1|2|4 gives games, friends and feeds, and 6 = 2|4 gives friends
        // and feeds. dfltview 4 checks the tab whose id is 4 and opens #feeds.
        MainActivity all = hub(new Intent().putExtra("pgview", 7).putExtra("dfltview", 4));
        RadioGroup tabs = (RadioGroup) view(all, R.id.tab_group);
        assertEquals(3, tabs.getChildCount());
        assertTrue(((RadioButton) tabs.findViewById(4)).isChecked());
        assertEquals(PAGE + "?layout=games,friends,feeds#feeds", Hub.lastUrl(Hub.webView(all)));
        // The search field shows only on friends: hidden here on feeds, shown below where friends
        // is the start view.
        assertEquals(View.GONE, view(all, R.id.search_cont).getVisibility());

        // without a default view, friends and feeds open on friends, with the search shown
        MainActivity two = hub(new Intent().putExtra("pgview", 6));
        assertEquals(PAGE + "?layout=friends,feeds#friends", Hub.lastUrl(Hub.webView(two)));
        assertEquals(2, ((RadioGroup) view(two, R.id.tab_group)).getChildCount());
        assertEquals(View.VISIBLE, view(two, R.id.search_cont).getVisibility());

        MainActivity inbox = hub(new Intent().putExtra("pgview", FriendsActivity.PAGE_VIEW_INBOX));
        assertEquals(View.GONE, view(inbox, R.id.tab_group).getVisibility());
    }

    @Test
    public void bridgeCallsOfThePage() throws Exception {
        // dfltview 1 is games, as the reload URL below confirms.
        MainActivity hub = hub(new Intent().putExtra("dfltview", 1));
        WebView page = Hub.webView(hub);

        Hub.bridge(page, "setPreference", "color", "red");
        assertEquals("red", Hub.bridge(page, "getPreference", "color"));

        Hub.bridge(page, "showLoading");
        assertEquals(View.VISIBLE, view(hub, R.id.webview_loading_overlay).getVisibility());
        Hub.bridge(page, "hideLoading");
        assertEquals(View.INVISIBLE, view(hub, R.id.webview_loading_overlay).getVisibility());
        Hub.bridge(page, "showMiniSpinner");
        assertEquals(View.VISIBLE, view(hub, R.id.header_spinner).getVisibility());
        Hub.bridge(page, "hideMiniSpinner");
        assertEquals(View.INVISIBLE, view(hub, R.id.header_spinner).getVisibility());

        Hub.bridge(page, "setEnticeTxt", "Connect to see your friends");
        assertEquals("Connect to see your friends", ((TextView) hub.getWindow().getDecorView()
                .findViewById(R.id.entice_txt)).getText().toString());

        // A new stored base reloads at once, keeping the current layout query and fragment.
        Hub.bridge(page, "updateStoredUrl", "http://widgets.example/v2/index.html");
        assertEquals("http://widgets.example/v2/index.html?layout=games#games", Hub.lastUrl(page));

        Hub.bridge(page, "close");
        assertTrue(hub.isFinishing());
    }

    @Test
    public void launchApplicationOpensAnInstalledGameOrItsStorePageAndReportsTheClick() throws Exception {
        // Registers a launchable game and a market: handler, so both implicit intents below
        // resolve.
        ComponentName game = Device.installGame("com.meldelix.farmtown");
        Device.installMarketApp();
        MainActivity hub = hub(new Intent());
        WebView page = Hub.webView(hub);

        // An installed package starts its launcher activity directly and publishes an AdClick
        // call, which is awaited in the server's record.
        Hub.bridge(page, "launchApplication", "{\"packages\":[\"com.meldelix.farmtown\"],\"ids\":[\"5000002\"]}");
        assertEquals(game, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertTrue(StandIn.awaitCall("casper.publish", 1).contains("\"AdClick\""));

        Hub.bridge(page, "launchApplication", "{\"packages\":[\"com.meldelix.none\"],"
                + "\"marketUrl\":\"https://play.google.com/store/apps/details?id=com.meldelix.none\"}");
        assertEquals("market://details?id=com.meldelix.none",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // n = 2 waits for the second publish call, the one this click made.
        StandIn.awaitCall("casper.publish", 2);

        // openURL passes the URL on unchanged as a view intent.
        Hub.bridge(page, "openURL", "https://play.google.com/store/apps/details?id=x&pub=meldelix");
        assertEquals("https://play.google.com/store/apps/details?id=x&pub=meldelix",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(Boolean.FALSE, Hub.bridge(page, "isAmazonMarket"));
    }

    @Test
    public void subPagesPushTheBackStackCommentsPostAndSearchIsPublished() throws Exception {
        // Reported loads of sub-page fragments push a back stack: feeds, then profile 12, then
        // feed details 55. The last one shows the back button, the Comments title and the comment
        // box.
        MainActivity hub = hub(new Intent().putExtra("pgview", 7).putExtra("dfltview", 4));
        WebView page = Hub.webView(hub);
        Hub.pageFinished(page, PAGE + "?layout=games,friends,feeds#feeds");
        Hub.pageFinished(page, PAGE + "#profile=12");
        Hub.pageFinished(page, PAGE + "#feeddetails=55");
        assertEquals(View.VISIBLE, view(hub, R.id.btn_back).getVisibility());
        assertEquals("Comments", ((TextView) view(hub, R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, view(hub, R.id.fa_comment_cont).getVisibility());

        ((EditText) view(hub, R.id.fa_comment)).setText("nice one");
        // Posting publishes comment:postByNative with the id from #feeddetails=55 and the typed
        // text.
        view(hub, R.id.fa_comment_post).performClick();
        Hub.idle();
        assertEquals("javascript:$.publish(\"comment:postByNative\", [\"55\",\"nice one\"]);", Hub.lastUrl(page));

        // One back loads the previous entry, profile 12, and restores its title.
        view(hub, R.id.btn_back).performClick();
        Hub.idle();
        assertEquals(PAGE + "#profile=12", Hub.lastUrl(page));
        assertEquals("Profile", ((TextView) view(hub, R.id.title_text)).getText().toString());
        // With the profile load reported again, two backs end at the root layout URL, where the
        // back button is gone and the tabs return.
        Hub.pageFinished(page, PAGE + "#profile=12");
        view(hub, R.id.btn_back).performClick();
        view(hub, R.id.btn_back).performClick();
        Hub.idle();
        assertEquals(PAGE + "?layout=games,friends,feeds#feeds", Hub.lastUrl(page));
        assertEquals(View.GONE, view(hub, R.id.btn_back).getVisibility());
        assertEquals(View.VISIBLE, view(hub, R.id.tab_group).getVisibility());

        ((EditText) view(hub, R.id.search)).setText("bob");
        assertEquals("javascript:$.publish(\"search\", [\"bob\"]);", Hub.lastUrl(page));
    }

    @Test
    public void statusScreenReturnsThePostWhichIsPublishedToThePageAndBackReturnsNothing() throws Exception {
        MainActivity hub = hub(new Intent());
        WebView page = Hub.webView(hub);
        ShadowActivity shadow = shadowOf(hub);

        // showStatusScreen starts FriendsStatusActivity for a result; the test builds it from that
        // intent and delivers its result back by hand.
        Hub.bridge(page, "showStatusScreen");
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        FriendsStatusActivity status = Robolectric.buildActivity(FriendsStatusActivity.class, asked).setup().get();
        ((EditText) status.findViewById(R.id.input_field)).setText("Playing Word Duel");
        status.findViewById(R.id.share).performClick();
        assertTrue(status.isFinishing());
        // Share finishes with the typed text, which the hub publishes as status:post.
        shadow.receiveResult(asked, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        assertEquals("javascript:$.publish(\"status:post\", [\"Playing Word Duel\"]);", Hub.lastUrl(page));

        Hub.bridge(page, "showStatusScreen");
        asked = shadow.getNextStartedActivityForResult().intent;
        status = Robolectric.buildActivity(FriendsStatusActivity.class, asked).setup().get();
        // The screen's back button finishes without a postmsg extra, so the hub publishes nothing.
        status.findViewById(R.id.btn_back).performClick();
        assertNull(shadowOf(status).getResultIntent().getStringExtra("postmsg"));
        String before = Hub.lastUrl(page);
        shadow.receiveResult(asked, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        assertEquals(before, Hub.lastUrl(page));
        // A null cancel result is also ignored and leaves the hub open.
        shadow.receiveResult(asked, Activity.RESULT_CANCELED, null); // the system's back key
        assertEquals(before, Hub.lastUrl(page));
        assertFalse(hub.isFinishing());
    }

    @Test
    public void aBrokenBridgeIsCalledThroughUrlsAndOtherSitesOpenOutsideThePage() throws Exception {
        // Marks JavascriptBridgeTest as completed with a cached result of true, under which the
        // hub works through its URL-based interface. sCachedResult is reset in finally so later
        // tests start without it.
        ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sTestComplete", true);
        ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sCachedResult", true);
        try {
            MainActivity hub = hub(new Intent());
            WebView page = Hub.webView(hub);
            WebViewClient client = shadowOf(page).getWebViewClient();
            String help = "https://widgets.example/help?topic=a:b";
            client.shouldOverrideUrlLoading(page, "sgs://bridgeFix:openURL:" + URLEncoder.encode(help, "UTF-8"));
            assertEquals(help, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            client.shouldOverrideUrlLoading(page, "sgs://bridgeFix:setEnticeTxt:" + URLEncoder.encode("Friends: 3", "UTF-8"));
            Hub.idle();
            assertEquals("Friends: 3", ((TextView) hub.getWindow().getDecorView().findViewById(R.id.entice_txt)).getText().toString());
            client.shouldOverrideUrlLoading(page, "sgs://bridgeFix:showStatusScreen");
            assertEquals(FriendsStatusActivity.class.getName(),
                    shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());

            // Two arguments are two colon-separated fields: key color, value red.
            client.shouldOverrideUrlLoading(page, "sgs://bridgeFix:setPreference:color:red");
            // This interface cannot return a value to the page, so getPreference answers by
            // loading a script that sets window.gPrefResult.
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(hub, "mJSBrokenInterface"), "getPreference",
                    ClassParameter.from(String.class, "color"));
            assertEquals("javascript: window.gPrefResult=\"red\"", Hub.lastUrl(page));

            // A URL under the hub's base stays in the WebView; another host opens outside, and the
            // WebView keeps its last URL.
            client.shouldOverrideUrlLoading(page, PAGE + "#profile=3");
            assertEquals(PAGE + "#profile=3", Hub.lastUrl(page));
            client.shouldOverrideUrlLoading(page, "http://elsewhere.example/win.html");
            assertEquals(PAGE + "#profile=3", Hub.lastUrl(page));
            assertEquals("http://elsewhere.example/win.html",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sCachedResult", false);
        }
    }
}
