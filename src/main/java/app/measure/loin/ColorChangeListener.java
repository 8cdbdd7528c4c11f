/*
 * Reacts to color picker selections: it stores the chosen color as the panel's pending color and
 * repaints the panel's swatch background with it, so the preview changes at once.
 */
package app.measure.loin;

import android.graphics.drawable.GradientDrawable;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

public class ColorChangeListener implements ColorEnvelopeListener {

    public final LandscapePanel viewer;

    public ColorChangeListener(LandscapePanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onColorSelected(ColorEnvelope color, boolean fromUser) {
        viewer.pendingColor = color.getColor();
        GradientDrawable drawColor = (GradientDrawable) viewer.selectedColorView.getBackground();
        drawColor.setColor(color.getColor());
    }
}
