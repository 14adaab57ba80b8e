/*
 * Holds one user's profile fields and maps them to and from a JSON object with short keys. The
 * JSON constructor reads each key with opt calls, so absent strings become empty strings and an
 * absent social network id becomes 0, while a null object goes through init instead, leaving
 * strings null and the id at -1. toJson writes the same keys back and is also what toString
 * returns.
 */
package com.meldelix.sdk.msc.feeds.model;

import com.meldelix.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    private static final String TAG = UserProfile.class.getSimpleName();
    private static final String KEY_PIC = "ppu";
    private static final String KEY_SNID = "psid";
    private static final String KEY_UID = "puid";
    private static final String KEY_GAME_ID = "pgid";
    private static final String KEY_NAME = "pn";

    private String profileName;

    private String profileGameId;

    private int profileSocialNetworkId;

    private String profilePicUrl;

    private String profileUserId;

    public UserProfile(String name, String gameId, int socialNetworkId, String picUrl, String userId) {
        profileName = name;
        profileGameId = gameId;
        profileSocialNetworkId = socialNetworkId;
        profilePicUrl = picUrl;
        profileUserId = userId;
    }

    public UserProfile(JSONObject json) {
    	if (json != null ) {
            profileGameId = json.optString(KEY_GAME_ID);
            profileName = json.optString(KEY_NAME);
            profilePicUrl = json.optString(KEY_PIC);
            // optInt returns 0 when psid is absent or not a number, so a parsed profile never gets
            // the -1 that init sets.
            profileSocialNetworkId = json.optInt(KEY_SNID);
            // FeedBody keys its profile map by this value, so an absent puid becomes the
            // empty-string key there.
            profileUserId = json.optString(KEY_UID);
            // Uses com.meldelix.sdk.util.Log rather than android.util.Log, logging once per parsed
            // profile.
            Log.d(TAG, "profile data for" + profileName);
        } else {
            init();
        }
    }

    /**
     * init
     */
    private void init() {
        this.profilePicUrl = null;
        this.profileSocialNetworkId = -1;
        this.profileUserId = null;
        this.profileGameId = null;
        this.profileName = null;
    }

    /**
     * @param name the profileName to set
     */
    public void setProfileName(String name) {
        this.profileName = name;
    }
    
    /**
     * @param gameId the profileGameId to set
     */
    public void setProfileGameId(String gameId) {
        this.profileGameId = gameId;
    }
    
    /**
     * @param socialNetworkId the profileSocialNetworkId to set
     */
    public void setProfileSocialNetworkId(int socialNetworkId) {
        this.profileSocialNetworkId = socialNetworkId;
    }

    /**
     * @param picUrl the profilePicUrl to set
     */
    public void setProfilePicUrl(String picUrl) {
        this.profilePicUrl = picUrl;
    }
    
    /**
     * @param userId the profileUserId to set
     */
    public void setProfileUserId(String userId) {
        this.profileUserId = userId;
    }
    
    
    /**
     * name
     * @return
     */
    public String getProfileName() {
        return profileName;
    }
    
    /**
     * gameId
     * @return
     */
    public String getProfileGameId() {
        return profileGameId;
    }
    
    /**
     * socialNetworkId, or -1 when the profile was created without json
     * @return
     */
    public int getProfileSocialNetworkId() {
        return profileSocialNetworkId;
    }
    
    
    /**
     * picUrl
     * @return
     */
    public String getProfilePicUrl() {
        return profilePicUrl;
    }
    
    /**
     * userId
     * @return
     */
    public String getProfileUserId() {
        return profileUserId;
    }

    
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_PIC, profilePicUrl);
            // The int id is always written, including -1 from init; the string fields are omitted
            // by putOpt when null.
            json.putOpt(KEY_SNID, profileSocialNetworkId);
            json.putOpt(KEY_UID, profileUserId);
            json.putOpt(KEY_GAME_ID, profileGameId);
            json.putOpt(KEY_NAME, profileName);
        } catch (JSONException e) {
        	// On failure the partly filled object is returned after logging.
        	Log.e(TAG, "Unable to generate the UserProfile json", e);
        }
        return json;
    }

    public String toString() {
    	return this.toJson().toString();
    }
    
}
