/*
 * Serializable record that pairs a scan frame with patient and settings fields, which callers fill
 * in after construction.
 */
package app.measure.loin;

import java.io.Serializable;

import app.imaging.ScanFrame;

public class GalleryItem implements Serializable {
    public static final long serialVersionUID = 4531918150069621720L;
    public ScanFrame frame;
    public PatientRecord patient;
    public LoinMeasure settings;

    public GalleryItem(ScanFrame frame) {
        this.frame = frame;
    }
}
