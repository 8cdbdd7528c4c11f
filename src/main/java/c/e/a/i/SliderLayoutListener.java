package c.e.a.i;

import android.view.ViewTreeObserver;

import com.skydoves.colorpickerview.sliders.AbstractSlider;

/**
 * OnGlobalLayoutListener for the AbstractSlider.
 *
 * @see AbstractSlider
 */
public class SliderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final AbstractSlider slider;

  public SliderLayoutListener(AbstractSlider slider) {
    // This is the slider whose observer the listener removes itself from.
    this.slider = slider;
  }

  @Override
  public void onGlobalLayout() {
    // Removed first, so onInflateFinished() runs once, on the first layout pass, rather than on every later one.
    this.slider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    // Runs after the slider's first layout pass has finished.
    this.slider.onInflateFinished();
  }
}
