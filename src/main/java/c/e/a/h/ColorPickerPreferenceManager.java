package c.e.a.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

public class a_2 {
  public final SharedPreferences a;
  public static a_2 b;

  /**
   * Creates one shared instance on first call and returns it afterwards; the check is not
   * synchronized.
   */
  public static a_2 b(Context context) {
    if (b == null)
      b = new a_2(context);

    return b;
  }

  public a_2(Context context) {
    this.a = context.getSharedPreferences(context.getPackageName(),
        Context.MODE_PRIVATE);
  }

  public int a(String key, int def) {
    // The key is suffixed, so one base key can hold a color and a selector point without clashing.
    return a.getInt(key + "_COLOR", def);
  }

  /**
   * Each coordinate falls back to def on its own, so def must not be null.
   */
  public Point c(String key, Point def) {
    return new Point(
        a.getInt(key + "_SELECTOR_X", def.x),
        a.getInt(key + "_SELECTOR_Y", def.y));
  }
}
