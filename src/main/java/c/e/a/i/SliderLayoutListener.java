package c.e.a.i;

import android.view.ViewTreeObserver;

import com.skydoves.colorpickerview.sliders.AbstractSlider;

/**
 * OnGlobalLayoutListener for the AbstractSlider.
 *
 * @see AbstractSlider
 */
public class a_2 implements ViewTreeObserver.OnGlobalLayoutListener {
  public final AbstractSlider b;

  public a_2(AbstractSlider slider) {
    this.b = slider;
  }

  @Override
  public void onGlobalLayout() {
    // Removed first, so onInflateFinished() runs once, on the first layout pass, rather than on every later one.
    this.b.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    this.b.onInflateFinished();
  }
}
