package app.imaging;

/**
 * Probe with image enhancement: the enhancement values ImageEnhanceDevice stores under presetKey
 * are read back here (until stored: the presets' dynamic range 80 and focus 2, gains 0x80, and no
 * enhancement, level 0), and its session is an ImageEnhanceDevice.
 */
public class DeviceSettings extends ProbeSettings {
    public boolean harmonic;
    public int dynamicRange;
    public int focusPos;
    public int enhanceLevel;
    public int[] vGains = new int[8];
    public Calibration calibration = new Calibration();

    public DeviceSettings(String spec) {
        super(spec);
        PrefsStore prefs = PrefsStore.getInstance(null);
        harmonic = prefs.prefs.getBoolean(presetKey + "_ENH_HARMONIC", false);
        // Each key falls back on its own, so a partly stored preset mixes stored values and
        // defaults.
        dynamicRange = prefs.getInt(presetKey + "_ENH_DYNAMIC_RANGE", 80);
        focusPos = prefs.getInt(presetKey + "_ENH_FOCUS_POS", 2);
        enhanceLevel = prefs.getInt(presetKey + "_ENH_ENHANCE_LEVEL", 0);
        for (int i = 0; i < 8; i++) {
            // One key per index, _ENH_VGAIN_0 to _ENH_VGAIN_7.
            vGains[i] = prefs.getInt(presetKey + "_ENH_VGAIN_" + i, 0x80);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ScanSession createConfig() {
        ScanSession session = new ImageEnhanceDevice();
        session.source = new FrameParser(imageParams.scanLines, 0);
        // The session keeps this object as its probe, so the frames it delivers refer back to
        // these settings.
        session.probe = this;
        return session;
    }
}
