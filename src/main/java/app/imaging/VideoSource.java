/*
 * Settings whose createConfig builds an AudioDevice session with a FrameParser from scanLines,
 * linked back to these settings, starting on the middle line.
 */
package app.imaging;

public class VideoSource extends ProbeSettings {

    @Override
    public ScanSession createConfig() {
        ScanSession out = new AudioDevice();
        out.source = new FrameParser(imageParams.scanLines, 0);
        out.probe = this;
        out.setLine(imageParams.scanLines/2);
        return out;
    }

    public VideoSource(String key) {
        super(key);
    }
}
