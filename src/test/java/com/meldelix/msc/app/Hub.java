package com.meldelix.msc.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelix.sdk.msc.R;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;

/** Plays the WebView's page for a hub screen (FriendsActivity): its bridge calls and page loads. */
public final class Hub {

    private Hub() {
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T hub = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what creation posted before the test reads the hub.
        idle();
        return hub;
    }

    /** Runs what the main thread has due, including the bridge test's delayed answer. */
    public static void idle() {
        // Covers 100 ms of main-looper time. Delayed tasks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static WebView webView(Activity hub, int containerId) {
        // The WebView must be the container's first child, otherwise the cast throws.
        return (WebView) ((ViewGroup) hub.findViewById(containerId)).getChildAt(0);
    }

    public static WebView webView(Activity hub) {
        return webView(hub, R.id.friends_inner_layout);
    }

    public static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Calls the page bridge gSGS_Android as the page's script would, and returns its answer. */
    public static Object bridge(WebView view, String method, Object... args) throws Exception {
        // The name under which the page's script sees the bridge.
        Object bridge = shadowOf(view).getJavascriptInterface("gSGS_Android");
        for (Method m : bridge.getClass().getMethods()) {
            // Takes the first public method with that name and argument count. Argument types are
            // not compared.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed so a method declared on a non-public bridge class can still be invoked.
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Runs what the call posted to the main thread before the answer is returned.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The WebView engine reports a finished page load. */
    public static void pageFinished(WebView view, String url) {
        // Calls the client directly, since the shadow loads nothing. The hub must have set a
        // WebViewClient.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }
}
