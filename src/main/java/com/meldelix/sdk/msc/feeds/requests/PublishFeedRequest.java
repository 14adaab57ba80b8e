/*
 * Wraps one Feed for publishing and parses the id the server assigns to it. Both constructors
 * reject null ids and a null feed. The second constructor also takes the attachment-pending flag,
 * which the matching setter can override later. toJsonString nests the feed's own JSON under fd
 * and adds each optional flag only when it has been set; parseResponse then returns the res
 * string.
 */
package com.meldelix.sdk.msc.feeds.requests;

import android.text.TextUtils;

import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishFeedRequest extends MSCRequest<String> {
    private static final String TAG = PublishFeedRequest.class.getSimpleName();
    public static final String SGS_METHOD = SGSMethods.PUBLISH_FEED.method;

    private static final String KEY_FEED = "fd";
    private static final String KEY_ATTACHMENT_PENDING = "attachmentPending";
    private static final String KEY_ZDC = "zdc";
    private static final String KEY_ZPFM = "zpfm";

    private Feed mFeed;
    /**
     * Each flag starts as null and is left out of the JSON until a setter or the constructor
     * assigns it.
     */
    private Boolean mZdcCompatible = null;
    private Boolean mZpfm = null;
    private Boolean mAttachmentPending = null;

    public PublishFeedRequest(String snid, String snuid, Feed feed) {
        super();

        if(snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        } else if(feed == null) {
            throw new IllegalArgumentException("Feed item cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeed = feed;
    }

    /**
     * Passing null for attachmentPending is allowed and gives the same body as the first
     * constructor, without the key.
     */
    public PublishFeedRequest(String snid, String snuid, Feed feed, Boolean attachmentPending) {
        super();

        if(snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        } else if(feed == null) {
            throw new IllegalArgumentException("Feed item cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeed = feed;
        this.mAttachmentPending = attachmentPending;
    }

    public void setZdcCompatible(boolean zdcCompatible) {
        this.mZdcCompatible = zdcCompatible;
    }

    public void setZpfm(boolean zpfm) {
        this.mZpfm = zpfm;
    }

    public void setAttachmentPending(boolean attachmentPending) {
        this.mAttachmentPending = attachmentPending;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    @Override
    public String parseResponse(String responseData) {
        // Returns an empty string when the body is not JSON or res is absent, because the
        // exception is logged and not rethrown.
        String feedId = "";
        try {
            JSONObject response = new JSONObject(responseData);
            feedId = response.getString("res");
            Log.d(TAG, "published feed id: " + feedId);
        } catch (JSONException e) {
            Log.e(TAG, "error parsing publish feed response: ", e);
        }
        return feedId;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject json = super.toJson();
        // After construction this check always passes, because both constructors reject null and
        // no setter changes mFeed; the feed serializes itself through its own toJson.
        if(mFeed != null) {
            json.putOpt(KEY_FEED, mFeed.toJson());
        }

        if(mAttachmentPending != null) {
            // GetFeedRequest sends its flag under the key ap, but this class uses the full name
            // attachmentPending.
            json.putOpt(KEY_ATTACHMENT_PENDING, mAttachmentPending);
        }

        if(!TextUtils.isEmpty(mGameId)) {
            json.putOpt(KEY_GAME_ID, mGameId);
        }

        if(mZdcCompatible != null) {
            json.putOpt(KEY_ZDC, mZdcCompatible);
        }

        if(mZpfm != null) {
            json.putOpt(KEY_ZPFM, mZpfm);
        }

        Log.d(TAG, "FeedPublishRequest toJson(): " + json.toString());
        return json.toString();
    }
}
