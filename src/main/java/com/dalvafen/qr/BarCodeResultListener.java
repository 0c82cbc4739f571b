package com.dalvafen.qr;

/**
 * Gets the text of a decoded bar code.
 */
public interface BarCodeResultListener {
    void result(String result);
}
