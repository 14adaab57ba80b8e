package com.meldelix.sdk.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.net.dao.DaoMaster;
import com.meldelix.sdk.net.dao.DaoSession;
import com.meldelix.sdk.net.dao.Request;
import com.meldelix.sdk.net.dao.RequestDao;
import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * ConnectionManager is a singleton that executes RequestTasks and manages a
 * threaded Database Write to the SQLite DAO for requests flagged as non-immediate.
 * This class creates thread pools with a fixed thread count for immediate and
 * non-immediate requests. 
 *
 */
public class ConnectionManager extends Observable {

  private static final int IMMEDIATE_POOL_SIZE          = 2;
  private static final int NON_IMMEDIATE_POOL_SIZE      = 3;
  private static final String LOG_TAG                   = "ConnectionManager";
  private static final String DB_THREAD_NAME            = "znet_thread";
  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86400000.
   */
  private static final long WIFI_BUFFER_MODIFIER        = 86400000; // 1 day
  private static long sBurstInterval                    = 120000; // 2 minutes
  private static int CONNECTION_TIMEOUT                 = 10000;
  private static int SOCKET_TIMEOUT                     = 30000;
  private static int sWifiOnlyBuffer                    = 1;
 
  /**
   * Created at class load, so the burst timer starts before init(); bursts before init reach
   * flushes that return early.
   */
  public static final ConnectionManager INSTANCE = new ConnectionManager();
  
  private ExecutorService mImmediateExecutor;
  private ExecutorService mNonImmediateExecutor;
  private Context mContext;
  private Timer mBurstTimer;
  private Handler mBackgroundHandler;
  private RequestQueue<RequestTask> mQueue = new RequestQueue<RequestTask>();
  // ids of stored requests being sent, so that clients flushing at once send each only once
  private final Set<Long> mSending = ConcurrentHashMap.newKeySet();
 
  private ConnectionManager() {
    restartBurstTimer();
    mImmediateExecutor = Executors.newFixedThreadPool(IMMEDIATE_POOL_SIZE);
    mNonImmediateExecutor = Executors.newFixedThreadPool(NON_IMMEDIATE_POOL_SIZE);
    
    // One looper thread runs database writes and piggy-back bursts one at a time, in the order
    // they were posted.
    HandlerThread backgroundThread = new HandlerThread(DB_THREAD_NAME);
    backgroundThread.start();
    mBackgroundHandler = new Handler(backgroundThread.getLooper());
  }
 
  /**
   * Initializes the connection manager for application use. It is recommended
   * that you call this during your Activity onCreate() method and pass 'this'.
   * 
   * @param context used for network connectivity status and init of DBHelper
   */
  public synchronized void init(Context context) {
    
    if (context != null) {
      // Only the first successful init takes effect; later contexts are ignored. If the database
      // fails to open, the next call tries again.
      if (!DBHelper.INSTANCE.isInitialized()) {
        mContext = context.getApplicationContext();
        DBHelper.INSTANCE.init(this.mContext);
      }
    }
  }
  
  /**
   * Sets the wifi buffer time in absolute days. Each unit adds an additional
   * 24 hours of wifi data to be considered on an executeRequestQueue 
   * call that has a non-wifi wifiOnly flag on the queue. The default 
   * setting is 1 day.
   * 
   * @param buffer amount of days to apply to the wifi buffer, must be > 0
   */
  public void setWifiOnlyBuffer(int buffer) {
    // Zero or a negative value would move the cutoff to now or later, so it is refused and the old
    // value kept.
    if (buffer > 0) {
      sWifiOnlyBuffer = buffer;
    } else {
      Log.w(LOG_TAG, "Unable to alter wifi buffer, supplied value is 0 or less");
    }
  }
 
  /**
   * Construct an HTTP client for requests with the configured timeouts and
   * http/https schemes.
   * 
   * @return a new thread safe HTTP client
   */
  private HttpClient buildClient() {
 
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
    HttpProtocolParams.setUseExpectContinue(params, false);
    HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
 
    SchemeRegistry reg = new SchemeRegistry();
    reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    reg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    
    // A new connection manager is built for every request execution, so connections are never
    // reused across requests.
    ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, reg);
 
    return new DefaultHttpClient(mgr, params);
  }
 
  private boolean hasActiveNetwork() {
    // A network counts as active whenever the connectivity service returns any info; its
    // connection state is not checked.
    return (getNetworkInfo() == null) ? false : true;
  }

  /**
   * Returns the network info from the connectivity service. A null value
   * indicates that the network is unavailable or the current context is invalid.
   * 
   * @return the active network info
   */
  private NetworkInfo getNetworkInfo() {
    
    NetworkInfo info = null;
    
    if (this.mContext == null) {
      Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
      return null;
    }
    
    ConnectivityManager connectivityManager = 
        (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
 
    info = connectivityManager.getActiveNetworkInfo();
    
    return info;
  }
  
  /**
   * Executes the request using the dispatch handler provided by initiator. If
   * the request is flagged as immediate, a piggy back burst of requests will
   * be sent from the DB used for non-immediate caching. If the request is
   * flagged as non-immediate, the request will be cached on disk for execution
   * from the next initiator.executeRequestQueue(...) burst.
   * 
   * @param request the request to execute
   * @param initiator the dispatcher to be used and that initiated the request
   */
  public void executeRequest(final BaseRequest<?> request, final ClientDispatchHandler initiator) {
    
    // Cancelled requests are neither sent nor stored.
    if (request.isCancelled()) {
      return;
    }
    
    // execute request based on priority, persist if non-immediate
    if (request.isImmediate()) {
      // Without a network an immediate request fails at once and is not persisted for a later
      // retry.
      if (hasActiveNetwork()) {
        // notify observers for a piggy back burst on the background thread
        mBackgroundHandler.post(new Runnable() {
          public void run() {
            sendPiggyBackBurst(initiator);
          }
        });
        
        mImmediateExecutor.execute(new RequestTask(request));
      } else {
        request.setError(600, "No active network");
        request.cancel();
      }
    } else {
      // handle db persistence for non-immediate requests
      if (DBHelper.INSTANCE.isInitialized()) {
        
        // persist the request on the background thread without its listener
        mBackgroundHandler.post(new Runnable() {
          public void run() {
            // This clears the listener on the caller's own request object; the stored copy is
            // serialized without one.
            request.setListener(null);
            ObjectOutputStream objectStream = null;
            
            try {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              objectStream = new ObjectOutputStream(baos);
              objectStream.writeObject(request);
              
              // Generate and insert interaction into the database
              DBHelper.INSTANCE.getRequestDao().insert(
                  // Object saved into db is NOT the same as object added to dispatcher queue
                  new Request(null, // Id used in the database
                              initiator.getClientName(), // Client that queued the request
                              baos.toByteArray(), // Data for serialized version of request
                              request.getPriority().ordinal(), // Priority based on enum
                              request.isWifiOnly(), // is wifi only
                              System.currentTimeMillis()));
              
            } catch (IOException e) {
              // If serialization fails nothing is inserted, so the request is lost with only this
              // log entry.
              Log.e(LOG_TAG, "IO Exception writing object to stream: " + e.toString());
            } finally {
              if (objectStream != null) {
                try {
                  objectStream.close();
                } catch (IOException e) {
                  Log.e(LOG_TAG, "IO Exception closing object stream: " + e.getMessage());
                }
              }
            }
          }
        });
      } else {
        Log.e(LOG_TAG, "Unable to persist non-immediate request, connection manager requires init()");
      }
    }
  }
  
  private synchronized void sendPiggyBackBurst(ClientDispatchHandler initiator) {
    // A null timer means a burst or queue run already happened since the last restart, so
    // observers are notified at most once until the timer is restarted.
    if (mBurstTimer != null) {
      notifyStateChange();
      Log.i(LOG_TAG, "Notifying observers of piggy-back burst from: " + initiator.getClientName());
    }
    
    cancelBurstTimer();
  }
 
  /**
   * Observable ignores notifyObservers unless setChanged was called first; observers run on the
   * calling thread.
   */
  private synchronized void notifyStateChange() {
      // allows observers to know that the manager has requests pending
      setChanged();
      notifyObservers();
  }
  
  public int getRequestCount(String clientName) {
    // Returns 0 before init or for a null name, rather than failing.
    if (DBHelper.INSTANCE.isInitialized() && clientName != null) {
      return DBHelper.INSTANCE.getRequestDao().queryBuilder()
        .where(RequestDao.Properties.ClientId.eq(clientName))
        .list().size();
    }
    
    return 0;
  }
  
  /**
   * Executes a list of requests based on the priority of the list items and the wifi only flag.
   * If wifiOnlyFlag is true and the device is not on wifi, only requests that are not
   * flagged wifi only, or that are older than the wifi buffer (WIFI_BUFFER), will be executed.
   * Otherwise all requests within the client queue will be executed. Data and execution settings
   * are pulled from the ConnectionManager requests table.
   * 
   * @param maxDequeueSize maximum number of items to pull from the DB of the current client
   * @param wifiOnlyFlag only execute wifi flagged requests if the device is on wifi
   * @param currentTime time to base WIFI_ONLY buffer on 
   * @param client the dispatch handler used to initiate the queue run
   */
  public void executeRequestQueue(ClientDispatchHandler client,
      int maxDequeueSize, boolean wifiOnlyFlag, long currentTime) {
    
    if (!hasActiveNetwork() || !DBHelper.INSTANCE.isInitialized()) {
      Log.w(LOG_TAG,
          "No active network, or connection manager requires init() in order process client queues");
      return;
    }
    
    // stop the burst timer while the queue is executed
    cancelBurstTimer();
    List<BaseRequest<?>> requestQueue = new ArrayList<BaseRequest<?>>();
    List<Request> results;
    RequestDao dao = DBHelper.INSTANCE.getRequestDao();
    
    Log.i(LOG_TAG, "execute requests for client: " + client.getClientName() 
        + ", wifiOnlyFlag: " + wifiOnlyFlag);
    
    // getNetworkInfo is non-null here because hasActiveNetwork passed above.
    if (getNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI && wifiOnlyFlag) {

      Log.i(LOG_TAG, "network: NOT wifi");
      // Example: currentTime 1000000000000 with a buffer of 1 gives a cutoff of 999913600000;
      // wifi-only rows created before it are sent even on mobile data. A non-positive time yields
      // a negative cutoff, so only non-wifi-only rows qualify.
      long buffer = (currentTime > 0 ? currentTime : 0) - (WIFI_BUFFER_MODIFIER * sWifiOnlyBuffer);
      
      StringBuilder builder = new StringBuilder();
      builder.append("where ");
      builder.append(RequestDao.Properties.ClientId.columnName);  
      builder.append(" = ? and (");
      builder.append(RequestDao.Properties.WifiOnly.columnName);
      builder.append(" = 0 or ");
      builder.append(RequestDao.Properties.Created.columnName);
      builder.append(" < ?) order by ");
      builder.append(RequestDao.Properties.Priority.columnName);
      builder.append(" desc limit ?");
      
      // The raw string is appended after the DAO's select, so it must start with "where"; the
      // limit is bound as a string argument.
      results = dao.queryRaw(builder.toString(),
          client.getClientName(),
          String.valueOf(buffer),
          String.valueOf(maxDequeueSize));
    } else {
      Log.i(LOG_TAG, "network: wifi");
      results = dao.queryBuilder()
          .where(RequestDao.Properties.ClientId.eq(client.getClientName()))
          .orderDesc(RequestDao.Properties.Priority)
          .limit(maxDequeueSize)
          .list();
    }
    
    for (Request req : results) {
      // Rows already in flight from another client's flush are skipped, but they still count
      // toward the limit, so fewer than maxDequeueSize may be sent.
      if (!mSending.add(req.getId())) continue;
      // Pull out the object 1:1 to this request, re-inflate
      ObjectInputStream objectStream = null;
      boolean inflated = false;
      
      if (req.getData() != null && req.getData().length > 0) {
        try {
          ByteArrayInputStream bais = new ByteArrayInputStream(req.getData());
          objectStream = new ObjectInputStream(bais);
          BaseRequest<?> rootRequest = (BaseRequest<?>) objectStream.readObject();
          // Once re-inflated, assign request id
          rootRequest.setTrackingId(req.getId());
          // Add object back to request stack
          requestQueue.add(rootRequest);
          inflated = true;
        } catch (StreamCorruptedException e) {
          Log.e(LOG_TAG, "Stream corrupted while reading object stream: " + e.getMessage());
        } catch (ClassNotFoundException e) {
          Log.e(LOG_TAG, "Class not found re-inflating object: " + e.getMessage());
        } catch (IOException e) {
          Log.e(LOG_TAG, "IO Exception reading object from stream: " + e.getMessage());
        } finally {
          if (objectStream != null) {
            try {
              objectStream.close();
            } catch (IOException e) {
              Log.e(LOG_TAG, "IO Exception closing object stream: " + e.getMessage());
            }
          }
        }
      }
      // Rows with null or empty data are also deleted here.
      if (!inflated) {
        // a row that can't be read back can never be sent: drop it
        dao.delete(req);
        mSending.remove(req.getId());
      }
    }
    
    // Allow the inheriting dispatch handler to modify the queue if needed
    requestQueue = client.preQueueDispatch(requestQueue);
    
    // Execute each request on the executor matching its immediate flag
    if (requestQueue != null && requestQueue.size() > 0) {
      for (BaseRequest<?> request : requestQueue) {
        if (request.isCancelled()) {
          continue;
        }
        
        RequestTask task = new RequestTask(request);
        
        // Stored requests keep their immediate flag; non-immediate tasks register in mQueue, and
        // that queue restarts the timer when it empties.
        if (request.isImmediate()) {
          mImmediateExecutor.execute(task);
        } else {
          mNonImmediateExecutor.execute(task);
        }
      }
    } else {
      // no task will finish to restart the timer stopped above
      restartBurstTimer();
    }
  }
  
  /**
   * Restarts the timer used to fire state notifications so that clients
   * and the connection manager are aligned on when requests should be
   * executed by clients. When a client sends an immediate request, a piggyback
   * request queue is kicked off using executeRequestQueue(...) on all clients.
   * The restartBurstTimer makes sure that if there are no immediate request in
   * a configurable time period, a burst is triggered from the client.
   * Synchronized because the timer can be accessed concurrently from the
   * executor thread(s)
   */
  public synchronized void restartBurstTimer() {
    cancelBurstTimer();
    
    try {
      Log.i(LOG_TAG, "Restarting burst timer");
      // A new Timer is built on each restart. A zero or negative interval throws
      // IllegalArgumentException, which is only logged, and no burst is then scheduled.
      mBurstTimer  = new Timer();
      mBurstTimer.scheduleAtFixedRate(
          new TimerTask() {
              @Override
              public void run() {
                  // Runs on the timer's own thread, so flushes triggered by a burst run there too.
                  notifyStateChange();
                  Log.i(LOG_TAG,"Burst notification to observing clients sent");
              }
          },
          sBurstInterval, sBurstInterval);
      Log.i(LOG_TAG, "Burst timer has been started");
    } catch (IllegalArgumentException e) {
      Log.e(LOG_TAG, e.getMessage());
    } catch (IllegalStateException e) {
      Log.e(LOG_TAG, e.getMessage());
    }
  }
  
  private synchronized void cancelBurstTimer() {
    if (this.mBurstTimer != null) {
      this.mBurstTimer.cancel();
      this.mBurstTimer.purge();
      // Setting the field to null is how sendPiggyBackBurst and cancelBurstTimer detect that no
      // timer is running.
      this.mBurstTimer = null;
      Log.i(LOG_TAG, "Cancelled burst timer");
    }
  }
  
  public synchronized void setBurstTimer(long millis) {
    // The new interval is used only from the next restartBurstTimer call.
    sBurstInterval = millis;
  }
  
  /**
   * Singleton helper for the request database using the generated DAO classes
   * over sqlite. Manages the database connection and session generation.
   */
  private enum DBHelper {
      INSTANCE;

      private static final String DB_NAME = "meldelix-request-db"; // name of the db

      private DaoSession  mSession;
      private RequestDao  mRequestDao;
      private SQLiteDatabase mDb;
      private boolean mIsInitialized = false;

      /**
       * Initializes the db helper (typically in the app OnCreate())
       * 
       * @param context the current application Context
       */
      public void init(Context context) {
          if (context != null) {
              try {
                  // The greenDAO DevOpenHelper drops and recreates its tables on a schema version
                  // change, so any stored requests are lost.
                  DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
                  this.mDb = helper.getWritableDatabase();
                  DaoMaster masterDao = new DaoMaster(this.mDb);
                  this.mSession = masterDao.newSession();
                  this.mRequestDao = this.mSession.getRequestDao();
                  // The flag is set only after every step succeeds, so a failure leaves the helper
                  // uninitialized.
                  this.mIsInitialized = true;
              } catch (Exception e) {
                  Log.e(LOG_TAG, e.getMessage());
              }
          } else {
              Log.e(LOG_TAG, "Could not init DB helper, context is null");
          }
      }

      /**
       * Closes any open connections to the DB
       */
      public void close() {
          if (mDb != null && mDb.isOpen()) {
              this.mRequestDao = null;
              this.mSession.clear();
              this.mSession = null;
              this.mDb.close();
              this.mDb = null;
          }
          mIsInitialized = false;
      }

      /**
       * Returns the init state of the helper
       * 
       */
      public boolean isInitialized() {
          return mIsInitialized;
      }

      /**
       * Returns the RequestDao (affected by the current session)
       */
      public RequestDao getRequestDao() {
        return mRequestDao;
      }
      
  }
  
  /**
   * Inner wrapper class that manages a List and maintains state based on
   * size to control when broadcasting of active pending requests should occur
   *
   * @param <T> the class object that this class should manage
   */
  public class RequestQueue<T> {
    private List<T> mQueue;
    
    public RequestQueue() {
      mQueue = new ArrayList<T>();
    }
    
    public synchronized void add(T entry) {
      mQueue.add(entry);
    }
    
    public void remove(T entry) {
      boolean isEmpty;
      // the state change below takes the manager's lock, under which a burst's
      // flushes add to this queue: it must not wait while holding this lock
      synchronized (this) {
        mQueue.remove(entry);
        isEmpty = mQueue.size() == 0;
      }
      
      // When the last tracked task finishes, remaining rows trigger an immediate burst; otherwise
      // the periodic timer resumes.
      if (isEmpty) {
        
        if (DBHelper.INSTANCE.isInitialized()) {
          if (DBHelper.INSTANCE.getRequestDao().count() > 0) {
            notifyStateChange();
          } else {
            restartBurstTimer();
          }
        } else {
          restartBurstTimer();
        }
      }
    }
  }
  
  /*
   * Future task class that takes a request and executes it when run
   */
  private class RequestTask extends FutureTask<Void> {
    private BaseRequest<?> mRequest;
    
    public RequestTask(final BaseRequest<?> request) {
      super(
          new Runnable() {
            public void run() {
              // Runs with a null result; any exception from execute is captured by the FutureTask
              // instead of reaching the pool thread.
              request.execute(buildClient());
            }
          }, null);
      
      mRequest = request;
      if (!mRequest.isImmediate()) {
        // Only non-immediate tasks are tracked, so immediate requests never restart the timer or
        // trigger follow-up bursts.
        mQueue.add(this);
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      boolean successful = super.cancel(false); // never interrupt a running request
      if (successful) {
        // Remove the request from the disk before cancelling
        this.dropRequestFromDB();
        mRequest.cancel();
        mQueue.remove(this);
      }
      return successful;
    }

    private void dropRequestFromDB() {
      if (!this.mRequest.isImmediate()) {
        // Only a request restored from a row with a non-negative tracking id has anything to
        // delete.
        if (this.mRequest.getTrackingId() >= 0) {
          DBHelper.INSTANCE.mRequestDao.deleteByKey(mRequest
              .getTrackingId());
          mSending.remove(mRequest.getTrackingId());
        }
      }
    }

    @Override
    protected void done() {
      // done() also runs after cancel(), which has already cleaned up; the check keeps cleanup
      // from running twice. A run that threw also ends here, so its row is deleted and the request
      // is not retried.
      if (!isCancelled()) {
        this.dropRequestFromDB();
        mRequest.onPostExecute();
        mQueue.remove(this);
      }
    }

  }

  @Override
  protected void finalize() throws Throwable {
    // Always ensure shutdown of the DB helper
    try {
      DBHelper.INSTANCE.close();
    } finally {
      super.finalize();
    }
  }
}
