/*
 * Sets up the portrait screen of MainActivity. onCreateView inflates the layout, wires its
 * controls into public fields of MainActivity.instance with the activity as listener, styles the
 * wifi label, shows the app version and refreshes button states. onStart attaches FreezeViewer,
 * LandscapePanel or NullViewer to the image area based on patient. For a patient, it also
 * registers a one-shot layout listener that binds the frame and sets the frame counter.
 * viewCreated lets that attach run only on the first start after a new view.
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

public class PortraitFragment extends Fragment {
    public View rootView;
    public MainActivity activity;
    /**
     * Not assigned in this class; null makes onStart attach NullViewer, otherwise the frame's
     * probe decides the viewer.
     */
    public GalleryItem patient = null;
    public boolean viewCreated = false;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_portrait,
                container,
                false
        );
        // Each findViewById result replaces the activity's field, so these views take over from
        // whatever another fragment stored there.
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

        // In this layout playButton stays bound to button_patient; it is not rebound to a play
        // control.
        activity.playButton = rootView.findViewById(R.id.button_patient);
        activity.playButton.setOnClickListener(activity);

        activity.previousButton = rootView.findViewById(R.id.button_save_image);
        activity.previousButton.setOnClickListener(activity);

        activity.rotateButton = rootView.findViewById(R.id.button_rotate);
        activity.rotateButton.setOnClickListener(activity);

        activity.wifiButton = rootView.findViewById(R.id.button_wifi);
        activity.wifiButton.setOnClickListener(activity);

        activity.wifiLabel = rootView.findViewById(R.id.wifilabel);
        activity.wifiLabel.setTextColor("#6699ff");
        activity.wifiLabel.setTextSize(50f);
        activity.wifiLabel.setRotateAngle(0);
        activity.wifiLabel.setCoordinateX(0f);
        activity.wifiLabel.setOnClickListener(activity);
        // The probe name is set and then replaced by "", so the label is empty after creation.
        activity.wifiLabel.setText(MainActivity.currentProbeName);
        activity.wifiLabel.setText("");
        activity.videoPreviewImage = rootView.findViewById(R.id.copy_view);

        activity.versionLabel = rootView.findViewById(R.id.version_name);
        // Any exception from getAppVersion is printed, and the label keeps its text from the
        // layout.
        try {
            activity.versionLabel.setText("V " + activity.getAppVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called once here after every field above is set; onStart in this fragment does not call
        // it again.
        activity.refreshButtonStatesPortrait();
        viewCreated = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the phone orientation to 15 and clears the flag, so a later restart
        // without a new view skips the attach in onStart.
        MainActivity.phoneOrientation = 15;
        viewCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the attach when the view was not recreated since the last resume.
        if (!viewCreated)
            return;
        if (this.patient != null) {
            // A frame with a probe is shown through FreezeViewer and one without through
            // LandscapePanel, each initialised with the activity first.
            if (this.patient.frame.hasProbe()) {
                FreezeViewer.getFreezeInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        FreezeViewer.getFreezeInstance(), MainActivity.patientInfoView);
            } else {
                LandscapePanel.getInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        LandscapePanel.getInstance(), MainActivity.patientInfoView);
            }
            // Registered on the tree of ViewerBase.current.root right after attachViewer, so the
            // binding waits for the next layout pass.
            ViewTreeObserver vto2 = ViewerBase.current.root.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new PortraitLayoutListener());
        } else {
            NullViewer.getInstance().initView(activity);
            ViewerBase.attachViewer(activity.imageArea,
                    NullViewer.getInstance(), MainActivity.patientInfoView);
        }
    }
    
    /**
     * Only registered when patient is non-null, so patient.frame is available; it removes itself
     * first so the bind happens once per attach.
     */
    public class PortraitLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            ViewerBase.current.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Always binds the frame through LandscapePanel, even when FreezeViewer was attached.
            LandscapePanel.getInstance().bind(patient.frame);
            // The counter is 1-based: playbackIndex 0 with 3 playback records shows 1 of 3.
            ViewerBase.current.setFrameCount(activity.playbackIndex + 1, activity.playbackRecords.size());
        }
    }
}
