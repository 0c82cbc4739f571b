package com.dalvafen.listener;

/**
 * Gets each alarm record that a device sends back for a pull.
 */
public interface OnPullAlarmmsgListener {
    void OnPullAlarmmsg(int type, int channel, long ticket, String src, String enc, int width, int height, int fps,
                        int samplerate, int samplewidth, int audioChannel, float compress_ratio, int totalLen,
                        int curLen, byte[] buffer);
}
