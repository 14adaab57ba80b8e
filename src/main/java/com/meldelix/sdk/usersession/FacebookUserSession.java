package com.meldelix.sdk.usersession;

import android.content.Context;

import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information about the Facebook user.
 *
 */
public class FacebookUserSession extends UserSession {
    
    private static final String TAG = FacebookUserSession.class.getSimpleName();
    
    private DAPIClient mDapiClient;
    
    /**
     * Access token for the FB session
     */
    public String mAccessToken;
    
    /**
     * Access token expiry
     */
    long mAccessTokenExpires;
    
    /** Key of the oauth flag inside the session string */
    protected static final String OAUTH = "oauth";
    
    
    /**
     * @param zId Game meldelix id
     * @param appId FB app id
     * @param userId Facebook user id
     * @param accessToken FB access token
     * @param tokenExpires Expiration of the access token
     */
    public FacebookUserSession(
            String zId,
            String appId,
            String userId,
            String accessToken,
            long tokenExpires
            ) {
        super(zId, appId, userId);
        init(accessToken, tokenExpires);
    }
    
    /**
     * Rebuilds a session from serialize() output. Expiry is read with getLong, so a non-numeric
     * value throws before init. That leaves the token null and mSnId 0, and the error is only
     * logged.
     */
    FacebookUserSession(String input) {
        super(input);
        try {
            JSONObject json = new JSONObject(input);
            mZid = json.getString(UserSession.ZID_KEY);
            mAppId = json.getString(UserSession.APP_ID_KEY);
            mUserId = json.getString(UserSession.USER_ID_KEY);
            init(json.getString(UserSession.TOKEN_KEY), json.getLong(UserSession.EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    private void init(String accessToken, long tokenExpires) {
        mAccessToken = accessToken;
        mAccessTokenExpires = tokenExpires;
        // social network id of Facebook sessions
        mSnId = SocialUtil.FB_SNID;
    }
    
    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(UserSession.ZID_KEY, mZid);
            json.put(UserSession.APP_ID_KEY, mAppId);
            json.put(UserSession.USER_ID_KEY, mUserId);
            json.put(UserSession.TOKEN_KEY, mAccessToken);
            json.put(UserSession.EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }
    
    /**
     * Built once against the SSL base URL and then reused. update() refreshes its session string.
     */
    @Override
    DAPIClient getDAPIClient(Context ctx) {
        if (mDapiClient == null) {
            mDapiClient = createClient(ctx, DAPIEncoder.DAPI_BASE_SSL_URL);
        }
        return mDapiClient;
    }
    
    @Override
    DAPIClient createDAPIClient(Context ctx, String url) {
        return createClient(ctx, url);
    }
    
    private DAPIClient createClient(Context ctx, String url) {
        // Facebook clients are identified by mZid, not by the network user id.
        DAPIClient dapiClient = new DAPIClient(ctx, url, mAppId, mZid, Integer.toString(mSnId));
        dapiClient.setSession(sessionKey());
        return dapiClient;
    }
    
    /** The session a DAPI client sends for this Facebook user */
    private String sessionKey() {
        // Values are inserted without JSON escaping, so ids and tokens must not contain quotes or
        // backslashes. User 42 with token t gives
        // {"user_id":"42","access_token":"t","oauth":true}, the same shape as
        // DAPIEncoder.encodeFacebookSession.
        return String.format("{\"user_id\":\"%s\",\"access_token\":\"%s\",\"oauth\":true}", mUserId, mAccessToken);
    }
    

    
    /**
     * Update the token data stored in this object.
     * 
     * @param token - Token in Facebook format
     * @param tokenExpires - Expiration of the token
     */
    public void update(String token, long tokenExpires) {
        // Changes memory only. Persisting needs another UserSessionManager.addSession.
        mAccessToken = token;
        mAccessTokenExpires = tokenExpires;
        // Clients made by createDAPIClient are not reached and keep the old token.
        if (mDapiClient != null) {
            mDapiClient.setSession(sessionKey());
        }
    }
}
