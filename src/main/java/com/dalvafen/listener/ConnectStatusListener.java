package com.dalvafen.listener;

/**
 * Told the outcome of each connection, by the markingCode that the caller gave it.
 */
public interface ConnectStatusListener {
    void onStatus(int code, int markingCode);
}
