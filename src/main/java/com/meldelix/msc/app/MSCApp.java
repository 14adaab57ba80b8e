/*
 * Extends the SDK application to open an anonymous auth session at startup and send visit and
 * count analytics through the shared Track instance. Tracking calls made before a session exists,
 * or after it expires, are stored as QueueItem entries and start a new auth attempt. A successful
 * connect records the session expiry, initialises Track and replays the queue in order.
 * mSessionEstablished, mSessionExpires and pendingQueue are the shared state that decides whether
 * a call is sent or deferred.
 */
package com.meldelix.msc.app;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.anon.AnonymousAuth;
import com.meldelix.sdk.lifecycle.MeldelixApplication;
import com.meldelix.sdk.svcs.Track;
import com.meldelix.sdk.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *
 * Base application object which automatically establishes an Auth session when the
 * App starts up and also kicks off analytics.
 *
 * You need to replace the GAME_ID with your unique Z Live App ID
 *
 */
public class MSCApp extends MeldelixApplication {

    // Replace with your Z Live App ID
    public static final String GAME_ID = "80000004";
    public static final String ZLIVE_APP_ID = "80000004";

    private static final String TAG = MSCApp.class.getSimpleName();

    private Track mTracking = null;
    private String mZid = null;
    /**
     * Expiry reported by the session, treated as seconds since the epoch; it stays -1 until a
     * session's expiry is parsed.
     */
    private long mSessionExpires = -1;
    private boolean mSessionEstablished = false;
    /**
     * Keeps a second connect from starting while one is pending; both callbacks clear it so a
     * later call can retry.
     */
    private boolean mInitInProgress = false;

    // Pending local queue to support on demand registration
    private ArrayList<QueueItem> pendingQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue must exist before initAuthSession runs, since a successful connect drains it.
        pendingQueue = new ArrayList<QueueItem>();

        // go ahead and establish auth session on app startup
        initAuthSession();
    }

    public void initAuthSession() {
        if (!mInitInProgress) {
            mInitInProgress = true;
            final AnonymousAuth anonSession = new AnonymousAuth(this, GAME_ID);
            anonSession.connect(new AnonymousAuth.AnonymousAuthListener() {
                @Override
                public void onSuccess(String zid) {
                    mInitInProgress = false;
                    if (TextUtils.isEmpty(zid)) {
                        Log.w(TAG, "Unable to establish auth session.");
                    } else {
                        mZid = zid;
                        try {
                            // If the expiry cannot be parsed, the method returns before marking
                            // the session established, so queued calls stay queued until a later
                            // connect succeeds.
                            mSessionExpires = Long.parseLong(anonSession.getExpires());
                        } catch (Throwable e) {
                            Log.e(TAG, "Unable to determine session expires");
                            return;
                        }

                        mSessionEstablished = true;
                        Track.initSharedInstance(MSCApp.this, ZLIVE_APP_ID, SocialUtil.MOBILE_SNID);
                        mTracking = Track.getSharedInstance();
                        // Track must be set before draining, because each replayed call goes
                        // straight to mTracking.
                        completePendingTrackCalls();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    mInitInProgress = false;
                    Log.w(TAG, "Error establishing auth session: " + errorCode + ", " + errorMessage);
                }

            });
        }
    }

    public void trackVisit() {
        // isSessionStillValid can clear mSessionEstablished as a side effect, so an expired
        // session falls through to the queueing branch.
        if (mSessionEstablished && isSessionStillValid()) {
            JSONObject props = new JSONObject();
            try {
                props.put("kingdom", Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT);
                props.put("phylum", Build.VERSION.SDK_INT);

                String operator = "unknown";
                try {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        operator = tm.getNetworkOperatorName();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to get operator", t);
                }
                props.put("class", operator);

                int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                props.put("family", "" + appVersion);
            } catch (Throwable t) {
                // A failure here is only logged; the visit is still sent with whatever properties
                // were added before the exception.
                Log.e(TAG, "Error creating visit call", t);
            }
            mTracking.visit(props);
        } else {
            // Add to our pending queue for later processing
            QueueItem item = new QueueItem();
            // A visit item carries no data; its properties are rebuilt from the device when it is
            // replayed.
            item.mType = QueueItem.VISIT_CALL;
            pendingQueue.add(item);

            initAuthSession();
        }
    }

    public void trackCount(String counter, String kingdom, String phylum, String theclass) {
        if (mSessionEstablished && isSessionStillValid()) {
            JSONObject props = new JSONObject();
            try {
                // Null arguments are left out of the properties rather than sent as empty values.
                if (kingdom != null)
                    props.put("kingdom", kingdom);
                if (phylum != null)
                    props.put("phylum", phylum);
                if (theclass != null)
                    props.put("class", theclass);

                int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                props.put("family", "" + appVersion);

                String operator = "unknown";
                try {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        operator = tm.getNetworkOperatorName();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to get operator", t);
                }

                props.put("genus", Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + ":" + Build.VERSION.SDK_INT
                        + ":" + operator);
            } catch (Throwable e) {
                Log.e(TAG, "Error creating count call");
            }
            // Sent even if building the properties failed part way, since that error is only
            // logged.
            mTracking.count(counter, props);
        } else {
            QueueItem item = new QueueItem();
            item.mType = QueueItem.COUNT_CALL;
            item.mCounter = counter;
            item.mKingdom = kingdom;
            item.mPhylum = phylum;
            item.mClass = theclass;
            pendingQueue.add(item);

            initAuthSession();
        }
    }

    private boolean isSessionStillValid() {
        boolean valid = false;
        if (mSessionEstablished) {
            long now = System.currentTimeMillis();

            // Expiry seconds are scaled to milliseconds; for example, an expiry of 100 becomes
            // 100000 and is valid only while the clock reads less than that.
            valid = (mSessionExpires * 1000L) > now;
            if (!valid)
                mSessionEstablished = false;
        }
        return valid;
    }

    /**
     * Called to check if there are any pending calls to either count or visit
     *
     */
    private void completePendingTrackCalls() {
        // Items are taken from the front so they replay in the order they were queued; the
        // validity check stops the loop once the session lapses, leaving the rest for the next
        // successful connect.
        while (pendingQueue.size() > 0 && isSessionStillValid()) {
            QueueItem item = pendingQueue.remove(0);
            switch (item.mType) {
                case QueueItem.VISIT_CALL: {
                    trackVisit();
                    break;
                }
                case QueueItem.COUNT_CALL: {
                    trackCount(item.mCounter, item.mKingdom, item.mPhylum, item.mClass);
                    break;
                }
                default:
                    // Nothing to do here
            }
        }
    }

    /**
     * Deferred tracking request: mType selects which call to replay, and the string fields hold
     * the trackCount arguments, which visits leave unused.
     */
    private static final class QueueItem {
        public String mCounter;
        public String mKingdom;
        public String mPhylum;
        public String mClass;
        public int mType;

        public static final int VISIT_CALL = 0;
        public static final int COUNT_CALL = 1;
    }

}
