/*
 * Stand-in for the Titanium host program's KrollProxy (Titanium can't be had here): the object a
 * script holds, with its event listeners and creation options.
 */
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.appcelerator.titanium.TiApplication;

public class KrollProxy {
    private final Map<String, List<Consumer<Object>>> listeners = new HashMap<>();

    /** What a script's addEventListener(name, callback) does. */
    public synchronized void addEventListener(String event, Consumer<Object> listener) {
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    public synchronized boolean hasListeners(String event) {
        return listeners.containsKey(event);
    }

    /** Hands data to each listener of the event; returns whether there was one. */
    public boolean fireEvent(String event, Object data) {
        List<Consumer<Object>> targets;
        synchronized (this) {
            targets = listeners.containsKey(event) ? new ArrayList<>(listeners.get(event)) : null;
        }
        if (targets == null) {
            return false;
        }
        for (Consumer<Object> listener : targets) {
            listener.accept(data);
        }
        return true;
    }

    public Activity getActivity() {
        return TiApplication.getAppCurrentActivity();
    }

    public void handleCreationDict(KrollDict options) {
    }
}
