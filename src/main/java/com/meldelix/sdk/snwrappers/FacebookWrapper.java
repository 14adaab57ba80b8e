package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.meldelix.sdk.util.Friend;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {

	private static final String TAG = "FacebookWrapper";

	private static final String ME = "me";
	private static final String ID = "id";
	private static final String APP_USING_FQL = "select uid, name, is_app_user from "
		+ "user where uid in (select uid2 from friend where uid1=me()) and is_app_user=1";
	private static final String QUERY = "query";

	private static final String NON_APP_USER_FQL = "select uid, name, is_app_user from "
		+ "user where uid in (select uid2 from friend where uid1=me()) and is_app_user=0";
	private static final String FIELDS = "fields";

	private static final String USER_NAME = "username";
	private static final String SHARED_PREFERENCES = "fbwrapper_prefs";

	public static final String KEY_TITLE = "title";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_PICTURE = "picture";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_LINK = "link";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_DATA = "data";
	public static final String KEY_EXCLUDE_IDS = "exclude_ids";
	public static final String KEY_MAX_RECIEPIENTS = "max_recipients";
	public static final String KEY_NOTIFICATION = "notification_text";
	public static final String KEY_SUGGESTIONS = "suggestions";
	public static final String KEY_CAPTION = "caption";
	public static final String KEY_FILTERS = "filters";
	public static final String KEY_NAME = "name";
	public static final String KEY_TO = "to";
	public static final String KEY_FROM = "from";
	public static final String KEY_ACTIONS = "actions";
	/**
	 * This is the same string as KEY_DATA.
	 */
	public static final String KEY_TRACKING_DATA = "data";
	public static final String KEY_PROPERTIES = "properties";
	public static final String KEY_REF = "ref";

	private Facebook mFacebook;
	private SharedPreferences mPrefs;
	private Context mContext;
	private ArrayList<FaceBookTokenUpdateListener> mTokenUpdateListeners;

	private static FacebookWrapper sWrapper;

	public interface FaceBookTokenUpdateListener {
		/**
		 * Listener which gets notified every time the fb token is updated.
		 * It's up to the listener to notify their backend business rules
		 * with the new access token expiry info.
		 *
		 * @param token
		 * @param expiry
		 */
		public void onTokenUpdated(String token, long expiry);
	}

	private FacebookWrapper(Context ctx, String appId) {
		mFacebook = new Facebook(appId);
		// The context is kept for the life of the singleton and is used by logout and token
		// extension.
		mContext = ctx;
		// Prefs hold the token, expiry, user id and username. They are read back by
		// initExistingSession on each construction.
		mPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		initExistingSession();
	}

	/**
	 * Initializes the facebook wrapper providing it the Facebook APP ID.
	 * This ID is required by the SDK to work with Facebook
	 *
	 * @param fbAppId
	 * @return
	 * @throws InvalidParameterException
	 */
	public synchronized static FacebookWrapper getInstance(Context ctx,
			String fbAppId) throws InvalidParameterException {
		// This check runs before the singleton check, so every call needs a non-empty app id, even
		// after the instance exists.
		if (TextUtils.isEmpty(fbAppId)) {
			throw new InvalidParameterException("AppId is required for FacebookWrapper");
		}
		// Only the first call creates the instance. Later calls return it unchanged, so a
		// different app id or context passed later has no effect.
		if (sWrapper == null) {
			sWrapper = new FacebookWrapper(ctx, fbAppId);
		}
		return sWrapper;
	}

	/**
	 * Initializes the facebook wrapper providing it the Facebook APP ID and the Facebook token data.
	 * This ID is required by the SDK to work with Facebook
	 *
	 * @param fbAppId
	 * @param token
	 * @param expiry
	 * @return
	 * @throws InvalidParameterException
	 */
	public synchronized static FacebookWrapper getInstance(Context ctx,
			String fbAppId, String fbUid, String token, Long expiry) throws InvalidParameterException {
		// Order matters: the token and user id go to prefs first, then initExistingSession copies
		// prefs into the SDK. Reversed, the SDK would not get the passed token. The expiry must
		// not be null, because unboxing a null Long throws.
		FacebookWrapper fw = getInstance(ctx, fbAppId);
		fw.setAccessTokenAndExp(token, expiry);
		fw.setUserId(fbUid);
		// An empty token or a zero expiry leaves whatever the SDK already holds in place. It does
		// not clear it.
		fw.initExistingSession();
		return fw;
	}

	/**
	 * Adds/registers a FaceBookUpdateListener
	 *
	 * @param facebookTokenUpdateListener
	 * @throws InvalidParameterException is the param is null
	 */
	public void addTokenUpdateListener(FaceBookTokenUpdateListener facebookTokenUpdateListener) throws InvalidParameterException {
		if (facebookTokenUpdateListener == null) {
			throw new InvalidParameterException("tried to add null facebookUpdateListener");
		}
		// The list is created lazily and is never shrunk.
		if (mTokenUpdateListeners == null) {
			mTokenUpdateListeners = new ArrayList<FaceBookTokenUpdateListener>();
		}
		mTokenUpdateListeners.add(facebookTokenUpdateListener);
	}

	/**
	 *
	 * Use this method to authorize the specific extended permissions as per our requirement. ex read_stream, publish_stream etc
	 *
	 * @param context
	 * @param listener
	 * @throws InvalidParameterException
	 */
	private static final String[] PERMISSIONS = new String[] {"read_stream", "publish_stream"};
	/**
	 * The login result only arrives if the hosting Activity forwards onActivityResult to
	 * authorizeCallback.
	 */
	public void login(Activity context, SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException {
		login(context, PERMISSIONS, listener);
	}

	public void login(Activity context, String[] permissions, final SocialUtil.SocialResponseListener<Integer> listener) throws InvalidParameterException {

		if (listener == null) {
			throw new InvalidParameterException("Callback not specified for FacebookWrapper");
		}

		if (!mFacebook.isSessionValid()) {
			if (context != null) {
				mFacebook.authorize(context, permissions, new BaseDialogListener(SocialUtil.STATUS_LOGIN_FAILED, SocialUtil.STATUS_LOGIN_CANCELLED, listener) {
					public void onComplete(Bundle values) {
						String token = mFacebook.getAccessToken();
						long expires = mFacebook.getAccessExpires();
						setAccessTokenAndExp(token, expires);
						Log.d(TAG, "Login successful - expires in: "
								+ (expires - System.currentTimeMillis()) + " milliseconds \n Requesting for userdata now.");
						// The success code reaches the listener only after the user info call also
						// succeeds. That callback comes from the runner's thread.
						getUserInfo(listener);
					}
				});
			}
			else {
				throw new InvalidParameterException("Need a context to login into fb");
			}
		}
		else {
			// The extension result goes only to prefs and the token listeners. The listener below
			// is told of success right away, on the calling thread.
			extendAccessTokenIfNeeded();
			Log.v(TAG, "Already Logged in with a valid session");
			//there was a valid session so service is okay
			listener.onRequestComplete(-1);
		}
	}

	private void initExistingSession() {
		String accessToken = getAccessToken();
		long expirationTime = getAccessTokenExpTime();
		if (!TextUtils.isEmpty(accessToken)) {
			mFacebook.setAccessToken(accessToken);
			Log.d(TAG, "Found access token in prefs");
		}
		// Zero is the default from getAccessTokenExpTime and means no stored expiry.
		if (expirationTime != 0) {
			mFacebook.setAccessExpires(expirationTime);
			Log.d(TAG, "Token expires in " + (expirationTime - System.currentTimeMillis()));
		}
	}

	/**
	 * Method to fetch the user information. To be called after the user has successfully
	 * logged into Facebook. The information can be retrieved asyncronously through the listener
	 *
	 * @param listener
	 */
	private void getUserInfo(final SocialUtil.SocialResponseListener<Integer> listener) {
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.request(ME, new BaseRequestListener(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, listener) {

			@Override
			public void onComplete(String response, Object state) {
				try {
					// process the response here: (executed in background thread)
					JSONObject json = Util.parseJson(response);
					// If "username" is missing, the id is already stored but the name is not, and
					// the failure is reported as a user-info error.
					setUserId(json.getString(ID));
					setUserName(json.getString(USER_NAME));

					Log.d(TAG, "complete response json: " + json.toString());

					Log.v(TAG, "Login completed succesfully");

					//user data loaded
					listener.onRequestComplete(-1);

				} catch (JSONException e) {
					Log.e(TAG, " JSONException", e);
					listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED,
							e.getMessage());
				} catch (FacebookError e) {
					Log.e(TAG, " FacebookException", e);
					listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED,
							e.getMessage());
				}
			}
		});
	}

	/**
	 * Method to logout the user from Facebook.  This clears the token info
	 * and ends the session
	 * @param listener
	 */
	public void logout(final SocialUtil.SocialResponseListener<Integer> listener) {
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.logout(mContext, new BaseRequestListener(SocialUtil.STATUS_LOGOUT_FAILED, listener) {

			@Override
			public void onComplete(String response, Object state) {
				// Putting a null string removes the key, so the token reads back as null and the
				// expiry as 0. The user id and username stay in prefs.
				setAccessTokenAndExp(null, 0L);
				Log.v(TAG, "Logout successful");
				listener.onRequestComplete(-1);
			}
		});
	}

	/**
	 * Passes the onActivityResult data on to the Facebook SDK.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}


	private void extendAccessTokenIfNeeded() {
		mFacebook.extendAccessTokenIfNeeded(mContext, new Facebook.ServiceListener() {

			@Override
			public void onError(Error e) {
				Log.e(TAG, "Error", e);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(TAG, " FacebookError", e);
			}

			@Override
			public void onComplete(Bundle values) {
				String token = mFacebook.getAccessToken();
				long expires = mFacebook.getAccessExpires();
				setAccessTokenAndExp(token, expires);

				// Listeners are notified in the order they were added, once per add. Adding the
				// same one twice notifies it twice.
				if (mTokenUpdateListeners != null) {
					for (FaceBookTokenUpdateListener listener : mTokenUpdateListeners) {
						listener.onTokenUpdated(token, expires);
					}
				}

				Log.d(TAG, "Extend token if needed successful - expires in: "
						+ (expires - System.currentTimeMillis()));
			}
		});
	}

	/**
	 *
	 * Presents the Feed dialog on facebook with given params
	 *
	 * @param context    - Context to show the dialog if required
	 * @param feedName    - Title of the story
	 * @param caption    - caption for the story
	 * @param description  - Description for the story
	 * @param imageUrl    - the url for the picture that is displayed for the request
	 * @param otherParams   - Other optional parameters as per requirement
	 * @param listener
	 */

	public void presentFeedDialog(Context context, String feedName, String caption,
			String description, String imageUrl, JSONArray actions,
			HashMap<String, String> trackParams, final Bundle otherParams,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
	throws InvalidParameterException {
		presentFeedDialog(context, null, feedName, caption, description, imageUrl, actions, trackParams, otherParams, listener);
	}

	/**
	 *
	 * Use this when you want to specify to whom the feed has to be posted to
	 * Presents the Feed dialog for the specified user on facebook with given params
	 *
	 * user becomes the to parameter
	 *
	 * @param context    - Context to show the dialog if required
	 * @param feedName    - Title of the story
	 * @param caption    - caption for the story
	 * @param description  - Description for the story
	 * @param imageUrl    - the url for the picture that is displayed for the request
	 * @param otherParams - Other optional parameters as per requirement
	 * @param listener
	 *
	 */
	public void presentFeedDialog(Context context, String friendSnUid, String feedName, String caption,
			String description, String imageUrl, JSONArray actions, HashMap<String, String> trackParams,
			Bundle otherParams,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener)
	throws InvalidParameterException {

		// The caller's Bundle is changed in place. The explicit arguments and the built link
		// overwrite any same-named keys already in it.
		if (otherParams == null) {
			otherParams = new Bundle();
		}
		if (!TextUtils.isEmpty(friendSnUid)) {
			otherParams.putString(FacebookWrapper.KEY_TO, friendSnUid);
		}
		if (!TextUtils.isEmpty(feedName)) {
			otherParams.putString(FacebookWrapper.KEY_NAME, feedName);
		}
		if (!TextUtils.isEmpty(caption)) {
			otherParams.putString(FacebookWrapper.KEY_CAPTION, caption);
		}
		if (!TextUtils.isEmpty(description)) {
			otherParams.putString(FacebookWrapper.KEY_DESCRIPTION, description);
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			otherParams.putString(FacebookWrapper.KEY_PICTURE, imageUrl);
		}
		else {
			// When no image is given, a fixed default picture URL is always sent.
			otherParams.putString(FacebookWrapper.KEY_PICTURE, "https://www.game-studio.example");
		}
		// An empty actions array is left out rather than sent as "[]".
		if (actions != null && actions.length() > 0) {
			otherParams.putString(FacebookWrapper.KEY_ACTIONS, actions.toString());
		}

		//create the fb link url with the tracking parameters
		//al lof the trackParams will be appended to the query portion of the link
		StringBuilder linkUrl = new StringBuilder();
		linkUrl.append("http://m.facebook.com/apps/");
		linkUrl.append(mFacebook.getAppId());
		linkUrl.append('/');
		if (TextUtils.isEmpty(friendSnUid)) {
			linkUrl.append("profile");
		} else {
			linkUrl.append("friend");
		}
		linkUrl.append("_feed?");
		if (trackParams != null && trackParams.size() > 0) {
			for(String key : trackParams.keySet()) {
				linkUrl.append(key);
				linkUrl.append('=');
				linkUrl.append(URLEncoder.encode(trackParams.get(key)));
				linkUrl.append('&');
			}
		}
		Log.d(TAG, " linkUrl: " + linkUrl.toString());
		otherParams.putString(FacebookWrapper.KEY_LINK, linkUrl.toString());

		presentFeedDialog(context, otherParams, listener);
	}

	/**
	 * Method to show the facebook feed publishing post.
	 * Pass the Facebook specified parameters as per the doc  for the parameters
	 * @param listener
	 */
	public void presentFeedDialog(Context context, Bundle parameters,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

		if (listener == null) {
			Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
		}
		if (!mFacebook.isSessionValid()) {
			throw new InvalidParameterException("Need the user to log in before they can post to wall");
		}
		if (context == null) {
			throw new InvalidParameterException("Need a context to display a feed request dialog");
		}

		// parameters must not be null. It is dereferenced here and handed to the dialog.
		Log.d(TAG, "parameters: " + parameters.toString());
		mFacebook.dialog(context, "feed", parameters, new BaseDialogListener(SocialUtil.STATUS_ERROR, SocialUtil.STATUS_FEED_DIALOG_CANCELLED, listener) {

			@Override
			public void onComplete(Bundle values) {
				// values is assumed non-null on completion.
				Log.d(TAG, "Successfully completed publishNewsFeedDialog request and values: " + values + values.keySet());
				final String requestId = values.getString("post_id");
				Log.d(TAG, "post_ID: " + requestId);
				//now fetch the SNUIDs from the values that are returned by the FB response
				ArrayList<Friend> snUids = getSnuidsFromDialogResponse(values);
				if (listener != null) {
					//return the 'to' param values that were returned by the response. If nothing came back, then
					//return empty list
					listener.onRequestComplete(snUids);
				}
			}
		});
	}

	public void presentRequestDialogWithSuggestedFriends(Context context,
			ArrayList<Friend> friends, String message, String notificationText,
			Bundle optionalParams,
			SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
	throws InvalidParameterException {
		if (optionalParams == null) {
			optionalParams = new Bundle();
		}
		if (friends != null && friends.size() > 0) {
			StringBuilder snUids = new StringBuilder();
			for (Friend friend : friends) {
				snUids.append(',');
				snUids.append(friend.mSNUID);
			}
			// Each id is written with a leading comma, and substring(1) drops the first one. For
			// example, ids 11 and 22 give ",11,22", which becomes "11,22". The size check
			// guarantees at least one character.
			optionalParams.putString(FacebookWrapper.KEY_SUGGESTIONS, snUids.toString().substring(1));
		}
		optionalParams.putString(FacebookWrapper.KEY_MESSAGE, message);
		optionalParams.putString(FacebookWrapper.KEY_NOTIFICATION, notificationText);

		presentRequestDialog(context, optionalParams, listener);
	}

	public void presentRequestDialogToFriends(Context context,
			ArrayList<Friend> friends, String message, String notificationText,
			Bundle optionalParams,
			SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
	throws InvalidParameterException {
		if (optionalParams == null) {
			optionalParams = new Bundle();
		}
		if (friends != null && friends.size() > 0) {
			StringBuilder snUids = new StringBuilder();
			for (Friend friend : friends) {
				snUids.append(',');
				snUids.append(friend.mSNUID);
			}
			optionalParams.putString(FacebookWrapper.KEY_TO, snUids.toString().substring(1));
		}
		optionalParams.putString(FacebookWrapper.KEY_MESSAGE, message);
		optionalParams.putString(FacebookWrapper.KEY_NOTIFICATION, notificationText);

		presentRequestDialog(context, optionalParams, listener);
	}

	/**
	 * Method to show the facebook request helper with params like message
	 * @param listener
	 * @throws InvalidParameterException
	 */
	public void presentRequestDialog(Context context,
			Bundle parameters, final SocialUtil.SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
	throws InvalidParameterException {
		if (listener == null) {
			Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
		}
		if (!mFacebook.isSessionValid()) {
			throw new InvalidParameterException("Need the user to log in before they can post to wall");
		}
		if (context == null) {
			throw new InvalidParameterException("Need a context to display a feed request dialog");
		}
		// containsKey is true even when the stored value is null. The request wrappers above
		// always put a message, so they always pass this check.
		if (!parameters.containsKey(FacebookWrapper.KEY_MESSAGE)) {
			throw new InvalidParameterException("Need a 'Message' value to send a request");
		}
		mFacebook.dialog(context, "apprequests", parameters, new BaseDialogListener(SocialUtil.STATUS_ERROR, SocialUtil.STATUS_REQUEST_DIALOG_CANCELLED, listener) {

			@Override
			public void onComplete(Bundle values) {
					Log.d(TAG, "Successfully completed sendRequestDialog request with keys: "+ values.keySet() + " and values: " + values);
					//request id can be optionally saved
					String requestId = values.getString("request");
					//now fetch the SNUIDs from the values that are returned by the FB response
					ArrayList<Friend> snUids = getSnuidsFromDialogResponse(values);

					//create the response object - key being the request id and the value being the list of snuids
					HashMap<String, ArrayList<Friend>> response = new HashMap<String, ArrayList<Friend>>();
					// requestId may be null if the response has no "request" key. HashMap accepts
					// that as a key.
					response.put(requestId, snUids);

					if (listener != null) {
						listener.onRequestComplete(response);
					}
				}
			});
	}

	/**
	 *
	 * Method to fetch the list of friends that the current user has on
	 * Facebook. This doesn't include people who have installed the current app
	 * alone.
	 *
	 * @param listener
	 */
	public void getFriends(
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		//fetch all friends irrespective whether they have installed the app or not.
		Bundle params = new Bundle();
		//The specified fields are the Facebook specific fields that are to be retrieved
		//for the user
		params.putString(FIELDS, KEY_NAME + ',' + KEY_PICTURE);

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		asyncRunner.request("me/friends", params,
				new BaseRequestListener(SocialUtil.STATUS_GET_FRIENDS_FAILED, listener) {

			@Override
			public void onComplete(String response, Object state) {
				JSONArray data;
				int count;
				JSONObject friendObj;
				ArrayList<Friend> friendList = null;
				try {
					// The id is read as a long and rewritten in decimal, so it always reaches
					// Friend as a plain digit string.
					data = new JSONObject(response).getJSONArray(KEY_DATA);
					count = data.length();

					friendList = new ArrayList<Friend>(count);
					for (int i = 0; i < count; i++) {
						friendObj = data.getJSONObject(i);
						friendList.add(new Friend(null, Long.toString(friendObj.getLong(ID)),
								friendObj.getString(KEY_NAME),
								friendObj));
					}
					Log.d(TAG, "response: " + new JSONObject(response).toString(2));

				} catch (JSONException e) {
					Log.e(TAG, "JsonException occured", e);
					// mErrorCode is the enclosing BaseRequestListener's field, so the error
					// carries the code given at 542.
					listener.onError(mErrorCode, e.getMessage());
					return;
				}
				listener.onRequestComplete(friendList);
			}
		});
	}

	/**
	 * Method to fetch the list of friends based on whether they have installed/not
	 * the app. Call this method with appFriends to retrieve the app-installed users
	 * call it as false if looking for people who have not installed the app but are
	 * friends with the current user
	 *
	 * @param appFriends
	 * @param listener
	 */
	public void getAppFriends(boolean appFriends,
			final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		if (appFriends) {
			params.putString(QUERY, APP_USING_FQL);

		}
		else {
			params.putString(QUERY, NON_APP_USER_FQL);
		}

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
		// The query travels in the "method" and "query" parameters rather than a graph path. The
		// reply is parsed as a bare JSON array, not an object with "data".
		asyncRunner.request(null, params, new BaseRequestListener(SocialUtil.STATUS_GET_APP_USING_FRIENDS_FAILED, listener) {

			@Override
			public void onComplete(String response, Object state) {
				JSONArray data;
				int count;
				JSONObject friendObj;
				ArrayList<Friend> friendList = null;
				Log.d(TAG, " response: " + response);
				// An empty response is reported as success with a null list. getFriends never does
				// that.
				if (!TextUtils.isEmpty(response)) {
					try {
						data = new JSONArray(response);
						count = data.length();
						friendList = new ArrayList<Friend>(count);
						for (int i = 0; i < count; i++) {
							friendObj = data.getJSONObject(i);
							friendList.add(new Friend(null, Long.toString(friendObj.getLong("uid")),
									friendObj.getString(KEY_NAME),
									friendObj));
						}
					} catch (JSONException e) {
						Log.e(TAG, "JsonException occured", e);
						listener.onError(mErrorCode, e.getMessage());
						return;
					}
				}
				listener.onRequestComplete(friendList);
			}
		});
	}

	/**
	 * This is null when nothing is stored or after logout.
	 */
	public String getAccessToken() {
		return mPrefs.getString("access_token", null);
	}

	public long getAccessTokenExpTime() {
		return mPrefs.getLong("expires", 0);
	}

	/**
	 * Persists the token to shared prefs.
	 */
	private void setAccessTokenAndExp(String token, long expires) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("access_token", token);
		editor.putLong("expires", expires);
		// commit writes synchronously, so a read right after sees the new values.
		editor.commit();
	}

	public String getUserId() {
		return mPrefs.getString(ID, null);
	}

	private void setUserId(String userId) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(ID, userId);
		editor.commit();
	}

	public String getUserName() {
		return mPrefs.getString(USER_NAME, null);
	}

	private void setUserName(String userName) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(USER_NAME, userName);
		editor.commit();
	}

	/**
	 * Returns true if login through facebook has been performed and access
	 * token held is valid. Returns false if this is not the case or access
	 * token has expired
	 *
	 * @return boolean - whether the login has been performed.
	 */
	public boolean hasValidSession() {
		return mFacebook.isSessionValid();
	}

	/**
	 * Method to parse the tracking param from the deep linking url
	 *
	 * @param uri - uri data passed by the intent
	 * @return - hashmap with all the tokens bunched as key-value pairs
	 */
	public static HashMap<String, String> getTrackingParams(Uri uri) {
		// This stays null for a null uri or an empty query, never an empty map, so callers must
		// null-check.
		HashMap<String, String> trackParams = null;
		if (uri != null) {
			String queryParams = uri.getQuery();
			if (!TextUtils.isEmpty(queryParams)) {
				Log.d(TAG, "decoded track query params: " + queryParams);
				String[] keyValue = queryParams.split("&");
				int length = keyValue.length;
				trackParams = new HashMap<String, String>(length);
				//and keys and their values with each with '=', so bifurcate them and append them to a hashmap
				for (int i = 0; i < length; i++) {
					// A pair without '=' gets an empty value, and the value keeps everything after
					// the first '='. For example, "a=1&b&c=x=y" gives {a:"1", b:"", c:"x=y"}. For
					// a repeated key, the last one wins.
					String pair = keyValue[i].contains("=") ? keyValue[i] : keyValue[i] + "=";
					trackParams.put(pair.substring(0, pair.indexOf("=")),
							pair.substring(pair.indexOf("=") + 1));
				}
			}
		}
		return trackParams;
	}

	/**
	 * extracts the request id's from the passed in tracking params.
	 * @return
	 */
	public static String[] getRequestIds(HashMap<String, String> trackingData) {
		if (trackingData != null &&
				trackingData.size() >= 1 && trackingData.containsKey("request_ids")) {
			// For example, "11,22" gives ["11","22"]. It returns null when the key is absent.
			return trackingData.get("request_ids").split(",");
		}
		return null;
	}

	/**
	 * The object is returned even if a put fails, possibly missing fields.
	 */
	public static JSONObject createFeedActionObject(String linkText, String linkURL) {
		JSONObject action = new JSONObject();
		try {
			action.put(FacebookWrapper.KEY_NAME, linkText);
			action.put(FacebookWrapper.KEY_LINK, linkURL);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return action;
	}

	/**
	 * Retrieve the values of the 'to' param from the values passed back from the Facebook sendRequest call
	 *
	 * @param values
	 * @return
	 */
	private ArrayList<Friend> getSnuidsFromDialogResponse(Bundle values) {
		Set<String> keys = values.keySet();
		ArrayList<Friend> toList = new ArrayList<Friend>();
		for (String key : keys) {
			Log.d(TAG, "Key: " + key);
			// Every key that begins with "to" counts, and each one adds one Friend. Order follows
			// the Bundle's key set, which is not guaranteed.
			if (key.startsWith(FacebookWrapper.KEY_TO)) {
				Log.e(TAG, values.getString(key));
				toList.add(new Friend(null, values.getString(key)));
			}
		}
		return toList;
	}

	/**
	 * Subclasses supply only onComplete. Facebook errors and dialog errors both map to
	 * mErrorFailCode, and cancel sends mErrorCancelCode with a null message. A null listener is
	 * tolerated.
	 */
	abstract class BaseDialogListener implements Facebook.DialogListener {

		int mErrorFailCode;
		int mErrorCancelCode;
		SocialUtil.SocialResponseListener<?> mListener;

		BaseDialogListener(int errorFailCode, int errorCancelCode, SocialUtil.SocialResponseListener<?> listener) {
			mErrorFailCode = errorFailCode;
			mErrorCancelCode = errorCancelCode;
			mListener = listener;
		}


		public void onFacebookError(FacebookError error) {
			Log.e(TAG, "onFacebookError", error);
			if (mListener != null) {
				mListener.onError(mErrorFailCode, error.getMessage());
			}
		}

		public void onError(DialogError e) {
			Log.e(TAG, "onFacebookError", e);
			if (mListener != null) {
				mListener.onError(mErrorFailCode, e.getMessage());
			}
		}

		public void onCancel() {
			Log.d(TAG, "onCancel");
			if (mListener != null) {
				mListener.onError(mErrorCancelCode, null);
			}
		}
	}

	/**
	 * Unlike BaseDialogListener, every failure callback here calls mListener without a null check,
	 * so the listener must be non-null.
	 */
	abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

		int mErrorCode;
		SocialUtil.SocialResponseListener<?> mListener;

		BaseRequestListener(int errorCode, SocialUtil.SocialResponseListener<?> listener) {
			mErrorCode = errorCode;
			mListener = listener;
		}

		public void onIOException(IOException e, Object state) {
			Log.e(TAG, "IOException", e);
			mListener.onError(mErrorCode, e.getMessage());
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.e(TAG, "FileNotFoundException", e);
			mListener.onError(mErrorCode, e.getMessage());
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e(TAG, "MalformedURLException", e);
			mListener.onError(mErrorCode, e.getMessage());
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.e(TAG, "FacebookError", e);
			mListener.onError(mErrorCode, e.getMessage());
		}
	}

}
