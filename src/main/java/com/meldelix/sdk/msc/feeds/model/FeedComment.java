package com.meldelix.sdk.msc.feeds.model;

public class FeedComment {
	private String mKey;
	private String mCommenterZid;
	private long mCommentTimestamp;
	private String mComment;
	
	/**
	 * key is "timestamp:commenterZid", e.g. "1500:abc" gives 1500 and "abc"; parts after the
	 * second are ignored. A key without a colon is taken whole as the zid with timestamp 0. A
	 * non-numeric first part makes Long.valueOf throw NumberFormatException.
	 */
	public FeedComment(String key, String comment) {
		if ( key != null ) {
			String[] commentMetadata = key.split(":");
			if ( commentMetadata.length >= 2 ) {
				mCommentTimestamp = Long.valueOf(commentMetadata[0]);
				mCommenterZid = commentMetadata[1];
			} else {
				mCommenterZid = key;
				mCommentTimestamp = 0;
			}
			mKey = key;
		} else {
			mKey = null;
			mCommenterZid = null;
			mCommentTimestamp = 0;
		}
		mComment = comment;		
	}
	/**
	 * @return the commenterZid
	 */
	public String getCommenterZid() {
		return mCommenterZid;
	}
	/**
	 * @param commenterZid the commenterZid to set
	 */
	public void setCommenterZid(String commenterZid) {
		this.mCommenterZid = commenterZid;
	}
	/**
	 * @return the commentTimestamp
	 */
	public long getCommentTimestamp() {
		return mCommentTimestamp;
	}
	/**
	 * @param commentTimestamp the commentTimestamp to set
	 */
	public void setCommentTimestamp(long commentTimestamp) {
		this.mCommentTimestamp = commentTimestamp;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return mComment;
	}
	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.mComment = comment;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return mKey;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.mKey = key;
	}
	
	
}
