/*
 * Shared singleton that runs HTTP GET and POST requests on a fixed pool of five threads, all using
 * one thread-safe HttpClient. httpGet and httpPost wrap their arguments in a task and queue it,
 * then return at once. On a pool thread the task runs the request and passes the status, body
 * stream and response to the listener, then closes the stream. An exception from the request, or
 * one thrown by onConnection, goes to onConnectionException, so a listener can receive both
 * callbacks. Callbacks never run on the caller's thread.
 */
package com.meldelix.sdk.util;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

/*

Connection Manager abstracts away HttpClient threading and provides a simple interface for 
making GET and POST HttpRequests.

### Sample Usage ###
ConnectionManager.getInstance().httpGet(url, headers, connectionListener);

*/

public class ConnectionManager
{
    protected static final String TAG = ConnectionManager.class.getSimpleName();
    
    protected HttpClient mHttpClient;

    /**
     * Milliseconds: 10 s to open a connection and 60 s of silence while waiting for data.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 60000;
    /**
     * At most five requests run at once; further tasks wait in the executor's queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    private static ConnectionManager instance;
    
    private ExecutorService mExecutor;

    private ConnectionManager()
    {
        initHttpClient();
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    /**
     * Synchronized so that concurrent first calls create only one client and one thread pool.
     */
    public static synchronized ConnectionManager getInstance()
    {
        if (instance == null)
        {
            instance = new ConnectionManager();
        }
        return instance;
    }
    
    private void initHttpClient() {
    	HttpParams params = new BasicHttpParams();
    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
    	// Turns off Expect: 100-continue, so a POST body is sent without waiting for an interim
    	// reply.
    	HttpProtocolParams.setUseExpectContinue(params, false);
    	
    	HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
    	HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);


    	// Create and initialize scheme registry 
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(
    			new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	schemeRegistry.register(
    			new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    	// Create an HttpClient with the ThreadSafeClientConnManager.
    	// This connection manager must be used if more than one thread will
    	// be using the HttpClient.
    	ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

    	// The thread-safe connection manager is needed because up to five pool threads share this
    	// one client.
    	mHttpClient = new DefaultHttpClient(cm, params);
    }

    // PUBLIC METHODS

    public void httpPost(String url, List<Header> headers, HttpEntity data, ConnectionListener listener)
    {
        HttpPostTask task = new HttpPostTask(url, headers, data, listener);
        // The returned Future is discarded, so results reach the caller only through the listener.
        mExecutor.submit(task);
    }

    public void httpGet(String url, List<Header> headers, ConnectionListener listener)
    {
        HttpGetTask task = new HttpGetTask(url, headers, listener);
        mExecutor.submit(task);
    }

    abstract class ConnectionTask implements Runnable
    {
        protected String mUrl;
        protected ConnectionListener mListener;

        public ConnectionTask(String url, ConnectionListener listener)
        {
            mUrl = url;
            mListener = listener;
        }

        public void run()
        {
            try
            {
                doRequest();
            } 
            catch (Exception e)
            {
                e.printStackTrace();
                // The listener must be non-null, because this is the only way failures are
                // reported.
                mListener.onConnectionException(e);
            }
        }
        
        abstract void doRequest() throws Exception;
    }

    class HttpPostTask extends ConnectionTask
    {
        protected List<Header> mHeaders;
        protected HttpEntity mBody;

        public HttpPostTask(String url, List<Header> headers, HttpEntity data, ConnectionListener listener)
        {
            super(url, listener);
            mHeaders = headers;
            mBody = data;
        }

        @Override
        void doRequest() throws Exception
        {
        	
            HttpPost httpPost = new HttpPost(mUrl);
            
            // The headers list must be non-null; an empty list adds none. setHeader replaces an
            // earlier header with the same name, so the last duplicate wins.
            for (Header header : mHeaders) {
            	httpPost.setHeader(header);
            }

            // A null body sends a POST with no entity.
            if(mBody != null) {
            	httpPost.setEntity(mBody);
            }

            HttpResponse response = mHttpClient.execute(httpPost);
            
            int status = response.getStatusLine().getStatusCode();

    		HttpEntity entity = response.getEntity();
    		// A response can have no entity, for example a 204, and the listener then receives a
    		// null stream.
    		InputStream is = (entity == null) ? null : entity.getContent();
    		try {
    			// The stream is closed as soon as the callback returns, so the listener must read
    			// it before returning.
    			mListener.onConnection(status, is, response);
    		} finally {
    			if(is != null) {
    				is.close();
    			}
    		}

        }
    }

    class HttpGetTask extends ConnectionTask
    {
        protected List<Header> mHeaders;
        protected InputStream mInputStream;

        public HttpGetTask(String url, List<Header> headers, ConnectionListener listener)
        {
            super(url, listener);
            mHeaders = headers;
        }

        @Override
        void doRequest() throws Exception
        {
            HttpGet httpGet = new HttpGet(mUrl);
            
            // Same header rules as the POST task: the list must be non-null, and the last header
            // with a given name wins.
            for (Header header : mHeaders) {
            	httpGet.setHeader(header);
            }

            HttpResponse response = mHttpClient.execute(httpGet);
            

            int status = response.getStatusLine().getStatusCode();

    		HttpEntity entity = response.getEntity();
    		InputStream is = (entity == null) ? null : entity.getContent();
    		try {
    			mListener.onConnection(status, is, response);
    		} finally {
    			if(is != null) {
    				is.close();
    			}
    		}
        }
    }
}
