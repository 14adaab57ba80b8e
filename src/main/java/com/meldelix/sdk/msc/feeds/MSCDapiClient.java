package com.meldelix.sdk.msc.feeds;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.requests.AddFeedAttachmentRequest;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;
import com.meldelix.sdk.msc.feeds.requests.MSCMultipartRequest;
import com.meldelix.sdk.msc.feeds.requests.MSCRequest;
import com.meldelix.sdk.msc.feeds.requests.PublishFeedRequest;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.util.Log;

/**
 * Singleton DAPI client that all clients of these MSC feeds APIs should
 * use to interact with DAPI. This class is the central point of all
 * operations with MSC.
 *
 */
public enum MSCDapiClient {
	
	/**
	 * Single enum constant, so there is one shared client per process; calling init again replaces
	 * the client and session for every later call.
	 */
	INSTANCE;
	
	private static final String TAG = MSCDapiClient.class.getSimpleName();
	
	private DAPIClient mDAPIClient = null;
	private boolean mDapiIsInitialized = false;
	
	/**
	 * Initializes DAPI for MSC feeds.
	 *
	 * @param context android application context
	 * @param applicationId Application identifier string
	 * @param zid Zid of the target user
	 * @param socialNetworkId id of your social network, such as 1 for facebook
	 * @param socialNetworkUserId user id on the social network (ex Facebook UID)
	 * @param sessionToken social network access token (ex Facebook access token)
	 */
	public void init(Context context, String applicationId, String zid, String socialNetworkId, String socialNetworkUserId, String sessionToken) {
		
		// zid and socialNetworkUserId are not checked and may be empty or null.
		if( TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(socialNetworkId) || TextUtils.isEmpty(sessionToken) ) {
			throw new IllegalArgumentException("Application ID, social network ID or session token cannot be empty");
		}
		
		// This overload always targets MSCKeys.URL_PROD; use the other one to pick a server.
		mDAPIClient = new DAPIClient(context, MSCKeys.URL_PROD, applicationId, zid, socialNetworkId);		
		// For any social network id other than the Facebook one, the session is set to the empty
		// string.
		mDAPIClient.setSession(formatDAPISession(socialNetworkId, socialNetworkUserId, sessionToken));
		// Set last, so a failed argument check leaves any earlier client in place.
		mDapiIsInitialized = true;
	}
	
	/**
	 * Initializes DAPI for MSC feeds while allowing you to override the DAPI
	 * server to hit.
	 * 
	 * @param context android application context
	 * @param url for the DAPI server to hit
	 * @param applicationId Application identifier string
	 * @param zid Zid of the target user
	 * @param socialNetworkId id of your social network, such as 1 for facebook
	 * @param socialNetworkUserId user id on the social network (ex Facebook UID)
	 * @param sessionToken social network access token (ex Facebook access token)
	 */
	public void init(Context context, String url, String applicationId, String zid, String socialNetworkId, String socialNetworkUserId, String sessionToken) {
		
		if( TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(socialNetworkId) || TextUtils.isEmpty(sessionToken) ) {
			throw new IllegalArgumentException("Application ID, social network ID or session token cannot be empty");
		}
		
		mDAPIClient = new DAPIClient(context, url, applicationId, zid, socialNetworkId);		
		mDAPIClient.setSession(formatDAPISession(socialNetworkId, socialNetworkUserId, sessionToken));
		mDapiIsInitialized = true;
	}
		
	/**
	 * Simple centralized point for all DAPI method calls to go through.
	 * 
	 * @param fr the request to execute
	 * @param listener the callback object to call when the operation completes
	 */
	private <E, T extends MSCRequest<E>> void executeDapiCall(final T fr, final MSCResponseListener<E> listener) {
		
		// Both checks throw to the caller; they are not reported through the listener.
		if( !mDapiIsInitialized ) {
			throw new IllegalStateException("DAPI client must be initialized");
		}
		
		if( fr == null || listener == null ) {
			throw new IllegalArgumentException("Feed request and response listener cannot be null");
		}
		
		// Exceptions raised while starting the call go to the listener's onError and are logged;
		// failures after that arrive through the response handler.
		try {
						
			// The SGS method name is both the remote method and the prefix of the handler's log
			// tag.
			mDAPIClient.call(fr.getSgsMethod(), fr.toJsonString(), new MSCDAPIResponseHandler<E>(fr.getSgsMethod(), listener) {
				
				@Override
				public E parse(String responseData) throws Exception {
					E obj = null;
					// A missing body or the literal text "null" yields a null result, which is
					// still delivered through onSuccess rather than onError.
					if( !"null".equals(responseData) && responseData != null ) {
						obj = fr.parseResponse(responseData);
					}
					
					return obj;
				}
			});
			
		} catch (Exception e) {
			listener.onError("Unable to execute dapi call: " + e);
			Log.e(TAG, "Unable to execute dapi call", e);
		} 
	}
		
	/**
	 * Simple centralized point for all multipart DAPI method calls to go through.
	 * 
	 * @param fr the request to execute
	 * @param listener the callback object to call when the operation completes
	 */
	private <E, T extends MSCMultipartRequest<E>> void executeMultipartDapiCall(final T fr, final MSCResponseListener<E> listener) {
		
		if( !mDapiIsInitialized ) {
			throw new IllegalStateException("DAPI client must be initialized");
		}
		
		if( fr == null || listener == null ) {
			throw new IllegalArgumentException("Feed request and response listener cannot be null");
		}
		
		// Same rules as executeDapiCall, but the media path and type are sent along with the JSON
		// body.
		try {
			mDAPIClient.call(fr.getSgsMethod(), fr.toJsonString(), fr.getMediaPath(), fr.getMediaType(), new MSCDAPIResponseHandler<E>(fr.getSgsMethod(), listener) {
							
				@Override
				public E parse(String responseData) throws Exception {
					E obj = null;
					if( !"null".equals(responseData) && responseData != null ) {
						obj = fr.parseResponse(responseData);
					}
					
					return obj;
				}		
			});
			
		} catch (Exception e) {
			listener.onError("Unable to execute multipart dapi call: " + e);
			Log.e(TAG, "Unable to execute multipart dapi call", e);
		} 
	}
	
	/**
	 * Gets the feed for the given person.
	 * 
	 * @param fr the get feed request
	 * @param listener callback when getting the feed completes
	 */
    public void getFeed(final GetFeedRequest fr, final MSCResponseListener<GetFeedResponse> listener) {
    	
		executeDapiCall(fr, listener);
	}
    
	/**
	 * Publishes a feed onto the social graph.
	 * 
	 * @param fr the publish feed request
	 * @param listener callback when publishing the feed completes
	 */
    public void publishFeed(final PublishFeedRequest fr, final MSCResponseListener<String> listener) {
    	
    	executeDapiCall(fr, listener);
	}
   
	/**
	 * Adds a feed attachment onto the social graph.
	 * 
	 * @param fr the add attachment request
	 * @param listener callback when attaching to the feed completes
	 */    
	public void addFeedAttachment(AddFeedAttachmentRequest fr, final MSCResponseListener<String> listener) {
		
		executeMultipartDapiCall(fr, listener);
	}
		
    /**
     * Formats the DAPI session based on the social network. Currently only supports
     * Facebook.
     * 
     * @param socialNetworkId the social network id to format by, ex "1" for FB
     * @param socialNetworkUserId the user id for the user on the social network
     * @param socialNetworkAccessToken the access token for the user on the social network.
     * @return String containing the formatted representation for DAPI. Empty string
     *  if an unsupported social network id is specified.
     */
    private String formatDAPISession(String socialNetworkId, String socialNetworkUserId, String socialNetworkAccessToken) {
		
    	String dapiSession = "";
    	
    	// Only the Facebook id produces a session. Example: user "42" and token "abc" give
    	// {"user_id":"42","access_token":"abc","oauth":true}.
    	if( MSCKeys.SOCIAL_NETWORK_ID_FB.equals(socialNetworkId) ) {
    		dapiSession = String.format("{\"user_id\":\"%s\",\"access_token\":\"%s\",\"oauth\":true}", socialNetworkUserId, socialNetworkAccessToken);
    	}    	
    	
    	return dapiSession;
    }
}
