package com.dalvafen.listener;

/**
 * Gets each device that answers a LAN search.
 */
public interface SearchDeviceListener {
    void OnSearchDevice(String esee_id, String ip, int port, int max_ch, String name);
}
