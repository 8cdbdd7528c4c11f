/*
 * Configures one probe type from a spec. The constructor fills imageParams with fixed geometry and
 * a 256-entry curve taken from CurveTables.rawTable. It also fills the focus and gain calibration
 * tables and parses six named presets. createConfig reuses the parent's session and only sets swap
 * on its source.
 */
package app.imaging;

public class WspHarmonicProbe extends DeviceSettings {

    public WspHarmonicProbe(String spec) {
        super(spec);
        parseName("WSP");
        // 构建参数
        ImageParams params = imageParams;
        params.focusDepth = 60.0f;
        // 1.0471976 is π/3 radians, which is 60 degrees.
        params.apertureAngle = 1.0471976f;
        params.harmonic = false;
        params.rejection = 0.0f;
        params.scanLines = 160;
        params.sampleCount = 512;
        params.gainThresholds[0] = 512;
        params.gainThresholds[1] = 512;
        params.gainThresholds[2] = 512;
        params.gainThresholds[3] = 512;
        params.focusDistances[0] = 0x5a;
        params.focusDistances[1] = 0x82;
        params.focusDistances[2] = 0xa0;
        params.focusDistances[3] = 200;

        int [] table = new int[256];
        CurveTables curves = CurveTables.instance;
        for(int i=0;i<256;i++) {
            // Reads rawTable[1280..1535], so rawTable needs at least 1536 entries. Each value is
            // shifted left by 8; for example, 3 becomes 768.
            table[i] = curves.rawTable[i + 1280] << 8;
        }
        params.curveTable = table;
        params.sampleRate = 5e7f;
        params.zoomThresholds[0] = 11;
        params.zoomThresholds[1] = 16;
        params.zoomThresholds[2] = 20;
        params.zoomThresholds[3] = 25;

        // 配置调谐参数
        Calibration tuning = this.calibration;
        // focusCount 3 matches the three columns filled in each of the four rows below. gainCount
        // 2 likewise matches the two gain columns.
        tuning.focusCount = 3;
        tuning.focusTable[0][0] = 20.0f;
        tuning.focusTable[0][1] = 40.0f;
        tuning.focusTable[0][2] = 60.0f;
        tuning.focusTable[1][0] = 30.0f;
        tuning.focusTable[1][1] = 50.0f;
        tuning.focusTable[1][2] = 70.0f;
        tuning.focusTable[2][0] = 30.0f;
        tuning.focusTable[2][1] = 50.0f;
        tuning.focusTable[2][2] = 80.0f;
        tuning.focusTable[3][0] = 30.0f;
        tuning.focusTable[3][1] = 60.0f;
        tuning.focusTable[3][2] = 100.0f;
        tuning.gainCount = 2;
        tuning.gainTable[0][0] = 30.0f;
        tuning.gainTable[0][1] = 50.0f;
        tuning.gainTable[1][0] = 30.0f;
        tuning.gainTable[1][1] = 70.0f;
        tuning.gainTable[2][0] = 40.0f;
        tuning.gainTable[2][1] = 80.0f;
        tuning.gainTable[3][0] = 50.0f;
        tuning.gainTable[3][1] = 100.0f;
        tuning.sharpness = 3.5f;
        tuning.smoothing = 5.0f;
        // org.json accepts single-quoted strings. The six top-level keys become six PresetEntry
        // objects appended to presets.
        parsePresets("{'abdomen':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstertric':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
    }

    @Override
    public ScanSession createConfig() {
        ScanSession session = super.createConfig();
        // The parent's session must have a non-null source, or this line throws a
        // NullPointerException.
        session.source.swap = true;
        return session;
    }
}
