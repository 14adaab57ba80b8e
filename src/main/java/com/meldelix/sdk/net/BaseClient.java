package com.meldelix.sdk.net;

import android.content.Context;

import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The BaseClient serves as a central point for execution and management
 * of requests as well as configuring clients to meet the connection and
 * network specific needs of their parent. All requests must inherit
 * from BaseRequest.
 * 
 * <h1>Key Responsibilities</h1> <br />
 * <ul>
 * <li>Provides an interface to execute BaseRequest objects by passing it off to
 * the shared connection manager</li>
 * <li>Defines and manages configuration for the client (such as headers,
 * base url, queue size and the wifi only flag)</li>
 * <li>Flushes its queued requests whenever the connection manager notifies
 * its observers</li>
 * </ul>
 */
public class BaseClient implements Observer, ClientDispatchHandler {
  
  private String mBaseUrl;
  private int mQueueSize = 10;
  /**
   * Every client shares the singleton manager, so its database, burst timer and thread pools are
   * common to all clients.
   */
  private ConnectionManager mConnectionManager = ConnectionManager.INSTANCE;
  private Map<String, String> mHeaders;
  private boolean mIsWifiOnly = false;
  private String mClientName;
  private static final String LOG_TAG = "BaseClient";
  
  /**
   * Creates a new client instance with a given client name.
   * This instance should be stored for the lifetime of the client
   * that owns it, as it provides the identifier that the connection manager
   * uses to route request results.
   * @param context the context used for any local resource needs. You may use
   *                your activity for this parameter, or the applications context.
   * @param name the name of the client, this name is used to route request results
   *             back to the appropriate client and distinguish requests in the queue.
   *             If null, the class name of the client is used.
   */
  public BaseClient(Context context, String name) {
    mHeaders = new HashMap<String, String>();
    
    // With a null context the client neither initializes the manager nor registers as an observer,
    // so it never flushes on bursts.
    if (context != null) {
      mConnectionManager.init(context.getApplicationContext());
      mConnectionManager.addObserver(this);
    }
    
    if (name != null) {
      mClientName = name;
    } else {
      // The default name is the runtime class name, so two unnamed instances of one class share a
      // name and therefore share their stored requests and counts.
      mClientName = this.getClass().getName();
    }
  }
  
  /**
   * Creates a new client instance named after its class. The name may be
   * changed using setClientName().
   * @param context the context used for any local resource needs. You may use
   *                your activity for this parameter, or the applications context
   */
  public BaseClient(Context context) {
    this(context, null);
  }
  
  public void addHeader(String key, String value) {
    // A null key or value is dropped, never stored, so getHeaderValue returns null for it.
    if (key != null && value != null) {
      this.mHeaders.put(key, value);
    } else {
      Log.w(LOG_TAG, "header name or value is null, ignored...");
    }
  }
  
  public String getHeaderValue(String key) {
    return mHeaders.get(key);
  }
  
  public Object[] getHeaderKeys() {
    return mHeaders.keySet().toArray();
  }
  
  public int getHeaderCount() {
    return mHeaders.size();
  }
  
  public void setBaseUrl(String baseUrl) {
    mBaseUrl = baseUrl;
  }
  
  public String getBaseUrl() {
    return mBaseUrl;
  }
  
  public void enableWifiOnly() {
    mIsWifiOnly = true;
  }
  
  public void disableWifiOnly() {
    mIsWifiOnly = false;
  }
  
  public boolean isWifiOnly() {
    return mIsWifiOnly;
  }
  
  public synchronized int getQueueSize() {
    return mQueueSize;
  }
  
  /**
   * Hands a request to the connection manager. Immediate requests are executed
   * right away, non-immediate requests are persisted and executed with the
   * next flush of the client queue.
   * 
   * @param request
   *            the request to execute
   */
  public synchronized void addRequestToQueue(BaseRequest<?> request) {
    // Returns quickly for non-immediate requests, because persistence is posted to the manager's
    // background thread.
    this.mConnectionManager.executeRequest(request, this);
  }
  
  public synchronized void setQueueSize(int queueSz) {
    mQueueSize = queueSz;
  }
  
  /**
   * Returns the total number of requests in the database for the client.
   * Will return 0 if the connection manager database is not initialized.
   *
   * @return the total number of requests in the database.
   */
  public int getRequestCount() {
    return this.mConnectionManager.getRequestCount(this.mClientName);
  }
  
  /*
   * Overriding the ClientDispatchHandler methods, allows the client to modify
   * the queue before it is executed. Ex: can remove duplicate requests or
   * consolidate them in some way
   */
  public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
    // Returning null or an empty list means nothing is sent for this run and the manager restarts
    // its burst timer.
    return queue;
  }
  
  public String getClientName() {
    return mClientName;
  }
  
  /**
   * Sets the client name of the client for request tracking and result routing.
   * Null names are ignored.
   * 
   * @param clientName
   *            name of the client sending requests
   */
  public void setClientName(String clientName) {
    // Rows already stored keep the old name, so this client no longer counts or flushes them after
    // a rename.
    if (clientName != null) {
      mClientName = clientName;
    }
  }
  
  /*
   * Implementing the Observer interface
   */
  
  public synchronized void update(Observable o, Object arg) {
    // Only notifications from the manager trigger a flush; it runs synchronously on the notifying
    // thread (a burst timer or the background handler thread).
    if ((o instanceof ConnectionManager)) {
      flush();
      Log.i(LOG_TAG, "responding to observable update");
    }
  }
  
  public void flush() {
    // The wifi buffer cutoff is measured back from the current time, and at most mQueueSize rows
    // are read per flush.
    this.mConnectionManager.executeRequestQueue(this, mQueueSize, mIsWifiOnly, System.currentTimeMillis());
  }
}
