/*
 * Declares the one callback, carrying fbUid, fbAccessToken and fbExpires strings.
 */
package com.meldelix.sdk.msc;

public interface FriendsFBActionsListener {
	void facebookConnected(final String fbUid, final String fbAccessToken,
			final String fbExpires);
}
