/*
 * Stand-in for the Titanium host program's TiViewProxy (Titanium can't be had here): a proxy whose
 * view the host builds with createView once the script has created it.
 */
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TiViewProxy extends KrollProxy {
    public abstract TiUIView createView(Activity activity);
}
