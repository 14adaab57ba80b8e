/*
 * Resolves relative paths against one of four app storage roots picked by FileType, then reads,
 * writes, appends, deletes, moves or serializes files there. The write paths, and readObject,
 * first call getRootLocation and then verifyPath, which rejects bad paths and creates parent
 * directories, before the byte work is handed to FileUtils or to object streams. The single enum
 * constant holds the application context set by init, and init must run before any call that
 * resolves a root, because getRootLocation dereferences that context. Handled failures are logged
 * and returned as false or null rather than thrown.
 */
package com.meldelix.sdk.localstorage.fileaccess;

import android.content.Context;
import android.os.Environment;

import com.meldelix.sdk.util.FileUtils;
import com.meldelix.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public enum FileAccessManager implements FileAccess {
    INSTANCE;

    private static final String LOG_TAG = "FileAccessManager";

    /**
     * Application context shared by every caller of INSTANCE; it stays null until init receives a
     * non-null context.
     */
    private Context mContext;

    /**
     * Returns true only when path names a file, not a directory, below location and any parent
     * directories exist or could be created. Example: "data/user/a.txt" splits into three parts,
     * so "data/user" is passed to FileUtils.createDirectories; "a.txt" is one part and is valid
     * without creating anything.
     */
    private boolean verifyPath(File location, String path) {
        boolean isValid = false;
        if (location == null) {
            Log.e(LOG_TAG, "Location cannot be null when verifying path");
            isValid = false;
        } else if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
            isValid = false;
        } else if (path.lastIndexOf("/") == (path.length()-1)) {
            Log.e(LOG_TAG, "Path to file is a directory.  'path' String ends with '/'");
            isValid = false;
        } else {
            String[] pathComponents = path.split("/");
            if (pathComponents.length > 1) {
                // Everything before the last slash is the directory chain that must exist before
                // the file can be opened.
                String subdir = path.substring(0, path.lastIndexOf("/"));
                isValid = FileUtils.createDirectories(location, subdir);
            } else {
                isValid = true;
            }

            if (!isValid) {
                Log.e(LOG_TAG, "Unable to create directories needed to save file");
            }
        }

        return isValid;
    }

    public void init(Context context) {
        if (context != null) {
            // Keeps the application context instead of the caller's; a null argument leaves any
            // earlier value unchanged.
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Verifies whether external storage options currently exist
     *
     * @return true if available otherwise false
     */
    public boolean isExternalStorageConnected() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or removed storage reports false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Obtain the root content folder by file type/locale
     *
     * @param fileType - the type of file to base the root location
     */
    private File getRootLocation(FileType fileType) {
        // Mapping: EXTERNAL gives getExternalFilesDir(null), EXTERNAL_CACHE gives
        // getExternalCacheDir, INTERNAL gives getFilesDir and INTERNAL_CACHE gives getCacheDir;
        // external types stay null while storage is not mounted, and callers treat a null root as
        // failure.
        File rootLocation = null;
        if (fileType.isExternalType()) {
            if (isExternalStorageConnected()) {
                if (fileType.isCacheType()) {
                    rootLocation = mContext.getExternalCacheDir();
                } else {
                    rootLocation = mContext.getExternalFilesDir(null);
                }
            }
        } else {
            if (fileType.isCacheType()) {
                rootLocation = mContext.getCacheDir();
            } else {
                rootLocation = mContext.getFilesDir();
            }
        }

        if (rootLocation == null) {
            Log.e(LOG_TAG, "Could not acquire storage location " + fileType.toString());
        }

        return rootLocation;
    }

    /**
     * Builds the File without validating path, checking existence or creating directories; the
     * result is null only when no root is available.
     */
    public File getFileObject(String path, FileType fileType) {

        File file = null;
        File rootLocation = getRootLocation(fileType);
        if (rootLocation != null) {
            file = new File(rootLocation, path);
        }

        return file;
    }

    public boolean saveToFile(String path, CharSequence contents, FileType fileType) {
        boolean isSuccess = false;
        if (contents != null) {
            // getBytes uses the platform default charset, the same one readFileText decodes with.
            isSuccess = saveToFile(path, contents.toString().getBytes(), fileType);
        }
        return isSuccess;
    }

    public boolean appendToFile(String path, CharSequence data, FileType fileType) {
        boolean isSuccessful = false;
        if (data != null) {
            isSuccessful = appendToFile(path, data.toString().getBytes(), fileType);
        }
        return isSuccessful;
    }

    /**
     * verifyPath runs before the stream is checked for null, so parent directories may be created
     * even when nothing is written.
     */
    public boolean saveToFile(String path, InputStream inStream, FileType fileType) {
        boolean isSuccess = false;
        File rootContentLocation = getRootLocation(fileType);
        boolean pathExists = verifyPath(rootContentLocation, path);
        if (pathExists && inStream != null) {
            isSuccess = FileUtils.saveToFile(rootContentLocation, path, inStream, false);
        }

        return isSuccess;
    }

    public boolean saveToFile(String path, byte[] contents, FileType fileType) {
        boolean isSuccess = false;
        File rootContentLocation = getRootLocation(fileType);
        boolean pathExists = verifyPath(rootContentLocation, path);
        if (pathExists && contents != null) {
            // The last argument is false here and true in appendToFile, which is the only
            // difference between overwriting and appending.
            isSuccess = FileUtils.saveToFile(rootContentLocation, path, contents, false);
        }

        return isSuccess;
    }

    /**
     * Same flow as the byte saveToFile, but FileUtils is asked to append to any existing content.
     */
    public boolean appendToFile(String path, byte[] data, FileType fileType) {
        boolean isSuccess = false;
        File rootContentLocation = getRootLocation(fileType);
        isSuccess = verifyPath(rootContentLocation, path);
        if (isSuccess) {
            isSuccess = FileUtils.saveToFile(rootContentLocation, path, data, true);
        }

        return isSuccess;
    }

    public String readFileText(String path, FileType fileType) {
        String fileContents = null;
        byte[] rawBytes = readFileBytes(path, fileType);
        if (rawBytes != null) {
            // Decodes with the platform default charset, matching how the CharSequence writers
            // encode.
            fileContents = new String(rawBytes);
        }
        return fileContents;
    }

    /**
     * Reads contents of the file specified by path
     *
     * @return byte array with the file's contents. If the file specified by path does not
     * exist returns null.
     */
    public byte[] readFileBytes(String path, FileType fileType) {
        // Unlike the writers, reading skips verifyPath, so no directories are created; a missing
        // file is left to FileUtils.readFromFile.
        byte[] fileContents = null;
        if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
        } else {
            File file = getFileObject(path, fileType);
            if (file != null) {
                fileContents = FileUtils.readFromFile(file);
            }
        }

        return fileContents;
    }

    /**
     * A missing path returns false. A plain file is deleted directly. A directory is removed only
     * when empty, or, with dirContentsOnly, after deleteEverything empties it; in that case the
     * directory itself is deleted too and the result reflects only that final delete.
     */
    public boolean delete(String path, FileType fileType, boolean dirContentsOnly) {

        boolean isSuccess = false;
        if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
        } else {
            File file = getFileObject(path, fileType);
            if (file != null) {
                //don't delete anything if file doesn't exist
                if (file.exists()) {
                    if (file.isFile()) {
                        isSuccess = file.delete();
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (dirContentsOnly) {
                            deleteEverything(files);
                            isSuccess = file.delete();
                        } else if (files.length == 0) {
                            isSuccess = file.delete();
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Moves a file (or directory) from srcPath to dstPath
     */
    public boolean moveFile(String srcPath, String dstPath, boolean overwrite, FileType fileType) {
        // Both paths resolve under the same root, so renameTo stays within one storage location.
        // Parent directories of dstPath are not created here.
        boolean isSuccessful = false;
        File src = getFileObject(srcPath, fileType);
        File dst = getFileObject(dstPath, fileType);
        boolean isPathsValid = src != null && dst != null;
        // overwrite only lifts the existence check on dst; whether an existing target is replaced
        // is left to renameTo.
        boolean isDestAvailable = isPathsValid && (overwrite || !dst.exists());
        if (isPathsValid && isDestAvailable) {
            if (src.exists()) {
                isSuccessful = src.renameTo(dst);
            }
        }

        return isSuccessful;
    }

    /**
     * Read the contents of the specified file in and return a serializable object
     */
    @Override
    public SerializableObject readObject(String path, FileType fileType) {
        // verifyPath is used on this read path as well, so parent directories may be created even
        // though only reading happens.
        SerializableObject result = null;
        File rootContentLocation = getRootLocation(fileType);
        boolean requirementsMet = verifyPath(rootContentLocation, path);

        if (requirementsMet) {
            ObjectInputStream inputStream = null;
            try {
                File file = new File(rootContentLocation, path);
                FileInputStream fileStream = new FileInputStream(file);
                inputStream = new ObjectInputStream(fileStream);
                result = (SerializableObject) inputStream.readObject();
                // Gives the inflated object its hook to rebuild state after the stream has
                // restored its fields.
                result.postInflation();
            } catch (StreamCorruptedException e) {
                Log.e(LOG_TAG, "Missing stream information: " + e.getMessage());
            } catch (OptionalDataException e) {
                Log.e(LOG_TAG, "primitive encountered: " + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found exception reading object: " + e.getMessage());
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO exception reading object: " + e.getMessage());
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Security Exception reading object: " + e.getMessage());
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Class not found on read: " + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        // Closing the object stream also closes the FileInputStream it wraps.
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close object input stream" + e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean writeObject(String path, SerializableObject data, FileType fileType) {

        // Returns true only when the object was written and the stream then closed without error.
        boolean result = false;

        File rootContentLocation = getRootLocation(fileType);
        boolean requirementsMet = verifyPath(rootContentLocation, path);

        if (requirementsMet && data != null) {
            ObjectOutputStream outputStream = null;
            try {
                File file = new File(rootContentLocation, path);
                // Opening a FileOutputStream this way truncates any existing file, so an earlier
                // object at path is replaced.
                FileOutputStream fileStream = new FileOutputStream(file);
                outputStream = new ObjectOutputStream(fileStream);
                // preSerialize runs after the file is open and just before writeObject, so the
                // object can prepare fields it writes.
                data.preSerialize();
                outputStream.writeObject(data);
                result = true;
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found exception saving object: " + e.toString());
                result = false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO exception saving object: " + e.toString());
                result = false;
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Security Exception saving object: " + e.toString());
                result = false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close object output stream" + e.getMessage());
                        // Closing flushes buffered object data, so a close failure means the file
                        // may be incomplete and the write is reported as failed.
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Depth-first: a non-empty subdirectory is emptied before it is deleted itself, and the loop
     * stops at the first failed deletion and returns false. Example: a folder holding b.txt
     * recurses to delete b.txt, then the folder is deleted.
     */
    private boolean deleteEverything(File[] files) {
        boolean success = true;
        for (File file : files) {
            if (file.isDirectory()) {   //go inside the folder and keep traversing if it's in there
                if (file.listFiles().length > 0) {
                    success = deleteEverything(file.listFiles());
                }
            }
            // success may come from the recursive call, so a failure deep inside a subdirectory
            // leaves that subdirectory and every later entry in place.
            if (!success) break;    //stop here if a deletion failed
            else success = file.delete();
        }
        return success;
    }
}
