package com.meldelix.sdk.localstorage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.meldelix.sdk.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Translates Prefs calls to SharedPreferences calls, optionally encrypting
 * the stored values, and lets registered listeners know when values are set.
 */
public enum PrefsManager implements Prefs {
    // this is a good little singleton.
    INSTANCE;

    /* this is the key we use to do aes encryption (placeholder bytes). */
    private static final SecretKey AES_KEY =
            new SecretKeySpec(new byte[] {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
                    "AES");
    
    /* the error log tag for this class for convenience. */
    private static final String LOG_TAG = "PrefsManager";
   
    /**
     * Listeners that are called synchronously whenever a value is set.
     */
    private final Set<PrefsListener> mListeners =
            new HashSet<PrefsListener>();
    
    /*
     * Variable indicates whether the Prefs has been initialized.
     */
    private boolean mInitialized = false;

    /*
     * Keeps track of the current SharedPreference used.
     */
    private SharedPreferences mPrefs = null;
    
    /**
     * Instance of the application context in use.
     */
    private Context mContext;
  
    /**
     * This should be called before setup() and before any get(), set()
     * or register* methods are called.
     * @param context
     */
    @Override
    public void init(final Context context) {
        // A null context is ignored and leaves the manager uninitialized. Only the application
        // context is kept, so this singleton does not hold an Activity alive.
        if (context != null) {
            mContext = context.getApplicationContext();
            mInitialized = true;
        }
    }
    
    /**
     * Used before get(), set() or register* methods are called. 
     * @param isPrivate to indicate whether shared prefs is public or private;
     * the file is opened private to this app either way
     * @param fileName name of the file on disk that holds the shared prefs data.
     */
    @Override
    public void setup(final boolean isPrivate, final String fileName) {
        // Before init this does nothing, and mPrefs stays null.
        if (mInitialized) {
            // isPrivate does not affect the mode. A null fileName falls back to
            // DEFAULT_SHARED_PREFS_FILENAME.
            mPrefs = mContext.getSharedPreferences(
                    (fileName == null) ? DEFAULT_SHARED_PREFS_FILENAME : fileName, 
                    Context.MODE_PRIVATE);
            // Switching files drops every registered listener, so callers must register again
            // after each setup.
            mListeners.clear();
        }
    }
   
    /**
     * Invokes setup(<boolean>, "Prefs") which defaults to the DEFAULT_SHARED_PREFS_FILENAME.
     * @param isPrivate to indicate whether shared prefs is public or private;
     * the file is opened private to this app either way
     */
    @Override
    public void setup(final boolean isPrivate) {
        // Same as setup(isPrivate, null).
        setup(isPrivate, DEFAULT_SHARED_PREFS_FILENAME);
    }

    /**
     * mInitialized is set by init alone, so setup must also have run before any getter or setter.
     * Otherwise mPrefs is null here.
     */
    @Override
    public int getInt(final String key, final int defaultValue) {
        return (mInitialized) ? (mPrefs.getInt(key, defaultValue)) : defaultValue;
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return (mInitialized) ? (mPrefs.getLong(key, defaultValue)) : defaultValue;
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return (mInitialized) ? (mPrefs.getFloat(key, defaultValue)) : defaultValue;
    }

    @Override
    public String getString(final String key, final String defaultValue) {
        return (mInitialized) ? (mPrefs.getString(key, defaultValue)) : defaultValue;
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return (mInitialized) ? (mPrefs.getBoolean(key, defaultValue)) : defaultValue;
    }

    /**
     * commit() writes synchronously before listeners run, so a listener that reads the key sees
     * the new value. Before init the value is dropped and nobody is notified.
     */
    @Override
    public void setInt(final String key, final int value) {
        if (mInitialized) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, value);
            editor.commit();
            notifyListeners(key);
        }
    }

    @Override
    public void setLong(final String key, final long value) {
        if (mInitialized) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, value);
            editor.commit();
            notifyListeners(key);
        }
    }

    @Override
    public void setFloat(final String key, final float value) {
        if (mInitialized) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putFloat(key, value);
            editor.commit();
            notifyListeners(key);
        }
    }

    @Override
    public void setString(final String key, final String value) {
        if (mInitialized) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, value);
            editor.commit();
            notifyListeners(key);
        }
    }

    @Override
    public void setBoolean(final String key, final boolean value) {
        if (mInitialized) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
            notifyListeners(key);
        }
    }

    /**
     * Synchronized on the same instance as notifyListeners, so the set cannot change while it is
     * being copied.
     */
    @Override
    public synchronized void registerListener(final PrefsListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void deregisterListener(final PrefsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls onConfigChanged() of every registered PrefsListener with the
     * key provided.
     * @param key The key for which we'd like to notify any registers
     */
    private synchronized void notifyListeners(final String key) {
        // Iterating a copy lets a listener register or deregister from inside onConfigChanged
        // without a ConcurrentModificationException. Callbacks run on the setter's thread while
        // this lock is held.
        for (final PrefsListener listener : new HashSet<PrefsListener>(mListeners)) {
            listener.onConfigChanged(key);
        }
    }

    /**
     * This is used to create the initialization vector for the encryption.
     * @param realKey -- the key value in plain text that you are going to do 'set*', 'get*'
     * @return the initialization vector for this key -- 16 bytes because the block size is 16 bytes.
     */
    private static byte[] getInitializationVector(final String realKey) {
        // The IV depends only on the key name, so encryption and decryption derive the same one
        // without storing it. Example: key "abc" repeats to "abcabcabcabcabcabc" (18 chars), and
        // the first 16 bytes become the IV.
        StringBuilder ivBuilder = new StringBuilder(realKey);
        
        /* stretch the key length to 16 bytes -- make this into a function
         * so that we can simply call 'getInitializationVector' for both
         * encryption and decryption. 
         */
        while (ivBuilder.length() < 16) {
            ivBuilder.append(realKey);
        }
        
        /* Now work with the key as a byte array. */
        byte[] ivBuilderBytes = ivBuilder.toString().getBytes();
        
        // AES works in 16-byte blocks, so CBC needs exactly a 16-byte IV.
        byte[] iv = new byte[16];
        
        /* lop off any part of the key over 16 bytes. */
        for (int i = 0; i < 16; i++) {
            iv[i] = ivBuilderBytes[i];
        }
        return iv;
        
    }
   
    /**
     * Setup an encrypted string value for a key.
     * @param key the key to use
     * @param realValue the value before encryption (plain text)
     */
    @Override
    public void setEncryptedString(final String key,
            final String realValue) {
        // The same key and value always produce the same ciphertext, because the IV is fixed per
        // key.
        try {
            final byte[] iv = getInitializationVector(key);
            final AlgorithmParameterSpec algorithmParamSpec =
                    new IvParameterSpec(iv);
            Cipher cipher =
                    Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, AES_KEY, algorithmParamSpec);
            // getBytes() and new String() both use the platform default charset, so the encrypting
            // side and the decrypting side must agree on it.
            byte[] cipherText = cipher.doFinal(realValue.getBytes());
            final String cipherTextBase64 = new String(Base64.encode(
                    cipherText, Base64.DEFAULT));
            // Storing through setString means listeners are notified and nothing is stored before
            // init. On any caught crypto error nothing is stored and no listener is told.
            setString(key, cipherTextBase64);
        } catch (NoSuchPaddingException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        }
    }
   
    /**
     * Setup an encrypted int value for a key.
     * @param key the key to use
     * @param realValue the value before encryption (plain int)
     */
    @Override
    public void setEncryptedInt(final String key, final int realValue) {
        // Stored as decimal text, e.g. 42 becomes "42", which getDecryptedInt parses back.
        setEncryptedString(key, String.valueOf(realValue));
    }
    
    /**
     * Setup an encrypted long value for a key.
     * @param key the key to use
     * @param realValue the value before encryption (plain long)
     */
    @Override
    public void setEncryptedLong(final String key, final long realValue) {
        setEncryptedString(key, String.valueOf(realValue));
    }
    
    /**
     * Setup an encrypted float value for a key.
     * @param key the key to use
     * @param realValue the value before encryption (plain float)
     */
    @Override
    public void setEncryptedFloat(final String key, final float realValue) {
        setEncryptedString(key, String.valueOf(realValue));
    }
    
    /**
     * Setup an encrypted boolean value for a key.
     * @param key the key to use
     * @param realValue the value before encryption (plain boolean)
     */
    @Override
    public void setEncryptedBoolean(final String key, final boolean realValue) {
        setEncryptedString(key, String.valueOf(realValue));
    }
  
    /**
     * @param key the given key to look up
     * @param defaultValue value to be returned if it fails to
     * decode or decrypt.
     * @return the (decrypted) value stored for this key
     */
    @Override
    public String getDecryptedString(final String key, final String defaultValue) {
        // Every failure path below leaves this default in place.
        String returnString = defaultValue;
        try {
            /* All encrypted string need to do update the initialization vector
             * and AES cipher to be 'decrypt'. 
             */
            final byte[] iv = getInitializationVector(key);
            final AlgorithmParameterSpec algorithmParamSpec =
                    new IvParameterSpec(iv);
            final Cipher cipher =
                    Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, AES_KEY, algorithmParamSpec);
            
            /* the encrypted value stored against the key (a Base64 encoded
             *  string. */
            final String cipherTextBase64 = getString(key, defaultValue);
           
            /* If the returned value equals defaultValue, the logic
             * below is skipped and the defaultValue is returned.
             */
            if (cipherTextBase64 != null && !cipherTextBase64.equalsIgnoreCase(defaultValue)) {
                final byte[] cipherText = Base64.decode(
                        cipherTextBase64.getBytes(), Base64.DEFAULT);
                // With a wrong key or a corrupted value, this usually throws BadPaddingException,
                // which is logged, and the default is returned.
                final byte[] plainText = cipher.doFinal(cipherText);
                returnString = new String(plainText);
            }
            
        } catch (NoSuchPaddingException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        }
        return returnString;
    }
   
    /**
     * @param key the given key to look up
     * @param defaultValue value to be returned if it fails to
     * decode or decrypt.
     * @return the (decrypted) integer value stored for this key
     */
    @Override
    public int getDecryptedInt(String key,
            final int defaultValue) {
        int returnInt = defaultValue;
        try {
            /* The value is stored as a string and parsed to an integer here;
             * if parsing fails the default value is returned.
             */
            final String decryptedString = getDecryptedString(key,
                    String.valueOf(defaultValue));
            returnInt = Integer.parseInt(decryptedString);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        }
        return returnInt;
    }

    /**
     * @param key the given key to look up
     * @param defaultValue value to be returned if it fails to
     * decode or decrypt.
     * @return the (decrypted) long value stored for this key
     */
    @Override
    public long getDecryptedLong(String key,
            final long defaultValue) {
        long returnLong = defaultValue;
        try {
            /* The value is stored as a string and parsed to a long here;
             * if parsing fails the default value is returned.
             */
            returnLong = Long.parseLong(getDecryptedString(key,
                    String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        }
        return returnLong;
    }
  
    /**
     * @param key the given key to look up
     * @param defaultValue value to be returned if it fails to
     * decode or decrypt.
     * @return the (decrypted) float value stored for this key
     */
    @Override
    public float getDecryptedFloat(String key,
            final float defaultValue) {
        float returnFloat = defaultValue;
        try {
            /* The value is stored as a string and parsed to a float here;
             * if parsing fails the default value is returned.
             */
            returnFloat = Float.parseFloat(getDecryptedString(key,
                    String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
        }
        return returnFloat;
    }

    /**
     * @param key the given key to look up
     * @param defaultValue value to be returned if it fails to
     * decode or decrypt.
     * @return the (decrypted) boolean value stored for this key
     */
    @Override
    public boolean getDecryptedBoolean(String key,
            final boolean defaultValue) {
        // parseBoolean never throws, so no catch is needed. An unset key returns the default as
        // "true" or "false" text.
        final String defaultValueString = String.valueOf(defaultValue);
        /* The value is stored as a string and parsed to a boolean here. */
        final String returnValue = getDecryptedString(
                key, defaultValueString);
        return Boolean.parseBoolean(returnValue);
    }

}
