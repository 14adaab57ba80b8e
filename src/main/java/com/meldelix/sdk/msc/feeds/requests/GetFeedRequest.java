/*
 * Describes a feed query (which feed items, games, time range and page size) and turns the reply
 * into a GetFeedResponse of user profiles and feeds. The constructor fixes the ids, and every
 * filter is optional and set through setters before toJsonString runs. toJsonString adds to the
 * base snid and snuid object only the flags that were set and the numbers that are positive.
 * parseResponse reads res.pfs as an object of profiles keyed by string and res.fs as an array of
 * feeds.
 */
package com.meldelix.sdk.msc.feeds.requests;

import com.meldelix.sdk.msc.feeds.enums.SGSMethods;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.model.UserProfile;
import com.meldelix.sdk.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedRequest extends MSCRequest<GetFeedResponse> {
    private static final String TAG = GetFeedRequest.class.getSimpleName();
    public static final String SGS_METHOD = SGSMethods.GET_FEED.method;

    private static final String KEY_GAME_IDS = "gids";
    private static final String KEY_ATTACHMENT_PENDING = "ap";
    private static final String KEY_MERGE_PROFILES = "mp";
    private static final String KEY_SECRET_SAUCE = "ss";
    private static final String KEY_START_FEED_ID = "sfi";
    private static final String KEY_START_TIME = "s";
    private static final String KEY_END_TIME = "e";
    private static final String KEY_LIMIT = "l";
    private static final String KEY_PREFETCH_COUNT = "pf";
    private static final String KEY_FEED_IDS = "fi";

    private String[] mGameIdsFilter;
    /**
     * These three Boolean flags stay null until their setter is called, so an untouched flag is
     * omitted while a flag set to false is still sent.
     */
    private Boolean mAttachmentPending;
    private Boolean mMergeProfiles;
    private Boolean mSecretSauce;
    private String mStartFeedId;
    private String[] mFeedIds;
    /**
     * The int filters default to 0, which toJsonString treats as unset, so zero or negative values
     * are never sent.
     */
    private int mStartTime;
    private int mEndTime;
    private int mLimit;
    private int mPrefetchCount;

    public GetFeedRequest(String snid, String snuid) {
        super();

        if (snid == null || snuid == null){
            throw new IllegalArgumentException("Social network id or social network user id cannot"
                                                + " be null");
        }
        this.mSnid = snid;
        this.mSnuid = snuid;
    }

    // The game ids to get the data for.
    public void setGameIds(String[] gameIdsFilter) {
        this.mGameIdsFilter = gameIdsFilter;
    }

    // The feed id to start reading from.
    public void setStartFeedId(String startFeedId) {
        this.mStartFeedId = startFeedId;
    }

    /**
     * The array is stored by reference, so changing it after this call changes what toJsonString
     * sends.
     */
    public void setFeedIds(String[] feedIds) {
        this.mFeedIds = feedIds;
    }

    // Start of the publish time range; only sent when positive.
    public void setStartTime(int startTime) {
        this.mStartTime = startTime;
    }

    // End of the publish time range; only sent when positive.
    public void setEndTime(int endTime) {
        this.mEndTime = endTime;
    }

    /**
     * For example, setLimit(20) sends "l":20, while setLimit(0) or setLimit(-5) leaves the l key
     * out.
     */
    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public void setPrefetchCount(int prefetchCount) {
        this.mPrefetchCount = prefetchCount;
    }

    public void setMergeProfiles(boolean mergeProfiles) {
        this.mMergeProfiles = mergeProfiles;
    }

    public void setSecretSauce(boolean secretSauce) {
        this.mSecretSauce = secretSauce;
    }

    public void setAttachmentPending(boolean attachmentPending) {
        this.mAttachmentPending = attachmentPending;
    }

    @Override
    public String getSgsMethod() {
        return SGS_METHOD;
    }

    @Override
    public GetFeedResponse parseResponse(String responseData) {
        GetFeedResponse feedResponse = new GetFeedResponse();
        try {
            JSONObject response = new JSONObject(responseData);

            // A missing res or pfs object throws here before any feed is read, which leaves an
            // empty response.
            JSONObject profileDatas = response.getJSONObject("res").
                                                getJSONObject("pfs");
            // JSONObject key order is not defined, so profiles are added in no guaranteed order.
            Iterator<?> profileDataKeys = profileDatas.keys();
            while(profileDataKeys.hasNext()) {
                String currentProfileKey = (String)profileDataKeys.next();
                JSONObject currentProfile = profileDatas.getJSONObject(currentProfileKey);
                UserProfile profile = new UserProfile(currentProfile);
                feedResponse.addProfileData(profile);
                Log.d(TAG, "profile added: " + currentProfile);
            }

            // If the profiles parsed but fs is missing or an entry is not an object, the catch
            // below keeps the profiles and any feeds already added.
            JSONArray feedDatas = response.getJSONObject("res").getJSONArray("fs");
            for(int i = 0; i < feedDatas.length(); i++) {
                JSONObject currentFeed = feedDatas.getJSONObject(i);
                Feed feed = new Feed(currentFeed);
                feedResponse.addFeedData(feed);
            }
        } catch (JSONException e) {
            // Parse failures are only logged, so callers receive a partly filled or empty response
            // instead of an exception.
            Log.d(TAG, " JSONException: " + e);
        }
        return feedResponse;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject json = super.toJson();
        if(mAttachmentPending != null) {
            json.putOpt(KEY_ATTACHMENT_PENDING, mAttachmentPending);
        }

        if(mMergeProfiles != null) {
            json.putOpt(KEY_MERGE_PROFILES, mMergeProfiles);
        }

        if(mSecretSauce != null) {
            json.putOpt(KEY_SECRET_SAUCE, mSecretSauce);
        }

        // Only null is checked here, so an empty game id is still sent as g, whereas the other two
        // request types skip it.
        if(mGameId != null) {
            json.putOpt(KEY_GAME_ID, mGameId);
        }

        if(mStartFeedId != null) {
            json.putOpt(KEY_START_FEED_ID, mStartFeedId);
        }

        if(mStartTime > 0) {
            json.putOpt(KEY_START_TIME, mStartTime);
        }

        if(mEndTime > 0) {
            json.putOpt(KEY_END_TIME, mEndTime);
        }

        if(mLimit > 0) {
            json.putOpt(KEY_LIMIT, mLimit);
        }

        if(mPrefetchCount > 0) {
            json.putOpt(KEY_PREFETCH_COUNT, mPrefetchCount);
        }

        // An empty array is treated like null and omitted; otherwise each element is copied in
        // order into a new JSONArray.
        if(mFeedIds != null && mFeedIds.length > 0) {
            JSONArray feedIdsArray = new JSONArray();
            for(String feedId : mFeedIds) {
                feedIdsArray.put(feedId);
            }
            json.putOpt(KEY_FEED_IDS, feedIdsArray);
        }

        if(mGameIdsFilter != null && mGameIdsFilter.length > 0) {
            JSONArray gameIdsFilterArray = new JSONArray();
            for(String gameId : mGameIdsFilter) {
                gameIdsFilterArray.put(gameId);
            }
            json.putOpt(KEY_GAME_IDS, gameIdsFilterArray);
        }

        Log.d(TAG, "GetFeedRequest toJson(): " + json.toString());
        return json.toString();
    }
}
