package com.meldelix.sdk.usersession;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;

/**
 * Holds information about a user session on a social network: zid, app id, user id and snid.
 * 
 */
abstract public class UserSession {
    
    
    private static final String TAG = UserSession.class.getSimpleName();
    
    /**
     * Game meldelix id
     */
    public String mZid;
    
    /**
     * App id
     */
    public String mAppId;
    
    /** User id as obtained from the 3rd party network (facebook) or the meldelix network (anonymous) */
    public String mUserId;
    
    /** Social network id */
    public int mSnId;

    
    /** DAPI URL */
    protected static String sDapiUrl = DAPIEncoder.DAPI_BASE_URL;
    
    /** Key used for the game meldelix id inside the serialized session */
    protected static final String ZID_KEY = "zid";
    /** Key used for the app id inside the serialized session */
    protected static final String APP_ID_KEY = "app_id";
    /** Key used for the user id inside the serialized session */
    protected static final String USER_ID_KEY = "user_id";
    /** Key used for the access token inside the serialized session */
    protected static final String TOKEN_KEY = "access_token";
    /** Key used for the access token expiration time inside the serialized session */
    protected static final String EXPIRES_KEY = "expires";
    
    
    
    /**
     * 
     * Serialize the object to a string format that is usable to this particular class
     * 
     * @return serialized session
     */
    abstract String serialize();
    
    /**
     * Retrieves the DAPI client that has already been assigned to this session.
     *        
     * @return dapi client
     */
    abstract DAPIClient getDAPIClient(Context ctx);
    
    /**
     * Creates a brand new DAPI client
     *        
     * @param ctx application context
     * @param url the url to be used
     * @return dapi client
     */
    abstract DAPIClient createDAPIClient(Context ctx, String url);
    
    /**
     * Subclasses call this and then set mSnId in their own init, so the network id always comes
     * from the subclass.
     */
    UserSession(String zId, String appId, String userId) {
        
        // Empty or null ids are only logged, and the session is still built with them.
        if (TextUtils.isEmpty(zId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }
        
        mZid = zId;
        mAppId = appId;
        mUserId = userId;
    }
    
    /**
     * Sets nothing. Each subclass parses the string and assigns every field itself, so until then
     * all fields are null and mSnId is 0.
     */
    UserSession(String input) {
        
    }
    
 
}
