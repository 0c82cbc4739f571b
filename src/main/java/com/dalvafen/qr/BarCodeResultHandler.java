package com.dalvafen.qr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shared handler on the main looper: a message with what 0 hands its obj, the decoded text, to
 * the listener.
 */
public class BarCodeResultHandler extends Handler {
    private static BarCodeResultHandler instance;

    private BarCodeResultListener listener;

    private BarCodeResultHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized BarCodeResultHandler getInstance() {
        if (instance == null) {
            instance = new BarCodeResultHandler();
        }
        return instance;
    }

    public void setListener(BarCodeResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && listener != null) {
            listener.result((String) msg.obj);
        }
    }
}
