package com.meldelix.sdk.msc.feeds.model;

import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * MSC Feed object.
 * 
 */
public class Feed {
		
	private static final String TAG = Feed.class.getSimpleName();
		
	// Keys used for serializing/deserializing feeds
	private static final String KEY_BODY = "b";
	/**
	 * Short keys of the feed JSON; parsing and toJson both rely on them, so a change here alters
	 * both directions.
	 */
	private static final String KEY_LIKE_ZIDS = "3";
	private static final String KEY_LIKE_COUNT = "9";
	private static final String KEY_COMMENT_COUNT = "7";
	private static final String KEY_COMMENTS = "0";

	private FeedBody mBody;
	private List<String> mLikeZids;
	private int mLikeCount;
	private int mCommentCount;
	private Map<String, FeedComment> mComments;			

	/**
	 * Default constructor for creating an empty Feed.
	 * 
	 */
	public Feed() {
		
		init();
	}
	
	/**
	 * Convenience constructor for creating a feed from a body.
	 * 
	 * @param body the body of the feed.
	 */
	public Feed(FeedBody body) {
		
		// Only the body is set: like zids and comments stay null and counts stay zero, unlike the
		// no-argument constructor.
		this.mBody = body;
	}
		
	/**
	 * Creates a feed from the passed in parameters.
	 * 
	 * @param body the feed body
	 * @param likeZids the ID's of the users who have liked the feed
	 * @param likeCount number of likes on the feed
	 * @param comments the feed comments
	 * @param commentCount number of comments on the feed
	 */
	public Feed(FeedBody body, List<String> likeZids, int likeCount, Map<String, FeedComment> comments, int commentCount) {
		
		this.mBody = body;
		this.mLikeZids = likeZids;
		this.mLikeCount = likeCount;
		this.mCommentCount = commentCount;
		this.mComments = comments;
	}
			
	/**
	 * Create feed from a JSON object.
	 * 
	 * @param json containing the feed data
	 */
	public Feed(JSONObject json) {
		
		// A null json falls back to init(), giving the same empty state as the default
		// constructor.
		if( json != null) {
			
			// Figure out the body
			JSONObject body = json.optJSONObject(KEY_BODY);
			if( body != null ) {
				this.mBody = new FeedBody(body);
			} else {
				this.mBody = null;
			}
			
			// Get like zids
			JSONArray likeZidsJson = json.optJSONArray(KEY_LIKE_ZIDS);
			// Always a fresh mutable list, even when the key is absent, so callers can add to it.
			mLikeZids = new ArrayList<String>();
			if(likeZidsJson != null) {
				for(int i = 0; i < likeZidsJson.length(); i++) {
					String likezid = likeZidsJson.optString(i);
					if(likezid != null) {
						mLikeZids.add(likezid);
					}
				}
			}
			
			// Get like & comment counts
			mLikeCount = json.optInt(KEY_LIKE_COUNT, 0);
			mCommentCount = json.optInt(KEY_COMMENT_COUNT, 0);

			// Get comments
			JSONObject zero = json.optJSONObject(KEY_COMMENTS);			
			// Stays an immutable empty map unless at least one comment key is present; only then
			// is a mutable HashMap built.
			mComments = Collections.emptyMap();
			if(zero != null) {
				JSONArray ckeys = zero.names();
				if(ckeys != null) {
					int clength = ckeys.length();
					if(clength > 0) {
						mComments = new HashMap<String, FeedComment>(clength);
						for(int i = 0; i < clength; i++) {
							String key = ckeys.optString(i);
							if( key != null ) {
								// Each comment is keyed by its JSON field name and its value is
								// read as a string.
								mComments.put(key, new FeedComment(key, zero.optString(key)));
							}
						}						
					}
				}
			}			
 		} else {
 			init();
 		}
	}
	
	/**
	 * Simple helper method to initialize this Feed
	 * 
	 */
	private void init() {
		
 		 mBody = null;
 		 // These empty collections are immutable, so adding through getLikeZids() or getComments()
 		 // throws UnsupportedOperationException.
 		 mLikeZids = Collections.emptyList();
		 mLikeCount = 0;
		 mCommentCount = 0;
		 mComments = Collections.emptyMap();		
	}
	
	/**
	 * Get the body of the feed.
	 * 
	 * @return the body
	 */
	public FeedBody getBody() {
		return mBody;
	}

	/**
	 * Sets the feed body.
	 * 
	 * @param body the feed body to set.
	 */
	public void setBody(FeedBody body) {
		this.mBody = body;
	}

	/**
	 * Gets the zids of the friends who have liked this feed.
	 * 
	 * @return friend zids that like this feed
	 */
	public List<String> getLikeZids() {
		// Returns the internal list itself, so changes made by the caller change this feed.
		return mLikeZids;
	}

	/**
	 * Sets the zids of the friends who like this feed.
	 * 
	 * @param likeZids friend zids who like this feed
	 */
	public void setLikeZids(List<String> likeZids) {
		this.mLikeZids = likeZids;
	}

	/**
	 * Gets the number of likes on this feed.
	 * 
	 * @return number of likes
	 */
	public int getLikeCount() {
		return mLikeCount;
	}

	/**
	 * Sets the number of likes on this feed.
	 * 
	 * @param likeCount number of likes
	 */
	public void setLikeCount(int likeCount) {
		this.mLikeCount = likeCount;
	}

	/**
	 * Gets the number of comments on this feed.
	 * 
	 * @return number of comments
	 */
	public int getCommentCount() {
		return mCommentCount;
	}

	/**
	 * Sets the number of comments on this feed.
	 * 
	 * @param commentCount number of comments
	 */
	public void setCommentCount(int commentCount) {
		this.mCommentCount = commentCount;
	}

	/**
	 * Gets the comments on this feed.
	 * 
	 * @return the comments keyed by comment key
	 */
	public Map<String, FeedComment> getComments() {
		return mComments;
	}

	/**
	 * Sets the comments on this feed.
	 * 
	 * @param comments comments to set on this feed, keyed by comment key
	 */
	public void setComments(Map<String, FeedComment> comments) {
		this.mComments = comments;
	}
	
	/**
	 * Fields equal to their defaults are left out: counts of zero or less and empty collections.
	 * Parsing the result back gives 0 and empty collections again.
	 */
	public JSONObject toJson() {
		
		JSONObject json = new JSONObject();
		try {
			if( this.mBody != null ) {
				json.putOpt(KEY_BODY, this.mBody.toJson());
			}
			
			if( this.mLikeCount > 0 ) {
				json.putOpt(KEY_LIKE_COUNT, this.mLikeCount);
			}
			
			if( this.mCommentCount > 0 ) {
				json.putOpt(KEY_COMMENT_COUNT, this.mCommentCount);
			}
			
			if( this.mComments != null && !this.mComments.isEmpty() ) {
				
				JSONObject jsonComments = new JSONObject();
				
				// Serialize comments
				for(FeedComment ckey : this.mComments.values()) {
					jsonComments.putOpt(ckey.getKey(), ckey.getComment());
				}
				
				json.putOpt(KEY_COMMENTS, jsonComments);
			}
			
			if( this.mLikeZids != null && !this.mLikeZids.isEmpty() ) {
				JSONArray likeZidsArray = new JSONArray();
				
				// Serialize liker list
				for(String a : this.mLikeZids) {
					likeZidsArray.put(a);
				}
				
				json.putOpt(KEY_LIKE_ZIDS, likeZidsArray);
			}				
		} catch (JSONException e) {
			Log.e(TAG, "Unable to generate the Feed json", e);
		}		
		
		// Logs at debug level on every call, including every toString().
		Log.d(TAG, "Feed toJson(): " + json.toString());
		
		return json;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}		
}
