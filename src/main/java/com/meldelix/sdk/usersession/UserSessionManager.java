package com.meldelix.sdk.usersession;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import java.util.Map;

/**
 * Manage user sessions. The data is saved in the shared preferences.
 * 
 */
public class UserSessionManager {
    
    private static final String TAG = UserSessionManager.class.getSimpleName();
    
    /**
     * One manager per process, created by the first getInstance call. Contexts passed on later
     * calls are ignored.
     */
    private static UserSessionManager mUserSessionManager;
    
    
    /** Application context */
    private final Context mContext;
    
    /** Array of all the user sessions. The key in the array is SNID */
    private final SparseArray<UserSession> mSessions;
    
    /** App level DAPI client **/
    private DAPIClient mAppAuthDapiClient;
    
    /** File name that is used to store the session information */
    private static final String PREFERENCES_FILE_NAME = "sessions_pref";
    
    /** Creates the manager and restores the sessions saved on disk
     * 
     * @param c : application context
     */
    private UserSessionManager(Context c) {
        // Kept for the manager's whole life, so the application context is the one to pass.
        mContext = c;
        mSessions = new SparseArray<UserSession>();
        
        // Sessions are loaded before getInstance returns, so getSession sees stored data at once.
        restore();
    }
    

    /**
     * get the user session manager singleton
     * 
     * @param ctx
     *            application context
     * 
     * @return
     *            user session manager singleton
     */
    public static synchronized UserSessionManager getInstance(Context ctx) {
        // The method is synchronized, so the prefs file is restored only once even with concurrent
        // first calls.
        if (mUserSessionManager == null) {
            
            mUserSessionManager = new UserSessionManager(ctx);
        }
        return mUserSessionManager;
    }
    
    

    /**
     *  Add new session or update an existing one for a particular social network
     * 
     * If a session exists with the same SNID, then it will be replaced
     * 
     * 
     * @param snId
     *            social network id. Only one session per SNID is allowed
     * @param obj
     *            config associated with the social network
     *            
     * @return
     *            if it was possible to save it
     */
    public boolean addSession(int snId, UserSession obj) {
        // The prefs key, not obj.mSnId, later chooses the class restore() builds. So an anonymous
        // session must go under MOBILE_SNID and a Facebook one under FB_SNID. Always returns true.
        boolean ret = save(snId, obj);
        mSessions.put(snId, obj);
        return ret;
    }
    
    /** 
     * delete a session associated with the social network 
     *             
     * @param snId 
     *            snid
     */
    public boolean deleteSession(int snId) {
        // Returns true even when no session was stored.
        boolean ret = delete(snId);
        mSessions.remove(snId);
        return ret;
    }
    
    /**
     * get current session
     * 
     * @param snid social network id
     * @return user session
     */
    public UserSession getSession(int snid) {
        return mSessions.get(snid);
    }
    
    /**
     * if there is a user session corresponding to the snid
     * 
     * @param snid social network id
     * 
     * @return if there is a valid session
     */
    public boolean hasSession(int snid) {
        return mSessions.get(snid) != null;
    }
    
    /**
     * Retrieves the DAPI client that has already been assigned to the session.
     *        
     * @param snid
     *            sn id of the network. Has to be set
     * 
     * @return
     *            DAPI Client. Can be null if a session is not found
     */
    public DAPIClient getSharedDapiClient(int snid) {
        UserSession session = mSessions.get(snid);
        // Returns the session's cached client, which is created on first use.
        return (session == null) ? null : session.getDAPIClient(mContext);
    }
    
    /**
     * Creates a brand new DAPI client for the session
     *        
     * @param snid
     *            sn id of the network. Has to be set
     * @param url
     *            DAPI URL
     *        
     * @return
     *            DAPI Client. Can be null if a session is not found
     */
    public DAPIClient getCustomDapiClient(int snid, String url) {
        UserSession session = mSessions.get(snid);
        // Makes a new client on every call, and update() on the session does not reach it.
        return (session == null) ? null : session.createDAPIClient(mContext, url);
    }
    
    /**
     * Creates a brand new app level DAPI client.
     *        
     * @param url DAPI URL. Can be empty to use the default one
     * @param ZLiveAppId value
     * @param ZLiveAppSecret value
     * @param snid SNId value
     * @param zid zid of the game for this user
     * 
     * @return DAPI Client
     */
    public DAPIClient getAppDapiClient(String url, String ZLiveAppId, String ZLiveAppSecret, int snid, String zid) {
        DAPIClient dapiClient;
        // A null or empty url selects the DAPIClient constructor that takes no URL.
        if (TextUtils.isEmpty(url)) {
            dapiClient = new DAPIClient(mContext, ZLiveAppId, zid, Integer.toString(snid));
        } else {
            dapiClient = new DAPIClient(mContext, url, ZLiveAppId, zid, Integer.toString(snid));
        }
        dapiClient.setAppSecret(ZLiveAppSecret);
        return dapiClient;
    }
    
    
    
    
    /**
     * Save the session using the snid as key
     *            
     * @param snId
     *            social network id
     * @param obj
     *            object that will be stored inside the prefs file
     */
    private boolean save(int snId, UserSession obj) {
        
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(
                    PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        // The key is the decimal snid, so 7 is stored under "7", which restore() parses back.
        prefsEditor.putString(Integer.toString(snId), obj.serialize());
        // commit() writes synchronously on the calling thread. Its result is ignored, so save
        // reports true either way.
        prefsEditor.commit();
        return true;
    }
    
    /**
     * Delete an entry inside the SharedPreferences file.
     * The entry is identified by its snid
     *            
     * @param snId
     *            social network id to be deleted
     */
    private boolean delete(int snId) {
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(
                                                    PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        // Same synchronous write. Removing an absent key leaves the file unchanged.
        prefsEditor.remove(Integer.toString(snId));
        prefsEditor.commit();
        return true;
    }
    
    /**
     * restore all the sessions from disk
     */
    private void restore() {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                                                            PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> keys = sharedPreferences.getAll();
        
        for (String current : keys.keySet()) {
            UserSession session = null;
            
            // Keys are parsed as integers and values cast to String. Any other entry in this file
            // throws out of the constructor and getInstance.
            switch (Integer.parseInt(current)) {
                case SocialUtil.MOBILE_SNID:
                    session = new AnonUserSession((String) keys.get(current));
                    break;
                case SocialUtil.FB_SNID:
                    session = new FacebookUserSession((String) keys.get(current));
                    break;
                default:
                    // Unknown snids are skipped but stay in the file.
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + current);
                    break;
            }
            
            if (session != null) {
                mSessions.put(Integer.parseInt(current), session);
            }
        }
    }
    
    /** Obtain a user session
     * 
     * @param context
     * @param snid
     * @return
     */
    private static String getSessionNative(Context context, int snid) {
        // Creates the manager if needed. Returns null when no session exists for snid.
        UserSession session = UserSessionManager.getInstance(context).getSession(snid);
        return (session == null) ? null : session.serialize();
    }
    
}
