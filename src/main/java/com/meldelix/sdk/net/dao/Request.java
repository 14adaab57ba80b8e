/*
 * Holds one row of the REQUEST table: a byte payload with the id of the client it belongs to, a
 * priority, a Wi-Fi-only flag and a creation time, each readable and writable through plain
 * getters and setters.
 */
package com.meldelix.sdk.net.dao;

/**
 * Entity mapped to table REQUEST.
 */
public class Request {

    /**
     * Boxed Long, so unlike the other numeric fields it can be null.
     */
    private Long id;
    private String clientId;
    private byte[] data;
    private int priority;
    private boolean wifiOnly;
    private long created;

    public Request(Long id, String clientId, byte[] data, int priority, boolean wifiOnly, long created) {
        this.id = id;
        this.clientId = clientId;
        // Stores the caller's array itself, not a copy, so later changes to that array show in
        // this entity, and getData hands back the same array.
        this.data = data;
        this.priority = priority;
        this.wifiOnly = wifiOnly;
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

}
