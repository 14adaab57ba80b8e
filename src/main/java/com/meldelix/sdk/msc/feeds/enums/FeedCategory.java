/*
 * Maps each feed category to a short code. optValueOf returns the first value whose code equals
 * the given string ignoring case, or the supplied default, so a null or unknown code yields the
 * default.
 */
package com.meldelix.sdk.msc.feeds.enums;

/**
 *
 * Categories for MSC Feeds.
 *
 */
public enum FeedCategory {
	
	GAME_FEED("gf"),
	DYNAMIC_ACTOR_FEED("daf"),
	FRIEND_FEED("ff"),
	FRIENDS_WALL_POST_FEED("fwpf"),
	JUST_JOINED_FEED("jjf"),
	GIFT_FEED("gif"),
	APP_WALL_POST_FEED("awpf"),
	STATUS_UPDATE("su"),
	IMPLICIT_FEED("if"),
	TRACER_FEED("tf");
	
	public final String category;
	
	private FeedCategory(String c) {
		category = c;
	}
	
	public static FeedCategory optValueOf(String c, FeedCategory defaultCategory) {
		FeedCategory type = defaultCategory;
		for(FeedCategory t : values()) {
			if(t.category.equalsIgnoreCase(c)) {
				type = t;
				break;
			}
		}
		return type;
	}
}
