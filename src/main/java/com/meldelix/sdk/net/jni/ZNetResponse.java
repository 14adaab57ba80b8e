/*
 * Holder that pairs the HTTP entity of a finished request with the optional file path its body is
 * written to.
 */
package com.meldelix.sdk.net.jni;

import org.apache.http.HttpEntity;

public class ZNetResponse {
	
	private HttpEntity mContent = null;
	
	private String mStreamingPath = null;
	  
	public void setContent(HttpEntity content) {
		mContent = content;
	}
	
	public HttpEntity getContent() {
		return mContent;
	}
	
	public void setStreamingPath(String streamingPath) {
		mStreamingPath = streamingPath;
	}
	
	public String getStreamingPath() {
		return mStreamingPath;
	}
}
