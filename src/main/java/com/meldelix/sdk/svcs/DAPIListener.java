package com.meldelix.sdk.svcs;

/**
 * Receives the result or the error of a network communication.
 */
public interface DAPIListener {
    /**
     * Called when a valid response comes back from the network.
     * @param response  The string response from the gateway.
     */
    public void onResult(String response);
    /**
     * Called when an invalid response comes back from the network.
     * @param e         An exception containing information relavent to
     * the type of exception from the network.
     */
    public void onException(Exception e);
}
