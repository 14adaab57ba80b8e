package com.meldelix.sdk.msc.feeds.model;

public class FeedImage {
    private static String TAG = FeedImage.class.getSimpleName();
    private String mPath;
    private String mType; 

    public FeedImage(String path, String type) {
        super();
        if (path == null || type == null) {
        	// throw to the caller so they're aware that we're not adding in a bad image to the feedattachment
        	throw new IllegalArgumentException("Image path or type cannot be null");
        }
        this.mPath = path;
        this.mType = type;
    }

    /**
     * Returns the path given to the constructor, which is never null because the constructor
     * rejects null.
     */
    public String getName() {
        return mPath;
    }

    public String getType() {
        return mType;
    }

}
