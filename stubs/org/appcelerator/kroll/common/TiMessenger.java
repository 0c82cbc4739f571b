/*
 * Stand-in for the Titanium host program's TiMessenger (Titanium can't be had here): runs messages
 * on the main looper.
 */
package org.appcelerator.kroll.common;

import android.os.Looper;
import android.os.Message;

public class TiMessenger {
    private static final TiMessenger MAIN = new TiMessenger();

    public static TiMessenger getMainMessenger() {
        return MAIN;
    }

    public Looper getLooper() {
        return Looper.getMainLooper();
    }

    /** Sends the message with an AsyncResult as its obj and waits until the handler sets it. */
    public static Object sendBlockingMainMessage(Message message) {
        AsyncResult result = new AsyncResult();
        message.obj = result;
        if (Looper.myLooper() == message.getTarget().getLooper()) {
            message.getTarget().dispatchMessage(message);
        } else {
            message.sendToTarget();
        }
        try {
            return result.getResult();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
