/*
 * Sends a GET through the shared BaseRequest machinery, with optional headers and URL parameters,
 * and passes the outcome to a ResponseListener along with the raw HttpEntity. The constructors
 * only configure the request. After execution, onPostExecute reads the error state and response
 * held by BaseRequest and picks exactly one listener callback.
 */
package com.meldelix.sdk.net.request.simple;

import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpGetRequest extends BaseRequest<HttpEntity> {
	private static final long serialVersionUID = 1895495333044456811L;

	public HttpGetRequest(String url, ResponseListener<HttpEntity> listener) {		
		super(url, Type.GET, true, null, listener);
	}
	
	public HttpGetRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
		super(url, Type.GET, true, null, listener);
		this.setHeaders(headers);
	}
	
	public HttpGetRequest(String url, Map<String, String> headers, Map<String, String> urlParams, ResponseListener<HttpEntity> listener) {
		super(url, Type.GET, true, urlParams, listener);
		this.setHeaders(headers);
	}
	
	@Override
	public void onPostExecute() {
		if (this.hasListener()) {
			if (this.hasErrors()) {
				this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (this.getResponse() != null) ? this.getResponse().getEntity() : null);
			} else {
				if (this.getResponse() != null) {
					this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), this.getResponse().getEntity());
				} else {
					// A run with no recorded error but also no response is still reported as a
					// failure, with SC_INTERNAL_CLIENT_ERROR and whatever error message is set.
					this.getListener().onError(SC_INTERNAL_CLIENT_ERROR, this.getErrorMessage(), null);
				}
			}
		}
	}
}
