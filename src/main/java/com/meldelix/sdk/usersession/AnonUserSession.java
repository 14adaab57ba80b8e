/*
 * Holds an anonymous user's ids, password, access token and expiry, and converts them to and from
 * a JSON string. The string constructor reads the same keys that serialize() writes, so a saved
 * session can be rebuilt. Both constructors finish in init, which also sets mSnId to the mobile
 * social network id. getDAPIClient builds one cached client on first use, sending the JSON-quoted
 * token as its session, and update() pushes a new token into that cached client.
 */
package com.meldelix.sdk.usersession;

import android.content.Context;

import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information about the anonymous user.
 */
public class AnonUserSession extends UserSession {
    
    private static final String TAG = AnonUserSession.class.getSimpleName();
    
    /**
     * Null until the first getDAPIClient call, then reused by it and refreshed by update().
     */
    private DAPIClient mDapiClient;
    
    /** Key used for the password inside the serialized session */
    protected static final String PASSWORD_KEY = "password";
    String mPassword;
    
    /** Anonymous access token */
    String mToken;
    
    /** Anonymous access token expiry */
    String mTokenExpires;
    
    public AnonUserSession(String zId, String appId, String userId, String password, String token, String tokenExpires) {
        super(zId, appId, userId);
        init(password, token, tokenExpires);
    }
    
    /**
     * Expects the output of serialize(). A missing key or non-JSON input is only logged, so fields
     * not yet read stay null and, if init never runs, mSnId stays 0.
     */
    AnonUserSession(String input) {
        super(input);
        try {
            JSONObject json = new JSONObject(input);
            mZid = json.getString(UserSession.ZID_KEY);
            mAppId = json.getString(UserSession.APP_ID_KEY);
            mUserId = json.getString(UserSession.USER_ID_KEY);
            init(json.getString(PASSWORD_KEY), json.getString(UserSession.TOKEN_KEY), json.getString(UserSession.EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    private void init(String password, String token, String tokenExpires) {
        mPassword = password;
        mToken = token;
        mTokenExpires = tokenExpires;
        // social network id of anonymous sessions
        mSnId = SocialUtil.MOBILE_SNID;
    }
    
    @Override
    DAPIClient getDAPIClient(Context ctx) {
        // Only the first call builds the client, so the context passed on that call is the one
        // kept.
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
        DAPIClient dapiClient = new DAPIClient(ctx, url, mAppId, mUserId, Integer.toString(mSnId));
        // Quotes the token as a JSON string: abc is sent as "abc", quotes included.
        dapiClient.setSession(JSONObject.quote(mToken));
        return dapiClient;
    }
    
    
    @Override
    String serialize() {
        // JSONObject.put with a null value stores no key, so a null field is left out here and the
        // string constructor then fails on that key.
        JSONObject json = new JSONObject();
        try {
            json.put(UserSession.ZID_KEY, mZid);
            json.put(UserSession.APP_ID_KEY, mAppId);
            json.put(UserSession.USER_ID_KEY, mUserId);
            json.put(PASSWORD_KEY, mPassword);
            json.put(UserSession.TOKEN_KEY, mToken);
            json.put(UserSession.EXPIRES_KEY, mTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }
    
    /**
     * Update the token and its expiry stored in this object.
     */
    public void update(String token, String tokenExpires) {
        mToken = token;
        mTokenExpires = tokenExpires;
        // Refreshes only the cached client; clients from createDAPIClient keep the old token.
        if (mDapiClient != null) {
            mDapiClient.setSession(JSONObject.quote(mToken));
        }
    }
    
}
