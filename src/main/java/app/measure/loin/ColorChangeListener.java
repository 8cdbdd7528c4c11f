package app.measure.loin;

import android.graphics.drawable.GradientDrawable;

import app.color.picker.ColorValue;
import app.color.picker.listener.ColorListener;

public class ColorChangeListener implements ColorListener {

    public final GeneralViewer viewer;

    public ColorChangeListener(GeneralViewer generalViewer) {
        this.viewer = generalViewer;
    }

    @Override
    public void onColorSelected(ColorValue color, boolean fromUser) {
        viewer.pendingColor = color.argb;
        GradientDrawable drawColor = (GradientDrawable) viewer.selectedColorView.getBackground();
        drawColor.setColor(color.argb);
    }
}
