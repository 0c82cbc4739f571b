/*
 * Stand-in for the Titanium host program's second log class (Titanium can't be had here).
 */
package org.appcelerator.titanium.util;

public class Log extends org.appcelerator.kroll.common.Log {
}
