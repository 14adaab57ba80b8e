/*
 * Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android),
 * which cannot be had here. Sign-in is not rebuilt: authorize() completes at once
 * with a token and expiry made here, and the dialogs complete with ids made here
 * and the recipients they were given. A test plays the user's answer through
 * sUserAnswer (complete, cancel or fail).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

    public static final int COMPLETE = 0;
    public static final int CANCEL = 1;
    public static final int FAIL = 2;

    /** What the user does with the next authorize or dialog. */
    public static int sUserAnswer = COMPLETE;

    private static final long TOKEN_LIFETIME = 2 * 60 * 60 * 1000L;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(Error e);
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (answered(listener)) {
            mAccessToken = "fb" + UUID.randomUUID().toString().replace("-", "");
            mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
            Bundle values = new Bundle();
            values.putString("access_token", mAccessToken);
            values.putString("expires_in", Long.toString(TOKEN_LIFETIME / 1000));
            listener.onComplete(values);
        }
    }

    /** Single sign-on through the Facebook app is not part of this stand-in: no result is pending. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** The stand-in's tokens are not refreshed; the listener is not called. */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        return false;
    }

    /**
     * Shows the "feed" or "apprequests" dialog: it completes with a post_id or
     * request id and echoes the recipients it was given as to[0], to[1], ...
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (answered(listener)) {
            Bundle values = new Bundle();
            String id = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1000000000L);
            values.putString("feed".equals(action) ? "post_id" : "request", id);
            String to = parameters.getString("to");
            if (to != null) {
                String[] recipients = to.split(",");
                for (int i = 0; i < recipients.length; i++) {
                    values.putString("to[" + i + "]", recipients[i]);
                }
            }
            listener.onComplete(values);
        }
    }

    void logout() {
        mAccessToken = null;
        mAccessExpires = 0;
    }

    private boolean answered(DialogListener listener) {
        if (sUserAnswer == CANCEL) {
            listener.onCancel();
        } else if (sUserAnswer == FAIL) {
            listener.onError(new DialogError("dialog failed"));
        }
        return sUserAnswer == COMPLETE;
    }
}
