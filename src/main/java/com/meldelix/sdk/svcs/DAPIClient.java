package com.meldelix.sdk.svcs;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.net.BaseClient;
import com.meldelix.sdk.net.request.ResponseListener;

/**
 * Builds requests to the API Gateway and adds them to the request queue.
 */
public class DAPIClient extends BaseClient {
	private String mUrl;
	private String mAppId;
	private String mAppSecret;
	private String mSnid;
	private String mSession;
	private String mUser;
	
	/**
	 * Creates a client for the API Gateway using the default base URL.
	 * 
	 * @param context       This is a reference to the android context.  This can
	 * be either a service or an activity.
	 * @param appId         This is the unique identifier for the application during
	 * communications/negotiation with the gateway.
	 * @param user          This is the unique identifier of hte user.
	 * @param snid          This is the social network id for the social network.
	 */
	public DAPIClient(Context context, String appId, String user, String snid) {
		// Delegates with the built-in base URL, which setUrl can replace later.
		this(context, "https://api.gateway.example/", appId, user, snid);
	}

	/**
	 * Creates a client for the API Gateway.
	 * 
	 * @param context       This is a reference to the android context.  This can
	 * be either a service or an activity.
	 * @param url           This is the base URL of the gateway server.
	 * @param appId         This is the unique identifier for the application during
	 * communications/negotiation with the gateway.
	 * @param user          This is the unique identifier of hte user.
	 * @param snid          This is the social network id for the social network.
	 */
	public DAPIClient(Context context, String url, String appId, String user, String snid) {
		super(context);
		mUrl     = url;
		mAppId   = appId;
		mUser    = user;
		mSnid    = snid;
		// Session and secret start as "" so that, until setSession or setAppSecret is called, call
		// and queue build the app-id-only request.
		mSession = "";
		mAppSecret = "";
	}
	
	/**
	 * Allows client to call a particular method at the gateway.
	 * 
	 * @param method        This is the name of the method to call on the API
	 * Gateway.
	 * @param parameters    The list of parameters for the method to call on the
	 * API Gateway.
	 * @param listener      This is a simple listener interface for network
	 * communication.  The errors are captured asynchronously and the listener
	 * is called with the DAPIResponse when available.
	 * @throws Exception    This is the complex object surfacing any errors
	 * encountered during execution.
	 */
	public void call(String method, String parameters, ResponseListener<DAPIResponse> listener) throws Exception {
		DAPIRequest request;
		// Credentials are chosen in a fixed order. A user plus session wins, even if an app secret
		// is also set. With no secret, only the app id and social network id are sent. Otherwise
		// the request uses the app secret. TextUtils.isEmpty treats null and "" alike, so clearing
		// either with null also falls through.
		if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mSession)) {
			// The trailing true is the only thing that sets call apart from queue, which builds
			// the same three requests with false.
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, mSession, mUser, true, listener);
		}
		else if (TextUtils.isEmpty(mAppSecret)) {
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, true, listener);
		}
		else {
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, mAppSecret, true, listener);
		}
		addRequestToQueue(request);
	}
	/**
	 * Allows client to send a multipart body to the gateway.
	 * @param data			This is the body of the request.
	 * @param listener		This is a simple listener interface for network
	 * communication.  The errors are captured asynchronously and the listener
	 * is called with the DAPIResponse when available.
	 */
	public void call(SimpleMultipartEntity data, ResponseListener<DAPIResponse> listener) {
		// Only the URL goes in here. App id, social network id and credentials are not added, so
		// the entity must already carry whatever the gateway needs.
		DAPIRequest request = new DAPIRequest(mUrl, data, true, listener);
		addRequestToQueue(request);
	}

	/**
	 * Allows client to call a particular method at the gateway with an
	 * attached media file.
	 * 
	 * @param method			This is the name of the method to call on the API
	 * Gateway.
	 * @param parameters		The list of parameters for the method to call on the
	 * API Gateway.
	 * @param mediaPath			This is the path to the media file.
	 * @param mediaType			This is the type of the media file.
	 * @param listener			This is a simple listener interface for network
	 * communication.  The errors are captured asynchronously and the listener
	 * is called with the DAPIResponse when available.
	 * @throws Exception		This is the complex object surfacing any errors
	 * encountered during execution.
	 */
	public void call(String method, String parameters, String mediaPath, String mediaType, ResponseListener<DAPIResponse> listener) throws Exception {
		// Unlike call, this passes user and session without checking them, so empty values reach
		// the request as they are. This constructor takes user before session, the reverse of the
		// session branch in call.
		DAPIRequest request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, mUser, mSession, mediaPath, mediaType, true, listener);
		addRequestToQueue(request);
	}
	/**
	 * Allows client to place a request on the queue.
	 * 
	 * @param method        This is the name of the method to call on the API
	 * Gateway.
	 * @param parameters    The list of parameters for the method to call on the
	 * Gateway.
	 * @param listener      This is a simple listener interface for network
	 * communication.  The errors are captured asynchronously and the listener
	 * is called with the DAPIResponse when available.
	 * @throws Exception    This is the complex object surfacing any errors
	 * encountered during execution.
	 */
	public void queue(String method, String parameters, ResponseListener<DAPIResponse> listener) throws Exception {
		DAPIRequest request;
		if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mSession)) {
			// Same precedence as call, but every request passes false.
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, mSession, mUser, false, listener);
		}
		else if (TextUtils.isEmpty(mAppSecret)) {
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, false, listener);
		}
		else {
			request = new DAPIRequest(mUrl, method, parameters, mAppId, mSnid, mAppSecret, false, listener);
		}
		addRequestToQueue(request);
	}

	/**
	 * This is the session key used to create the request.
	 * 
	 * @param sessionKey  the sessionKey
	 */
	public void setSession(String sessionKey) {
		// Only requests built after this call see the new key. Requests already queued keep the
		// value they were built with.
		mSession = sessionKey;
	}

	/**
	 * This is the application id used to create the request.
	 * 
	 * @return  application id used to create the request.
	 */
	public String getAppId() {
		return mAppId;
	}

	/**
	 * This is the application secret used to create the request.
	 * 
	 * @return  application secret used to create the request.
	 */
	public String getAppSecret() {
		return mAppSecret;
	}
	/**
	 * Set the application id to change from the default application id.
	 * @param appId
	 */
	public void setAppId(String appId) {
	    mAppId = appId;
	}

	/**
     * Set the application secret used to create the request.
     * @param appSecret
     */
    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }
	
	/**
	 * This is the social network id used to create the request.
	 * 
	 * @param snid  Sets the social network id used in the call to 
	 *              the API
	 */
	public void setSocialNetworkId(String snid) {
		mSnid = snid;
	}

	/**
	 * This is the URL used to connect to the API.
	 * 
	 * @return  the URL used to connect to the API
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * This is the URL used to connect to the API.
	 * 
	 * @param url  the URL used to connect to the API
	 */
	public void setUrl(String url) {
		mUrl = url;
	}
	
}
