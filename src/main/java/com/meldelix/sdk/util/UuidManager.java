/*
 * Supplies a random identifier that survives process restarts. The first call reads it from a
 * private SharedPreferences file. If it is absent there, the call generates a new one and saves
 * it. Later calls return the value held in a static field without touching preferences.
 */
package com.meldelix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidManager
{
    private static final String TAG = "UuidManager";
    /**
     * Process-wide cache. Once it is set, getUuid ignores its context argument for the rest of the
     * process's life.
     */
    private static String mUuid = null;
    public static final String BACKUP_PERFERENCES_FILE_NAME = "uuid_preferences";
    private static final String UUID_KEY = "uuid";
    
    public static String getUuid(Context context) {
        if ( mUuid == null )
        {
            // Recover UUID from shared preferences
            mUuid = UuidManager.restore(context);
            // restore returns null only when the key has never been saved, so generation and
            // saving happen on the first run only.
            if ( mUuid == null )
            {
                // Generate new UUID and back it up
                mUuid = UuidManager.generateNewUuid();
                Log.d( TAG, "Saving UUID: " + mUuid );
                UuidManager.save( mUuid, context );
            }
        }
        else
        {
            Log.d( TAG, "UUID already exists: " + mUuid );
        }
        return mUuid;
    }

    private static String generateNewUuid()
    {
        String ret = UUID.randomUUID().toString();
        // Removing the four hyphens from the 36-character UUID text leaves a 32-character value.
        ret = ret.toLowerCase().replace( "-", "" );
        Log.d( TAG, "Generating a new UUID: " + ret );
        return ret;
    }

    private static String restore(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences( BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE );
        String ret = sharedPreferences.getString( UUID_KEY, null );
        Log.d(TAG, "Retrieving key: " + UUID_KEY + " with value: " + ret);
        return ret;
    }

    private static void save(String value, Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString( UUID_KEY, value );
        // commit writes synchronously, so the value is on disk before getUuid returns it.
        editor.commit();
        
        Log.d(TAG, "Backing up locally in shared preferences: " + UUID_KEY + " value: " + value);
    }
}
