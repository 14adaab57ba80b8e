package com.meldelix.sdk.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File utility methods for the Meldelix SDK
 *
 */
public class FileUtils {

	private static final String LOG_TAG = "FileUtils";

	/**
	 * Write CharSequence data to a file.
	 * @param directory the directory where the file will be stored
	 * @param fileName the file name
	 * @param data CharSequence object to store in the file
	 * @param shouldAppend whether the data should be appended to the existing file. If false, the
	 * existing file will be overwritten.
	 * @return true if the data was written to the file successfully
	 */
	public static boolean saveTextFile(File directory, String fileName, CharSequence data,
			boolean shouldAppend) {
		boolean saved = false;

		if (data != null) {
			// Encoded with the platform default charset, and readTextFile decodes the same way, so
			// text round-trips only under the same default. Null data returns false and leaves any
			// existing file untouched.
			byte[] buffer = data.toString().getBytes();

			saved = saveToFile(directory, fileName, buffer, shouldAppend);
		}

		return saved;
	}

	/**
	 * Write binary data to a file.
	 * @param directory the directory where the file will be stored
	 * @param fileName the file name
	 * @param data byte array of data to write
	 * @param shouldAppend whether the data should be appended to the existing file. If false, the
	 * existing file will be overwritten.
	 * @return true if the data was written to the file successfully
	 */
	public static boolean saveToFile(File directory, String fileName, byte[] data,
			boolean shouldAppend) {
		BufferedOutputStream os = null;

		File f = new File(directory, fileName);

		boolean saved = false;

		try {
			// FileOutputStream creates the file if it is absent, but throws FileNotFoundException
			// when the directory does not exist; createDirectories can make it first.
			os = new BufferedOutputStream(new FileOutputStream(f, shouldAppend));
			// The file is already open at this point, so with shouldAppend false a null or empty
			// array still truncates it to zero length and returns false.
			if ((os != null) && (data != null) && (data.length > 0)) {
				os.write(data);
				saved = true;
			}
		}
		catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "file not found: " + f.getAbsolutePath() + ", " + e.getMessage());
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "error writing file: " + f.getAbsolutePath() + ", " + e.getMessage());
		}
		finally {
			if (os != null) {
				try {
					// Closing also flushes the buffered bytes into the file.
					os.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
				}
			}
		}
		return saved;
	}

	/**
	 * Write binary data of an InputStream to a file.
	 * @param directory the directory where the file will be stored
	 * @param fileName the file name
	 * @param source input stream of data to write
	 * @param shouldAppend whether the data should be appended to the existing file. If false, the
	 * existing file will be overwritten.
	 * @return true if the data was written to the file successfully
	 */
	public static boolean saveToFile(File directory, String fileName, InputStream source,
			boolean shouldAppend) {
		BufferedOutputStream os = null;
		// Copies in 1024-byte chunks until read returns -1. The source stream is not closed here;
		// that stays with the caller.
		byte[] buffer = new byte[1024];
		int bytesRead;

		File f = new File(directory, fileName);

		boolean saved = false;

		try {
			os = new BufferedOutputStream(new FileOutputStream(f, shouldAppend));
			if ((os != null) && (source != null)) {
				while ((bytesRead = source.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);

				}
				// An empty source still counts as saved, unlike the byte array overload.
				saved = true;
			}
		}
		catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "file not found: " + f.getAbsolutePath() + ", " + e.getMessage());
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "error writing file: " + f.getAbsolutePath() + ", " + e.getMessage());
		}
		finally {
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
				}
			}
		}
		return saved;
	}
	
	public static boolean createDirectories(File root, String folderPath) {
		File fileDir = new File(root, folderPath);
		try {
			// Returns true at once when the directory already exists. A plain file at that path
			// also reaches mkdirs, which then returns false.
			if (!fileDir.exists() || !fileDir.isDirectory()) {
				return fileDir.mkdirs();
			}
		} catch (SecurityException ise) {
			Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
			return false;
		}
		return true;
	}
	

	/**
	 * Read text data from a file
	 * @param file the file to read
	 * @return the file contents as a string, or null if the file was not read successfully
	 */
	public static String readTextFile(File file) {
		byte[] data = readFromFile(file);
		// Decoded with the platform default charset, matching saveTextFile.
		return (data != null)?new String(data):null;
	}

	/**
	 * Read binary data from a file
	 * @return byte array populated with file data or null if the file was not
	 * read successfully.
	 */
	public static byte[] readFromFile(File file) {
		BufferedInputStream is = null;
		byte[] buffer = null;

		// Missing or zero-length files give null, not an empty array.
		if ((file != null) && (file.exists()) && (file.length() > 0L)) {
			try {
				// The whole file goes into one array, so its length must fit in an int.
				buffer = new byte[(int) file.length()];
				is = new BufferedInputStream(new FileInputStream(file));
				is.read(buffer);
			}
			catch (SecurityException se) {
				Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
				buffer = null;
			}
			catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
				buffer = null;
			}
			catch (IOException e) {
				Log.e(LOG_TAG, "error reading file: " + file.getAbsolutePath() + ", " + e.getMessage());
				buffer = null;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (IOException e) {
						Log.e(LOG_TAG, "error closing input stream: " + e.getMessage());
					}
				}
			}
		}				
		return buffer;
	}
}
