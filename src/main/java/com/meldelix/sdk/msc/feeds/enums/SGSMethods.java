package com.meldelix.sdk.msc.feeds.enums;

/**
 * 
 * SGS API methods used by feeds.
 * 
 *
 */
public enum SGSMethods {
				
		GET_FEED("sgs.getFeed"),
		PUBLISH_FEED("sgs.publishFeed"),
		ADD_FEED_ATTACHMENT("sgs.addFeedAttachment");
		
		/**
		 * Full dotted method name, e.g. "sgs.getFeed".
		 */
		public final String method;
		
		private SGSMethods(String m) {
			method = m;
		}
}
