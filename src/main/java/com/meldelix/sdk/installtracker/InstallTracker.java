/*
 * Reports three user events (first launch, first-time-user-experience completion and ad click) to
 * a remote service through DAPIClient with the "casper.publish" method. Each event is a JSON body
 * that identifies the device by its Android ID or, failing that, by a salted SHA1 hash of the
 * Wi-Fi MAC address. getInstance creates one instance whose constructor fills static fields
 * (application context, preferences, client, two reusable listeners), so it must run before any
 * event method. Preference flags, set only when the response data array's first element is true,
 * stop first launch and FTUE completion from being resent, and stored FTUE arguments let a later
 * constructor retry them.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallTracker {

	private static final String TAG = InstallTracker.class.getSimpleName();
	
	/**
	 * Private preferences file that holds the first-fire flag, the FTUE flag and the saved FTUE
	 * arguments as JSON text.
	 */
	private static final String KEY_SHARED_PREFS = "OSSTrack_Prefs";
	private static final String KEY_APP_FIRST_FIRE = "app_first_fire";
	private static final String KEY_FTUE_COMPLETE = "ftue_complete";
	private static final String KEY_FTUE_DATA = "ftue_data";

	private static final String CASPER_SALT = "YOUR_CASPER_SALT";
	private static final String CASPER_ZLIVE_APP_ID = "YOUR_ZLIVE_APP_ID";
	/**
	 * Sent as snId in every request body and also handed to the DAPIClient constructor.
	 */
	private static final String CASPER_SNID = "24";
	private static final String DAPI_METHOD = "casper.publish";
	// android clientid for casper
	private static final String ANDROID_DEVICE_ID = "3";
	
	private static final String ACTIONS_APP_LAUNCH = "AppFireFirstTime";
	private static final String ACTIONS_FTUE_COMPLETE = "FTUEComplete";
	private static final String ACTIONS_AD_CLICK = "AdClick";


	/**
	 * Shared by all methods and assigned only in the constructor, so they stay null until
	 * getInstance has run once.
	 */
	private static Context sContext;
	private static DAPIClient sDAPIClient;
	private static SharedPreferences sPreferences;
	
	/**
	 * Built once in the constructor and reused for every first-launch and ad-click request;
	 * ftueComplete creates its own listener on each call.
	 */
	private static ResponseListener<DAPIResponse> sFirstLaunchListener;
	private static ResponseListener<DAPIResponse> sAdClickListener;

	// singleton
	private static InstallTracker singleton = null;

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static InstallTracker getInstance(Context context) {
		if (singleton == null) {
			singleton = new InstallTracker(context);
		}
		return singleton;
	}
	
	/*
	 * Public facing methods
	 */
	
	public void appLaunch(String sourceGameId) {
		// check if we've done first fire before
		if (!sPreferences.contains(KEY_APP_FIRST_FIRE)) {
			// Only the key's presence is tested, and it is written only after the server
			// acknowledges, so each launch before that sends the event again.
			firstLaunch(sourceGameId);
		}
	}
	
	public void adClicked(String sourceGameId, String targetGameId, String targetGameName) {
		// The four attribution fields are passed as null, and JSONObject.put with a null value
		// removes the key, so those fields are left out of the body.
		reportAdClick(sourceGameId, targetGameId, targetGameName, null, null, null, null);
	}
	
	public void adClicked(String sourceGameId, String targetGameId, String targetGameName, String source, String affiliate, String creative, String campaign) {
		reportAdClick(sourceGameId, targetGameId, targetGameName, source, affiliate, creative, campaign);
	}
	
	public void ftueComplete(String sourceGameId, String gameNetworkId, String gameNetworkUserId) {
		JSONObject body = new JSONObject();
		try {
			// check if FTUE already been sent for this game
			if (sPreferences.getBoolean(KEY_FTUE_COMPLETE, false)) {
				Log.w(TAG,"FTUE Complete already sent, no need to send this event again");
				return;
			}
			// need to validate we have the GNID and GNUID
			if (TextUtils.isEmpty(gameNetworkId) || TextUtils.isEmpty(gameNetworkUserId)) {
				// Caught by the Throwable handler below; no field has been put yet, so the body
				// stays empty and the length check skips the request.
				throw new Exception("FTUE Complete requires a snid and snuid");
			}
			// store FTUE details so we can attempt resubmitting if there's an error reporting
			storeFTUEValues(sourceGameId, gameNetworkId, gameNetworkUserId);
			body.put("snId", CASPER_SNID);
			// The same device id fills both snuId and zDID; the game network ids travel in their
			// own fields.
			String zdid = Secure.getString(sContext.getContentResolver(), Secure.ANDROID_ID);
			// if android_id not found
			if (TextUtils.isEmpty(zdid)) {
				zdid = getSaltedMac();
			}
			// no device unique id found
			if (TextUtils.isEmpty(zdid)) {
				Log.e(TAG, "No valid device unique identifier found!");
				// Returning inside the try skips the request, because the send code below is never
				// reached.
				return;
			}
			body.put("snuId", zdid);
			body.put("zDID", zdid);
			body.put("sourceGameId", sourceGameId);
			body.put("clientId", ANDROID_DEVICE_ID);
			body.put("userAction", ACTIONS_FTUE_COMPLETE);
			body.put("gameNetworkId", gameNetworkId);
			body.put("gameNetworkUserId", gameNetworkUserId);
		} catch (Throwable t) {
			Log.e(TAG, "Error reporting FTUE Complete", t);
		}
		// body is never set to null here, so the length is what decides; it is zero only when
		// validation threw before the first put.
		if (body != null && body.length() > 0) {
			try {
				sDAPIClient.call(DAPI_METHOD, body.toString(), new ResponseListener<DAPIResponse>() {

					@Override
					public void onSuccess(int httpCode, Header[] headers,
							DAPIResponse responseContent) {
						Log.i(TAG, "response: "+responseContent.getResponse().toString());
						if (responseContent.isSuccess()) {
							try {
								// getDataJSONArray or a bad array throwing is treated the same as
								// a failed response.
								onFTUECompleteSuccess(responseContent.getDataJSONArray());
							} catch (Throwable t) {
								Log.e(TAG, "Error on successful FTUE Complete could not get data element", t);
								onFTUECompleteFailed();
							}
						} else {
							onFTUECompleteFailed();
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage,
							DAPIResponse responseContent) {
						onFTUECompleteFailed();
					}
				});
			} catch (Throwable t) {
				Log.e(TAG, "Error calling dapi", t);
			}
			
		}
	}
	
	/**
	 * Order matters: preferences and the client must exist before resubmitFTUEComplete, which
	 * calls ftueComplete on this instance while the singleton field is still null.
	 */
	private InstallTracker(Context context) {
		sContext = context.getApplicationContext();
		sPreferences = sContext.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
		// The client receives the caller's original context, not the application context stored
		// above.
		sDAPIClient = new DAPIClient(context, CASPER_ZLIVE_APP_ID, null, CASPER_SNID);
		sFirstLaunchListener = new ResponseListener<DAPIResponse>() {

			@Override
			public void onSuccess(int httpCode, Header[] headers,
					DAPIResponse responseContent) {

				if (responseContent.isSuccess()) {
					try {
						onRegistrationSuccess(responseContent.getDataJSONArray());
					} catch (Throwable t) {
						Log.e(TAG, "Error on successful registration could not get data element", t);
						onRegistrationFailed();
					}
				} else {
					onRegistrationFailed();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage,
					DAPIResponse responseContent) {
				onRegistrationFailed();
			}
		};
		sAdClickListener = new ResponseListener<DAPIResponse>() {

			@Override
			public void onSuccess(int httpCode, Header[] headers,
					DAPIResponse responseContent) {

				if (responseContent.isSuccess()) {
					try {
						onAdClickSuccess(responseContent.getDataJSONArray());
					} catch (Throwable t) {
						Log.e(TAG, "Error on successful registration could not get data element", t);
						onAdClickFailed();
					}
				} else {
					onAdClickFailed();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage,
					DAPIResponse responseContent) {
				onAdClickFailed();
			}
		};
		// submit FTUE Complete in case it failed previously (e.g. never got data back)
		if (sPreferences.contains(KEY_FTUE_DATA) && !sPreferences.contains(KEY_FTUE_COMPLETE)) {
			resubmitFTUEComplete();
		}
	}
	
	private void firstLaunch(String sourceGameId) {
		JSONObject body = new JSONObject();
		try {
			body.put("snId", CASPER_SNID);
			String zdid = Secure.getString(sContext.getContentResolver(), Secure.ANDROID_ID);
			// if android_id not found
			if (TextUtils.isEmpty(zdid)) {
				zdid = getSaltedMac();
			}
			// no device unique id found
			if (TextUtils.isEmpty(zdid)) {
				Log.e(TAG, "No valid device unique identifier found!");
				return;
			}
			body.put("snuId", zdid);
			body.put("zDID", zdid);
			body.put("sourceGameId", sourceGameId);
			body.put("clientId", ANDROID_DEVICE_ID);
			body.put("userAction", ACTIONS_APP_LAUNCH);
		} catch (Throwable t) {
			// Nulling the body on any exception skips the request below.
			body = null;
			Log.e(TAG, "Unable to create first launch registration!", t);
		}
		if (body != null) {
			try {
				sDAPIClient.call(DAPI_METHOD, body.toString(), sFirstLaunchListener);
			} catch (Throwable t) {
				Log.e(TAG, "Error calling dapi", t);
			}
		}
	}
	
	/**
	 * Formats each byte as two lowercase hex digits, treating it as unsigned, so -1 becomes "ff"
	 * and a 20-byte SHA1 digest yields 40 characters.
	 */
	private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
	
	private void resubmitFTUEComplete() {
		// A missing key yields the empty default, so nothing is resent.
		String jsonData = sPreferences.getString(KEY_FTUE_DATA, "");
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				JSONObject data = new JSONObject(jsonData);
				// getString throws JSONException when a key is absent (for example a null argument
				// that put removed), and that is only logged.
				ftueComplete(data.getString("gameid"), data.getString("snid"), data.getString("snuid"));
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing stored FTUE details", e);
			}
		}
	}
	
	private void storeFTUEValues(String sourceGameId, String gameNetworkId, String gameNetworkUserId) {
		JSONObject ftueData = new JSONObject();
		try {
			ftueData.put("gameid", sourceGameId);
			ftueData.put("snid", gameNetworkId);
			ftueData.put("snuid", gameNetworkUserId);
			// commit writes synchronously, so the data is on disk before the request is made.
			sPreferences.edit().putString(KEY_FTUE_DATA, ftueData.toString()).commit();
		} catch (Throwable t) {
			Log.e(TAG, "Error storing FTUE Values", t);
		}
	}
	
	private void onFTUECompleteFailed() {
		// Only logs; the stored FTUE data and the absent flag remain, so a later constructor
		// retries.
		Log.e(TAG, "Failed to report FTUE Complete");
	}
	
	private void onFTUECompleteSuccess(JSONArray ftueData) {
		// check if response is true (means logged)
		try {
			// Only index 0 is read; an empty array makes getBoolean throw, which is logged and
			// leaves the flag unset.
			boolean logged = ftueData.getBoolean(0);
			if (logged == true) {
				sPreferences.edit().putBoolean(KEY_FTUE_COMPLETE, true).commit();
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error verifying FTUE Completed successfully", e);
		}
	}
	
	/**
	 * Builds the same device-identifying body as firstLaunch plus target and attribution fields;
	 * any null field is dropped by put.
	 */
	private void reportAdClick(String sourceGameId, String targetGameId, String targetGameName, String source, String affiliate, String creative, String campaign) {
		JSONObject body = new JSONObject();
		try {
			body.put("snId", CASPER_SNID);
			String zdid = Secure.getString(sContext.getContentResolver(), Secure.ANDROID_ID);
			// if android_id not found
			if (TextUtils.isEmpty(zdid)) {
				zdid = getSaltedMac();
			}
			// no device unique id found
			if (TextUtils.isEmpty(zdid)) {
				Log.e(TAG, "No valid device unique identifier found!");
				return;
			}
			body.put("snuId", zdid);
			body.put("zDID", zdid);
			body.put("sourceGameId", sourceGameId);
			body.put("clientId", ANDROID_DEVICE_ID);
			body.put("userAction", ACTIONS_AD_CLICK);
			body.put("targetGameId",targetGameId);
			body.put("targetGame", targetGameName);
			body.put("source", source);
			body.put("affiliate", affiliate);
			body.put("creative", creative);
			body.put("campaign", campaign);
		} catch (Throwable t) {
			body = null;
			Log.e(TAG, "Unable to create ad click registration!", t);
		}
		if (body != null) {
			try {
				sDAPIClient.call(DAPI_METHOD, body.toString(), sAdClickListener);
			} catch (Throwable t) {
				Log.e(TAG, "Error calling dapi", t);
			}
		}
	}
	
	/**
	 * Appends CASPER_SALT to the MAC text, hashes it with SHA1 and hex-encodes the digest; returns
	 * null when there is no MAC or no SHA1 provider, which makes callers abandon the event.
	 */
	private String getSaltedMac() {
		String mac = getMacAddress();
		if (!TextUtils.isEmpty(mac)) {
			mac += CASPER_SALT;
			// get the sha1 hash
			MessageDigest sha1 = null;
			try {
				sha1 = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "Error instantiating SHA1", e);
			}
			if (sha1 != null) {
				// getBytes uses the platform default charset.
				sha1.update(mac.getBytes());
				byte[] digest = sha1.digest();
				mac = byteArray2Hex(digest);
				return mac;
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the Wi-Fi service, its connection info or the address is unavailable, or
	 * when any lookup throws.
	 */
	private String getMacAddress() {
		String macAddress = null;
		try {
			WifiManager wifiMan = (WifiManager) sContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMan != null) {
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if (wifiInf != null) {
					macAddress = wifiInf.getMacAddress();
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Error getting wifi mac address", t);
		}

		return macAddress;
	}

	private void onRegistrationFailed() {
		
	}
	
	/**
	 * Sets the first-fire flag only for a non-empty array whose first element is true; otherwise
	 * appLaunch keeps sending the event.
	 */
	private void onRegistrationSuccess(JSONArray regData) {
		// set flag that registration has been sent
		try {
			// check if response is true (means logged)
			if (regData != null && regData.length() > 0) {
				boolean regStatus = regData.getBoolean(0);
				if (regStatus == true) {
					sPreferences.edit().putBoolean(KEY_APP_FIRST_FIRE, true).commit();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error saving preference for first launch registration on successful completion! Re-registration will continue to occur!");
		}
	}
	
	private void onAdClickFailed() {
		
	}
	
	/**
	 * Ad clicks record no preference, so every call to adClicked sends a request regardless of the
	 * response.
	 */
	private void onAdClickSuccess(JSONArray regData) {
		try {
			// check if response is true (means logged)
			if (regData != null && regData.length() > 0) {
				regData.getBoolean(0);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error saving preference for first launch registration on successful completion! Re-registration will continue to occur!");
		}
	}
}
