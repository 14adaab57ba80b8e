/*
 * Sends a POST through BaseRequest, with optional headers and a body given as bytes or as an
 * HttpEntity, and passes the response HttpEntity to a ResponseListener. An entity body is buffered
 * into bytes at construction, and no constructor passes URL parameters. After execution,
 * onPostExecute chooses between onError and onSuccess based on the error state BaseRequest keeps.
 */
package com.meldelix.sdk.net.request.simple;

import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpPostRequest extends BaseRequest<HttpEntity> {
	private static final String LOG_TAG = "HttpPostRequest";
	private static final long serialVersionUID = -1036769848279526723L;

	public HttpPostRequest(String url, ResponseListener<HttpEntity> listener) {
		super(url, Type.POST, true, null, listener);
	}
	
	public HttpPostRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
		super(url, Type.POST, true, null, listener);
		this.setHeaders(headers);
	}
	
	public HttpPostRequest(String url, HttpEntity body, ResponseListener<HttpEntity> listener) {
		super(url, Type.POST, true, null, listener);
		
		try {
			// EntityUtils.toByteArray reads the entity's content to its end. If that read fails,
			// the exception is only logged and setBody is never called, so the request goes ahead
			// without this body.
			this.setBody(EntityUtils.toByteArray(body));
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
		}
	}
	
	public HttpPostRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
		super(url, Type.POST, true, null, listener);
		this.setHeaders(headers);
		
		try {
			this.setBody(EntityUtils.toByteArray(body));
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
		}
	}
	
	public HttpPostRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
		super(url, Type.POST, true, null, listener);
		
		this.setHeaders(headers);
		this.setBody(body);
	}
	
	@Override
	public void onPostExecute() {
		if (this.hasListener()) {
			if (this.hasErrors()) {
				// When a response exists, its entity is handed to onError, so the listener can
				// still read a server's error body.
				this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (this.getResponse() != null) ? this.getResponse().getEntity() : null);
			} else {
				this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), this.getResponse().getEntity());
			}
		}
	}
}
