package com.meldelix.sdk.net.request;

import org.apache.http.Header;

/**
 * Callbacks of a request. The content may be null, e.g. when the request
 * failed before any response was read.
 *
 * @param <Response> the type of the response content
 */
public interface ResponseListener<Response> {
	public void onSuccess(int responseCode, Header[] responseHeaders, Response content);
	/**
	 * content holds whatever was read before the failure, if anything, so implementations must
	 * accept null.
	 */
	public void onError(int errorCode, String errorMessage, Response content);
}
