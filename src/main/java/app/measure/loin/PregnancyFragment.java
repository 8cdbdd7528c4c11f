/*
 * Builds the pregnancy screen of MainActivity. onCreateView inflates the layout and stores each
 * control in a public field of MainActivity.instance, with that activity as click and seek-bar
 * listener. It then dims and disables most controls and hides the measure and setting buttons.
 * onStart attaches FreezeViewer, LandscapePanel or NullViewer to the image area according to
 * patient and its frame's probe. For a patient, it enables saving to the database and registers a
 * one-shot layout listener that calls activity.showRecord. viewCreated limits that attach to the
 * first start after a new view.
 */
package app.measure.loin;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

public class PregnancyFragment extends Fragment {
    /**
     * Holds the inflated layout so it stays reachable after onCreateView returns.
     */
    public View rootView;
    public MainActivity activity;
    /**
     * Not assigned in this class; null makes onStart attach NullViewer and skip the layout
     * listener.
     */
    public GalleryItem patient = null;
    /**
     * True only from onCreateView until the next onResume, so onStart attaches a viewer once per
     * created view.
     */
    public boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Set before inflation and again at the end; onStart reads it only after onCreateView has
        // returned, so both writes have the same effect.
        viewCreated = true;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_preg,
                container,
                false
        );
        // Fields of the shared activity are overwritten, so the fragment inflated last owns these
        // references.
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

        // playButton is bound to button_patient here and rebound to button_play below; the first
        // view keeps its click listener, but the field ends on button_play.
        activity.playButton = rootView.findViewById(R.id.button_patient);
        activity.playButton.setOnClickListener(activity);

        activity.settingButton = rootView.findViewById(R.id.button_setting);
        activity.settingButton.setOnClickListener(activity);

        activity.previousButton = rootView.findViewById(R.id.button_save_image);
        activity.previousButton.setOnClickListener(activity);

        activity.nextButton = rootView.findViewById(R.id.button_save_video);
        activity.nextButton.setOnClickListener(activity);

        activity.measureButton = rootView.findViewById(R.id.button_measure);
        activity.measureButton.setOnClickListener(activity);

        activity.playbackSeekBar = rootView.findViewById(R.id.seekbar_play);
        activity.playbackSeekBar.setOnSeekBarChangeListener(activity);

        activity.measureDataButton = rootView.findViewById(R.id.button_measure_data);
        activity.measureDataButton.setOnClickListener(activity);

        activity.saveDbButton = rootView.findViewById(R.id.button_save_database);
        activity.saveDbButton.setOnClickListener(activity);

        activity.enhancePanel = rootView.findViewById(R.id.enhance_layout);
        activity.enhancePanel.setOnClickListener(activity);

        // The enhance panel and the record button keep their default enabled state; only the
        // controls listed below start disabled.
        activity.recordButton = rootView.findViewById(R.id.button_open_csv);
        activity.recordButton.setOnClickListener(activity);


        activity.videoPreviewImage = rootView.findViewById(R.id.copy_view);

        activity.loadingBar = rootView.findViewById(R.id.save_video_progressbar);

        activity.pageTitleLabel = rootView.findViewById(R.id.save_video_count);

        activity.playButton = rootView.findViewById(R.id.button_play);
        activity.playButton.setOnClickListener(activity);

        // Half alpha plus disabled is the initial state for every control below; in onStart only
        // saveDbButton is turned back on, and only with a patient set.
        activity.saveImageButton.setAlpha(0.5f);
        activity.saveImageButton.setEnabled(false);
        activity.freezeButton.setAlpha(0.5f);
        activity.freezeButton.setEnabled(false);
        activity.gainAddButton.setAlpha(0.5f);
        activity.gainAddButton.setEnabled(false);
        activity.gainMinusButton.setAlpha(0.5f);
        activity.gainMinusButton.setEnabled(false);
        activity.zoomButton.setAlpha(0.5f);
        activity.zoomButton.setEnabled(false);
        activity.previousButton.setAlpha(0.5f);
        activity.previousButton.setEnabled(false);
        activity.nextButton.setAlpha(0.5f);
        activity.nextButton.setEnabled(false);
        activity.measureButton.setAlpha(0.5f);
        activity.measureButton.setEnabled(false);
        activity.saveDbButton.setAlpha(0.5f);
        activity.saveDbButton.setEnabled(false);
        activity.measureDataButton.setAlpha(0.5f);
        activity.measureDataButton.setEnabled(false);
        activity.playbackSeekBar.setAlpha(0.5f);
        activity.playbackSeekBar.setEnabled(false);

        // The measure and setting buttons have click listeners but are hidden with GONE, and
        // nothing in this class makes them visible again.
        activity.measureButton.setVisibility(View.GONE);
        activity.settingButton.setVisibility(View.GONE);
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("tttt", "pregstate-onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("ttt", "pregstate-onDestroyView: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag means a return from the background, which calls onStart without
        // onCreateView, keeps the current viewer.
        viewCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ddd", "pregstate-start");
        // Returns when no new view has been created since the last resume.
        if (!viewCreated)
            return;
        if (this.patient != null) {
            // A frame with a probe is shown through FreezeViewer and one without through
            // LandscapePanel, each initialised with the activity before attaching.
            if (this.patient.frame.hasProbe()) {
                FreezeViewer.getFreezeInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        FreezeViewer.getFreezeInstance(), MainActivity.patientInfoView);
            } else {
                LandscapePanel.getInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        LandscapePanel.getInstance(), MainActivity.patientInfoView);
            }
            // The listener is added to the tree of ViewerBase.current.root, read right after
            // attachViewer, so showRecord runs after that layout pass.
            ViewTreeObserver vto2 = ViewerBase.current.root.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new PregnancyLayoutListener());
            // Only the save-to-database button is enabled here; measure and previous stay disabled
            // on this screen.
            activity.saveDbButton.setAlpha(1f);
            activity.saveDbButton.setEnabled(true);
        } else {
            NullViewer.getInstance().initView(activity);
            ViewerBase.attachViewer(activity.imageArea,
                    NullViewer.getInstance(), MainActivity.patientInfoView);
        }
        // Runs in both branches, after the viewer and the save button are set.
        activity.refreshButtonStatesPortrait();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ttt", "pregstate-onStop: ");
    }

    /**
     * Removes itself on the first callback so showRecord runs once per attach with the patient and
     * activity.selectedIndex; it is registered only when patient is non-null.
     */
    public class PregnancyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            ViewerBase.current.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.showRecord(patient, activity.selectedIndex);
        }
    }
}
