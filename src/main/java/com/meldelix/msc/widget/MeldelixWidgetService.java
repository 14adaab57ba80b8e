/*
 * Runs as a started Android service that feeds home-screen widgets. Each start command is posted
 * to a background handler thread, which picks a branch by request type: fetch game and news lists
 * through the DAPI client, or download banner, news and icon images over HTTP. Results are cached
 * in the external cache directory. They reach widgets either as a broadcast carrying the
 * serialized data model or as bitmaps pushed into the widget's RemoteViews. Callbacks share two
 * maps: pending task names per start id, so each start is stopped once its own work ends, and
 * waiting widgets per image file name, so repeat requests for one image share a single download.
 */
package com.meldelix.msc.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.meldelix.sdk.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.localstorage.fileaccess.FileAccessManager;
import com.meldelix.sdk.msc.R;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.util.ConnectionListener;
import com.meldelix.sdk.util.ConnectionManager;
import com.meldelix.sdk.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixWidgetService extends Service
{

	private static final String TAG = MeldelixWidgetService.class.getSimpleName();
	
	/**
	 * Values of the EXTRA_REQUEST_TYPE extra that handleMessage compares against; a value matching
	 * none of them is ignored and that start is never stopped by the handler.
	 */
	public static final String REQ_DATA = "getData";
	public static final String REQ_FB_CONNECTED = "fbConnect";
	public static final String REQ_BANNER_IMAGE = "getImg";
	public static final String REQ_NEWS_IMAGE = "getNewsImg";
	public static final String REQ_GAME_ICON = "getGameIcon";
	
	/**
	 * Keys read from, or written to, the command and broadcast bundles; the widget id itself
	 * travels under AppWidgetManager.EXTRA_APPWIDGET_ID.
	 */
	public static final String EXTRA_REQUEST_TYPE = "reqType";
	public static final String EXTRA_DATA_MODEL_PAYLOAD = "payLoad";
	public static final String EXTRA_NEWS_DATA_MODEL_PAYLOAD = "newsPayload";
	public static final String EXTRA_IMG_TYPE = "imgType";
	public static final String EXTRA_IMG_URL = "imgUrl";
	
	// Extras
	public static final String EXTRA_CLIENT_ID = "cid";
	public static final String EXTRA_GAME_ID = "gid";
	public static final String EXTRA_IMAGE_CONTAINER_ID = "imgCont";
	
	/**
	 * Relative prefix under the external cache for the saved data model and every downloaded
	 * image; file names are appended directly, so the trailing slash is required.
	 */
	private static final String BASE_STORAGE_PATH = "zws/";
	private static final String FILE_NAME_WIDGET_DATAMODEL = "currentData.wdm";
	/**
	 * Asset read and parsed like a live games response, but only when the games call fails and the
	 * model holds no apps yet.
	 */
	private static final String FILE_NAME_WIDGET_DEF_DATA = "default_data.dapi";
	
	/**
	 * Broadcast actions: the first carries the whole model after any data change, the second also
	 * lists the widget ids whose news image is now cached.
	 */
	public static final String NOTIFICATION_UPDATE_DATA_MODEL = "com.meldelix.msc.widget.UPDATE_DATA_MODEL";
	public static final String NOTIFICATION_NEWS_IMG_RETRIEVED = "com.meldelix.msc.widget.NEWS_IMG_RETRIEVED";
	
	/**
	 * Task names kept per start id in mWorkQueue; addTask skips duplicates, so each name appears
	 * at most once per start.
	 */
	private static final String TASK_GET_APPS = "apps";
	private static final String TASK_GET_NEWS = "news";
	private static final String TASK_GET_IMAGE = "img";
	
	private static final String MELDELIX_APP_APP_ID = "80000004";
	
	/**
	 * Pieces of banner file names. getImageFileName joins prefix, type part, game id, "-", client
	 * id and ".jpg", e.g. type 1, gid 42, cid 3 gives "xPromo_SB_42-3.jpg"; getChickletUrl uses
	 * the square part instead.
	 */
	private static final String BASE_BANNER_IMAGE_NAME = "xPromo_";
	private static final String BANNER_IMAGE_NAME_SMALL = "SB_";
	private static final String BANNER_IMAGE_NAME_LARGE = "BB_";
	private static final String BANNER_IMAGE_NAME_TAKEOVER = "GBL_";
	private static final String BANNER_IMAGE_NAME_SQUARE_CL = "SQCL_";
	
	/**
	 * Values of EXTRA_IMG_TYPE; a missing extra counts as takeover, and any other number adds no
	 * type part to the file name.
	 */
	public static final int IMG_TYPE_SMALL_BANNER = 1;
	public static final int IMG_TYPE_LARGE_BANNER = 2;
	public static final int IMG_TYPE_TAKEOVER = 3;
	
	
	/**
	 * Banner downloads append the cache file name to this base, so the local and remote names are
	 * identical.
	 */
	private static final String BASE_IMAGE_URL = "http://static.gameco.example/sgs/sgspromo/images/";
	
	public static final String DAPI_URL = "https://api.gameco.example";
	
	/**
	 * 43,200,000 ms is 12 hours; a REQ_DATA command refetches games or news only when that part
	 * was last updated at least this long ago.
	 */
	public static final int UPDATE_INTERVAL = 43200000;		// in milliseconds
	
	/**
	 * Start id mapped to the task names still awaiting a callback; taskComplete drops an entry
	 * once its list empties and stops that start.
	 */
	private HashMap<Integer, ArrayList<String>> mWorkQueue;
	/**
	 * Image file name mapped to the widgets waiting for it; the key's presence alone marks a
	 * download as in flight, and the download callbacks remove it.
	 */
	private HashMap<String, ArrayList<ImageListener>> mImageRequests;
	
	private ServiceHandler mServiceHandler = null;
	
	/**
	 * Looper of the background thread built in onCreate; onDestroy quits it.
	 */
	private Looper mServiceLooper = null;
	
	private ConnectionManager mConnectionManager = null;
	/**
	 * In-memory widget model, loaded from the cache file in onCreate; its toString form is both
	 * what gets saved and what is broadcast.
	 */
	private WidgetDataModel mDataModel = null;
	private FileAccessManager mFileManager = null;
	/**
	 * Built in onCreate and rebuilt by setupDAPIforFB when a token is present; getGames and
	 * getNews always use the current instance.
	 */
	private DAPIClient mDapiClient = null;
	

	/**
	 * Handles widget requests from the messenger
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// getData lazily creates an empty Bundle when none was set, so a command without
			// extras matches no branch.
			Bundle extras = msg.getData();
			if (extras.containsKey(EXTRA_REQUEST_TYPE)) {
				String reqType = extras.getString(EXTRA_REQUEST_TYPE);
				// The cached model is broadcast first so widgets can draw at once; the stale parts
				// are then refreshed and broadcast again from the callbacks.
				if (REQ_DATA.equals(reqType)) {
					
					// Notify any listeners to update data model (initial request to update data)
					notifyListenersDataChanged(extras);
					
					// Determine if the games list or news should be updated
					long exp = System.currentTimeMillis() - UPDATE_INTERVAL;
					// Example: now 100,000,000 gives exp 56,800,000; a model never fetched has
					// timestamp 0, which is at or below exp, so it is fetched.
					if (mDataModel.mAppsLastUpdate <= exp) {
						getGames(extras, msg.arg1);
					}
					if (mDataModel.mNewsLastUpdate <= exp) {
						getNews(extras, msg.arg1);
					}
					
                    // Stops this start right away when neither fetch queued a task; otherwise
                    // taskComplete stops it after the last callback.
                    endIfNoTasksQueued(msg.arg1);
					
				} else if (REQ_BANNER_IMAGE.equals(reqType)) {
					getBannerImage(extras, msg.arg1);
				} else if (REQ_NEWS_IMAGE.equals(reqType)) {
					getNewsImage(extras, msg.arg1);
				} else if (REQ_GAME_ICON.equals(reqType)) {
					getGameIcon(extras, msg.arg1);
				} else if (REQ_FB_CONNECTED.equals(reqType)) {
					// The client is rebuilt with the new session first, then both lists are
					// fetched regardless of the update interval.
					setupDAPIforFB();
					getGames(extras, msg.arg1);
					getNews(extras, msg.arg1);
			
                    endIfNoTasksQueued(msg.arg1);					
				}
			}
		}
	}
	
	/**
	 * Retrieve game (app) info from DAPI
	 * @param extras
	 * @param startId
	 */
	private void getGames(final Bundle extras, final int startId) {
		// The task is recorded only after the call is issued without throwing; if building params
		// or the call throws, nothing is queued and the caller's endIfNoTasksQueued stops the
		// start.
		try {
			// Build dapi params
			JSONObject params = new JSONObject();
			params.put("snId", "1"); //si
			params.put("clientId", "3"); //cid
			params.put("caller_gameId", MELDELIX_APP_APP_ID); //gid
			params.put("locale", "en_US");
			// Fixed request parameters; ver is sent as a JSON number, the others as strings.
			params.put("ver", 2.1);
			// Call DAPI
			mDapiClient.call("sgs.getGamesAffinityWithSocialContext", params.toString(),
					new ResponseListener<DAPIResponse>(){
						@Override
						public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
							// A parse failure is logged and swallowed; taskComplete below runs
							// whether or not the response reported success.
							if (content.isSuccess()) {
								try {
									JSONObject data = content.getDataJSONObject();
									processGamesData(data, extras);
								} catch (Throwable t) {
									Log.e(TAG, "Error fetching apps from DAPI", t);
								}
							}
							taskComplete(startId, TASK_GET_APPS);
						}
						@Override
						public void onError(int errorCode, String errorMessage, DAPIResponse content) {
							Log.e(TAG, "Unable to reach DAPI: " + errorCode + ", " + errorMessage);
							// Falls back to the bundled asset only while the model has no apps, so
							// a failed refresh keeps any apps already loaded.
							if (mDataModel != null && mDataModel.mApps == null) {
								// Go grab installed default data
								try {
									InputStream input = getAssets().open(FILE_NAME_WIDGET_DEF_DATA);
									int size = input.available();
									byte[] buffer = new byte[size];
									input.read(buffer);
									input.close();
									
									String txt = new String(buffer);
									JSONObject data = new JSONObject(txt);
									processGamesData(data, extras);
									
								} catch (Throwable t) {
									Log.e(TAG, "Error setting preloaded data", t);
								}
							}
							taskComplete(startId, TASK_GET_APPS);
						}
					});
			addTask(startId, TASK_GET_APPS);
		} catch (Exception e) {
			Log.e(TAG, "DAPI Failure, app requests");
		}
	}
	
	/**
	 * Builds the app list from the "n" array, appends each entry of "i" after it, parses the
	 * result into the model, stamps the time, saves and broadcasts. Example: 3 entries in "n" and
	 * 2 in "i" give 5 apps in that order. Data without "n" changes nothing, and a non-array "n"
	 * starts from an empty list. A non-object entry in "i" makes getJSONObject throw, which the
	 * caller catches.
	 */
	private void processGamesData(JSONObject data, Bundle extras) throws JSONException {
		if (data != null && data.has("n")) {
			JSONArray apps = data.optJSONArray("n");
			if (apps == null) {
				apps = new JSONArray();
			}
			
			// Append the additional apps to the list
			JSONArray moreApps = data.optJSONArray("i");
			int len = (moreApps != null) ? moreApps.length() : 0;
			if (len > 0) {
				for(int i=0;i< len;i++) {
					apps.put(moreApps.getJSONObject(i));
				}
			}
			
			mDataModel.parseAppsFromDAPI(apps);
			mDataModel.mAppsLastUpdate = System.currentTimeMillis();
			saveDataModel();
            notifyListenersDataChanged(extras);
		}
	}
	
	/**
	 * Retrieve news info from DAPI
	 * @param extras
	 * @param startId
	 */
	private void getNews(final Bundle extras, final int startId) {
		// getPackageInfo can throw for a missing package; that lands in the catch below, so no
		// news task is queued for this start.
		try {
			
			// Build dapi params
			JSONObject params = new JSONObject();
			params.put("clientId", "3"); //cid
			params.put("caller_gameId", MELDELIX_APP_APP_ID); //gid
			params.put("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			// Sends the device default locale, e.g. "en_US", whereas the games request always
			// sends "en_US".
			params.put("locale", Locale.getDefault().toString());
			
			// Call DAPI
			mDapiClient.call("sgs.getNews", params.toString(),
					new ResponseListener<DAPIResponse>(){
						@Override
						public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
							if (content.isSuccess()) {
								try {
									JSONArray news = content.getDataJSONArray();
									// A missing array leaves mNewsLastUpdate unchanged, so the
									// next REQ_DATA command retries news.
									if (news != null) {
										mDataModel.parseNewsFromDAPI(news);
										mDataModel.mNewsLastUpdate = System.currentTimeMillis();
										saveDataModel();
										notifyListenersDataChanged(extras);
									}
								} catch (Throwable t) {
									Log.e(TAG, "DAPI Failure, news retrieval", t);
								}
							}
							taskComplete(startId, TASK_GET_NEWS);
						}
						@Override
						public void onError(int errorCode, String errorMessage, DAPIResponse content) {
							// On error the model keeps its current news and timestamp.
							Log.e(TAG, "DAPI Failure, Fetch News: " + errorCode + ", " + errorMessage);
							taskComplete(startId, TASK_GET_NEWS);
						}
					});
			addTask(startId, TASK_GET_NEWS);
		} catch (Exception e) {
			Log.e(TAG, "DAPI Failure, request news", e);
		}
	}
	
	/**
	 * Retrieve news item image
	 * @param extras
	 * @param startId
	 */
	private void getNewsImage(final Bundle extras, final int startId) {
		// Three paths by file name, which is the last URL segment: a cached file is decoded and
		// broadcast for this one widget; an image already downloading just gains this widget as a
		// listener; otherwise a download starts. The first two finish synchronously and stop the
		// start at once, while the download keeps it open with TASK_GET_IMAGE until the callback
		// completes.
		boolean allDone = false;
		if (extras != null) {
			final String imageUrl = extras.getString(EXTRA_IMG_URL);
			final String fileName = getNewsImageFileName(imageUrl);
			final String filePath = BASE_STORAGE_PATH + fileName;
			// A cached file that fails to decode still counts as done, with no broadcast.
			if (fileExists(filePath, true)) {
				// Image cached.  Use it
				File file = mFileManager.getFileObject(filePath, FileAccess.FileType.EXTERNAL_CACHE);
				Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (image != null) {
					// Puts the bitmap in WidgetDataModel's static image cache before the
					// broadcast, so receivers can find it by file name.
					WidgetDataModel.cacheLoadedImage(fileName, image);
					
					int[] widgetIds = new int[] { 
						extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)	
					};
					notifyNewsImageListeners(widgetIds);
				}
				allDone = true;
			} else if (isImageQueued(fileName)) {	
				// We're already fetching this image
				addImageListener(fileName, new ImageListener(extras));
				allDone = true;
			} else {
				// Fetch image from interwebs
				mConnectionManager.httpGet(imageUrl, new ArrayList<>(), new ConnectionListener() {
					@Override
					public void onConnectionException(Exception ex) {
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
					@Override
					public void onConnection(int responseCode, InputStream is, HttpMessage msg) {
						if (responseCode != 200) {
							Log.e(TAG, "Image failure: " + responseCode);
						} else {
							Bitmap image = BitmapFactory.decodeStream(is);
							if (image != null) {
								
								// Crop to a square with rounded corners
								image = ImageHelper.getSquaredRoundedCornerBitmap(image, 6);
								
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								boolean fileCompressed = image.compress(Bitmap.CompressFormat.PNG, 100, os);
							
								if (fileCompressed) {
									// The file keeps the URL's name and extension even though its
									// bytes are PNG; BitmapFactory decodes by content, so cache
									// hits still load.
									mFileManager.saveToFile(filePath, os.toByteArray(), FileAccess.FileType.EXTERNAL_CACHE);
								} else {
									Log.w(TAG, "Error writing image" + fileName);
								}
								// Broadcasts to every waiting widget and removes the key; the
								// remove after it therefore only matters when the download or
								// decode failed.
								newsImageRetrieved(fileName, image);
							}
						}
						// the fetch is over: after a failure the next request tries again
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
				} );
				// Registers this request's own widget; the new key also makes later requests for
				// the same file wait instead of downloading again.
				addImageListener(fileName, new ImageListener(extras));
			}
			
			// With null extras neither branch runs and this start is not stopped here.
			if (allDone) {
				stopSelf(startId);
			} else {
				addTask(startId, TASK_GET_IMAGE);	
			}
		}
	}
	
	/**
	 * Same cache, wait or download flow as getNewsImage, with the name taken from the URL's last
	 * segment and delivery by the news-image broadcast, but the downloaded bitmap is saved without
	 * cropping or rounding.
	 */
	private void getGameIcon(final Bundle extras, final int startId) {
		boolean allDone = false;
		if (extras != null) {
			final String imageUrl = extras.getString(EXTRA_IMG_URL);
			final String fileName = getNewsImageFileName(imageUrl);
			final String filePath = BASE_STORAGE_PATH + fileName;
			if (fileExists(filePath, true)) {
				// Image cached.  Use it
				File file = mFileManager.getFileObject(filePath, FileAccess.FileType.EXTERNAL_CACHE);
				Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (image != null) {
					WidgetDataModel.cacheLoadedImage(fileName, image);
					
					int[] widgetIds = new int[] { 
						extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)	
					};
					notifyNewsImageListeners(widgetIds);
				}
				allDone = true;
			} else if (isImageQueued(fileName)) {	
				// We're already fetching this image
				addImageListener(fileName, new ImageListener(extras));
				allDone = true;
			} else {
				// Fetch image from interwebs
				mConnectionManager.httpGet(imageUrl, new ArrayList<>(), new ConnectionListener() {
					@Override
					public void onConnectionException(Exception ex) {
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
					@Override
					public void onConnection(int responseCode, InputStream is, HttpMessage msg) {
						if (responseCode != 200) {
							Log.e(TAG, "News image failure: " + responseCode);
						} else {
							Bitmap image = BitmapFactory.decodeStream(is);
							if (image != null) {
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								boolean fileCompressed = image.compress(Bitmap.CompressFormat.PNG, 100, os);
							
								if (fileCompressed) {
									mFileManager.saveToFile(filePath, os.toByteArray(), FileAccess.FileType.EXTERNAL_CACHE);
								} else {
									Log.i(TAG, "News image write failiure " + fileName);
								}
								newsImageRetrieved(fileName, image);
							}
						}
						// the fetch is over: after a failure the next request tries again
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
				} );
				addImageListener(fileName, new ImageListener(extras));
			}
			
			if (allDone) {
				stopSelf(startId);
			} else {
				addTask(startId, TASK_GET_IMAGE);	
			}
		}
	}
	
	/**
	 * Returns an appropriate file name for a news image file
	 * @param imgUrl
	 * @return
	 */
	public static String getNewsImageFileName(String imgUrl) {
		// Returns the text after the last '/', e.g. "a/b/pic.jpg" gives "pic.jpg". With no slash
		// lastIndexOf is -1, so the whole string is returned; a trailing slash gives ""; null or
		// empty input gives null.
		String response = null;
		if (!TextUtils.isEmpty(imgUrl)) {
			response = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		}
		return response;
	}
	
    /**
     * Provides the chicklet url
     * @return
     */
    public final static String getChickletUrl( final String gameId ) {
        // Builds base + "xPromo_" + "SQCL_" + gameId + ".png"; for gameId "42" the tail is
        // "xPromo_SQCL_42.png".
        StringBuilder sb = new StringBuilder( );
        sb.append( MeldelixWidgetService.BASE_IMAGE_URL );
        sb.append( MeldelixWidgetService.BASE_BANNER_IMAGE_NAME );
        sb.append( MeldelixWidgetService.BANNER_IMAGE_NAME_SQUARE_CL );
        sb.append( gameId );
        sb.append(".png");

        return sb.toString( );
    }	
	
	/**
	 * Retrieve image and update widget
	 * @param extras
	 * @param startId
	 */
	private void getBannerImage(final Bundle extras, final int startId) {
		// Unlike the news paths, the file name comes from type, game id and client id; a cache hit
		// sets the image view from the file URI directly, with no broadcast.
		boolean allDone = false;
		if (extras != null) {
			final String fileName = getImageFileName(extras);
			final String filePath = BASE_STORAGE_PATH + fileName;
			
			if (fileExists(filePath, true)) {
				// Image cached.  Use it
				setImage(extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), extras.getInt(EXTRA_IMAGE_CONTAINER_ID), filePath);
				allDone = true;
			} else if (isImageQueued(fileName)) {	
				// We're already fetching this image
				addImageListener(fileName, new ImageListener(extras));
				allDone = true;
			} else {
				// Fetch image from interwebs
				mConnectionManager.httpGet(BASE_IMAGE_URL + fileName, new ArrayList<>(), new ConnectionListener() {
					@Override
					public void onConnectionException(Exception ex) {
						Log.w(TAG, "Connection Exception", ex);
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
					@Override
					public void onConnection(int responseCode, InputStream is, HttpMessage msg) {
						if (responseCode == 200) {
							Bitmap image = BitmapFactory.decodeStream(is);
							if (image != null) {
								
								// Round the image corners
								image = ImageHelper.getRoundedCornerBitmap(image, 6);
								
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								boolean fileCompressed = image.compress(Bitmap.CompressFormat.PNG, 100, os);
							
								if (fileCompressed) {
									mFileManager.saveToFile(filePath, os.toByteArray(), FileAccess.FileType.EXTERNAL_CACHE);
								} else {
									Log.i(TAG, "Banner image failure: " + fileName);
								}
								// Pushes the bitmap into every waiting widget's image view and
								// drops the key.
								imageRetrieved(fileName, image);
							}
						}
						// the fetch is over: after a failure the next request tries again
						mImageRequests.remove(fileName);
						taskComplete(startId, TASK_GET_IMAGE);
					}
				} );
				addImageListener(fileName, new ImageListener(extras));
			}
			
			if (allDone) {
				stopSelf(startId);
			} else {
				addTask(startId, TASK_GET_IMAGE);	
			}
		}
	}
	
	/**
	 * File name generator for banner images
	 * @param extras
	 * @return
	 */
	private String getImageFileName(Bundle extras) {
		// The bundle values are appended through extras.get, so int or String ids both work, and a
		// missing id appends "null".
		StringBuilder fileName = new StringBuilder();
		fileName.append(BASE_BANNER_IMAGE_NAME);
		
		// Determine image type format
		switch(extras.getInt(EXTRA_IMG_TYPE, IMG_TYPE_TAKEOVER)) {
			case IMG_TYPE_SMALL_BANNER:
				fileName.append(BANNER_IMAGE_NAME_SMALL);
				break;
			case IMG_TYPE_LARGE_BANNER:
				fileName.append(BANNER_IMAGE_NAME_LARGE);
				break;
			case IMG_TYPE_TAKEOVER:
				fileName.append(BANNER_IMAGE_NAME_TAKEOVER);
				break;
		}
		
		fileName.append(extras.get(MeldelixWidgetService.EXTRA_GAME_ID)); //gid
		fileName.append("-");
		fileName.append(extras.get(MeldelixWidgetService.EXTRA_CLIENT_ID)); //cid
		fileName.append(".jpg");
		return fileName.toString();
	}
	
	/**
	 * Helper method
	 * @param is
	 * @return
	 * @throws Throwable
	 */
	private byte[] readResponseFromStream(InputStream is) throws Throwable {
		// Copies the stream in 1 KB chunks until read returns -1; an IOException mid-read returns
		// the bytes read so far. The stream is closed in every case.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    try
	    {
	        int len = 0;
	        while ((len = is.read(buffer)) != -1) {
	          byteBuffer.write(buffer, 0, len);
	        }
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    } finally {
	    	try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
		return byteBuffer.toByteArray();
	}
	
	/**
	 * Set the bitmap resource for the specified appWidgetId (allows updating multiple instances)
	 * @param appWidgetId
	 * @param imgContainerId
	 * @param uriPath
	 */
	private void setImage(int appWidgetId, int imgContainerId, String uriPath) {
		// Builds a fresh RemoteViews on the widget layout with only this image set and applies it
		// to the single widget id, so each instance can show its own image.
		File file = mFileManager.getFileObject(uriPath, FileAccess.FileType.EXTERNAL_CACHE);
		Uri uri = Uri.fromFile(file);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.appwidget);
		updateViews.setImageViewUri(imgContainerId, uri);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
	
	/**
	 * Bitmap variant used after a download; the Uri variant above serves cache hits.
	 */
	private void setImage(int appWidgetId, int imgContainerId, Bitmap image) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
		RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.appwidget);
		updateViews.setImageViewBitmap(imgContainerId, image);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
	
	private boolean isImageQueued(String fileName) {
		boolean result = false;
		// A key with an empty list still counts as queued.
		if (mImageRequests.containsKey(fileName)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Add new image listener
	 * @param fileName
	 * @param listener
	 */
	private void addImageListener(String fileName, ImageListener listener) {
		// Appends to the existing list or creates one; duplicate listeners for one widget are kept
		// and each is notified.
		if (mImageRequests.containsKey(fileName)) {
			ArrayList<ImageListener> list = mImageRequests.get(fileName);
			list.add(listener);
		} else {
			ArrayList<ImageListener> newList = new ArrayList<MeldelixWidgetService.ImageListener>();
			newList.add(listener);
			mImageRequests.put(fileName, newList);
		}
	}

	/**
	 * Notify image listeners of newly retrieved image
	 * @param fileName
	 * @param image
	 */
	private void imageRetrieved(String fileName, Bitmap image) {
		// Updates each non-null listener's widget and then removes the key; an unknown file name
		// is only logged.
		if (mImageRequests.containsKey(fileName)) {
			ArrayList<ImageListener> list = mImageRequests.get(fileName);
			int len = list.size();
			if (len > 0) {
				for(int i=0;i<len;i++) {
					ImageListener imgListener = list.get(i);
					if (imgListener != null) {
						setImage(imgListener.mWidgetId, imgListener.mResId, image);
					}
				}
			}
			mImageRequests.remove(fileName);
		} else {
			Log.w(TAG, "Listener not found: " + fileName);
		}
	}

	/**
	 * Notify news image listeners of newly retrieved image
	 * @param fileName
	 * @param image
	 */
	private void newsImageRetrieved(String fileName, Bitmap image) {
		// The image is cached before the listener lookup, so it is kept even when no widget is
		// waiting. A null listener leaves its widget id slot at 0.
		WidgetDataModel.cacheLoadedImage(fileName, image);
		if (mImageRequests.containsKey(fileName)) {
			ArrayList<ImageListener> list = mImageRequests.get(fileName);
			int len = list.size();
			if (len > 0) {
				int[] widgetIds = new int[len];
				for(int i=0;i<len;i++) {
					ImageListener imgListener = list.get(i);
					if (imgListener != null) {
						widgetIds[i] = imgListener.mWidgetId;
					}
				}
				notifyNewsImageListeners(widgetIds);
			}
			mImageRequests.remove(fileName);
		} else {
			Log.e(TAG, "News listener not found: " + fileName);
		}
	}
	
	/**
	 * Notify listeners that the data model's news images have updated
	 */
	private void notifyNewsImageListeners(int[] appWidgetIds) {
		// Uses a fresh bundle carrying the widget ids and the full serialized model.
		Intent intent = new Intent(NOTIFICATION_NEWS_IMG_RETRIEVED);
		Bundle extras = new Bundle();
		extras.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		extras.putString(EXTRA_DATA_MODEL_PAYLOAD, mDataModel.toString());
		intent.putExtras(extras);
		sendBroadcast(intent);
	}
	
	/**
	 * Add work task to queue
	 * @param startId
	 * @param task
	 */
	private void addTask(int startId, String task) {
		// Example: two getGames calls for one start id leave a single "apps" entry, so one
		// taskComplete empties it.
		if (mWorkQueue.containsKey(startId)) {
			ArrayList<String> list = mWorkQueue.get(startId);
			if (!list.contains(task)) {
				list.add(task);
			}
		} else {
			ArrayList<String> newList = new ArrayList<String>();
			newList.add(task);
			mWorkQueue.put(startId, newList);
		}
	}
	
	private boolean isTaskInProgress(int startId, String task) {
		boolean result = false;
		if (mWorkQueue.containsKey(startId)) {
			ArrayList<String> list = mWorkQueue.get(startId);
			if (list.contains(task)) {
				result = true;
			}
		}
		return result;
	}
	
	private void endIfNoTasksQueued(int startId) {
        // A start id with no entry, or with an empty list, is stopped at once.
        if (mWorkQueue.containsKey(startId)) {
            ArrayList<String> list = mWorkQueue.get(startId);
            if (list.size() == 0) {
            	stopSelf(startId);
            }
        } else {
        	stopSelf(startId);
        }
	}
	
	/**
	 * Removes the finished task; when none remain the entry is dropped and the start stopped. An
	 * unknown start id is stopped anyway.
	 */
	private void taskComplete(int startId, String task) {
		ArrayList<String> list = mWorkQueue.get(startId);
		if (list != null) {
			if (list.contains(task)) {
				list.remove(task);
			}
			if (list.size() == 0) {
				mWorkQueue.remove(startId);
				stopSelf(startId);	
			}
		} else {
			stopSelf(startId);
		}
	}
	
	/**
	 * Notify listener that something the data model's state has changed
	 * @param extras
	 */
	public void notifyListenersDataChanged(Bundle extras) {
		// Writes the payload into the caller's bundle, so request extras such as the widget id
		// travel with the broadcast; later calls overwrite the payload in the same bundle.
		Intent intent = new Intent(NOTIFICATION_UPDATE_DATA_MODEL);
		extras.putString(EXTRA_DATA_MODEL_PAYLOAD, mDataModel.toString()); 
		intent.putExtras(extras);
		sendBroadcast(intent);
	}
	
	/**
	 * Synchronized so two callbacks cannot write the model file at the same time.
	 */
	public synchronized void saveDataModel() {
		String fileName = BASE_STORAGE_PATH + FILE_NAME_WIDGET_DATAMODEL;
		mFileManager.saveToFile(fileName, mDataModel.toString(),
				FileAccess.FileType.EXTERNAL_CACHE);
	}
	
	@Override
	public void onCreate() {
		
		// getLooper waits until the thread's looper is ready, so the handler can be built right
		// after start.
		HandlerThread thread = new HandlerThread("MeldelixWidgetServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
		
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        mConnectionManager = ConnectionManager.getInstance();
        mFileManager = FileAccessManager.INSTANCE;
        mFileManager.init(this);
        
        // Establish dapi client
        String userId = null;
        String snId = "24";			// default to generic user
        JSONObject session = null;
        FacebookWrapper fb = null;
        String fbToken = null;
        try {
        	fb = FacebookWrapper.getInstance(this, MSCAppWidgetProvider.FACEBOOK_APP_ID);
        	fbToken = fb.getAccessToken();
        } catch (Exception e) {
        	Log.e(TAG, "Error creating facebook wrapper instance", e);
        }
        
        // With a non-empty token the user id becomes "1:" plus the social user id, and the session
        // carries the token; without one, userId stays null and no session is set.
        if (fb != null && !TextUtils.isEmpty(fbToken)) {
        	snId = "1";		// Facebook
        	String fbId = fb.getUserId();
        	userId = snId + ":" + fbId;
        	
        	session = new JSONObject();
        	
        	try {
        		session.put("access_token", fbToken);
        		session.put("oauth", true);
        		session.put("user_id", fbId);
        	} catch (Throwable t) {
        		Log.e(TAG, "Error establishing DAPI client", t);
        	}
        }
        
        // Set dapi client info
        mDapiClient = new DAPIClient(this, DAPI_URL, MELDELIX_APP_APP_ID, userId, snId);
        if (session != null) {
        	mDapiClient.setSession(session.toString());
        }
        
        // Both work maps start empty on every service creation, so downloads and tasks from a
        // killed process are not tracked.
        mWorkQueue = new HashMap<Integer, ArrayList<String>>();
        mImageRequests = new HashMap<String, ArrayList<MeldelixWidgetService.ImageListener>>();
        
        // Attempt to load cached data
        String fileName = BASE_STORAGE_PATH + FILE_NAME_WIDGET_DATAMODEL;
        // A cached model from an earlier run is restored; otherwise an empty model starts with
        // zero timestamps, so the first REQ_DATA fetches both lists.
        if (fileExists(fileName, false)) {
        	mDataModel = WidgetDataModel.fromJSON(mFileManager.readFileText(fileName, 
        			FileAccess.FileType.EXTERNAL_CACHE));
        } else {
        	mDataModel = new WidgetDataModel();
        }
	}
	
	/**
	 * Replaces the client only when a non-empty token is obtained; otherwise the current client
	 * stays in use. A failed getInstance leaves the token null, so that case is skipped too.
	 */
	private void setupDAPIforFB() {
		// Establish dapi client
        String userId = null;
        JSONObject session = null;
        FacebookWrapper fb = null;
        String fbToken = null;
        try {
        	fb = FacebookWrapper.getInstance(this, MSCAppWidgetProvider.FACEBOOK_APP_ID);
        	fbToken = fb.getAccessToken();
        } catch (Exception e) {
        	Log.e(TAG, "Error creating facebook wrapper instance", e);
        }
        
        if (!TextUtils.isEmpty(fbToken)) {
        	String snId = "1";		// Facebook
        	String fbId = fb.getUserId();
        	userId = snId + ":" + fbId;
        	
        	session = new JSONObject();
        	
        	try {
        		session.put("access_token", fbToken);
        		session.put("oauth", true);
        		session.put("user_id", fbId);
        	} catch (Throwable t) {
        		Log.e(TAG, "Error establishing dapi client", t);
        	}
        	
        	// Set dapi client info
            mDapiClient = new DAPIClient(this, DAPI_URL, MELDELIX_APP_APP_ID, userId, 
            		snId);
            mDapiClient.setSession(session.toString());
        }
	}
	
	/**
	 * Determine if a file exists in the external cache
	 * @param filePath
	 * @param isCache
	 * @return
	 */
	private boolean fileExists(String filePath, boolean isCache) {
		// Resolves the path in the external cache; a null file object counts as absent.
		File file = mFileManager.getFileObject(filePath, FileAccess.FileType.EXTERNAL_CACHE);
		return (file != null) ? file.exists() : false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start id travels in arg1 so each start can be stopped on its own.
		// START_REDELIVER_INTENT asks the system to redeliver the intent if the process dies
		// before that start is stopped.
		Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.setData(intent.getExtras());
        mServiceHandler.sendMessage(msg);
        return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the background thread; messages still queued are not handled.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is used only through start commands.
		return null;
	}
	
	/**
	 * Widget id and image view id captured from the request extras; a missing key reads as 0.
	 */
	private class ImageListener {
		public int mWidgetId;
		public int mResId;
		public ImageListener(Bundle extras) {
			mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			mResId = extras.getInt(EXTRA_IMAGE_CONTAINER_ID);
		}
	}
	
    private static class ImageHelper {
        public static Bitmap getSquaredRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        
            //get smallest axis
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            
            // Example: 200x120 becomes 120x120, so the top-left square of the source is kept.
            w = (w > h)?h:w;
            h = w;
            
            return getRoundedImage(bitmap, w, h, pixels);
        }
        
        public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

            return getRoundedImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), pixels);            
            
        }
        
        private static Bitmap getRoundedImage(Bitmap srcImg, int destWidth, int destHeight, int pixels) {

            // Draws an opaque rounded rectangle on a transparent bitmap, then draws the source
            // with SRC_IN so it shows only inside that shape. Source and destination rects are
            // equal, so the top-left region is copied 1:1 without scaling.
            Bitmap output = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Only the alpha of this mask color matters to SRC_IN; its RGB never reaches the
            // output.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, destWidth, destHeight);
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            // Starts from fully transparent pixels, so the corners outside the rounded rectangle
            // stay clear.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            //draw original image with round edge
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(srcImg, rect, rect, paint);

            return output;        
        
        }
    }
	
}
