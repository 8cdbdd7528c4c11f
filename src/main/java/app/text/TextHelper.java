/*
 * Static string helpers. The helpers that take a StringBuilder append to it and return its whole
 * content, so a reused builder keeps its earlier text. ProbeSettings passes a fresh builder for
 * each preference key.
 */
package app.text;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {
    /**
     * For example, value 10, base 4, scale 2 and offset 1 give (10-4)*2+1 = 13.
     */
    public static float scaleOffset(float value, float base, float scale, float offset) {
        return (value - base) * scale + offset;
    }

    public static String appendExceptionLabel(RecyclerView owner, StringBuilder builder) {
        // A space is added before the view's description, adapter, layout manager and context.
        builder.append(" " + owner + ", adapter:" + owner.getAdapter() + ", layout:" + owner.getLayoutManager() + ", context:" + owner.getContext());
        return builder.toString();
    }

    public static String concatWithFragment(String value, Fragment fragment, String suffix) {
        return value + fragment + suffix;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    /**
     * With a fresh builder, "ABC" and "_GAIN" give "ABC_GAIN". A null part appends the text null.
     */
    public static String appendAll(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(value);
        return builder;
    }

    /**
     * Returns nothing; the result stays in the caller's builder.
     */
    public static void appendResourceString(Context context, int resId, StringBuilder builder, String suffix) {
        builder.append(context.getString(resId));
        builder.append(suffix);
    }
}
