/*
 * One process-wide holder for the preferences and file-access implementations that storage code
 * reaches through INSTANCE; each can be swapped at runtime.
 */
package com.meldelix.sdk.localstorage;

import com.meldelix.sdk.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.localstorage.fileaccess.FileAccessManager;
import com.meldelix.sdk.localstorage.preferences.Prefs;
import com.meldelix.sdk.localstorage.preferences.PrefsManager;

public enum LocalStorage{
    INSTANCE;
    
    /**
     * Starts as the PrefsManager singleton; setPrefsManager replaces it for every later caller,
     * and the getter returns whatever was set, null included.
     */
    private Prefs 	 mPreferencesManager = PrefsManager.INSTANCE;
    private FileAccess mFileAccessManager = FileAccessManager.INSTANCE;
    
    public Prefs getPrefsManager(){
    	return mPreferencesManager;
    }

    public void setPrefsManager(Prefs prefsManager){
    	mPreferencesManager = prefsManager;
    }
    
    public FileAccess getFileAccessManager(){
        return mFileAccessManager;
    }
    
    public void setFileAccessManager(FileAccess fileManager){
        mFileAccessManager = fileManager;
    }
}
