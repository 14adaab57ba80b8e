package com.meldelix.sdk.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple class that represents a friend.  Not all properties are required.
 *
 */
public class Friend {
  private static final String TAG = "Friend";
  private static final String KEY_ZID = "zid";
  private static final String KEY_SNUID = "snUid";
  private static final String KEY_NAME = "name";
  private static final String KEY_PARAMS = "params";

  /** Key in the params object for the friend's picture URL */
  public static final String KEY_PICUTRE_URL = "pictureUrl";
  /** Key in the params object for a timestamp */
  public static final String KEY_TIMESTAMP = "timestamp";
  
  /** The friend's zid */
  public String mZid = null;
  /** The friend's social network user ID */
  public String mSNUID;
  /** A human readable name. Sometimes you just want to display something to the user. */
  public String mName;
  /** Intended as a MetaData holder for anything you'd like to associate with this friend object. */
  public JSONObject mParams = null;

  /**
   * Only the zid is set; the other fields stay null and toString leaves them out.
   */
  public Friend(String zid) {
    mZid = zid;
  }
  
  public Friend(String zid, String snUid) {
    mZid = zid;
    mSNUID = snUid;
  }
  
  public Friend(String zid, String snUid, String name, JSONObject otherParams) {
    mZid = zid;
    mSNUID = snUid;    
    mName = name;
    mParams = otherParams;
  }
  
  public Friend(JSONObject serializedFriend) {
    // optString yields "" for a missing key, which toString then treats as empty and omits. A null
    // serializedFriend throws NullPointerException.
    mZid = serializedFriend.optString(KEY_ZID);
    mSNUID = serializedFriend.optString(KEY_SNUID);
    mName = serializedFriend.optString(KEY_NAME);
    mParams = serializedFriend.optJSONObject(KEY_PARAMS);
  }
  
  public boolean hasPicture() {
	  return hasParameter(KEY_PICUTRE_URL);
  }
  
  public boolean hasTimeStamp() {
	  return hasParameter(KEY_TIMESTAMP);
  }
  
  public boolean hasParameter(String key) {
	  try {
      // getString throws JSONException when the key is absent; that is logged and reported as
      // false. A present but empty value is also false.
      return (mParams != null && !TextUtils.isEmpty(mParams.getString(key)));
    } catch (JSONException e) { Log.e(TAG, e.getMessage()); }
    return false;
  }
  
  @Override
  public String toString() {
    // Only non-empty fields are written, so new Friend("123") gives {"zid":"123"}. Null is
    // returned only if a put fails.
    try {
      JSONObject jsonObject = new JSONObject();
      
      if (!TextUtils.isEmpty(mZid)) {
        jsonObject.put(KEY_ZID, mZid);
      }
      if (!TextUtils.isEmpty(mSNUID)) {
        jsonObject.put(KEY_SNUID, mSNUID);
      }
      if (!TextUtils.isEmpty(mName)) {
        jsonObject.put(KEY_NAME, mName);
      }
      if (mParams != null) {
        jsonObject.put(KEY_PARAMS, mParams);
      }
      
      return jsonObject.toString();
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return null;
  }

}
