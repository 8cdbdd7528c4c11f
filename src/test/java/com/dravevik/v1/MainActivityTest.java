/*
 * Opens MainActivity with default and large landscape qualifiers and checks the empty start
 * screen. open fakes two scan results, builds the activity and waits for the clock label. It then
 * checks the count, the patient labels and the probe list, and shows the list through the Wi-Fi
 * button. Each test adds one check for its layout.
 */
package com.dravevik.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dravevik.eciv1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/** Job 1: the app opens on a phone and on a tablet with the empty viewer, patient labels, version and probe list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity open() throws InterruptedException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Two networks are scanned, but the list is expected to hold only one, so HomeNet must not
        // appear.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("SV-1 2A-0001", "02:00:00:00:00:01", "[ESS]", -55, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[ESS]", -40, 2412)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView live = activity.findViewById(R.id.null_live_label);
        // With no frames yet, the count reads 0/0.
        assertEquals("0/0", ((TextView) activity.findViewById(R.id.null_count_label)).getText().toString());
        assertTrue(live.isShown());
        TextView time = activity.findViewById(R.id.null_timelabel);
        // Polls up to 100 times, 20 ms apart (about 2 s), running the main looper each time until
        // the time label has text.
        for (int i = 0; i < 100 && time.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(activity.patientIdLabel.isShown() && activity.patientBreedLabel.isShown());
        ListView probes = activity.findViewById(R.id.wifiList_view);
        assertEquals(1, probes.getCount());
        activity.findViewById(R.id.button_wifi).performClick();
        assertTrue(probes.isShown());
        return activity;
    }

    @Test
    public void opensOnPhoneInPortrait() throws Exception {
        MainActivity activity = open();
        // With no qualifiers, the rotate button is expected on screen.
        assertTrue(activity.findViewById(R.id.button_rotate).isShown());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void opensOnTabletInLandscapeWithVersion() throws Exception {
        MainActivity activity = open();
        TextView version = activity.findViewById(R.id.version_name);
        // The version text is checked on the tablet layout only.
        assertEquals("V 1.0", version.getText().toString());
    }
}
