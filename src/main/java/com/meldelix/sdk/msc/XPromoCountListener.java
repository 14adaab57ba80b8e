package com.meldelix.sdk.msc;

/**
 * A listener to receive updates when getBadgeCount receives a new count.
 */
public interface XPromoCountListener {
	
	/**
	 * The callback that the implementor will receive when getBadgeCount receives a new count.
	 * @param newCount The new count as reported by the X-Promo service.
	 */
	public void updateCount(int newCount);

}
