package app.measure.loin.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dravevik.v1.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi access for the probe list: scans, keeps the results whose SSID starts with a known probe
 * name, and joins or leaves a probe's open network.
 */
public class WifiHelper {
    public WifiManager wifiManager;
    /**
     * Probe names; an SSID is a probe's when its text before the first space is one of them.
     */
    public ArrayList<String> knownSsids;

    public WifiHelper(MainActivity activity, ArrayList<String> knownSsids) {
        this.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.knownSsids = knownSsids;
    }

    public void scan() {
        // Results arrive later; scanResults reads whatever the system stored last.
        wifiManager.startScan();
    }

    /**
     * The last scan's results for known probe SSIDs, in scan order.
     */
    public ArrayList<ScanResult> scanResults() {
        ArrayList<ScanResult> results = new ArrayList<>();
        List<ScanResult> list = wifiManager.getScanResults();
        // A null list gives an empty result.
        if (list != null) {
            for (ScanResult result : list) {
                // The SSID "SU-1 2A-0001" is checked as "SU-1"; an SSID with no space is compared
                // whole.
                if (result.SSID != null && knownSsids.contains(result.SSID.split(" ")[0])) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * Joins the probe's open network, reusing its saved configuration if there is one. Returns the
     * network id, or -1 when the network cannot be added or enabled.
     */
    public int connect(String ssid) {
        int netId = findNetwork(ssid);
        if (netId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            // Saved configurations keep the SSID in double quotes; findNetwork matches the same
            // quoted form.
            config.SSID = "\"" + ssid + "\"";
            // KeyMgmt.NONE makes this an open network with no password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            netId = wifiManager.addNetwork(config);
            if (netId == -1) {
                return -1;
            }
        }
        // Passing true also disables the other configured networks, so the phone joins this one.
        if (!wifiManager.enableNetwork(netId, true)) {
            return -1;
        }
        return netId;
    }

    /**
     * Leaves the probe's network and disables it, so the phone can go back to its own network.
     */
    public void disconnect(String ssid) {
        int netId = findNetwork(ssid);
        if (netId != -1) {
            wifiManager.disableNetwork(netId);
        }
        // Runs even when no saved configuration matched, dropping whatever network is current.
        wifiManager.disconnect();
    }

    /**
     * Returns the first saved configuration whose quoted SSID matches, or -1; a null list counts
     * as none saved.
     */
    private int findNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }
}
