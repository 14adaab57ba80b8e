/*
 * Carries the media path and type that subclass constructors fill for requests sent with a media
 * file.
 */
package com.meldelix.sdk.msc.feeds.requests;

public abstract class MSCMultipartRequest<T> extends MSCRequest<T> {

    String mMediaPath;
    String mMediaType;

    public String getMediaPath() {
        return mMediaPath;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
