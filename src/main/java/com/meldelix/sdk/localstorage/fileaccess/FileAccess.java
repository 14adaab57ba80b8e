package com.meldelix.sdk.localstorage.fileaccess;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

/**
 * Every path is relative to the root directory chosen by its FileType, and failures are reported
 * as false or null rather than thrown.
 */
public interface FileAccess {

    /**
     * Must be called before any path-based method, since the implementation resolves every root
     * directory through this context.
     */
    public void init(Context context);

    /**
     * Check to see if external storage options are currently available
     *
     * @return true if available otherwise false
     */
    public boolean isExternalStorageConnected();

    /**
     * Read file in as a string
     * @param path relative file path  to content directory
     * @param fileType type of file to access
     * @return file contents or null
     */
    public String readFileText(String path, FileType fileType);

    /**
     * Read file in as an array of bytes
     * @param path relative file path  to content directory
     * @param fileType type of file to access
     * @return file contents or null
     */
    public byte[] readFileBytes(String path, FileType fileType);

    /**
     * Attempts to delete the file.
     * <p/>
     * If the File object refers to a directory, deleting will only work
     * if the directory is empty, unless dirContentsOnly is set, in which case
     * its contents are deleted first.
     *
     * @return true if success else otherwise
     */
    public boolean delete(String path, FileType fileType, boolean dirContentsOnly);

    /**
     * Moves a file (or directory) from srcPath to dstPath
     * @param srcPath source path of file
     * @param dstPath dest path of file
     * @param overwrite force writing even if dest alrady exixts
     * @param fileType type of file to access
     * @return true if the move succeeded, otherwise false
     */
    public boolean moveFile(String srcPath, String dstPath, boolean overwrite, FileType fileType);

    /**
     * Read the contents of the specified file in and return a serializable object
     */
    public SerializableObject readObject(String path, FileType fileType);

    /**
     * Write a serializable object to the specified file as an opaque cookie
     *
     * @param filePath relative file path  to content directory
     * @param data data to save
     * @param fileType type of file to access
     *
     * @return true if successful else false
     */
    public boolean writeObject(String filePath, SerializableObject data, FileType fileType);

    /**
     * Returns null when no root directory is available for the type, for example external storage
     * that is not mounted.
     */
    public File getFileObject(String fileName, FileType localFileType);

    /**
     * Text is encoded with the platform default charset, the same one readFileText decodes with.
     */
    public boolean saveToFile(String path, CharSequence data, FileType fileType);

    public boolean saveToFile(String path, byte[] data, FileType fileType);

    public boolean saveToFile(String path, InputStream data, FileType fileType);

    /**
     * File appending operation
     * @param fileType type of file to access
     * @return true if writing succeed, otherwise false
     */
    public boolean appendToFile(String fileName, CharSequence data, FileType fileType);

    /**
     * File Appending operation
     * @param fileType type of file to access
     * @return true if writing succeed, otherwise false
     */
    public boolean appendToFile(String fileName, byte[] data, FileType fileType);

    /**
     * Enumeration specifying different types of files we access
     */
     public static enum FileType {

        /**
         * EXTERNAL_CACHE is both external and a cache, while INTERNAL is neither; the two checks
         * below combine to select one of four roots.
         */
        EXTERNAL,
        EXTERNAL_CACHE,
        INTERNAL,
        INTERNAL_CACHE;

        public boolean isExternalType() {
            return this == EXTERNAL || this == EXTERNAL_CACHE;
        }

        public boolean isCacheType() {
            return this == EXTERNAL_CACHE || this == INTERNAL_CACHE;
        }
    }

}
