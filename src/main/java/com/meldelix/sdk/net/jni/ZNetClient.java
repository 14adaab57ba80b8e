/*
 * Hands the outgoing request queue to native code just before dispatch and lets it replace the
 * queue. preQueueDispatch passes the queue's elements and size to notifyQueueIsReady. A non-null
 * result becomes the new queue and the original list is emptied. A null result keeps the original
 * queue as it was.
 */
package com.meldelix.sdk.net.jni;

import android.content.Context;

import com.meldelix.sdk.net.BaseClient;
import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for {@link com.meldelix.sdk.net.BaseClient} class that lets native code modify the request queue
 *
 */
public class ZNetClient extends BaseClient {

	private static final String LOG_TAG = "ZNetClient";
	
	@SuppressWarnings("rawtypes")
	private native Object[] notifyQueueIsReady(long requestQueuePointer, Object[] objs, int count);
	
	private long mClientPointer = 0;
	
	public ZNetClient(Context context) {
		super(context);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
		
		// The cast requires native code to return an array whose runtime type is BaseRequest[] or
		// a subtype of it.
		BaseRequest[] arrBaseReq = (BaseRequest[]) notifyQueueIsReady(mClientPointer, queue.toArray(), queue.size());
		if (arrBaseReq != null) {
			Log.i(LOG_TAG, "on preQueueDispatch, modified queue found");
			List<BaseRequest<?>> modifiedQueue = new ArrayList<BaseRequest<?>>();
			for (BaseRequest<?> req : arrBaseReq) {
				modifiedQueue.add(req);
			}
			// The caller's list is emptied so only the returned list holds requests; if native
			// code turns a queue of three into two, queue ends empty and a two-element list is
			// returned.
			queue.clear();
			return modifiedQueue;
		} else {
			Log.w(LOG_TAG, "modified queue is null, using default");
			// The same list instance is returned, unchanged.
			return queue;
		}
		
	}
	
}
