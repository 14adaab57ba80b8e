/*
 * Signs the user into Facebook through FacebookWrapper and, once connected, asks
 * MeldelixWidgetService to refresh the widgets whose ids came in the launching intent. onCreate
 * gets the wrapper. onResume reads the widget ids, then either finishes at once when an access
 * token is already cached or starts a login with a listener that starts the service on success and
 * finishes either way. onActivityResult hands each activity result back to the wrapper. The
 * mLoginInProgress flag stops later onResume calls from starting a second login while one is open.
 */
package com.meldelix.msc.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

/**
 * Simple subclass of an activity to handle FB connectivity.
 */
public class FacebookLoginActivity extends Activity {
    private static final String TAG = FacebookLoginActivity.class.getSimpleName();

    /**
     * Widget ids passed to the service after a successful login; stays null when the intent
     * carried none.
     */
    private int[] mAppWidgetIds;

    /**
     * Set right after login is started and cleared by onError; while set, onResume only refreshes
     * mAppWidgetIds and starts nothing.
     */
    private boolean mLoginInProgress = false;

    private FacebookWrapper mFacebookWrapper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Same app id the widget provider passes to getInstance when it checks for a cached
            // token.
            mFacebookWrapper = FacebookWrapper.getInstance(this, MSCAppWidgetProvider.FACEBOOK_APP_ID);
        } catch (Exception e) {
            Log.e(TAG, "Error creating facebook wrapper", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pick up the widget ids to refresh once the login completes
        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                mAppWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }
        }

        if(!mLoginInProgress) {
            // A non-empty cached token means the user is already connected, so the activity closes
            // without asking the service for a refresh.
            if (!TextUtils.isEmpty(mFacebookWrapper.getAccessToken())) {
                finish();
            } else {
                try {
                    mFacebookWrapper.login(FacebookLoginActivity.this,
                                           new SocialUtil.SocialResponseListener<Integer>() {
                                               @Override
                                               public void onRequestComplete(Integer response) {
                                                   Log.i(TAG, "onRequestComplete: " + response);

                                                   // Ask the widget service to refresh
                                                   // the widgets now that we're connected
                                                   Intent i = new Intent(FacebookLoginActivity.this, MeldelixWidgetService.class);
                                                   // "fbConnect" picks the service request kind; the
                                                   // ids read from the intent above choose which
                                                   // widgets it refreshes.
                                                   i.putExtra("reqType", "fbConnect");
                                                   i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAppWidgetIds);
                                                   startService(i);
                                                   finish();
                                               }

                                               @Override
                                               public void onError(int errorCode, String errorMsg) {
                                                   Log.e(TAG, "Error connecting to facebook: " + errorCode + ", " + errorMsg);
                                                   mLoginInProgress = false;
                                                   finish();
                                               }
                                           });
                } catch (Exception e) {
                    Log.e(TAG, "Error trying to login to facebook", e);
                    finish();
                }
                // Set after login returns, including after the catch branch has already called
                // finish.
                mLoginInProgress = true;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the callback onto the wrapper so it can handle the
        // Facebook login flow
        mFacebookWrapper.authorizeCallback(requestCode, resultCode, data);
    }
}
