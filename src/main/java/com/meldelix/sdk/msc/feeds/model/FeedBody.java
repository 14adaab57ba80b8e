/*
 * Holds one feed story's fields and converts them to and from a compact JSON object with short
 * keys. The JSON constructor reads each key with org.json opt calls, so absent keys become empty
 * strings, zeros or chosen defaults rather than errors. toJson writes the same keys back, leaving
 * out null fields and empty collections. The no-argument and five-argument constructors go through
 * init, which fills defaults and immutable empty collections, while the seven-argument constructor
 * sets only what it is given. Accessors hand out and store fields by reference.
 */
package com.meldelix.sdk.msc.feeds.model;

import android.util.Log;

import com.meldelix.sdk.msc.feeds.enums.FeedCategory;
import com.meldelix.sdk.msc.feeds.enums.FeedType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBody {
    private static final String TAG = FeedBody.class.getSimpleName();

    /**
     * These keys are shared by the JSON constructor and toJson, so changing one breaks reading
     * JSON written under the old key.
     */
    private static final String KEY_FEED_ID = "id";
    private static final String KEY_FEED_TYPE = "ft";
    private static final String KEY_CREATOR_ZID = "azid";
	private static final String KEY_MSG = "m";
    private static final String KEY_GAME_ID = "g";
    private static final String KEY_CATEGORY = "fc";
    private static final String KEY_ACTORS= "as";
	private static final String KEY_TARGET_ZID = "tzid"; // user id of the user who was the target of the feed story
    private static final String KEY_MODIFY_TS = "mts";
    private static final String KEY_TARGETS = "mTargets";
    private static final String KEY_ATTACHMENT = "att"; // of type FeedAttachment
    private static final String 	KEY_PROFILES ="pf";
    private static final String KEY_CREATE_TS = "ts";
    private static final String KEY_MSC_CUSTOMDATA ="mfc"; // internal use only for MSC
    private static final String KEY_FEED_LIKE_DATA = "fld";

    private FeedType mFeedType;
    private long mCreateTimestamp; // in seconds
    private String mFeedId;
    /**
     * Zero unless set or read from JSON; toJson always writes it, even when zero.
     */
    private long mModifyTimestamp;
    private String mCreatorZid;
    private String mMessage;
    private FeedCategory mCategory;
    private String mGameId;
    private String mTargetZid;
    /**
     * Null after the seven-argument constructor, an immutable empty list after init, and a mutable
     * ArrayList after the JSON constructor.
     */
    private List<String> mActors;
    private List<String> mTargets;
    private List<FeedAttachment> mAttachments;
    /**
     * When parsed from JSON this is keyed by each profile's user id; toJson writes only the
     * values, so the keys are rebuilt from the profiles on the next read.
     */
    private Map<String, UserProfile> mProfiles;
    // this is just for internal use
    private Map<String, Object> mMscCustomData;
    /**
     * Values are kept as strings; the JSON constructor converts each non-null value with
     * optString.
     */
    private Map<String, String> mFeedLikeData;

    /**
     * new story
     */
    public FeedBody() {
    	// After init, mAttachments, mMscCustomData and mFeedLikeData are still null, so toJson
    	// omits them until a setter supplies them.
    	init();
    }
    
    /**
     * story update constructor
     * @param creatorZid
     * @param message
     * @param gameId
     * @param targetZid
     * @param profiles
     */
    public FeedBody(String creatorZid, String message, String gameId, String targetZid, Map<String, UserProfile> profiles) {
    	// init runs first so the fields not taken as arguments get their defaults; mProfiles is
    	// then replaced by the caller's map, stored by reference.
    	init();
    	mCreatorZid = creatorZid;
    	mMessage = message;
    	mGameId = gameId;
    	mTargetZid = targetZid;
        mProfiles = profiles;
    }

    /**
     * new story constructor
     * @param feedType
     * @param creatorZid
     * @param message
     * @param gameId
     * @param targetZid
     * @param profiles
     * @param category
     */
    public FeedBody(FeedType feedType, String creatorZid, String message, String gameId, String targetZid, Map<String, UserProfile> profiles, FeedCategory category) {
    	// init is not called here, so actors, targets, attachments and the two data maps stay null
    	// and both timestamps stay 0; toJson skips the null collections.
    	mFeedType = feedType;
    	mCreatorZid = creatorZid;
    	mMessage = message;
    	mGameId = gameId;
    	mTargetZid = targetZid;
        mProfiles = profiles;
    	mCategory = category;
    }
    
    /**
     * Restore the saved state of the feed
     * @param json
     */
    @SuppressWarnings("unchecked")
    public FeedBody(JSONObject json) {
    	if (json != null) {
            // A missing or non-numeric ts falls back to the current time in whole seconds, e.g.
            // 5,250 ms becomes 5.
            mCreateTimestamp = json.optLong(KEY_CREATE_TS, (System.currentTimeMillis()/1000));
            // optString returns an empty string, not null, for an absent key, so a parsed body
            // never holds a null feed id, creator, message, game id or target.
            mFeedId = json.optString(KEY_FEED_ID);
            // The int defaults to 1 when absent, and FeedType.optValueOf is given FEED_PUBLISH as
            // its fallback.
            int feedTypeInt = json.optInt(KEY_FEED_TYPE, 1);
            mFeedType = FeedType.optValueOf(feedTypeInt, FeedType.FEED_PUBLISH);
            mCreatorZid = json.optString(KEY_CREATOR_ZID);
            mMessage = json.optString(KEY_MSG);
            String fcStr = json.optString(KEY_CATEGORY);
            // An absent fc gives an empty string, which is passed to FeedCategory.optValueOf with
            // GAME_FEED as fallback.
            mCategory = FeedCategory.optValueOf(fcStr, FeedCategory.GAME_FEED);
            mGameId = json.optString(KEY_GAME_ID);

            JSONArray as = json.optJSONArray(KEY_ACTORS);
            // A fresh list is created even when the array is missing, so a parsed body has a
            // non-null, mutable actor list.
            mActors = new ArrayList<String>();
            if (as != null) {
                for (int i = 0; i < as.length(); i++) {
                    String actorZid = as.optString(i);
                    if (actorZid != null) {
                        mActors.add(actorZid);
                    }
                }
            }
            mTargetZid = json.optString(KEY_TARGET_ZID);
            // Defaults to 0 when absent, unlike the create timestamp, which defaults to now.
            mModifyTimestamp = json.optLong(KEY_MODIFY_TS);
            JSONArray targetsArray = json.optJSONArray(KEY_TARGETS);
            mTargets = new ArrayList<String>();
            if (targetsArray != null) {
                for (int i = 0; i < targetsArray.length(); i++) {
                    String atarget = targetsArray.optString(i);
                    if (atarget != null) {
                        mTargets.add(atarget);
                    }
                }
            }
            JSONArray attArray = json.optJSONArray(KEY_ATTACHMENT);
            mAttachments = new ArrayList<FeedAttachment>();
            if (attArray != null) {
                for (int i = 0; i < attArray.length(); i++) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // parse.
                    JSONObject attJson = attArray.optJSONObject(i);
                    if (attJson != null) {
                        mAttachments.add(new FeedAttachment(attJson));
                    }
                }
            }
            JSONObject fld = json.optJSONObject(KEY_FEED_LIKE_DATA);
            mFeedLikeData = new HashMap<String, String>();
            if ( fld != null ) {
            	// names() returns null for an object with no keys, hence the check.
            	JSONArray fldkeys = fld.names();
            	if (fldkeys != null ) {
            		int length = fldkeys.length();
            		if ( length > 0 ) {
            			for ( int i = 0; i < length; i++ ) {
            				String key = fldkeys.optString(i);
            				// Keys whose value is JSON null are dropped; other values, including
            				// numbers, are stored in string form, e.g. 3 becomes "3".
            				if ( key != null && !fld.isNull(key) ) {
            					mFeedLikeData.put(key, fld.optString(key));
            				}
            			}
            		}
            	}
            }
            // profiles is an array of UserProfiles
            JSONArray profsArray = json.optJSONArray(KEY_PROFILES);
            mProfiles = new HashMap<String, UserProfile>();
            if (profsArray != null) {
                for (int i = 0; i < profsArray.length(); i++) {
                    JSONObject profjson = profsArray.optJSONObject(i);
                    if (profjson != null) {
                        UserProfile p = new UserProfile(profjson);
                        // With duplicate user ids the first profile seen is kept; a profile
                        // without puid gets the empty-string key, so only the first such profile
                        // survives.
                        if (!mProfiles.containsKey(p.getProfileUserId())) {
                            mProfiles.put(p.getProfileUserId(), p);
                        }
                    }
                }
            }
            JSONObject mfc = json.optJSONObject(KEY_MSC_CUSTOMDATA);
            mMscCustomData = new HashMap<String, Object>();
            if ( mfc != null ) {
            	JSONArray cdkeys = mfc.names();
            	if (cdkeys != null ) {
            		int length = cdkeys.length();
            		if ( length > 0 ) {
            			for ( int i = 0; i < length; i++ ) {
            				String key = cdkeys.optString(i);
            				if ( key != null && !mfc.isNull(key) ) {
            					// opt keeps the raw JSON value, so nested objects and arrays stay
            					// JSONObject or JSONArray instances and numbers keep their parsed
            					// type.
            					mMscCustomData.put(key, mfc.opt(key));
            				}
            			}
            		}
            	}
            }
    	} else {
    		// A null argument gets the same defaults as the no-argument constructor.
    		init();
    	}
    }
    
    /**
     * Package-private reset of the core fields. Collections.emptyList and emptyMap are immutable,
     * so adding to getActors(), getTargets() or getProfiles() after init throws
     * UnsupportedOperationException unless a setter first supplied a mutable collection.
     */
    void init() {
    	mCreateTimestamp = 0;
    	mFeedId = null;
    	mFeedType = FeedType.FEED_PUBLISH;
    	mCreatorZid = null;
    	mMessage = null;
    	mCategory = FeedCategory.GAME_FEED;
    	mGameId = null;
    	mActors = Collections.emptyList();
    	mTargetZid = null;
    	mModifyTimestamp = 0;
    	mTargets = Collections.emptyList();
    	mProfiles = Collections.emptyMap();
    	// leave customdata and likedata as they were..
    }
        
    /**
     * @return the createTimestamp
     */
    public long getCreateTimestamp() {
        return mCreateTimestamp;
    }

    /**
     * @param createTimestamp the createTimestamp to set
     */
    public void setCreateTimestamp(long createTimestamp) {
        this.mCreateTimestamp = createTimestamp;
    }

    /**
     * @return the feedId
     */
    public String getFeedId() {
        return mFeedId;
    }

    /**
     * @param feedId the feedId to set
     */
    public void setFeedId(String feedId) {
        this.mFeedId = feedId;
    }

    /**
     * @return the feedType
     */
    public FeedType getFeedType() {
        return mFeedType;
    }

    /**
     * @param feedType the feedType to set
     */
    public void setFeedType(FeedType feedType) {
        this.mFeedType = feedType;
    }

    /**
     * @return the mCreatorZid
     */
    public String getmCreatorZid() {
        return mCreatorZid;
    }

    /**
     * @param mCreatorZid the mCreatorZid to set
     */
    public void setmCreatorZid(String mCreatorZid) {
        this.mCreatorZid = mCreatorZid;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * @return the category
     */
    public FeedCategory getCategory() {
        return mCategory;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(FeedCategory category) {
        this.mCategory = category;
    }

    /**
     * @return the gameId
     */
    public String getGameId() {
        return mGameId;
    }

    /**
     * @param gameId the gameId to set
     */
    public void setGameId(String gameId) {
        this.mGameId = gameId;
    }

    /**
     * @return the actors
     */
    public List<String> getActors() {
        // Returns the stored list itself, so changes made by the caller change this body.
        return mActors;
    }

    /**
     * @param actors the actors to set
     */
    public void setActors(List<String> actors) {
        this.mActors = actors;
    }

    /**
     * @return the targetZid
     */
    public String getTargetZid() {
        return mTargetZid;
    }

    /**
     * @param targetZid the targetZid to set
     */
    public void setTargetZid(String targetZid) {
        this.mTargetZid = targetZid;
    }

    /**
     * @return the modifyTimestamp
     */
    public long getModifyTimestamp() {
        return mModifyTimestamp;
    }

    /**
     * @param modifyTimestamp the modifyTimestamp to set
     */
    public void setModifyTimestamp(long modifyTimestamp) {
        this.mModifyTimestamp = modifyTimestamp;
    }

    /**
     * @return the targets
     */
    public List<String> getTargets() {
        return mTargets;
    }

    /**
     * @param targets the targets to set
     */
    public void setTargets(List<String> targets) {
        this.mTargets = targets;
    }

    /**
     * @return the profiles
     */
    public Map<String, UserProfile> getProfiles() {
        return mProfiles;
    }

    /**
     * @param profiles the profiles to set
     */
    public void setProfiles(Map<String, UserProfile> profiles) {
        this.mProfiles = profiles;
    }

    /**
     * @return the attachments
     */
    public List<FeedAttachment> getAttachments() {
        return mAttachments;
    }

    /**
     * @param attachments the attachments to set
     */
    public void setAttachments(List<FeedAttachment> attachments) {
        this.mAttachments = attachments;
    }

    public Map<String, Object> getMscCustomData() {
        return mMscCustomData;
    }

    /**
     * @param mscCustomData the MscCustomData to set
     */
    public void setMscCustomData(Map<String, Object> mscCustomData) {
        this.mMscCustomData = mscCustomData;
    }

    public Map<String, String> getFeedLikeData() {
    	return mFeedLikeData;
    }
    
    public void setFeedLikeData(Map<String, String> feedLikeData) {
    	this.mFeedLikeData = feedLikeData;
    }
    
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // putOpt does nothing for a null value, so null strings are left out, while the two
            // long timestamps are always written, even as 0.
            json.putOpt(KEY_CREATE_TS, mCreateTimestamp);

            json.putOpt(KEY_MODIFY_TS, mModifyTimestamp);
            json.putOpt(KEY_FEED_ID, mFeedId);
            json.putOpt(KEY_CREATOR_ZID, mCreatorZid);
            json.putOpt(KEY_MSG, mMessage);
            json.putOpt(KEY_GAME_ID, mGameId);
            json.putOpt(KEY_TARGET_ZID, mTargetZid);
            json.putOpt(KEY_FEED_TYPE, mFeedType.typeId);
            json.putOpt(KEY_CATEGORY, mCategory.category);

            if (mProfiles != null && !mProfiles.isEmpty()) {
                // Profiles are written as an array in the map's iteration order, which for a
                // HashMap is unspecified; the map keys themselves are not written.
                Collection<UserProfile> profileCollection = mProfiles.values();

                JSONArray profJSONArray = new JSONArray();

                for (UserProfile prof : profileCollection) {
                    profJSONArray.put(prof.toJson());
                }

                json.putOpt(KEY_PROFILES, profJSONArray);
            }
            if (mAttachments != null && !mAttachments.isEmpty()) {
                JSONArray attJSONArray = new JSONArray();
                for (FeedAttachment att : mAttachments) {
                    attJSONArray.put(att.toJson());
                }
                json.putOpt(KEY_ATTACHMENT, attJSONArray);
            }
            // Empty maps and lists are omitted entirely, so on reading back they become empty
            // collections again.
            if (mFeedLikeData != null && !mFeedLikeData.isEmpty() ) {
            	JSONObject fldJson = new JSONObject();
            	for ( Map.Entry<String, String> fld : mFeedLikeData.entrySet() ) {
            		fldJson.putOpt(fld.getKey(), fld.getValue());
            	}
            	json.putOpt(KEY_FEED_LIKE_DATA, fldJson);
            }
            if ( mMscCustomData != null && !mMscCustomData.isEmpty() ) {
            	JSONObject mfcJson = new JSONObject();
            	// Values go in as they are; a JSONException, for example from a non-finite number,
            	// stops this loop and every later section.
            	for ( Map.Entry<String, Object> mcd : mMscCustomData.entrySet() ) {
            		Object value = mcd.getValue();
            		mfcJson.putOpt(mcd.getKey(), value );
            	}
            	json.putOpt(KEY_MSC_CUSTOMDATA, mfcJson);
            }
            if (mTargets != null && !mTargets.isEmpty()) {
                JSONArray targetJSONArray = new JSONArray();
                for (String t : mTargets) {
                    targetJSONArray.put(t);
                }
                json.putOpt(KEY_TARGETS, targetJSONArray);
            }
            if (mActors != null && !mActors.isEmpty()) {
                JSONArray actorJSONArray = new JSONArray();
                for (String a : mActors) {
                    actorJSONArray.put(a);
                }
                json.putOpt(KEY_ACTORS, actorJSONArray);
            }
        } catch (JSONException e) {
        	// Failures are only logged; the caller gets whatever was added before the exception.
        	Log.e(TAG, "Unable to generate FeedBody json", e);
        }

        // Every call, including each toString, logs the whole JSON at debug level.
        Log.d(TAG,"FeedBody toJson(): " + json.toString());

        return json;
    }
    
    public String toString() {
    	return toJson().toString();
    }

}
