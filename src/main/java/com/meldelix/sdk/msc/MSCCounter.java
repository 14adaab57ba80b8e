/*
 * Builds JSON request payloads for the server calls sgs.getRequestCount and sgs.getBadgeCounter,
 * turns each into a URL with DAPIEncoder.encode and posts it through the shared ConnectionManager.
 * The public methods return as soon as the post is handed off, and they throw if building the JSON
 * fails. Results reach the caller only through the listener, which is wrapped in one of the two
 * inner handlers. Each handler reads the whole response body, requires "result" to equal
 * "success", digs out a count and passes it on. The badge handler also holds the previous modify
 * and viewed times that the caller supplied, and uses them to decide whether the count is shown at
 * all.
 */
package com.meldelix.sdk.msc;

import com.meldelix.sdk.util.ConnectionListener;
import com.meldelix.sdk.util.ConnectionManager;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSCCounter {

	private static final String TAG = MSCCounter.class.getSimpleName();

	/**
	 * Version number sent with the badge count request.
	 */
	private static final String SGS_BADGE_COUNT_VER = "2.0";

	/**
	 * Fixed id strings placed in the snId, displaySnid and clientId fields; SNID_FB is used only
	 * by the fbUid overload, and SNID_MELDELIX by the other two calls.
	 */
	private static final String SNID_FB = "1";
	private static final String SNID_MELDELIX = "18";
	private static final String ANDROID_CLIENT_ID = "3";

	/**
	 * Holds no state, so one instance can serve many calls; each call builds its own request and
	 * its own handler.
	 */
	public MSCCounter() {
	}

	/**
	 * Ties the count to one user by sending snuId and a session object built from fbAccessToken
	 * and fbUid.
	 */
	public void getInboxCount(final String gameID, final String fbUid,
			final String fbAccessToken, final String fbExpires,
			final String zid, final String masterZID,
			final String lastModifyTime, final XPromoCountListener listener)
			throws Exception {
		final ArrayList<Header> headers = new ArrayList<Header>();
		// The current time in milliseconds, as a decimal string, is the sequence id; a clock
		// reading of 12345 ms gives "12345".
		final String seqId = Long.toString(System.currentTimeMillis());

		final JSONObject data = new JSONObject();
		data.put("snId", SNID_FB);
		data.put("snuId", fbUid);
		data.put("displaySnid", SNID_FB);
		data.put("clientId", ANDROID_CLIENT_ID);
		data.put("caller_gameId", gameID);

		// Here masterZid is included only when given; the other overload puts it unconditionally.
		if (masterZID != null) {
			data.put("masterZid", masterZID);
		}

		JSONArray gameIds = new JSONArray();
		// gameIDs is a one-element array holding gameID at index 0.
		gameIds.put(0, gameID);

		data.put("gameIDs", gameIds);
		JSONObject filter = new JSONObject();

		// A startTime filter is added only for a non-empty lastModifyTime; with null or "" an
		// empty filters object {} is still sent.
		if (lastModifyTime != null && lastModifyTime.length() > 0) {
			filter.put("startTime", lastModifyTime);
		}

		data.put("filters", filter);

		JSONObject session = new JSONObject();
		session.put("access_token", fbAccessToken);
		session.put("oauth", true);
		session.put("user_id", fbUid);
		// The user string is "1:" followed by fbUid, so fbUid "42" gives "1:42".
		final String user = "1:" + fbUid;
		// Only this call passes a session JSON and a user; the other calls pass null in those
		// places.
		String url = DAPIEncoder.encode("sgs.getRequestCount",
				data.toString(), seqId, gameID, SNID_FB,
				session.toString(), user, null);
		// The url carries the access token, so it is not logged.
		Log.d(TAG, "getRequestCount");
		final ConnectionManager mgr = ConnectionManager.getInstance();
		// Posts with an empty header list and null as the third argument; the response goes to an
		// InboxResponseHandler that reports to listener.
		mgr.httpPost(url, headers, null, new InboxResponseHandler(listener));
	}

	/**
	 * The same count request without a session: snId and displaySnid use SNID_MELDELIX and no
	 * snuId is sent.
	 */
	public void getInboxCount(final String gameID, final String zid,
			final String masterZID, final String lastModifyTime,
			final XPromoCountListener listener) throws Exception {
		final ArrayList<Header> headers = new ArrayList<Header>();
		final String seqId = Long.toString(System.currentTimeMillis());

		final JSONObject data = new JSONObject();
		data.put("snId", SNID_MELDELIX);
		data.put("displaySnid", SNID_MELDELIX);
		data.put("clientId", ANDROID_CLIENT_ID);
		data.put("caller_gameId", gameID);
		data.put("masterZid", masterZID);

		JSONArray gameIds = new JSONArray();
		gameIds.put(0, gameID);

		data.put("gameIDs", gameIds);
		JSONObject filter = new JSONObject();

		if (lastModifyTime != null && lastModifyTime.length() > 0) {
			filter.put("startTime", lastModifyTime);
		}

		data.put("filters", filter);

		String url = DAPIEncoder.encode("sgs.getRequestCount",
				data.toString(), seqId, gameID, SNID_MELDELIX, null, null,
				null);
		// URLDecoder can throw UnsupportedEncodingException, which the method's throws Exception
		// lets out to the caller.
		Log.d(TAG, "getRequestCount url=" + URLDecoder.decode(url, "UTF-8"));
		final ConnectionManager mgr = ConnectionManager.getInstance();
		mgr.httpPost(url, headers, null, new InboxResponseHandler(listener));
	}

	/**
	 * lastModifyTime and lastViewedModifyTime are not sent to the server; they travel only into
	 * the handler, which uses them to decide whether the badge is displayed.
	 */
	public void getBadgeCount(final String gameID,
			final String lastModifyTime,
			final String lastViewedModifyTime,
			final XPromoBadgeCountListener listener) throws Exception {
		final ArrayList<Header> headers = new ArrayList<Header>();
		final String seqId = Long.toString(System.currentTimeMillis());

		final JSONObject data = new JSONObject();
		data.put("clientId", ANDROID_CLIENT_ID);
		data.put("caller_gameId", gameID);
		data.put("ver", SGS_BADGE_COUNT_VER);
		// Locale.toString yields forms such as "en_US".
		String lang = Locale.getDefault().toString();
		data.put("locale", lang);

		String url = DAPIEncoder.encode("sgs.getBadgeCounter",
				data.toString(), seqId, gameID, SNID_MELDELIX, null, null,
				null);
		Log.d(TAG, "getBadgeCounter url=" + URLDecoder.decode(url, "UTF-8"));
		final ConnectionManager mgr = ConnectionManager.getInstance();
		mgr.httpPost(url, headers, null, new BadgeCountResponseHandler(
				listener, lastModifyTime, lastViewedModifyTime));
	}

	/**
	 * Keeps the caller's previous times so that onConnection can compare them with the mdt value
	 * in the server response.
	 */
	class BadgeCountResponseHandler implements ConnectionListener {
		private final XPromoBadgeCountListener mListener;
		private final String mPrevModifyTime;
		private final String mPrevViewedModifyTime;

		public BadgeCountResponseHandler(
				final XPromoBadgeCountListener listener,
				final String prevModifyTime,
				final String prevViewedModifyTime) {
			mListener = listener;
			mPrevModifyTime = prevModifyTime;
			mPrevViewedModifyTime = prevViewedModifyTime;
		}

		@Override
		public void onConnection(final int responseCode, final InputStream is,
				final HttpMessage response) {
			// Reads the body line by line and appends "\n" after each line; on a read error the
			// trace is printed and whatever text was read so far is still parsed.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			final String result = sb.toString();

			try {
				JSONObject resultObject = new JSONObject(result);
				if (resultObject != null) {
					if (resultObject.has("result")
							&& "success".equals(resultObject.getString("result"))) {
						if (resultObject.has("data")) {
							JSONObject dataObject = resultObject
									.optJSONObject("data");
							// All four keys sdt, edt, mdt and val must be present; otherwise
							// nothing is reported and nothing is logged.
							if (dataObject != null
									&& dataObject.has("sdt")
									&& dataObject.has("edt")
									&& dataObject.has("mdt")
									&& dataObject.has("val")) {

								boolean okayToDisplay = false;

								/*
								 * First if there is a force condition then
								 * display the badge without checking if the
								 * game has been previously viewed
								 */
								try {
									// Force case: when sdt and edt are both the string "default",
									// the badge is shown whatever the stored times are.
									if (dataObject.optString("sdt", "")
											.equals("default")
											&& dataObject.optString("edt",
													"").equals("default")) {
										/*
										 * Ignore any values of the modify
										 * and viewed timestamps
										 */
										okayToDisplay = true;
									}
								} catch (Throwable t) {
									Log.w(TAG,
											"Error evaulating force condition for MSC Badge Count",
											t);
								}
								/*
								 * Otherwise if the modified timestamp for
								 * this call is the same as our last call and
								 * was already viewed, the badge is not shown
								 * -- this prevents us from showing the badge
								 * every time if nothing has changed.
								 */
								try {
									if (!okayToDisplay) {
										// The badge is hidden only when both previous times are
										// set, the previous modify time equals the server's mdt,
										// and the viewed time equals it too; with prev "A", viewed
										// "A" and mdt "A" it is hidden, while mdt "B" shows it.
										if (mPrevModifyTime != null
												&& mPrevViewedModifyTime != null
												&& mPrevModifyTime
														.equals(dataObject
																.getString("mdt"))
												&& mPrevViewedModifyTime
														.equals(mPrevModifyTime)) {
											okayToDisplay = false;
										} else {
											/*
											 * Default is to show the badge
											 * unless the modify/viewed
											 * timestamps match our previous
											 * call.
											 */
											okayToDisplay = true;
										}
									}

									if (okayToDisplay) {
										// optInt gives 0 when val cannot be read as a number, and
										// a count of zero or less is never passed on; the server's
										// mdt is passed along with the count.
										final int count = dataObject
												.optInt("val", 0);
										/*
										 * Ensure that we don't display a
										 * badge if there is nothing to view
										 * for this user
										 */
										if (count > 0) {
											mListener
													.updateCount(
															count,
															dataObject
																	.getString("mdt"));
										}
									}
								} catch (Throwable t) {
									// Any failure in this block, such as reading mdt, is logged
									// rather than rethrown, so the listener is simply not called.
									Log.e(TAG,
											"Error updating badage count", t);
								}
							}
						} else {
							Log.e(TAG,
									"Missing data element from DAPI response");
						}
					} else {
						Log.e(TAG, "Bad result from DAPI badge count: "
								+ result);
					}
				}
			} catch (Throwable t) {
				// A body that is not JSON lands here; it is logged and the listener gets no
				// callback.
				Log.e(TAG, "Could not parse badge count response: " + t);
			}

			// The raw body is logged at debug level whatever the outcome.
			Log.d(TAG, "result = " + result);
		}

		@Override
		public void onConnectionException(final Exception exception) {
			Log.e(TAG, "Error Connecting to DAPI in MSCCounter", exception);
		}
	}

	/**
	 * Reports the number at data.res.t as the count of pending requests.
	 */
	class InboxResponseHandler implements ConnectionListener {
		private final XPromoCountListener mListener;

		public InboxResponseHandler(final XPromoCountListener listener) {
			mListener = listener;
		}

		@Override
		public void onConnection(final int responseCode,
				final InputStream is, final HttpMessage response) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			final String result = sb.toString();

			try {
				JSONObject resultObject = new JSONObject(result);
				if (resultObject != null) {
					if (resultObject.has("result")
							&& "success".equals(resultObject
									.getString("result"))) {
						if (resultObject.has("data")) {
							// getJSONObject throws when data is not an object; the outer catch
							// logs that case.
							JSONObject dataObject = resultObject
									.getJSONObject("data");
							if (dataObject != null
									&& dataObject.has("res")) {
								JSONObject resObject = dataObject
										.getJSONObject("res");
								if (resObject != null
										&& resObject.has("t")) {
									// Unlike the badge handler, this count is passed on even when
									// it is 0.
									final int count = resObject.optInt("t",
											0);
									mListener.updateCount(count);
								} else {
									Log.e(TAG,
											"res unparseable or missing res:t");
								}
							} else {
								Log.e(TAG,
										"Data unparseable or missing data:res");
							}
						} else {
							Log.e(TAG,
									"Missing data element from DAPI response");
						}
					} else {
						Log.e(TAG,
								"Bad result from DAPI badge count: "
										+ result);
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Could not parse badge count response: " + t);
			}

			Log.d(TAG, "result = " + result);
		}

		@Override
		public void onConnectionException(final Exception exception) {
			Log.e(TAG, "Error Connecting to DAPI in MSCCounter", exception);
		}
	}
}
