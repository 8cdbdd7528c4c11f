/*
 * Fragment for one landscape rotation. It inflates its layout and stores each control on the
 * shared MainActivity instance, with the activity as click listener. On start it attaches a viewer
 * for the held GalleryItem: the freeze viewer when the frame has a probe, the landscape panel
 * otherwise, and the empty NullViewer when no item is held. For a held item it waits for the first
 * layout pass before binding the frame and showing the playback position.
 */
package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

public class Landscape270Fragment extends Fragment {

    public View rootView;
    public MainActivity activity;

    public GalleryItem state = null;
    public boolean ready = false;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_landscape_270, container, false);

        // Views are written to the activity's fields, so the orientation fragment that inflated
        // last owns them.
        activity = MainActivity.instance;

        activity.imageArea = rootView.findViewById(R.id.image_area);

        activity.saveImageButton = rootView.findViewById(R.id.button_freeze);
        activity.saveImageButton.setOnClickListener(activity);
        activity.freezeButton = rootView.findViewById(R.id.button_gain_add);
        activity.freezeButton.setOnClickListener(activity);

        activity.gainAddButton = rootView.findViewById(R.id.button_gain_minus);
        activity.gainAddButton.setOnClickListener(activity);

        activity.gainMinusButton = rootView.findViewById(R.id.button_zoom_add);
        activity.gainMinusButton.setOnClickListener(activity);

        activity.zoomButton = rootView.findViewById(R.id.button_zoom_minus);
        activity.zoomButton.setOnClickListener(activity);
        activity.playButton = rootView.findViewById(R.id.button_patient);
        activity.playButton.setOnClickListener(activity);
        activity.previousButton = rootView.findViewById(R.id.button_save_image);
        activity.previousButton.setOnClickListener(activity);
        activity.rotateButton = rootView.findViewById(R.id.button_rotate);
        activity.rotateButton.setOnClickListener(activity);

        activity.wifiButton = rootView.findViewById(R.id.button_wifi);
        activity.wifiButton.setOnClickListener(activity);
        activity.wifiLabel = rootView.findViewById(R.id.wifilabel);
        // The label angle of 90 and x coordinate of -350 differ from the 90-degree fragment's -90
        // and 30.
        activity.wifiLabel.setTextColor("#6699ff");
        activity.wifiLabel.setTextSize(50.0F);
        activity.wifiLabel.setRotateAngle(90);
        activity.wifiLabel.setCoordinateX(-350.0F);
        activity.wifiLabel.setOnClickListener(activity);
        activity.wifiLabel.setText(MainActivity.currentProbeName);
        activity.versionLabel = rootView.findViewById(R.id.version_name);

        // If reading the app version fails, the error is only logged and the label keeps its
        // layout text.
        try {
            activity.versionLabel.setText("V " + activity.getAppVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.refreshButtonStates();
        // ready marks a freshly created view; onStart attaches a viewer only while it is true.
        ready = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onStart. Clearing ready here makes a later onStart without a new
        // onCreateView skip viewer attachment. It also records orientation code 17.
        MainActivity.phoneOrientation = 17;
        ready = false;
    }

    /**
     * Runs once after layout. It removes itself first so later layout passes do not rebind. It
     * then binds the held frame to the LandscapePanel instance and shows index+1 of the playback
     * record count, so index 0 of 5 reads 1/5.
     */
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            ViewerBase.current.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            LandscapePanel.getInstance().bind(state.frame);
            ViewerBase.current.setFrameCount(activity.playbackIndex + 1, activity.playbackRecords.size());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!ready) return;
        //传递参数成功实现视图展示
        if (state != null) {
            if (state.frame.hasProbe()) {
                FreezeViewer.getFreezeInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea, FreezeViewer.getFreezeInstance(), MainActivity.patientInfoView);
            } else {
                LandscapePanel.getInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea, LandscapePanel.getInstance(), MainActivity.patientInfoView);
            }
            // Binding is deferred until the global layout callback fires for the attached viewer's
            // root.
            ViewerBase.current.root.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
        } else {
            NullViewer.getInstance().initView(activity);
            ViewerBase.attachViewer(activity.imageArea, NullViewer.getInstance(), MainActivity.patientInfoView);
        }
    }
}
