/*
 * Stand-in for the Titanium host program's build settings (Titanium can't be had here).
 */
package org.appcelerator.kroll.common;

public class TiConfig {
    public static final boolean LOGD = true;
}
