/*
 * Adapts a raw DAPIResponse callback into a typed MSCResponseListener. On a transport success it
 * logs the raw response, then checks the payload's own success flag: if set, the data goes through
 * the subclass's parse and the result reaches the listener; if not, the payload's message is
 * forwarded as an error. Transport errors go straight to the listener's onError, and subclasses
 * only supply parse.
 */
package com.meldelix.sdk.msc.feeds;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.util.Log;

import org.apache.http.Header;

/**
 * Simple wrapper class around the DAPI response handling, parsing the 
 * response coming back from DAPI into the child class's object type.
 *
 * @param <T> type of the parsed result
 */
public abstract class MSCDAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {
	
	private final String HANDLER_TAG;
	private final String mMethodName;
	private final MSCResponseListener<T> mListener;
	
	public MSCDAPIResponseHandler(String methodName, MSCResponseListener<T> listener) {
		
		mMethodName = methodName;		
		mListener = listener;
		// The method name is prefixed to a fixed suffix, so log lines from different calls can be
		// told apart.
		HANDLER_TAG = mMethodName + "MSCDAPIResponseHandler";
	}
	
	@Override
	public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
		Log.v(HANDLER_TAG, content.getResponse().toString());
		
		if( content.isSuccess() ) {
			T result;
			try {
				result = parse(content.getData());
			} catch (Throwable t) {
				Log.e(HANDLER_TAG, "Failed to parse result", t);
				mListener.onError(t.getMessage());
				return;
			}
			mListener.onSuccess(result);
		} else {
			mListener.onError(content.getMsg());
		}
	}
	
	public abstract T parse(String responseData) throws Exception;

	@Override
	public void onError(int errorCode, String errorMessage, DAPIResponse content) {
		if (content != null) {
			Log.v(HANDLER_TAG, content.getResponse().toString());
		}
		
		if (mListener != null) {
			mListener.onError(errorMessage);
		}
	}
}
