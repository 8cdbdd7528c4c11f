/*
 * Hides the activity's wifi view when a view other than the wifi list is clicked while it is
 * visible. INVISIBLE keeps its layout space, and clicks on the list itself leave it shown.
 */
package app.measure.loin;

import android.view.View;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

public class WifiDismissListener implements View.OnClickListener {
    public final MainActivity activity;

    public WifiDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.wifiList_view && activity.wifiView.getVisibility() == View.VISIBLE) {
            activity.wifiView.setVisibility(View.INVISIBLE);
        }
    }
}
