/*
 * Stores nothing itself and only reads values saved under the caller's key plus a suffix: "_COLOR"
 * for a colour and "_SELECTOR_X" and "_SELECTOR_Y" for a point. The values come from a private
 * preferences file named after the app package. getInstance creates one shared instance on first
 * call and returns that same instance afterwards.
 */
package c.e.a.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

public class ColorPickerPreferenceManager {
  public final SharedPreferences sharedPreferences;
  public static ColorPickerPreferenceManager colorPickerPreferenceManager;

  public static ColorPickerPreferenceManager getInstance(Context context) {
    if (colorPickerPreferenceManager == null)
      colorPickerPreferenceManager = new ColorPickerPreferenceManager(context);

    return colorPickerPreferenceManager;
  }

  public ColorPickerPreferenceManager(Context context) {
    this.sharedPreferences = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
  }

  public int getColor(String key, int def) {
    return sharedPreferences.getInt(key + "_COLOR", def);
  }

  /**
   * Each axis falls back to its own default, so a stored X with no stored Y gives a point mixing
   * stored and default values; def must be non-null.
   */
  public Point getSelectorPosition(String key, Point def) {
    return new Point(
        sharedPreferences.getInt(key + "_SELECTOR_X", def.x),
        sharedPreferences.getInt(key + "_SELECTOR_Y", def.y));
  }
}
