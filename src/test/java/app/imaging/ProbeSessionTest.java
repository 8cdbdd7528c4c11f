/*
 * End-to-end Robolectric tests: a ProbeStandIn is started, the shadowed WifiManager reports the
 * probe's SSID as the joined network, and DeviceManager's monitor picks the probe model and
 * session type from it. Recorder collects what DeviceManager broadcasts (device, connection, power
 * and frames). await polls those fields while idling the main looper, where the callbacks run.
 * Each test then checks pixel data, or the control packets ProbeStandIn last received.
 */
package app.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * From an SSID to live frames: DeviceManager's monitor builds the model's session, its link
 * connects to the probe stand-in on 127.0.0.1, and gain / depth actions reach the probe.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeSessionTest {
    private ProbeStandIn probe;
    private DeviceManager manager;
    private Recorder recorder;

    static class Recorder extends MessageHandler {
        ProbeSettings device;
        boolean connected, powered;
        final List<ScanFrame> frames = new ArrayList<>();

        @Override public void onDeviceChanged(ProbeSettings d) { device = d; }
        @Override public void onTextReceived(String text) { }
        @Override public void onData(ScanFrame f) { frames.add(f); }
        @Override public void onPowerChanged(boolean v) { powered = v; }
        @Override public void onConnectStat(boolean c) { connected = c; }

        ScanFrame last() { return frames.isEmpty() ? null : frames.get(frames.size() - 1); }
    }

    @Before
    public void setUp() {
        DriverLink.host = System.getProperty("probe.host", "127.0.0.1");
        // Both singletons are cleared so getInstance builds them afresh on this test's
        // application.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (manager != null) {
            // the monitor ends after its current pass, which may still start a session
            Thread monitor = manager.mon;
            manager.setMonitoring(false);
            monitor.join(5000);
            // Pausing the driver after the join also stops a session that the monitor's last pass
            // started.
            if (manager.driver != null) manager.driver.pause();
        }
        if (probe != null) probe.stop();
    }

    /** Starts the stand-in, joins the SSID and waits for the power message and a frame. */
    private ScanSession connect(String ssid, int scanLines, int sampleCount) throws Exception {
        probe = new ProbeStandIn(scanLines, sampleCount);
        probe.start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        // The model names include SS-1S and SU-1, which the tests below use as the first word of
        // the SSID.
        manager.deviceTypes = new String[]{"eci", "ECI", "SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1",
                "SS-1A", "SS-1S", "SS-3S", "SF-1", "SF-1A", "SF-1B", "SU-1", "SU-2", "HD-1A"};
        recorder = new Recorder();
        manager.addHandler(recorder);
        manager.setMonitoring(true);
        await(() -> recorder.connected && recorder.powered && recorder.frames.size() > 1);
        assertEquals(ssid, recorder.device.presetSpec);
        // The device's presetSpec is the full SSID, and the last frame and the running session
        // share that one probe object.
        assertTrue(recorder.last().probe == recorder.device && manager.driver.probe == recorder.device);
        return manager.driver;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s; each pass idles the main looper so posted messages
        // reach Recorder.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Byte 3 of the last 0x5A control packet the probe received is the gain, and the low two bits
     * of byte 2 are the depth mode, as in ProbeRulesTest's control frames.
     */
    private int sentGain() { return probe.lastPacket(0x5A)[3]; }

    private int sentMode() { return probe.lastPacket(0x5A)[2] & 0x03; }

    @Test
    public void ss1sSessionSwapsTheBlockOrder() throws Exception {
        ScanSession session = connect("SS-1S 2A-0001", 160, 512);
        assertTrue(recorder.device instanceof WspHarmonicProbe && session instanceof ImageEnhanceDevice);
        assertTrue(recorder.last().hasProbe());
        byte[] expected = new byte[probe.frame.length];
        // Block b of the probe's frame is expected at 159 - b, so block 0 ends up at offset 81408.
        for (int b = 0; b < 160; b++) System.arraycopy(probe.frame, b * 512, expected, (159 - b) * 512, 512);
        assertArrayEquals(expected, recorder.last().pixelData);
    }

    /**
     * The loin probe's session: one gain step down and back up, one depth step down and back up;
     * each reaches the probe, and the depth it reports back comes with the next frames.
     */
    @Test
    public void su1SessionTakesGainAndDepthSteps() throws Exception {
        ScanSession session = connect("SU-1 2A-0001", 256, 256);
        assertTrue(recorder.device instanceof WupProbe && session instanceof ProtocolDevice);
        // The SU-1 session passes the frame through in its original order.
        assertArrayEquals(probe.frame, recorder.last().pixelData);
        int gain = sentGain();
        int mode = sentMode();
        session.decreaseGain();
        // Control packets reach the probe over the socket some time later, so each step is
        // awaited.
        await(() -> sentGain() < gain);
        session.increaseGain();
        await(() -> sentGain() == gain);
        session.zoomOut();
        // This needs mode to be at least 1 at the start: sentMode is never below 0, so with mode 0
        // the wait would time out.
        await(() -> sentMode() == mode - 1 && recorder.last().lineIndex == mode - 1);
        session.zoomIn();
        await(() -> sentMode() == mode && recorder.last().lineIndex == mode);
    }

    /** The probe goes away and comes back: the link reports the drop, reconnects and streams again. */
    @Test
    public void su1SessionReconnectsAfterTheProbeDrops() throws Exception {
        connect("SU-1 2A-0001", 256, 256);
        probe.stop();
        await(() -> !recorder.connected);
        int seen = recorder.frames.size();
        probe.start();
        // Two or more frames past the count at the drop show that streaming resumed on the new
        // connection.
        await(() -> recorder.connected && recorder.frames.size() > seen + 1);
    }
}
