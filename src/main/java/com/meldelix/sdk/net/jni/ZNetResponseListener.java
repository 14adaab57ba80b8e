/*
 * Stores a request's outcome (status code, message, body and headers) and reports completion to
 * native code. onSuccess and onError fill the fields, reading the entity into memory or into the
 * file at the streaming path. They then post notifyComplete to the main thread. The getters expose
 * the stored results afterwards. mResponsePointer is the handle passed to native code.
 */
package com.meldelix.sdk.net.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * {@link ResponseListener} that stores the response and reports completion to native code
 *
 */
public class ZNetResponseListener implements ResponseListener<ZNetResponse> {

	private static final String LOG_TAG = "ZDKZNetResponseListener";
	
	/**
	 * -1 until onSuccess or onError stores a code.
	 */
	private int mCode = -1;
	private String mMessage = "";
	private byte[] mResponse = null;
	private Map<String,String> mResponseHeaders = new HashMap<String,String>();
	private String mResponsePath = null;
	private long mResponsePointer = 0;
	/**
	 * Set by readResponse on an IllegalStateException or IOException and never cleared, so once it
	 * is true it stays true for this instance.
	 */
	private boolean mReadFailed = false;

	private native void notifyComplete(long responsePointer, boolean success, long contentLength);
	
	private Handler mMainThreadHandler;
	
	public ZNetResponseListener(Context context) {
		// Handler on the main looper, so notifyComplete runs on the main thread whichever thread
		// delivers the callback.
		mMainThreadHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * @return the mCode
	 */
	public int getResponseCode() {
		return mCode;
	}

	/**
	 * @return the mMessage
	 */
	public String getResponseMessage() {
		return mMessage;
	}

	/**
	 * Contains downloaded data in a byte buffer
	 * @return the mResponse
	 */
	public byte[] getResponseBody() {
		return mResponse;
	}

	/**
	 * @return number of headers
	 */
	public int getResponseHeaderCount() {
		return mResponseHeaders.size();
	}
	
	/**
	 * @return keys in response header
	 */
	public Object[] getResponseHeaderKeys() {
		// Keys come back as Object[] in the HashMap's iteration order, which is unspecified.
		return mResponseHeaders.keySet().toArray();
	}
	
	public String getResponseHeader(String key) {
		// A null key gives null without querying the map.
		return key == null ? null : mResponseHeaders.get(key);
	}
	
	public String getResponsePath() {
		return mResponsePath;
	}
	
	@Override
	public void onSuccess(int code, Header[] headers, ZNetResponse response) {
		mCode = code;
		// Must be stored before readResponse, which checks mResponsePath to choose between writing
		// a file and buffering in memory.
		mResponsePath = response.getStreamingPath();

		mResponse = readResponse(response.getContent());
		// Headers with the same name overwrite each other, so the last one wins.
		for (Header header : headers) {
			mResponseHeaders.put(header.getName(), header.getValue());
		}
		
		// When the body goes to a file, readResponse returns null, so the reported length is 0
		// even for a non-empty download.
		final int length = mResponse!=null?mResponse.length:0;
		
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Success is reported as false if reading the body failed, even when the HTTP
				// status was successful.
				notifyComplete(mResponsePointer, !mReadFailed, length);
			}
		});

	}

	@Override
	public void onError(int code, String message, ZNetResponse response) {
		mCode = code;
		mMessage = message;
		// BaseRequest.cancel passes a null response, so the entity lookup is guarded.
		mResponse = readResponse(response != null ? response.getContent() : null); 	
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// An error always reports failure with length 0, whatever body was read.
				notifyComplete(mResponsePointer, false, 0);
			}
		});
	}

	/**
	 * Returns the body bytes when buffering in memory. Returns null when the entity or its stream
	 * is null, when writing to mResponsePath, or when reading fails.
	 */
	private byte[] readResponse(HttpEntity entity) {
		byte[] response = null;
		InputStream is = null;
		OutputStream os = null;
		if (entity != null) {
			try {
				is = entity.getContent();
				if (is != null) {
					boolean stream = false; 
					if (mResponsePath != null) {
						File parent = new File(mResponsePath).getParentFile();
						if (parent != null && !parent.exists()) {
							// Missing parent directories are created before the FileOutputStream
							// opens the path.
							parent.mkdirs();
						}
						os = new BufferedOutputStream(new FileOutputStream(mResponsePath));
						stream = true;
					} else {
						os = new ByteArrayOutputStream();
						stream = false;
					}
					// Copies in 1 KB chunks; a 2500-byte body takes reads of 1024, 1024 and 452
					// bytes.
					byte[] buff = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = is.read(buff)) != -1) {
						os.write(buff, 0, bytesRead);
					}
					if (!stream) {
						// The cast holds because stream is false only when os is a
						// ByteArrayOutputStream.
						response = ((ByteArrayOutputStream)os).toByteArray();
					}
				}
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "Illegal state: " + e.toString());
				mReadFailed = true;
			} catch (IOException e) {
				Log.e(LOG_TAG, "IO exception: " + e.toString());
				mReadFailed = true;
			} finally {
				// Streams are closed and the entity is consumed even after a read failure. Errors
				// here are only logged and do not set mReadFailed.
				try {
					if (os != null)
						os.close();
					if (is != null) 
						is.close();
					entity.consumeContent();
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Illegal state: " + e.toString());
				} catch (IOException e) {
					Log.e(LOG_TAG, "IO exception: " + e.toString());
				} 
			}
		}
		return response;
	}
	
	
	
}
