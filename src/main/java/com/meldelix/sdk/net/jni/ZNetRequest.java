/*
 * Request that wraps its outcome in a ZNetResponse for its listener. Each request is created as
 * immediate, with no params and no listener. onPostExecute copies the HTTP entity and the
 * streaming path into a ZNetResponse, then reports an error or a success.
 */
package com.meldelix.sdk.net.jni;

import com.meldelix.sdk.net.request.BaseRequest;

public class ZNetRequest extends BaseRequest<ZNetResponse>{

	private static final long serialVersionUID = -6663030712564563062L;
	
	private String mStreamingPath = null;
	
	public ZNetRequest(String url, Type type) {
		super(url, type, true, null, null);
	}
	
	@Deprecated
	public ZNetRequest(String url, String method) {
		super(url, getType(method), true, null, null);
	}
	
	@Deprecated
	private static Type getType(String method) {
		// Only "post", in any case, maps to POST; "put" or any other string becomes GET.
		return "Post".equalsIgnoreCase(method) ? Type.POST : Type.GET;
	}
	
	public void setStreamingPath(String path) {
		mStreamingPath = path;
	}
	
	@Override
	public void onPostExecute() {
		ZNetResponse response = new ZNetResponse();
		
		if (getResponse() != null) {
			response.setContent(getResponse().getEntity());
		}
		response.setStreamingPath(mStreamingPath);
		
		// Without a listener the response is built and then dropped.
		if (hasListener()) {
			if (hasErrors()) {
				getListener().onError(getErrorCode(), getErrorMessage(), response);
			} else if (getResponse() != null) {
				getListener().onSuccess(getResponse().getStatusLine().getStatusCode(),
						getResponse().getAllHeaders(), response);
			} else {
				// No error code but also no response: reported as SC_INTERNAL_CLIENT_ERROR with
				// whatever message is set, possibly null.
				getListener().onError(SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), response);
			}
		}
	}
	
	
	
}
