/*
 * Groups shared pieces for social-network requests: a generic listener interface that reports
 * either a typed result or an integer error code with a message, a helper that turns a Friend list
 * into a JSON array of each friend's mZid, and a check that accepts only certain network ids. The
 * remaining members are constants: string keys for request parameters, three integer network ids,
 * and status codes numbered 400 through 429. The class holds no state, so its methods can be
 * called in any order.
 */
package com.meldelix.sdk.util;

import java.util.ArrayList;

import org.json.JSONArray;

public class SocialUtil
{
	/**
	 * Generic over the result type so each request can deliver its own payload type, while every
	 * failure arrives the same way, as an int code plus a text message.
	 */
	public interface SocialResponseListener<T>
	{
		public void onRequestComplete( T result );
		public void onError( int errorCode, String errorMsg );
	}
	
	/**
	 * Returns a JSON array of ZIDs from the Friend list
	 * 
	 * @param friends
	 * @return
	 */
	public static JSONArray getZidsArray( ArrayList< Friend > friends )
	{
		// Stays null unless there is at least one friend. For example, a null list or an empty
		// list returns null rather than an empty array, so callers must check for null.
		JSONArray zids = null;
		
		if ( friends != null && friends.size() != 0 )
		{
			zids = new JSONArray();
			
			for ( Friend friend : friends )
			{
				// Entries keep the list's order, and duplicates are not removed, so two friends
				// with the same mZid give two equal entries.
				zids.put( friend.mZid );
			}
		}	
		
		return zids;
	}
	
	/**
	 * Checks if it is a valid SNID
	 * currently only supports Facebook and Mobile Profile
	 * 
	 * @param snId
	 * @return
	 */
	public static boolean isValidSnId( int snId )
	{
		// Only FB_SNID (1) and MOBILE_SNID (24) return true. ZDC_SNID (18) is declared below but
		// falls to the default and returns false, like any other value.
		switch ( snId )
		{
			case FB_SNID:
			case MOBILE_SNID:
				return true;
			default:
				return false;
		}
	}
	
	// General Constants used to process as www call operations
	public static final String SNID = "snid";
	public static final String ZID = "zid";
	public static final String APP_ID = "app_id";
	public static final String APP_SECRET = "app_secret";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String SNUID = "snUid";
	public static final String EXPIRES = "expires";
	
	/**
	 * These are static final ints set to literals, which makes them compile-time constants and
	 * allows them to be used as case labels in the switch above.
	 */
	public static final int FB_SNID = 1;
	public static final int MOBILE_SNID = 24;
	public static final int ZDC_SNID = 18;
	// Framework error codes.
	public static final int STATUS_NOT_REGISTERED = 400;
	public static final int STATUS_UNSUPPORTED_NETWORK = 401;
	public static final int STATUS_SESSION_NOT_ACTIVE = 402;
	public static final int STATUS_MISSING_INPUT = 403;
	public static final int STATUS_LOGIN_CANCELLED = 404; 
	public static final int STATUS_LOGIN_FAILED = 405;
	public static final int STATUS_LOGIN_SESSION_INVALID = 406;
	public static final int STATUS_LOGIN_GET_USER_INFO_FAILED = 407;
	public static final int STATUS_LOGIN_TOKEN_EXTENDED = 408;
	public static final int STATUS_LOGOUT_FAILED = 409;
	public static final int STATUS_USER_NOT_LOGGED_IN = 410;
	public static final int STATUS_GET_FRIENDS_FAILED = 411;
	public static final int STATUS_ADD_FRIENDS_FAILED = 412;
	public static final int STATUS_GET_APP_USING_FRIENDS_FAILED = 413;
	public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED = 414;
	public static final int STATUS_ADD_NEIGHBORS_FAILED = 415;
	public static final int STATUS_GET_NEIGHBORS_FAILED = 416;
	public static final int STATUS_REMOVE_NEIGHBORS_FAILED = 417;
    public static final int STATUS_SEND_REQUEST_FAILED = 418;
    public static final int STATUS_PUBLISH_FEED_FAILED = 419;
    public static final int STATUS_USER_MAPPING_FAILED = 420;
    public static final int STATUS_DAPI_CALL_FAILED = 421;
    public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR = 422;
    public static final int STATUS_INVALID_DAPI_CALL = 423;
    public static final int STATUS_AUTH_SESSION_NOT_SET = 424;
    public static final int STATUS_FEED_DIALOG_FAILED = 425;
    public static final int STATUS_FEED_DIALOG_CANCELLED = 426;
    public static final int STATUS_REQUEST_DIALOG_FAILED = 427;
    public static final int STATUS_REQUEST_DIALOG_CANCELLED = 428;
	public static final int STATUS_ERROR = 429; // General error code
}
