/*
 * Pairs each feed type with a numeric id. optValueOf returns the type with that id or the default:
 * 2 gives FEED_ACTION, 3 gives the default.
 */
package com.meldelix.sdk.msc.feeds.enums;

public enum FeedType {
	
	FEED_PUBLISH(1),
	FEED_ACTION(2);
	
	public final int typeId;
	
	private FeedType(int type) {
		typeId = type;
	}
	
	public static FeedType optValueOf(int t, FeedType defaultType) {
		FeedType type = defaultType;
		for(FeedType ft : values()) {
			if(ft.typeId == t) {
				type = ft;
				break;
			}
		}
		return type;
	}
}
