/*
 * Shows a frozen enhanced scan frame in a single shared panel. initViews must run first: it
 * inflates one of two layouts, looks up every label and view, and sets up touch. Until it runs,
 * the labels that bind writes to are null. bind casts the frame to EnhancedFrame, reads its probe
 * as DeviceSettings, and fills the ENH, DR and frequency labels. applyScale builds the scale's
 * marker values from a calibration table row chosen by the frame's focus position.
 */
package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import app.text.TextHelper;

import app.imaging.Calibration;
import app.imaging.ColorMapper;
import app.imaging.DeviceSettings;
import app.imaging.EnhancedFrame;
import app.imaging.ScanFrame;

import com.dravevik.eciv1.R;
import com.dravevik.v1.USScaleView;

public class FreezeViewer extends LandscapePanel {

    /**
     * Creates the shared instance lazily while holding the class lock, so every call returns the
     * same object.
     */
    public static FreezeViewer getFreezeInstance() {
        synchronized (FreezeViewer.class) {
            synchronized (FreezeViewer.class) {
                if (freezeInstance == null) {
                    freezeInstance = new FreezeViewer();
                }
            }
            return freezeInstance;
        }
    }

    public static FreezeViewer freezeInstance;
    public EnhancedFrame enhancedFrame;
    public DeviceSettings deviceSettings;

    public TextView enhLabel;
    public TextView drLabel;
    public TextView freqLabel;

    @Override
    @SuppressLint("SetTextI18n")
    public void bind(ScanFrame frame) {
        super.bind(frame);

        // On a null frame the superclass still receives it, but the three labels here keep their
        // previous text.
        if (frame != null) {
            // Both casts throw ClassCastException unless the frame is an EnhancedFrame whose probe
            // is a DeviceSettings.
            enhancedFrame = (EnhancedFrame) frame;
            deviceSettings = (DeviceSettings) enhancedFrame.probe;
            enhLabel.setText(TextHelper.newBuilder("ENH: ").append(enhancedFrame.enhanceLevel).toString());
            drLabel.setText(TextHelper.newBuilder("DR: ").append(enhancedFrame.dynamicRange).toString());

            // Harmonic frames show an "H" prefix with calibration.smoothing; other frames show
            // calibration.sharpness. Both values are followed by " MHz".
            if (enhancedFrame.harmonic) {
                freqLabel.setText(TextHelper.newBuilder("F: H").append(deviceSettings.calibration.smoothing).append(" MHz").toString());
            } else {
                freqLabel.setText(TextHelper.newBuilder("F: ").append(deviceSettings.calibration.sharpness).append(" MHz").toString());

            }
        }
    }

    @Override
    public void setupTouch() {
        super.setupTouch();
    }


    @Override
    public void initViews(Activity ctx) {
        activity = ctx;
        // Both layouts must define the same view ids, because the lookups below use a single set
        // of ids.
        if (ViewerBase.useFullLayout) root = ctx.getLayoutInflater().inflate(R.layout.enhance_viewer, null);
        else root = ctx.getLayoutInflater().inflate(R.layout.enhance_viewer_phone, null);

        imageView = root.findViewById(R.id.enhance_image);
        scaleView = root.findViewById(R.id.enhance_scale);
        copyView = root.findViewById(R.id.enhance_grayBars);

        timeLabel = root.findViewById(R.id.enhance_timelabel);
        gainLabel = root.findViewById(R.id.enhance_gainlabel);
        zoomLabel = root.findViewById(R.id.enhance_zoomlabel);
        patientView = root.findViewById(R.id.enhance_patient_view);
        controlsLayout = root.findViewById(R.id.enhance_image_information_layout);

        enhLabel = root.findViewById(R.id.enhance_enh);
        drLabel = root.findViewById(R.id.enhance_dr);
        freqLabel = root.findViewById(R.id.enhance_f);

        liveLabel = root.findViewById(R.id.enhance_live_label);
        countLabel = root.findViewById(R.id.enhance_count_label);

        loinView = root.findViewById(R.id.enhance_loin);

        // result is not used
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 7, ctx.getResources().getDisplayMetrics());
        pregnancyLabel = root.findViewById(R.id.enhance_pregstate_label);

        // Touch setup comes after all views are found.
        super.setupTouch();
    }

    @Override
    public void bindLoinInfo(LoinMeasure measure) {
        super.bindLoinInfo(measure);
    }

    @Override
    public void applyScale(ScanFrame state, ColorMapper colorMapper) {
        // The colour scale comes from the mapper, and the marker positions come from calibration.
        scaleView.scale = colorMapper.getScale();
        USScaleView scale = scaleView;
        EnhancedFrame frame = (EnhancedFrame) state;
        Calibration calibration = ((DeviceSettings) frame.probe).calibration;
        int markers;
        float[] values;
        int i;
        int focus;
        // Harmonic frames take gainCount values from gainTable[focusPos]; other frames take
        // focusCount values from focusTable[focusPos]. For example, with focusPos 2 and gainCount
        // 4 the markers are gainTable[2][0] through gainTable[2][3]. A row shorter than the count
        // throws ArrayIndexOutOfBoundsException.
        if (frame.harmonic) {
            markers = calibration.gainCount;
            values = new float[markers];

            for (i = 0; i < markers; ++i) {
                focus = frame.focusPos;
                values[i] = calibration.gainTable[focus][i];
            }
        } else {
            markers = calibration.focusCount;
            values = new float[markers];

            for (i = 0; i < markers; ++i) {
                values[i] = calibration.focusTable[frame.focusPos][i];
            }
        }

        scale.markers = values;
        scale.markerColor = Color.WHITE;
        // Requests a redraw so the new markers appear.
        scale.invalidate();

    }
}
