package com.dalvafen.listener;

/**
 * Gets each reply that a device sends on a connection.
 */
public interface VconDataListener {
    void OnVconDataListener(int type, byte[] data, String extra);
}
