/*
 * Copies a LoopView's selection into SettingHolder.activity.selectedChannel as a 1-based channel
 * (item 0 becomes channel 1); loopView.listener must be a SettingHolder or the cast throws.
 */
package app.measure.loin;

import com.dravevik.v1.LoopView;

public final class SelectionUpdater implements Runnable {

    public final LoopView loopView;

    public SelectionUpdater(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public final void run() {
        Marker listener = loopView.listener;
        int selectedItem = loopView.getSelectedItem();
        ((SettingHolder) listener).activity.selectedChannel = selectedItem + 1;
    }

}
