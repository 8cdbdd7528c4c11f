package c.e.a.g;

/**
 * Listener to receive the current color from change.
 */
public interface ColorListener extends com.skydoves.colorpickerview.listeners.ColorPickerViewListener {

  /**
   * Receives the new color as an int, together with the fromUser flag.
   */
  void onColorSelected(int color, boolean fromUser);
}
