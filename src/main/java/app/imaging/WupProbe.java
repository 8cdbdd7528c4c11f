/*
 * Configures a probe type with a very large focusDepth and 256 lines of 256 samples. Its session
 * is built from a FlaggedScanner with a FrameParser source, and no presets are parsed.
 */
package app.imaging;

public class WupProbe extends DeviceInfo {
    public WupProbe(String spec) {
        super(spec);
        parseName("WUP");
        ImageParams params = imageParams;
        params.focusDepth = 100000.0f;
        // 2·asin(90 / 100000) is about 0.0018 rad: a span of 180 over the 100000 focusDepth gives
        // a near-zero angle.
        params.apertureAngle = (float) (2.0 * Math.asin(180.0f / 2.0d / 100000.0d));
        params.harmonic = true;
        params.scanLines = 256;
        params.sampleCount = 256;
        params.gainThresholds[0] = 256;
        params.gainThresholds[1] = 256;
        params.gainThresholds[2] = 256;
        params.gainThresholds[3] = 256;
        params.focusDistances[0] = 0x46;
        params.focusDistances[1] = 100;
        params.focusDistances[2] = 120;
        params.focusDistances[3] = 160;
        params.curveTable = CurveTables.buildCurve(1.0f);
        params.sampleRate = 5e7f;
        params.zoomThresholds[0] = 18;
        params.zoomThresholds[1] = 26;
        params.zoomThresholds[2] = 32;
        params.zoomThresholds[3] = 40;
    }

    @Override
    public ScanSession createConfig() {
        ScanSession session = new FlaggedScanner();
        session.source = new FrameParser(0x80, 0);
        // Links the session back to this probe.
        session.probe = this;
        return session;
    }
}
