/*
 * Keeps one shared wrapper around a private SharedPreferences file for reading and writing ints.
 * The first getInstance call builds it from its Context, and later calls return that same object.
 */
package app.imaging;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static PrefsStore instance = null;
    public Context context = null;
    public SharedPreferences prefs;

    public PrefsStore(Context context){
        if (this.context == null) {
            this.context = context;
            prefs = context.getSharedPreferences("com.dravevik.v1.preferences" , Context.MODE_PRIVATE);
        }
    }

    /**
     * The first call needs a non-null Context, because the constructor opens the preferences
     * through it. Later calls, such as those from ProbeSettings, may pass null.
     */
    public static PrefsStore getInstance(Context context) {
        synchronized (PrefsStore.class) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    instance = new PrefsStore(context);
                }
            }
        }
        return instance;
    }


    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // apply writes to disk in the background, but a following getInt already sees the new
        // value.
        editor.apply();
    }
}
