/*
 * Builds the back-view screen of MainActivity. onCreateView inflates the layout, stores each
 * control in a public field of MainActivity.instance with that activity as click and seek-bar
 * listener, and dims and disables most of them. onStart then attaches one viewer to the image
 * area, chosen by patient: FreezeViewer when the frame has a probe, LandscapePanel when it has
 * none, and NullViewer when there is no patient. For a patient, a one-shot global layout listener
 * calls activity.showRecord once the viewer's root has been laid out. The viewCreated flag ties
 * onCreateView, onStart and onResume together so the viewer is attached only on the first start
 * after a new view.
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

public class BackFragment extends Fragment {
    /**
     * Taken from MainActivity.instance in onCreateView; onStart proceeds only when viewCreated is
     * true, which only onCreateView sets, so it is non-null wherever onStart and the listener use
     * it.
     */
    public MainActivity activity;
    /**
     * Not assigned in this class; null makes onStart attach NullViewer and skip the layout
     * listener, otherwise the frame's probe picks the viewer.
     */
    public GalleryItem patient = null;
    /**
     * True only from onCreateView until the next onResume; since the lifecycle runs onCreateView,
     * onStart, onResume, the attach in onStart happens once per created view and a later
     * stop/start returns early.
     */
    public boolean viewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("ttt", "onCreateView: ");
        viewCreated = true;

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_back,
                container,
                false
        );
        // Views go into public fields of the shared activity, so the fragment that inflated last
        // owns these references and the activity receives every click and seek-bar event.
        activity = MainActivity.instance;
        activity.imageArea = rootView.findViewById(R.id.image_area);
        activity.saveImageButton = rootView.findViewById(R.id.button_freeze);
        activity.saveImageButton.setOnClickListener(activity);

        activity.freezeButton = rootView.findViewById(R.id.button_gain_add);
        activity.freezeButton.setOnClickListener(activity);

        activity.gainAddButton = rootView.findViewById(R.id.button_gain_minus);
        activity.gainAddButton.setOnClickListener(activity);

        // playButton is first bound to button_patient and then rebound to button_play below; the
        // first view keeps the activity as its click listener, but the field ends on button_play.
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

        activity.recordButton = rootView.findViewById(R.id.button_open_csv);
        activity.recordButton.setOnClickListener(activity);

        activity.videoPreviewImage = rootView.findViewById(R.id.copy_view);

        activity.loadingBar = rootView.findViewById(R.id.save_video_progressbar);

        activity.pageTitleLabel = rootView.findViewById(R.id.save_video_count);

        activity.playButton = rootView.findViewById(R.id.button_play);
        activity.playButton.setOnClickListener(activity);

        // Controls start at half alpha and disabled; onStart turns on only the save-to-database,
        // measure and previous buttons, and only when a patient is set.
        activity.saveImageButton.setAlpha(0.5f);
        activity.saveImageButton.setEnabled(false);
        activity.freezeButton.setAlpha(0.5f);
        activity.freezeButton.setEnabled(false);
        activity.gainAddButton.setAlpha(0.5f);
        activity.gainAddButton.setEnabled(false);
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
        // Clearing the flag here means a return from the background, which calls onStart without
        // onCreateView, leaves the attached viewer as it is.
        viewCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns when no new view has been created since the last resume.
        if (!viewCreated)
            return;
        if (patient != null) {
            // A frame with a probe is shown through FreezeViewer and one without through
            // LandscapePanel; both are initialised with the activity before being attached to
            // imageArea.
            if (patient.frame.hasProbe()) {
                FreezeViewer.getFreezeInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        FreezeViewer.getFreezeInstance(), MainActivity.patientInfoView);
            } else {
                LandscapePanel.getInstance().initViews(activity);
                ViewerBase.attachViewer(activity.imageArea,
                        LandscapePanel.getInstance(), MainActivity.patientInfoView);
            }
            // The listener goes on the view tree of ViewerBase.current.root, read right after
            // attachViewer, so showRecord waits for that tree's next layout pass.
            ViewTreeObserver vto2 = ViewerBase.current.root.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new BackLayoutListener());

            // Only these three controls are restored to full alpha and enabled; the rest stay as
            // onCreateView left them.
            activity.saveDbButton.setAlpha(1f);
            activity.saveDbButton.setEnabled(true);
            activity.measureButton.setAlpha(1f);
            activity.measureButton.setEnabled(true);
            activity.previousButton.setAlpha(1f);
            activity.previousButton.setEnabled(true);

        } else {
            NullViewer.getInstance().initView(activity);
            ViewerBase.attachViewer(activity.imageArea,
                    NullViewer.getInstance(), MainActivity.patientInfoView);
        }
        // Runs in both branches, after the viewer is attached and the buttons above are set.
        activity.refreshButtonStatesPortrait();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ttt", "pregstate-onStop: ");
    }

    /**
     * Removes itself on the first callback, so showRecord runs once per attach with the current
     * patient and activity.selectedIndex; it is only registered when patient is non-null.
     */
    public class BackLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            ViewerBase.current.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.showRecord(patient, activity.selectedIndex);
        }
    }
}
