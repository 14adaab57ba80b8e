/*
 * Drives XPromoActivity through Hub. It checks the page URL with gLocale appended and the
 * javascript: URL of globals injected after each page load, for zid, Facebook, combined and empty
 * extras. It also checks the JavaScript bridge calls, the no-connection dialog, and the fallback
 * used when the bridge is found broken. The activity keeps its WebView, the bridge-broken flag and
 * the load state in static fields, so tests see each other's state unless it is reset.
 */
package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.StandIn;
import com.meldelix.msc.app.Hub;
import com.meldelix.sdk.util.JavascriptBridgeTest;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XPromoActivityTest {

    private static final String PAGE = "http://zgn.static.meldelix.com/sgs/promo.html";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static XPromoActivity open(Intent extras) {
        return Hub.open(XPromoActivity.class, extras);
    }

    /**
     * Marks PAGE as finished in the current static WebView. It returns the last URL loaded there,
     * which is the javascript: URL that sets the page globals.
     */
    private static String globalsAfterPageLoad() {
        WebView page = XPromoActivity.getWebView();
        Hub.pageFinished(page, PAGE);
        return Hub.lastUrl(page);
    }

    @Test
    public void pageLoadsWithItsLocaleAndGetsTheGlobalsOfEachAuthMode() {
        XPromoActivity promo = open(new Intent().putExtra("url", PAGE).putExtra("gid", "80000004").putExtra("zid", "5551"));
        // The loaded URL is the "url" extra with "?gLocale=en_US" appended.
        assertEquals(PAGE + "?gLocale=en_US", Hub.lastUrl(XPromoActivity.getWebView()));
        // The WebView is placed as the first child of x_promo_inner_layout.
        assertEquals(XPromoActivity.getWebView(), ((android.view.ViewGroup) promo.findViewById(R.id.x_promo_inner_layout)).getChildAt(0));
        String zid = globalsAfterPageLoad();
        // Zid mode sets gZid, an empty gMasterZid, the server, game, device and locale, with
        // gAuthContext 'AuthIdentified', then calls setUpDAPI(). The script ends with
        // gSGS.pageView().
        assertTrue(zid, zid.startsWith("javascript:window.gZid='5551'; window.gMasterZid=''; window.gDapiServer='http://api.meldelix.com/'; "
                + "window.gGameId='80000004'; window.gDeviceId='3'; window.gLocale='en_US'; window.gAuthContext='AuthIdentified'; setUpDAPI();"));
        assertTrue(zid, zid.endsWith("gSGS.pageView();"));

        // A uid, token and expiry without a zid give 'AuthFacebookNoZid', and the three Facebook
        // globals come first.
        open(new Intent().putExtra("uid", "77").putExtra("aToken", "tok").putExtra("exp", "1999999999"));
        String facebook = globalsAfterPageLoad();
        assertTrue(facebook, facebook.startsWith("javascript:window.gUid='77'; window.gAccessToken='tok'; window.gExpires='1999999999'; "));
        assertTrue(facebook, facebook.contains("window.gAuthContext='AuthFacebookNoZid'"));

        // With both a zid and Facebook extras, the Facebook globals are still written before
        // gDapiServer.
        open(new Intent().putExtra("zid", "5551").putExtra("uid", "77").putExtra("aToken", "tok").putExtra("exp", "1"));
        assertTrue(globalsAfterPageLoad().contains("window.gUid='77'; window.gAccessToken='tok'; window.gExpires='1'; "
                + "window.gDapiServer='http://api.meldelix.com/'; "));

        // Without extras, the script starts directly with the server global.
        open(new Intent());
        assertTrue(globalsAfterPageLoad().startsWith("javascript:window.gDapiServer="));
    }

    @Test
    public void bridgeCallsOfThePage() throws Exception {
        // A button for the same gid exists before the page is opened, so the page's updateCount
        // call can be seen on that button's counter.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XPromoButton button = XPromoButtonTest.button(game, "80000004");
        button.cleanup();
        XPromoActivity promo = open(new Intent().putExtra("gid", "80000004"));
        WebView page = XPromoActivity.getWebView();

        Hub.bridge(page, "updateCount", "12");
        assertEquals("12", XPromoButtonTest.counter(button).getText().toString());

        Hub.bridge(page, "setPreference", "sgs_ver", "4");
        assertEquals("4", Hub.bridge(page, "getPreference", "sgs_ver"));
        // The test setup answers true to isAmazonMarket.
        assertEquals(Boolean.TRUE, Hub.bridge(page, "isAmazonMarket"));

        // The overlay toggles between VISIBLE and INVISIBLE, not GONE.
        Hub.bridge(page, "showLoading");
        assertEquals(View.VISIBLE, promo.findViewById(R.id.webview_loading_overlay).getVisibility());
        Hub.bridge(page, "hideLoading");
        assertEquals(View.INVISIBLE, promo.findViewById(R.id.webview_loading_overlay).getVisibility());
        // The load state is kept as an int in a static field of PromoWebView.
        Hub.bridge(page, "pageLoadState", "5");
        assertEquals(5, XPromoActivity.PromoWebView.getLoadState());

        // The package listed is not installed, so the market URL is started instead. A call
        // carrying "AdClick" is also recorded under casper.publish.
        Hub.bridge(page, "launchApplication", "{\"packages\":[\"com.meldelix.none\"],"
                + "\"marketUrl\":\"http://market.android.com/details?id=com.meldelix.none\"}");
        assertEquals("http://market.android.com/details?id=com.meldelix.none",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(StandIn.awaitCall("casper.publish", 1).contains("\"AdClick\""));
        Hub.bridge(page, "openURL", "http://widgets.example/help.html");
        assertEquals("http://widgets.example/help.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The new URL is loaded with the locale appended, while only the bare URL is stored under
        // URL_PREF_KEY.
        Hub.bridge(page, "updateStoredUrl", "http://zgn.static.meldelix.com/sgs/v2.html");
        assertEquals("http://zgn.static.meldelix.com/sgs/v2.html?gLocale=en_US", Hub.lastUrl(page));
        assertEquals("http://zgn.static.meldelix.com/sgs/v2.html",
                XPromoActivity.readPreference(XPromoActivity.URL_PREF_KEY));

        Hub.bridge(page, "close");
        assertTrue(promo.isFinishing());
    }

    @Test
    public void pageErrorShowsTheNoConnectionDialogWhoseButtonClosesTheScreen() {
        XPromoActivity promo = open(new Intent());
        WebView page = XPromoActivity.getWebView();
        // Sends a connect error to the WebView's client. Hub.idle then lets the dialog appear
        // before the checks.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", PAGE);
        Hub.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(promo.isFinishing());
        // The neutral button both dismisses the dialog and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Hub.idle();
        assertFalse(dialog.isShowing());
        assertTrue(promo.isFinishing());
    }

    @Test
    public void aBridgeFoundBrokenAfterTheViewExistsIsCalledThroughUrlsAndOtherSitesOpenOutside() throws Exception {
        XPromoActivity promo = open(new Intent().putExtra("url", PAGE));
        WebView page = XPromoActivity.getWebView();
        // With the bridge test marked complete and its cached result set, runBridgeTest flags the
        // bridge as broken. These static fields are reset in the finally block so other tests see
        // a working bridge.
        ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sTestComplete", true);
        ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sCachedResult", true);
        try {
            XPromoActivity.runBridgeTest(promo);
            Hub.idle();
            // The flag is appended with "&" because the promo URL already holds "?gLocale".
            assertTrue(XPromoActivity.getPromoUrl().contains("&gIsJSBridgeBroken=1"));
            Hub.pageFinished(page, PAGE);
            WebViewClient client = shadowOf(page).getWebViewClient();
            String help = "http://widgets.example/help?topic=a:b";
            // The target is URL-encoded and contains a colon of its own. The started intent
            // carries it decoded and whole, so that colon is not taken for a separator.
            client.shouldOverrideUrlLoading(page, "sgs://bridgeFix:openURL:" + URLEncoder.encode(help, "UTF-8"));
            assertEquals(help, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

            String before = Hub.lastUrl(page);
            // A URL on another site is not loaded in the WebView, whose last URL stays the same.
            // It is started as an outside activity instead.
            client.shouldOverrideUrlLoading(page, "http://elsewhere.example/win.html");
            assertEquals(before, Hub.lastUrl(page));
            assertEquals("http://elsewhere.example/win.html",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sCachedResult", false);
            ReflectionHelpers.setStaticField(XPromoActivity.class, "sJSBroken", false);
        }
    }
}
