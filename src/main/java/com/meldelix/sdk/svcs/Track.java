/*
 * Builds analytics events as JSON and sends each one through a DAPIClient under a named "track.*"
 * action. Most public event methods start from the caller's optional JSONObject, or a new one, and
 * add "zid" plus their own fields. They then hand the object to queue, which adds "clientId" and
 * reports the result to the listener stored on the instance. buildSendKey and rebuildSendKey go
 * through call instead, which reports to a listener passed with each request. A shared instance is
 * installed once by initSharedInstance or initSharedInstanceWithAppCredentials, and switchSession
 * or switchAppAuthZid can later retarget it; every later event reads the client, zid and snid they
 * set.
 */
package com.meldelix.sdk.svcs;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.TrackUtil.FriendAction;
import com.meldelix.sdk.svcs.TrackUtil.FriendMetric;
import com.meldelix.sdk.svcs.TrackUtil.GoodsSubType;
import com.meldelix.sdk.svcs.TrackUtil.GoodsType;
import com.meldelix.sdk.svcs.TrackUtil.PaymentProvider;
import com.meldelix.sdk.svcs.TrackUtil.PerfMetric;
import com.meldelix.sdk.svcs.TrackUtil.PermissionAction;
import com.meldelix.sdk.usersession.UserSession;
import com.meldelix.sdk.usersession.UserSessionManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track
{
	/**
	 * Tag for every log line written by this class.
	 */
	private static final String TAG = Track.class.getSimpleName();

	// Holds the singleton instance for statically-held instance
	private static Track sTrack;
	
	/**
	 * Client that sends every request; switchSession and switchAppAuthZid replace it, and it stays
	 * null when the private constructor finds no session.
	 */
	private DAPIClient mDAPIClient;
	/**
	 * Fixed in init; call and queue both add it to each request as "clientId".
	 */
	private String mClientId;
	/**
	 * Read when each event is built, not captured earlier, so a session switch changes the "zid"
	 * of all events sent afterwards.
	 */
	private String mZid;
	private int mSnid;
	/**
	 * Receives results only for requests sent through queue; call reports to the listener passed
	 * with each request instead.
	 */
	private TrackListener mListener;
	/**
	 * True only for instances built from app credentials; switchAppAuthZid refuses to act unless
	 * it is set.
	 */
	private boolean mIsAppAuth;

	// Constructors
	private Track(Context context, String gameId, int snid)
	{
		// If no session exists for snid, no field is assigned and mZid stays null, which
		// initSharedInstance uses to reject the instance.
		UserSessionManager usmInstance = UserSessionManager.getInstance(context);
		UserSession userSession = usmInstance.getSession(snid);
		if (userSession != null)
		{
			mDAPIClient = usmInstance.getSharedDapiClient(snid);
			this.init(userSession.mZid, snid);
			mIsAppAuth = false;
		}
	}

	/**
	 * Unlike the session constructor, this one always initializes, using the given zid and the app
	 * id and secret with no session lookup.
	 */
	public Track(Context context, String appId, String appSecret, int snid, String zid)
	{
		mDAPIClient = UserSessionManager.getInstance(context)
				.getAppDapiClient("https://api.sdk.example/", appId, appSecret, snid, zid);
		this.init(zid, snid);
		mIsAppAuth = true;
	}

	/**
	 * Returns true only when this call installed the shared instance; it returns false if one
	 * already exists or no user session exists for snid. Being static synchronized, it cannot race
	 * the other static setters.
	 */
	public final static synchronized boolean initSharedInstance(Context context, String appId, int snid)
	{
		if (sTrack == null)
		{
			Track tr = new Track(context, appId, snid);
			// A null zid shows the constructor found no session, so the half-built instance is
			// dropped and sTrack stays null.
			if (tr.mZid != null) sTrack = tr;
			return (sTrack != null);
		}
		return false;
	}

	/**
	 * Installs without any session check whenever no instance exists; an existing instance is
	 * never replaced, and false is returned instead.
	 */
	public final static synchronized boolean initSharedInstanceWithAppCredentials(Context context, String appId,
			String appSecret, int snid, String zid)
	{
		if (sTrack == null)
		{
			sTrack = new Track(context, appId, appSecret, snid, zid);
			return true;
		}
		return false;
	}

	/**
	 * Null until one of the two init methods has succeeded.
	 */
	public final static synchronized Track getSharedInstance()
	{
		return sTrack;
	}

	/**
	 * Points the shared instance at the session for snid. It returns false and changes nothing
	 * when there is no shared instance or no session for snid; mIsAppAuth and mClientId are left
	 * as they were.
	 */
	public final static synchronized boolean switchSession(Context context, int snid)
	{
		if (sTrack != null)
		{
			UserSessionManager usmInstance = UserSessionManager.getInstance(context);
			UserSession userSession = usmInstance.getSession(snid);
			if (userSession != null)
			{
				// Client, zid and snid are changed together so that later events use the new
				// session's client with that session's zid.
				sTrack.mDAPIClient = usmInstance.getSharedDapiClient(snid);
				sTrack.mZid = userSession.mZid;
				sTrack.mSnid = snid;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Only acts on app-authenticated instances and otherwise returns false with no change. It
	 * builds a new client with the same app id, the new zid, and snid as a decimal string (42
	 * becomes "42").
	 */
	public final synchronized boolean switchAppAuthZid(Context context, String zid, int snid)
	{
		boolean res = false;
		if (mIsAppAuth == true)
		{
			// The secret must be read before mDAPIClient is overwritten, because the old client is
			// unreachable afterwards; it is then copied onto the new client.
			String appSecret = mDAPIClient.getAppSecret();
			mDAPIClient = new DAPIClient(context, mDAPIClient.getAppId(), zid, Integer.toString(snid));
			mDAPIClient.setAppSecret(appSecret);
			mZid = zid;
			mSnid = snid;
			res = true;
		}
		return res;
	}

	/**
	 * Shared by both constructors, so both kinds of instance send the same clientId.
	 */
	private void init(String zid, int snid)
	{
		mZid = zid;
		mSnid = snid;
		mClientId = "3";
	}

	// Forwards track results to native callbacks
	private static class TrackJNIListener implements TrackListener
	{
		/**
		 * Both pointers are passed back unchanged with each result so the native side can find its
		 * callback and context; both start at 0.
		 */
		private long mCallbackFunctionPointer = 0;
		private long mCallbackContextPointer = 0;

		/**
		 * Success is reported as error code 0 with a null message.
		 */
		public void onSuccess(String trackAction, String dataString)
		{
			this.notifyOnComplete(
					mCallbackFunctionPointer,
					mCallbackContextPointer,
					trackAction,
					dataString,
					0,
					null);
		}

		/**
		 * Errors carry a null data string, so native code can tell the two cases apart by the code
		 * and the data.
		 */
		public void onError(String trackAction, int errorCode, String errorMessage)
		{
			this.notifyOnComplete(
				mCallbackFunctionPointer,
				mCallbackContextPointer,
					trackAction,
					null,
					errorCode,
					errorMessage);
		}

		/**
		 * Implemented in native code and bound at run time; a missing native implementation fails
		 * when first called.
		 */
		public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer,
				String trackAction, String dataString, int errorCode, String errorMessage);
	}

	/**
	 * Replaces any earlier listener; passing null makes queued results go only to the log.
	 */
	public void setTrackListener(TrackListener listener)
	{
		this.mListener = listener;
	}

	/**
	 * Reflects the latest switchSession or switchAppAuthZid, not necessarily the snid given at
	 * creation.
	 */
	public int getSocialNetworkId()
	{
		return mSnid;
	}

	/**
	 * Null text means no extra arguments; malformed text makes the JSONObject constructor throw
	 * before anything is sent.
	 */
	private void count(
			String counter,
			String optionalArgs) throws JSONException
	{
		count(
				counter,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * The caller's object is changed in place, and "zid" and "counter" overwrite keys of the same
	 * name; optional {"counter":"a"} with counter "b" sends "b".
	 */
	public void count(
			String counter,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("counter", counter);
		} catch (JSONException e)
		{
			// A failed put is only printed; the request is still sent with whatever keys were set.
			e.printStackTrace();
		}

		Log.d(TAG, "count() al = " + jsonObject.toString());

		queue(
				// dapi name
				"track.logCount",
				jsonObject);
	}

	private void countDetail(String optionalArgs) throws JSONException
	{
		countDetail(optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * Adds only "zid", so any further detail must come from optionalArgs.
	 */
	public void countDetail(JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logCountDetail", jsonObject);
	}

	private void perf(
			PerfMetric metric,
			String optionalArgs ) throws JSONException
	{
		perf(
				metric,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void perf(
			PerfMetric metric,
			JSONObject optionalArgs)
	{
		// A null metric makes metric.toString() throw NullPointerException, which the
		// JSONException catch does not stop, so nothing is sent.
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("metric", metric.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logPerf",
				jsonObject);
	}

	private void language(
			String language,
			String optionalArgs) throws JSONException
	{
		language(
				language,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void language(
			String language,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("language", language);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logLanguage",
				jsonObject);
	}

	private void numFriends(
			int numFriends,
			FriendMetric metric,
			String optionalArgs) throws JSONException
	{
		numFriends(
				numFriends,
				metric,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * The count goes out as a JSON number, not a string.
	 */
	public void numFriends(
			int numFriends,
			FriendMetric metric,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("metric", metric.toString());
			jsonObject.put("numFriends", numFriends);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logNumFriends",
				jsonObject);
	}

	/**
	 * A null array makes Arrays.asList throw NullPointerException before anything is sent.
	 */
	private void appFriend(
			FriendAction friendAction,
			String[] friendZidList,
			String optionalArgs) throws JSONException
	{
		JSONObject optionalArgsJsonObject = optionalArgs != null ? new JSONObject(optionalArgs) : null;

		List<String> friends = Arrays.asList(friendZidList);
		appFriend(
				friendAction,
				friends,
				optionalArgsJsonObject);
	}

	public void appFriend(
			FriendAction friendAction,
			List<String> friendZidList,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			// Builds a JSON array of the ids in list order.
			JSONArray inJSONArray = new JSONArray(friendZidList);
			jsonObject.put("friendZidList", inJSONArray);
			jsonObject.put("action", friendAction.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logAppFriend",
				jsonObject);
	}

	private void demographic(
			int age,
			String firstName,
			String lastName,
			String userName,
			String gender,
			String email,
			String city,
			String state,
			String country,
			String zip,
			String locale,
			String timezone,
			String optionalArgs ) throws JSONException
	{
		demographic(
				age,
				firstName,
				lastName,
				userName,
				gender,
				email,
				city,
				state,
				country,
				zip,
				locale,
				timezone,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * With org.json, putting a null value removes the key, so null fields are left out of the
	 * payload rather than sent as null.
	 */
	public void demographic(
			int age,
			String firstName,
			String lastName,
			String userName,
			String gender,
			String email,
			String city,
			String state,
			String country,
			String zip,
			String locale,
			String timezone,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("age", age);
			jsonObject.put("firstName", firstName);
			jsonObject.put("lastName", lastName);
			jsonObject.put("userName", userName);
			jsonObject.put("gender", gender);
			jsonObject.put("email", email);
			jsonObject.put("city", city);
			jsonObject.put("state", state);
			jsonObject.put("country", country);
			jsonObject.put("zip", zip);
			jsonObject.put("locale", locale);
			jsonObject.put("timezone", timezone);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logDemographic",
				jsonObject);
	}

	/**
	 * Starts from a fresh object with no zid and no optional arguments; only "userIp" and the
	 * clientId added by queue are sent.
	 */
	public void setUserIp(String userIp)
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put("userIp", userIp);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.setUserIp",
				jsonObject);
	}

	private void visit(String optionalArgs) throws JSONException
	{
		visit(
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void visit(JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logVisit",
				jsonObject);
	}

	private void visitSendKey(
			String sendKey,
			String optionalArgs) throws JSONException
	{
		visitSendKey(
				sendKey,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void visitSendKey(
			String sendKey,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("sendKey", sendKey);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logVisitSendKey",
				jsonObject);
	}

	private void session(
			String startTs,
			String endTs,
			String optionalArgs ) throws JSONException
	{
		session(
				startTs,
				endTs,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * Timestamps are passed through as given strings with no parsing or checking.
	 */
	public void session(
			String startTs,
			String endTs,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("startTs", startTs);
			jsonObject.put("endTs", endTs);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logSession",
				jsonObject);
	}

	private void install(
			String channel,
			String optionalArgs ) throws JSONException
	{
		install(
				channel,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void install(
			String channel,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("channel", channel);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logInstall", jsonObject);
	}

	private void installSendKey(
			String sendKey,
			String optionalArgs ) throws JSONException
	{
		installSendKey(
				sendKey,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void installSendKey(
			String sendKey,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("sendKey", sendKey);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logInstallSendKey",
				jsonObject);
	}

	private void uninstall(String optionalArgs) throws JSONException
	{
		uninstall(
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void uninstall(JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logUninstall",
				jsonObject);
	}

	private void associate(
			String attribute1,
			String value1,
			String optionalArgs) throws JSONException
	{
		associate(
				attribute1,
				value1,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * The attribute goes under "attribute" and its value under "value1".
	 */
	public void associate(
			String attribute1,
			String value1,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("attribute", attribute1);
			jsonObject.put("value1", value1);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logAssociate",
				jsonObject);
	}

	private void milestone(
			String optionalArgs) throws JSONException
	{
		milestone(
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void milestone(JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logMilestone",
				jsonObject);
	}

	private void level(
			String level,
			String optionalArgs) throws JSONException
	{
		level(
				level,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void level(
			String level,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("level", level);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logLevel",
				jsonObject);
	}

	private void directPermission(
			String key,
			PermissionAction action,
			String optionalArgs) throws JSONException
	{
		directPermission(
				key,
				action,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void directPermission(
			String key,
			PermissionAction action,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("key", key);
			jsonObject.put("action", action.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logDirectPermission",
				jsonObject);
	}

	private void buildSendKey(
			String channel,
			String optionalArgs,
			TrackListener trackCallbacks) throws JSONException
	{
		buildSendKey(
				channel,
				optionalArgs != null ? new JSONObject(optionalArgs) : null,
				trackCallbacks);
	}

	/**
	 * Goes through call, so the result reaches this listener rather than mListener; with a null
	 * listener the result is only logged.
	 */
	public void buildSendKey(
			String channel,
			JSONObject optionalArgs,
			TrackListener listener)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("channel", channel);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// dapi name
		call(
				"track.buildSendkey",
				jsonObject,
				listener);
	}

	private void rebuildSendKey(
			String sendKeyOld,
			String optionalArgs,
			TrackListener trackCallbacks) throws JSONException
	{
		rebuildSendKey(
				sendKeyOld,
				optionalArgs != null ? new JSONObject(optionalArgs) : null,
				trackCallbacks);
	}

	/**
	 * Unlike buildSendKey, no "zid" is added; only "sendKeyOld" and the caller's keys are sent.
	 */
	public void rebuildSendKey(
			String sendKeyOld,
			JSONObject optionalArgs,
			TrackListener listener)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("sendKeyOld", sendKeyOld);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// dapi name
		call(
				"track.rebuildSendKey",
				jsonObject,
				listener);
	}

	private void messageSendKey(
			String sendKey,
			String status,
			String optionalArgs) throws JSONException
	{
		messageSendKey(
				sendKey,
				status,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * Sent without "zid"; the send key and status are the only fields added.
	 */
	public void messageSendKey(
			String sendKey,
			String status,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("sendKey", sendKey);
			jsonObject.put("status", status);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logMessageSendKey",
				jsonObject);
	}

	private void message(
			String[] toZidList,
			String channel,
			String optionalArgs ) throws JSONException
	{
		JSONObject jsonObject = optionalArgs != null ? new JSONObject(optionalArgs) : null;
		message(Arrays.asList(toZidList), channel, jsonObject);
	}

	public void message(
			List<String> toZidList,
			String channel,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			// The "sendKey" key is always present in this payload, whatever optionalArgs held.
			jsonObject.put("sendKey", "");
			JSONArray inJSONArray = new JSONArray(toZidList);
			jsonObject.put("toZidList", inJSONArray);
			jsonObject.put("channel", channel);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logMessage",
				jsonObject);
	}

	private void messageClickSendKey(
			String sendKey,
			String optionalArgs) throws JSONException
	{
		messageClickSendKey(
				sendKey,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void messageClickSendKey(
			String sendKey,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("sendKey", sendKey);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logMessageClickSendKey",
				jsonObject);
	}

	private void messageClick(
			String optionalArgs) throws JSONException
	{
		messageClick(
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void messageClick(JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logMessageClick",
				jsonObject);
	}

	private void social(
			String action,
			String[] targetZidList,
			String optionalArgs ) throws JSONException
	{
		JSONObject optionalArgsJsonObject = optionalArgs != null ? new JSONObject(optionalArgs) : null;
		social(action, Arrays.asList(targetZidList), optionalArgsJsonObject);
	}

	/**
	 * Takes the action as a raw string, unlike the enum-typed actions of appFriend and
	 * directPermission.
	 */
	public void social(
			String action,
			List<String> targetZidList,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("action", action);
			JSONArray inJSONArray = new JSONArray(targetZidList);
			jsonObject.put("targetZidList", inJSONArray);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logSocial",
				jsonObject);
	}

	private void goodsPurchase(
			String goodsName,
			GoodsType goodsType,
			GoodsSubType goodSubType,
			String optionalArgs) throws JSONException
	{
		goodsPurchase(
				goodsName,
				goodsType,
				goodSubType,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * Both enums are sent by toString; a null for either throws NullPointerException before
	 * anything is sent.
	 */
	public void goodsPurchase(
			String goodsName,
			GoodsType goodsType,
			GoodsSubType goodSubType,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("goodsName", goodsName);
			jsonObject.put("goodsType", goodsType.toString());
			jsonObject.put("goodsSubType", goodSubType.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logGoodsPurchase",
				jsonObject);
	}

	private void goodsUse(
			String goodsName,
			GoodsType goodsType,
			GoodsSubType goodSubType,
			String optionalArgs) throws JSONException
	{
		goodsUse(
				goodsName,
				goodsType,
				goodSubType,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * Sends the same fields as goodsPurchase; only the action name differs.
	 */
	public void goodsUse(
			String goodsName,
			GoodsType goodsType,
			GoodsSubType goodSubType,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("goodsName", goodsName);
			jsonObject.put("goodsType", goodsType.toString());
			jsonObject.put("goodsSubType", goodSubType.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logGoodsUse",
				jsonObject);
	}

	private void economy(
			String amount1,
			String currency1,
			String optionalArgs) throws JSONException
	{
		economy(
				amount1,
				currency1,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	/**
	 * The amount stays a string, so no number formatting or rounding happens here.
	 */
	public void economy(
			String amount1,
			String currency1,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("amount1", amount1);
			jsonObject.put("currency1", currency1);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logEconomy",
				jsonObject);
	}

	private void payment(
			String amount1,
			String currency1,
			PaymentProvider provider,
			String optionalArgs) throws JSONException
	{
		payment(
				amount1,
				currency1,
				provider,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void payment(
			String amount1,
			String currency1,
			PaymentProvider provider,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("amount1", amount1);
			jsonObject.put("currency1", currency1);
			// A null provider throws NullPointerException before anything is sent.
			jsonObject.put("provider", provider.toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logPayment",
				jsonObject);
	}

	private void userAgent(
			String userAgent,
			String optionalArgs) throws JSONException
	{
		userAgent(
				userAgent,
				optionalArgs != null ? new JSONObject(optionalArgs) : null);
	}

	public void userAgent(
			String userAgent,
			JSONObject optionalArgs)
	{
		JSONObject jsonObject = (optionalArgs == null) ? new JSONObject() : optionalArgs;

		try
		{
			jsonObject.put("zid", mZid);
			jsonObject.put("userAgent", userAgent);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		queue(
				// dapi name
				"track.logUserAgent",
				jsonObject);
	}

	/**
	 * Malformed argument text throws JSONException to the caller before anything is sent.
	 */
	private void queue(String arbitraryDapiName, String argList) throws JSONException
	{
		// string needs to be converted to JSONObject before the call
		JSONObject al_json_object = new JSONObject(argList);

		queue(
				arbitraryDapiName,
				al_json_object);
	}

	/**
	 * Same send path as queue, except the result goes to the listener passed here; buildSendKey
	 * and rebuildSendKey use it because they need a response.
	 */
	protected void call(final String action, final JSONObject argList, final TrackListener listener)
	{
		try
		{
			argList.put(
					"clientId",
					mClientId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// The arguments are turned into a string at this point, so changes made to argList
			// afterwards do not alter the request.
			mDAPIClient.call(
					action,
					argList.toString(),
					new ResponseListener<DAPIResponse>()
					{

						@Override
						public void onSuccess(
								int responseCode,
								Header[] responseHeaders,
								DAPIResponse content)
						{
							Log.v(
									TAG,
									"for "
											+ action
											+ ", success at "
											+ new Date()
											+ ": responseCode="
											+ responseCode + "\", data=\""
											+ content.toString() + "\"");

							if (listener != null)
							{
								try
								{
									// If getDataString throws JSONException, the error is logged
									// and the listener is not called at all for this response.
									listener.onSuccess(
											action,
											content.getDataString());
								} catch (JSONException e)
								{
									Log.e(
											TAG,
											e.getMessage(),
											e);
								}
							}
						};

						public void onError(
								int errorCode,
								String errorMessage,
								DAPIResponse content)
						{
							Log.v(
									TAG,
									"for "
											+ action
											+ ", error at "
											+ new Date()
											+ ": errorCode="
											+ errorCode
											+ ", errorMessage: \""
											+ errorMessage + "\", data=\""
											+ content + "\"");
							if (listener != null)
							{
								try {
									// Anything the listener throws is caught and logged so it does
									// not escape into the client's response handling.
									listener.onError(action, errorCode, errorMessage);
								} catch (Exception e)
								{
									Log.e(TAG, e.getMessage(), e);
								}
							}
						}
					});
		} catch (Exception e)
		{
			// Any exception from the send, including a NullPointerException when no client was
			// set, is printed and the event is dropped.
			e.printStackTrace();
		}
	}

	// Sends the call and reports the result to the listener set on this instance
	protected void queue(
			final String arbitraryDapiName,
			JSONObject al_json_object)
	{
		try
		{
			// The clientId is added last, so it overwrites a "clientId" the caller put in
			// optionalArgs.
			al_json_object.put(
					"clientId",
					mClientId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d(
				TAG,
				"track call argList: " + al_json_object);

		try
		{
			mDAPIClient.call(
					arbitraryDapiName,
					al_json_object.toString(),
					new ResponseListener<DAPIResponse>()
					{

						@Override
						public void onSuccess(
								int responseCode,
								Header[] responseHeaders,
								DAPIResponse content)
						{
							Log.v(
									TAG,
									"for "
											+ arbitraryDapiName
											+ ", success at "
											+ new Date()
											+ ": responseCode="
											+ responseCode + "\", data=\""
											+ content.toString() + "\"");

							// mListener is read when the response arrives, not when the event was
							// queued, so a listener set in between still receives it.
							if (mListener != null)
							{
								try
								{
									mListener.onSuccess(
											arbitraryDapiName,
											content.getDataString());
								} catch (JSONException e)
								{
									Log.e(
											TAG,
											e.getMessage(),
											e);
								}
							}
						};

						public void onError(
								int errorCode,
								String errorMessage,
								DAPIResponse content)
						{
							Log.v(
									TAG,
									"for "
											+ arbitraryDapiName
											+ ", error at "
											+ new Date()
											+ ": errorCode="
											+ errorCode
											+ ", errorMessage: \""
											+ errorMessage + "\", data=\""
											+ content + "\"");
							if (mListener != null)
							{
								try
								{
									// Exceptions thrown by the listener are caught and logged,
									// matching the handling in call.
									mListener.onError(arbitraryDapiName, errorCode, errorMessage);
								} catch (Exception e)
								{
									Log.e(TAG, e.getMessage(), e);
								}
							}
						}
					});
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Results of both call and queue arrive here with the action name, so one listener can tell
	 * which request finished.
	 */
	public interface TrackListener
	{
		void onSuccess(String action, String result);
		void onError(String action, int errorCode, String errorMessage);
	}
}
