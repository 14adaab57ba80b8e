/*
 * Holds a feed attachment read from JSON. The constructor copies name, href, description and
 * custom data, defaulting absent keys to empty strings, and builds a FeedMedia for each object in
 * the media array. toJson writes the same keys back out, with media as an array of each item's own
 * JSON, and toString returns that JSON as text.
 */
package com.meldelix.sdk.msc.feeds.model;

import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Generic object representing a MSC feed attachment.
 * 
 *
 */
public class FeedAttachment {
	
	private static String TAG = FeedAttachment.class.getSimpleName();
	
	// Keys for media body
	private static final String KEY_MEDIA = "media";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_HREF = "href";
	private static final String KEY_NAME = "name";
	private static final String KEY_CUSTOM_DATA = "custom_data";

	private String mName;
	private String mHref;
	private String mDescription;
	private String mCustomData;
	private List<FeedMedia> mMedia;
	
	public FeedAttachment(JSONObject json) {
		
		// With a null JSON object every field, the media list included, stays null; toJson then
		// skips them all and getMedia returns null.
		if( json != null ) {
			
			mName = json.optString(KEY_NAME, "");
			mHref = json.optString(KEY_HREF, "");
			mDescription = json.optString(KEY_DESCRIPTION, "");
			mCustomData = json.optString(KEY_CUSTOM_DATA, "");
			JSONArray ms = json.optJSONArray(KEY_MEDIA);
			// The list is created even when the media key is missing, so for any non-null input
			// the media list is non-null, though possibly empty.
			mMedia = new ArrayList<FeedMedia>();
			if( ms != null ) {
				for(int i = 0; i < ms.length(); i++) {
					JSONObject mediaJSON = ms.optJSONObject(i);
					// Entries that are not JSON objects are skipped rather than failing the parse,
					// so [{...}, "x"] yields one media item.
					if(mediaJSON != null) {
						FeedMedia media = new FeedMedia(mediaJSON);
						mMedia.add(media);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Gets the href.
	 * 
	 * @return href
	 */
	public String getHref() {
		return mHref;
	}

	/**
	 * Gets the description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * Gets the custom data
	 * 
	 * @return media custom data
	 */
	public String getCustomData() {
		return mCustomData;
	}

	/**
	 * Gets the list of media. 
	 * 
	 * @return media
	 */
	public List<FeedMedia> getMedia() {
		return mMedia;
	}
		
	public JSONObject toJson() {
		
		JSONObject json = new JSONObject();

		try {		
			if(mName != null) {
				json.putOpt(KEY_NAME, mName);
			}
			
			if(mHref != null) {
				json.putOpt(KEY_HREF, mHref);
			}
			
			if(mDescription != null) {
				json.putOpt(KEY_DESCRIPTION, mDescription);
			}
						
			if(mCustomData != null){
				json.putOpt(KEY_CUSTOM_DATA, mCustomData);
			}
						
			// An empty media list is left out entirely rather than written as an empty array.
			if(mMedia != null && !mMedia.isEmpty()) {
				JSONArray mediaJSONArray = new JSONArray();
				for(FeedMedia fm : mMedia) {
					mediaJSONArray.put(fm.toJson());
				}
				
				json.putOpt(KEY_MEDIA, mediaJSONArray);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to generate the FeedAttachment json", e);
		}
		
		Log.d(TAG, "FeedAttachment toJson(): " + json.toString());
		return json;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * Object which encapsulates all data specific to a media attachment.
	 * 
	 *
	 */
	private class FeedMedia {
		
		// Keys for media
		private static final String KEY_TYPE = "type";
		private static final String KEY_SRC = "src";
				
		private String mType;
		private String mSrc;
		private String mHref;
		
		/**
		 * Absent keys become empty strings, so a media entry read from JSON has no null fields;
		 * its href key is the outer class's KEY_HREF.
		 */
		public FeedMedia(JSONObject json) {
			
			if(json != null) {
				
				mType = json.optString(KEY_TYPE, "");
				mSrc = json.optString(KEY_SRC, "");
				mHref = json.optString(KEY_HREF, "");
			}
		}

		public String getType() {
			return mType;
		}

		public void setType(String type) {
			mType = type;
		}

		public String getSrc() {
			return mSrc;
		}

		public void setSrc(String src) {
			mSrc = src;
		}

		public String getHref() {
			return mHref;
		}

		public void setHref(String href) {
			mHref = href;
		}
		
		public JSONObject toJson() {
			
			JSONObject json = new JSONObject();
			try {
				if(mType != null) {
					json.putOpt(KEY_TYPE, mType);
				}
							
				if(mSrc != null) {
					json.putOpt(KEY_SRC, mSrc);
				}
								
				if(mHref != null) {
					json.putOpt(KEY_HREF, mHref);
				}
			}catch (JSONException e) {
				// Logs under the outer class's TAG, since FeedMedia declares no tag of its own.
				Log.e(TAG, "Unable to generate the FeedMedia json", e);
			}	
			
			Log.d(TAG, "FeedMedia toJson(): " + json.toString());
			return json;
		}
		
		@Override
		public String toString() {
			return toJson().toString();
		}
	}
}
