/*
 * Callbacks that a ConnectionManager task calls on its pool thread with either the response or an
 * exception.
 */
package com.meldelix.sdk.util;

import java.io.InputStream;

import org.apache.http.HttpMessage;

public interface ConnectionListener
{
	void onConnection(int statusCode, InputStream inputStream, HttpMessage response);
	void onConnectionException(Exception e);

}
