package com.dravevik.v1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.imaging.DeviceManager;
import app.imaging.PrefsStore;
import app.imaging.ProbeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start in its host, Robolectric (not part of the test run):
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.ssid="SS-1 2A-0001"]
 * It starts the probe stand-in on this machine, points the probe address setting at it, does the
 * host's part (joins Wi-Fi to the probe's SSID, grants the permissions a user would), opens
 * MainActivity as a phone and as a tablet, prints what each screen shows and writes
 * target/start/{phone,tablet}-{start,wifi,live}.png. -Dprobe.host=127.0.0.x runs it beside another run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Read once when the class loads, and -Dstart.ssid overrides the default. The same value names
     * both the fake scan result and the network joined later, so they always agree.
     */
    static final String SSID = System.getProperty("start.ssid", "SS-1 2A-0001");

    @Test
    @Config(qualifiers = "port")
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tablet() throws Exception {
        run("tablet");
    }

    private void run(String name) throws Exception {
        // Clears the static instances so nothing from an earlier run, such as the phone test
        // before the tablet one, carries into this activity.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
        // 128 lines by 512 samples, the geometry LiveJobsTest passes for SS-1 SSIDs.
        ProbeStandIn probe = new ProbeStandIn(128, 512);
        probe.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The only scan result, set before setup so the probe list can hold this one entry from
        // the start.
        ScanResult result = ShadowScanResult.newInstance(SSID, "02:00:00:00:00:01", "[ESS]", -55, 2437);
        shadowOf(wifi).setScanResults(Arrays.asList(result));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle(1500);
        print(name + " at start", activity, "start");
        // Only the Wi-Fi button is clicked; the join itself is faked below, after this snapshot,
        // so the wifi picture shows the list before any connection.
        activity.findViewById(com.dravevik.eciv1.R.id.button_wifi).performClick();
        idle(300);
        print(name + " after the Wi-Fi button", activity, "wifi");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        // Waits up to 20 s for the app to build its driver and buffer at least three frames.
        // Nothing here asserts, so on a timeout the loop just ends and the live picture shows
        // whatever state was reached.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (activity.probeManager.driver == null || frames(activity) < 3)) {
            idle(100);
        }
        // A further 1.2 s so the latest frame is drawn before the picture is taken.
        idle(1200);
        print(name + " with the probe", activity, "live");
        activity.probeManager.setMonitoring(false);
        if (activity.probeManager.driver != null) {
            activity.probeManager.driver.pause();
        }
        controller.pause().stop().destroy();
        probe.stop();
    }

    private static int frames(MainActivity activity) {
        // A list not created yet counts as zero frames.
        return activity.playbackRecords == null ? 0 : activity.playbackRecords.size();
    }

    private static void idle(long ms) throws InterruptedException {
        // Rounds up to whole 50 ms steps, e.g. 1500 ms is 30 passes and 100 ms is 2. Each pass
        // runs the queued main-looper work, then sleeps so background threads can post more.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(String title, MainActivity activity, String shot) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + title + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        walk(root, "");
        File dir = new File("target/start");
        dir.mkdirs();
        // createBitmap rejects a zero width or height, so an unlaid-out root still yields a 1x1
        // picture instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The first word of the title names the file. For example, "tablet after the Wi-Fi button"
        // with shot "wifi" gives target/start/tablet-wifi.png.
        File png = new File(dir, title.split(" ")[0] + "-" + shot + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("     picture: " + png);
    }

    /** Prints the shown texts and buttons, and every list (a hidden one marked so). */
    private static void walk(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Lists are reported even when hidden, because their rows come from the adapter. Each row
        // is built fresh with getView(i, null, list) and flattened by texts.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "list " + id + ": " + list.getCount() + " rows" + (view.isShown() ? "" : " (hidden)"));
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "  -" + texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view.isShown() && view instanceof TextView && (((TextView) view).getText().length() > 0 || !id.isEmpty())) {
            System.out.println(indent + (view instanceof Button ? "button " : "text ") + id + ": "
                    + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view.isShown() && view instanceof ImageButton) {
            System.out.println(indent + "button " + id + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), indent);
            }
        }
    }

    private static String texts(View view) {
        // A row's text is every TextView's text in layout order, each prefixed by a space; other
        // leaf views add nothing.
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
