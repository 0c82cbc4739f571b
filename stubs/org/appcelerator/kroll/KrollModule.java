/*
 * Stand-in for the Titanium host program's KrollModule (Titanium can't be had here): the proxy that
 * a script gets from require.
 */
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy {
}
