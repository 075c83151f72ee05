/*
 * One callback carrying the Wi-Fi name each time it is read anew.
 */
package client;

/**
 * Told the current Wi-Fi name whenever MainActivity's receiver reads a new one.
 */
public interface WifiNameListener {
    void onWifiNameChanged(String name);
}
