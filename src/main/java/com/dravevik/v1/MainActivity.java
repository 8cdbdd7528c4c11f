/*
 * Runs the main screen of an imaging-probe app. It joins probe Wi-Fi networks and takes frames
 * from DeviceManager through ProbeListener, keeping the newest 100 in playbackRecords for
 * playback. It lets the user measure, annotate, save records to PatientDatabase, export CSV, save
 * screenshots and record video. A frame's probe type, read from its SSID prefix, picks the
 * fragment, and a type change rebuilds it via switchFragment. Timers and worker threads post
 * numbered messages to messageHandler, which updates views on the main thread. A non-null static
 * displayedRecord turns any save into an update of that record's database row.
 */
package com.dravevik.v1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.imaging.ColorMapper;
import app.imaging.DeviceManager;
import app.imaging.FlaggedScanner;
import app.imaging.ImageEnhanceDevice;
import app.imaging.MessageHandler;
import app.imaging.ProbeSettings;
import app.imaging.ScanFrame;
import app.imaging.ScanSession;
import app.measure.loin.BackFragment;
import app.measure.loin.FreezeViewer;
import app.measure.loin.GalleryItem;
import app.measure.loin.ItemAdapter;
import app.measure.loin.Landscape270Fragment;
import app.measure.loin.Landscape90Fragment;
import app.measure.loin.LandscapePanel;
import app.measure.loin.LoinFragment;
import app.measure.loin.NullViewer;
import app.measure.loin.PatientDatabase;
import app.measure.loin.PatientRecord;
import app.measure.loin.PortraitFragment;
import app.measure.loin.PregnancyFragment;
import app.measure.loin.LoinMeasure;
import app.measure.loin.UpdateManager;
import app.measure.loin.VideoRecorder;
import app.measure.loin.ViewerBase;
import app.measure.loin.WifiDismissListener;
import app.measure.loin.wifi.WifiHelper;
import app.measure.loin.wifi.WifiItem;
import app.measure.loin.wifi.WifiListAdapter;

import com.dravevik.eciv1.R;
import com.dravevik.v1.fileutil.FileActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Probe type codes kept in probeType. probeTypeFromSsid maps a name to one of them, and
     * switchFragment uses the value to choose between the loin, back and pregnancy fragments.
     */
    private static final int PROBE_TYPE_LOIN = 12;
    private static final int PROBE_TYPE_SMALL = 13;
    private static final int PROBE_TYPE_SHEEP = 14;
    /**
     * Pregnancy result codes stored in PatientRecord.pregnancy and passed to setPregnancyState.
     * The pregnancy popup highlights the button whose code matches the stored value; any other
     * value leaves all three buttons plain.
     */
    private static final int PREGNANCY_POSITIVE = 6;
    private static final int PREGNANCY_NEGATIVE = 7;
    private static final int PREGNANCY_OTHER = 8;

    /**
     * Set in onCreate before the viewers are initialised. Used as the Context for toasts and for
     * the results adapter in code that is not running as the activity itself.
     */
    public static MainActivity instance;
    /**
     * Static patient shown in the ID and breed labels and attached to each record on save.
     * showRecord replaces it with a saved record's own patient, and onActivityResult replaces it
     * after the patient screen returns.
     */
    public static PatientRecord currentPatient = new PatientRecord();
    /**
     * Depth setting in millimetres, stepped by 0.5 between 0 and 10 in the setting popup. Each new
     * measurement divides it by a ColorMapper scale to place its first line.
     */
    public static float scaleMm = 2.0f;
    public static View patientInfoView;
    /**
     * Non-null only while a record picked from the saved list is shown. In that state, saves go
     * through showConfirmDialog and update that record's row, and next and seek are disabled. A
     * live frame or playFrame sets it back to null.
     */
    public static GalleryItem displayedRecord;
    public static String currentProbeName;
    public static int phoneOrientation = 15;
    public float screenWidth;
    public float screenHeight;
    public WifiHelper wifiHelper;
    public ProbeSettings connectedProbe = null;
    public ArrayList<WifiItem> wifiItems;

    public DeviceManager probeManager;
    public ProbeListener probeListener;
    public Timer playbackTimer;
    public Timer refreshTimer;
    public WifiListAdapter wifiListAdapter;
    public WifiBroadcastReceiver wifiReceiver;
    public ListView wifiListView;
    public ItemAdapter measureAdapter;
    public ListView measureDataList;
    public String lastProbeSSID;
    public EditText annotationEdit;
    public ImageView videoPreviewImage;
    public TextView pageTitleLabel;
    public ProgressBar loadingBar;
    public VerticalTextView wifiLabel;
    public LinearLayout imageArea;
    public Button playButton;
    public SeekBar playbackSeekBar;
    public USButton zoomButton;
    public USButton gainMinusButton;
    public USButton gainAddButton;
    public ImageButton measureButton;
    public ImageButton measureDataButton;
    public ImageButton recordButton;
    public ImageButton rotateButton;
    public ImageButton saveDbButton;
    public ImageButton wifiButton;
    public ImageButton nextButton;
    public ImageButton previousButton;
    public ImageButton settingButton;
    public TextView versionLabel;
    public USButton freezeButton;
    public TextView patientIdLabel;
    public TextView patientBreedLabel;
    public View wifiView;
    public ImageButton saveImageButton;

    /**
     * True when the current record's frame has a probe, so FreezeViewer renders it; false means
     * LandscapePanel. The measurement cases use it to decide which singleton to rebind or
     * invalidate.
     */
    public boolean usingPrimaryRenderer = false;
    public boolean playing = false;
    /**
     * Last frame count reported by the scan session. When onData sees a different count, the
     * playback buffer is cleared.
     */
    public int frameMode = 0;
    public GalleryItem currentRecord = null;
    /**
     * Starts as the NullViewer singleton and is replaced by FreezeViewer or LandscapePanel once a
     * record or live frame is shown.
     */
    public ViewerBase activeRenderer = NullViewer.getInstance();
    /**
     * Rolling buffer of live frames for playback and video recording. ProbeListener.onData caps it
     * at 100 entries, playbackIndex points into it, and the tablet seek bar maps onto its indexes.
     */
    public ArrayList<GalleryItem> playbackRecords = new ArrayList<GalleryItem>();
    public int playbackIndex = 0;
    /**
     * Delay in milliseconds between rounds of scheduleWifiScan, so the list overlay rescans every
     * 10 seconds while it is visible.
     */
    public int wifiScanInterval = 10 * 1000;
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new MainMessageHandler();
    public Handler wifiRefreshHandler = new Handler();
    public Handler connectHandler = new Handler();
    public int retryCount = 0;
    public IdleTimerThread idleTimer = null;
    public PortraitFragment portraitFragment = new PortraitFragment();
    public Landscape90Fragment landscapeFragment = new Landscape90Fragment();
    public Landscape270Fragment reverseLandscapeFragment = new Landscape270Fragment();
    /**
     * Cycles 15, 16, 17 on each rotate press, selecting portrait, landscape and reverse landscape
     * in that order.
     */
    public int orientationStep = 15;
    /**
     * Last status code given to updateWifiState (1 connected, 2 connecting, 3 other). A disconnect
     * broadcast for an unknown network reuses it when it updates the list.
     */
    public int connectReason = 0;
    /**
     * Pending flags name the save to resume when a storage permission result arrives. Each setter
     * clears the other two, so at most one resumes in onRequestPermissionsResult.
     */
    public boolean pendingSaveImage = false;
    public boolean pendingSaveVideo = false;
    public PatientDatabase databaseHelper = new PatientDatabase(this);
    public ArrayList<GalleryItem> savedRecords = new ArrayList<GalleryItem>();
    public EditText saveNameEdit;
    public boolean pendingCsvExport = false;
    /**
     * Initial probe type; the tablet branch of onCreate uses it to pick the first fragment before
     * any probe is seen.
     */
    public int probeType = PROBE_TYPE_SMALL;
    /**
     * probeConnected follows onConnectStat and probeStreaming follows onPowerChanged.
     * refreshButtonStates reads both to decide which controls are live.
     */
    public boolean probeConnected = false;
    public boolean probeStreaming = false;
    /**
     * Position in the saved-results list of the record being shown. SaveRecordClickListener turns
     * it into a database row id and then resets it to 0.
     */
    public int selectedIndex;
    /**
     * While true, onData and onPowerChanged return at once, so the recorder can replay the buffer
     * without new frames arriving. VideoFrameListener.onVideoComplete clears it.
     */
    public boolean recordingVideo = false;
    /**
     * Always null; passed as the parent to inflate so each popup layout is created unattached.
     */
    public final ViewGroup inflateParent = null;
    public Button pregnancyButton;
    public Button barrenButton;
    public Button otherButton;
    public TextView focusLabel;
    public LinearLayout focusLayout;
    public LinearLayout dynamicLayout;
    public TextView dynamicLabel;
    public LinearLayout harmonicLayout;
    public TextView harmonicLabel;
    public LinearLayout enhanceLayout;
    public TextView enhanceLabel;
    public View enhanceView;
    public PopupWindow enhancePopup;
    public View measureWindowView; // 测量编辑面板
    public PopupWindow measurePopup;
    public View settingView;
    public PopupWindow settingPopup;
    public TextView settingValueLabel;
    public View saveNameView;
    public PopupWindow saveNamePopup;
    public View measureResultView;
    public PopupWindow measureResultPopup;
    public View pregnancyCheckView;
    public PopupWindow pregnancyPopup;
    public LinearLayout enhancePanel;

    public static boolean isTablet(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Only large and xlarge screens count as tablets. Tablets
        // get the landscape layout with full controls, and everything else gets the phone layout.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return false;
        }
        return true;
    }

    /**
     * Draws a view into a new ARGB bitmap of its current size. The background is painted first, or
     * white when the view has none, so saved JPEGs and video frames have no transparent areas. A
     * view with zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        int measuredWidth = view.getWidth();
        int measuredHeight = view.getHeight();
        Bitmap dst = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Drawable draw = view.getBackground();
        if (draw != null) {
            draw.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return dst;
    }

    /**
     * Classifies a name by its first two letters: "SU" gives the loin type, "SF" the sheep type,
     * and anything else the small type. For the loin and sheep types it also sets the static
     * currentPatient's pregnancy to -1, so every comparison call made elsewhere has that effect. A
     * null name throws.
     */
    public static int probeTypeFromSsid(String string) {
        if (string.startsWith("SU")) {
            currentPatient.pregnancy = -1;
            return PROBE_TYPE_LOIN;
        } else if (string.startsWith("SF")) {
            currentPatient.pregnancy = -1;
            return PROBE_TYPE_SHEEP;
        } else {
            return PROBE_TYPE_SMALL;
        }
    }

    /**
     * Target of the one-second WHAT_TIMER_EVENT message, so button states follow connection and
     * playback changes without each event refreshing them itself.
     */
    public static void refreshOnTick(MainActivity activity) {
        activity.refreshButtonStates();
    }

    /**
     * Shows a record from the saved list in the current fragment. It returns with no change for a
     * null record or one of another probe type; selectRecord handles a type change by rebuilding
     * the fragment instead. The renderer is chosen by whether the frame has a probe. It is
     * attached only if NullViewer is current, then given the record's measurements, the handler
     * and the pregnancy state, with 0 when there is no patient.
     */
    public void showRecord(GalleryItem activity, int position) {
        if (activity == null) {
            return;
        }

        if (probeTypeFromSsid(activity.frame.probe.presetSpec) != probeType) {
            return;
        }
        displayedRecord = activity;
        currentRecord = activity;
        final PatientRecord patient = currentRecord.patient;
        if (patient != null) {
            currentPatient = patient;
        }
        selectedIndex = position;
        showPatientInfo(currentPatient);
        if (displayedRecord.frame.hasProbe()) {
            // An already attached real viewer is kept, so switching between saved records does not
            // rebuild the image area.
            if (ViewerBase.current == NullViewer.getInstance()) {
                ViewerBase.attachViewer(imageArea, FreezeViewer.getFreezeInstance(), patientInfoView);
            }
            usingPrimaryRenderer = true;
            activeRenderer = FreezeViewer.getFreezeInstance();
            FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
            FreezeViewer.getFreezeInstance().handler = this.messageHandler;
            if (displayedRecord != null && displayedRecord.patient == null) {
                FreezeViewer.getFreezeInstance().setPregnancyState(0);
            } else {
                FreezeViewer.getFreezeInstance().setPregnancyState(displayedRecord.patient.pregnancy);
            }
        } else {
            if (ViewerBase.current == NullViewer.getInstance()) {
                ViewerBase.attachViewer(imageArea, LandscapePanel.getInstance(), patientInfoView);
            }
            usingPrimaryRenderer = false;
            activeRenderer = LandscapePanel.getInstance();
            LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
            LandscapePanel.getInstance().handler = this.messageHandler;
            if (displayedRecord.patient == null) {
                LandscapePanel.getInstance().setPregnancyState(0);
            } else {
                LandscapePanel.getInstance().setPregnancyState(displayedRecord.patient.pregnancy);
            }
        }
        // A saved record is not part of the playback buffer, so the counter is zeroed. Mode 30002
        // matches the mode refreshButtonStates picks while displayedRecord is set.
        activeRenderer.bind(currentRecord.frame);
        activeRenderer.setFrameCount(0, 0);
        activeRenderer.setMode(30002);
    }

    /**
     * Returns null when the package lookup fails; onCreate prefixes the result with "V ", and the
     * update check sends it as app_version.
     */
    public String getAppVersion() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }
        return versionName;
    }

    /**
     * Turns scan results into list items, all starting with the not-connected status. Signal
     * strength is graded by absolute dBm: under 50 gives "1", under 75 "2", under 90 "3", else
     * "4". For example, -62 gives "2" and -95 gives "4". Only the first result for each SSID is
     * added; later results with the same SSID are dropped.
     */
    public ArrayList<WifiItem> buildWifiItems(ArrayList<ScanResult> paramList) {
        ArrayList<WifiItem> localArrayList = new ArrayList<WifiItem>();
        if (!paramList.isEmpty()) {
            for (int i = 0; i < paramList.size(); i++) {
                WifiItem localWifiItem = new WifiItem();
                localWifiItem.ssid = paramList.get(i).SSID;
                localWifiItem.status = "未连接";
                localWifiItem.capabilities = paramList.get(i).capabilities;
                int j = paramList.get(i).level;
                if (Math.abs(j) < 50) {
                    j = 1;
                } else if (Math.abs(j) < 75) {
                    j = 2;
                } else if (Math.abs(j) < 90) {
                    j = 3;
                } else {
                    j = 4;
                }
                localWifiItem.signalLevel = (j + "");
                Iterator<WifiItem> itr = localArrayList.iterator();
                boolean duplicate = false;
                while (itr.hasNext()) {
                    if (itr.next().ssid.equals(localWifiItem.ssid)) {
                        if (localWifiItem.ssid.equals(wifiHelper.wifiManager.getConnectionInfo().getSSID())) {
                            localWifiItem.status = "已连接";
                        }
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    localArrayList.add(localWifiItem);
                }
            }
        }
        return localArrayList;
    }

    /**
     * Opens the file browser once write access is held. If read access is missing, it requests
     * write access under 10017 and then checks write access at once, before the user has answered.
     * The 10017 branch of onRequestPermissionsResult calls this method again, so the browser can
     * open from there.
     */
    public final void openFileActivity() {
        final String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        final String readPermission = "android.permission.READ_EXTERNAL_STORAGE";
        if (!EasyPermissions.hasPermissions(this, readPermission)) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.image_save_permission), 10017,
                    writePermission);
        }
        if (EasyPermissions.hasPermissions(this, writePermission)) {
            startActivity(new Intent(this, FileActivity.class));
        }
    }

    /**
     * Starts or stops the idle countdown, 900 one-second sleeps or 15 minutes, after which the
     * keep-screen-on flag is cleared. Starting first clears the running flag of any earlier
     * thread, so only the newest thread can post the expiry message.
     */
    public void setIdleTimer(boolean start) {
        if (start) {
            if (this.idleTimer != null) {
                idleTimer.running = false;
            }
            idleTimer = new IdleTimerThread();
            idleTimer.start();
        } else {
            if (idleTimer != null) {
                idleTimer.running = false;
                idleTimer = null;
            }
        }
    }

    /**
     * Phone layout view: replaces the fragment container with the shared portrait fragment,
     * passing the current record. commitAllowingStateLoss lets the swap go ahead even after the
     * activity state has been saved.
     */
    public final void showPortraitFragment() {
        portraitFragment.patient = currentRecord;
        portraitFragment.viewCreated = true;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction fTrans = fMgr.beginTransaction();
        fTrans.replace(R.id.fragment_layout, portraitFragment);
        fTrans.commitAllowingStateLoss();
    }

    /**
     * Positive answer of the clear dialog: deletes every row of the test table, reloads the
     * records and notifies the results adapter before closing the dialog.
     */
    public void clearRecords(DialogInterface dialog, int paramInt) {
        SQLiteDatabase localSQLiteDatabase = this.databaseHelper.getWritableDatabase();
        localSQLiteDatabase.execSQL("delete from test");
        localSQLiteDatabase.close();
        this.savedRecords = this.databaseHelper.loadPatients();
        this.measureAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Builds the saved-results popup anew on each call, sized 40% by 83% of the screen and
     * anchored bottom-right 10% up. All rows are reloaded from the database into a fresh
     * ItemAdapter. Its save and clear buttons route back to onClick.
     */
    public final void showMeasureResults() {
        this.measureResultView = getLayoutInflater().inflate(R.layout.measure_result_window, this.inflateParent, false);
        this.measureResultPopup = new PopupWindow(this.measureResultView, (int) (screenWidth * 0.4F), (int) (screenHeight * 0.83F), true);
        this.measureResultPopup.setAnimationStyle(R.style.popwin_anim_style);
        this.measureResultPopup.showAtLocation(this.measureDataButton, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) (screenHeight * 0.1F));
        this.measureResultView.setOnTouchListener(new MeasureDismissTouchListener());
        this.measureDataList = (ListView) this.measureResultView.findViewById(R.id.measure_data_listview);
        this.savedRecords = this.databaseHelper.loadPatients();
        this.measureAdapter = new ItemAdapter(instance, savedRecords);
        this.measureDataList.setAdapter(this.measureAdapter);
        this.measureResultView.findViewById(R.id.measure_result_save).setOnClickListener(this);
        this.measureResultView.findViewById(R.id.measure_result_clear).setOnClickListener(this);
    }

    /**
     * Confirms before overwriting the saved record on screen. A positive answer runs
     * SaveRecordClickListener, which updates that record's row instead of inserting a new one.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setMessage(getString(R.string.confirm));
        build.setTitle(getResources().getString(R.string.prompt));
        build.setPositiveButton(getString(R.string.sure), new SaveRecordClickListener());
        build.setNegativeButton(getString(R.string.Channel), (dialog, which) -> dialog.dismiss());
        build.create().show();
    }

    /**
     * Shows buffered frame index during playback, dragging or recording. If the frame is of
     * another probe type, probeType is updated and switchFragment rebuilds the fragment around it,
     * and the method returns. Otherwise it attaches FreezeViewer or LandscapePanel, binds frame
     * and measurements, and sets the counter to index+1 of the buffer size. For example, index 4
     * of 10 frames shows 5 of 10. An index outside the buffer throws.
     */
    public final void playFrame(int index) {
        Log.d("tttt:::::::ttt", "putImage:  --------------play--------------- ");
        // Playback shows live frames, so a shown saved record stops being the save target here.
        displayedRecord = null;
        currentRecord = playbackRecords.get(index);
        int previousType = this.probeType;
        // Each branch only fires when the type differs, so the net effect is that probeType
        // becomes the frame's type and previousType keeps the old one for the comparison below.
        if (previousType != PROBE_TYPE_LOIN
                && probeTypeFromSsid(currentRecord.frame.probe.presetSpec) == PROBE_TYPE_LOIN) {
            probeType = PROBE_TYPE_LOIN;
        } else if (previousType != PROBE_TYPE_SHEEP
                && probeTypeFromSsid(currentRecord.frame.probe.presetSpec) == PROBE_TYPE_SHEEP) {
            probeType = PROBE_TYPE_SHEEP;
        } else if (previousType != PROBE_TYPE_SMALL
                && probeTypeFromSsid(currentRecord.frame.probe.presetSpec) == PROBE_TYPE_SMALL) {
            probeType = PROBE_TYPE_SMALL;
        }

        if (this.probeType != previousType) {
            switchFragment(probeType, currentRecord);
            return;
        }
        // Frames with a probe go to FreezeViewer and others to LandscapePanel, the same split used
        // by showRecord and onData.
        if (currentRecord.frame.hasProbe()) {
            ViewerBase.attachViewer(imageArea, FreezeViewer.getFreezeInstance(), patientInfoView);
            FreezeViewer.getFreezeInstance().bind(currentRecord.frame);
            FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
        } else {
            ViewerBase.attachViewer(imageArea, LandscapePanel.getInstance(), patientInfoView);
            LandscapePanel.getInstance().bind(currentRecord.frame);
            LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
        }
        ViewerBase.current.setFrameCount(index + 1, playbackRecords.size());
        ViewerBase.current.setMode(30000);
        if (currentRecord.patient == null) {
            ViewerBase.current.setPregnancyState(0);
        } else {
            ViewerBase.current.setPregnancyState(currentRecord.patient.pregnancy);
        }

    }

    /**
     * Saves the image area as a full-quality JPEG in a fixed folder under external storage. The
     * name is patientId, then _breed when a breed is set, then the timestamp and ".jpg"; ID 7 and
     * breed B give 7_B_ followed by the stamp. Write errors are only logged; the completion toast
     * shows either way, after a media scan broadcast for the folder.
     */
    public void saveScreenshot() {
        //获取完整View的截屏
        final Bitmap bitmap = captureView(imageArea);
        //在指定的路径上建立文件夹
        File filedir = new File(Environment.getExternalStorageDirectory(), "SmartVUS");
        // 文件已存在则不再创建
        if (!filedir.exists()) {
            // A failed mkdir only shows a toast; the write below still runs and its failure lands
            // in the catch.
            if (!filedir.mkdir()) {
                Toast.makeText(this, "创建目录失败", Toast.LENGTH_SHORT).show();
            }
        }
        // patientId must be non-null because the StringBuilder constructor rejects null; the save
        // button only reaches here with a non-empty ID.
        StringBuilder stringBuilder = new StringBuilder(currentPatient.patientId);
        if (currentPatient.breed != null && !"".equals(currentPatient.breed)) {
            stringBuilder.append("_").append(currentPatient.breed);
        }
        // A fixed locale keeps the file stamp independent of the device's locale settings.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        stringBuilder.append("_").append(time).append(".jpg");
        File file = new File(filedir, stringBuilder.toString());
        try {
            OutputStream fout;
            fout = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The scan request names the folder rather than the saved file.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getParentFile()));
            sendBroadcast(scanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast toast = Toast.makeText(this, getString(R.string.image_complete), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Enables or dims (alpha 0.5) the tablet controls from the current flags, and order matters.
     * While streaming, the review tools are disabled and their popups closed. Otherwise review
     * tools are enabled first, then the recording block and the open-measurement block disable
     * some of them again. Last, a shown saved record disables next and seek. Phones use
     * refreshButtonStatesPortrait.
     */
    public final void refreshButtonStates() {
        if (isTablet(MainActivity.this)) {
            if (probeConnected) {
                saveImageButton.setAlpha(1.0f);
                saveImageButton.setEnabled(true);
            } else {
                saveImageButton.setAlpha(0.5f);
                saveImageButton.setEnabled(false);
            }
            if (probeStreaming) {
                freezeButton.setAlpha(1.0f);
                freezeButton.setEnabled(true);
                gainAddButton.setAlpha(1.0f);
                gainAddButton.setEnabled(true);
                gainMinusButton.setAlpha(1.0f);
                gainMinusButton.setEnabled(true);
                zoomButton.setAlpha(1.0f);
                zoomButton.setEnabled(true);
                previousButton.setAlpha(0.5f);
                previousButton.setEnabled(false);
                nextButton.setAlpha(0.5f);
                nextButton.setEnabled(false);
                saveDbButton.setAlpha(0.5f);
                saveDbButton.setEnabled(false);
                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);
                measureDataButton.setAlpha(0.5f);
                measureDataButton.setEnabled(false);
                settingButton.setAlpha(0.5f);
                settingButton.setEnabled(false);
                playbackSeekBar.setAlpha(0.5f);
                playbackSeekBar.setEnabled(false);
                recordButton.setAlpha(0.5f);
                recordButton.setEnabled(false);
                playButton.setEnabled(false);
                playbackSeekBar.setEnabled(false);
                // Each review popup is dismissed and its field nulled, so no measurement, setting,
                // result or pregnancy panel stays open while live frames arrive.
                if (measurePopup != null && measurePopup.isShowing()) {
                    measurePopup.dismiss();
                    measurePopup = null;
                }
                if (settingPopup != null && settingPopup.isShowing()) {
                    settingPopup.dismiss();
                    settingPopup = null;
                }
                if (measureResultPopup != null && measureResultPopup.isShowing()) {
                    measureResultPopup.dismiss();
                    measureResultPopup = null;
                }
                if (pregnancyPopup != null && pregnancyPopup.isShowing()) {
                    pregnancyPopup.dismiss();
                    pregnancyPopup = null;
                }
                // The enhance panel is enabled only while FreezeViewer, the probe-frame renderer,
                // is active.
                if (usingPrimaryRenderer) {
                    enhancePanel.setEnabled(true);
                } else {
                    enhancePanel.setEnabled(false);
                }
            } else {
                freezeButton.setAlpha(0.5f);
                freezeButton.setEnabled(false);
                gainAddButton.setAlpha(0.5f);
                gainAddButton.setEnabled(false);
                gainMinusButton.setAlpha(0.5f);
                gainMinusButton.setEnabled(false);
                zoomButton.setAlpha(0.5f);
                zoomButton.setEnabled(false);

                // With an empty buffer these four controls are not touched and keep their last
                // state.
                if (playbackRecords.size() > 0) {
                    previousButton.setAlpha(1.0f);
                    previousButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);
                    nextButton.setEnabled(true);
                    measureButton.setAlpha(1.0f);
                    measureButton.setEnabled(true);
                    saveDbButton.setAlpha(1.0f);
                    saveDbButton.setEnabled(true);
                    playbackSeekBar.setAlpha(1.0f);
                    playbackSeekBar.setEnabled(true);
                }
                measureDataButton.setAlpha(1.0f);
                measureDataButton.setEnabled(true);
                settingButton.setAlpha(1.0f);
                settingButton.setEnabled(true);
                playButton.setEnabled(true);
                recordButton.setAlpha(1.0f);
                recordButton.setEnabled(true);
                enhancePanel.setEnabled(false);
                // Picks the viewer mode for a frozen record. 30003 applies when the measurement
                // overlay is visible and notReset is false, 30002 when a saved record is shown,
                // and 30000 otherwise.
                if (currentRecord != null && currentRecord.settings != null) {
                    if (currentRecord.settings.loinViewVisible && !currentRecord.settings.notReset) {
                        ViewerBase.current.setMode(30003);
                    } else if (displayedRecord != null) {
                        ViewerBase.current.setMode(30002);
                    } else {
                        ViewerBase.current.setMode(30000);
                    }
                }
                // Recording replays the buffer into the encoder, so every control that could
                // change the shown frame or open a popup is disabled until onVideoComplete.
                if (recordingVideo) {
                    playButton.setEnabled(false);
                    saveImageButton.setAlpha(0.5f);
                    saveImageButton.setEnabled(false);
                    measureButton.setAlpha(0.5f);
                    measureButton.setEnabled(false);
                    measureDataButton.setAlpha(0.5f);
                    measureDataButton.setEnabled(false);
                    settingButton.setAlpha(0.5f);
                    settingButton.setEnabled(false);
                    previousButton.setAlpha(0.5f);
                    previousButton.setEnabled(false);
                    nextButton.setAlpha(0.5f);
                    nextButton.setEnabled(false);
                    saveDbButton.setAlpha(0.5f);
                    saveDbButton.setEnabled(false);
                    playbackSeekBar.setAlpha(0.5f);
                    playbackSeekBar.setEnabled(false);
                    recordButton.setAlpha(0.5f);
                    recordButton.setEnabled(false);
                }
                // notReset false marks a measurement that has been started but not saved; stepping
                // away would leave it, so previous and next stay disabled.
                if (currentRecord != null && currentRecord.settings != null) {
                    if (!currentRecord.settings.notReset) {

                        previousButton.setAlpha(0.5f);
                        previousButton.setEnabled(false);
                        nextButton.setAlpha(0.5f);
                        nextButton.setEnabled(false);
                    }
                }
            }
            if (displayedRecord != null) {
                nextButton.setAlpha(0.5f);
                nextButton.setEnabled(false);
                playbackSeekBar.setAlpha(0.5f);
                playbackSeekBar.setEnabled(false);
            }
        } else {
            refreshButtonStatesPortrait();
        }
    }

    /**
     * Entry point of the CSV export from the name popup. Without write access it requests it under
     * 10005 and marks only the CSV export as pending, so onRequestPermissionsResult comes back
     * here. With access it pauses 100 ms and exports.
     */
    public final void checkCsvPermission() {
        String w_permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!EasyPermissions.hasPermissions(this, w_permission)) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.image_save_permission), 10005, w_permission);
            pendingCsvExport = true;
            pendingSaveImage = false;
            pendingSaveVideo = false;
        } else {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exportCsv();
            }
        }
    }

    /**
     * Writes every saved row to a CSV file in a per-day folder, named name_date.csv, or date.csv
     * when the name field is empty. Chinese-locale databases use commas and others semicolons,
     * both for the header and the rows. Fixed prefix bytes go before the text. Failures are only
     * logged, and the name popup is always dismissed before the file browser flow starts.
     */
    public final void exportCsv() {
        PatientDatabase db = this.databaseHelper;
        // saveNameEdit belongs to the name popup, so this runs only after the measure_result_save
        // case has built it.
        String csvName = saveNameEdit.getText().toString();
        Log.i("CSV", "db2CSV");
        List<GalleryItem> records = db.loadPatients();
        StringBuilder csv = new StringBuilder();
        if (db.isChinese()) {
            csv.append(db.context.getString(R.string.csv_patient_id)).append(",");
            csv.append(db.context.getString(R.string.csv_patient_breed)).append(",");
            csv.append(db.context.getString(R.string.csv_patient_pregnancy)).append(",");
            csv.append(db.context.getString(R.string.csv_date)).append(",");
            csv.append(db.context.getString(R.string.csv_note)).append("\r\n");
        } else {
            csv.append(db.context.getString(R.string.csv_patient_id)).append(";");
            csv.append(db.context.getString(R.string.csv_patient_breed)).append(";");
            csv.append(db.context.getString(R.string.csv_patient_pregnancy)).append(";");
            csv.append(db.context.getString(R.string.csv_date)).append(";");
            csv.append(db.context.getString(R.string.csv_note)).append("\r\n");
        }
        // Rows with measurements list ID, an empty field, upper length, lower length, area, a
        // dash, another empty field, date and remark. Rows without measurements list ID, breed,
        // pregnancy label, date and remark, with dashes for a missing breed or label. Every record
        // must have a patient.
        for (GalleryItem record : records) {
            String recordDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(record.frame.timestamp);
            // The dash replacement for a missing remark is used only in measurement rows; the
            // other rows write patient.remark as it is.
            String remark = record.patient.remark;
            if (remark == null || remark.isEmpty()) {
                remark = "--";
            }
            LoinMeasure settings = record.settings;
            if (settings != null) {
                // cal is the scale stored with the record when SaveRecordClickListener saved it;
                // line offsets times cal give the millimetre lengths written below.
                float scale = settings.cal;
                DecimalFormat format = new DecimalFormat("##0.0");
                String upperLength;
                // Each length is only exported once its boundary has been placed, that is, once
                // its offset is greater than 0. For example, with layerTwo 30, layerOne 10 and
                // scale 0.5, the upper length is (30-10)*0.5 = "10.0mm".
                if (record.settings.layerTwo > 0.0f) {
                    upperLength = format.format((record.settings.layerTwo - record.settings.layerOne) * scale) + "mm";
                } else {
                    upperLength = "";
                }
                String lowerLength;
                // Lower length is layerThree minus layerTwo times the scale, exported only once
                // layerThree is above 0. With layerThree 50, layerTwo 30 and scale 0.5 it gives
                // "10.0mm".
                if (record.settings.layerThree > 0.0f) {
                    lowerLength = format.format((record.settings.layerThree - record.settings.layerTwo) * scale) + "mm";
                } else {
                    lowerLength = "";
                }
                if (db.isChinese()) {
                    csv.append(record.patient.patientId);
                    csv.append(",");
                    csv.append("");
                    csv.append(",");
                    csv.append(upperLength);
                    csv.append(",");
                    csv.append(lowerLength);
                    csv.append(",");
                    csv.append(record.settings.loinArea);
                    csv.append(",--,");
                    csv.append("");
                    csv.append(",");
                    csv.append(recordDate);
                    csv.append(",");
                    csv.append(remark);
                    csv.append("\r\n");
                } else {
                    csv.append(record.patient.patientId);
                    csv.append(";");
                    csv.append("");
                    csv.append(";");
                    csv.append(upperLength);
                    csv.append(";");
                    csv.append(lowerLength);
                    csv.append(";");
                    csv.append(record.settings.loinArea);
                    csv.append(";--;");
                    csv.append("");
                    csv.append(";");
                    csv.append(recordDate);
                    csv.append(";");
                    csv.append(remark);
                    csv.append("\r\n");
                }
            } else if (db.isChinese()) {
                csv.append(record.patient.patientId);
                csv.append(",");
                csv.append(db.orDash(record.patient.breed));
                csv.append(",");
                csv.append(db.orDash(db.pregnancyLabel(record.patient.pregnancy)));
                csv.append(",");
                csv.append(recordDate);
                csv.append(",");
                csv.append(record.patient.remark);
                csv.append("\r\n");
                Log.e("TAG", "db2CSV: is Chinese " + db.pregnancyLabel(record.patient.pregnancy));
            } else {
                csv.append(record.patient.patientId);
                csv.append(";");
                csv.append(db.orDash(record.patient.breed));
                csv.append(";");
                csv.append(db.orDash(db.pregnancyLabel(record.patient.pregnancy)));
                csv.append(";");
                csv.append(recordDate);
                csv.append(";");
                csv.append(record.patient.remark);
                csv.append("\r\n");
                Log.e("TAG", "db2CSV: not chinese " + db.pregnancyLabel(record.patient.pregnancy));
            }
        }
        try {
            String csvData = csv.toString();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis());
            String csvFileName = "";
            // An empty name field falls back to the date alone; the popup shows that date as its
            // hint.
            if (csvName == null || csvName.isEmpty()) {
                csvFileName = dateStr + ".csv";
            } else {
                csvFileName = csvName + "_" + dateStr + ".csv";
            }
            // The same folder as the screenshots, with one subfolder per day created on first use.
            String path = Environment.getExternalStorageDirectory() + "/SmartVUS/" + dateStr;
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            File filePath = new File(path, csvFileName);
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            fos.write(csvData.getBytes());
            fos.close();
            Toast.makeText(db.context, db.context.getString(R.string.db_complete), Toast.LENGTH_SHORT).show();
        } catch (Exception oe) {
            oe.printStackTrace();
        }
        // Runs after both success and failure, so the popup closes either way and the file browser
        // flow follows.
        saveNamePopup.dismiss();
        saveNamePopup = null;
        openFileActivity();
    }

    /**
     * Fills the patient labels. A null record leaves them unchanged; a null breed is written as
     * text.
     */
    @SuppressLint("SetTextI18n")
    public final void showPatientInfo(PatientRecord patientRecord) {
        if (patientRecord != null) {
            patientIdLabel.setText(getString(R.string.id) + " " + patientRecord.patientId);
            patientBreedLabel.setText(getString(R.string.breed) + " " + patientRecord.breed);
        }
    }

    /**
     * Landscape steps call this with true; returning to portrait clears both the full-screen and
     * the layout-no-limits flags.
     */
    public final void setFullScreen(boolean b) {
        if (b) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        }
    }

    /**
     * Phone version of the button refresh. It touches only the save, freeze, gain, zoom and
     * previous controls, and unlike the tablet version it dims previous when the buffer is empty.
     */
    public void refreshButtonStatesPortrait() {
        if (probeConnected) {
            saveImageButton.setAlpha(1.0f);
            saveImageButton.setEnabled(true);
        } else {
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
        }
        if (probeStreaming) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
            gainAddButton.setAlpha(1.0f);
            gainAddButton.setEnabled(true);
            gainMinusButton.setAlpha(1.0f);
            gainMinusButton.setEnabled(true);
            zoomButton.setAlpha(1.0f);
            zoomButton.setEnabled(true);
            previousButton.setAlpha(0.5f);
            previousButton.setEnabled(false);

        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            gainAddButton.setAlpha(0.5f);
            gainAddButton.setEnabled(false);
            gainMinusButton.setAlpha(0.5f);
            gainMinusButton.setEnabled(false);
            zoomButton.setAlpha(0.5f);
            zoomButton.setEnabled(false);

            if (playbackRecords.size() > 0) {
                previousButton.setAlpha(1.0f);
                previousButton.setEnabled(true);

            } else {
                previousButton.setAlpha(0.5f);
                previousButton.setEnabled(false);
            }


        }
    }

    /**
     * Entry from the saved list. It sets probeType to the record's type. If the type changed, or
     * no real viewer is attached yet, switchFragment rebuilds the fragment around the record.
     * Otherwise showRecord reuses the attached viewer.
     */
    public void selectRecord(GalleryItem activity, int position) {
        int previousType = this.probeType;
        if (probeTypeFromSsid(activity.frame.probe.presetSpec) == PROBE_TYPE_LOIN) {
            if (this.probeType != PROBE_TYPE_LOIN) {
                this.probeType = PROBE_TYPE_LOIN;
            }
        } else if (probeTypeFromSsid(activity.frame.probe.presetSpec) == PROBE_TYPE_SHEEP) {
            if (this.probeType != PROBE_TYPE_SHEEP) {
                this.probeType = PROBE_TYPE_SHEEP;
            }
        } else if ((probeTypeFromSsid(activity.frame.probe.presetSpec) == PROBE_TYPE_SMALL)
                && (this.probeType != PROBE_TYPE_SMALL)) {
            this.probeType = PROBE_TYPE_SMALL;
        }
        this.selectedIndex = position;
        if (this.probeType != previousType) {
            switchFragment(this.probeType, activity);
        } else if ((ViewerBase.current == null) | (ViewerBase.current == NullViewer.getInstance())) {
            switchFragment(this.probeType, activity);
        } else {
            showRecord(activity, position);
        }
    }

    /**
     * Fragment for the sheep type, given the record and marked as having its view ready.
     */
    public void showBackFragment(GalleryItem loin) {
        BackFragment fragment = new BackFragment();
        fragment.patient = loin;
        fragment.viewCreated = true;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction fTrans = fMgr.beginTransaction();
        fTrans.replace(R.id.fragment_layout, fragment);
        fTrans.commitAllowingStateLoss();
    }

    /**
     * Sets both displayedRecord and currentRecord to the given record, which may be null, before
     * dispatching. A fragment built here with a record starts in saved-record mode. Loin goes to
     * LoinFragment, sheep to BackFragment, and every other type to PregnancyFragment.
     */
    public void switchFragment(int paramInt, GalleryItem activity) {
        displayedRecord = activity;
        currentRecord = activity;
        if (paramInt == PROBE_TYPE_LOIN) {
            showLoinFragment(activity);
        } else if (paramInt == PROBE_TYPE_SHEEP) {
            showBackFragment(activity);
        } else {
            showPregnancyFragment(activity);
        }
    }

    /**
     * LoinFragment takes its record through loinData and, unlike the other two fragments, is given
     * no viewCreated flag.
     */
    public void showLoinFragment(GalleryItem args) {
        LoinFragment fragment = new LoinFragment();
        fragment.loinData = args;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction fTrans = fMgr.beginTransaction();
        fTrans.replace(R.id.fragment_layout, fragment);
        fTrans.commitAllowingStateLoss();
    }

    public void showPregnancyFragment(GalleryItem loin) {
        PregnancyFragment fragment = new PregnancyFragment();
        fragment.patient = loin;
        fragment.viewCreated = true;
        FragmentManager fMgr = getFragmentManager();
        FragmentTransaction fTrans = fMgr.beginTransaction();
        fTrans.replace(R.id.fragment_layout, fragment);
        fTrans.commitAllowingStateLoss();
    }

    /**
     * Runs when request 10014 is granted, through the annotation, and from
     * onRequestPermissionsResult. The thread posts the update-check message only while no probe is
     * connected.
     */
    @AfterPermissionGranted(10014)
    public final void checkUpdate() {
        new UpdateCheckThread().start();
    }

    /**
     * Rebuilds the Wi-Fi list from the latest scan and marks the first entry named ssid. Status 1
     * means connected, 2 connecting, and anything else failed. All entries are reset to
     * not-connected and sorted first. If ssid is not in the list, the adapter is left unchanged.
     */
    public void updateWifiState(String ssid, int status) {
        this.wifiItems = buildWifiItems(this.wifiHelper.scanResults());
        WifiItem temp_item = new WifiItem();
        int tempIndex = -1;
        int index = 0;
        if (!this.wifiItems.isEmpty()) {
            for (int j = 0; j < this.wifiItems.size(); j++) {
                this.wifiItems.get(j).status = "未连接";
            }
            Collections.sort(this.wifiItems);
            for (int i = 0; i < this.wifiItems.size(); i++) {
                WifiItem wifiItem = this.wifiItems.get(i);
                if ((tempIndex == -1) && (wifiItem.ssid.equals(ssid))) {
                    temp_item.signalLevel = wifiItem.signalLevel;
                    temp_item.ssid = wifiItem.ssid;
                    temp_item.capabilities = wifiItem.capabilities;
                    if (status == 1) {     // 已连接
                        temp_item.status = "已连接";
                        tempIndex = i;
                        index = 0;
                    } else if (status == 2) {    // 正在连接
                        if (temp_item.status.equals("正在连接")) {
                            tempIndex = -1;
                        } else {
                            temp_item.status = "正在连接";
                            tempIndex = i;
                        }
                    } else {
                        temp_item.status = "连接失败";
                        tempIndex = i;
                    }
                }
            }
            // A connected entry moves to the top and others go back to their sorted slot. For [A,
            // B, C] with ssid C and status 1, the result is [C, A, B]; with status 3 it stays [A,
            // B, C(failed)].
            if (tempIndex != -1) {
                this.wifiItems.remove(tempIndex);
                // 已连接的移到首位，其他状态保持原位置
                this.wifiItems.add(status != 1 ? tempIndex : index, temp_item);
                this.wifiListAdapter.setItems(this.wifiItems);
            }
        }
    }

    /**
     * Handles two request codes. 10004 returns from the patient screen with a serialized
     * PatientRecord, which becomes currentPatient. 10001 returns from the settings screen with a
     * channel number. Other codes and cancelled results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10004) {
            if (requestCode != 10001) {
                return;
            }
            if ((resultCode == RESULT_OK) && (data != null)) {
                int channel = data.getIntExtra("channel", 1);
                ScanSession session = probeManager.driver;
                Toast toast;
                // The toast reports the outcome: the channel already in use, a probe restart
                // needed for a new channel, or no connection. The channel is sent to the session
                // only while a probe is connected.
                if (this.probeConnected) {
                    if (session.probe.probeIndex == channel) {
                        toast = Toast.makeText(this, this.getString(R.string.channel_using), Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(this, this.getString(R.string.restart_probe), Toast.LENGTH_LONG);
                    }
                } else {
                    toast = Toast.makeText(this, this.getString(R.string.not_connected), Toast.LENGTH_LONG);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (this.probeConnected) {
                    session.setChannel(channel);
                }
            }
            return;
        } else {
            if ((resultCode == RESULT_OK) && (data != null)) {
                PatientRecord record = (PatientRecord) data.getSerializableExtra("PatientSerializable");
                currentPatient = record;
                showPatientInfo(record);
            }
            return;
        }
    }

    /**
     * Single dispatcher for the activity's buttons and for every popup that registers this
     * activity as its listener, so popup ids appear here too. Many cases read currentRecord and
     * assume a frame is shown.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        Intent patientIntent;
        switch (view.getId()) {
            case R.id.button_patient:
                patientIntent = new Intent(this, PatientActivity.class);
                patientIntent.putExtra("PatientSerializable", currentPatient);
                startActivityForResult(patientIntent, 10004);
                break;
            case R.id.wifilabel:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                // Channel 1 is offered when no probe is connected.
                settingIntent.putExtra("channel", connectedProbe != null ? connectedProbe.probeIndex : 1);
                startActivityForResult(settingIntent, 10001);
                break;
            case R.id.button_wifi:       //wifi设置
                Log.e("第一步", "yyy");
                // The list overlay is shown before the permission check. With fine location held,
                // the system Wi-Fi settings open on top; without it checkLocationPermission asks,
                // and a toast reports that the request is pending or failed.
                wifiView.setVisibility(View.VISIBLE);
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                if (!EasyPermissions.hasPermissions(this, permission)) {
                    if (!checkLocationPermission()) {
                        Toast.makeText(this, "权限申请失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
                break;
            case R.id.button_save_image:      //图像保存
                // A patient ID is required because the file name starts with it.
                if ((currentPatient != null) && (!"".equals(currentPatient.patientId))) {
                    saveImage();
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.save_no_id),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_freeze:    //冻结
                // These probe commands go straight to the driver session; refreshButtonStates
                // enables them only while streaming.
                probeManager.driver.toggleFreeze();
                break;
            case R.id.button_gain_minus:  //增益减
                probeManager.driver.decreaseGain();
                break;
            case R.id.button_gain_add:   //增益增
                probeManager.driver.increaseGain();
                break;
            case R.id.button_zoom_add:
                probeManager.driver.zoomIn();
                break;
            case R.id.button_zoom_minus:
                probeManager.driver.zoomOut();
                break;
            case R.id.button_measure_data:  //测量数据
                showMeasureResults();
                break;
            case R.id.button_setting:
                // Depth setting popup, 600 by 300 px, showing scaleMm. Its minus, plus and close
                // buttons route back here.
                settingView = getLayoutInflater().inflate(R.layout.bais_window, this.inflateParent, false);
                settingPopup = new PopupWindow(settingView, 600, 300, true);
                settingPopup.showAtLocation(settingButton, Gravity.CENTER, 0, 0);
                // Before API 24, any touch on the popup's content view closes it through
                // SettingDismissTouchListener.
                if (Build.VERSION.SDK_INT < 24) {
                    settingView.setOnTouchListener(new SettingDismissTouchListener());
                }
                settingView.findViewById(R.id.bais_lessen).setOnClickListener(this);
                settingView.findViewById(R.id.bais_add).setOnClickListener(this);
                settingValueLabel = (TextView) settingView.findViewById(R.id.bais_label);
                settingValueLabel.setText(new StringBuilder("").append(scaleMm).append("mm").toString());
                settingView.findViewById(R.id.bais_close).setOnClickListener(this);
                break;
            case R.id.bais_lessen:     //设置减
                // Steps of 0.5 between 0 and 10: minus acts only above 0 and plus only below 10,
                // so 0.5 goes to 0.0 and 9.5 to 10.0. Multiples of 0.5 are exact in float, so the
                // bounds are met exactly.
                if (scaleMm > 0.0f) {
                    scaleMm -= 0.5f;
                }
                settingValueLabel.setText(new StringBuilder("").append(scaleMm).append("mm").toString());
                break;
            case R.id.bais_add:      //设置增
                if (scaleMm < 10) {
                    scaleMm += 0.5f;
                }
                settingValueLabel.setText(new StringBuilder("").append(scaleMm).append("mm").toString());
                break;
            case R.id.bais_close:
                settingPopup.dismiss();
                settingPopup = null;
                break;
            case R.id.button_open_csv:       //打开CSV文件
                openFileActivity();
                break;
            case R.id.button_save_database:   //保存数据
                // Saving requires a patient ID. Loin and sheep records save their measurement
                // directly; every other type opens the pregnancy popup, whose confirm button does
                // the saving.
                if (currentPatient.patientId.equals("")) {
                    Toast.makeText(instance, getString(R.string.save_no_id), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both calls run because of |, and each sets currentPatient.pregnancy to -1 when
                // the frame is of the loin or sheep type.
                if (probeTypeFromSsid(currentRecord.frame.probe.presetSpec) == PROBE_TYPE_LOIN | probeTypeFromSsid(currentRecord.frame.probe.presetSpec) == PROBE_TYPE_SHEEP) {
                    // A saved record on screen is overwritten through the confirm dialog rather
                    // than inserted a second time.
                    if (displayedRecord != null) {
                        this.showConfirmDialog();
                        return;
                    }
                    // Setting notReset finalises an open measurement: the overlay is redrawn and
                    // the viewer goes back to mode 30000.
                    if (currentRecord.settings != null && !currentRecord.settings.notReset) {
                        currentRecord.settings.notReset = true;
                        if (usingPrimaryRenderer) {
                            FreezeViewer.getFreezeInstance().loinView.invalidate();
                        } else {
                            LandscapePanel.getInstance().loinView.invalidate();
                        }
                        ViewerBase.current.setMode(30000);
                    }
                    if (currentPatient.patientId.equals("")) {
                        Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Attaches the patient and inserts the record as a new row, then shows the
                    // refreshed results.
                    currentRecord.patient = currentPatient;
                    databaseHelper.savePatient(currentRecord);
                    this.showMeasureResults();

                } else {
                    // Pregnancy popup, 800 px wide, placed 100 px from the top. Its three result
                    // buttons, confirm and cancel all route back here.
                    pregnancyCheckView = getLayoutInflater().inflate(R.layout.pregcheck_window, this.inflateParent, false);
                    pregnancyPopup = new PopupWindow(pregnancyCheckView, 800, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pregnancyPopup.showAtLocation(saveDbButton, Gravity.TOP, 0, 100);
                    if (Build.VERSION.SDK_INT < 24) {
                        pregnancyCheckView.setOnTouchListener(new PregnancyDismissTouchListener());
                    }
                    pregnancyButton = (Button) pregnancyCheckView.findViewById(R.id.pregcheck_pregnancy);
                    pregnancyButton.setOnClickListener(this);
                    barrenButton = (Button) pregnancyCheckView.findViewById(R.id.pregcheck_barren);
                    barrenButton.setOnClickListener(this);
                    otherButton = (Button) pregnancyCheckView.findViewById(R.id.pregcheck_other);
                    otherButton.setOnClickListener(this);
                    pregnancyCheckView.findViewById(R.id.pregcheck_sure).setOnClickListener(this);
                    pregnancyCheckView.findViewById(R.id.pregcheck_cancel).setOnClickListener(this);
                    annotationEdit = (EditText) pregnancyCheckView.findViewById(R.id.pregcheck_annote);
                    // For a shown saved record, its remark is prefilled with the cursor placed at
                    // the end.
                    if (displayedRecord != null && displayedRecord.patient != null) {
                        annotationEdit.setText(displayedRecord.patient.remark);
                        annotationEdit.setSelection(displayedRecord.patient.remark.length());
                    }
                    if (currentRecord != null && currentRecord.patient != null) {
                        int pregnancy = currentRecord.patient.pregnancy;
                        // The stored result's button is highlighted; a value other than the three
                        // codes leaves all three plain.
                        if (pregnancy == PREGNANCY_OTHER) {
                            otherButton.setBackgroundColor(Color.parseColor("#6699ff"));
                            pregnancyButton.setBackgroundColor(Color.WHITE);
                            barrenButton.setBackgroundColor(Color.WHITE);
                        } else if (pregnancy == PREGNANCY_POSITIVE) {
                            otherButton.setBackgroundColor(Color.WHITE);
                            pregnancyButton.setBackgroundColor(Color.parseColor("#6699ff"));
                            barrenButton.setBackgroundColor(Color.WHITE);
                        } else if (pregnancy == PREGNANCY_NEGATIVE) {
                            otherButton.setBackgroundColor(Color.WHITE);
                            pregnancyButton.setBackgroundColor(Color.WHITE);
                            barrenButton.setBackgroundColor(Color.parseColor("#6699ff"));
                        }
                    }
                }

                break;
            case R.id.button_save_video:    //录像
                if ((currentPatient != null) && (!"".equals(currentPatient.patientId))) {
                    saveVideo();
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.save_no_id),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_measure:         //测量
                // For every type but sheep, a popup offers loin, back, area and R-R measurements.
                // It is placed 140 px left of and 420 px above the measure button's screen
                // position. The sheep type skips the popup and starts or reopens a type-4
                // measurement directly.
                if (probeType != PROBE_TYPE_SHEEP) {
                    measureWindowView = getLayoutInflater().inflate(R.layout.measure_window, this.inflateParent, false);
                    measurePopup = new PopupWindow(measureWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, 400, true);
                    int[] location = new int[2];
                    measureButton.getLocationOnScreen(location);
                    // getLocationOnScreen gives absolute coordinates, and NO_GRAVITY places the
                    // popup at those offsets from the screen's top-left.
                    measurePopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - 140, location[1] - 420);
                    measureWindowView.setOnTouchListener(new MeasurePopupDismissTouchListener());
                    measureWindowView.findViewById(R.id.measure_loin).setOnClickListener(this);
                    measureWindowView.findViewById(R.id.measure_back).setOnClickListener(this);
                    TextView measureArea = (TextView) measureWindowView.findViewById(R.id.measure_area);
                    measureArea.setOnClickListener(this);
                    if (probeType == PROBE_TYPE_SHEEP) {
                        measureArea.setVisibility(View.GONE);
                    }
                    measureWindowView.findViewById(R.id.measure_r_r).setOnClickListener(this);
                } else {
                    // notReset true marks a saved measurement, which is reopened by setting it
                    // false; otherwise a new LoinMeasure is made. In both paths layerOne comes
                    // from the depth setting, for example scaleMm 2.0 with a scale of 0.1 gives
                    // 20.0.
                    if (currentRecord.settings != null && currentRecord.settings.notReset) {
                        currentRecord.settings.notReset = false;
                        // The sheep path uses the general ColorMapper key, while the loin, area
                        // and back measurements use the loin key.
                        currentRecord.settings.layerOne = scaleMm
                                / ColorMapper.forKey("GENERAL_VIEW_DSCOR")
                                .getScale();
                        currentRecord.settings.measureType = 4;
                        if (usingPrimaryRenderer) {
                            FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                        } else {
                            LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                        }
                    } else {
                        currentRecord.settings = new LoinMeasure(
                                currentRecord.frame,
                                4);
                        currentRecord.settings.measureType = 4;
                        currentRecord.settings.layerOne = scaleMm
                                / ColorMapper.forKey("GENERAL_VIEW_DSCOR")
                                .getScale();
                        if (usingPrimaryRenderer) {
                            FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                        } else {
                            LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                        }
                    }
                }
                break;
            case R.id.button_play:    //播放数据

                // Play toggles. Stopping cancels the timer and refreshes the buttons. Starting
                // from the last frame rewinds to 0, then the timer fires after 200 ms and every
                // 100 ms after that. Each tick moves the seek bar, whose change listener plays the
                // frame.
                if (playing) {
                    playing = false;
                    playbackTimer.cancel();
                    refreshButtonStates();
                } else {

                    // With 10 frames and index 9 playback restarts at 0; an empty buffer gives -1
                    // on the right, so the index is also reset to 0.
                    if (playbackIndex >= playbackRecords.size() - 1) {
                        playbackIndex = 0;
                    }
                    playing = true;
                    PlaybackTimerTask playbackTask = new PlaybackTimerTask();
                    playbackTimer = new Timer();
                    playbackTimer.schedule(playbackTask, 200, 100);
                }
                break;
            case R.id.button_rotate: //旋转
                // Advances the orientation cycle, wrapping from 17 back to 15.
                if (orientationStep < 17) {
                    orientationStep++;
                } else {
                    orientationStep = 15;
                }
                if (orientationStep == 15) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setFullScreen(false);
                    }
                    showPortraitFragment();
                } else if (orientationStep == 16) {

                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setFullScreen(true);
                    }
                    // The landscape fragments take the current record and a ready flag before
                    // being swapped in, as the portrait fragment does.
                    landscapeFragment.state = currentRecord;
                    landscapeFragment.ready = true;
                    FragmentManager fMgr = getFragmentManager();
                    FragmentTransaction fTrans = fMgr.beginTransaction();
                    fTrans.replace(R.id.fragment_layout, landscapeFragment);
                    fTrans.commitAllowingStateLoss();

                } else if (orientationStep == 17) {

                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        setFullScreen(true);
                    }
                    reverseLandscapeFragment.state = currentRecord;
                    reverseLandscapeFragment.ready = true;
                    FragmentManager fMgr = getFragmentManager();
                    FragmentTransaction fTrans = fMgr.beginTransaction();
                    fTrans.replace(R.id.fragment_layout, reverseLandscapeFragment);
                    fTrans.commitAllowingStateLoss();
                }
                break;
            case R.id.measure_r_r:     //R-R测量
                // Toggles the current viewer's active flag and rebinds the frame so the viewer
                // redraws with the new state.
                ViewerBase.current.active ^= true;
                activeRenderer.bind(currentRecord.frame);
                measurePopup.dismiss();
                measurePopup = null;
                break;
            case R.id.measure_loin:
                // Loin measurement, type 4. A saved measurement is reopened. If it has a middle
                // line or an area but no bottom line, its lines are recomputed from the frame,
                // after which layerOne is reset from the depth setting. Without a saved
                // measurement a new one is made.
                if (currentRecord.settings != null && currentRecord.settings.notReset) {
                    currentRecord.settings.notReset = false;
                    // | evaluates both sides; with a comparison and a null check the result equals
                    // ||.
                    if (currentRecord.settings.layerTwo > 0 | currentRecord.settings.loinArea != null) {
                        if (currentRecord.settings.layerThree <= 0) {
                            LoinMeasure t = currentRecord.settings
                                    .computeLoinMeasure(currentRecord.frame, 4);
                            currentRecord.settings.layerOne = t.layerOne;
                            currentRecord.settings.layerTwo = t.layerTwo;
                            currentRecord.settings.layerThree = t.layerThree;
                            currentRecord.settings.loinViewVisible = true;
                            // The derived top offset is replaced here by the depth setting, so the
                            // derived value for layerOne is never kept.
                            currentRecord.settings.layerOne = scaleMm
                                    / ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
                        }
                    }
                    currentRecord.settings.measureType = 4;
                    if (usingPrimaryRenderer) {
                        FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                    } else {
                        LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                    }
                } else {
                    // A new measurement replaces any unsaved one on the record; only its first
                    // line is placed, from the depth setting.
                    currentRecord.settings = new LoinMeasure(currentRecord.frame, 4);
                    currentRecord.settings.measureType = 4;
                    currentRecord.settings.layerOne = scaleMm
                            / ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
                    if (usingPrimaryRenderer) {
                        FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                    } else {
                        LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                    }
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            case R.id.measure_area:         //面积测量
                // Area measurement, type 5. A saved one is reopened as it is; a new one starts
                // with its overlay visible and the first line from the depth setting.
                if (currentRecord.settings != null && currentRecord.settings.notReset) {
                    currentRecord.settings.notReset = false;
                } else {
                    currentRecord.settings = new LoinMeasure(currentRecord.frame, 5);
                    currentRecord.settings.loinViewVisible = true;
                    currentRecord.settings.layerOne = scaleMm
                            / ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
                }
                currentRecord.settings.measureType = 5;
                if (usingPrimaryRenderer) {
                    FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                } else {
                    LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            case R.id.measure_back:          //背膘测量
                // Type-3 measurement. A saved one is reopened, and its lines are recomputed from
                // the frame when it has a bottom line or an area, with layerOne then reset from
                // the depth setting.
                if (currentRecord.settings != null && currentRecord.settings.notReset) {
                    currentRecord.settings.notReset = false;
                    if (currentRecord.settings.layerThree > 0 | currentRecord.settings.loinArea != null) {
                        LoinMeasure t = currentRecord.settings.computeLoinMeasure(
                                        currentRecord.frame,
                                        3);
                        currentRecord.settings.layerOne = t.layerOne;
                        currentRecord.settings.layerTwo = t.layerTwo;
                        currentRecord.settings.layerThree = t.layerThree;
                        currentRecord.settings.loinViewVisible = true;
                        currentRecord.settings.layerOne = scaleMm
                                / ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
                    }
                    currentRecord.settings.measureType = 3;
                } else {
                    currentRecord.settings = new LoinMeasure(currentRecord.frame, 3);
                    currentRecord.settings.measureType = 3;
                    currentRecord.settings.layerOne = scaleMm
                            / ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN").getScale();
                }
                if (usingPrimaryRenderer) {
                    FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                } else {
                    LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            case R.id.savedb_cenal_btn: //取消
                saveNamePopup.dismiss();
                saveNamePopup = null;
                break;
            case R.id.savedb_sure_btn: //确定
                checkCsvPermission();
                break;
            case R.id.measure_result_save:  // 测量数据下保存
                // Swaps the results popup for the file-name popup. The hint shows today's date,
                // which exportCsv uses as the name when the field is left empty.
                saveNameView = getLayoutInflater().inflate(R.layout.savedb_name_window, this.inflateParent, false);
                saveNamePopup = new PopupWindow(saveNameView, 600, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                saveNamePopup.showAtLocation(this.imageArea, Gravity.TOP, 0, 300);
                saveNameView.setOnTouchListener(new SaveNameDismissTouchListener());
                saveNameView.findViewById(R.id.savedb_cenal_btn).setOnClickListener(this);
                saveNameView.findViewById(R.id.savedb_sure_btn).setOnClickListener(this);
                saveNameEdit = (EditText) saveNameView.findViewById(R.id.savedb_name_et);
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String date = fmt.format(System.currentTimeMillis());
                saveNameEdit.setHintTextColor(Color.argb(64, 0, 0, 0));
                saveNameEdit.setHint(date);
                measureResultPopup.dismiss();
                measureResultPopup = null;
                break;
            case R.id.measure_result_clear:     // 清空
                // Clearing asks first; the positive answer runs clearRecords.
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(getString(R.string.confirm_clear));
                build.setTitle(getResources().getString(R.string.prompt));
                build.setPositiveButton(getString(R.string.sure), this::clearRecords);
                build.setNegativeButton(getString(R.string.Channel), (dialog, which) -> dialog.dismiss());
                build.create().show();
                break;
            // Each result button stores its code on currentPatient, attaches the patient to
            // currentRecord and updates the viewer at once. Nothing is written to the database
            // until confirm.
            case R.id.pregcheck_pregnancy:         //阳性
                currentPatient.pregnancy = PREGNANCY_POSITIVE;
                currentRecord.patient = currentPatient;
                ViewerBase.current.setPregnancyState(PREGNANCY_POSITIVE);
                pregnancyButton.setBackgroundColor(Color.parseColor("#6699ff"));
                barrenButton.setBackgroundColor(Color.WHITE);
                otherButton.setBackgroundColor(Color.WHITE);
                break;
            case R.id.pregcheck_barren:           //阴性
                currentPatient.pregnancy = PREGNANCY_NEGATIVE;
                currentRecord.patient = currentPatient;
                ViewerBase.current.setPregnancyState(PREGNANCY_NEGATIVE);
                pregnancyButton.setBackgroundColor(Color.WHITE);
                barrenButton.setBackgroundColor(Color.parseColor("#6699ff"));
                otherButton.setBackgroundColor(Color.WHITE);
                break;
            case R.id.pregcheck_other:     //其他
                currentPatient.pregnancy = PREGNANCY_OTHER;
                currentRecord.patient = currentPatient;
                ViewerBase.current.setPregnancyState(PREGNANCY_OTHER);
                pregnancyButton.setBackgroundColor(Color.WHITE);
                barrenButton.setBackgroundColor(Color.WHITE);
                otherButton.setBackgroundColor(Color.parseColor("#6699ff"));
                break;
            // Confirm updates a shown saved record through the dialog, refuses an empty ID, or
            // else inserts the record with the typed remark, closes the popup and shows the
            // results.
            case R.id.pregcheck_sure:     //确定
                if (displayedRecord != null) {
                    this.showConfirmDialog();
                } else if (currentPatient.patientId.equals("")) {
                    Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    currentPatient.remark = annotationEdit.getText().toString();
                    currentRecord.patient = currentPatient;
                    databaseHelper.savePatient(currentRecord);
                    savedRecords = databaseHelper.loadPatients();
                    pregnancyPopup.dismiss();
                    pregnancyPopup = null;
                    this.showMeasureResults();
                }
                break;
            case R.id.pregcheck_cancel:     //取消
                // Cancel closes the popup and leaves currentPatient marked PREGNANCY_OTHER.
                currentPatient.pregnancy = PREGNANCY_OTHER;
                pregnancyPopup.dismiss();
                pregnancyPopup = null;
                break;
            // Enhance popup, 20% by 83% of the screen. Eight seek bars from 0 to 255 feed gain
            // indexes 0 to 7 in onProgressChanged. Labels and bars are loaded only when the
            // session's probe is supported, and that case casts the session to ImageEnhanceDevice.
            case R.id.enhance_layout:
                enhanceView = getLayoutInflater().inflate(R.layout.enhance_window, this.inflateParent, false);
                enhancePopup = new PopupWindow(enhanceView, (int) (screenWidth * 0.2f), (int) (screenHeight * 0.83f), true);
                enhancePopup.showAtLocation(enhancePanel, Gravity.RIGHT, 0, (int) (-screenHeight * 0.01f));
                if (Build.VERSION.SDK_INT < 24) {
                    enhanceView.setOnTouchListener(new EnhanceDismissTouchListener());
                }
                focusLayout = (LinearLayout) enhanceView.findViewById(R.id.enhance_fcous);
                focusLayout.setOnClickListener(this);
                focusLabel = (TextView) enhanceView.findViewById(R.id.enhance_fcous_label);
                dynamicLayout = (LinearLayout) enhanceView.findViewById(R.id.enhance_dynamic);
                dynamicLayout.setOnClickListener(this);
                dynamicLabel = (TextView) enhanceView.findViewById(R.id.enhance_dynamic_label);
                harmonicLayout = (LinearLayout) enhanceView.findViewById(R.id.enhance_harmonic);
                harmonicLayout.setOnClickListener(this);
                harmonicLabel = (TextView) enhanceView.findViewById(R.id.enhance_harmonic_label);
                enhanceLayout = (LinearLayout) enhanceView.findViewById(R.id.enhance_enhance);
                enhanceLayout.setOnClickListener(this);
                enhanceLabel = (TextView) enhanceView.findViewById(R.id.enhance_enhance_label);
                final SeekBar seekBar1 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar1);
                seekBar1.setMax(255);
                seekBar1.setOnSeekBarChangeListener(this);
                final SeekBar seekBar2 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar2);
                seekBar2.setMax(255);
                seekBar2.setOnSeekBarChangeListener(this);
                final SeekBar seekBar3 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar3);
                seekBar3.setMax(255);
                seekBar3.setOnSeekBarChangeListener(this);
                final SeekBar seekBar4 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar4);
                seekBar4.setMax(255);
                seekBar4.setOnSeekBarChangeListener(this);
                final SeekBar seekBar5 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar5);
                seekBar5.setMax(255);
                seekBar5.setOnSeekBarChangeListener(this);
                final SeekBar seekBar6 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar6);
                seekBar6.setMax(255);
                seekBar6.setOnSeekBarChangeListener(this);
                final SeekBar seekBar7 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar7);
                seekBar7.setMax(255);
                seekBar7.setOnSeekBarChangeListener(this);
                final SeekBar seekBar8 = (SeekBar) enhanceView.findViewById(R.id.enhance_seekbar8);
                seekBar8.setMax(255);
                seekBar8.setOnSeekBarChangeListener(this);
                // Each setProgress below also fires onProgressChanged, which sends the same value
                // back to the device.
                ScanSession sess = DeviceManager.getInstance(null).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    focusLabel.setText(new StringBuilder("").append(enDev.getFocusPos()).toString());
                    dynamicLabel.setText(new StringBuilder("").append(enDev.status.dynamicRange).toString());
                    if (enDev.isHarmonic()) {
                        harmonicLabel.setText("ON");
                    } else {
                        harmonicLabel.setText("OFF");
                    }
                    enhanceLabel.setText(new StringBuilder("").append(enDev.enhanceLevel).toString());
                    seekBar1.setProgress(enDev.getGain(0));
                    seekBar2.setProgress(enDev.getGain(1));
                    seekBar3.setProgress(enDev.getGain(2));
                    seekBar4.setProgress(enDev.getGain(3));
                    seekBar5.setProgress(enDev.getGain(4));
                    seekBar6.setProgress(enDev.getGain(5));
                    seekBar7.setProgress(enDev.getGain(6));
                    seekBar8.setProgress(enDev.getGain(7));
                }
                // Reset puts every bar at 127; each change reaches onProgressChanged, so all eight
                // gains are sent to the device.
                enhanceView.findViewById(R.id.enhance_reset).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        seekBar1.setProgress(127);
                        seekBar2.setProgress(127);
                        seekBar3.setProgress(127);
                        seekBar4.setProgress(127);
                        seekBar5.setProgress(127);
                        seekBar6.setProgress(127);
                        seekBar7.setProgress(127);
                        seekBar8.setProgress(127);
                    }
                });
                break;
            case R.id.enhance_fcous: //聚焦
                sess = DeviceManager.getInstance(null).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    // Focus position cycles 0, 1, 2, 3 and then back to 0.
                    int pos = enDev.getFocusPos();
                    pos++;
                    if (pos > 3) {
                        pos = 0;
                    }
                    enDev.setFocusPos(pos);
                    focusLabel.setText(new StringBuilder("").append(enDev.getFocusPos()).toString());
                }
                break;
            case R.id.enhance_dynamic:     //动态范围
                sess = DeviceManager.getInstance(null).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    // Dynamic range rises by 10 and wraps above 110 to 40: 100 goes to 110, and
                    // 110 goes to 40.
                    int value = enDev.status.dynamicRange + 10;
                    if (value > 110) {
                        value = 40;
                    }
                    enDev.setDynamicRange(value);
                    dynamicLabel.setText(new StringBuilder("").append(enDev.status.dynamicRange).toString());
                }
                break;
            case R.id.enhance_harmonic:    //谐波
                sess = DeviceManager.getInstance(null).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    if (enDev.isHarmonic()) {
                        enDev.setHarmonic(false);
                        harmonicLabel.setText("OFF");
                    } else {
                        enDev.setHarmonic(true);
                        harmonicLabel.setText("ON");
                    }
                }
                break;
            case R.id.enhance_enhance:        //增强
                sess = DeviceManager.getInstance(null).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    // Enhance level cycles 0 to 4 and then back to 0.
                    int value = enDev.enhanceLevel + 1;
                    if (value > 4) {
                        value = 0;
                    }
                    enDev.setEnhanceLevel(value);
                    enhanceLabel.setText(new StringBuilder("").append(enDev.enhanceLevel).toString());
                }
                break;
        }
    }

    /**
     * The tablet branch sets the landscape layout and picks the first fragment from probeType. It
     * registers the probe listener and SSID prefixes, starts the one-second refresh timer and the
     * startup delay thread, and readies both viewers with no frame. The phone branch uses portrait
     * and has no refresh timer, version label or Wi-Fi label. Both then set brightness, build the
     * Wi-Fi list and request storage permission 10014.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        if (isTablet(this)) {                               //平板
            setContentView(R.layout.activity_main);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // With a non-null intent, the fragment for the starting probe type is added with no
            // record.
            if (getIntent() != null) {
                if (probeType == PROBE_TYPE_LOIN) {
                    showLoinFragment(null);
                } else if (probeType == PROBE_TYPE_SHEEP) {
                    showBackFragment(null);
                } else {
                    showPregnancyFragment(null);
                }
            }
            instance = this;
            WindowManager display = getWindowManager();
            screenWidth = display.getDefaultDisplay().getWidth();
            screenHeight = display.getDefaultDisplay().getHeight();
            probeListener = new ProbeListener();
            probeManager = DeviceManager.getInstance(this);
            // SSID prefixes that DeviceManager treats as probes. The same list is given to
            // WifiHelper below, so a change must be made in all three places.
            probeManager.deviceTypes = new String[]{ "eci", "ECI", "SV-1", "SV-1S",
                    "SV-1A", "SV-1SA", "SV-2", "SS-1",
                    "SS-1A", "SS-1S", "SS-3S", "SF-1",
                    "SF-1A", "SF-1B", "SU-1", "SU-2", "HD-1A"
            };
            probeManager.addHandler(probeListener);
            probeManager.setMonitoring(true);

            savedRecords = databaseHelper.loadPatients();
            refreshTimer = new Timer();
            TimerTask task = new RefreshTimerTask();
            // First tick at once, then every second; each tick posts WHAT_TIMER_EVENT so
            // refreshButtonStates runs on the main thread.
            refreshTimer.schedule(task, 0, 1000);
            imageArea = (LinearLayout) findViewById(R.id.image_area);
            versionLabel = (TextView) findViewById(R.id.version_name);
            try {
                versionLabel.setText("V " + getAppVersion());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            wifiButton = (ImageButton) findViewById(R.id.button_wifi);
            wifiButton.setOnClickListener(this);
            wifiLabel = (VerticalTextView) findViewById(R.id.wifilabel);
            wifiLabel.setTextColor("#6699ff");
            wifiLabel.setTextSize(40);
            wifiLabel.setRotateAngle(0);
            wifiLabel.setCoordinateX(0);
            wifiLabel.setOnClickListener(this);
            // Inflating with a null parent returns the unattached patient view, which attachViewer
            // places beside whichever viewer is shown.
            patientInfoView = getLayoutInflater().inflate(R.layout.patient_view, this.inflateParent);
            patientIdLabel = (TextView) patientInfoView.findViewById(R.id.patient_id_label);
            patientBreedLabel = (TextView) patientInfoView.findViewById(R.id.patient_gender_label);
            NullViewer.getInstance().initView(this);
            LandscapePanel.getInstance().initViews(this);
            Log.d("图像区域:::", "  --------------启动界面初始化--------------- ");
            LandscapePanel.getInstance().bind(null);
            FreezeViewer.getFreezeInstance().initViews(this);
            FreezeViewer.getFreezeInstance().bind(null);
            // After one second the thread posts WHAT_STARTUP_DELAY_COMPLETE, and the handler
            // attaches NullViewer to the image area.
            StartupDelayThread thread = new StartupDelayThread();
            thread.start();
            ViewerBase.useFullLayout = true;
        } else {                                //手机
            setContentView(R.layout.activity_main_phone);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            showPortraitFragment();
            instance = this;
            ViewerBase.useFullLayout = false;
            WindowManager display = getWindowManager();
            screenWidth = display.getDefaultDisplay().getWidth();
            screenHeight = display.getDefaultDisplay().getHeight();
            probeListener = new ProbeListener();
            probeManager = DeviceManager.getInstance(this);
            probeManager.deviceTypes = new String[]{"eci", "ECI", "SV-1", "SV-1S",
                    "SV-1A", "SV-1SA", "SV-2", "SS-1",
                    "SS-1A", "SS-1S", "SS-3S", "SF-1",
                    "SF-1A", "SF-1B", "SU-1", "SU-2", "HD-1A"
            };
            probeManager.addHandler(probeListener);
            probeManager.setMonitoring(true);

            savedRecords = databaseHelper.loadPatients();

            patientInfoView = getLayoutInflater().inflate(R.layout.patient_view, this.inflateParent);
            patientIdLabel = (TextView) patientInfoView.findViewById(R.id.patient_id_label);
            patientBreedLabel = (TextView) patientInfoView.findViewById(R.id.patient_gender_label);
            NullViewer.getInstance().initView(this);
            LandscapePanel.getInstance().initViews(this);
            LandscapePanel.getInstance().bind(null);
            FreezeViewer.getFreezeInstance().initViews(this);
            FreezeViewer.getFreezeInstance().bind(null);


        }
        // Reads the system brightness, 0 to 255. At or below 204 the window brightness is set to
        // 0.8. Above that it is read again and set to 0.8 only at 255 or more, so 205 to 254 keep
        // the system level. A failed read counts as 0 and so also gives 0.8.
        int iValue = 0;
        WindowManager.LayoutParams lp;
        try {
            iValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e1) {
            e1.printStackTrace();
            iValue = 0;
        }
        if (iValue <= 204) {
            lp = getWindow().getAttributes();
            lp.screenBrightness = 0.8f;
            getWindow().setAttributes(lp);
        } else {
            try {
                iValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e1) {
                e1.printStackTrace();
                iValue = 0;
            }
            if (iValue >= 255) {
                lp = getWindow().getAttributes();
                lp.screenBrightness = 0.8f;
                getWindow().setAttributes(lp);
            }
        }

        wifiHelper = new WifiHelper(this, new ArrayList<>(Arrays.asList(new String[]{"eci", "ECI", "SV-1", "SV-1S",
                "SV-1A", "SV-1SA", "SV-2", "SS-1",
                "SS-1A", "SS-1S", "SS-3S", "SF-1",
                "SF-1A", "SF-1B", "SU-1", "SU-2", "HD-1A"
        })));
        // Wi-Fi is switched on when off, since probes are found and joined through WifiHelper.
        if (!wifiHelper.wifiManager.isWifiEnabled()) {
            wifiHelper.wifiManager.setWifiEnabled(true);
        }
        wifiView = findViewById(R.id.wifi_view);
        // The Wi-Fi list starts hidden. The Wi-Fi button shows it, and WifiDismissListener or the
        // start of streaming hides it.
        wifiView.setVisibility(View.INVISIBLE);
        wifiView.setOnClickListener(new WifiDismissListener(this));
        wifiListView = (ListView) this.findViewById(R.id.wifiList_view);
        wifiHelper.scan();
        wifiItems = buildWifiItems(wifiHelper.scanResults());
        wifiListAdapter = new WifiListAdapter(this,
                R.layout.wifibean_item,
                wifiItems);
        wifiListView.setAdapter(wifiListAdapter);
        wifiListView.setVisibility(View.VISIBLE);
        wifiListView.setBackgroundColor(Color.parseColor("#FFFAF0"));
        wifiListView.setOnItemClickListener(this);
        final String permission0 = Manifest.permission.READ_EXTERNAL_STORAGE;
        final String permission1 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String[] permissionList = new String[]{permission0, permission1};
        // Storage permissions are requested once at startup under 10014, whose answer (or access
        // already held) starts the update check; each save path checks them again before writing.
        EasyPermissions.requestPermissions(this, "", 10014,
                permissionList);
    }


    /**
     * Removes this activity's listener from DeviceManager's handler list by identity, only the
     * first match, so the shared manager stops calling back into it. Keep-screen-on is cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (probeManager != null) {
            DeviceManager deviceManager = this.probeManager;
            ProbeListener listener = probeListener;

            if (listener != null) {
                int i = 0;
                for (; ; ) {
                    if (i >= deviceManager.handlers.size()) {
                        break;
                    }
                    if (deviceManager.handlers.get(i) == listener) {
                        deviceManager.handlers.remove(i);
                        break;
                    }
                    i += 1;
                }
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The tablet's refresh timer ends with the screen.
        if (refreshTimer != null) refreshTimer.cancel();
    }


    /**
     * User picked a network. Pending auto-reconnect callbacks are cancelled first so they do not
     * switch networks behind the choice. Picking the connected probe does nothing. Every row is
     * reset, the picked one is marked connecting, and the adapter gets a copy of the list. A
     * connect result of -1 marks it failed.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
        if (position >= wifiListAdapter.items.size()) {
            return;
        }
        connectHandler.removeCallbacksAndMessages(null);
        WifiItem currentProbe = wifiListAdapter.items.get(position);
        if ((this.connectedProbe != null) && (this.connectedProbe.presetSpec.equals(currentProbe.ssid))) {
            return;
        }
        for (int i = 0; i < wifiListAdapter.items.size(); i++) {
            wifiListAdapter.items.get(i).status = "未连接";
        }
        Log.e("MainActivity:::::D", "onItemClick: currentProbe -- info :" + currentProbe.ssid);
        currentProbe.status = "正在连接";
        wifiListAdapter.items.remove(position);
        wifiListAdapter.items.add(position, currentProbe);
        ArrayList<WifiItem> items = new ArrayList<>(wifiListAdapter.items);
        wifiListAdapter.setItems(items);
        Log.e("第7部", "77777777");
        if (wifiHelper.connect(currentProbe.ssid) == -1) {
            currentProbe.status = "连接失败";
            wifiListAdapter.items.remove(currentProbe);
            wifiListAdapter.items.add(position, currentProbe);
            items.clear();
            items.addAll(wifiListAdapter.items);
            wifiListAdapter.setItems(items);
        }
    }

    /**
     * Back moves the task to the background instead of finishing, so the probe connection and
     * buffered frames remain.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(false);
                return true;
            case KeyEvent.KEYCODE_MENU:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the receiver that onResume registers; each resume creates and registers a new
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(wifiReceiver);
    }

    /**
     * The playback bar shows a buffered frame only while not streaming and the buffer is
     * non-empty. Enhance bars 1 to 8 send their value as gain for indexes 0 to 7. Calls to
     * setProgress from the playback timer, step messages and reset also land here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_play:
                if ((!probeStreaming) && (playbackRecords.size() > 0)) {
                    playbackIndex = progress;
                    playFrame(progress);
                }
                break;
            case R.id.enhance_seekbar1:
                ScanSession sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 0);
                }
                break;
            case R.id.enhance_seekbar2:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 1);
                }
                break;
            case R.id.enhance_seekbar3:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 2);
                }
                break;
            case R.id.enhance_seekbar4:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 3);
                }
                break;
            case R.id.enhance_seekbar5:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 4);
                }
                break;
            case R.id.enhance_seekbar6:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 5);
                }
                break;
            case R.id.enhance_seekbar7:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 6);
                }
                break;

            case R.id.enhance_seekbar8:
                sess = DeviceManager.getInstance(this).driver;
                if ((sess != null) && sess.probe.isSupported()) {
                    ImageEnhanceDevice enDev = (ImageEnhanceDevice) sess;
                    enDev.setVGain(progress, 7);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 10014 retries until write access is granted and then checks for updates. Request
        // 10017 goes back into openFileActivity, which checks the permission again itself. Neither
        // asks again once the user has said never, or the request would answer itself forever.
        if (requestCode == 10014) {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (EasyPermissions.hasPermissions(this, permission)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    checkUpdate();
                }
            } else if (!EasyPermissions.permissionPermanentlyDenied(this, permission)) {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.image_save_permission), 10014, permission);
            }
            return;
        } else if (requestCode == 10017) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || !EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openFileActivity();
            }
            return;
        }
        // For other request codes, the result counts only when it includes write storage, and only
        // the first grant result decides. A grant resumes the pending image, video or CSV save,
        // and a refusal shows a toast.
        final int requestCnt = permissions.length;
        boolean gotW = false;
        boolean permission_ok = false;
        for (int i = 0; i < requestCnt; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                gotW = true;
            }
        }
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permission_ok = true;
            }
        }
        if (!gotW) {
            return;
        }
        if (!permission_ok) {
            Toast.makeText(this,
                    getString(R.string.no_permissions), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pendingSaveImage) {
            saveImage();
        } else if (pendingSaveVideo) {
            saveVideo();
        } else if (pendingCsvExport) {
            this.checkCsvPermission();
        }
    }

    /**
     * Registers the Wi-Fi receiver for network-state and scan actions and starts the periodic scan
     * loop. If a last probe SSID is stored, a thread starts reconnecting to it after one second.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = null;
        wifiReceiver = new WifiBroadcastReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
        connectHandler = new Handler();
        // scheduleWifiScan reposts itself, and onStop removes its callbacks, so each visible
        // period has one loop.
        scheduleWifiScan();
        SharedPreferences pref = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        // onConnectStat stores this key on each successful connection; an empty value skips
        // reconnecting.
        lastProbeSSID = pref.getString("lastProbeSSID", "");
        if (lastProbeSSID.length() > 0) {
            ReconnectThread thread = new ReconnectThread();
            thread.start();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {

    }

    /**
     * Leaves the last probe network, cancels the reconnect and scan loops and nulls their
     * handlers, and asks Wi-Fi to reconnect. autoConnectWifi and scheduleWifiScan create new
     * handlers when they find null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (lastProbeSSID.length() > 0) {
            wifiHelper.disconnect(lastProbeSSID);
        }
        connectHandler.removeCallbacksAndMessages(null);
        connectHandler = null;
        wifiRefreshHandler.removeCallbacksAndMessages(null);
        wifiRefreshHandler = null;
        WifiHelper helper = wifiHelper;
        if (helper.wifiManager.isWifiEnabled()) {
            helper.wifiManager.reconnect();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {

    }

    /**
     * Without write access it requests it under 10005 and marks the image as pending; the
     * annotation runs this method again on a grant. With access it pauses 100 ms and saves the
     * screenshot.
     */
    @AfterPermissionGranted(10005)
    public void saveImage() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!EasyPermissions.hasPermissions(this, permission)) {
            EasyPermissions.requestPermissions(
                    this, getString(R.string.image_save_permission),
                    10005,
                    permission);
        }
        if (EasyPermissions.hasPermissions(this, permission)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                saveScreenshot();
            }
        } else {
            pendingSaveImage = true;
            pendingSaveVideo = false;
            pendingCsvExport = false;
            return;
        }
    }

    /**
     * Freezes a screenshot over the image area and marks recording, which blocks live frames. It
     * then starts the encoder task on the thread pool for every buffered frame. The encoder pulls
     * frames through VideoFrameListener and reports the end there. Without write access it
     * requests 10007 and marks the video as pending.
     */
    @AfterPermissionGranted(10007)
    public void saveVideo() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (EasyPermissions.hasPermissions(this, permission)) {
            videoPreviewImage.setImageBitmap(captureView(imageArea));
            videoPreviewImage.setVisibility(View.VISIBLE);
            recordingVideo = true;
            this.refreshButtonStates();
            VideoFrameListener listener = new VideoFrameListener();
            VideoRecorder recorder;
            // The shared recorder is created on first use under the class lock.
            synchronized (VideoRecorder.class) {
                if (VideoRecorder.instance == null) {
                    VideoRecorder.instance = new VideoRecorder();
                }
                recorder = VideoRecorder.instance;
            }
            recorder.owner = listener;
            recorder.info = currentPatient;
            int frameCount = playbackRecords.size();
            // 宽高按 16 像素对齐
            int width = (imageArea.getWidth() + 8) / 16 * 16;
            int height = (imageArea.getHeight() + 8) / 16 * 16;
            VideoRecorder.EncodeTask task = recorder.new EncodeTask();
            task.frameCount = frameCount;
            task.width = width;
            task.height = height;
            task.bitmapSlot = task.new BitmapSlot();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            Log.d("INFO", "end in start()");
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.video_save_permission), 10007, permission);
            pendingSaveImage = false;
            pendingSaveVideo = true;
            pendingCsvExport = false;
        }
    }


    /**
     * Retries joining ssid every 2.5 s until probeConnected is true. If the current network is not
     * ssid or not fully associated, retryCount rises. Tries 1 to 8 call connect, unless Wi-Fi is
     * off or an update download is running. The ninth resets the count and stops. When already
     * joined, the count resets but the check repeats.
     */
    public void autoConnectWifi(String ssid) {
        Log.e("连接wifi", "急急急");
        Log.e("MainActivity:::::D", "autoConnectWifi: ");
        WifiInfo info = wifiHelper.wifiManager.getConnectionInfo();
        // contains is used because WifiInfo.getSSID can return the name wrapped in quotes.
        if ((!info.getSSID().contains(ssid))
                || (info.getSupplicantState() != SupplicantState.COMPLETED)) {
            retryCount += 1;
            if (retryCount <= 8) {
                if ((wifiHelper.wifiManager.isWifiEnabled())
                        && (!UpdateManager.isDownloading)) {
                    wifiHelper.connect(ssid);
                }
            } else {
                retryCount = 0;
                return;
            }
        } else {
            retryCount = 0;
        }
        // onStop nulls this handler, so a retry after a restart needs a new one.
        if (connectHandler == null) {
            connectHandler = new Handler();
        }
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!probeConnected) {
                    autoConnectWifi(ssid);
                }
            }
        }, 2500);
    }

    /**
     * Rescans only while Wi-Fi is on and the list overlay is visible, then posts itself again
     * after wifiScanInterval. onStop ends the loop by clearing the handler.
     */
    public void scheduleWifiScan() {
        if (wifiHelper.wifiManager.isWifiEnabled()) {
            if (wifiView.getVisibility() == View.VISIBLE) {
                wifiHelper.scan();
            }
        }
        if (wifiRefreshHandler == null) {
            wifiRefreshHandler = new Handler();
        }
        wifiRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleWifiScan();
            }
        }, wifiScanInterval);
    }

    /**
     * If the device has a GPS provider that is switched off, it shows a toast and opens location
     * settings under 1315. It then requests any missing fine or coarse location permission under
     * 111. It returns true only when both are already granted; a requested array can keep a null
     * slot.
     */
    public final boolean checkLocationPermission() {
        Log.d("MainActivity:::::D", "checkPermission");
        boolean GPSEnabled = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            GPSEnabled = false;
            Log.d("MainActivity:::::D", "设备不支持GPS1");
        } else {
            List<String> providers = locationManager.getAllProviders();
            if (providers == null) {
                Log.d("MainActivity:::::D", "设备不支持GPS2");
                GPSEnabled = false;
            } else {
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    Log.d("MainActivity:::::D", "设备支持GPS");
                    GPSEnabled = true;
                } else {
                    Log.d("MainActivity:::::D", "设备不支持GPS3");
                    GPSEnabled = false;
                }
            }
        }
        if (GPSEnabled) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1315);
            }
        }
        final String[] p_arrays = new String[2];
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            p_arrays[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            p_arrays[1] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        if ((p_arrays[0] == null) && (p_arrays[1] == null)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, p_arrays, 111);
            return false;
        }
    }


    /**
     * The encoder's side of a recording: it asks for buffered frames one at a time and reports the
     * end.
     */
    public class VideoFrameListener {
        /**
         * Shows buffered frame index as playback does and captures the image area, scaled to the
         * encoder's width and height.
         */
        public Bitmap captureBitmap(int index, int width, int height) {
            playbackIndex = index;
            playFrame(index);
            return Bitmap.createScaledBitmap(captureView(imageArea), width, height, true);
        }

        /**
         * Clears the recording flag before refreshing, so the disabled tools come back and onData
         * accepts frames again; the frozen preview image is hidden.
         */
        public void onVideoComplete() {
            recordingVideo = false;
            videoPreviewImage.setVisibility(View.GONE);
            refreshButtonStates();
            Toast toast = Toast.makeText(MainActivity.this, getString(R.string.video_complete), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Idle countdown started when streaming stops. The flag is checked once per second, so
     * stopping takes effect within about a second. After 900 seconds the thread posts
     * WHAT_IDLETIMER_EXPIRED only if it is still running.
     */
    public class IdleTimerThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            for (int i = 0; (running) && (i < 900); i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (running) {
                Message msg = new Message();
                msg.what = WHAT_IDLETIMER_EXPIRED;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Main-thread dispatcher for posted messages. Codes 100020 to 100022 fall through to rebinding
     * the current frame in mode 30000. 8193 and 8194 step back and forward through the buffer:
     * tablets move the seek bar, whose listener plays the frame, and phones call playFrame. The
     * named codes cover the timer, idle, playback, startup, record and update events.
     */
    public class MainMessageHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100020:

                case 100021:

                case 100022:
                    ViewerBase.current.bind(currentRecord.frame);
                    ViewerBase.current.setMode(30000);
                    ViewerBase.current.setFrameCount(playbackIndex + 1, playbackRecords.size());
                    break;

                case 8193:
                    if (playbackIndex > 0) {
                        playbackIndex--;
                        if (isTablet(MainActivity.this)) {
                            // The maximum is set before the progress so the new index is always in
                            // range.
                            playbackSeekBar.setMax(playbackRecords.size() - 1);
                            playbackSeekBar.setProgress(playbackIndex);
                        } else {
                            playFrame(playbackIndex);
                        }
                    }
                    break;

                case 8194:
                    if (playbackIndex < playbackRecords.size() - 1) {
                        playbackIndex++;
                        if (isTablet(MainActivity.this)) {
                            playbackSeekBar.setMax(playbackRecords.size() - 1);
                            playbackSeekBar.setProgress(playbackIndex);
                        } else {
                            playFrame(playbackIndex);
                        }
                    }
                    break;
                case WHAT_IDLETIMER_EXPIRED:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case WHAT_TIMER_EVENT:
                    refreshOnTick(MainActivity.this);
                    break;
                case WHAT_PLAYBACK_TIMER_EVENT:
                    // The index goes through the seek bar, so timed playback and dragging share
                    // the path in onProgressChanged.
                    playbackSeekBar.setProgress((Integer) msg.obj);
                    break;
                case WHAT_STARTUP_DELAY_COMPLETE:
                    ViewerBase.attachViewer(imageArea, NullViewer.getInstance(), patientInfoView);
                    break;
                case WHAT_DISPLAY_UPDATE_SCREEN_RESULTS:
                // Messages carrying a saved record show it at the current selectedIndex through
                // showRecord.
                case 600002:
                case 700001:
                    GalleryItem record = (GalleryItem) msg.obj;
                    showRecord(record, selectedIndex);
                    break;

                // Update check. Posts a form with revision and app_version to manager.updateUrl
                // and reads the reply as JSON with operation and url. An operation above 0 shows
                // the update dialog and sets isDownloading, which makes autoConnectWifi skip
                // connecting. The request runs in this handler after StrictMode is set to permit
                // everything.
                case WHAT_CHECK_UPDATE_RESULT:
                    UpdateManager manager = new UpdateManager(MainActivity.this);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("revision", "1");
                    try {
                        params.put("app_version", getAppVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    manager.params = params;
                    String cUrl = manager.updateUrl;
                    String t;
                    StringBuffer sbuf = new StringBuffer();
                    try {
                        for (Map.Entry<String, String> item : params.entrySet()) {
                            sbuf.append(item.getKey());
                            sbuf.append("=");
                            sbuf.append(URLEncoder.encode(item.getValue(), "utf-8"));
                            sbuf.append("&");
                        }
                        // Drops the trailing separator: "a=1&b=2&" becomes "a=1&b=2". HashMap
                        // order decides the order of the fields.
                        sbuf.deleteCharAt(sbuf.length() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    byte[] data = sbuf.toString().getBytes();
                    try {
                        URL url = new URL(cUrl);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setConnectTimeout(3000);
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.setRequestMethod("POST");
                        con.setUseCaches(false);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        con.setRequestProperty("Content-Length", String.valueOf(data.length));
                        // The thread policy is replaced to permit all operations before the
                        // connection streams are used here.
                        StrictMode.ThreadPolicy news = new StrictMode.ThreadPolicy.Builder().permitAll().build();//允许所有
                        StrictMode.setThreadPolicy(news);
                        OutputStream outputStream = con.getOutputStream();
                        outputStream.write(data);
                        outputStream.close();
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = con.getInputStream();
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // A read error goes to the catch below, like a failed connection. The
                            // response is turned into a string only after the stream reports its
                            // end.
                            while (true) {
                                try {
                                    while ((len = inputStream.read(buffer)) != -1) {
                                        outStream.write(buffer, 0, len);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                                t = new String(outStream.toByteArray());
                                Log.d("tttt------------>", t);
                                inputStream.close();
                                break;
                            }
                        } else {
                            // A non-200 reply becomes "-1" and a failed request becomes an "err: "
                            // string. Neither parses as a JSON object, so the exception is logged
                            // and operation keeps the value it had.
                            t = "-1";
                        }
                        con.disconnect();
                    } catch (IOException e) {
                        t = "err: " + e.getMessage().toString();
                    }
                    // A leading U+FEFF character is removed so JSONObject sees the opening brace
                    // first.
                    if (!TextUtils.isEmpty(t) && t.startsWith("\uFEFF")) {
                        t = t.substring(1);
                    }
                    if (t != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            manager.operation = jsonObject.getInt("operation");
                            manager.downloadUrl = jsonObject.getString("url");
                            Log.d("tttt------>", "operation:" + manager.operation + ", apkUrl：" + manager.downloadUrl);
                        } catch (JSONException e) {
                            System.out.println("Json parse error");
                            e.printStackTrace();
                        }
                    }
                    if (manager.operation > 0) {
                        UpdateManager.isDownloading = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
                        builder.setTitle(R.string.app_update_title);
                        builder.setMessage(R.string.app_update_info);
                        builder.setPositiveButton(R.string.app_update_updatebtn, manager.new UpdateClickListener());
                        builder.setNegativeButton(R.string.app_update_cancel, manager.new DismissClickListener());
                        Dialog mUpdateDialog = builder.create();
                        mUpdateDialog.setCanceledOnTouchOutside(false);
                        mUpdateDialog.show();

                    } else {
                        UpdateManager.isDownloading = false;
                    }

                    break;
            }
        }
    }

    /**
     * Runs on the timer thread. It posts the current index, then advances it; at the last frame it
     * cancels the timer and clears playing instead. With 3 frames starting at 0 it posts 0, 1 and
     * 2, then stops.
     */
    public class PlaybackTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_PLAYBACK_TIMER_EVENT;
            msg.obj = playbackIndex;
            messageHandler.sendMessage(msg);
            if (playbackIndex >= playbackRecords.size() - 1) {
                playbackTimer.cancel();
                playing = false;
            } else {
                playbackIndex++;
            }
        }
    }

    /**
     * Callbacks from DeviceManager for frames, connection, device identity and power. They update
     * the buffer, renderer, Wi-Fi list and button state.
     */
    public class ProbeListener extends MessageHandler {
        /**
         * Ignored while recording; any running playback stops. A frame of another probe type
         * rebuilds the fragment and empties the buffer without keeping the frame. Otherwise the
         * frame is appended, becomes current and is bound to the renderer chosen by hasProbe. Mode
         * is 30001 while the session runs and 30000 otherwise.
         */
        @Override
        public void onData(ScanFrame paramScanFrame) {
            if (recordingVideo) {
                return;
            }

            if (playing) {
                playing = false;
                playbackTimer.cancel();
            }
            GalleryItem activity = new GalleryItem(paramScanFrame);
            displayedRecord = null;
            int probe_type = probeType;
            if (probeTypeFromSsid(paramScanFrame.probe.presetSpec) == PROBE_TYPE_LOIN) {
                if (probeType != PROBE_TYPE_LOIN) {
                    probeType = PROBE_TYPE_LOIN;
                }
            } else if (probeTypeFromSsid(paramScanFrame.probe.presetSpec) == PROBE_TYPE_SMALL) {
                if (probeType != PROBE_TYPE_SMALL) {
                    probeType = PROBE_TYPE_SMALL;
                }
            } else if ((probeTypeFromSsid(paramScanFrame.probe.presetSpec) == PROBE_TYPE_SHEEP)
                    && (probeType != PROBE_TYPE_SHEEP)) {
                probeType = PROBE_TYPE_SHEEP;
            }
            if (probeType != probe_type) {
                switchFragment(probeType, activity);
                playbackRecords.clear();
                return;
            }
            playbackRecords.add(activity);
            // Past 100 frames the oldest is dropped: the 101st frame removes index 0, and
            // playbackIndex becomes 99.
            if (playbackRecords.size() > 100) {
                playbackRecords.remove(0);
            }
            playbackIndex = playbackRecords.size() - 1;
            currentRecord = activity;
            if (paramScanFrame.hasProbe()) {
                usingPrimaryRenderer = true;
                activeRenderer = FreezeViewer.getFreezeInstance();
                ViewerBase.attachViewer(imageArea, activeRenderer, patientInfoView);
                activeRenderer.bind(currentRecord.frame);
                FreezeViewer.getFreezeInstance().bindLoinInfo(currentRecord.settings);
                FreezeViewer.getFreezeInstance().handler = messageHandler;
            } else {
                usingPrimaryRenderer = false;
                activeRenderer = LandscapePanel.getInstance();
                ViewerBase.attachViewer(imageArea, activeRenderer, patientInfoView);
                activeRenderer.bind(currentRecord.frame);
                LandscapePanel.getInstance().bindLoinInfo(currentRecord.settings);
                LandscapePanel.getInstance().handler = messageHandler;
            }

            ScanSession sess = DeviceManager.getInstance(null).driver;
            if (sess != null) {
                if (sess.isRunning()) {
                    activeRenderer.setMode(30001);
                } else {
                    activeRenderer.setMode(30000);
                }
                // A change in the session's frame count empties the buffer and refreshes the
                // buttons.
                if (sess.frameCount != frameMode) {
                    frameMode = sess.frameCount;
                    playbackRecords.clear();
                    refreshButtonStates();
                }
            }
            activeRenderer.setFrameCount(playbackIndex + 1, playbackRecords.size());
            if (currentRecord.patient == null) {
                activeRenderer.setPregnancyState(0);
            } else {
                activeRenderer.setPregnancyState(currentRecord.patient.pregnancy);
            }
            // On tablets the seek bar's maximum equals the newest index, so the bar ends at the
            // latest frame.
            if (isTablet(MainActivity.this)) {
                playbackSeekBar.setMax(playbackIndex);
                playbackSeekBar.setProgress(playbackIndex);
            }
        }


        /**
         * Connected: cancels auto-reconnect, shows the device name, stores its SSID for onResume
         * and marks it connected in the list. Disconnected: clears the flags and label, leaves the
         * probe network, rescans and resets every list entry to not-connected.
         */
        @Override
        public void onConnectStat(boolean paramBoolean) {
            if (connectHandler != null) {
                connectHandler.removeCallbacksAndMessages(null);
            }
            int i = 0;
            if (paramBoolean) {
                probeConnected = true;
                wifiLabel.setText(currentProbeName);
                refreshButtonStates();
                String presetSpec = probeManager.currentDevice.presetSpec;
                // For presets with this prefix, the driver's highlight flag is read from
                // preferences, defaulting to true.
                if ((presetSpec != null) && (presetSpec.startsWith("SV-2"))) {
                    ((FlaggedScanner) probeManager.driver).highlightEnabled = getSharedPreferences("com.dravevik.v1", MODE_PRIVATE).getBoolean("enableMotorLE", true);
                }
                connectedProbe = probeManager.currentDevice;
                if (connectedProbe != null) {
                    lastProbeSSID = connectedProbe.presetSpec;
                    SharedPreferences pref = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("lastProbeSSID", lastProbeSSID);
                    editor.apply();
                    connectReason = 1;
                    MainActivity.this.updateWifiState(connectedProbe.presetSpec, 1);
                }
            } else {
                probeConnected = false;
                wifiLabel.setText("");
                probeStreaming = false;
                refreshButtonStates();
                if ((lastProbeSSID != null) && (lastProbeSSID.trim().isEmpty())) {
                    autoConnectWifi(lastProbeSSID);
                }
                if (connectedProbe != null) {
                    wifiHelper.disconnect(connectedProbe.presetSpec);
                }
                wifiHelper.scan();
                wifiItems = buildWifiItems(wifiHelper.scanResults());
                for (; i < wifiItems.size(); i++) {
                    wifiItems.get(i).status = "未连接";
                }
                wifiListAdapter.setItems(wifiItems);
                connectedProbe = null;
            }
        }

        /**
         * Records the device's preset name, or an empty name for null. Each type branch returns at
         * once when probeType already matches, so the fragment is rebuilt and the buffer cleared
         * only on a real type change.
         */
        @Override
        public void onDeviceChanged(ProbeSettings probeSettings) {
            Log.d("boradcast:::::DEbug", "onProbeFound: " + currentProbeName);
            if (probeSettings == null) {
                currentProbeName = "";
                return;
            }
            currentProbeName = probeSettings.presetSpec;
            int previousType = probeType;
            if (probeTypeFromSsid(currentProbeName) == PROBE_TYPE_LOIN) {
                if (probeType == PROBE_TYPE_LOIN) {
                    return;
                }
                probeType = PROBE_TYPE_LOIN;
            } else if (probeTypeFromSsid(probeSettings.presetSpec) == PROBE_TYPE_SHEEP) {
                if (probeType == PROBE_TYPE_SHEEP) {
                    return;
                }
                probeType = PROBE_TYPE_SHEEP;
            } else if (probeTypeFromSsid(probeSettings.presetSpec) == PROBE_TYPE_SMALL) {
                if (probeType == PROBE_TYPE_SMALL) {
                    return;
                }
                probeType = PROBE_TYPE_SMALL;
            }
            if (probeType != previousType) {
                switchFragment(probeType, null);
                playbackRecords.clear();
            }
        }

        @Override
        public void onTextReceived(String text) {
        }

        /**
         * Ignored while recording. Power on keeps the screen on, stops the idle timer and hides
         * the Wi-Fi list. Power off starts the 15-minute idle timer. It then records the streaming
         * state, sets the viewer mode (30001 on, 30000 off) and refreshes the buttons.
         */
        @Override
        public void onPowerChanged(boolean on) {
            if (recordingVideo) {
                return;
            }
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setIdleTimer(false);
                if (wifiView.getVisibility() == View.VISIBLE) {
                    wifiView.setVisibility(View.INVISIBLE);
                }
            } else {
                setIdleTimer(true);
            }
            probeStreaming = on;
            if (ViewerBase.current != null) {
                if (on) {
                    ViewerBase.current.setMode(30001);
                } else {
                    ViewerBase.current.setMode(30000);
                }
            }
            refreshButtonStates();
        }
    }

    /**
     * Turns system Wi-Fi broadcasts into list status changes. Known probe names are matched by the
     * first space-separated word of the current SSID against WifiHelper's known SSIDs.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info2 = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The current SSID is read with quotes removed, so it can be compared with list
                // entries.
                String ssid = wifiHelper.wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                Log.e("SSID=", ssid);
                String[] s = ssid.split(" ");
                String p = s[0];
                Log.e("heder=", p);
                if (NetworkInfo.State.DISCONNECTED == info2.getState()) {

                    // A disconnect on a known name marks it with status 3 and stops. Otherwise the
                    // network named in the extra info is updated with the last connectReason.
                    if (wifiHelper.knownSsids.contains(p)) {
                        connectReason = 3;
                        updateWifiState(ssid, 3);
                        return;
                    } else if (!TextUtils.isEmpty(info2.getExtraInfo())) {
                        // 断开连接
                        MainActivity.this.updateWifiState(info2.getExtraInfo().replace("\"", ""), connectReason);
                    }
                    // A disconnect on a network whose name contains the prefix checked here tries
                    // to rejoin it, as a list tap would. It does nothing when the network is
                    // missing from the list or is the connected probe.
                    if (ssid.contains("ECI") || ssid.contains("eci")) {
                        WifiItem currentProbe = null;
                        MainActivity.this.connectHandler.removeCallbacksAndMessages(null);
                        for (WifiItem item : wifiListAdapter.items) {
                            if (item.ssid.equals(ssid)) {
                                currentProbe = item;
                                break;
                            }
                        }
                        // A network missing from the list has no entry to reconnect.
                        if (currentProbe == null) {
                            return;
                        }
                        if ((MainActivity.this.connectedProbe != null) && (MainActivity.this.connectedProbe.presetSpec.equals(currentProbe.ssid))) {
                            return;
                        }
                        for (int i = 0; i < MainActivity.this.wifiListAdapter.items.size(); i++) {
                            MainActivity.this.wifiListAdapter.items.get(i).status = "未连接";
                        }
                        Log.e("MainActivity:::::D", "onItemClick: currentProbe -- info :" + currentProbe.ssid);
                        currentProbe.status = "正在连接";
                        ArrayList<WifiItem> items = new ArrayList<>(MainActivity.this.wifiListAdapter.items);
                        MainActivity.this.wifiListAdapter.setItems(items);
                        Log.e("第7部", "77777777");
                        if (MainActivity.this.wifiHelper.connect(currentProbe.ssid) == -1) {
                            currentProbe.status = "连接失败";
                            items.clear();
                            items.addAll(MainActivity.this.wifiListAdapter.items);
                            MainActivity.this.wifiListAdapter.setItems(items);
                        }
                        return;
                    }

                } else if (NetworkInfo.State.CONNECTED == info2.getState()) {
                    // 连接成功
                } else if (NetworkInfo.State.CONNECTING == info2.getState()) {
                    // 正在连接
                    if (wifiHelper.knownSsids.contains(p)) {
                        // A known name that is connecting is marked with status 2.
                        connectReason = 2;
                        updateWifiState(ssid, 2);
                    }
                }
            }
            else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // After a scan, the connected probe is marked connected again, because
                // updateWifiState rebuilt the list from the new results.
                String ssid = wifiHelper.wifiManager.getConnectionInfo().getSSID().replace("\"", "");

                String[] s = ssid.split(" ");
                String p = s[0];
                if (null != connectedProbe && wifiHelper.knownSsids.contains(p) && (ssid.equals(connectedProbe.presetSpec))) {
                    updateWifiState(ssid, 1);
                }
            }
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                StringBuilder localStringBuilder = new StringBuilder("onReceive: currentSSID");
                WifiInfo info = wifiHelper.wifiManager.getConnectionInfo();

                String provide = null;
                if (info != null) {
                    provide = info.getSSID();
                }
                Log.e("MainActivity:::::D", localStringBuilder.append(provide).toString());
            }
        }
    }

    /**
     * Started by onResume when a last probe SSID is stored; waits one second before the first
     * reconnect attempt.
     */
    public class ReconnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            autoConnectWifi(lastProbeSSID);
        }
    }

    /**
     * Message codes posted to messageHandler; other codes in its switch are literal numbers.
     */
    private static final int WHAT_IDLETIMER_EXPIRED = 10006;
    private static final int WHAT_TIMER_EVENT = 10002;
    private static final int WHAT_PLAYBACK_TIMER_EVENT = 10003;
    private static final int WHAT_STARTUP_DELAY_COMPLETE = 10012;
    private static final int WHAT_CHECK_UPDATE_RESULT = 10013;
    private static final int WHAT_DISPLAY_UPDATE_SCREEN_RESULTS = 500001;

    /**
     * Posts WHAT_STARTUP_DELAY_COMPLETE one second after onCreate, and the handler then attaches
     * NullViewer to the image area.
     */
    public class StartupDelayThread extends Thread {
        public StartupDelayThread() {
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = WHAT_STARTUP_DELAY_COMPLETE;
            messageHandler.sendMessage(msg);
        }
    }


    /**
     * Posts the update-check message after 100 ms, only when no probe is connected at that moment.
     */
    public class UpdateCheckThread extends Thread {
        public UpdateCheckThread() {
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!probeConnected) {
                Message msg = new Message();
                msg.what = WHAT_CHECK_UPDATE_RESULT;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Any touch on the results popup's content view closes it. Returning false leaves the touch
     * unconsumed.
     */
    public class MeasureDismissTouchListener implements View.OnTouchListener { // 测量数据pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (measureResultPopup != null && measureResultPopup.isShowing()) {
                measureResultPopup.dismiss();
                measureResultPopup = null;
            }
            return false;
        }
    }

    /**
     * Before API 24, touches on the pregnancy popup view close it.
     */
    public class PregnancyDismissTouchListener implements View.OnTouchListener { // 妊娠检查pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (pregnancyPopup != null && pregnancyPopup.isShowing()) {
                pregnancyPopup.dismiss();
                pregnancyPopup = null;
            }
            return false;
        }
    }

    /**
     * Before API 24, touches on the name popup close it. When the soft input state is set to
     * visible, the touch hides the keyboard instead.
     */
    public class SaveNameDismissTouchListener implements View.OnTouchListener { // CSV保存名称pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (saveNamePopup != null && saveNamePopup.isShowing()) {
                if (MainActivity.this.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                    ((InputMethodManager) Objects.requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(saveNameEdit.getWindowToken(), 0);
                } else {
                    if (Build.VERSION.SDK_INT < 24) {
                        saveNamePopup.dismiss();
                        saveNamePopup = null;
                    }
                }

            }
            return false;
        }
    }

    /**
     * Before API 24, touches on the enhance popup view close it.
     */
    public class EnhanceDismissTouchListener implements View.OnTouchListener { // 增强面板pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (enhancePopup != null && enhancePopup.isShowing()) {
                enhancePopup.dismiss();
                enhancePopup = null;
            }
            return false;
        }
    }

    /**
     * Any touch on the measurement popup view closes it.
     */
    public class MeasurePopupDismissTouchListener implements View.OnTouchListener { // 测量面板pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (measurePopup != null && measurePopup.isShowing()) {
                measurePopup.dismiss();
                measurePopup = null;
            }
            return false;
        }
    }

    /**
     * Before API 24, touches on the setting popup view close it.
     */
    public class SettingDismissTouchListener implements View.OnTouchListener { // 设置面板pop弹窗消失监听
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (settingPopup != null && settingPopup.isShowing()) {
                settingPopup.dismiss();
                settingPopup = null;
            }
            return false;
        }
    }

    /**
     * One-second timer task; it posts WHAT_TIMER_EVENT so the buttons refresh on the main thread.
     */
    public class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_TIMER_EVENT;
            messageHandler.sendMessage(msg);
        }
    }


    /**
     * Overwrites the row of the shown saved record. It finalises any open measurement, refuses an
     * empty ID and stores the scale for the record's type. It takes the remark from an open
     * pregnancy popup, serialises the record into _patient and updates the row whose _realid
     * matches. The list is newest first: count 10 and index 0 give id 9.
     */
    public class SaveRecordClickListener implements DialogInterface.OnClickListener {
        SaveRecordClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            if (displayedRecord.settings != null && !displayedRecord.settings.notReset) {
                displayedRecord.settings.notReset = true;
                if (usingPrimaryRenderer) {
                    FreezeViewer.getFreezeInstance().loinView.invalidate();
                } else {
                    LandscapePanel.getInstance().loinView.invalidate();
                }
                ViewerBase.current.setMode(30000);
            }
            if (currentPatient.patientId.equals("")) {
                Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (displayedRecord.settings != null) {
                // The loin ColorMapper key applies to loin records and the general key to the
                // rest; exportCsv multiplies line offsets by this value.
                displayedRecord.settings.cal = (probeTypeFromSsid(displayedRecord.frame.probe.presetSpec) == PROBE_TYPE_LOIN ? ColorMapper.forKey("GENERAL_VIEW_DSCOR_LOIN") : ColorMapper.forKey("GENERAL_VIEW_DSCOR")).getScale();
            }
            if (pregnancyPopup != null && pregnancyPopup.isShowing()) {
                currentPatient.remark = annotationEdit.getText().toString();
            }
            displayedRecord.patient = currentPatient;
            PatientDatabase db = databaseHelper;
            GalleryItem record = displayedRecord;
            int index = selectedIndex;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
                objectStream.writeObject(record);
                objectStream.flush();
                byte[] bytes = byteStream.toByteArray();
                objectStream.close();
                byteStream.close();
                ContentValues values = new ContentValues();
                values.put("_patient", bytes);
                Log.d("ttt", "UpdateView: " + db.count);
                // 列表按倒序显示，换算成数据库中的记录编号
                String[] whereArgs = {Integer.toString(db.count - index - 1)};
                Log.d("ttt", "UpdateView: " + (db.count - index));
                SQLiteDatabase database = db.getWritableDatabase();
                database.update("test", values, "_realid=?", whereArgs);
                Log.d("ttt", "UpdateView: ");
                database.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // selectedIndex goes back to 0 after the update, and the results popup is rebuilt so
            // it reloads the rows.
            selectedIndex = 0;
            if (pregnancyPopup != null && pregnancyPopup.isShowing()) {
                pregnancyPopup.dismiss();
                pregnancyPopup = null;
            }
            dialog.dismiss();
            MainActivity.this.showMeasureResults();
        }
    }

}
