/*
 * Stand-in for the Titanium host program's TiUIView (Titanium can't be had here): holds the native
 * view of a view proxy and how it is laid out.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView {
    public static class LayoutParams {
        public boolean autoFillsHeight;
        public boolean autoFillsWidth;
    }

    private final LayoutParams layoutParams = new LayoutParams();
    private View nativeView;

    public TiUIView(TiViewProxy proxy) {
    }

    public LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setNativeView(View view) {
        nativeView = view;
    }

    public View getNativeView() {
        return nativeView;
    }

    public void processProperties(KrollDict d) {
    }
}
