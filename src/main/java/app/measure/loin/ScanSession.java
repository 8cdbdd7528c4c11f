package app.measure.loin;

import java.io.Serializable;

import app.imaging.ScanFrame;

public class ScanSession implements Serializable {
    public static final long serialVersionUID = 4531918150069621720L;
    public ScanFrame mode;
    public PatientRecord probe;
    public LoinMeasure scanParams;

    public ScanSession(ScanFrame mode) {
        this.mode = mode;
    }
}
