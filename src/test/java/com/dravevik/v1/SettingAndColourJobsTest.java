/*
 * Exercises MainActivity's channel-setting screen and its colour mask under Robolectric. The first
 * test starts a ProbeStandIn on local ports and gives the shadowed WifiManager an SV-2 SSID. It
 * then waits on real socket traffic with await and reads what the app sent from the probe's
 * last-packet map. The other two tests run with no probe. openSetting and select join the two
 * screens by hand: they capture the request MainActivity starts, build it as its own activity, and
 * feed its result back to onActivityResult, taking the toast text as the outcome. Static
 * singletons are cleared before each test, and the probe and driver are stopped after it.
 */
package com.dravevik.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import app.imaging.DeviceManager;
import app.imaging.FlaggedScanner;
import app.imaging.PrefsStore;
import app.imaging.ProbeStandIn;
import app.imaging.ProtocolDevice;
import app.imaging.WupProbe;
import app.measure.loin.LandscapePanel;

import com.dravevik.eciv1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Job 17 (channel setting, SV-2 motor switch) and job 19 (colour mask), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingAndColourJobsTest {
    /**
     * Set only by the probe test; tearDown checks it for null because the other tests never start
     * one.
     */
    private ProbeStandIn probe;
    private MainActivity main;
    /**
     * Kept from the last openSetting so a test can destroy the setting screen and check what that
     * shuts down.
     */
    private ActivityController<SettingActivity> settingScreen;

    @Before
    public void setUp() {
        // These instances are static, so without clearing them a MainActivity built here would
        // reuse the DeviceManager and preferences of an earlier test.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
    }

    @After
    public void tearDown() {
        // DeviceManager.instance outlives the activity, so its monitoring and driver are halted
        // here; stopping the probe closes its sockets and frees ports 5002, 5003 and 80 for the
        // next run.
        DeviceManager manager = DeviceManager.instance;
        if (manager != null) {
            manager.setMonitoring(false);
            if (manager.driver != null) manager.driver.pause();
        }
        if (probe != null) probe.stop();
    }

    /**
     * Probe traffic arrives on real background threads, while Robolectric's main looper only runs
     * when told to, so each pass runs pending main-thread work and then sleeps 20 ms; after 20 s
     * without the condition holding, the test fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps the probe-name label and starts the SettingActivity it asks for. */
    private SettingActivity openSetting(int expectedChannel) {
        main.findViewById(R.id.wifilabel).performClick();
        // Takes the request MainActivity just started; 10001 is also the request code select
        // passes back to onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        assertEquals(expectedChannel, request.intent.getIntExtra("channel", 0));
        // setup drives the new screen through create, start and resume with the captured intent,
        // so it reads the same channel extra MainActivity sent.
        settingScreen = Robolectric.buildActivity(SettingActivity.class, request.intent).setup();
        return settingScreen.get();
    }

    /** Taps select and hands the result back to MainActivity; returns the toast it shows. */
    private String select(SettingActivity setting) {
        setting.findViewById(R.id.setting_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        // The two activities were built apart, so nothing routes the result between them; it is
        // handed to onActivityResult directly with the same request code.
        main.onActivityResult(10001, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean highlightSent() {
        // Tests bit 0x10 of byte 2 of the last 0x5A frame; this throws if no such frame has
        // arrived yet, which is why the first await checks for the frame before calling it.
        return (probe.lastPacket(0x5A)[2] & 0x10) != 0;
    }

    /**
     * Native graphics mode lets the Canvas and Bitmap used to draw the wheel below do real
     * drawing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void channelAndMotorSwitchReachTheConnectedSv2Probe() throws Exception {
        probe = new ProbeStandIn(256, 256);
        // Up to 61 attempts, one second apart. start binds 5002, 5003 and 80 in turn, and a
        // failure leaves the earlier ports open, so stop is called between attempts to close any
        // port that did bind.
        for (int tries = 0; ; tries++) { // other runs on this machine may hold the ports for a while
            try {
                probe.start();
                break;
            } catch (java.net.BindException e) {
                probe.stop();
                if (tries == 60) throw e;
                Thread.sleep(1000);
            }
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("SV-2 2C-0001");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Being connected is not enough here: the check also needs a control frame received with
        // its highlight bit set, which is the state the motor switch below turns off.
        await(() -> main.probeConnected && probe.lastPacket(0x5A) != null && highlightSent());
        assertTrue(main.probeManager.driver instanceof FlaggedScanner);

        // select with the wheel untouched sends back the probe's own channel (C in its SSID), which is in use
        assertEquals(main.getString(R.string.channel_using), select(openSetting(3)));
        // The absence of any 0x5C frame shows that select sent nothing when the channel was
        // unchanged.
        assertNull(probe.lastPacket(0x5C));

        // SV-2: the motor switch shows; turning it off is stored and clears the session's highlight bit
        SettingActivity setting = openSetting(3);
        assertEquals(View.VISIBLE, setting.motorLayout.getVisibility());
        assertTrue(setting.motorSwitch.isChecked());
        setting.motorSwitch.performClick();
        // The preference defaults to true, so reading false proves the switch wrote it.
        assertFalse(main.getSharedPreferences("com.dravevik.v1", Context.MODE_PRIVATE).getBoolean("enableMotorLE", true));
        await(() -> !highlightSent());

        // the wheel turned two rows down from CHANNEL 3 stops on CHANNEL 5; select sends it to the probe
        LoopView wheel = setting.wheelView;
        // Row height is taken as maxTextHeight times itemSpacing; with, say, 40 px text and
        // spacing 1.5, the offset is 120 px, two rows below CHANNEL 3.
        wheel.scrollOffset = (int) (2 * wheel.maxTextHeight * wheel.itemSpacing);
        // Drawing once into an off-screen bitmap of the wheel's measured size runs its draw code
        // against the new offset; message 3000 is then posted to its handler, and 300 ms of
        // main-looper time runs before select.
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.measuredWidth, wheel.measuredHeight, Bitmap.Config.ARGB_8888)));
        wheel.handler.sendEmptyMessage(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(main.getString(R.string.restart_probe), select(setting));
        // Waits for a 0x5C frame whose byte 2 is the chosen channel 5 and whose byte 1 is 0xC5.
        await(() -> probe.lastPacket(0x5C) != null && probe.lastPacket(0x5C)[2] == 5 && probe.lastPacket(0x5C)[1] == (byte) 0xC5);
    }

    @Test
    public void channelBoundsAndNoProbeConnected() {
        // There is no probe and no Wi-Fi connection here, so MainActivity asks for channel 1 and
        // select reports not connected.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity setting = openSetting(1);
        assertEquals(View.GONE, setting.motorLayout.getVisibility());
        LoopView wheel = setting.wheelView;
        assertEquals(13, wheel.items.size());
        assertEquals("CHANNEL 1", wheel.items.get(0));
        assertEquals("CHANNEL 13", wheel.items.get(12));
        // the neighbours of the end channels lie inside 1..13
        assertEquals(Arrays.asList(2), wheel.highlightedChannels);
        wheel.setChannel(13);
        assertEquals(Arrays.asList(12), wheel.highlightedChannels);
        assertEquals(main.getString(R.string.not_connected), select(setting));
        // the closed screen's wheel ends its scheduler thread
        settingScreen.destroy();
        assertTrue(wheel.scheduler.isShutdown());

        // a session takes channels 1..13 only
        ProtocolDevice session = (ProtocolDevice) new WupProbe("SV-2 2A-0001").createConfig();
        // The session is paused and then given channels; 0 and 14 leave pendingChannel at its
        // initial 0, while 13, the top of the range, is taken.
        session.pause();
        session.setChannel(0);
        session.setChannel(14);
        assertEquals(0, session.pendingChannel);
        session.setChannel(13);
        assertEquals(13, session.pendingChannel);
    }

    @Test
    public void colourButtonTintsTheImageAndBanClearsIt() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LandscapePanel panel = LandscapePanel.getInstance();
        panel.colorSelector.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.colorDialog.isShowing());
        // a pick on the palette (the sliders follow the picked colour)
        panel.colorPickerView.selectByHsvColor(0xFF3366CC);
        shadowOf(Looper.getMainLooper()).idle();
        panel.colorDialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(panel.colorDialog.isShowing());
        // OK applies the picked colour in two places: as the image filter's added colour and as
        // the selector's background fill, whose icon drawable is removed.
        assertEquals(0xFF3366CC, panel.imageView.colorFilter.getColorAdd());
        assertEquals(0xFF3366CC, ((GradientDrawable) panel.colorSelector.getBackground()).getColor().getDefaultColor());
        assertNull(panel.colorSelector.getDrawable());

        panel.colorSelector.performClick();
        // Ban removes the filter entirely rather than setting a neutral colour, and puts the
        // selector's icon back.
        panel.colorDialog.findViewById(R.id.btn_ban).performClick();
        assertNull(panel.imageView.colorFilter);
        assertNotNull(panel.colorSelector.getDrawable());
    }
}
