/*
 * Marker implementation that carries a SettingActivity for SelectionUpdater to reach.
 */
package app.measure.loin;

import com.dravevik.v1.SettingActivity;

public class SettingHolder implements Marker {

    public final SettingActivity activity;

    public SettingHolder(SettingActivity activity) {
        this.activity = activity;
    }

}
