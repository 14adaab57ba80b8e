/*
 * Builds the request for attaching media to an existing feed item and reads back the id the server
 * returns. Either constructor checks the ids and fills the inherited snid, snuid, media path and
 * media type fields. The optional setters can then change the feed id and the zdc flag.
 * toJsonString adds the set values onto the base object from MSCRequest.toJson.
 */
package com.meldelix.sdk.msc.feeds.requests;

import android.text.TextUtils;

import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.FeedImage;
import com.meldelix.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFeedAttachmentRequest extends MSCMultipartRequest<String> {
    private static final String TAG = AddFeedAttachmentRequest.class.getSimpleName();
    public static final String SGS_METHOD = SGSMethods.ADD_FEED_ATTACHMENT.method;

    private static final String KEY_FEED_ITEM = "fi";
    private static final String KEY_ZDC = "zdc";

    // Feed item id
    private String mFeedId;
    /**
     * Null means the zdc key is left out of the body; once a value is set, both true and false are
     * sent.
     */
    private Boolean mZdc;

    public AddFeedAttachmentRequest(String snid, String snuid, String feedId, FeedImage attachment) {
        super();

        // Null ids are rejected, but empty strings pass, whereas the feed id must also be
        // non-empty.
        if(snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        } else if(TextUtils.isEmpty(feedId) || attachment == null) {
            throw new IllegalArgumentException("Feed Id or image attachment cannot be null");
        }
        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeedId = feedId;
        // The image's name becomes the media path that getMediaPath returns.
        this.mMediaPath = attachment.getName();
        this.mMediaType = attachment.getType();
    }

    public AddFeedAttachmentRequest(String snid, String snuid, String feedId, String mediaPath, String mediaType) {
        super();

        if(snid == null || snuid == null) {
            throw new IllegalArgumentException("Social network id or social network user id cannot be null");
        } else if(TextUtils.isEmpty(feedId) || TextUtils.isEmpty(mediaPath) || TextUtils.isEmpty(mediaType)) {
            throw new IllegalArgumentException("Feed ID, media path or media type cannot be null");
        }

        this.mSnid = snid;
        this.mSnuid = snuid;
        this.mFeedId = feedId;
        this.mMediaPath = mediaPath;
        this.mMediaType = mediaType;
    }

    @Override
    public String parseResponse(String responseData) {
        // If the body is not JSON or has no res string, the caught exception leaves this empty
        // string as the result, so callers get "" instead of an exception.
        String feedId = "";
        try {
            JSONObject response = new JSONObject(responseData);
            feedId = response.getString("res");
            Log.d(TAG, "published feed id: " + feedId);
        } catch (JSONException e) {
            Log.e(TAG, "error parsing add feed attachment response: ", e);
        }
        return feedId;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    public void setFeedId(String feedId) {
        this.mFeedId = feedId;
    }

    public void setZdc(Boolean zdc) {
        this.mZdc = zdc;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject json = super.toJson();
        if(mFeedId != null) {
            json.putOpt(KEY_FEED_ITEM, mFeedId);
        }

        if(mZdc != null) {
            json.putOpt(KEY_ZDC, mZdc);
        }

        // isEmpty skips both a null and an empty game id.
        if(!TextUtils.isEmpty(mGameId)) {
            json.putOpt(KEY_GAME_ID, mGameId);
        }

        Log.d(TAG, "AddFeedAttachmentRequest toJson(): " + json.toString());
        return json.toString();
    }
}
