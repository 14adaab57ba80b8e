package com.meldelix.msc.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldelix.sdk.msc.FriendsFBActionsListener;
import com.meldelix.sdk.msc.friends.FriendsActivity;
import com.meldelix.sdk.net.R;

import java.util.List;

/**
 * sample friends widget activity
 * 
 * the configuration parameters for this activity come from ANY of three sources:
 * 1) preferences (previous settings)
 * 2) the bundle contained in the intent
 * 3) default values contained in this object
 *
 */
public class MainActivity extends FriendsActivity implements FriendsFBActionsListener {
    public static final String TAG = MainActivity.class.getSimpleName();

	// internal preferences keys associated with the cached facebook token and user
	private final String KEY_FB_UID = "fbId";
	private final String KEY_FB_TOKEN = "fbTokenStore";
	private final String KEY_FB_EXP = "fbTokenExp";

    // your facebook application ID goes here
     private final String FB_APP_ID = "YOUR_FB_APP_ID";

	// your Z Live application ID goes here
	private final String GAME_ID = "80000001";

    // default page url
    private final String PAGE_URL = "https://widgets.example/sgs/f/r3446b8/index.html";

    // you can use pre-built activities to reduce the amount of code required
    // for common screens. here we use a FriendsActivity, which instantiates
    // everything required for displaying the friends list

	// --------
	// Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // determine required settings from preferences, the default values,
        // and the bundle passed in on the intent that launched this activity
        preInit(savedInstanceState);

        // call super now that we know we should be good to go
        super.onCreate(savedInstanceState);

        // remove the close button for this landing page
        final Button cbtn = (Button) findViewById(R.id.close_btn);
        // INVISIBLE keeps the button's layout space, unlike GONE.
        cbtn.setVisibility(View.INVISIBLE);

        // add the Meldelix logo and add progress bar indicator

        FrameLayout cont = (FrameLayout) findViewById(R.id.webview_loading_overlay);
        // Same colour as loadingView below, so the overlay looks uniform.
        cont.setBackgroundColor(0xFFDC0606);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iv.setImageResource(com.meldelix.sdk.msc.R.drawable.meldelix_loader_logo);

        final ProgressBar spinner = new ProgressBar(this);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner.setIndeterminate(true);

        final LinearLayout loadingView = new LinearLayout(this);
        loadingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView.setBackgroundColor(0xFFDC0606);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.addView(iv);
        loadingView.addView(spinner);

        // remove existing layout title and replace with our widget title

        final TextView title = (TextView) findViewById(R.id.title_text);
        // GONE so the hidden title takes no space; the app_header view shows the title instead.
        title.setVisibility(View.GONE);

        final TextView ts = (TextView) findViewById(com.meldelix.sdk.msc.R.id.app_header);
        ts.setVisibility(View.VISIBLE);
        ts.setText(com.meldelix.sdk.msc.R.string.widget_title);

        final Drawable d = getResources().getDrawable(com.meldelix.sdk.msc.R.drawable.dog_header);
        // setCompoundDrawables draws with the drawable's current bounds, so they must be set
        // first.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ts.setCompoundDrawables(d, null, null, null);

        // setting up the loading overlay
        cont.addView(loadingView);
    }
	
	// -------------------
	// Overridden Methods

    @Override
    public void openUrl(String url) {
        // check to see if we have access to the google market
        final boolean haveMarket = hasGoogleMarket() && !url.contains("pub=");

        // if market, convert the url to a market url
        if (haveMarket) {
            // convert url
            url = url.replaceAll("https?://(market.android.com/|play.google.com/store/apps/)", "market://");
        }

        super.openUrl(url);
    }

	// ---------------
	// Helper Methods

    public boolean hasGoogleMarket() {
        boolean handlerFound = false;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Any market: URI works as a probe; only whether some activity resolves it matters.
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // An empty result means nothing can handle market: links.
        if (list.size() > 0) {
            handlerFound = true;
        }

        return handlerFound;
    }

    /**
     * fills in the launch parameters from the intent bundle, the preferences
     * and the default values, and registers this activity as the facebook
     * action listener
     */
    private void preInit(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the extras are filled in before the base activity's
        // onCreate. Extras passed on the intent win, then saved preferences, then the defaults.
        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();

        // A launch without extras still gets every default.
        if (extras == null) {
            extras = new Bundle();
        }

        // there are three sets of values that get looked at here! first, default
        // values. second, previously set values consulted in shared preferences.
        // finally, the data can be set and passed in by the intent bundle.

        if (!extras.containsKey("gid")) extras.putString("gid", GAME_ID);

        // The tracking id defaults to the same app id as gid.
        if (!extras.containsKey("trkid")) extras.putString("trkid", GAME_ID);

        if (!extras.containsKey("url")) extras.putString("url", PAGE_URL);

        // Stored Facebook credentials are used only when the launcher did not pass its own.
        if (!extras.containsKey("uid") && prefs.contains(KEY_FB_UID)) extras.putString("uid", prefs.getString(KEY_FB_UID, null));

        if (!extras.containsKey("aToken") && prefs.contains(KEY_FB_TOKEN)) extras.putString("aToken", prefs.getString(KEY_FB_TOKEN, null));

        if (!extras.containsKey("exp") && prefs.contains(KEY_FB_EXP)) extras.putString("exp", prefs.getString(KEY_FB_EXP, null));

        // default the page view to 1 if none was passed in

        if (!extras.containsKey("pgview")) extras.putInt("pgview", FriendsActivity.PAGE_VIEW_GAMES);

        if (!extras.containsKey("fbappid")) extras.putString("fbappid", FB_APP_ID);

        // register this activity to be notified of facebook actions

        setPendingFacebookActionListener(this);

        // setup intent - this sets the parameters that are passed to the activity

        getIntent().putExtras(extras);
    }

    /**
     * Saves the Facebook session so preInit can supply it on later launches.
     */
    @Override
    public void facebookConnected(String fbUid, String fbToken, String fbTokenExpires) {
        // store the uid, token and expiry in the preferences

        final SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        // These preferences are private to this activity; apply writes them asynchronously.
        prefs.edit()
            .putString(KEY_FB_UID, fbUid)
            .putString(KEY_FB_TOKEN, fbToken)
            .putString(KEY_FB_EXP, fbTokenExpires)
            .apply();
    }
}
