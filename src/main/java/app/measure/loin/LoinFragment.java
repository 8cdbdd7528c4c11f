/*
 * Hosts the loin measurement screen. onCreateView inflates the layout, hands each control to the
 * shared MainActivity instance through its public fields with the activity as listener, dims and
 * disables most controls, and sets ready. onStart then attaches a viewer chosen from loinData: the
 * freeze viewer when its frame has a probe, the landscape panel when it does not, and the null
 * viewer when there is no record. onResume clears ready again. The lifecycle runs onCreateView,
 * onStart and onResume in that order, so viewer setup happens only on the first start after the
 * view is created, not on later restarts.
 */
package app.measure.loin;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

public class LoinFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public View rootView;
    public MainActivity activity;
    /**
     * True only between view creation and the next onResume; it gates the setup in onStart.
     */
    public boolean ready=false;
    /**
     * Read by onStart and by the layout listener; it must be set before the fragment starts for a
     * record to be shown.
     */
    public GalleryItem loinData = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LoinFragment:::::D", "onCreateView: loin onCreate");
        rootView = inflater.inflate(R.layout.fragment_loin, container, false);
        // The activity comes from the static MainActivity.instance, which must already be set when
        // this view is created.
        activity = MainActivity.instance;
        activity.imageArea = rootView.findViewById(R.id.image_area);
        activity.saveImageButton = rootView.findViewById(R.id.button_freeze);
        activity.saveImageButton.setOnClickListener(activity);
        activity.freezeButton = rootView.findViewById(R.id.button_gain_add);
        activity.freezeButton.setOnClickListener(activity);
        activity.gainAddButton = rootView.findViewById(R.id.button_gain_minus);
        activity.gainAddButton.setOnClickListener(activity);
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
        // playButton is assigned a second time here, so the field ends up holding the button_play
        // view, while the button_patient view keeps its click listener.
        activity.playButton = rootView.findViewById(R.id.button_play);
        activity.playButton.setOnClickListener(activity);

        // Half alpha together with disabled marks these controls as unavailable. onStart turns
        // save-database and measure back on only when a record is loaded. The record, setting and
        // play buttons and the enhance panel stay enabled.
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
        ready=true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ttt", "onDestroy: loin");
    }

    @Override
    public void onResume() {
        super.onResume();
        ready=false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(ready){
            Log.d("LoinFragment:::::D", "loin-start");
            if (loinData != null) {
                // A frame with a probe gets the freeze viewer; otherwise the landscape panel is
                // used.
                if (loinData.frame.hasProbe()) {
                    Log.d("LoinFragment:::::D", "onStart: init Loin Enhance");
                    FreezeViewer.getFreezeInstance().initViews(activity);
                    ViewerBase.attachViewer(activity.imageArea, FreezeViewer.getFreezeInstance(), MainActivity.patientInfoView);
                } else {
                    Log.d("LoinFragment:::::D", "onStart: init Loin General");
                    LandscapePanel.getInstance().initViews(activity);
                    ViewerBase.attachViewer(activity.imageArea, LandscapePanel.getInstance(), MainActivity.patientInfoView);
                }
                // show the record once the viewer has been laid out
                ViewerBase.current.root.getViewTreeObserver().addOnGlobalLayoutListener(new LoinLayoutListener());
                // Saving and measuring are enabled only on this branch; with no record they stay
                // disabled from onCreateView.
                activity.saveDbButton.setAlpha(1.0F);
                activity.saveDbButton.setEnabled(true);
                activity.measureButton.setAlpha(1.0F);
                activity.measureButton.setEnabled(true);
            } else {
                Log.d("LoinFragment:::::D", "onStart: init Loin NUll");
                NullViewer.getInstance().initView(activity);
                ViewerBase.attachViewer(activity.imageArea, NullViewer.getInstance(), MainActivity.patientInfoView);
            }
            // Button states are refreshed after every branch, including the null-viewer case.
            activity.refreshButtonStatesPortrait();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ttt", "onStop: loin");
    }
    /**
     * Fires on the next layout of the current viewer's root. It removes itself first, so
     * showRecord runs once per registration even though global layout events repeat, then shows
     * loinData at the activity's selected index.
     */
    public class LoinLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            ViewerBase.current.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.showRecord(loinData, activity.selectedIndex);
        }
    }
    /**
     * The fragment's own click and seek callbacks do nothing; the controls are wired to the
     * activity instead.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
