/*
 * Builds probe settings from a spec string made of a key, a space, a mode character and a probe
 * letter. Gain and zoom are stored per key through PrefsStore. The spec constructor restores the
 * saved values and clamps them, and setGain and setZoom write them back under the same keys.
 * PrefsStore must already exist before any of these run, because all three fetch it with a null
 * Context.
 */
package app.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import app.text.TextHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class ProbeSettings implements Serializable {
    public String presetSpec;
    public char mode;
    public int probeIndex;
    public ImageParams imageParams = new ImageParams();
    public int zoomLevel;
    public int gain;
    public String presetKey;
    public ArrayList<PresetEntry> presets = new ArrayList<>();

    public ProbeSettings() {
    }

    /**
     * Appends to presets and never clears it. Each top-level key becomes a PresetEntry holding its
     * nested object. On bad JSON or a non-object value, the stack trace is printed and any entries
     * added before that point stay in the list.
     */
    public void parsePresets(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                PresetEntry entry = new PresetEntry(key,jsonObject.getJSONObject(key));
                presets.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从预制文件名中解析出探头型号
     */
    public void parseName(String tag) {
        // For the spec "K1 BCname", the space is at index 2, so the name starts at index 5 and is
        // "name", just past the mode and probe characters.
        int pos = presetSpec.indexOf(" ");
        String name = presetSpec.substring(pos + 3, presetSpec.length());
    }

    public ScanSession createConfig() {
        return null;
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * The value is not clamped here. The constructor clamps it to 30..105 when it reloads it.
     */
    public void setGain(int value) {
        this.gain = value;
        PrefsStore prefs = PrefsStore.getInstance(null);
        StringBuilder sb = new StringBuilder();
        prefs.putInt(TextHelper.appendAll(sb, this.presetKey, "_GAIN"), value);
    }

    /**
     * The value is not clamped here. The constructor clamps it to 0..3 when it reloads it.
     */
    public void setZoom(int value) {
        this.zoomLevel = value;
        PrefsStore prefs = PrefsStore.getInstance(null);
        StringBuilder sb = new StringBuilder();
        prefs.putInt(TextHelper.appendAll(sb, this.presetKey, "_ZOOM"), this.zoomLevel);
    }

    /**
     * This is an inner class, not a static one, so each instance belongs to a ProbeSettings.
     * Subclasses fill its fixed-size arrays.
     */
    public class ImageParams implements Serializable {
        public float focusDepth;
        public float apertureAngle;
        public boolean harmonic;
        public float rejection;
        public int scanLines;
        public int sampleCount;
        public float sampleRate;
        public int[] gainThresholds = new int[4];
        public int[] focusDistances = new int[4];
        public int[] curveTable = new int[256];
        public int[] zoomThresholds = new int[4];

        public ImageParams() {
        }
    }

    public ProbeSettings(String spec) {
        this.presetSpec = spec;
        int pos = spec.indexOf(" ");
        presetKey = spec.substring(0, pos);
        mode = spec.charAt(pos+1);
        // The letter minus 'A' indexes the 22-entry table: 'A' gives 1 and 'N' gives 0x24. Any
        // character outside 'A'..'V' throws an ArrayIndexOutOfBoundsException.
        int ch = spec.charAt(pos+2) - 0x41;
        int[] values = { 1,2,3,4,5,6,7,8,9,10,11,12,13,0x24,0x28,0x2C,0x30,0x95,0x99,0x9D,0xA1,0xA5 };
        probeIndex = values[ch];
        PrefsStore prefs = PrefsStore.getInstance(null);
        // Defaults to 3 when nothing is stored. A stored 7 becomes 3, and a stored -1 becomes 0.
        zoomLevel = prefs.getInt(presetKey + "_ZOOM", 3);
        if (zoomLevel < 0) {
            zoomLevel = 0;
        } else if (zoomLevel > 3) {
            zoomLevel = 3;
        }

        // Defaults to 38 when nothing is stored. A stored 20 is raised to 30, and a stored 120 is
        // lowered to 105.
        gain = prefs.getInt(presetKey + "_GAIN", 38);
        if (gain < 30) {
            gain = 30;
        } else if (gain > 105) {
            gain = 105;
        }

        StringBuilder sb = new StringBuilder();
        prefs.prefs.getString(TextHelper.appendAll(sb, presetKey, "_EXAM"), "");
    }
}
