/*
 * Configures another probe type with 128 scan lines and a curve from CurveTables.buildCurve(1.3f).
 * It also parses six presets that carry only gain and zoom.
 */
package app.imaging;

public class WspProbe extends VideoSource {
    public WspProbe(String spec) {
        super(spec);
        parseName("WSP");
        // 构建参数
        ImageParams params = imageParams;
        params.focusDepth = 41.0f;
        // 1.361357 radians is about 78 degrees.
        params.apertureAngle = 1.361357f;
        params.scanLines = 128;
        params.sampleCount = 512;
        params.gainThresholds[0] = 512;
        params.gainThresholds[1] = 512;
        params.gainThresholds[2] = 512;
        params.gainThresholds[3] = 512;
        params.focusDistances[0] = 0x5a;
        params.focusDistances[1] = 0x78;
        params.focusDistances[2] = 0xa0;
        params.focusDistances[3] = 200;
        params.curveTable = CurveTables.buildCurve(1.3f);
        params.sampleRate = 5e7f;
        params.zoomThresholds[0] = 11;
        params.zoomThresholds[1] = 16;
        params.zoomThresholds[2] = 20;
        params.zoomThresholds[3] = 25;
        // Each preset sets a gain between 40 and 80 and a zoom between 1 and 3. Parsing appends
        // them to presets.
        parsePresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstertric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }
}
