package com.meldelix.sdk.msc.feeds;

/**
 * Constant keys used internally for using DAPI with MSC.
 * 
 *
 */
public class MSCKeys {
	
	/**
	 * Default server used by the init overload that takes no URL.
	 */
	public static final String URL_PROD = "http://api.feeds-service.example/";
	/**
	 * The only social network id formatDAPISession builds a session for.
	 */
	public static final String SOCIAL_NETWORK_ID_FB = "1";
	public static final String URL_STAGING = "http://api.staging.feeds-service.example/";
	public static final String URL_MSC_FEEDS = "http://feeds-server.feeds-service.example/";
}
