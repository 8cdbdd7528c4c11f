package app.imaging;

// Describes an ultrasound frame with extra info of a enhancing capable device.
public class EnhancedFrame extends ScanFrame {
    public boolean harmonic;
    public int dynamicRange;
    public int focusPos;
    public int enhanceLevel;
}
