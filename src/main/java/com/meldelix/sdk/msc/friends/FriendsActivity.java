/*
 * Hosts a web-based social hub with games, friends and feeds tabs inside a WebView, and bridges
 * the page's JavaScript to native actions. onCreate reads the intent extras, builds the header
 * tabs and starts an asynchronous bridge test. The test result decides how page calls arrive:
 * through an added JavaScript interface, or as specially marked URLs that MyWebClient parses and
 * dispatches by reflection through mMethodMap. Native code talks back by loading javascript: URLs,
 * first to seed auth and server globals once a page finishes, then to publish search, comment and
 * status events. A URL stack tracks sub-pages so the back button can return through them to the
 * tab page.
 */
package com.meldelix.sdk.msc.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.msc.FriendsFBActionsListener;
import com.meldelix.sdk.msc.R;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.Friend;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared across the nested classes: MyWebClient and ZJavaScriptInterface read and write
 * these fields directly, so page callbacks and UI listeners act on one set of views and auth
 * values.
 */
public class FriendsActivity extends Activity {

	private static final String TAG = FriendsActivity.class.getSimpleName();	

	/**
	 * Marker substring: while the bridge is broken, any URL containing it is treated by
	 * shouldOverrideUrlLoading as a native call instead of a navigation.
	 */
	private static final String sJsBFixUrlId = "bridgeFix";

	/**
	 * Intent extra keys. setExtras requires game id, tracking id and page URL, and reads the API
	 * URL, uid, token, expiry, app id, page view and default view when they are present.
	 */
	public static final String EXTRA_DAPI_URL = "dapiUrl";
	public static final String EXTRA_PAGE_URL = "url";
	
	public static final String EXTRA_GAME_ID = "gid";
	public static final String EXTRA_ZID = "zid";
	public static final String EXTRA_ACCESS_TOKEN = "aToken";
	public static final String EXTRA_TOKEN_EXPIRES = "exp";
	public static final String EXTRA_FACEBOOK_APP_ID = "fbappid";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_MASTER_ZID = "mzid";
	public static final String EXTRA_TRACKING_ID = "trkid";	
	
	public static final String EXTRA_PAGE_VIEW = "pgview";	
	public static final String EXTRA_SHOW_VIEW = "dfltview";
	
	/**
	 * Bit flags combined into EXTRA_PAGE_VIEW to choose the tabs. For example, games plus friends
	 * is 1 + 2 = 3, which setupTabModel turns into two tabs. Each flag also serves as the tab's
	 * RadioButton id and as its key in mScrollPos.
	 */
	public static final int PAGE_VIEW_GAMES = 1;
	public static final int PAGE_VIEW_FRIENDS = 1 << 1;
	public static final int PAGE_VIEW_FEEDS = 1 << 2;
	public static final int PAGE_VIEW_INBOX = 1 << 3;

	/**
	 * updateAuthContext only ever picks AUTH_NONE or AUTH_FB_NO_ZID. getAuthContextString maps
	 * each value to the name sent to the page as window.gAuthContext.
	 */
	public static final int AUTH_NONE = 0;
	public static final int AUTH_ZID = 1;
	public static final int AUTH_FB_NO_ZID = 2;
	public static final int AUTH_FB_ZID = 3;
	
	/**
	 * Switch keys for invokeMethod. initMethodMap maps the page's method names to them so the URL
	 * bridge can group methods by parameter count.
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
	private static final int METHOD_CONNECTFB = 11;
	private static final int METHOD_FBREQUEST = 12;
	private static final int METHOD_SHOWSTATUS = 13;
	private static final int METHOD_ENTICETXT = 14;
	private static final int METHOD_SHOWSPINNER = 15;
	private static final int METHOD_HIDESPINNER = 16;
	
	/**
	 * Sent to the page as is, as window.gDeviceId, during DAPI setup.
	 */
	static private String ANDROID_DEVICE_ID = "3";	
	/**
	 * Name under which ZJavaScriptInterface is exposed to page JavaScript when the bridge works.
	 */
	public static final String SGS_PACKAGE_NAME = "gSGS_Android";
	
	/**
	 * Markers matched with contains() in configureHeaderForSubpage to pick a sub-page title. The
	 * comment marker is checked first and this status marker last, so a fragment holding several
	 * markers gets the earliest one's title.
	 */
	private static final String SUB_PAGE_STATUS = "st";
	private static final String SUB_PAGE_PROF = "profile";
	private static final String SUB_PAGE_COMMENT = "feeddetails";
	private static final String SUB_PAGE_NOTIF = "notifs";
	
	/**
	 * Fragment markers for the three tab pages. onPageFinished treats any non-empty fragment
	 * containing none of them as a sub-page.
	 */
	private static final String URL_HASH_FRIENDS = "friends";
	private static final String URL_HASH_GAMES = "games";
	private static final String URL_HASH_FEEDS = "feeds";
	
	/**
	 * Event names published to the page through $.publish in postToWebView.
	 */
	private static final String JS_METHOD_UPDATE_SEARCH = "search";
	private static final String JS_METHOD_POST_COMMENT = "comment:postByNative";
	private static final String JS_METHOD_POST_STATUS = "status:post";
	
	/**
	 * App cache limit of 8 MiB, 8 * 1024 * 1024 bytes.
	 */
	private static final int WEB_CACHE_MAX_SIZE = 8388608;	
	
	/**
	 * Preferences file and key holding the page URL saved by updateUrlStored. getFriendsUrl
	 * prefers that saved URL over the intent URL.
	 */
	public static final String SHARED_PREFS_KEY = "MSCFriends_Prefs";
	public static final String URL_PREF_KEY = "MSCFriends_Url";	
	
	/**
	 * Set only when the bridge is broken, for invokeMethod to call reflectively. Otherwise the
	 * interface is registered with the web view and this stays null.
	 */
	private ZJavaScriptInterface mJSBrokenInterface;
	
	private SharedPreferences mPreferences;	

	/**
	 * Built only when the bridge is broken. invokeMethod, the one reader, is reached only on that
	 * path.
	 */
	private HashMap<String, Integer> mMethodMap = null;

	private FrameLayout mLoadingOverlay = null;

	private LinearLayout mSearchCont = null;
	
	private LinearLayout mCommentsCont = null;
	private EditText mCommentsField = null;
	private Button mCommentsButton = null;
	
	private BridgeTestListener mBTListener = null;
	
	private EditText mSearchField = null;
	private Button mCancel = null;	
	
	private ProgressBar mHeaderSpinner = null;
	
	/**
	 * Set from the bridge test result before loadWebView runs. It decides whether page calls come
	 * through the interface or through marked URLs.
	 */
	private boolean mJSBroken = false;
	
	private Button mBack = null;
	
	private RadioGroup mTabCont = null;
	private ArrayList<Category> mTabs;
	private TextView mTitleText = null;
	private LinearLayout mEnticeView = null;
	private TextView mEnticeTxt = null;
	private FrameLayout mWebViewCont = null;
	
	private String mUid = null;
	private String mToken = null;
	private String mTokenExpires = null;
	private String mGameId = null;
	private String mTrackId = null;
	/**
	 * Starts at -1. onCreate sets it to AUTH_NONE, and setExtras may raise it to AUTH_FB_NO_ZID.
	 */
	private int mAuthContext = -1;
	private String mZDID = null;	
	private String mDAPIurl = "http://api.meldelix.com";	
	private String mUrl = null;
	/**
	 * Bit mask of the tabs shown. mOpenToView is the single tab currently selected, left at -1
	 * when setExtras finds no match.
	 */
	private int mPageView = FriendsActivity.PAGE_VIEW_GAMES;
	private int mOpenToView = -1;
	
	private String mFBAppId = null;
	
	/**
	 * Fragment of the last finished page. postComment takes the post id from it.
	 */
	private String mCurrentHash = null;	
	
	/**
	 * Sub-page URLs in the order onPageFinished saw them. The last entry is the current page, and
	 * backFromSubPage pops it.
	 */
	private ArrayList<String> mURLStack;
	/**
	 * Static and weak, so a listener set before launch can hear of Facebook connects without this
	 * class keeping it alive.
	 */
	private static WeakReference<FriendsFBActionsListener> sFBListener;	
	
	/**
	 * Scroll offsets saved per tab id when switching tabs, and restored when that tab is chosen
	 * again.
	 */
	private HashMap<Integer,Integer> mScrollPos;
	private FriendsWebView mWebView = null;
	private ScrollView mScrollView = null;
	
	private FacebookWrapper mFBWrapper = null;
	
	// The listener is needed because the bridge test is an asynchronous
	// operation so we do not know the result before getting a result back from 
	// the test
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_activity);
		
		mLoadingOverlay = (FrameLayout)findViewById(R.id.webview_loading_overlay);
		mSearchCont = (LinearLayout)findViewById(R.id.search_cont);
		mSearchField = (EditText)findViewById(R.id.search);
		mCancel = (Button)findViewById(R.id.cancel);
		mBack = (Button)findViewById(R.id.btn_back);
		mScrollView = (ScrollView)findViewById(R.id.webview_scroll_cont);
		mHeaderSpinner = (ProgressBar)findViewById(R.id.header_spinner);
		mTabCont = (RadioGroup)findViewById(R.id.tab_group);
		mTitleText = (TextView)findViewById(R.id.title_text);
		mWebViewCont = (FrameLayout)findViewById(R.id.friends_inner_layout);
		
		// Shows the cancel button only while the field has text. Every change, including the empty
		// string after a clear, is sent to the page's search handler.
		mSearchField.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
				if(s.length()>0){
				
					// The visibility check avoids posting a redundant update on every keystroke.
					if(mCancel.getVisibility() != View.VISIBLE){
						mCancel.post(new Runnable(){

							@Override
							public void run() {
								mCancel.setVisibility(View.VISIBLE);			
							}
							
						});
					}
				
				}else{
					
					if(mCancel.getVisibility() != View.GONE){
						mCancel.post(new Runnable(){

							@Override
							public void run() {
								mCancel.setVisibility(View.GONE);			
							}
							
						});
					}
					
				}
				
				updateSearchResults(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// do nothing				
			}
			
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clearing the text fires the watcher above, which hides the cancel button and
				// publishes an empty search.
				mSearchField.post(new Runnable(){

					@Override
					public void run() {
						mSearchField.setText("");
						InputMethodManager imm = (InputMethodManager) 
								getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
					}
					
				});
				
			}
		});
		
		mCancel.setVisibility(View.GONE);
		
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mBack.post(new Runnable(){

					@Override
					public void run() {
						backFromSubPage();
					}
					
				});				
			}
		});
		
		mBack.setVisibility(View.GONE);
				
		Button close = (Button) findViewById(R.id.close_btn);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		mCommentsCont = (LinearLayout)findViewById(R.id.fa_comment_cont);
		mCommentsCont.setVisibility(View.GONE);
		
		mCommentsField = (EditText)findViewById(R.id.fa_comment);
		mCommentsButton = (Button)findViewById(R.id.fa_comment_post);
		// Empty text is not posted, but the field is cleared either way.
		mCommentsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Editable txt = mCommentsField.getText();
				
				if(txt != null && txt.length() > 0){
					postComment(txt.toString());
				}
				 
				mCommentsField.post(new Runnable(){

					@Override
					public void run() {
						mCommentsField.setText(null);
					}
					
				});
				
			}
			
		});
		mCommentsButton.setVisibility(View.GONE);
		
		// The post button appears only while there is text to post.
		mCommentsField.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					if(mCommentsButton.getVisibility() != View.VISIBLE){
						mCommentsButton.post(new Runnable(){

							@Override
							public void run() {
								mCommentsButton.setVisibility(View.VISIBLE);
							}
							
						});
					}
				}else{
					if(mCommentsButton.getVisibility() != View.GONE){
						mCommentsButton.post(new Runnable(){

							@Override
							public void run() {
								mCommentsButton.setVisibility(View.GONE);
							}
							
						});
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		
		// Reset before setExtras, which raises it when both uid and token are present.
		mAuthContext = FriendsActivity.AUTH_NONE;
		
		Bundle extras = getIntent().getExtras();
		setExtras(extras);		
		
		if(TextUtils.isEmpty(mUid) || TextUtils.isEmpty(mToken)){
			// Not facebook connected yet, so show the connect prompt
			LayoutInflater li = getLayoutInflater();
			// The prompt is only inflated here, not attached; loadWebView later adds it on top of
			// the web view.
			mEnticeView = (LinearLayout)li.inflate(R.layout.fb_entice_layout, mWebViewCont, false);
			LinearLayout fbBtn = (LinearLayout)mEnticeView.findViewById(R.id.fb_btn);
			fbBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					connectFB();					
				}
				
			});	
			
			mEnticeTxt = (TextView)mEnticeView.findViewById(R.id.entice_txt);
		}
		
		// Must be opened before loadWebView calls getFriendsUrl, which reads the saved URL from
		// it.
		mPreferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);

		// The tabs depend on mPageView and mOpenToView, so they are built only after setExtras.
		setupTabModel();
		updateTabs();
		
		if(mOpenToView != FriendsActivity.PAGE_VIEW_FRIENDS){
			mSearchCont.setVisibility(View.GONE);			
		}
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.tab_group);
		// Each RadioButton id equals its page-view flag, so checkedId becomes the new mOpenToView
		// directly. The old tab's offset is saved first, then the page reloads with the new tab's
		// fragment and scrolls to the saved offset, or to the top.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				
				// mScrollPos is created further down in onCreate; this listener runs only on later
				// tab changes.
				mScrollPos.put(mOpenToView, mScrollView.getScrollY());
				mOpenToView = checkedId;
				
				if(mWebView != null){				
					mWebView.post(new Runnable(){
	
						@Override
						public void run() {
							changePageURL(getFriendsUrl());
							
							if(mOpenToView == FriendsActivity.PAGE_VIEW_FRIENDS){
								mSearchCont.setVisibility(View.VISIBLE);
							} else {
								if(mSearchCont.getVisibility() != View.GONE){
									mSearchCont.setVisibility(View.GONE);
								}
							}
							
							if(mScrollPos.containsKey(mOpenToView)){
								mScrollView.smoothScrollTo(0, mScrollPos.get(mOpenToView));
							}else{
								mScrollView.smoothScrollTo(0, 0);
							}
						}
						
					});
				}else{
					Log.w(TAG, "Tried to switch tabs before webview was created");
				}
				
			}
			
			
			
		});
		
		JavascriptBridgeTest tester = JavascriptBridgeTest.getInstance(this);
		// mWebView is created only from this callback. Until it fires, the tab listener and the
		// search watcher see a null web view and skip their work.
		mBTListener = new BridgeTestListener(){

			@Override
			public void testResult(boolean isBridgeBroken) {
				mJSBroken = isBridgeBroken;
				if(mJSBroken){
					// The method map serves only URL-based calls, so it is built only when the
					// bridge is broken, before the web view that sends them exists.
					initMethodMap();
				}
				
				// Posting to a view runs loadWebView on the UI thread, whichever thread the test
				// answers on.
				mSearchCont.post(new Runnable(){

					@Override
					public void run() {
						loadWebView();					
					}
					
				});
			}
			
		};
		tester.isBridgeBroken(mBTListener);
		
		mScrollPos = new HashMap<Integer,Integer>();
		mURLStack = new ArrayList<String>();
		
		// Keeps the keyboard down when the activity opens, even though the search field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.friends_activity_menu, menu);
		return true;
	}
	
	/**
	 * Publishes the search text to the page, turning null into an empty string. Before the web
	 * view exists it does nothing.
	 */
	private void updateSearchResults(final String search){
	
		if(mWebView != null){
			postToWebView(JS_METHOD_UPDATE_SEARCH, new String[]{TextUtils.isEmpty(search)?"":search});
		}
		
	}
		
	/**
	 * Keys are the names the page uses in bridge URLs. They are also looked up reflectively on
	 * ZJavaScriptInterface, so each key must match a method name there exactly.
	 */
	private void initMethodMap(){
		mMethodMap = new HashMap<String, Integer>();
		mMethodMap.put("close", FriendsActivity.METHOD_CLOSE);
		mMethodMap.put("updateStoredUrl", FriendsActivity.METHOD_UPDATEURL);
		mMethodMap.put("launchApplication", FriendsActivity.METHOD_LAUNCHAPP);
		mMethodMap.put("showLoading", FriendsActivity.METHOD_SHOWLOADING);
		mMethodMap.put("hideLoading", FriendsActivity.METHOD_HIDELOADING);
		mMethodMap.put("isAmazonMarket", FriendsActivity.METHOD_ISAMZMARKET);
		mMethodMap.put("getPreference", FriendsActivity.METHOD_GETPREF);
		mMethodMap.put("setPreference", FriendsActivity.METHOD_SETPREF);
		mMethodMap.put("openURL", FriendsActivity.METHOD_OPENURL);
		mMethodMap.put("updateCount", FriendsActivity.METHOD_UPCOUNT);
		mMethodMap.put("pageLoadState", FriendsActivity.METHOD_PAGESTATE);
		mMethodMap.put("connectToFacebook", FriendsActivity.METHOD_CONNECTFB);
		mMethodMap.put("sendFacebookRequest", FriendsActivity.METHOD_FBREQUEST);
		mMethodMap.put("showStatusScreen", FriendsActivity.METHOD_SHOWSTATUS);
		mMethodMap.put("setEnticeTxt", FriendsActivity.METHOD_ENTICETXT);
		mMethodMap.put("showMiniSpinner", FriendsActivity.METHOD_SHOWSPINNER);
		mMethodMap.put("hideMiniSpinner", FriendsActivity.METHOD_HIDESPINNER);
	}
	
	/**
	 * Replaces any earlier listener. Only a weak reference is kept, so the caller must hold the
	 * listener itself for it to be called.
	 */
	public static void setPendingFacebookActionListener(FriendsFBActionsListener listener){
		sFBListener = new WeakReference<FriendsFBActionsListener>(listener);
	}
	
	@Override
	protected void onResume(){
		// When the page has already reported itself fully loaded, returning here hides the overlay
		// that launchApplication shows before leaving.
		super.onResume();
		if(mWebView != null){
			if(FriendsWebView.STATE_LOADED == mWebView.getLoadState()){
				hideLoadingOverlay();
			}
		}
	}	
	
	// This method should be called after the bridge test is done; if 
	// the bridge is not broken the javascript interface is added, otherwise
	// calls arrive as special urls.
	private void loadWebView(){
		
		mWebView = new FriendsWebView(this);
		// The height wraps the content because scrolling is done by the surrounding ScrollView,
		// whose offset the tab listener saves and restores.
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings wSettings = mWebView.getSettings();
		wSettings.setSavePassword(false);
		wSettings.setSaveFormData(true);
		wSettings.setJavaScriptEnabled(true);
		wSettings.setDomStorageEnabled(true);
		wSettings.setAppCacheMaxSize(FriendsActivity.WEB_CACHE_MAX_SIZE);
		// App cache stays off on 2.2 devices
		if(!Build.VERSION.RELEASE.startsWith("2.2")) {
			wSettings.setAppCacheEnabled(true);
		}
		
		// File access is off, so page content cannot load local files.
		wSettings.setAllowFileAccess(false);
		wSettings.setSupportZoom(false);
		
		// The app cache lives in the app's cache directory, capped at WEB_CACHE_MAX_SIZE until
		// MyChromeClient raises the quota.
		wSettings.setAppCachePath(getApplicationContext().
				getCacheDir().getAbsolutePath());
		wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		mWebView.setWebChromeClient(new MyChromeClient(this));
		mWebView.setWebViewClient(new MyWebClient(this, mWebView));
	
		// With a working bridge the interface is registered under SGS_PACKAGE_NAME. With a broken
		// bridge the same interface is kept aside for invokeMethod.
		if (!mJSBroken) {
			mWebView.addJavascriptInterface(new ZJavaScriptInterface(mWebView), SGS_PACKAGE_NAME);
		} else {
			mJSBrokenInterface = new ZJavaScriptInterface(mWebView);
		}
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// The container is cleared first. The prompt is added after the web view so it lies on top
		// in the FrameLayout.
		mWebViewCont.removeAllViews();
		mWebViewCont.addView(mWebView);
		
		if(mEnticeView != null){
			mWebViewCont.addView(mEnticeView);
		}
		
		mWebView.requestFocus();
		
		// First load; the fragment comes from mOpenToView.
		changePageURL(getFriendsUrl());		
		
	}
	
	/**
	 * Uses the saved URL unless it is missing, empty or the literal "null", then falls back to the
	 * intent URL. The layout parameter is appended with '&' or '?' depending on whether a query
	 * exists. Example: base "page?a=1" with page view 3 and open view 2 gives
	 * "page?a=1&layout=games,friends#friends".
	 */
	private String getFriendsUrl(){
	    StringBuilder sb = new StringBuilder();
	    String baseUrl = null;
	    if(mPreferences != null){
	        baseUrl = mPreferences.getString(FriendsActivity.URL_PREF_KEY, null);
	    }
	    
	    if(baseUrl == null || baseUrl.equals("") || baseUrl.equals("null")){
	        baseUrl = mUrl;
	    }
	    
	    sb.append(baseUrl);
	    if(baseUrl.contains("?")){
	        sb.append("&"); 
	    }else{
	        sb.append("?");
	    }

	    sb.append(FriendsActivity.getPageViewParam(mPageView, mOpenToView));

	    return sb.toString();
	}
	
	/**
	 * Reads all settings from the launch intent. If a required extra is missing it only logs,
	 * leaving uid, token, page view and the Facebook wrapper at their defaults, with mOpenToView
	 * at -1.
	 */
	private void setExtras(Bundle extras){
		
		mGameId = extras.getString(FriendsActivity.EXTRA_GAME_ID);
		mTrackId = extras.getString(FriendsActivity.EXTRA_TRACKING_ID);
		mUrl = extras.getString(FriendsActivity.EXTRA_PAGE_URL);
		
		if(TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mTrackId) || TextUtils.isEmpty(mUrl)){
			Log.e(TAG, "Can not create Friends activity without supplying gameId, trackingId, and pageURL!!!");
		}else{
					
			String dapi = extras.getString(FriendsActivity.EXTRA_DAPI_URL);
			if(!TextUtils.isEmpty(dapi)){
				mDAPIurl = dapi;
			}
			
			mUid = extras.getString(FriendsActivity.EXTRA_UID);
			mToken = extras.getString(FriendsActivity.EXTRA_ACCESS_TOKEN);
			mTokenExpires = extras.getString(FriendsActivity.EXTRA_TOKEN_EXPIRES);
			
			updateAuthContext();
	
			mPageView = extras.getInt(FriendsActivity.EXTRA_PAGE_VIEW, 
					FriendsActivity.PAGE_VIEW_GAMES); 
			
			mOpenToView = extras.getInt(FriendsActivity.EXTRA_SHOW_VIEW, -1);
			
			// Without an explicit default tab, the page view picks one. A single tab opens itself,
			// any mix containing friends opens friends, and games plus feeds opens feeds. For
			// example, 7 opens friends and 5 opens feeds; a value outside these cases keeps -1.
			if(mOpenToView == -1){
				switch(mPageView){
					case FriendsActivity.PAGE_VIEW_FEEDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FEEDS;
						break;
					case FriendsActivity.PAGE_VIEW_GAMES:
						mOpenToView = FriendsActivity.PAGE_VIEW_GAMES;
						break;
					case FriendsActivity.PAGE_VIEW_FRIENDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case FriendsActivity.PAGE_VIEW_FEEDS + FriendsActivity.PAGE_VIEW_FRIENDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case FriendsActivity.PAGE_VIEW_GAMES + FriendsActivity.PAGE_VIEW_FEEDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FEEDS;
						break;
					case FriendsActivity.PAGE_VIEW_GAMES + FriendsActivity.PAGE_VIEW_FRIENDS:
						mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
						break;
					case FriendsActivity.PAGE_VIEW_FRIENDS + 
						FriendsActivity.PAGE_VIEW_FEEDS+
						FriendsActivity.PAGE_VIEW_GAMES:
							mOpenToView = FriendsActivity.PAGE_VIEW_FRIENDS;
							break;
				}
			}
			
			mFBAppId = extras.getString(EXTRA_FACEBOOK_APP_ID);
			
			try{
				if(!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken)){
					// A missing expiry is treated as 0. A non-numeric expiry throws, is caught
					// below, and leaves the wrapper null.
					if(TextUtils.isEmpty(mTokenExpires)){
						mTokenExpires = "0";
					}
					Long exp = Long.parseLong(mTokenExpires);
					// With both uid and token the wrapper is seeded with that session; otherwise
					// it is created with only the app id.
					mFBWrapper = FacebookWrapper.getInstance(this, mFBAppId, mUid, mToken, exp);
					
				}else{
					mFBWrapper = FacebookWrapper.getInstance(this, mFBAppId);
				}
				
				
			}catch(Throwable t){
				Log.e(TAG, "Error instantiating facebook wrapper", t);
			}
					
		}
	}

	/**
	 * Called again by pushNewFBDetails after it stores new values, so the context follows the
	 * latest uid and token.
	 */
	private void updateAuthContext() {
		// for now we only support two auth contexts, facebook or none
		if (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mToken)) {
			mAuthContext = FriendsActivity.AUTH_FB_NO_ZID;
		} else {
			mAuthContext = FriendsActivity.AUTH_NONE;
		}
	}	
	
	/**
	 * Visibility is checked on the calling thread, but the change is posted to the overlay so it
	 * happens on the UI thread; bridge calls may reach this from another thread.
	 */
	public void showLoadingOverlay(){
		if(mLoadingOverlay.getVisibility() != View.VISIBLE){
			mLoadingOverlay.post(new Runnable(){

				@Override
				public void run() {
					mLoadingOverlay.setVisibility(View.VISIBLE);
				}
				
			});
		}
	}
	/**
	 * Uses INVISIBLE rather than GONE, so the overlay keeps its layout space.
	 */
	public void hideLoadingOverlay(){
		if(mLoadingOverlay.getVisibility() != View.INVISIBLE){
			mLoadingOverlay.post(new Runnable(){

				@Override
				public void run() {
					mLoadingOverlay.setVisibility(View.INVISIBLE);
				}
				
			});
		}
	}
	
	/**
	 * Same check-then-post pattern as the loading overlay.
	 */
	private void showHeaderSpinner(){
		if(mHeaderSpinner.getVisibility() != View.VISIBLE){
			mHeaderSpinner.post(new Runnable(){
				@Override
				public void run() {
					mHeaderSpinner.setVisibility(View.VISIBLE);					
				}
			});
		}
	}
	
	private void hideHeaderSpinner(){
		if(mHeaderSpinner.getVisibility() != View.INVISIBLE){
			mHeaderSpinner.post(new Runnable(){
				@Override
				public void run() {
					mHeaderSpinner.setVisibility(View.INVISIBLE);					
				}
			});
		}
	}
	
	/**
	 * Maps an auth context to the string the page expects. AUTH_NONE, -1 and any other unknown
	 * value all give "AuthNone".
	 */
	private static final String getAuthContextString(int authMode) {
		final String s;

		switch (authMode) {
		case AUTH_FB_NO_ZID:
			s = "AuthFacebookNoZid";
			break;
		case AUTH_ZID:
			s = "AuthIdentified";
			break;
		case AUTH_FB_ZID:
			s = "AuthFacebook";
			break;
		default:
			s = "AuthNone";
			break;
		}
		return s;
	}	
	
	/**
	 * Two or more tabs become a RadioGroup of icon buttons; one tab or none shows a plain title
	 * instead. Either way the back button and header spinner are reset, which backFromSubPage
	 * relies on when returning to the top level.
	 */
	private void updateTabs(){
		
		if(mTabs != null){
			
			int size = mTabs.size();
			if(size > 1){
				
				mTitleText.setVisibility(View.GONE);
				mTabCont.setVisibility(View.VISIBLE);
				
				mTabCont.removeAllViews();
				
				// Converts 8 dp and 16 dp to pixels, rounded to the nearest pixel. At density 1.5,
				// 8 dp gives (int)12.5 = 12 and 16 dp gives (int)24.5 = 24.
				float scale = getResources().getDisplayMetrics().density;
				int paddingSmall = (int)(8 * scale + 0.5f);
				int paddingLarge = (int)(16 * scale + 0.5f);
				
				for(int i = 0; i < size; i++){
					RadioButton r = new RadioButton(this);
					Category c = mTabs.get(i);
					
					// The first and last tabs get end-cap backgrounds and inner tabs the middle
					// piece; with two tabs there is no middle.
					if(i == 0){
						r.setBackgroundResource(R.drawable.tab_bg_left);						
					}else if (i == size - 1){
						r.setBackgroundResource(R.drawable.tab_bg_right);
					}else {
						r.setBackgroundResource(R.drawable.tab_bg_mid);
					}
					
					// Only the icon shows: the radio circle is replaced by a blank drawable and
					// the text size is zero.
					r.setCompoundDrawablesWithIntrinsicBounds(c.mIcon, 0, 0, 0);
					r.setButtonDrawable(R.drawable.blank);	
					r.setTextSize(0);
					r.setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall);
					
					if(c.mPageViewId == mOpenToView){
						r.setChecked(true);
					}
					
					// The id equals the page-view flag, so the checked-change listener can use
					// checkedId as mOpenToView.
					r.setId(c.mPageViewId);
					mTabCont.addView(r);
				}
				
			}else{
				
				mTabCont.setVisibility(View.GONE);
				mTitleText.setVisibility(View.VISIBLE);
				mTitleText.setText(mTabs.isEmpty() ? "" : mTabs.get(0).mTitle);				
				
			}
			
		}
		
		if(mBack.getVisibility() != View.GONE){
			mBack.setVisibility(View.GONE);
		}
		
		if(mHeaderSpinner.getVisibility() != View.INVISIBLE){
			mHeaderSpinner.setVisibility(View.INVISIBLE);
		}
							
	}
	
	/**
	 * Turns the page-view mask into ordered tabs. Games always come first, and feeds come before
	 * friends when both appear. Masks outside the seven handled sums, such as any with the inbox
	 * bit, give an empty list, which updateTabs shows as an empty title.
	 */
	private void setupTabModel(){
		mTabs = new ArrayList<Category>();
		
		switch(mPageView){
			case PAGE_VIEW_GAMES:
				mTabs.add(getGamesInfo());
				break;
			case PAGE_VIEW_FRIENDS:
				mTabs.add(getFriendsInfo());
				break;
			case PAGE_VIEW_GAMES + PAGE_VIEW_FRIENDS:
				mTabs.add(getGamesInfo());
				mTabs.add(getFriendsInfo());
				break;
			case PAGE_VIEW_FEEDS:
				mTabs.add(getFeedsInfo());
				break;
			case PAGE_VIEW_GAMES + PAGE_VIEW_FEEDS:
				mTabs.add(getGamesInfo());
				mTabs.add(getFeedsInfo());
				break;
			case PAGE_VIEW_FRIENDS + PAGE_VIEW_FEEDS:
				mTabs.add(getFeedsInfo());
				mTabs.add(getFriendsInfo());
				break;
			case PAGE_VIEW_FRIENDS + 
				PAGE_VIEW_FEEDS + PAGE_VIEW_GAMES:
				mTabs.add(getGamesInfo());
				mTabs.add(getFeedsInfo());
				mTabs.add(getFriendsInfo());
				break;
		}

	}
	
	/**
	 * Each of these helpers pairs a localised title and icon with the tab's page-view flag.
	 */
	private Category getGamesInfo(){
		String title = getString(R.string.games_title);
		return new Category(title, R.drawable.icn_games, PAGE_VIEW_GAMES);
	}
	
	private Category getFeedsInfo(){
		String title = getString(R.string.feeds_title);
		return new Category(title, R.drawable.icn_feeds, PAGE_VIEW_FEEDS);
	}
	
	private Category getFriendsInfo(){
		String title = getString(R.string.friends_title);
		return new Category(title, R.drawable.icn_friends, PAGE_VIEW_FRIENDS);
	}	
	
    /**
     * Builds the query parameter and fragment: layout lists the page's sections, and the fragment
     * names the tab to open. Example: page view 6 with default view 4 gives
     * "layout=friends,feeds#feeds", and any other default view there picks friends. Unhandled
     * masks give an empty string, so the URL ends with its separator.
     */
    private static final String getPageViewParam(int pageView, int defaultView){
        final StringBuilder ret = new StringBuilder();

        switch(pageView){
            case PAGE_VIEW_GAMES:
                ret.append("layout=games#");
                ret.append(URL_HASH_GAMES);
                break;
            case PAGE_VIEW_FRIENDS:
                ret.append("layout=friends#");
                ret.append(URL_HASH_FRIENDS);
                break;
            case PAGE_VIEW_GAMES + PAGE_VIEW_FRIENDS:
                ret.append("layout=games,friends#");
                if(defaultView == PAGE_VIEW_GAMES){
                    ret.append(URL_HASH_GAMES);
                }else {
                    ret.append(URL_HASH_FRIENDS);
                }
                break;
            case PAGE_VIEW_FEEDS:
                ret.append("layout=feeds#");
                ret.append(URL_HASH_FEEDS);
                break;
            case PAGE_VIEW_GAMES + PAGE_VIEW_FEEDS:
                ret.append("layout=games,feeds#");
                if(defaultView == PAGE_VIEW_GAMES){
                    ret.append(URL_HASH_GAMES);
                }else {
                    ret.append(URL_HASH_FEEDS);
                }
                break;
            case PAGE_VIEW_FRIENDS + PAGE_VIEW_FEEDS:
                ret.append("layout=friends,feeds#");
                if(defaultView == PAGE_VIEW_FEEDS){
                    ret.append(URL_HASH_FEEDS);
                }else {
                    ret.append(URL_HASH_FRIENDS);
                }
                break;
            case PAGE_VIEW_FRIENDS + 
                PAGE_VIEW_FEEDS + PAGE_VIEW_GAMES:
                    ret.append("layout=games,friends,feeds#");
                    if(defaultView == PAGE_VIEW_GAMES){
                        ret.append(URL_HASH_GAMES);
                    }else if(defaultView == PAGE_VIEW_FEEDS){
                        ret.append(URL_HASH_FEEDS);
                    }else{
                        ret.append(URL_HASH_FRIENDS);
                    }
                break;
        }

        return ret.toString();
    }	
	
	/**
	 * A null or empty key reads as null without touching the preferences.
	 */
	private String readPreference(String key) {
		if (key == null || key.length() < 1) {
			return null;
		} else {
			return mPreferences.getString(key, null);
		}
	}

	/**
	 * Writes synchronously with commit and returns whether the write succeeded.
	 */
	private boolean writePreference(String key, String value) {
		if (key == null || key.length() < 0) {
			return false;
		} else {
			return mPreferences.edit().putString(key, value).commit();
		}
	}
	
	/**
	 * Returns true only when the package manager has a launch intent for the package, meaning it
	 * is installed and launchable. launchApplication relies on this to try each package in turn.
	 */
	private boolean openApplication(String appId) {

		// Nothing to launch without a package name
		if (appId == null || appId.length() < 1) {
			return false;
		}

		PackageManager pm = getPackageManager();
		Intent appIntent = pm.getLaunchIntentForPackage(appId);

		if (null != appIntent) {			
			getApplicationContext().startActivity(appIntent);
			return true;
		}
		return false;
	}
	
    /**
     * Hands the URL to whatever app handles ACTION_VIEW. NEW_TASK is required because the start
     * comes from the application context. Strings of three characters or fewer are ignored, and
     * failures such as having no handler are only logged.
     */
    public void openUrl(String url){
        if(url != null && url.length() > 3){

            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);    

            }catch(Throwable t){
                Log.e(TAG, "Error launching URL", t);
            }
        }

    }
    
    /**
     * Stores a new Facebook session and pushes it into the page. The javascript: URL sets the uid,
     * token, expiry and auth-context globals, then calls gSGS.authContextChanged. The context is
     * fixed to AUTH_FB_NO_ZID, matching what updateAuthContext sets for a non-empty uid and token.
     * The connect prompt is then hidden.
     */
    private void pushNewFBDetails(String fbUid, String fbToken, String fbTokenExp){
    	
    	if(!TextUtils.isEmpty(fbUid) && !TextUtils.isEmpty(fbToken)){
    		mUid = fbUid;
    		mToken = fbToken;
    		mTokenExpires = fbTokenExp;
    		updateAuthContext();
    	
    		if(mWebView != null){
    			
    			final StringBuilder sb = new StringBuilder();
    			sb.append("javascript:");
    			sb.append("window.gUid= '");
    			sb.append(fbUid);
    			sb.append("';");
    			sb.append("window.gAccessToken='");
    			sb.append(fbToken);
    			sb.append("';");
    			sb.append("window.gExpires='");
    			sb.append(fbTokenExp);
    			sb.append("';");
    			
    			sb.append("window.gAuthContext='");
				sb.append(FriendsActivity.getAuthContextString(FriendsActivity.AUTH_FB_NO_ZID));
				sb.append("';");									
    			
				sb.append("gSGS.authContextChanged();");
    			
    			
    			// Posted so the load runs on the UI thread, since this method is also reached from
    			// the login callback.
    			mWebView.post(new Runnable(){
	
					@Override
					public void run() {
						mWebView.loadUrl(sb.toString());	
					}
	    			
	    		});
    		}
    		
    		if(mEnticeView != null){
    			mEnticeView.post(new Runnable(){

					@Override
					public void run() {
						mEnticeView.setVisibility(View.INVISIBLE);
					}
    				
    			});
    		}
    	}else{
    		Log.e(TAG, "Attempt to login to facebook while missing either fb uid or fb token!");
    	}
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Results from the status screen carry the text under "postmsg", which is published to the
    	// page as a status post. Every other request code goes to the Facebook wrapper so its
    	// login flow can finish.
    	if(requestCode == FriendsStatusActivity.ACTIVITY_RESULT_STATUS){
    		
    		
    		String message = (data == null) ? null : data.getStringExtra("postmsg");
    		
    		if(message != null && !TextUtils.isEmpty(message)){
    			postToWebView(JS_METHOD_POST_STATUS, new String[]{message});
    		}
    		
    	}else{	
    		mFBWrapper.authorizeCallback(requestCode, resultCode, data);
    	}
    }    
    
    /**
     * On success the wrapper's current session is read back and sent both to the page and to the
     * static listener. Errors are only logged, leaving the prompt in place. mWebView serves only
     * to reach the UI thread, so it must already exist.
     */
    private void loginToFacebook(){

    	mWebView.post(new Runnable(){

			@Override
			public void run() {			
				
				try{
					if(mFBWrapper != null){
					
						mFBWrapper.login(FriendsActivity.this, new SocialUtil.SocialResponseListener<Integer>(){

							@Override
							public void onRequestComplete(Integer response) {
								
								String uid = mFBWrapper.getUserId();
								String token = mFBWrapper.getAccessToken();
								String exp = Long.toString(mFBWrapper.getAccessTokenExpTime());
								pushNewFBDetails(uid, token, exp);
								notifyListener(uid, token, exp);								
								
							}

							@Override
							public void onError(int status, String error) {
								Log.e(TAG, "Error connecting to facebook: "+status+", "+error);
								
							}
							
						});
									
					}
				}catch(Throwable t){
					Log.e(TAG, "Error calling login", t);
				}
			}
    		
    	});
    	
    }
    
    /**
     * Calls the listener only if one was set and has not been garbage-collected.
     */
    private void notifyListener(String uid, String token, String exp){
    	if(sFBListener != null){
    		FriendsFBActionsListener listener = sFBListener.get();
    		if(listener != null){
    			listener.facebookConnected(uid, token, exp);
    		}
    	}
    }
    
    /**
     * Shows the wrapper's request dialog for the single friend given by toUser; the bundle also
     * names that recipient under "to". The completion result is ignored, and errors are logged.
     */
    private void sendFBRequest(final String toUser, final String title, final String message){
    	
    	mWebView.post(new Runnable(){
			@Override
			public void run() {

		    	Bundle bundle = new Bundle();
	            bundle.putString("title", title);
	            bundle.putString("to", toUser);
	            
	            ArrayList<Friend> friends = new ArrayList<Friend>(1);
	            friends.add(new Friend(null, toUser));
	            
	            try {
					mFBWrapper.presentRequestDialogToFriends(FriendsActivity.this, friends, message, null, bundle, new SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>>(){

						@Override
						public void onRequestComplete(
								HashMap<String, ArrayList<Friend>> data) {							
						}

						@Override
						public void onError(int status, String error) {
							Log.d(TAG, " Failed to send request with status: " + status
                                    + " and error: " + error);	
						}
						
					});
				} catch (Throwable e) {
					Log.e(TAG, "Error sending facebook request", e);
				}
			}
    		
    	});
    	
    }
    
    /**
     * Pops the current page, then reopens the previous sub-page if one remains; otherwise it
     * restores the tab header and loads the tab URL. Example: with stack [A, B], B is removed and
     * then A is taken off too. A's header is restored and A loads, and onPageFinished pushes A
     * back, so the stack becomes [A] again.
     */
    private void backFromSubPage(){
    	final int size = mURLStack.size();
    	
    	// Remove the current page url
    	if(size > 0){
    		mURLStack.remove(size - 1);    		
    	}
    	
    	// The comment bar belongs to the comment sub-page, so it is hidden on both paths;
    	// configureHeaderForSubpage shows it again when the previous page is a comment page.
    	if(mCommentsCont.getVisibility() != View.GONE){
    		mCommentsCont.setVisibility(View.GONE);
    	}
    	
    	// Load the new main page or sub page depending on how many were on the stack
    	if(size > 1){
    		final String url = mURLStack.remove(size - 2);
    		Uri u = Uri.parse(url);
    		String hash = u.getFragment();
    		configureHeaderForSubpage(hash);
    		changePageURL(url);
    	}else{
    		updateTabs();    		
    		changePageURL(getFriendsUrl());
    	}
		
    }  
	
	/**
	 * Switches the header to sub-page mode, with the back button and a title and without tabs or
	 * spinner. The title comes from the first marker the fragment contains, and only comment pages
	 * show the comment bar. A fragment with no marker gets an empty title. Expects a non-null
	 * fragment.
	 */
	private void configureHeaderForSubpage(String hash){
		
		if(mBack.getVisibility() != View.VISIBLE){
			mBack.setVisibility(View.VISIBLE);
		}
		
		if(mTabCont.getVisibility() != View.GONE){
			mTabCont.setVisibility(View.GONE);
		}
		
		if(mTitleText.getVisibility() != View.VISIBLE){
			mTitleText.setVisibility(View.VISIBLE);
		}
		
		if(mHeaderSpinner.getVisibility() != View.GONE){
			mHeaderSpinner.setVisibility(View.GONE);			
		}
		
		if(mCommentsCont.getVisibility() != View.GONE){
			mCommentsCont.setVisibility(View.GONE);
		}
		
		String txt = "";
		if(hash.contains(SUB_PAGE_COMMENT)){
			
			txt = getString(R.string.title_comment);
			mCommentsCont.setVisibility(View.VISIBLE);
			
		}else if (hash.contains(SUB_PAGE_PROF)){
			txt = getString(R.string.title_prof);
		}else if(hash.contains(SUB_PAGE_NOTIF)){
			txt = getString(R.string.title_notif);
		}else if(hash.contains(SUB_PAGE_STATUS)){
			txt = getString(R.string.title_status);
		}
		
		mTitleText.setText(txt);
		
	}    
        
    /**
     * Saves a new page URL for later launches and reloads with it. Resetting the state to loading
     * makes onPageFinished run DAPI setup again. runOnUiThread is used because bridge calls may
     * arrive off the UI thread. Empty input and the literal "null" are ignored.
     */
    private void updateUrlStored(final String newUrl){
        
        if(!TextUtils.isEmpty(newUrl) && !"null".equals(newUrl)){
            mPreferences.edit().putString(FriendsActivity.URL_PREF_KEY, newUrl).commit();
            showLoadingOverlay();
            
            if(mWebView != null){
            	mWebView.setLoadState(FriendsWebView.STATE_LOADING);
            }
            
            runOnUiThread(new Runnable(){
    		
				@Override
				public void run() {
			
				    changePageURL(getFriendsUrl());
					
				}
    		
            });
        }
    }
	
	/**
	 * Skips the load when the view already shows this exact URL, so re-selecting the current tab
	 * does not reload. A null URL or a missing web view does nothing.
	 */
	private void changePageURL(String newURL) {
			
		if(newURL != null){
		
			if(mWebView != null && !newURL.equals(mWebView.getUrl())) {
				mWebView.loadUrl(newURL);
			} 
		}
	}
	
	/**
	 * Opens the status composer; the text it returns arrives in onActivityResult.
	 */
	private void showStatus(){
		Intent i = new Intent(FriendsActivity.this, FriendsStatusActivity.class);
		startActivityForResult(i, FriendsStatusActivity.ACTIVITY_RESULT_STATUS);
	}
	
	/**
	 * The text view exists only when the connect prompt was inflated; otherwise the text is
	 * dropped.
	 */
	private void setEnticeString(final String txt){
		if(mEnticeTxt != null){
			mEnticeTxt.post(new Runnable(){

				@Override
				public void run() {
					mEnticeTxt.setText(txt);		
				}
				
			});
		}
	}
	
	/**
	 * Calls the page's $.publish with the parameters as a JSON array, which quotes and escapes
	 * each string. Example: ("search", {"ab"}) loads javascript:$.publish("search", ["ab"]);.
	 * loadUrl is called directly, so this must run on the UI thread.
	 */
	private void postToWebView(String method, String[] params){
		
		JSONArray convertParams = new JSONArray();
		
		if(params.length > 0){
			for(int i =0; i< params.length; i++){
				convertParams.put(params[i]);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:$.publish(\"").append(method).append("\", ").append(convertParams.toString()).append(");");
			
		if(mWebView != null){		
			mWebView.loadUrl(sb.toString());		
		}
	}
	
	/**
	 * Starts a login only when the wrapper holds no token. If it already has one, that session is
	 * pushed to the page and the listener as if a login had just finished.
	 */
	private void connectFB(){

		String token = mFBWrapper.getAccessToken();
		
		if(TextUtils.isEmpty(token)){
			loginToFacebook();
		}else{
			Log.w(TAG, "User was already facebook connected " +
					"and the application forgot to pass the facebook details!!!!");
			String uid = mFBWrapper.getUserId();
			String exp = Long.toString(mFBWrapper.getAccessTokenExpTime());
			
			pushNewFBDetails(uid, token, exp);
			notifyListener(uid, token, exp);

		}
	}
	
	/**
	 * The post id is everything after the first '=' in the current fragment; "feeddetails=123"
	 * gives "123". With no '=', indexOf gives -1 and the whole fragment is used.
	 */
	private void postComment(String comment){

		String postid = mCurrentHash.substring(mCurrentHash.indexOf("=") + 1);
		
		if(!TextUtils.isEmpty(postid)){
			String[] params = new String[]{postid, comment};
			postToWebView(JS_METHOD_POST_COMMENT, params);
		}
	}
	
	public final class MyChromeClient extends WebChromeClient {
		
        Context mContext = null;
		
		MyChromeClient(Context context){
			mContext = context.getApplicationContext();
		}
		
		/**
		 * Each time the app cache fills, the quota is raised to twice the space needed.
		 */
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
		
		/**
		 * Shows alerts as a short toast and confirms them at once, so the page's alert call
		 * returns without waiting for the user.
		 */
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "JS Alert: " + message);
			Toast.makeText(mContext, "JavaScript Alert: " + message, Toast.LENGTH_SHORT).show();
	        result.confirm();
	        return true;
	    }
		
	}

	public final class MyWebClient extends WebViewClient {

		Context mContext = null;
		FriendsWebView mWebView = null;

		MyWebClient(Context context, FriendsWebView webView) {
			mContext = context.getApplicationContext();
			mWebView = webView;			
		}

		/**
		 * Example: "x:y:setPreference:k:v" calls setPreference("k", "v"). StringTokenizer merges
		 * consecutive colons, so empty parameters are dropped. After dispatch, even for unknown
		 * names, window.gSGS.advanceQueue is loaded with the method name.
		 */
		private void invokeMethod(String url) {
            Log.d(TAG, "invoke Method: " + url);
			// The third colon-separated token names the method, the rest are its parameters
			StringTokenizer tk = new StringTokenizer(url, ":");

			tk.nextToken();
			tk.nextToken();
			String methodName = tk.nextToken();
			
			ArrayList<String> params = new ArrayList<String>();
			
			while(tk.hasMoreElements()){
				params.add(tk.nextToken());
			}
			
			if (mMethodMap.containsKey(methodName)) {
				int methodNumber = mMethodMap.get(methodName);
				// Cases are grouped by how many string parameters the interface method takes
				// (none, one or two), because getMethod finds the method by that signature.
				switch (methodNumber) {
					case METHOD_CLOSE:
					case METHOD_SHOWLOADING:
					case METHOD_HIDELOADING:
					case METHOD_ISAMZMARKET:
					case METHOD_CONNECTFB:
					case METHOD_SHOWSTATUS:
					case METHOD_SHOWSPINNER:
					case METHOD_HIDESPINNER:
						try {
							Method m = ZJavaScriptInterface.class.getMethod(methodName);
							m.invoke(mJSBrokenInterface);
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
	
					// This group gets URL-decoding of its first parameter; the next group passes
					// the token unchanged.
					case METHOD_UPDATEURL:
					case METHOD_LAUNCHAPP:
					case METHOD_OPENURL:
					case METHOD_FBREQUEST:
					case METHOD_ENTICETXT:
						// Decode the parameter, which may hold colons, before passing it on
						try{
							params.set(0, URLDecoder.decode(params.get(0), "UTF-8"));
						}catch(UnsupportedEncodingException e){
							Log.e(TAG, "Error unescaping parameter string", e);
						}
						// fall through
					case METHOD_GETPREF:
					case METHOD_UPCOUNT:
					case METHOD_PAGESTATE:
						try {
							Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class);
							// A missing parameter makes params.get(0) throw inside this try, so it
							// is logged like any reflection failure.
							m.invoke(mJSBrokenInterface, params.get(0));
							
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
						
					case METHOD_SETPREF:
						try{
							Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class, String.class);
							m.invoke(mJSBrokenInterface, params.get(0), params.get(1));
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
				}
					
			}else{
                Log.e(TAG, "Undefined method: " + methodName);				
			}
			
			// Sent whether or not the call succeeded, so a failed call does not stall the page's
			// queue.
			final StringBuilder result = new StringBuilder();
			result.append("javascript: window.gSGS.advanceQueue('");
			result.append(methodName);
			result.append("');");
			
			if (mWebView != null) {
				mWebView.loadUrl(result.toString());
			}
			
		}

		/**
		 * With the bridge broken, URLs holding the marker become native calls and are never
		 * loaded. Same-host links load in this view. Returning true on every path means the
		 * WebView never navigates on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
			if( mJSBroken && url.contains(sJsBFixUrlId)){
				invokeMethod(url);
			}else if(!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getFriendsUrl()).getHost())){
				// pages of other sites open outside, away from the bridge
				openUrl(url);
			}else{
				view.loadUrl(url);
			}
			
			return true;
		}
		
		/**
		 * Network-type errors show a dialog that cannot be cancelled and whose only button closes
		 * the activity. Other codes are only logged. The dialog is shown through a post on the
		 * failing view.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			
		    boolean handled = false;
			switch(errorCode){
		    
			    case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_TIMEOUT:
			        handled = true;
	            break;
			    
			}
			
			if (handled) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FriendsActivity.this);
                builder.setTitle(R.string.no_connection_title);
                builder.setMessage(R.string.no_connection_message);
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            FriendsActivity.this.finish();
                        } catch (Throwable t) {
                            Log.e(TAG, "Error closing x-promo window", t);
                        }
                    }
                });

                view.post(new Runnable(){
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }

			Log.e(TAG, "Web View Error: ("+errorCode+") "+description);
		}
		
		
		public void onPageStart(WebView view, String url){
		
		}
		
		/**
		 * Classifies each finished page by its fragment. A non-empty fragment naming no tab is a
		 * sub-page: it is pushed on the URL stack, the header switches, and the scroll returns to
		 * the top. A tab fragment instead shows the connect prompt on feeds or friends while there
		 * is no session, and hides it elsewhere.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			
			Uri u = Uri.parse(url);
			String hash = u.getFragment();
			
			mCurrentHash = hash;
			
			if (!TextUtils.isEmpty(hash) && !hash.contains(URL_HASH_FEEDS) && !hash.contains(URL_HASH_FRIENDS) && !hash.contains(URL_HASH_GAMES)) {
				mURLStack.add(url);
				configureHeaderForSubpage(hash);				
				mScrollView.smoothScrollTo(0, 0);
			} else {
				// A null or empty fragment leaves the prompt as it is.
				if(mEnticeView != null && !TextUtils.isEmpty(hash)){
					if((hash.contains(URL_HASH_FEEDS) || hash.contains(URL_HASH_FRIENDS)) 
							&& (TextUtils.isEmpty(mUid) || TextUtils.isEmpty(mToken))){
						mEnticeView.post(new Runnable(){

							@Override
							public void run() {
								mEnticeView.setVisibility(View.VISIBLE);
							}				
						});
					}else{
						mEnticeView.post(new Runnable(){

							@Override
							public void run() {
								mEnticeView.setVisibility(View.INVISIBLE);
							}				
						});						
					}
				}
			}
			
			// Runs once per load cycle. The first finished page below STATE_DAPI_SETUP_COMPLETE
			// gets the server, game, device, locale and auth globals, then gSGS.setUpDAPI is
			// called and the state advances so later finishes skip this. Session globals are added
			// only for AUTH_FB_NO_ZID.
			if (mWebView.getLoadState() < FriendsWebView.STATE_DAPI_SETUP_COMPLETE) {
				final StringBuilder sb = new StringBuilder();
                sb.append("javascript:");
				switch (mAuthContext) {
					case FriendsActivity.AUTH_FB_NO_ZID:
						sb.append("window.gUid='");
						sb.append(mUid);
						sb.append("'; ");
						sb.append("window.gAccessToken='");
						sb.append(mToken);
						sb.append("'; ");
						sb.append("window.gExpires='");
						sb.append(mTokenExpires);
						sb.append("'; ");
						break;
				}

				sb.append("window.gDapiServer='");
				sb.append(mDAPIurl);
				sb.append("'; ");
				sb.append("window.gGameId='");
				sb.append(mGameId);
				sb.append("'; ");
				sb.append("window.gDeviceId='");
				sb.append(FriendsActivity.ANDROID_DEVICE_ID);
				sb.append("'; ");
				sb.append("window.gRegion='");
				// Java's toString form of the locale, such as en_US.
				sb.append(Locale.getDefault().toString());
				sb.append("'; ");
				sb.append("window.gAuthContext='");
				sb.append(FriendsActivity.getAuthContextString(mAuthContext));
				sb.append("'; ");
				sb.append("gSGS.setUpDAPI();");

				view.loadUrl(sb.toString());
                mWebView.setLoadState(FriendsWebView.STATE_DAPI_SETUP_COMPLETE);
				mWebView.requestFocus();
			}
		}

    }

	/**
	 * The page calls these methods by name, either directly through the registered interface or
	 * reflectively from invokeMethod. Renaming one also breaks its key in initMethodMap and the
	 * name the page uses.
	 */
	private final class ZJavaScriptInterface {
				
		FriendsWebView mWebView;

		public ZJavaScriptInterface(FriendsWebView webView) {
			mWebView = webView;
		}
		
		/**
		 * Absent from mMethodMap, so only a registered, working interface ever answers it.
		 */
		public boolean isBridgeBroken(){
			return false;
		}
		
		public void close(){
			FriendsActivity.this.finish();
		}
		
		public void updateStoredUrl(String newUrl){
                        
            FriendsActivity.this.updateUrlStored(newUrl);
            
		}
		
		/**
		 * Expects JSON with a "packages" array, an optional "ids" array aligned by index, and a
		 * "marketUrl". It stops at the first package that launches and reports the click with the
		 * matching id when there is one. If none launches, it opens the market URL and reports
		 * with a null id. Input shorter than two characters does nothing after the overlay.
		 */
		public void launchApplication(String infoJSON){
			
			showLoadingOverlay();
			// Marking the page loaded lets onResume hide the overlay shown here when the user
			// comes back.
			mWebView.setLoadState(FriendsWebView.STATE_LOADED);
			
			JSONObject jsonObj = null;
			if (infoJSON != null && infoJSON.length() >= 2) {
				try {
					jsonObj = new JSONObject(infoJSON);
				} catch (JSONException e) {
					Log.e(TAG, "Error parsing data to launch app", e);
				}
			}
			
			String marketUrl = null;
			JSONArray packageList = null;
			JSONArray gameIds = null;
			
			if (jsonObj != null) {

				try {
					packageList = jsonObj.getJSONArray("packages");
				} catch (JSONException e) {
					Log.e(TAG, "Error parsing packages", e);
				}
				
				if(jsonObj.has("ids")){
					try {
						gameIds = jsonObj.getJSONArray("ids");
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing gameids", e);
					}
				}	
				
				if(packageList != null && packageList.length() > 0){
					for(int i = 0; i< packageList.length(); i++){
						try {
							String packageName = packageList.getString(i);
							
							if(FriendsActivity.this.openApplication(packageName)){
								
								try{
									// ids are matched to packages by position; a shorter ids array
									// skips the report for later packages.
									if(gameIds != null && gameIds.length() > i){
										InstallTracker tracker = InstallTracker.getInstance(FriendsActivity.this);
										tracker.adClicked(mGameId, gameIds.getString(i), packageName);
									}
								}catch(Throwable t){
									Log.e(TAG, "error reporting click", t);
								}		
								
								return;
							}							
							
						} catch (JSONException e) {
							Log.e(TAG, "Error retrieving package name from list", e);
						}
					}
				}

				// A missing marketUrl throws before anything is opened or reported.
				try {
					marketUrl = jsonObj.getString("marketUrl");
					FriendsActivity.this.openUrl(marketUrl);
					
					InstallTracker tracker = InstallTracker.getInstance(FriendsActivity.this);
					tracker.adClicked(mGameId, null, marketUrl);    			
					
				} catch (JSONException e) {
					Log.e(TAG, "Error retrieving market url", e);
				}
				
			}
		}
		
		public void showLoading(){
			FriendsActivity.this.showLoadingOverlay();		
		}
		
		public void hideLoading(){
			FriendsActivity.this.hideLoadingOverlay();
		}
		
		public void showMiniSpinner(){
			FriendsActivity.this.showHeaderSpinner();
		}
		
		public void hideMiniSpinner(){
			FriendsActivity.this.hideHeaderSpinner();
		}
				
		/**
		 * Returns true when no installed activity can view a market: URI, and false when at least
		 * one can.
		 */
		public boolean isAmazonMarket() {
			// determine if android phone has the opening market activity
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=foo"));
			PackageManager pm = FriendsActivity.this.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			return !(list.size() > 0);
		}
		
		/**
		 * The return value serves the registered interface, while invokeMethod discards it.
		 * JSONObject.quote turns the value into an escaped JavaScript string literal, and a
		 * missing value becomes the bare word null.
		 */
		public String getPreference(String key){
			
			String result = FriendsActivity.this.readPreference(key);
			
			if(FriendsActivity.this.mJSBroken){
				
				// With the bridge broken the result is handed back
				// to the page through a javascript variable
				
				if(mWebView != null){
					mWebView.loadUrl("javascript: window.gPrefResult="+(result == null ? "null" : JSONObject.quote(result)));
				}
				
			}
			
			return result;
			
		}
		
		public void setPreference(String key, String value){
		
			FriendsActivity.this.writePreference(key, value);
			
		}
		
		public void openURL(String url){
			FriendsActivity.this.openUrl(url);
		}
				
		/**
		 * A null or empty state counts as 0. Non-numbers are logged and also give 0, which is
		 * STATE_LOADING. setLoadState keeps only 0, 2 and 5, so "5" marks the page loaded for
		 * onResume.
		 */
		public void pageLoadState(String state){
			String s = "";
			
			if(state == null || (state != null && state.equals(""))){
				s = "0";
			}else{
				s = state;
			}
			
			int iState = 0;
			
			try{
				iState = Integer.parseInt(s);					
			}catch(Throwable t){
				Log.e(TAG, "Error parsing pageLoadState", t);
			}	
			
			mWebView.setLoadState(iState);
						
		}
		
		public void refreshIntervalUpdate(String updateInterval){
			
			Long.parseLong(updateInterval);
		    
		}
		
		public void updateCount(String value){
		}
		
		public void connectToFacebook(){
			FriendsActivity.this.connectFB();
		}
		
		/**
		 * The payload must be a JSON object with uid, title and message. A missing key throws
		 * JSONException, which is logged, and an empty value skips the request silently.
		 */
		public void sendFacebookRequest(String payload){
			
			try{
				
				JSONObject data = new JSONObject(payload);
				String uid =  data.getString("uid");
				String title =  data.getString("title");
				String message =  data.getString("message");
				
				if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)){				
					FriendsActivity.this.sendFBRequest(uid,title,message);				
				}
				
			}catch(JSONException e){				
				Log.e(TAG, "Error posting request to facebook", e);				
			}
					
		}
		
		public void showStatusScreen(){
			FriendsActivity.this.showStatus();
		}
		
		public void setEnticeTxt(String txt){
			FriendsActivity.this.setEnticeString(txt);
		}
				
	}
	
	/**
	 * A WebView that also tracks how far page setup has gone: loading, DAPI globals injected, or
	 * fully loaded. onPageFinished uses it to inject setup once, and onResume uses it to hide the
	 * overlay.
	 */
	@SuppressWarnings("unused")
	private static class FriendsWebView extends WebView {

	    static final int STATE_LOADING = 0;
	    static final int STATE_DAPI_SETUP_COMPLETE = 2;
	    static final int STATE_LOADED = 5;

	    private int mLoadState = STATE_LOADING;

	    /**
	     * Only 0, 2 and 5 are accepted. Any other value, such as 1 from the page, is logged and
	     * the current state is kept.
	     */
	    public void setLoadState(int loadState) {
	        if (loadState == STATE_LOADED
	        	|| loadState == STATE_LOADING
	            || loadState == STATE_DAPI_SETUP_COMPLETE ) {
	            mLoadState = loadState;
	        } else {
	            Log.d(TAG, "Invalid state sent to setLoadState in PromoWebView, ignoring state change");
	        }
	    }

	    public int getLoadState() {
	        return mLoadState;
	    }

	    public FriendsWebView(Context context) {
	        super(context);
	    }

	    public FriendsWebView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public FriendsWebView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	}
	
	/**
	 * One header tab: its title for the single-tab header, its icon for the tab button, and the
	 * page-view flag that doubles as the button id.
	 */
	private static final class Category{
		
		public Category(String title, int icnResId, int pageViewId){
			mTitle = title;
			mIcon = icnResId;
			mPageViewId = pageViewId;
		}
		
		public String mTitle;
		public int mIcon;
		public int mPageViewId;
	}
	
}
