package app.measure.loin.wifi;

/**
 * One row of the probe list. signalLevel holds "1" (strongest) to "4", so the list sorts
 * strongest first.
 */
public class WifiItem implements Comparable<WifiItem> {
    public String ssid = "";
    public String status = "";
    public String capabilities = "";
    public String signalLevel = "";

    @Override
    public int compareTo(WifiItem other) {
        // Compares the text, so "1" sorts before "4", and an empty level sorts before all.
        return signalLevel.compareTo(other.signalLevel);
    }
}
