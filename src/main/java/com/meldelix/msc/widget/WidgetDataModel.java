package com.meldelix.msc.widget;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetDataModel {

  public static final String TAG = WidgetDataModel.class.getSimpleName();

  private static final String kApps = "Apps";
  private static final String kNews = "News";
  private static final String kAppsLastUpdate = "AppsLastUpdate";
  private static final String kNewsLastUpdate = "NewsLastUpdate";

  public List<WidgetElement> mApps;
  public List<WidgetElement> mNews;
  public long mAppsLastUpdate = -1;
  public long mNewsLastUpdate = -1;

  private static HashMap<String, Bitmap> sImageCache = new HashMap<String, Bitmap>();

  //Factory
  public static WidgetDataModel fromJSON(String jsonData){
    WidgetDataModel response = null;

    // Empty or unparseable input returns null. A failure after the model is created returns the
    // partly filled model instead.
    try{
      if(TextUtils.isEmpty(jsonData)){
        response = null;
      }
      else{
        JSONObject data = new JSONObject(jsonData);
        if(data != null){
          response =  new WidgetDataModel();
          // Missing or non-numeric timestamps come back as -1, the same default the fields start
          // with.
          response.mAppsLastUpdate = data.optLong(kAppsLastUpdate, -1);
          response.mNewsLastUpdate = data.optLong(kNewsLastUpdate, -1);
          JSONArray apps = data.optJSONArray(kApps);
          if(apps!=null){
            final int len = apps.length();
            // An empty array leaves mApps null rather than an empty list. So toString writing []
            // and fromJSON reading it back gives null.
            if(len>0){
              final ArrayList<WidgetElement> theApps = new ArrayList<WidgetElement>(len);

              for(int i=0; i< len; i++){
                try{
                  // A non-object entry makes optJSONObject return null, so a null element is
                  // added. Any other failure is logged and only that entry is dropped, so the list
                  // can be shorter than len.
                  theApps.add(WidgetElement.fromJSON(apps.optJSONObject(i)));
                }
                catch(Throwable e){
                  Log.e(TAG, "Error parsing element: " +i);
                }
              }
              response.mApps = theApps;
            }
          }

          JSONArray news = data.optJSONArray(kNews);
          if(news!=null){
            final int len = news.length();
            if(len>0){
              final ArrayList<WidgetElement> theNews= new ArrayList<WidgetElement>(len);

              for(int i=0; i< len; i++){
                try{
                  theNews.add(WidgetElement.fromJSON(news.optJSONObject(i)));
                }
                catch(Throwable e){
                  Log.e(TAG, "Error parsing element: " +i);
                }
              }
              response.mNews = theNews;
            }
          }

        }
      }
    }
    catch(Throwable e){
      Log.e(TAG, "Error reconstructing WDM", e);
    }

    return response;
  }
  
  // This is for the very specific use-case of news items
  public static WidgetDataModel fromNewsJSON(String jsonData){
    WidgetDataModel response = null;

    try{
      if(TextUtils.isEmpty(jsonData)){
        response = null;
      }
      else{
        // Expects a bare top-level array, the format getNewsJSON writes. mApps and both timestamps
        // keep their defaults.
        JSONArray data = new JSONArray(jsonData);
        if(data != null){
          response =  new WidgetDataModel();
          JSONArray news = data;
          if(news!=null){
            final int len = news.length();
            if(len>0){
              final ArrayList<WidgetElement> theNews= new ArrayList<WidgetElement>(len);

              for(int i=0; i< len; i++){
                try{
                  theNews.add(WidgetElement.fromJSON(news.optJSONObject(i)));
                }
                catch(Throwable e){
                  Log.e(TAG, "Error parsing element: " +i);
                }
              }
              response.mNews = theNews;
            }
          }

        }
      }
    }
    catch(Throwable e){
      Log.e(TAG, "Error reconstructing WDM", e);
    }

    return response;
  }

  public void parseAppsFromDAPI(JSONArray jsonData){
    if(jsonData!=null){
      final int len = jsonData.length();
      // Replaces mApps with a new list even when the array is empty. A null argument leaves the
      // current list untouched.
      final ArrayList<WidgetElement> theApps = new ArrayList<WidgetElement>(len);

      if(len > 0){
        for(int i=0; i< len; i++){
          try{
            // getJSONObject throws for non-object entries. The catch skips such an entry instead
            // of adding null.
            theApps.add(WidgetElement.parseAppFromDAPI(jsonData.getJSONObject(i)));
          }
          catch(Throwable t){
            Log.e(TAG, "Error parsing Widget Element from DAPI", t);
          }
        }
      }

      mApps = theApps;
    }
  }

  public void parseNewsFromDAPI(JSONArray jsonData){
    if(jsonData!=null){
      final int len = jsonData.length();
      // Same rules as parseAppsFromDAPI: always a new list, null input keeps the old one.
      final ArrayList<WidgetElement> theNews = new ArrayList<WidgetElement>(len);

      if(len > 0){
        for(int i=0; i< len; i++){
          try{
            theNews.add(WidgetElement.parseNewsFromDAPI(jsonData.getJSONObject(i)));
          }
          catch(Throwable t){
            Log.e(TAG, "Error parsing Widget Element from DAPI", t);
          }
        }
      }

      mNews = theNews;
    }
  }

  public String getNewsJSON(){
    JSONArray news = new JSONArray();
    // If an item fails to serialize, the items written before it are still returned.
    try{
      if(mNews!=null){
        final int newsSize = mNews.size();
        for(int i=0; i< newsSize; i++){
          news.put(mNews.get(i).getJSON());
        }
      }
    }
    catch(Throwable t){
      Log.e(TAG, "Failed to serialize news", t);
    }

    return news.toString();
  }

  @Override
  public String toString(){
    // Writes the same keys fromJSON reads, so the output can be fed back to fromJSON. A failure
    // partway returns whatever keys were already put.
    JSONObject result = new JSONObject();
    try{
      JSONArray apps = new JSONArray();
      if(mApps!=null){
        final int size = mApps.size();
        for(int i = 0 ; i  < size; i ++){
          apps.put(mApps.get(i).getJSON());
        }
      }
      result.put(kApps, apps);


      JSONArray news = new JSONArray();
      if(mNews!=null){
        final int newsSize = mNews.size();
        for(int i=0; i< newsSize; i++){
          news.put(mNews.get(i).getJSON());
        }
      }
      result.put(kNews, news);
      result.put(kAppsLastUpdate, mAppsLastUpdate);
      result.put(kNewsLastUpdate, mNewsLastUpdate);
    }
    catch(Throwable t){
      Log.e(TAG, "Failed to serialize dm", t);
    }

    return result.toString();
  }

  public static boolean isImageLoaded(String imageName){
    boolean response = false;

    // A name mapped to null counts as not loaded. getLoadedImage returns null both for that case
    // and for an unknown name.
    if(sImageCache.containsKey(imageName) && sImageCache.get(imageName) != null ){
      response = true;
    }

    return response;
  }

  public static Bitmap getLoadedImage(String imageName){
    Bitmap response = null;

    if(sImageCache.containsKey(imageName) ){
      response = sImageCache.get(imageName);
    }

    return response;
  }

  /**
   * The cache is static and shared by all models. Nothing in this class ever removes an entry.
   */
  public static void cacheLoadedImage(String imageName, Bitmap image){
    if(sImageCache != null){
      sImageCache.put(imageName, image);
    }
  }

  public static class WidgetElement{
    public static final int APPLICATION = 10;
    public static final int NEWS_ITEM = 20;
    public static final int FACEBOOK_LOGIN = 30;
    private static final String kImage = "image";
    private static final String kLongTitle = "long_title";
    private static final String kShortDesc = "short_description";
    private static final String kShortTitle = "short_title";
    private static final String kLongDesc = "long_description";
    private static final String kExtraLongDesc = "extra_lng_description";
    private static final String kContentType = "contentType";
    private static final String kLaunchIds = "lauchIds";
    private static final String kUrl = "url";
    private static final String kRating = "rating";
    private static final String kSocial = "social";
    private static final String kShortSocial = "shrtSocTxt";
    private static final String kGameId = "gid";
    private static final String kClientId = "cid";


    public String mImage;
    public String mLongTitle;
    public String mShortTitle;
    public String mShortDescription;
    public String mLongDescription;
    public String mExtraLongDescription;
    public String[] mLaunchIds;
    public String mUrl;
    public int mContentType;
    public float mRating;
    public String mSocialText;
    public String mShortSocText;
    public String mGameId;
    public String mClientId;

    @Override
    public String toString(){
      // Returns an empty string when serialization fails.
      String res = "";
      try {
        JSONObject details = getJSON();
        res = details.toString();
      } catch (Throwable t) {
        Log.e(TAG, "Failed to serialize data", t);
      }
      return res;
    }

    public static WidgetElement fromJSON(JSONObject jsonData){
      WidgetElement response = null;

      // Null input gives a null element, and the model parsers add it to their lists as is.
      if(jsonData!=null){
        try{
          response = new WidgetElement();
          // The null fallback keeps absent keys null instead of turning them into empty strings.
          response.mImage = jsonData.optString(kImage, null);
          response.mLongTitle = jsonData.optString(kLongTitle, null);
          response.mShortTitle = jsonData.optString(kShortTitle, null);
          response.mShortDescription = jsonData.optString(kShortDesc, null);
          response.mLongDescription = jsonData.optString(kLongDesc, null);
          response.mExtraLongDescription = jsonData.optString(kExtraLongDesc, null);
          JSONArray launchIds = jsonData.optJSONArray(kLaunchIds);
          if(launchIds != null){
            final int len = launchIds.length();
            // A missing or empty array leaves mLaunchIds null.
            if(len>0){
              final String[] theIds = new String[len];
              for(int i = 0; i < len; i++){
                theIds[i] = launchIds.optString(i, null);
              }
              response.mLaunchIds = theIds;
            }
          }
          response.mUrl = jsonData.optString(kUrl, null);
          // With no fallback, a missing type reads as 0, which matches none of APPLICATION,
          // NEWS_ITEM or FACEBOOK_LOGIN.
          response.mContentType = jsonData.optInt(kContentType);
          response.mRating = (float)jsonData.optDouble(kRating, 0);
          response.mSocialText = jsonData.optString(kSocial, null);
          response.mShortSocText = jsonData.optString(kShortSocial, null);
          response.mGameId = jsonData.optString(kGameId, null);
          response.mClientId = jsonData.optString(kClientId, null);
        }
        catch(Throwable e){
          Log.e(TAG, "Error reconstructing widget element", e);
        }
      }

      return response;
    }

    /**
     * The float rating is widened to double by put. A NaN or infinite rating makes it throw
     * JSONException.
     */
    public JSONObject getJSON() throws JSONException {
      JSONObject details = new JSONObject();
      details.put(kImage, mImage);
      details.put(kLongTitle, mLongTitle);
      details.put(kShortTitle, mShortTitle);
      details.put(kShortDesc, mShortDescription);
      details.put(kLongDesc, mLongDescription);
      details.put(kExtraLongDesc, mExtraLongDescription);
      if(mLaunchIds != null){
        JSONArray theIds = new JSONArray();
        for(int i = 0; i  < mLaunchIds.length; i ++){
          theIds.put(mLaunchIds[i]);
        }
        details.put(kLaunchIds, theIds);
      }
      else{
        details.put("launchIds", null);
      }
      details.put(kUrl, mUrl);
      details.put(kContentType, mContentType);
      details.put(kRating, mRating);
      details.put(kSocial, mSocialText);
      details.put(kShortSocial, mShortSocText);
      details.put(kGameId, mGameId);
      details.put(kClientId, mClientId);
      return details;
    }

    /**
     * Reads the short DAPI keys but stores into the same fields getJSON writes. So an element
     * built here serializes in the fromJSON format.
     */
    public static WidgetElement parseAppFromDAPI(JSONObject jsonData){
      WidgetElement response = null;

      if(jsonData!=null){
        try{
          response = new WidgetElement();
          //NO IMAGE FROM DAPI
          response.mLongTitle = jsonData.optString("name", null);
          response.mShortTitle = jsonData.optString("sname", null);
          response.mShortDescription = jsonData.optString("sdesc", null);
          response.mLongDescription = jsonData.optString("desc", null);
          response.mExtraLongDescription = jsonData.optString("longdesc", null);
          JSONArray launchIds = jsonData.optJSONArray("purl");
          if(launchIds != null){
            final int len = launchIds.length();
            if(len>0){
              final String[] theIds = new String[len];
              for(int i = 0; i < len; i++){
                theIds[i] = launchIds.optString(i, null);
              }
              response.mLaunchIds = theIds;
            }
          }
          response.mUrl = jsonData.optString("isurl", null);
          // The type is set from the method, not from the input.
          response.mContentType = APPLICATION;
          response.mRating = (float)jsonData.optDouble("rat", 0);
          response.mSocialText = jsonData.optString("socialContext", null);
          response.mShortSocText = jsonData.optString("scg", null);
          response.mGameId = jsonData.optString("gid", null);
          response.mClientId = jsonData.optString("ci", null);
        }
        catch(Throwable e){
          Log.e(TAG, "Error constructing widget element from DAPI", e);
        }
      }

      return response;
    }

    public static WidgetElement parseNewsFromDAPI(JSONObject jsonData){
      WidgetElement response = null;

      if(jsonData!=null){
        try{
          response = new WidgetElement();
          //NO SHORT DESC, LAUNCH IDs, RATING, Social Text from DAPI
          response.mLongTitle = jsonData.optString("ti", null);
          response.mLongDescription = jsonData.optString("ab", null);
          // The link and thumbnail are percent-decoded before storing, so getJSON writes the
          // decoded form.
          response.mUrl = Uri.decode(jsonData.optString("li", null));
          response.mContentType = NEWS_ITEM;
          response.mImage = Uri.decode(jsonData.optString("tn", null));
        }
        catch(Throwable e){
          Log.e(TAG, "Error constructing widget element from DAPI", e);
        }
      }

      return response;
    }

  }


}
