package com.meldelix.sdk.localstorage.preferences;

import android.content.Context;

/**
 * The Prefs API wraps SharedPreferences with optional encryption, lets callers
 * register listeners that are told when a value is set, and allows the use of
 * different SharedPreference files.
 */
public interface Prefs {

    /**
     * Name of the SharedPreferences file used by setup(<boolean>) and by
     * setup(<boolean>, null).
     */
    public static final String DEFAULT_SHARED_PREFS_FILENAME = "Prefs";
   
    /**
     * This should be called before setup() and before any get(), set()
     * or register* methods are called.
     * @param context
     */
    public void init(Context context);
  
    /**
     * Used before get(), set() or register* methods are called. 
     * @param isPrivate to indicate whether shared prefs is public or private;
     * the file is opened private to this app either way
     * @param fileName name of the file on disk that holds the shared prefs data.
     */
    public void setup(final boolean isPrivate, 
            final String fileName);
   
    /**
     * Invokes setup(<boolean>, "Prefs") which defaults to the DEFAULT_SHARED_PREFS_FILENAME.
     * @param isPrivate to indicate whether shared prefs is public or private;
     * the file is opened private to this app either way
     */
    public void setup(final boolean isPrivate);

    /**
     * 
     * @param key the key to look up
     * @param defaultValue the value to send to the caller if this key hasn't been set yet
     * @return the key's int value, or defaultValue if the key hasn't been set yet
     */
    public int getInt(final String key, final int defaultValue);

    /**
     * 
     * @param key the key to look up
     * @param defaultValue the value to send to the caller if this key hasn't been set yet
     * @return the key's long value, or defaultValue if the key hasn't been set yet
     */
    public long getLong(final String key, final long defaultValue);

    /**
     * 
     * @param key the key to look up
     * @param defaultValue the value to send to the caller if this key hasn't been set yet
     * @return the key's float value, or defaultValue if the key hasn't been set yet
     */
    public float getFloat(final String key, final float defaultValue);

    /**
     * 
     * @param key the key to look up
     * @param defaultValue the value to send to the caller if this key hasn't been set yet
     * @return the key's String value, or defaultValue if the key hasn't been set yet
     */
    public String getString(final String key, final String defaultValue);

    /**
     * 
     * @param key the key to look up
     * @param defaultValue the value to send to the caller if this key hasn't been set yet
     * @return the key's boolean value, or defaultValue if the key hasn't been set yet
     */
    public boolean getBoolean(final String key,final boolean defaultValue);

    
    /**
     * Set an integer value for a config key and notify all registered listeners.
     * @param key Config key in which we wish to store the provided value.
     * @param value The value we wish to store.
     */
    public void setInt(final String key,final int value);

    /**
     * Set a long value for a config key and notify all registered listeners.
     * @param key Config key in which we wish to store the provided value.
     * @param value The value we wish to store.
     */
    public void setLong(final String key, final long value);

    /**
     * Set a float value for a config key and notify all registered listeners.
     * @param key Config key in which we wish to store the provided value.
     * @param value The value we wish to store.
     */
    public void setFloat(final String key, final float value);
    
    /**
     * Set a String value for a config key and notify all registered listeners.
     * @param key Config key in which we wish to store the provided value.
     * @param value The value we wish to store.
     */
    public void setString(final String key, final String value);
    
    /**
     * Set a boolean value for a config key and notify all registered listeners.
     * @param key Config key in which we wish to store the provided value.
     * @param value The value we wish to store.
     */
    public void setBoolean(final String key,final boolean value);

    /**
     * Register a listener to get config changes.
     * @param listener the PrefsListener that should get callbacks when Prefs
     *          values are set.
     */
    public void registerListener(PrefsListener listener);

    /**
     * Remove a listener that's had registerListener() called on it before.
     * @param listener Interface you don't want to notify about changes
     */
    public void deregisterListener(final PrefsListener listener);

    /**
     * Interface called with the config key that got changed.
     */
    public interface PrefsListener {
        /**
         * Called when a value is set.
         * @param key The key that was changed.
         */
        void onConfigChanged(final String key);
    }

    /**
     * Stores the value encrypted under key as Base64 text; read it back with getDecryptedString,
     * because getString returns the stored encoded text, not the value.
     */
    public void setEncryptedString(String key, String value);

    /**
     * The int is stored as its decimal string, then encrypted the same way as setEncryptedString.
     */
    public void setEncryptedInt(String key, int value);

    /**
     * The long is stored as its decimal string, then encrypted the same way as setEncryptedString.
     */
    public void setEncryptedLong(String key, long value);

    /**
     * The float is stored as String.valueOf text, so getDecryptedFloat can parse it back.
     */
    public void setEncryptedFloat(String key, float value);

    /**
     * The boolean is stored as "true" or "false" text, then encrypted.
     */
    public void setEncryptedBoolean(final String key, boolean value);

    /**
     * Returns defaultValue when the key is unset or the stored text cannot be decrypted.
     */
    public String getDecryptedString(String key, String defaultValue);

    /**
     * Returns defaultValue when the key is unset or the decrypted text is not an int.
     */
    public int getDecryptedInt(String key, int defaultValue);

    /**
     * Returns defaultValue when the key is unset or the decrypted text is not a long.
     */
    public long getDecryptedLong(String key, long defaultValue);

    /**
     * Returns defaultValue when the key is unset or the decrypted text is not a float.
     */
    public float getDecryptedFloat(String key, float defaultValue);

    /**
     * Text other than "true" (any case) that decrypts successfully gives false, not defaultValue.
     */
    public boolean getDecryptedBoolean(String key, boolean defaultValue);
}
