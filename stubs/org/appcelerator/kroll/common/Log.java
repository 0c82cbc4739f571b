/*
 * Stand-in for the Titanium host program's log (Titanium can't be had here): Android's log.
 */
package org.appcelerator.kroll.common;

public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
