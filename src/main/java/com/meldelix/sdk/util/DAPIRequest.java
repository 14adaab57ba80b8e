/*
 * Holds one method name and its argument text and renders them as a JSON call object for a batched
 * request.
 */
package com.meldelix.sdk.util;

import org.json.JSONObject;

public class DAPIRequest {
	
	String mMethod;
	String mArgs;
	
	public String getMethod() {
		return mMethod;
	}

	public String getArgs() {
		return mArgs;
	}

	public DAPIRequest(String method, String args) {
		mMethod = method;
		mArgs = args;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"method\":").append(JSONObject.quote(mMethod));
		builder.append(",");
		// Args are appended unquoted, so they must already be valid JSON: method x with args [1]
		// gives {"method":"x","args":[1]}.
		builder.append("\"args\":").append(mArgs);
		builder.append("}");
		return builder.toString();
	}

}
