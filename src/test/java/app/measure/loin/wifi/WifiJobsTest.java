package app.measure.loin.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import app.imaging.DeviceManager;
import app.imaging.PrefsStore;
import app.imaging.WspProbe;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Job 16: the probe list over Wi-Fi, with the host's Wi-Fi set through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    /**
     * Status texts exactly as the adapter shows them; rows() output is compared to them character
     * by character.
     */
    private static final String OFF = "未连接", CONNECTING = "正在连接", FAILED = "连接失败", CONNECTED = "已连接";
    private WifiManager wifi;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Both singletons are static and outlive a test in the same JVM, so they are cleared to
        // make MainActivity build fresh ones.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Expected rows from this list: HomeNet is not a probe and is dropped; the second "SV-1
        // 2A-0001" (-80) repeats an SSID and is dropped. Levels follow |dBm| thresholds of 50, 75
        // and 90, so -45 gives 1, -60 gives 2 and -95 gives 4.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("SV-1 2A-0001", -45), scan("HomeNet", -30),
                scan("SS-1 2A-0002", -60), scan("SV-1 2A-0001", -80), scan("SU-1 2A-0003", -95)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the probe's own session is job 2: the monitor is stopped so it joins nothing here
        Thread monitor = main.probeManager.mon;
        main.probeManager.setMonitoring(false);
        monitor.join();
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        // No encryption flags, so each probe reads as an open network.
        result.capabilities = "[ESS]";
        return result;
    }

    /** The shown rows as "ssid level status;". */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (WifiItem item : main.wifiListAdapter.items) sb.append(item.ssid + " " + item.signalLevel + " " + item.status + ";");
        return sb.toString();
    }

    private void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void networkState(NetworkInfo.State state) {
        // DetailedState.valueOf works only for states whose names exist in both enums, as
        // CONNECTING and DISCONNECTED do. Type 1 is ConnectivityManager.TYPE_WIFI.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), 1, 0, true, state);
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // The receiver runs on the main looper, so it is idled before any row is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 s and idles the main looper between checks, so work posted from other
     * threads gets to run.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void probeListFollowsTapsBroadcastsAndReconnectsTheLastProbe() throws Exception {
        // Rows keep scan order after filtering and removing duplicates.
        assertEquals("SV-1 2A-0001 1 " + OFF + ";SS-1 2A-0002 2 " + OFF + ";SU-1 2A-0003 4 " + OFF + ";", rows());
        ListView list = main.findViewById(R.id.wifiList_view);

        // a tap joins the probe's open network; a network that cannot be added is marked failed
        list.performItemClick(null, 1, 1);
        // The configured SSID carries quotes, as WifiConfiguration expects for a plain SSID.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"SS-1 2A-0002\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        assertEquals(CONNECTING, main.wifiListAdapter.items.get(1).status);
        // When adding fails, the tapped probe (SU-1) is marked failed and SS-1's earlier
        // "connecting" goes back to off: only one row is marked at a time.
        shadowOf(wifi).setAddNetworkFailure();
        list.performItemClick(null, 2, 2);
        assertEquals("SV-1 2A-0001 1 " + OFF + ";SS-1 2A-0002 2 " + OFF + ";SU-1 2A-0003 4 " + FAILED + ";", rows());

        // the network-state broadcasts set the statuses
        joined("SS-1 2A-0002");
        networkState(NetworkInfo.State.CONNECTING);
        assertEquals("SV-1 2A-0001 1 " + OFF + ";SS-1 2A-0002 2 " + CONNECTING + ";SU-1 2A-0003 4 " + OFF + ";", rows());
        // A drop on the network being joined shows as failed, not as off.
        networkState(NetworkInfo.State.DISCONNECTED);
        assertEquals(FAILED, main.wifiListAdapter.items.get(1).status);

        // the probe's session links up (DeviceManager's 8001 / 8002): connected, on top, SSID kept
        main.probeManager.currentDevice = new WspProbe("SS-1 2A-0002");
        for (int what : new int[]{8001, 8002}) {
            main.probeManager.broadcast(Message.obtain(null, what, 1, 0, main.probeManager.currentDevice));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The linked probe moves to the top. The other rows keep their relative order.
        assertEquals("SS-1 2A-0002 2 " + CONNECTED + ";SV-1 2A-0001 1 " + OFF + ";SU-1 2A-0003 4 " + OFF + ";", rows());
        // A new scan rebuilds the rows but must keep the connected status.
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONNECTED, main.wifiListAdapter.items.get(0).status);
        assertEquals("SS-1 2A-0002", main.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
                .getString("lastProbeSSID", ""));

        // leaving the app drops the probe's network; coming back joins it again
        controller.pause().stop();
        // Pausing and stopping disables the probe's network while the host stays on it.
        assertFalse(shadowOf(wifi).isNetworkEnabled(netId));
        joined("HomeNet");
        controller.restart().start().resume();
        // Polled, because the reconnect on resume is not finished when resume() returns.
        await(() -> shadowOf(wifi).isNetworkEnabled(netId));
    }

    @Test
    public void signalLevelsDuplicatesAndUnknownNetworks() {
        ArrayList<ScanResult> results = new ArrayList<>();
        // Pairs straddle each threshold: -49/-50 around 50, -74/-75 around 75, -89/-90 around 90.
        int[] levels = {-49, -50, -74, -75, -89, -90};
        for (int i = 0; i < levels.length; i++) results.add(scan("SV-1 2A-000" + i, levels[i]));
        // Same SSID as index 0, so it is dropped and only six digits remain.
        results.add(scan("SV-1 2A-0000", -95));
        StringBuilder sb = new StringBuilder();
        for (WifiItem item : main.buildWifiItems(results)) sb.append(item.signalLevel);
        // four bars from |dBm| 50, 75, 90; a repeated SSID keeps its first entry
        assertEquals("122334", sb.toString());

        // only SSIDs whose first word is a known probe name are listed
        shadowOf(wifi).setScanResults(Arrays.asList(scan("SV-10 2A-0001", -40), scan("SS-1S 2A-0001", -40),
                scan("eci-7", -40), scan("ECI 7", -40), scan("SV-1", -40)));
        sb.setLength(0);
        for (ScanResult result : main.wifiHelper.scanResults()) sb.append(result.SSID).append(';');
        assertEquals("SS-1S 2A-0001;ECI 7;SV-1;", sb.toString());
    }

    @Test
    public void statusesChangeOnlyForListedProbes() {
        // Baseline for the checks that expect no change.
        String idle = rows();
        // another network's state, and a scan with no probe connected, leave every row as it was
        joined("HomeNet");
        networkState(NetworkInfo.State.CONNECTING);
        assertEquals(idle, rows());
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idle, rows());
        // a probe that is not in the scan results changes nothing; one listed probe at a time is marked
        main.updateWifiState("SU-2 2A-0009", 1);
        assertEquals(idle, rows());
        // Marking SV-1 next clears this SU-1 mark. State 3 shows as failed.
        main.updateWifiState("SU-1 2A-0003", 2);
        main.updateWifiState("SV-1 2A-0001", 3);
        assertEquals("SV-1 2A-0001 1 " + FAILED + ";SS-1 2A-0002 2 " + OFF + ";SU-1 2A-0003 4 " + OFF + ";", rows());
        // a dropped ECI network that is not in the list has nothing to reconnect
        String shown = rows();
        joined("eci-7");
        networkState(NetworkInfo.State.DISCONNECTED);
        assertEquals(shown, rows());
    }
}
