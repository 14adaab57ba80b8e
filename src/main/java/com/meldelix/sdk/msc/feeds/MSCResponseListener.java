package com.meldelix.sdk.msc.feeds;

/**
 * Callback to notify the caller of when an operation executed against
 * DAPI completes, either successfully or not.
 *
 * @param <T> type of the result
 */
public interface MSCResponseListener<T> {
	
	/**
	 * result may be null when the service body is empty or "null".
	 */
	public void onSuccess(T result);
	
	/**
	 * errorMessage may be null.
	 */
	public void onError(String errorMessage);
}
