package app.imaging;

import java.io.Serializable;

/**
 * Probe frequencies in MHz (sharpness: normal, smoothing: harmonic) and, per focus position, the
 * depths of the scale markers (focusTable: normal, gainTable: harmonic), focusCount and gainCount
 * markers a row.
 */
public class Calibration implements Serializable
{
    public float sharpness;
    public float smoothing;
    public int focusCount;
    public int gainCount;
    /**
     * Rows are focus positions: 4 of them, with room for 3 normal markers a row.
     */
    public float[][] focusTable = new float[4][3];
    /**
     * Harmonic rows have room for 2 markers, so gainCount must not exceed 2.
     */
    public float[][] gainTable = new float[4][2];
}
