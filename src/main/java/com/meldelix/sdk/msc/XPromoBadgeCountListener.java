/*
 * Declares one callback that delivers a new badge count with a lifespan string.
 */
package com.meldelix.sdk.msc;

public interface XPromoBadgeCountListener
{


	public void updateCount(int newCount, String lifespan);
	
}
