/*
 * Obtains an anonymous device identity and an access token from a remote JSON API, and keeps the
 * credentials in private shared preferences across launches. The constructor restores saved values
 * and creates a random password if none is stored. It then builds a DAPIClient bound to the stored
 * zid and, if one exists, the stored token. connect runs registerDevice when no user id is stored;
 * registerDevice saves the returned zid and user id, rebuilds the client and chains into
 * issueToken. Otherwise connect goes straight to issueToken, which checks the zid, sets the client
 * session and records it in UserSessionManager. Results arrive asynchronously through
 * AnonymousAuthListener, either a Java implementation or the JNI forwarder.
 */
package com.meldelix.sdk.anon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.usersession.AnonUserSession;
import com.meldelix.sdk.usersession.UserSessionManager;
import com.meldelix.sdk.util.SocialUtil;

import java.util.Date;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousAuth {

	/**
	 * Credential state. restore loads it, the registerDevice and issueToken responses fill it in,
	 * and save writes it back. Each value stays null until it is stored or received.
	 */
	private String mUserId;
	private String mPassword; 
	private String mZid;
	private String mToken;
	private String mExpires;
	private final String mUrl;
	private final String mAppId;
	private final Context mContext;

	/**
	 * Not final because registerDevice replaces the client once a zid is known, since the zid is
	 * fixed when the client is constructed.
	 */
	private DAPIClient mDAPIClient;
	
	private static final String TAG = AnonymousAuth.class.getSimpleName();
	private static final String REGISTER_DEVICE = "auth.registerDevice";
	private static final String ISSUE_TOKEN = "auth.issueToken";
	private static final String GET_TOKEN_INFO = "auth.getTokenInfo";
	private static final String APP_ID_KEY = "appId";
	private static final String PASSWORD_KEY = "password";
	private static final String USERID_KEY = "userId";
	private static final String TOKEN_KEY = "token";
	private static final String EXPIRES_KEY = "expires";
	private static final String ZID_KEY = "zid";
	private static final String PREFERENCES_FILE_NAME = "anon_prefs";
	
	/**
	 * onSuccess receives the zid returned by the server. onError gets code 0 for failures raised
	 * in this class, and the server's code for failures it reports.
	 */
	public static interface AnonymousAuthListener {
		public void onSuccess(String zid);
		public void onError(int errorCode, String errorMessage);
	}	
	
	// Forwards the callbacks to native code
	public static class AnonymousAuthJNIListener implements AnonymousAuthListener {
		/**
		 * Set to 0 by this constructor and handed back unchanged to the native side with every
		 * callback.
		 */
		private final long mResponsePointer;
		public AnonymousAuthJNIListener() {
			this.mResponsePointer = 0;
		}
		
		@Override
		public void onSuccess(String zid) {
			Log.d(TAG, " ok we are calling onSuccess");
			// Success sends a null message and code -1, while errors send a null zid. The native
			// side can tell the two cases apart by which string is null.
			notifyComplete(this.mResponsePointer, zid, null, -1);
		}
		@Override
		public void onError(int errorCode, String errorMessage) {
			notifyComplete(this.mResponsePointer, null, errorMessage, errorCode);
		}
		
		private native void notifyComplete(long responsePointer, String zid, String errorMessage, int errorCode);
	}

	public AnonymousAuth(Context context, String appId) {
		// Delegates to the full constructor with the built-in default service base URL.
		this(context, "https://api.sdk-service.example/", appId);
	}
	
	public AnonymousAuth(Context context, String url, String appId) {
		// Arguments are validated before restore reads preferences, so an invalid instance never
		// touches stored state.
		if (context == null ) {
			throw new IllegalArgumentException("Need a context to get anonymous zid");
		}
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("The url cannot be empty");
		}
		if (TextUtils.isEmpty(appId)) {
			throw new IllegalArgumentException("The appId cannot be empty");
		}
        mContext = context;
		mUrl = url;
		mAppId = appId;
		// restore has to run before the password check. That way a saved password is reused, and
		// the password sent with a stored userId is the same one registerDevice sent.
		restore();
		if (TextUtils.isEmpty(mPassword)) {
			// A random UUID such as 123E4567-E89B-12D3-A456-426614174000 becomes 32 lowercase hex
			// characters with no dashes.
			mPassword = UUID.randomUUID().toString();
			mPassword = mPassword.toLowerCase();
			mPassword = mPassword.replace("-", "");
		}
		
		// Initialize the dapi client 
		mDAPIClient = new DAPIClient(mContext, mUrl, mAppId, mZid, Integer.toString(SocialUtil.MOBILE_SNID));
		if (!TextUtils.isEmpty(mToken)) {
			// The restored token becomes the client session as a quoted JSON string, for example
			// abc becomes "abc".
			mDAPIClient.setSession(JSONObject.quote(mToken));
		}
	}
		
	/*****************************************************************
	 * usage : AnonymousAuth anon = new AnonymousAuth(context, appId);
	 *         anon.connect(listener);
	 ****************************************************************/
	public void connect(final AnonymousAuthListener listener) {
		// A stored userId means the device is already registered and only needs a token. Without
		// one, registerDevice runs first and then issues the token itself.
		if (TextUtils.isEmpty(mUserId)) {
			registerDevice(listener);
		} else {
			issueToken(listener);
		}
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getZid() {
		return mZid;
	}
	
	public String getToken() {
		return mToken;
	}

	public String getExpires() {
		return mExpires;
	}

	/*****************************************************************
	 * usage : AnonymousAuth anon = new AnonymousAuth(context, appId);
	 *         anon.registerDevice(listener);
	 ****************************************************************/
	void registerDevice(final AnonymousAuthListener listener) {
		JSONObject al = new JSONObject();
		
		try {
			// The register request body carries only the locally generated password, as
			// {"password": ...}.
			al.put(PASSWORD_KEY, mPassword);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			if (listener != null) 
				listener.onError(0, "JSONException occurred when creating the dapi request");
			return;
		}
		
		try {
			mDAPIClient.call(REGISTER_DEVICE, al.toString(), new ResponseListener<DAPIResponse>() {

				@Override
				public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
					// A missing or unsuccessful payload is reported as error code 0 even though
					// the HTTP call itself succeeded.
					if (content == null || !content.isSuccess()) {
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
						return;
					}
					Log.v(TAG, "registerDevice success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
					// getString throws if either key is missing, and that return skips save. When
					// both parse, the steps run in order: save, a new client with the new zid,
					// then issueToken. So issueToken compares against the freshly registered zid.
					try {
						JSONObject result = content.getDataJSONObject();
						AnonymousAuth.this.mZid = result.getString(ZID_KEY);
						AnonymousAuth.this.mUserId = result.getString(USERID_KEY);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
						listener.onError(0, "Json exception occured while parsing the dapi response");
						return;
					}
					
					// Register device is successful so save the credentials
					AnonymousAuth.this.save();

					// create a new dapi client with the new zid
					mDAPIClient = new DAPIClient(mContext, mUrl, mAppId, mZid, Integer.toString(SocialUtil.MOBILE_SNID));

					// get the access token
					issueToken(listener);
				}

				@Override
				public void onError(int errorCode, String errorMessage, DAPIResponse content) {
					// The response content is appended to the message, and any exception thrown by
					// the listener is caught and logged instead of propagating.
					Log.v(TAG, "registerDevice error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					try {
						if(listener != null) 
							listener.onError(errorCode, errorMessage+"\n"+content);
					} catch (Throwable t) {
						Log.w(TAG, "Error notifying listener", t);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (listener != null) 
				listener.onError(0, "Exception occured while making the dapi request");
		}
	}
	
	/*****************************************************************
	 * usage : AnonymousAuth anon = new AnonymousAuth(context, appId);
	 *         anon.issueToken(listener);
	 ****************************************************************/
	void issueToken(final AnonymousAuthListener listener) {
		JSONObject al = new JSONObject();
		
		try {
			// The token request proves identity with the stored userId and password, plus the app
			// id.
			al.put(USERID_KEY, mUserId);
			al.put(PASSWORD_KEY, mPassword);
			al.put(APP_ID_KEY, mAppId);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			if (listener != null) 
				listener.onError(0, "JSONException occurred when creating the dapi request");
			return;
		}
		
		try {
			mDAPIClient.call(ISSUE_TOKEN, al.toString(), new ResponseListener<DAPIResponse>() {

				@Override
				public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
					if (content == null || !content.isSuccess()) {
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
						return;
					}
					
					Log.v(TAG, "issueToken success at " + new Date() + ": responseCode=" + responseCode);
					
					try {
						JSONObject result = content.getDataJSONObject();
						// mToken and mExpires are assigned before the zid comparison, so they hold
						// the new values even when the mismatch branch reports an error.
						AnonymousAuth.this.mToken = result.getString(TOKEN_KEY);
						AnonymousAuth.this.mExpires = result.getString(EXPIRES_KEY);	
						String zid = result.getString(ZID_KEY);
						// The returned zid must equal the stored one. For example, stored 42 and
						// returned 43 leads to onError with code 0, and the client session and
						// session manager are left untouched.
						if(!mZid.equals(zid)) {
							Log.v(TAG, "issueToken zid mismatch error: expected "+mZid+", got "+zid);
							listener.onError(0, "issueToken zid mismatch error: expected "+mZid+", got "+zid);
							return;
						}
						// we have a valid access token set it in the client
						mDAPIClient.setSession(JSONObject.quote(mToken));

						// An existing session under MOBILE_SNID only gets the new token and
						// expiry. Otherwise a new AnonUserSession is built from all the
						// credentials. issueToken does not call save, so the new token stays in
						// memory and in the session manager.
						UserSessionManager usm = UserSessionManager.getInstance(mContext);
						if(usm.hasSession(SocialUtil.MOBILE_SNID)) {
							((AnonUserSession)usm.getSession(SocialUtil.MOBILE_SNID)).update(mToken, mExpires);
						} else {
							AnonUserSession newAnonSession = new AnonUserSession(mZid, mAppId, mUserId, mPassword, mToken, mExpires);
							usm.addSession(SocialUtil.MOBILE_SNID, newAnonSession);
						}

						// notify the listeners
						listener.onSuccess(zid);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
						if (listener != null) 
							listener.onError(0, "Json exception occured while parsing the dapi response");
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage, DAPIResponse content) {
					// Unlike registerDevice, only the message is passed on, and the response
					// content goes to the log alone.
					Log.v(TAG, "issueToken error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					listener.onError(errorCode, errorMessage);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "Exception occurred when creating the dapi request");
			return;
		}
	}

	/*****************************************************************
	 * usage : AnonymousAuth anon = new AnonymousAuth(context, appId);
	 *         anon.getTokenInfo(listener);
	 ****************************************************************/
	public void getTokenInfo(final AnonymousAuthListener listener) {		
		JSONObject al = new JSONObject();
		
		try {
			// The query sends the current token as {"token": ...}. It can run only after the
			// constructor has restored a token or issueToken has set one.
			al.put(TOKEN_KEY, mToken);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "JSONException occurred when creating the dapi request");
		}
		
		try {
			mDAPIClient.call(GET_TOKEN_INFO, al.toString(), new ResponseListener<DAPIResponse>() {

				@Override
				public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
					if (content == null || !content.isSuccess()) {
						Log.e(TAG, "dapi response was null or not successful");
						listener.onError(0, "dapi response was null or not successful");
						return;
					}
					
					Log.v(TAG, "getTokenInfo success at " + new Date() + ": responseCode=" + responseCode + "\", data=\"" + content.toString() + "\"");
					try {
						// Reports the zid the server links to the token without changing any
						// stored field.
						listener.onSuccess(content.getDataJSONObject().getString(ZID_KEY));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
						listener.onError(0, "Json exception occured while parsing the dapi response");
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage, DAPIResponse content) {
					Log.v(TAG, "getTokenInfo error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \"" + errorMessage + "\", data=\"" + content + "\"");
					listener.onError(errorCode, errorMessage);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			listener.onError(0, "Exception occurred when creating the dapi request");
		}
	}
	
	void restore() {
		// Reads the app-private preferences file. Keys that are missing come back as null, and a
		// null userId makes connect register the device.
		SharedPreferences savedSession = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		mUserId = savedSession.getString(USERID_KEY, null);
		mPassword = savedSession.getString(PASSWORD_KEY, null);
		mZid = savedSession.getString(ZID_KEY, null);
		mToken = savedSession.getString(TOKEN_KEY, null);
		mExpires = savedSession.getString(EXPIRES_KEY, null);
	}
	
	/**
	 * Writes all five values together. commit writes synchronously on the calling thread, which
	 * here is the registerDevice response callback.
	 */
	void save() {
		SharedPreferences savedSession = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = savedSession.edit();
		edit.putString(USERID_KEY, mUserId);
		edit.putString(PASSWORD_KEY, mPassword);
		edit.putString(ZID_KEY, mZid);
		edit.putString(TOKEN_KEY, mToken);
		edit.putString(EXPIRES_KEY, mExpires);
		//Save to disk
		edit.commit();
	}
}
