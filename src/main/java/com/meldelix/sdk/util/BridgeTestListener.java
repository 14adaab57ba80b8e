package com.meldelix.sdk.util;

/**
 * Receives the outcome of a test as a single pass or fail flag.
 */
public interface BridgeTestListener {
    
    /** 
     * Called by the test
     * 
     * @param success if the test was a success 
     */
    public void testResult(boolean success);
}
