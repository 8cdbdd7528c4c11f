package com.dravevik.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import app.imaging.DeviceManager;
import app.imaging.FlaggedScanner;
import app.imaging.PrefsStore;
import app.imaging.ProbeStandIn;
import app.imaging.RenderEngine;
import app.measure.loin.BackFragment;
import app.measure.loin.FreezeViewer;
import app.measure.loin.LandscapePanel;
import app.measure.loin.LoinFragment;
import app.measure.loin.PregnancyFragment;
import app.measure.loin.ViewerBase;

import com.dravevik.eciv1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Jobs 2-5 and 20 on the tablet screen, from MainActivity, with the probe stand-in on the
 * address of the probe.host setting: live frames per probe family, probe controls, the SS-1S
 * enhancement panel, replay of the buffered frames and the keep-screen-on flag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class LiveJobsTest {
    /**
     * Slider i is set to 10 + i in the enhancement test, and gainPacket(10) expects that value
     * back as byte 4 + i of the 0x5E packet.
     */
    private static final int[] SLIDERS = {R.id.enhance_seekbar1, R.id.enhance_seekbar2, R.id.enhance_seekbar3,
            R.id.enhance_seekbar4, R.id.enhance_seekbar5, R.id.enhance_seekbar6, R.id.enhance_seekbar7, R.id.enhance_seekbar8};
    /**
     * Replaced by each switchTo; tearDown stops whichever one is current.
     */
    private ProbeStandIn probe;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Skipped when a test failed before open, so tearDown does not throw on a null activity.
        if (activity != null) {
            activity.probeManager.setMonitoring(false);
            if (activity.probeManager.driver != null) activity.probeManager.driver.pause();
            activity.setIdleTimer(false);
            activity.currentRecord = null; // its refresh timer outlives it and would set the shared viewer's mode
            controller.pause().stop().destroy();
        }
        if (probe != null) probe.stop();
    }

    private void open() {
        // Cleared so each test's activity starts without the previous test's device manager and
        // preferences instance.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Only the shadow's connection info changes and no event is sent. The app has to notice
        // the new SSID itself, which is why callers wait with await afterwards.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The host joins the probe's Wi-Fi, the probe comes up, and its live frames show. */
    private void switchTo(String ssid, int lines, int samples) throws Exception {
        if (probe != null) probe.stop();
        join(ssid);
        await(ssid, () -> activity.probeManager.driver != null && ssid.equals(activity.probeManager.driver.probe.presetSpec));
        idle(1500); // the replaced session's last connect attempts end (all probes share one address here)
        probe = new ProbeStandIn(lines, samples);
        probe.start();
        await(ssid + " frames", () -> activity.probeStreaming && activity.currentRecord != null
                && activity.currentRecord.frame.probe == activity.probeManager.driver.probe && activity.playbackRecords.size() > 1
                && probe.lastPacket(0x5A) != null && (probe.lastPacket(0x5A)[2] & 0x20) != 0);
    }

    /** The freeze button has the probe switch off (or on again); the app follows the status it sends back. */
    private void freeze(boolean off) throws Exception {
        click(R.id.button_freeze);
        // Done only when probeStreaming has flipped and byte 2 of the last 0x5A packet, masked
        // with 0xA0, reads 0x20 when frozen or 0xA0 when live.
        await(off ? "frozen" : "live", () -> activity.probeStreaming != off
                && (probe.lastPacket(0x5A)[2] & 0xA0) == (off ? 0x20 : 0xA0));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 30 s of wall-clock time; each poll runs the main looper through
        // idle(20).
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            idle(20);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        // Sleeps first so other threads can post, then runs everything queued on the main looper.
        // idle(0) just drains the queue.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private static void click(View view) throws Exception {
        // Waits until the view is enabled, since some controls are disabled in certain states,
        // such as the gain buttons while frozen. performClick returns true only when a click
        // listener ran.
        await("enabled", view::isEnabled);
        assertTrue(view.performClick());
        idle(0);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** A quick stroke on the view, a fling. */
    private static void swipe(View view, float x1, float y1, float x2, float y2) throws Exception {
        // Four moves are spread over 50 ms of event time; for example, y from 100 to 300 gives
        // moves at 150, 200, 250 and 300. The short time keeps the stroke fast.
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(view, down, down + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, down, down + 50, MotionEvent.ACTION_UP, x2, y2);
        idle(0);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private boolean gainPacket(int first) {
        byte[] p = probe.lastPacket(0x5E);
        // Checks bytes 4 to 11 of the last 0x5E packet. When first is negative they must all be
        // 127, the reset value; otherwise they must be first, first + 1 and so on, e.g. 10 to 17.
        // No packet yet means false.
        for (int i = 0; p != null && i < 8; i++) if ((p[4 + i] & 0xFF) != (first < 0 ? 127 : first + i)) return false;
        return p != null;
    }

    private boolean paramPacket(int focus, int dynamicRange, int harmonic) {
        byte[] p = probe.lastPacket(0x5F);
        // Byte 6 is compared unsigned, so a dynamic range above 127 would still match. Bytes 11
        // and 10 are compared as signed bytes.
        return p != null && p[11] == focus && (p[6] & 0xFF) == dynamicRange && p[10] == harmonic;
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Job 2: each family's screen and viewer, with LIVE, time, GAIN, Depth, k/n and the colour bar. */
    @Test
    public void eachProbeFamilyStreamsIntoItsScreen() throws Exception {
        open();
        // Stored before any session starts, so the SV-2 session reached at the end of the loop
        // reads it as true.
        activity.getSharedPreferences("com.dravevik.v1", Context.MODE_PRIVATE).edit().putBoolean("enableMotorLE", true).commit();
        // The three arrays run in parallel. The 256-line families (SU-1, SF-1, SV-2) get 256
        // samples and the rest get 512.
        String[] ssids = {"SV-1 2A-0001", "ECI 2A-0001", "SS-1S 2A-0001", "SU-1 2A-0001", "SF-1 2A-0001", "SV-2 2A-0001"};
        int[] lines = {128, 128, 160, 256, 256, 256};
        Class<?>[] screens = {PregnancyFragment.class, PregnancyFragment.class, PregnancyFragment.class,
                LoinFragment.class, BackFragment.class, PregnancyFragment.class};
        for (int i = 0; i < ssids.length; i++) {
            // Each pass switches probe, then waits for the viewer to show LIVE, the frame's time
            // in the app's format, gain, depth and a count of n/n, meaning the newest of n
            // buffered frames is shown.
            switchTo(ssids[i], lines[i], lines[i] == 256 ? 256 : 512);
            assertEquals(ssids[i], screens[i], activity.getFragmentManager().findFragmentById(R.id.fragment_layout).getClass());
            // Index 2, the SS-1S probe, is the only one shown through the freeze viewer; the
            // others share the landscape panel instance.
            LandscapePanel viewer = (LandscapePanel) ViewerBase.current;
            assertSame(ssids[i], i == 2 ? FreezeViewer.getFreezeInstance() : LandscapePanel.getInstance(), viewer);
            // the newest frame shows, with its time
            await(ssids[i] + " labels", () -> text(viewer.liveLabel).equals("LIVE") && text(viewer.timeLabel).equals(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(activity.currentRecord.frame.timestamp))
                    && text(viewer.gainLabel).matches("GAIN: \\d+dB") && text(viewer.zoomLabel).matches("Depth: \\d+mm")
                    && text(viewer.countLabel).equals(activity.playbackRecords.size() + "/" + activity.playbackRecords.size())
                    && viewer.copyView.getDrawable() != null);
        }
        // the SV-2 session takes the stored motor switch as its highlight bit, which reaches the probe
        assertTrue(((FlaggedScanner) activity.probeManager.driver).highlightEnabled);
        await("highlight bit", () -> (probe.lastPacket(0x5A)[2] & 0x10) != 0);
    }

    /** Job 3: gain and depth buttons, vertical flings and freeze reach the probe, and its status shows. */
    @Test
    public void controlsReachTheProbeAndItsStatusShows() throws Exception {
        open();
        switchTo("SS-1 2A-0001", 128, 512);
        LandscapePanel viewer = (LandscapePanel) ViewerBase.current;
        await("start", () -> text(viewer.gainLabel).equals("GAIN: 38dB") && text(viewer.zoomLabel).equals("Depth: 200mm"));
        click(R.id.button_gain_minus);
        // One step down sends 12 in byte 3 and shows 37 dB. Two steps up from there send 15 and
        // show 39 dB.
        await("gain -", () -> probe.lastPacket(0x5A)[3] == 12 && text(viewer.gainLabel).equals("GAIN: 37dB"));
        click(R.id.button_gain_add);
        click(R.id.button_gain_add);
        await("gain +", () -> probe.lastPacket(0x5A)[3] == 15 && text(viewer.gainLabel).equals("GAIN: 39dB"));
        click(R.id.button_zoom_minus);
        // Depth is read from the low two bits of byte 2: 2 pairs with 160 mm and 3 with 200 mm.
        await("depth -", () -> (probe.lastPacket(0x5A)[2] & 3) == 2 && text(viewer.zoomLabel).equals("Depth: 160mm"));
        click(R.id.button_zoom_add);
        await("depth +", () -> (probe.lastPacket(0x5A)[2] & 3) == 3 && text(viewer.zoomLabel).equals("Depth: 200mm"));
        // A downward stroke on the viewer root (y 100 to 300) lowers the depth to 160 mm, and the
        // upward one raises it back to 200 mm.
        swipe(viewer.root, 200, 100, 200, 300);
        await("fling down", () -> (probe.lastPacket(0x5A)[2] & 3) == 2 && text(viewer.zoomLabel).equals("Depth: 160mm"));
        swipe(viewer.root, 200, 300, 200, 100);
        await("fling up", () -> (probe.lastPacket(0x5A)[2] & 3) == 3 && text(viewer.zoomLabel).equals("Depth: 200mm"));

        freeze(true);
        // While frozen, the gain buttons are disabled.
        assertFalse(activity.findViewById(R.id.button_gain_add).isEnabled());
        // If the shown record is still the same object after a second, no new frame was displayed
        // while frozen.
        Object shown = activity.currentRecord;
        idle(1000);
        assertSame(shown, activity.currentRecord);
        freeze(false);
        // Going live must bring a new record and re-enable the gain buttons.
        await("frames again", () -> activity.currentRecord != shown && activity.findViewById(R.id.button_gain_add).isEnabled());

        // the loin probe's session (ProtocolDevice) has the probe switch off too, for measure and save
        switchTo("SU-1 2A-0001", 256, 256);
        freeze(true);
        LandscapePanel loinViewer = (LandscapePanel) ViewerBase.current;
        // Frozen, the loin viewer reads FREEZE and both measure and save become enabled.
        await("loin frozen", () -> text(loinViewer.liveLabel).equals("FREEZE") && activity.measureButton.isEnabled()
                && activity.saveDbButton.isEnabled());
        freeze(false);
        await("loin live", () -> text(loinViewer.liveLabel).equals("LIVE"));
    }

    /** Job 4: the SS-1S panel sends 5E E5 / 5F F5, its level runs the frames through the renderer, and all come back for the probe. */
    @Test
    public void enhancePanelSendsItsPacketsAndRestoresThemPerProbe() throws Exception {
        open();
        switchTo("SS-1S 2A-0001", 160, 512);
        FreezeViewer viewer = FreezeViewer.getFreezeInstance();
        assertSame(viewer, ViewerBase.current);
        click(activity.enhancePanel);
        // Read after the click that opens the panel, and read again after it is reopened at the
        // end.
        View panel = activity.enhanceView;
        // One click each on focus, dynamic range and harmonic gives the values 3, 90 and 1 that
        // paramPacket checks below.
        click(panel.findViewById(R.id.enhance_fcous));
        click(panel.findViewById(R.id.enhance_dynamic));
        click(panel.findViewById(R.id.enhance_harmonic));
        // Baseline for the renderer's cache. Growth by more than one later shows at least two
        // frames were rendered after enhancing was switched on.
        int rendered = RenderEngine.frameCache.size();
        click(panel.findViewById(R.id.enhance_enhance));
        for (int i = 0; i < 8; i++) ((SeekBar) panel.findViewById(SLIDERS[i])).setProgress(10 + i);
        // Both packets must carry the new values: sliders 10 to 17 in 0x5E, and focus 3, range 90
        // and harmonic 1 in 0x5F.
        await("packets", () -> gainPacket(10) && paramPacket(3, 90, 1));
        await("labels", () -> text(viewer.enhLabel).equals("ENH: 1") && text(viewer.drLabel).equals("DR: 90")
                && text(viewer.freqLabel).equals("F: H5.0 MHz") && RenderEngine.frameCache.size() > rendered + 1);
        click(panel.findViewById(R.id.enhance_reset));
        // Reset puts all eight gains back to 127.
        await("reset", () -> gainPacket(-1));
        activity.enhancePopup.dismiss();

        probe.stop();
        join("HomeNet");
        await("left", () -> activity.probeManager.driver == null);
        switchTo("SS-1S 2A-0001", 160, 512);
        // After rejoining, both packets arrive with no panel use: gains at 127 and the earlier
        // focus, range and harmonic.
        await("restored packets", () -> gainPacket(-1) && paramPacket(3, 90, 1));
        click(activity.enhancePanel);
        panel = activity.enhanceView;
        // The reopened panel's labels and last slider show the same restored values.
        assertEquals("3 90 ON 1", text(activity.focusLabel) + " " + text(activity.dynamicLabel) + " "
                + text(activity.harmonicLabel) + " " + text(activity.enhanceLabel));
        assertEquals(127, ((SeekBar) panel.findViewById(SLIDERS[7])).getProgress());
    }

    /** Job 5: the buffer keeps the last 100 frames; play, seek bar, flings and a locked measurement step through them. */
    @Test
    public void replayStepsThroughTheLast100Frames() throws Exception {
        open();
        switchTo("SS-1 2A-0001", 128, 512);
        // Waits for 100 buffered frames, then for the first entry to change while the size stays
        // 100. This shows the oldest frame is dropped instead of the buffer growing.
        await("100 frames", () -> activity.playbackRecords.size() == 100);
        Object oldest = activity.playbackRecords.get(0);
        await("101st frame", () -> activity.playbackRecords.get(0) != oldest);
        assertEquals(100, activity.playbackRecords.size());
        // Replay runs on the frozen buffer.
        freeze(true);
        LandscapePanel viewer = (LandscapePanel) ViewerBase.current;

        click(R.id.button_play);
        // Play starts on the oldest frame, 1/100, and ends on 100/100 with playing cleared.
        await("play starts", () -> text(viewer.countLabel).equals("1/100"));
        await("play ends", () -> !activity.playing && text(viewer.countLabel).equals("100/100"));
        // Progress is zero-based, so 49 shows frame 50.
        activity.playbackSeekBar.setProgress(49);
        assertEquals("50/100", text(viewer.countLabel));
        // A leftward stroke (x 300 to 100) steps back one frame, and a rightward one steps forward
        // again.
        swipe(viewer.root, 300, 150, 100, 150);
        assertEquals("49/100", text(viewer.countLabel));
        swipe(viewer.root, 100, 150, 300, 150);
        assertEquals("50/100", text(viewer.countLabel));

        // back-fat measure, then a double tap locks it; the second touch released 200 px right steps on
        click(R.id.button_measure);
        // Picks the back measurement, which puts the loin view on screen.
        click(activity.measureWindowView.findViewById(R.id.measure_back));
        View loin = viewer.loinView;
        assertTrue(loin.isShown());
        // The first tap lasts from 0 to 50 ms at x 200, and the second press comes 50 ms later at
        // x 100. It moves to x 300 before release, taking the count from 50/100 to 51/100.
        long down = SystemClock.uptimeMillis();
        touch(loin, down, down, MotionEvent.ACTION_DOWN, 200, 150);
        touch(loin, down, down + 50, MotionEvent.ACTION_UP, 200, 150);
        touch(loin, down + 100, down + 100, MotionEvent.ACTION_DOWN, 100, 150);
        touch(loin, down + 100, down + 150, MotionEvent.ACTION_MOVE, 200, 150);
        touch(loin, down + 100, down + 200, MotionEvent.ACTION_UP, 300, 150);
        idle(0);
        assertEquals("51/100", text(viewer.countLabel));
    }

    /** Job 20: FLAG_KEEP_SCREEN_ON while streaming; when it stops the idle timer runs and its end clears the flag. */
    @Test
    public void screenStaysOnWhileStreamingUntilTheIdleTimerEnds() throws Exception {
        open();
        switchTo("SS-1 2A-0001", 128, 512);
        // Streaming sets the flag, and no idle timer exists yet.
        assertTrue(keptOn());
        assertNull(activity.idleTimer);
        freeze(true);
        // Freezing starts the idle timer thread, and the flag stays set while it runs.
        MainActivity.IdleTimerThread timer = activity.idleTimer;
        assertTrue(timer.isAlive() && timer.running && keptOn());
        // Going live stops that timer and clears the field, and the flag stays on.
        freeze(false);
        assertTrue(keptOn());
        assertFalse(timer.running);
        assertNull(activity.idleTimer);
        // Freezes again so a timer runs, then posts its expiry message directly instead of
        // waiting; idle(0) runs the handler that clears the flag.
        freeze(true);
        // the timer ends after 15 minutes by posting WHAT_IDLETIMER_EXPIRED (10006)
        activity.messageHandler.sendEmptyMessage(10006);
        idle(0);
        assertFalse(keptOn());
    }
}
