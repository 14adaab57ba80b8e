/*
 * Shows a cross-promotion web page in one WebView that is kept in a static field and moved into
 * each new instance of this activity, so a loaded page survives the activity being recreated. The
 * page calls Java through ZJavaScriptInterface. That interface is either registered directly or,
 * when runBridgeTest finds the bridge broken, reached through marked URLs that MyWebClient
 * dispatches by reflection. After each load MyWebClient pushes identifiers, server URL and locale
 * into page globals. The page reports back through pageLoadState, which gates the pageView call in
 * onResume. Settings and identifiers are static, so every instance shares them.
 */
package com.meldelix.sdk.msc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sCurrentInstance points at the resumed instance only, so static callbacks check it for null
 * before using an activity.
 */
public class XPromoActivity extends Activity {
        
    /**
     * Preference key under which updateUrl stores the promo URL; getPromoUrl reads it back when no
     * URL is set in memory.
     */
    public static final String URL_PREF_KEY = "X_Promo_Url";
    public static final String SHARED_PREFS_KEY = "XPromoActivity_Prefs";
    static final String TAG = XPromoActivity.class.getSimpleName();
    /**
     * Set in onCreate or by setupPreferences; readPreference and writePreference use it without a
     * null check, so one of those must run first.
     */
    private static SharedPreferences sPreferences;

    private static final String DEFAULT_PROMO_URL = "https://zgn.static.meldelix.com/sgs/index.html";
    /**
     * Current promo URL, null until set from extras, updateUrl, overridePromoUrl or the fallback
     * in getPromoUrl; its host decides which links stay inside the WebView.
     */
    private static String X_PROMO_URL;
    private static String DAPI_SERVER_URL = "http://api.meldelix.com/";
    /**
     * Pushed to the page as gDeviceId; only setDeviceId in debug mode changes it.
     */
    private static String ANDROID_DEVICE_ID = "3";

    /**
     * When true, JavaScript alerts and page errors also show as toasts, and the override setters
     * and setDeviceId take effect.
     */
    private static boolean DEBUG_MODE = false;
        
    /**
     * Modes derived by setExtras from which identifiers arrived; onPageFinished picks the globals
     * to push from them, and getAuthContextString the label.
     */
    public static final int AUTH_NONE = 0;
    public static final int AUTH_ZID = 1;
    public static final int AUTH_FB_NO_ZID = 2;
    public static final int AUTH_FB_ZID = 3;
    private static int AUTH_MODE = AUTH_NONE;
        
    /**
     * Identifiers copied from the launch extras and written into page globals by onPageFinished;
     * they persist across instances until a later non-null bundle replaces them.
     */
    private static String sUid;
    private static String sZid;
    private static String sAccessToken;
    private static String sExpires;
    private static String sGameId;
    private static String sMasterZid;
    private static String sUuid;
    private static String sAppId;

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while an instance is in the
     * foreground; bridge methods use it to reach an activity.
     */
    static XPromoActivity sCurrentInstance;
    /**
     * Overlay of the latest layout; each onCreate replaces it with the new instance's view.
     */
    private static FrameLayout sLoadingOverlay = null;
    private boolean mVisible = false;

        
    /**
     * Result of runBridgeTest; when true the page's calls arrive as marked URLs instead of through
     * addJavascriptInterface.
     */
    private static boolean sJSBroken = false;

    /**
     * Called directly by the URL workaround and by getPromoUrl, so it must be non-null whenever
     * sJSBroken is true.
     */
    private static ZJavaScriptInterface sJSBrokenInterface;

    /**
     * Marker that shouldOverrideUrlLoading looks for to tell a bridge call from a normal
     * navigation.
     */
    private static final String sJsBFixUrlId = "bridgeFix";

    /**
     * Name under which the interface object is exposed to the page's JavaScript.
     */
    public static final String SGS_PACKAGE_NAME = "gSGS_Android";
    /**
     * One WebView shared by all instances; onCreate reparents it into the new layout instead of
     * building another, keeping the loaded page.
     */
    private static PromoWebView sWebView = null;

    /**
     * Copy-on-write list shared by the static add, remove and notify methods; addCountListener
     * keeps duplicates out.
     */
    private static List<XPromoCountListener> sCountListeners = new CopyOnWriteArrayList<XPromoCountListener>();

    public static final String BUNDLE_UID = "uid";
    public static final String BUNDLE_ZID = "zid";
    public static final String BUNDLE_MASTER_ZID = "mzid";
    public static final String BUNDLE_ACCESS_TOKEN = "aToken";
    public static final String BUNDLE_EXPIRES = "exp";
    public static final String BUNDLE_GAME_ID = "gid";
    public static final String BUNDLE_UUID = "uuid";
    public static final String BUNDLE_APP_ID = "appId";
    public static final String BUNDLE_URL = "url";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_promo_activity);
        sLoadingOverlay = (FrameLayout)this.findViewById(R.id.webview_loading_overlay);
        // The overlay starts hidden and is shown only when a new WebView is built below or the
        // page asks for it.
        sLoadingOverlay.setVisibility(View.INVISIBLE);

        // Reset before setExtras so a launch without a complete set of identifiers does not
        // inherit the previous launch's mode.
        AUTH_MODE = AUTH_NONE;
        Bundle extras = getIntent().getExtras();
        setExtras(extras);

        // A store already supplied through setupPreferences is kept; otherwise this activity's
        // private store is opened.
        if(sPreferences == null) {
            sPreferences = this.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        }


        FrameLayout webViewCont = (FrameLayout)this.findViewById(R.id.x_promo_inner_layout);
        boolean loadURL = false;
        // A new WebView needs its first load; a reused one is reloaded only if its page never
        // reported STATE_LOADED.
        if(sWebView == null) {
            sWebView = createWebView(this);
            loadURL = true;
            showLoadingOverlay();
        } else if (sWebView.getLoadState() != PromoWebView.STATE_LOADED) {
            Log.i(TAG, "Page wasn't loaded refreshing");
            loadURL = true;
        }
        
        // The shared view may still sit in a previous instance's layout, and addView fails on a
        // view that already has a parent, so it is detached first.
        ViewParent parent = sWebView.getParent();
        if(parent != null) {
            try {
                ((FrameLayout)parent).removeView(sWebView);
            } catch(Throwable t) {
                Log.e(TAG, "Unable to remove webview from parent");
            }
        } 
        webViewCont.addView(sWebView);
        webViewCont.requestLayout();
        sWebView.requestLayout();
        if (loadURL)
            sWebView.loadUrl(getPromoUrl());
    }
           
    public static int getAuthMode() {
        return AUTH_MODE;
    }

    /**
     * Asks JavascriptBridgeTest whether the JavaScript interface works and stores the answer in
     * sJSBroken from the listener callback. createWebView reads sJSBroken only once, so a result
     * that arrives after the view is built does not change how that view's bridge is wired.
     * Creating the fallback interface here still lets getPromoUrl read preferences.
     */
    public static void runBridgeTest(final Context context) {
        JavascriptBridgeTest tester = JavascriptBridgeTest.getInstance(context);
        tester.isBridgeBroken(new BridgeTestListener() {
            public void testResult(boolean isBridgeBroken) {
                sJSBroken = isBridgeBroken;
                if(sJSBroken && sJSBrokenInterface == null) {
                    sJSBrokenInterface = new ZJavaScriptInterface();
                }
            }
        });
    }

    /**
     * Builds the promo WebView with JavaScript on, file access and zoom off, and this class's
     * chrome and web clients; the value of sJSBroken at this moment picks the bridge path.
     */
    public static PromoWebView createWebView(Context context) {

        PromoWebView view = new PromoWebView(context);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        
        WebSettings wSettings = view.getSettings();
        wSettings.setSavePassword(false);
        wSettings.setSaveFormData(true);
        wSettings.setJavaScriptEnabled(true);
        // The app cache is left off when the release string starts with 2.2.
        if(!android.os.Build.VERSION.RELEASE.startsWith("2.2")) {
            wSettings.setAppCacheEnabled(true);
        }
        wSettings.setAllowFileAccess(false);
        wSettings.setSupportZoom(false);
        view.setWebChromeClient(new MyChromeClient(context));
        view.setWebViewClient(new MyWebClient(context));
        if(!sJSBroken) {
            view.addJavascriptInterface(new ZJavaScriptInterface(), SGS_PACKAGE_NAME);
        } else {
            // Bridge calls arrive as URLs instead and are dispatched by MyWebClient
            sJSBrokenInterface = new ZJavaScriptInterface();
        }
        
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return view;
    }
        
    /**
     * Replaces the store used by readPreference, writePreference, getPromoUrl and updateUrl;
     * onCreate keeps it if already set.
     */
    public static void setupPreferences(SharedPreferences prefs) {
        sPreferences = prefs;
    }

    /**
     * Copies identifiers from the launch bundle and derives AUTH_MODE from which are present. A
     * ZID gives AUTH_ZID, raised to AUTH_FB_ZID when uid, token and expiry are all present too;
     * those three alone give AUTH_FB_NO_ZID. Example: zid and uid without a token give AUTH_ZID. A
     * null bundle changes nothing, and a bundle with no complete set leaves AUTH_MODE as it was.
     */
    public static void setExtras(Bundle extras) {

        if (extras != null) {
            sUid = extras.getString(BUNDLE_UID);
            sZid = extras.getString(BUNDLE_ZID);
            sAccessToken = extras.getString(BUNDLE_ACCESS_TOKEN);
            sExpires = extras.getString(BUNDLE_EXPIRES);
            sGameId = extras.getString(BUNDLE_GAME_ID);
            sMasterZid = extras.getString(BUNDLE_MASTER_ZID);
            sUuid = extras.getString(BUNDLE_UUID);
            sAppId = extras.getString(BUNDLE_APP_ID);

            // Stored as empty so onPageFinished pushes an empty master ZID rather than the text
            // null that appending a null String produces.
            if(sMasterZid == null) {
                sMasterZid = "";
            }

            if(sZid != null) {
                AUTH_MODE = AUTH_ZID;
                if(sUid != null && sAccessToken != null && sExpires != null) {
                    AUTH_MODE = AUTH_FB_ZID;
                }
            } else if(sUid != null && sAccessToken != null && sExpires != null) {
                AUTH_MODE = AUTH_FB_NO_ZID;
            }        

            // An empty or missing url extra keeps the current promo URL.
            String newUrl = extras.getString(BUNDLE_URL);
            if(!TextUtils.isEmpty(newUrl)) {
                X_PROMO_URL = newUrl;
            }

        }
    }

    /**
     * onCreate reparents a view set here instead of building its own.
     */
    public static void setWebView(PromoWebView newView) {
        sWebView = newView;
    }
    public static PromoWebView getWebView() {
        return sWebView;
    }


    @Override
        public void onPause() {
            super.onPause();
            hideLoadingOverlay();
            mVisible = false;
            sCurrentInstance = null;
        }

    @Override
        public void onResume() {
            super.onResume();
            mVisible = true;

            if(sWebView != null) {
                if(sWebView.getLoadState() == PromoWebView.STATE_LOADED) {
                    Log.d(TAG, "CALL gSGS.pageView()!");
                    StringBuilder sb = new StringBuilder();
                    sb.append("javascript: window.android_height=");
                    
                    // Pass the promo size in pixels, chosen by screen size and orientation
                    DisplayMetrics metrics = new DisplayMetrics();
                    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float dip2px = metrics.density;
                    // Screen size in density-independent pixels; the sizes below are in dp and are
                    // scaled back to pixels for the page.
                    int dpW = (int) (metrics.widthPixels / dip2px);
                    int dpH = (int) (metrics.heightPixels / dip2px);
                    // Example: a 1280x800 screen at density 2 is 640x400 dp, landscape but not
                    // large, so it gets height 287*2=574 and width 488*2=976; at density 1 it is
                    // 1280x800 dp, takes this branch and gets 437x318.
                    if(dpW >= 960 && dpH >= 720){
                    	sb.append((int)(437*dip2px) );
                    	sb.append(";window.android_width=");
                        sb.append( (int)(318*dip2px));
                    }else if(dpW > dpH){
                    	sb.append((int)(287*dip2px) );
                    	sb.append(";window.android_width=");
                        sb.append( (int)(488*dip2px));
                    }else{
                    	sb.append((int)(437*dip2px) );
                    	sb.append(";window.android_width=");
                        sb.append( (int)(318*dip2px));
                    }
                    sb.append("; gSGS.pageView();");
                    sWebView.loadUrl(sb.toString());
                }
            }
            // From here bridge methods such as launchApplication and openURL act on this instance.
            sCurrentInstance = this;
        }

    /**
     * True only for a resumed instance; used so error dialogs are built only with a visible
     * activity.
     */
    private static boolean isActivityVisible() {
        return sCurrentInstance == null ? false : sCurrentInstance.mVisible;
    }

    /**
     * A listener already registered is ignored, so each gets one call per update.
     */
    public static void addCountListener(XPromoCountListener listener) {
        if(!sCountListeners.contains(listener)) {
            sCountListeners.add(listener);
        }
    }

    public static void removeCountListener(XPromoCountListener listener) {
        if(sCountListeners.contains(listener)) {
            sCountListeners.remove(listener);
        }
    }

    /**
     * Delivers the count to each listener; an exception from one is logged so the others are still
     * called.
     */
    private static void notifyCountListeners(int newCount) {
        final int total = sCountListeners.size();
        for(int i = 0; i < total; i++) {
            try {
                sCountListeners.get(i).updateCount(newCount);
            } catch(Throwable t) {
                Log.w(TAG, "Error notifying listener of count update", t);
            }
        }
    }

    /**
     * Confirms every JavaScript alert at once, so the page never waits on a dialog, and in debug
     * mode also shows it as a toast. It keeps the application context because the shared view
     * outlives activity instances.
     */
    public static final class MyChromeClient extends WebChromeClient {
        Context mContext;

        MyChromeClient(Context context) {
            mContext = context.getApplicationContext();
        }

        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            Log.d(TAG, "JS Alert: " + message);
            if(DEBUG_MODE) {
                Toast.makeText(mContext, "JavaScript Alert: " + message, Toast.LENGTH_LONG).show();   
            }
            result.confirm();
            return true;
        }
    }

    /**
     * Posts to the overlay's thread so the page can call it from the bridge thread; does nothing
     * before the first onCreate.
     */
    public static void showLoadingOverlay() {
        if(sLoadingOverlay != null) {
            sLoadingOverlay.post(new Runnable() {
                public void run() {
                    sLoadingOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Also run from onPause, so leaving the screen clears an overlay that launchApplication
     * showed.
     */
    public static void hideLoadingOverlay() {
        if(sLoadingOverlay != null) {
            sLoadingOverlay.post(new Runnable() {
                public void run() {
                    sLoadingOverlay.setVisibility(View.INVISIBLE);

                }
            });
        }
    }


        
    /**
     * Keeps navigation on the promo host and sends other hosts outside. It turns marked URLs into
     * bridge calls while the interface is broken, shows a dialog on network errors and pushes page
     * globals after each load.
     */
    public static final class MyWebClient extends WebViewClient {
	
        /**
         * Codes in sMethodMap that group the bridge methods by the arguments invokeMethod passes
         * them.
         */
        private static final int METHOD_CLOSE = 0;
        private static final int METHOD_UPDATEURL = 1;
        private static final int METHOD_LAUNCHAPP = 2;
        private static final int METHOD_SHOWLOADING = 3;
        private static final int METHOD_HIDELOADING = 4;
        private static final int METHOD_ISAMZMARKET = 5;
        private static final int METHOD_GETPREF = 6;
        private static final int METHOD_SETPREF = 7;
        private static final int METHOD_OPENURL = 8;
        private static final int METHOD_UPCOUNT = 9;
        private static final int METHOD_PAGESTATE = 10;

        /**
         * Built by setupBridgeWorkaround on each finished page while the bridge is broken;
         * invokeMethod needs it built.
         */
        private static HashMap<String,Integer> sMethodMap = null;

        Context mContext = null;
        MyWebClient(Context context) {
            mContext = context.getApplicationContext();
        }
	
        /**
         * Runs one bridge call encoded in a URL by reflection on sJSBrokenInterface, then loads
         * window.gSGS.advanceQueue with the method name. That acknowledgement is sent even when
         * the name is unknown or the call threw.
         */
        private void invokeMethod(String url) {
            Log.d(TAG, "invoke Method: " + url);

            // The method name is the third ':'-separated token, followed by its parameters
            StringTokenizer tk = new StringTokenizer(url, ":");
            // Example: tokens a, b, setPreference, key, value give method setPreference with
            // parameters key and value; a parameter containing ':' would split into extra tokens.
            tk.nextToken();
            tk.nextToken();
            String methodName = tk.nextToken();


            ArrayList<String> params = new ArrayList<String>();
            while(tk.hasMoreElements()) {
                params.add(tk.nextToken());
            }

            if(sMethodMap.containsKey(methodName)) {

                switch(sMethodMap.get(methodName)) {
                // These take no arguments, so parameters are ignored.
                case METHOD_CLOSE:
                case METHOD_SHOWLOADING:
                case METHOD_HIDELOADING:
                case METHOD_ISAMZMARKET:
                    try {
                        Method m = ZJavaScriptInterface.class.getMethod(methodName);
                        m.invoke(sJSBrokenInterface);
                    } catch(Throwable t) {
                        Log.e(TAG, "Error invoking method " + methodName, t);
                    }
                    break;

                // These take a URL or JSON string that may be percent-encoded; the first parameter
                // is decoded, and control then falls through to the one-argument call below.
                case METHOD_UPDATEURL:
                case METHOD_LAUNCHAPP:
                case METHOD_OPENURL:
                    try {
                        params.set(0,URLDecoder.decode(params.get(0), "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        Log.e(TAG, "Error unescaping parameter string", e1);
                    }

                // One String argument, the first parameter; a missing one ends in the logged
                // catch.
                case METHOD_GETPREF:
                case METHOD_UPCOUNT:
                case METHOD_PAGESTATE:
                    try {
                        Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class);
                        m.invoke(sJSBrokenInterface, params.get(0));
                    } catch(Throwable t) {
                        Log.e(TAG, "Error invoking method " + methodName, t);
                    }
                    break;

                // Needs two parameters, key then value; a missing value throws and is logged.
                case METHOD_SETPREF:
                    try {
                        Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class, String.class);
                        m.invoke(sJSBrokenInterface, params.get(0), params.get(1));
                    } catch(Throwable t) {
                        Log.e(TAG, "Error invoking method " + methodName, t);
                    }
                    break;
                default:
                    break;
                };

            } else {
                Log.e(TAG, "Undefined method: " + methodName);
            }

            StringBuilder result = new StringBuilder();
            // The method name lets the page match the acknowledgement to its call.
            result.append("javascript: window.gSGS.advanceQueue('");
            result.append(methodName);
            result.append("');");

            if(sWebView != null) {
                sWebView.loadUrl(result.toString());
            }

            Log.i(TAG, "notify function complete: " + result.toString());
        }
	
	
        @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(sJSBroken && url.contains(sJsBFixUrlId)) {
                invokeMethod(url);
            } else if(!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(X_PROMO_URL)).getHost())) {
                // pages of other sites open outside, away from the bridge
                if(sCurrentInstance != null) {
                    sCurrentInstance.openUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }
	
	
	
        @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {

            if(DEBUG_MODE) {
                Toast.makeText(mContext, "Page Error: " + description, Toast.LENGTH_LONG).show();
            }

            switch (errorCode) {
            case ERROR_BAD_URL:
            case ERROR_TIMEOUT:
            case ERROR_CONNECT:
            case ERROR_AUTHENTICATION:
            case ERROR_HOST_LOOKUP:
            case ERROR_UNKNOWN:

                if(isActivityVisible()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(sCurrentInstance);
                    builder.setTitle(R.string.no_connection_title);
                    builder.setMessage(R.string.no_connection_message);
                    builder.setCancelable(false);
                    builder.setNeutralButton(R.string.close, new CloseScreenListener(this));
                    // Posted to the view's thread, where the builder creates and shows the dialog.
                    view.post(new ShowDialogTask(this, builder));
                }
                break;

            default:
                break;
            }
            Log.e(TAG, "Web View Error: (" + errorCode + ") " + description);
        }

        /**
         * Lists each method name the page may send in a bridge URL; names not listed are logged as
         * undefined and only acknowledged.
         */
        private void setupBridgeWorkaround(WebView view) {
            sMethodMap = new HashMap<String,Integer>();
            sMethodMap.put("close", Integer.valueOf(METHOD_CLOSE));
            sMethodMap.put("updateStoredUrl", Integer.valueOf(METHOD_UPDATEURL));
            sMethodMap.put("launchApplication", Integer.valueOf(METHOD_LAUNCHAPP));
            sMethodMap.put("showLoading", Integer.valueOf(METHOD_SHOWLOADING));
            sMethodMap.put("hideLoading", Integer.valueOf(METHOD_HIDELOADING));
            sMethodMap.put("isAmazonMarket", Integer.valueOf(METHOD_ISAMZMARKET));
            sMethodMap.put("getPreference", Integer.valueOf(METHOD_GETPREF));
            sMethodMap.put("setPreference", Integer.valueOf(METHOD_SETPREF));
            sMethodMap.put("openURL", Integer.valueOf(METHOD_OPENURL));
            sMethodMap.put("updateCount", Integer.valueOf(METHOD_UPCOUNT));
            sMethodMap.put("pageLoadState", Integer.valueOf(METHOD_PAGESTATE));
        }

        @Override
            public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "Page load complete, push JS details");

            // If the bridge is broken set up our method mapping.
            if(XPromoActivity.sJSBroken) {
                setupBridgeWorkaround(view);
            }

            StringBuilder sb = new StringBuilder();

            sb.append("javascript:");


            // AUTH_NONE adds no identity globals; AUTH_ZID, for example, pushes gZid and
            // gMasterZid but no token.
            switch(AUTH_MODE) {
            case AUTH_FB_NO_ZID:
                sb.append("window.gUid='"); sb.append(sUid); sb.append("'; ");
                sb.append("window.gAccessToken='"); sb.append(sAccessToken); sb.append("'; ");
                sb.append("window.gExpires='"); sb.append(sExpires); sb.append("'; ");
                break;
            case AUTH_FB_ZID:
                sb.append("window.gZid='"); sb.append(sZid); sb.append("'; ");
                sb.append("window.gMasterZid='"); sb.append(sMasterZid); sb.append("'; ");
                sb.append("window.gUid='"); sb.append(sUid); sb.append("'; ");
                sb.append("window.gAccessToken='"); sb.append(sAccessToken); sb.append("'; ");
                sb.append("window.gExpires='"); sb.append(sExpires); sb.append("'; ");
                break;
            case AUTH_ZID:
                sb.append("window.gZid='"); sb.append(sZid); sb.append("'; ");
                sb.append("window.gMasterZid='"); sb.append(sMasterZid); sb.append("'; ");
                break;
            }

            sb.append("window.gDapiServer='"); sb.append(DAPI_SERVER_URL); sb.append("'; ");
            sb.append("window.gGameId='"); sb.append(sGameId); sb.append("'; ");
            sb.append("window.gDeviceId='"); sb.append(ANDROID_DEVICE_ID); sb.append("'; ");
            sb.append("window.gLocale='"); sb.append(Locale.getDefault().toString()); sb.append("'; ");
            // The same label that getAuthContextString gives, so page and log agree on the mode.
            sb.append("window.gAuthContext='"); sb.append(getAuthContextString(AUTH_MODE)); sb.append("'; ");
            sb.append("setUpDAPI();");
            if( (sCurrentInstance != null) && sCurrentInstance.mVisible) {
                sb.append("gSGS.pageView();");
            }
            Log.i(TAG, "push details for auth context: " + getAuthContextString(AUTH_MODE));
            view.loadUrl(sb.toString());
            PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
        }

        /** Closes the X-Promo screen from the network-error dialog's button. */
        static final class CloseScreenListener implements DialogInterface.OnClickListener {
            final XPromoActivity.MyWebClient webClient;

            CloseScreenListener(XPromoActivity.MyWebClient webClient) {
                this.webClient = webClient;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    XPromoActivity.sCurrentInstance.finish();
                } catch (Throwable t) {
                    Log.e(TAG, "Error closing x-promo window", t);
                }
            }
        }

        /** Shows the network-error dialog on the view's thread. */
        static final class ShowDialogTask implements Runnable {
            final XPromoActivity.MyWebClient webClient;
            private final AlertDialog.Builder builder;

            ShowDialogTask(XPromoActivity.MyWebClient webClient, AlertDialog.Builder builder) {
                this.webClient = webClient;
                this.builder = builder;
            }

            @Override
            public void run() {
                builder.show();
            }
        }
    }

    /**
     * WebView subclass whose load state is static, so it describes the shared page rather than any
     * one view object.
     */
    public static class PromoWebView extends WebView {

        static final int STATE_LOADING = 0;
        /**
         * pageLoadState with "5" sets this; setLoadState drops any value other than 0 and 5.
         */
        static final int STATE_LOADED = 5;
        private static int sLoadState = STATE_LOADING;

        public PromoWebView (Context context, AttributeSet attrs,
                int defStyle)
        {
            super(context, attrs, defStyle);
        }
        public PromoWebView (Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
        public PromoWebView (Context context)
        {
            super(context);
        }
        /**
         * Example: "5" from the page stores STATE_LOADED, "3" is logged and dropped, and
         * unparsable text becomes 0, STATE_LOADING.
         */
        public static void setLoadState(int loadState) {
            if(loadState != STATE_LOADED && loadState != STATE_LOADING) {
                Log.d(TAG, "Invalid state sent to setLoadState in PromoWebView, ignoring state change");
            } else {
                sLoadState = loadState;
            }
        }
        public static int getLoadState() {
            return sLoadState;
        }
    }

    /**
     * Methods the page calls by name, through addJavascriptInterface or through invokeMethod's
     * reflection; those that need an activity first check for a current instance.
     */
    public static final class ZJavaScriptInterface {


        public boolean isBridgeBroken() {
            return false;
        }

        public ZJavaScriptInterface() {

        }   

        public void close() {
            Log.i(TAG, "Close window!");
            if(sCurrentInstance != null) {
                sCurrentInstance.finish();
            }
        }

        public void updateStoredUrl(String newUrl) {
            XPromoActivity.updateUrl(newUrl);
        }

        /**
         * Tries each name in packages in order and opens the first installed one, tracking a click
         * with the matching ids entry if there is one. If none opens, or packages is missing, it
         * opens marketUrl and tracks a click with no id. Example: packages [a, b], ids [1, 2],
         * only b installed: b opens and the click is tracked with id 2.
         */
        public void launchApplication(String infoJSON) {
            if(sCurrentInstance == null) {
                Log.e(TAG, "Attempt to launch application without displaying page to user!");
            } else {
                showLoadingOverlay();
                Log.i(TAG, "Launch app string: " + infoJSON);

                JSONObject jsonObj = null;

                if(infoJSON != null && infoJSON.length() >= 2) { // A query of [] would still be 2 characters
                    try {
                        jsonObj = new JSONObject(infoJSON);
                    } catch(JSONException e) {
                        Log.e(TAG, "Error parsing JSON Object from server", e);
                    }

                    if(jsonObj != null) {
                        JSONArray packages = null;
                        JSONArray ids = null;
                        try{
                            packages = jsonObj.getJSONArray("packages");
                        } catch(JSONException e) {
                            Log.e(TAG, "Error parsing JSON Array packages", e);
                        }

                        if(jsonObj.has("ids")) {
                            try {
                                ids = jsonObj.getJSONArray("ids");
                            } catch(JSONException e) {
                                Log.e(TAG, "Error parsing JSON Array gameids", e);
                            }
                        }

                        if(packages != null && packages.length() > 0 ) {
                            for(int i = 0; i < packages.length(); i++) {
                                try {
                                    String currentPackage = packages.getString(i);
                                    if(sCurrentInstance.openApplication(currentPackage)) {
                                        try {
                                            if( (ids != null) && ids.length() > i) {
                                                InstallTracker tracking = InstallTracker.getInstance(sCurrentInstance);

                                                tracking.adClicked(sGameId, ids.getString(i), currentPackage);
                                            }
                                        } catch(Throwable t) {
                                            Log.e(TAG, "error tracking ad click", t);
                                        }

                                        // Returning here skips the market fallback below.
                                        return;
                                    }
                                } catch(JSONException e) {
                                    Log.e(TAG, "Error retrieving string package name from packages array", e);
                                }
                            }
                        }

                        // A missing marketUrl is only logged; the overlay shown above then stays
                        // until hideLoading or onPause.
                        try {
                            String marketUrl = jsonObj.getString("marketUrl");
                            sCurrentInstance.openUrl(marketUrl);

                            InstallTracker tracking = InstallTracker.getInstance(sCurrentInstance);

                            tracking.adClicked(sGameId, null, marketUrl);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error retrieving market url from json object", e);
                        }
                    }
                }
            }
        }


        public void showLoading() {
            showLoadingOverlay();
        }
        public void hideLoading() {
            hideLoadingOverlay();
        }

        public boolean isAmazonMarket() {
            boolean result = false;
            if(sCurrentInstance != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=foo"));
                PackageManager pm = sCurrentInstance.getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list.size() <= 0) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * invokeMethod discards return values, so with the broken bridge the result is also
         * written to window.gPrefResult, JSON-quoted or null.
         */
        public String getPreference(String key) {
            String result = readPreference(key);
            Log.i(TAG, "Get Pref called: " + key + " Value: " + result);

            if(sJSBroken && sWebView != null) {
                sWebView.loadUrl("javascript: window.gPrefResult=" + (result == null ? "null" : JSONObject.quote(result)));
            }

            return result;
        }
        

        /**
         * The commit result from writePreference is not passed back to the page.
         */
        public void setPreference(String key, String newValue) {
            Log.i(TAG, "Write pref: " + newValue + " to key: " + key);
            writePreference(key, newValue);
        }

        public void openURL(String url) {
            if(sCurrentInstance != null) {
                sCurrentInstance.openUrl(url);
            }
        }

        /**
         * Null or empty becomes 0, and unparsable text also leaves 0, so "abc" notifies listeners
         * with 0.
         */
        public void updateCount(String newCount) {
            Log.i(TAG, "Update Button Count: " + newCount);
            newCount = (newCount == null || newCount.equals("") ? "0" : newCount);

            int theCount = 0;
            try {
                theCount = Integer.parseInt(newCount);
            } catch(Throwable t) {
                Log.e(TAG, "Error parsing count", t);
            }

            notifyCountListeners(theCount);
        }

        /**
         * Same null, empty and parse-failure handling as updateCount before the number reaches
         * setLoadState.
         */
        public void pageLoadState(String state) {
            state = (state == null || state.equals("") ? "0" : state);
            int loadState = 0;
            try {
                loadState = Integer.parseInt(state);
            } catch(Throwable t) {
                Log.e(TAG, "Error parsing pageLoadState", t);
            }

            Log.i(TAG, "Set page state: " + loadState);
            PromoWebView.setLoadState(loadState);

        }
    }
    /**
     * Only in debug mode does a non-empty value replace the server URL; otherwise the current one
     * is returned unchanged, so the return value is always the URL in effect.
     */
    public static String overrideDAPIurl(String newUrl) {
        if(DEBUG_MODE && newUrl != null && !newUrl.equals("")) {
            DAPI_SERVER_URL = newUrl;
        } else {
            newUrl = DAPI_SERVER_URL;
        }
        return newUrl;
    }

    /**
     * Same rule for the promo URL; the change shows on the next load built by getPromoUrl.
     */
    public static String overridePromoUrl(String newUrl) {
        if(DEBUG_MODE && newUrl != null && !newUrl.equals("")) {
            X_PROMO_URL = newUrl;
        } else {
            newUrl = X_PROMO_URL;
        }
        return newUrl;
    }

    /**
     * Resolves the base URL from memory, then the stored preference, then the built-in default,
     * treating empty and the text null as missing, and caches the choice. It adds gLocale after ?
     * or &, depending on whether a query exists. Example: a base ending ?a=1 gives
     * ?a=1&gLocale=en_US. With the broken bridge it also appends stored preference values, each
     * defaulting to 0.
     */
    public static String getPromoUrl() {
        if(X_PROMO_URL == null || X_PROMO_URL.equals("") || X_PROMO_URL.equals("null")) {
            String newUrl = null;
            if(sPreferences != null) {
                newUrl = sPreferences.getString(URL_PREF_KEY, null);
            }

            if(newUrl == null || newUrl.equals("") || newUrl.equals("null")) {
                newUrl = DEFAULT_PROMO_URL;
            }

            X_PROMO_URL = newUrl;
        }

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(X_PROMO_URL); 

        if(X_PROMO_URL.contains("?")) {
            urlBuilder.append("&");
        } else {
            urlBuilder.append("?");
        }
        urlBuilder.append("gLocale=");
        urlBuilder.append(Locale.getDefault().toString());

        // Each getPreference call here also loads a gPrefResult script into sWebView when that
        // view exists.
        if(sJSBroken) {
            String lastViewed = sJSBrokenInterface.getPreference("lastViewed");
            lastViewed = (lastViewed == null ? "0" : lastViewed);
            urlBuilder.append("&gLastViewed=").append(lastViewed);

            String version = sJSBrokenInterface.getPreference("sgs_ver");
            version = (version == null ? "0" : version);
            urlBuilder.append("&gSGSVersion=").append(version);


            urlBuilder.append("&gIsAmazonMarket=").append((sJSBrokenInterface.isAmazonMarket() ? "1" : "0"));
            urlBuilder.append("&gIsJSBridgeBroken=1");

            String modifyTime = sJSBrokenInterface.getPreference("prevModifyTime");
            modifyTime = (modifyTime == null ? "0" : modifyTime);
            urlBuilder.append("&gPrevModifyTime=").append(modifyTime);

            String viewTime = sJSBrokenInterface.getPreference("prevViewedModifyTime");
            viewTime = (viewTime == null ? "0" : viewTime);
            urlBuilder.append("&gPrevViewedModifyTime=").append(viewTime);

            String promoViewed = sJSBrokenInterface.getPreference("sgs_xpromo_viewed");
            promoViewed = (promoViewed == null ? "0" : promoViewed);
            urlBuilder.append("&gSgs_xpromo_viewed=").append(promoViewed);
        }
        Log.i(TAG, "PromoUrl: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * Returns null for a null or empty key or a missing entry; needs sPreferences set first.
     */
    public static String readPreference(String key) {
        String value = null;
        if(key != null && key.length() >= 1) {
            value = sPreferences.getString(key, null);
        }
        return value;
    }

    /**
     * Commits synchronously and returns whether the write succeeded; a null key returns false
     * without writing.
     */
    public static boolean writePreference(String key, String newValue) {
        boolean result = false;
        if(key != null && key.length() >= 0) {
            result = sPreferences.edit().putString(key, newValue).commit();
        }
        return result;
    }

    /**
     * Only debug mode replaces the id; otherwise the current id is returned and the argument
     * ignored.
     */
    public static String setDeviceId(String newId) {
        if(!DEBUG_MODE) {
            newId = ANDROID_DEVICE_ID;
        } else {
            ANDROID_DEVICE_ID = newId;
        }
        return newId;
    }

    public static boolean setDebugMode(boolean mode) {

        Log.i(TAG, "Debug mode set: " + mode);
        DEBUG_MODE = mode;
        return mode;
    }

    public static boolean getDebugMode() {
        return DEBUG_MODE;
    }

    /**
     * Starts the package's launch activity if the package manager has one. It returns false for an
     * empty name or a package without one, which makes launchApplication try the next package.
     */
    private boolean openApplication(String packageName) {
        boolean result = true;
	
        if(packageName != null && packageName.length() >= 1) {
            PackageManager packageManager = this.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
	    
            if(launchIntent != null) {
                this.getApplicationContext().startActivity(launchIntent);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

	
        return result;
    }

    /**
     * Hands the URL to the system viewer from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK; URLs of three characters or fewer are ignored, and start errors are
     * logged.
     */
    private void openUrl(String url) {
        if(url != null && url.length() > 3) {
            try {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(i);
            } catch(Throwable t) {
                Log.e(TAG, "Error launching URL", t);
            }
        }
    }

    /**
     * Persists the new promo URL so getPromoUrl finds it on a later run, then reloads the shared
     * view with the rebuilt URL and marks it loading. An empty value is stored too, and
     * getPromoUrl then falls back to the default.
     */
    public static void updateUrl(String newUrl) {
        if(sPreferences != null) {
            sPreferences.edit().putString(URL_PREF_KEY, newUrl).commit();
        }
        X_PROMO_URL = newUrl;
        if(sWebView != null) {
            // the page calls this on the bridge's thread; the view is used on its own
            final PromoWebView view = sWebView;
            view.post(new Runnable() {
                public void run() {
                    view.loadUrl(getPromoUrl());
                    PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
                }
            });
        }
    }

    /**
     * Label pushed as gAuthContext; unknown modes map to AuthNone.
     */
    public static String getAuthContextString(int authMode) {
        String ret = "AuthNone";
        switch(authMode) {
        case AUTH_FB_NO_ZID:
            ret = "AuthFacebookNoZid";
            break;
        case AUTH_FB_ZID:
            ret = "AuthFacebook";
            break;
        case AUTH_ZID:
            ret = "AuthIdentified";
            break;
        }
        return ret;
    }

}
