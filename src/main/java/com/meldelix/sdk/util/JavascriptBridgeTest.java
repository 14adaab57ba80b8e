/*
 * Reports to listeners, always asynchronously, whether the JavaScript bridge counts as broken.
 * Only on Android releases starting with "2.3" does it run a real test: a script loaded into an
 * off-screen WebView raises an alert carrying a numeric code, and MyChromeClient maps that code to
 * a result. All other releases get false without a test. The completion flag, cached result and
 * listener list are static, so they are shared by the singleton and the chrome client. Listeners
 * are held weakly, and the list is cleared after each notification, so every caller registers
 * again through isBridgeBroken.
 */
package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JavascriptBridgeTest {
    private static final int NON_WEBKIT = -1;
    private static final int JSC = 10;
    private static final int V8 = 20;

    private Context mContext;
    private Handler mHandler;
    
    /**
     * Once true, isBridgeBroken reuses sCachedResult instead of building a WebView.
     */
    private static boolean sTestComplete = false;
    /** Cached result of the bridge test. */
    private static boolean sCachedResult = false;
    /** Singleton for the class */
    private static JavascriptBridgeTest sInstance = null;
    /** Observers for the test listeners */
    private static ArrayList<WeakReference<BridgeTestListener>> sListeners = null;
    public static final String TAG = JavascriptBridgeTest.class.getSimpleName();
    
    private JavascriptBridgeTest(Context context) {
        // The singleton is static, so it keeps only the application context.
        mContext = context.getApplicationContext();
        // Bound to the looper of the thread that first calls getInstance; cached results are
        // delivered on that thread.
        mHandler = new Handler();
        if (sListeners == null) {
        	sListeners = new ArrayList<WeakReference<BridgeTestListener>>();
        }
    }
    
    public static JavascriptBridgeTest getInstance(Context context) {
        // Created lazily on the first call; any later context argument is ignored.
        if (sInstance == null) {
            sInstance = new JavascriptBridgeTest(context);
        }
        return sInstance;
    }
    
    private WebView setupTest() {
        WebView testView = new WebView(mContext);
        WebSettings settings = testView.getSettings();
        settings.setJavaScriptEnabled(true);
        testView.setWebChromeClient(new MyChromeClient());
        return testView;
    }
    
    public void isBridgeBroken(BridgeTestListener resultListener) {
        addListener(resultListener);
        boolean returnCached = false;
        String version = null;


        if (!sTestComplete) {
            // Determine if we need to run the test to set the value, or use the cached result.
            try {
                version = Build.VERSION.RELEASE;
                // For example, "4.0.4" caches false at once, while "2.3.6" leaves returnCached
                // false so the WebView test runs.
                if (!version.startsWith("2.3")) {
                    sCachedResult = false;
                    returnCached = true;
                    sTestComplete = true;
                }
            }
            catch (Throwable t) {
                // If the version check throws, returnCached stays false and the WebView test runs.
                Log.w(TAG, "version check failed");
            }
        }
        else {
            returnCached = true;
        }
        
        if (returnCached) {
            // Do this instead of calling the handler directly to make sure the result
            // is always returned asynchronously.
            Log.d(TAG, "Return cached Result");
            // The 50 ms delay makes the callback arrive after this method returns, as it would
            // with the WebView path.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(sCachedResult);
                }
            }, 50);
        } else {
            // Try and detect based on platform
            WebView test = setupTest();
            StringBuilder buff = new StringBuilder();
            // The script alerts NON_WEBKIT when window.devicePixelRatio is missing. Otherwise it
            // compares the escaped text of navigator.javaEnabled with this string and alerts
            // either V8 or JSC.
            buff.append("javascript: var v8string = 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D'; ");
            buff.append("if (window.devicePixelRatio) { ");
            buff.append("if (escape(navigator.javaEnabled.toString()) === v8string) {");
            buff.append(" alert('").append(V8).append("'); ");
            buff.append("} else {");
            buff.append(" alert('").append(JSC).append("');");
            buff.append("}");
            buff.append("} else { alert('").append(NON_WEBKIT).append("'); }");
            test.loadUrl(buff.toString());
        }
    }
    
    public void addListener(BridgeTestListener newListener) {
    	// Removing first keeps at most one entry per listener.
    	removeListener(newListener);
    	sListeners.add(new WeakReference<BridgeTestListener>(newListener));
    }
    
    public void removeListener(BridgeTestListener oldListener) {
    	for (int i = 0; i < sListeners.size(); i++) {
    		WeakReference<BridgeTestListener> reference = sListeners.get(i);
    		if (reference != null) {
    			BridgeTestListener listener = reference.get();
    			// The match is by identity, and only the first match is removed.
    			if (listener != null && listener == oldListener) {
    				sListeners.remove(i);
    				return;
    			}
    		}
    	}
    }
    
    private static void notifyListeners(boolean bridgeBroken) {
    	for (int i = 0; i < sListeners.size(); i++) {
    		WeakReference<BridgeTestListener> reference = sListeners.get(i);
    		if (reference != null) {
    			BridgeTestListener listener = reference.get();
    			if (listener != null) {
    				try {
    					listener.testResult(bridgeBroken);
    				} catch (Throwable t) {
    					Log.e(TAG, "Error notifying listeners of javascript bridge test result", t);
    				}
    			}
    		}
    	}
    	
    	// Reset the listeners
    	sListeners = new ArrayList<WeakReference<BridgeTestListener>>();
    }
    
    /** WebChromeClient which handles the javascript callbacks. */
    public static final class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            Log.d(TAG, "JS Alert: " + message);
            // Codes V8 (20) and NON_WEBKIT (-1) report false; JSC (10) reports true. Any other
            // number leaves the cache unchanged, but the test is still marked complete.
            switch (Integer.parseInt(message)) {
                case V8:  /** Drop through */
                case NON_WEBKIT:
                    sCachedResult = false;
                    notifyListeners(false);
                    break;
                case JSC:
                    sCachedResult = true;
                    notifyListeners(true);
                    break;
            }
            sTestComplete = true;
            // Confirming dismisses the alert, and returning true tells the WebView the alert was
            // handled.
            result.confirm();
            return true;
        }
    }
}
