package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
 * Wrapper class for driving android.util.Log methods and writing logs to file.
 * 
 *
 */
public class Log {
    /**
     * Flag for debug mode toggle: used to wrap logging output
     */
    private static boolean DEBUG_MODE = true;
    /**
     * Read by the background writer. While it is null nothing goes to the file and pathToFile
     * returns null.
     */
    static Context CONTEXT = null;

    private final static String CONSOLE_FILE = "zlog.log";
    private final static long MAX_LOG_SIZE = 65536; // 64kb max size
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private final static long RECYCLE_INTERVAL = 86400000L; // one day
    /**
     * Right-justifies the tag in a 50-character column. Longer tags are written whole and shift
     * the columns.
     */
    private final static String FORMATTED_TAG = "%50s";

    /**
     * Initializes values.<br>
     * <code>DEBUG_MODE</code> flag must be set before proceeding.<br>
     * Must pass in application context in order for file IO methods to work.<br>
     * If context exists, file IO methods will be called.</br>
     * 
     * 
     * @param debugMode
     * @param appContext
     */
    public static void init( Context appContext, boolean debugMode )
    {
        // DEBUG_MODE starts true, so console output happens even before init. The writer thread
        // starts on the first log call after a context is set, not here.
        CONTEXT = appContext;
        DEBUG_MODE = debugMode;
    }

    /**
     * 
     * @return path to log file
     */
    public static String pathToFile()
    {
        if ( CONTEXT != null )
        {
            return CONTEXT.getCacheDir().getAbsolutePath() + "/" + CONSOLE_FILE;
        }
        return null;
    }

    /**
     * Every level method writes to the file whenever a context is set. DEBUG_MODE only controls
     * the console copy.
     */
    public static void i( String tag, String msg )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.i( tag, msg );
        }
        Logging.INSTANCE.log( "i", tag, msg );
    }

    public static void i( String tag, String msg, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.i( tag, msg, tr );
        }
        // String concatenation turns a null tr into "null" here rather than throwing.
        Logging.INSTANCE.log( "i", tag, msg + ", " + tr );
    }

    public static void w( String tag, String msg )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.w( tag, msg );
        }
        Logging.INSTANCE.log( "w", tag, msg );
    }

    public static void w( String tag, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.w( tag, tr );
        }
        // Unlike the other overloads, a null tr throws NullPointerException here.
        Logging.INSTANCE.log( "w", tag, tr.toString() );
    }

    public static void w( String tag, String msg, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.w( tag, msg, tr );
        }
        Logging.INSTANCE.log( "w", tag, msg + ", " + tr );
    }

    public static void d( String tag, String msg )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.d( tag, msg );
        }
        Logging.INSTANCE.log( "d", tag, msg );
    }

    public static void d( String tag, String msg, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.d( tag, msg, tr );
        }
        Logging.INSTANCE.log( "d", tag, msg + ", " + tr );
    }

    public static void e( String tag, String msg )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.e( tag, msg );
        }
        Logging.INSTANCE.log( "e", tag, msg );
    }

    public static void e( String tag, String msg, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.e( tag, msg, tr );
        }
        Logging.INSTANCE.log( "e", tag, msg + ", " + tr );
    }

    public static void v( String tag, String msg )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.v( tag, msg );
        }
        Logging.INSTANCE.log( "v", tag, msg );
    }

    public static void v( String tag, String msg, Throwable tr )
    {
        if ( DEBUG_MODE )
        {
            android.util.Log.v( tag, msg, tr );
        }
        Logging.INSTANCE.log( "v", tag, msg + ", " + tr );
    }

    /**
     * If SDK is previous than 8, log the error instead.
     * 
     * @param tag
     * @param msg
     * @param tr
     */
    public static void wtf( String tag, String msg, Throwable tr )
    {
        // android.util.Log.wtf arrived in API level 8. On older releases the entry goes out
        // through Log.e, so the file records it as "E  ".
        if ( Build.VERSION.SDK_INT < 8 )
        {
            Log.e( tag, msg, tr );
        }
        else
        {
            if ( DEBUG_MODE )
            {
                android.util.Log.wtf( tag, msg, tr );
            }
            Logging.INSTANCE.log( "wtf", tag, msg + ", " + tr );
        }
    }

    /**
     * If SDK is previous than 8, log the error instead.
     * 
     * @param tag
     * @param msg
     */
    public static void wtf( String tag, String msg )
    {
        if ( Build.VERSION.SDK_INT < 8 )
        {
            Log.e( tag, msg );
        }
        else
        {
            if ( DEBUG_MODE )
            {
                android.util.Log.wtf( tag, msg );
            }
            Logging.INSTANCE.log( "wtf", tag, msg );
        }
    }

    /**
     * If SDK is previous than 8, log the error instead.
     * 
     * @param tag
     * @param tr
     */
    public static void wtf( String tag, Throwable tr )
    {
        if ( Build.VERSION.SDK_INT < 8 )
        {
            // getMessage() can be null for a throwable created without a message.
            Log.e( tag, tr.getMessage(), tr );
        }
        else
        {
            if ( DEBUG_MODE )
            {
                android.util.Log.wtf( tag, tr );
            }
            Logging.INSTANCE.log( "wtf", tag, tr.toString() );
        }
    }

    /**
     * Instance class used to handle text file IO asynchronously.
     * 
     *
     */
    enum Logging
    {
        /**
         * The enum singleton gives one lazily started writer thread per process.
         */
        INSTANCE;

        private HandlerThread mBackgroundThread = null;
        private Handler mBackgroundHandler = null;
        private static String LOG_THREAD_NAME = "ZLogHandler";
        private static String LOG_TAG = "Logging";

        private SimpleDateFormat mDateFormat;
        private File mConsoleFile;

        /**
         * Thread safe method to check status of log file.
         * 
         * @param context
         * @param fileName
         * @return Returns true if either of the following are true: file is "older" than RECYCLE_INTERVAL, or file is
         *         "larger" than MAX_LOG_SIZE.
         */
        final synchronized boolean fileIsStale( Context context, String fileName )
        {
            // Cached on the first call. Later calls reuse this File whatever fileName they pass.
            if ( mConsoleFile == null )
            {
                mConsoleFile = new File( context.getCacheDir(), fileName );
            }
            // A file last modified 25 hours ago, or 70,000 bytes long, counts as stale. A missing
            // file never does.
            return ( mConsoleFile.exists()
                     && ( ( System.currentTimeMillis() - mConsoleFile.lastModified() > RECYCLE_INTERVAL ) || ( mConsoleFile
                             .length() > MAX_LOG_SIZE ) ) );
        }

        /**
         * Thread safe method for creating a simple date format
         * 
         * @param date
         * @return String representation of date.
         */
        final synchronized String formatDate( Date date )
        {
            // SimpleDateFormat is not thread-safe, so it is only used inside this synchronized
            // method.
            if ( mDateFormat == null )
            {
                mDateFormat = new SimpleDateFormat( "MM-dd HH:mm:ss.SSS", Locale.US );
            }
            return mDateFormat.format( date );
        }

        /**
         * Main log method.<br>
         * Checks to see if background thread needs to be created.<br>
         * Prepares log message for storage as single line in log file.<br>
         * Requires level designation, source tag, and message body as parameters.<br>
         * 
         * @param level
         * @param sourceTag
         * @param msg
         */
        public synchronized void log( String level, String sourceTag, String msg )
        {
            if ( CONTEXT != null )
            {
                // Both are null only if no start was attempted. If start() throws,
                // mBackgroundThread stays set with no handler, so this block is not retried and
                // file output stays off.
                if ( mBackgroundHandler == null && mBackgroundThread == null )
                {
                    try
                    {
                        mBackgroundThread = new HandlerThread( LOG_THREAD_NAME );
                        mBackgroundThread.start();
                        // getLooper() blocks until the new thread has prepared its looper.
                        mBackgroundHandler = new Handler( mBackgroundThread.getLooper() );
                    }
                    catch ( IllegalThreadStateException e )
                    {
                        android.util.Log.e( LOG_TAG, e.getMessage() );
                    }
                }

                if ( mBackgroundHandler != null )
                {
                    // Pads one-letter levels to three characters so "i" becomes "I  " and "wtf"
                    // stays "WTF", keeping the columns aligned.
                    final String levelTag = ( level.length() == 1 ? level + "  " : level ).toUpperCase();

                    mBackgroundHandler.post( new Runnable() {
                        public void run()
                        {
                            // Runs on the writer thread, so entries are written in posting order
                            // and the timestamp is taken at write time, not call time.
                            StringBuilder format = new StringBuilder();
                            format.append( levelTag );
                            format.append( " " );
                            format.append( formatDate( new Date() ) );
                            format.append( "\t" );
                            format.append( String.format( FORMATTED_TAG, sourceTag ) );
                            format.append( "\t" );
                            format.append( msg );
                            format.append( "\n" );
                            // When the file is stale the last argument is false. fileIsStale and
                            // formatDate share the lock that log() holds.
                            FileUtils.saveTextFile(
                                    Log.CONTEXT.getCacheDir(),
                                    Log.CONSOLE_FILE,
                                    format.toString(),
                                    !Logging.INSTANCE.fileIsStale( Log.CONTEXT, Log.CONSOLE_FILE ) );
                        }
                    } );
                }
            }
        }
    };
}
