/*
 * Copies a settings switch's checked state into activity.motorController.highlightEnabled and
 * persists it as the boolean "enableMotorLE" in the activity's private shared preferences.
 */
package app.measure.loin;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.dravevik.v1.SettingActivity;

public class MotorSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingActivity activity;

    public MotorSwitchListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.motorController.highlightEnabled = isChecked;
        SharedPreferences pref = activity.getSharedPreferences("com.dravevik.v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("enableMotorLE", isChecked);
        // apply writes asynchronously, so the in-memory flag changes first and the stored value
        // follows.
        editor.apply();
    }

}
