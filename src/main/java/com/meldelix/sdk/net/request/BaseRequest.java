package com.meldelix.sdk.net.request;

import android.net.Uri;

import com.meldelix.sdk.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Base for queued HTTP requests. execute fills in the response or the error, and each subclass
 * delivers the result in onPostExecute.
 */
public abstract class BaseRequest<Response> implements Serializable {
	/**
	 * Possible task priorities
	 */
	public enum Priority {
		VeryLow,
		Low,
		Normal,
		High,
		VeryHigh
	}
	
	/**
	 * HTTP request method.
	 */
	public enum Type {
		GET,
		PUT,
		POST
	}
	
	private static final String LOG_TAG = "BaseRequest";
	
	/**
	 * Custom {@link #getErrorCode} code when HttpClient throws a
	 * {@link ClientProtocolException} or {@link IOException}.
	 */
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;
	
	/**
	 * UID for Serialization
	 */
	private static final long serialVersionUID = -4396740160093087524L;
	
	/**
	 * Whether or not to start executing immediately.
	 */
	private boolean mIsImmediate = true;
	
	/**
	 * The response to the server-bound request.
	 */
	private HttpResponse mResponse = null;
		
	/**
	 * If an error is encountered during the request, mErrorCode should be set to a
	 * non-zero value so that the error can be tracked.
	 */
	private int mErrorCode = 0;
	
	/**
	 * If an optional error message is to be associated with the {@code mErrorCode}
	 * set this variable.
	 */
	private String mErrorMessage;
	
	/**
	 * The URL associated with this request, may be null.
	 */
	private String mUrl;

	/**
	 * The task's execution priority.
	 */
	private Priority mPriority = Priority.Normal;

	/**
	 * Whether or not this request is cancelled.
	 */
	private boolean mIsCancelled = false;
	
	/**
	 * Request's type
	 * could be: get, put, post
	 */
	private Type mRequestType = null;
	
	/**
	 * Request headers
	 */
	private Map<String,String> mHeaders = new HashMap<String,String>(); 
	
	/**
	 * Request parameters for a get request
	 */
	private Map<String,String> mParams = new HashMap<String,String>();
	
	/**
	 * Request body for a post/put request
	 */
	private byte[] mHttpEntityBytes = null;
	
	/**
	 * Flag to denote if this request can only go out on wifi
	 */
	private boolean mIsWifiOnly = false;
	
	/**
	 * Response listener
	 */
	private ResponseListener<Response> mListener;
	
	/**
	 * -1 means no tracking id has been assigned.
	 */
	private long mTrackingId = -1;
	
	/**
	 * Pointer used by native code
	 */
	protected long mRequestPointer = 0;
	
	/**
	 * Constructor
	 */
	public BaseRequest(String url, Type type, boolean isImmediate, Map<String,String> params, ResponseListener<Response> listener) {
		mUrl = url;
		mRequestType = type;
		mIsImmediate = isImmediate;
		mListener = listener;
		if (params != null) {
			// A null map keeps the empty default. A given map is stored by reference, so later
			// changes by the caller show up in the query.
			mParams = params;
		}
	}
	
	/**
	 * Access request params
	 * @return map of parameters
	 */
	public Map<String,String> getParams() {
		return mParams;
	}
	
	public void setTrackingId(long trackingId) {
		mTrackingId = trackingId;
	}
	
	public long getTrackingId() {
		return mTrackingId;
	}
	
	/**
	 * Signal to the request to only be issued on available wifi network
	 */
	public void enableWifiOnly() {
		mIsWifiOnly = true;
	}
	/**
	 * disable wifi only request
	 */
	public void disableWifiOnly() {
		mIsWifiOnly = false;
	}
	/**
	 * @return boolean flag to denote wifi only request
	 */
	public boolean isWifiOnly() {
		return mIsWifiOnly;
	}
	
	/**
	 * @return Whether or not this request has been cancelled.
	 */
	public boolean isCancelled() {
		return mIsCancelled;
	}
	
	/**
	 * Set the task's priority.
	 * @param priority new priority
	 */
	public void setPriority(Priority priority) {
		this.mPriority = priority;
	}
	
	/**
	 * @return The task's priority.
	 */
	public Priority getPriority() {
		return mPriority;
	}
	
	/**
	 * Add a header to the request.  
	 * @param name The header name
	 * @param value The header value
	 */
	public void addHeader(String name, String value) {
		// Null names or values are dropped here instead of being stored.
		if (name != null && value != null) {
			mHeaders.put(name,value);
		} else {
			Log.w(LOG_TAG,"header name or value is null, ignored...");
		}
	}
	
	public String getHeaderValue(String name) {
		return mHeaders.get(name);
	}
	
	public void removeHeaderValue(String name) {
		mHeaders.remove(name);
	}
	
	protected void setHeaders(Map<String,String> headers) {
		mHeaders = headers;
	}
	
	/**
	 * Retrieve the resulting HTTP response object.
	 * @return Response object
	 */
	protected HttpResponse getResponse() {
		return mResponse;
	}
	
	/**
	 * @return true if the task encountered an error during execution.
	 */
	protected boolean hasErrors() {
		// Any non-zero code counts as an error, including SC_INTERNAL_CLIENT_ERROR and HTTP
		// statuses.
		return mErrorCode != 0;
	}
	
	/**
	 * @return the error code
	 */
	protected int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * @return the error message
	 */
	protected String getErrorMessage() {
		return mErrorMessage;
	}
	
	/**
	 * @return The callback that was passed in to the constructor.
	 */
	public ResponseListener<Response> getListener() {
		return mListener;
	}
	
	/**
	 * Sets {@code ResponseListener} for this request.
	 * @param listener life cycle callbacks
	 */
	public void setListener(ResponseListener<Response> listener) {
		mListener = listener;
	}
	
	/**
	 * @return Whether a callback is present for this request.
	 */
	protected boolean hasListener() {
		return mListener != null;
	}
	
	/**
	 * Set the body of a request
	 * only valid on POST and PUT requests
	 * @param body
	 */
	public void setBody(byte[] body) {
		mHttpEntityBytes = body;
	}
	
	/**
	 * @return HTTP Entity bytes
	 */
	public byte[] getBody() {
		return mHttpEntityBytes;
	}
	
	/**
	 * Override to modify request before it is sent off 
	 */
	public void onPreExecute(HttpRequestBase request) { 
		return;
	}
	
	/**
	 * Where prepared requests execute themselves.
	 * Override this method for further customization.
	 */
    public void execute(HttpClient client) {
		HttpRequestBase request = null;
		
		if (mUrl != null) {
			try {
				// Only GET sends mParams, as query parameters. PUT and POST ignore them. A null
				// type leaves the request null, and it is then reported as error 600.
				if (mRequestType == Type.GET) {
					if (mParams != null) {
						Uri uri = Uri.parse(mUrl);
						Uri.Builder builder = uri.buildUpon();
						Set<String> params = mParams.keySet();
						// Entries with a null key or a null value are skipped.
						for (String key : params) {
							if (key != null && mParams.get(key) != null) {
								builder.appendQueryParameter(key, mParams.get(key));
							}
						}
						try {
							request = new HttpGet(builder.build().toString());
						} catch (UnsupportedOperationException ex) {
							Log.e(LOG_TAG,"Operation unsupported in constructing GET: "+ex.getMessage());
						}
					} else {
						request = new HttpGet(mUrl);
					}
				} else if (mRequestType == Type.PUT) {
					request = new HttpPut(mUrl);
				} else if (mRequestType == Type.POST) {
					request = new HttpPost(mUrl);
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG,e.getMessage());
			}
		} else {
			Log.e(LOG_TAG,"Interface URL is invalid, request is null");
		}

		// A null client or request is recorded as error 600 instead of being thrown.
		if (client != null && request != null) {
			Set<String> headerKeys = mHeaders.keySet();
			for (String key : headerKeys) {
				if (key != null && mHeaders.get(key) != null) {
					request.addHeader(key, mHeaders.get(key));
				}
			}
			// Both HttpPut and HttpPost extend HttpEntityEnclosingRequestBase, which is what this
			// cast needs.
			if ((mRequestType == Type.POST || mRequestType == Type.PUT) && mHttpEntityBytes != null) {
				((HttpEntityEnclosingRequestBase)request).setEntity(new ByteArrayEntity(mHttpEntityBytes));
			}
			
			// This runs after the headers and body are set, so overrides can change or replace
			// them.
			onPreExecute(request);
					
			try {
				mResponse = client.execute(request);
				// A status outside 200 to 299 becomes the error code, with the status line as the
				// message. For example, a 404 sets mErrorCode to 404. An error already set, such
				// as one from onPreExecute, is kept. mResponse is kept either way.
				if (mResponse != null &&
						(mResponse.getStatusLine().getStatusCode() < HttpStatus.SC_OK || 
								mResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES)
						&& mErrorCode == 0) {
					setError(mResponse.getStatusLine().getStatusCode(), mResponse.getStatusLine().toString());
					Log.e(LOG_TAG,mResponse.getStatusLine().toString());
				}
			} catch (ClientProtocolException e) {
				setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
				Log.e(LOG_TAG,e.getMessage());
			} catch (IOException e) {
				setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
				Log.e(LOG_TAG,e.getMessage());
			}
		} else {
			String errorMessage = "Client and/or request object invalid";
			setError(SC_INTERNAL_CLIENT_ERROR, errorMessage);
			Log.e(LOG_TAG,errorMessage);
		}
    }
	
	/**
	 * Cancel the task and report the current error to the listener.
	 */
	public void cancel() {
		// This does not stop a running execute. It reports the current error, which is code 0 with
		// a null message if nothing has failed yet, and a null response.
		mIsCancelled = true;
		if (mListener != null) {
			mListener.onError(mErrorCode, mErrorMessage, null);
		}
	}
	
	/**
	 * Wrap up the execution with any post processing of the response.
	 */
	public abstract void onPostExecute();
	
	/**
	 * @return if this request is immediate or not
	 */
    public boolean isImmediate() {
        return mIsImmediate;
    }
    
    /**
     * Set this request as immediate
     * @param immediate
     */ 
    public void setIsImmediate(boolean immediate) {
        mIsImmediate = immediate;
    }
	
	
	/**
	 * Set an error status
	 * @param code an HTTP error code
	 */
	public void setError(int code, String message) {
		mErrorCode = code;
		mErrorMessage = message;
	}
	

}
