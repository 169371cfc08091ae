/*
 * Static logging helpers that forward messages to android.util.Log. Every call is gated by the
 * private DEBUG flag, which starts false and is never set in this class, so calls do nothing until
 * it is changed. When view_line is set, the caller's class and line come from a fresh stack trace
 * and are added to the message or used as the tag.
 */
package com.almero.app.calendarmap.mapdebug;

import android.util.Log;

public class DebugPrint
{
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    
    private static boolean DEBUG = false;
    private static boolean view_line = false;

    
    /**
     * Levels 1 to 5 map to verbose, debug, info, warn and error; any other level logs at debug.
     */
    public static void println(int level, String tag, String msg) 
    {
        if (DEBUG)
        {
            // Append the caller's class name and line number.
            if( view_line == true)
                msg += " ### Name: " + new Throwable().getStackTrace()[1].getClassName() + " Line : " + new Throwable().getStackTrace()[1].getLineNumber();
            
            switch (level)
            {
            case LEVEL_1:
                Log.v(tag, msg);    // Verbose
                break;
            case LEVEL_2:
                Log.d(tag, msg);    // Debug
                break;
            case LEVEL_3:
                Log.i(tag, msg);    // Info
                break;
            case LEVEL_4:
                Log.w(tag, msg);    // Warn
                break;
            case LEVEL_5:
                Log.e(tag, msg);    // Error
                break;
            default:
                Log.d(tag, msg);    // Debug
                break;
            }
        }
    }
    
    /**
     * Always logs at debug level under the given tag.
     */
    public static void println(String tag, String msg) 
    {
        if (DEBUG)
        {
            // Append the caller's class name and line number.
            if( view_line == true)
                msg += " ### Name: " + new Throwable().getStackTrace()[1].getClassName() + " Line : " + new Throwable().getStackTrace()[1].getLineNumber();

            Log.d(tag, msg);    // Debug
        }
    }

    /**
     * Uses the tag "LBS_ALL" unless view_line is set, in which case the caller's class name
     * becomes the tag.
     */
    public static void println(String msg)
    {
        if (DEBUG)
        {
            String tag = "LBS_ALL";
            
            // Use the caller's class name as tag and append its line number.
            if( view_line == true) {
                // Element 1 is the method that called println; element 0 is println itself.
                tag = new Throwable().getStackTrace()[1].getClassName();
                msg += " ### Line : " + new Throwable().getStackTrace()[1].getLineNumber();
            }

            Log.d(tag, msg);    // Debug
        }
    }
}
