package com.meldelix.sdk.localstorage.fileaccess;

import java.io.Serializable;

/**
 * Base for objects stored by writeObject; hooks run around each disk round trip.
 */
public abstract class SerializableObject implements Serializable {

    private static final long serialVersionUID = 2942622580003183788L;

    /**
     * Called prior to writing the data out to disk.
     */
    public abstract void preSerialize();

    /**
     * Called after the object has been read back from disk.
     */
    public abstract void postInflation();

}
