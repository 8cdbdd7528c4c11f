/*
 * Drives MainActivity under Robolectric as a user would: frames go straight into probeListener,
 * buttons are clicked and touches dispatched. Results are read back from the shown record's
 * LoinMeasure, the PatientDatabase rows and the exported CSV text. setUp resets the statics the
 * activity reads and builds a fresh activity for every test. frame places bright echoes at chosen
 * millimetre depths, so the layers the app finds can be checked against known values. Tests follow
 * the helpers' order: stream a probe's frames, measure or set a patient, then save, list or
 * export.
 */
package app.measure.loin;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.imaging.ColorMapper;
import app.imaging.DeviceManager;
import app.imaging.PrefsStore;
import app.imaging.ScanFrame;
import app.imaging.WspProbe;
import app.imaging.WupProbe;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;
import com.dravevik.v1.USLoinView;
import com.dravevik.v1.fileutil.FileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/** Jobs 6, 8, 9, 10 and 14 run from MainActivity (tablet) on frames with echo layers at known depths; the CSV rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class MeasureJobsTest {
    static MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Statics kept from the previous test are reset before the activity is built, so it starts
        // with no manager, panels, viewers, mappers or shown record.
        DeviceManager.instance = null;
        PrefsStore.instance = null;
        LandscapePanel.instance = null;
        FreezeViewer.freezeInstance = null;
        NullViewer.instance = null;
        ViewerBase.current = null;
        ColorMapper.instances.clear();
        MainActivity.currentPatient = new PatientRecord();
        // 2.0 is the depth offset that job14 first finds on the settings label ("2.0mm").
        MainActivity.scaleMm = 2.0f;
        MainActivity.displayedRecord = null;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(1100); // the empty viewer is attached after 1 s
        idle();
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance(null).setMonitoring(false);
    }

    static void idle() {
        // Runs all work posted to the main looper, including UI updates from the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame of the probe model the app builds for the SSID; echoes (3 samples wide) at mm / cal. */
    static ScanFrame frame(String ssid, float cal, float... mm) {
        ScanFrame f = new ScanFrame();
        // SS SSIDs get a WspProbe and any other (SU, SF) a WupProbe, whose imageParams give the
        // frame size.
        f.probe = ssid.startsWith("SS") ? new WspProbe(ssid) : new WupProbe(ssid);
        f.timestamp = new Date();
        int samples = f.probe.imageParams.sampleCount;
        f.pixelData = new byte[f.probe.imageParams.scanLines * samples];
        for (int i = 0; i < f.pixelData.length; i++) {
            f.pixelData[i] = 16;
            // pixelData holds sampleCount samples per line, so i % samples is the depth sample;
            // with cal 0.1 an echo at 11 mm lights samples 109 to 111 in every line, at 230 over a
            // background of 16.
            for (float d : mm) if (Math.abs(i % samples - Math.round(d / cal)) <= 1) f.pixelData[i] = (byte) 230;
        }
        return f;
    }

    /** The probe streams the frames (as its session delivers them), then freezes. */
    static void stream(ScanFrame... frames) {
        a.probeListener.onPowerChanged(true);
        for (ScanFrame f : frames) {
            // Idling after each frame lets the activity handle one frame before the next arrives.
            a.probeListener.onData(f);
            idle();
        }
        a.probeListener.onPowerChanged(false);
        idle();
    }

    /** First frame of a probe (switches the fragment); returns the viewer's mm per pixel. */
    static float streamProbe(String ssid, String mapper) {
        // This frame, built with cal 1, only switches the screen; the mapper's scale read
        // afterwards is the cal that places later echoes at true millimetres.
        stream(frame(ssid, 1));
        return ColorMapper.forKey(mapper).getScale();
    }

    /** The patient handed to PatientActivity comes back with a new ID. */
    static void patient(String id) {
        a.findViewById(R.id.button_patient).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        PatientRecord r = (PatientRecord) started.getSerializableExtra("PatientSerializable");
        r.patientId = id;
        // -1 is Activity.RESULT_OK; the record handed back is the activity's own, with only
        // patientId changed.
        shadowOf(a).receiveResult(started, -1, new Intent().putExtra("PatientSerializable", r));
    }

    /** Finger down at the first point, through the others, up at the last. */
    static void drag(View v, float... xy) {
        int n = xy.length - 2;
        // With n the index of the last x, i runs 0, 2, ... n + 2: DOWN at the first point, MOVE at
        // each later one, then UP at the last point again because k stays at n. drag(v, 100, 300)
        // gives DOWN then UP at one point, which is a tap.
        for (int i = 0; i <= n + 2; i += 2) {
            long t = SystemClock.uptimeMillis();
            int k = Math.min(i, n);
            MotionEvent e = MotionEvent.obtain(t, t, i == 0 ? ACTION_DOWN : i > n ? ACTION_UP : ACTION_MOVE, xy[k], xy[k + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void measure(int item) {
        a.measureButton.performClick();
        a.measureWindowView.findViewById(item).performClick();
    }

    /** Database rows in insert order as "_realid:patientId". */
    static List<String> rows(PatientDatabase db) {
        List<String> out = new ArrayList<>();
        Cursor c = db.getReadableDatabase().rawQuery("select _realid from test", null);
        List<GalleryItem> s = new ArrayList<>(db.loadPatients());
        Collections.reverse(s);
        // loadPatients lists newest first (in job8, get(0) is S1, saved last), so reversing it
        // lines it up with the cursor's insert order.
        for (int i = 0; c.moveToNext(); i++) out.add(c.getInt(0) + ":" + s.get(i).patient.patientId);
        c.close();
        return out;
    }

    static GalleryItem record(String ssid, String id, int pregnancy, String note, LoinMeasure m) {
        GalleryItem s = new GalleryItem(frame(ssid, 1));
        s.patient = new PatientRecord();
        s.patient.patientId = id;
        s.patient.breed = "Duroc";
        s.patient.pregnancy = pregnancy;
        s.patient.remark = note;
        s.settings = m;
        return s;
    }

    /** Layers 10 / 60 / 200 px at 0.2 mm per px (back fat 10.0 mm, depth 28.0 mm), a 100 px square contour. */
    static LoinMeasure loin() {
        LoinMeasure m = new LoinMeasure();
        m.layerOne = 10;
        m.layerTwo = 60;
        m.layerThree = 200;
        m.cal = 0.2f;
        m.loinViewVisible = m.notReset = true;
        m.customPath = new RecordedPath();
        // The 100 px square at 0.2 mm per px is 20 mm a side, the 4.0 cm² that the results list
        // shows.
        m.customPath.moveTo(100, 100);
        for (int[] p : new int[][]{{200, 100}, {200, 200}, {100, 200}}) m.customPath.lineTo(p[0], p[1]);
        return m;
    }

    static void save(GalleryItem s) {
        a.databaseHelper.loadPatients();
        a.databaseHelper.savePatient(s);
    }

    static String texts(View row, int... ids) {
        StringJoiner j = new StringJoiner("|");
        for (int id : ids) j.add(((TextView) row.findViewById(id)).getText());
        return j.toString();
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Saves the list as CSV under the given name and returns the file's text. */
    static String exportCsv(String name, String file) throws Exception {
        a.measureDataButton.performClick();
        a.measureResultView.findViewById(R.id.measure_result_save).performClick();
        // The name field suggests today's date; with an empty name the file is called <date>.csv,
        // otherwise name_<date>.csv.
        assertEquals(today(), a.saveNameEdit.getHint().toString());
        a.saveNameEdit.setText(name);
        // Storage permissions are granted before confirming, so the save can write under external
        // storage.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.saveNameView.findViewById(R.id.savedb_sure_btn).performClick();
        idle();
        assertEquals(FileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        File csv = new File(Environment.getExternalStorageDirectory(), "SmartVUS/" + today() + "/" + file.replace("<date>", today()));
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        return text;
    }

    @Test
    public void job6_measureFindsLayersDragsLocksAndDrawsArea() throws Exception {
        // cal is the loin mapper's mm per pixel after the SU-1 frame, so the echoes below sit at
        // 11 and 37 mm.
        float cal = streamProbe("SU-1 AA", "GENERAL_VIEW_DSCOR_LOIN");
        stream(frame("SU-1 AA", cal, 11, 37), frame("SU-1 AA", cal, 11, 37));
        GalleryItem shown = a.currentRecord;
        assertTrue(a.measureButton.isEnabled());
        measure(R.id.measure_loin);
        LoinMeasure m = shown.settings;
        assertEquals(cal, m.cal, 1e-6);
        assertEquals(9.0, (m.layerTwo - m.layerOne) * cal, 0.5);   // back fat below the 2 mm offset
        assertEquals(26.0, (m.layerThree - m.layerTwo) * cal, 0.5); // loin depth
        USLoinView lv = LandscapePanel.getInstance().loinView;
        assertEquals(View.VISIBLE, lv.getVisibility());
        float y = m.layerTwo;
        drag(lv, 100, y, 100, y + 15);
        // Dragging from the layerTwo line moves it by the 15 px of the drag.
        assertEquals(y + 15, m.layerTwo, 0.01);
        Thread.sleep(250);
        drag(lv, 100, 300);
        drag(lv, 100, 300); // double tap
        idle();
        assertTrue(m.notReset);
        assertSame(shown, a.currentRecord); // the lock keeps the measured frame

        measure(R.id.measure_back);
        assertEquals(3, m.measureType);
        assertEquals(y, m.layerTwo, 0.01);
        // Back-only measuring keeps layerTwo and sets layerThree to -100, which the Chinese CSV
        // test shows as an empty depth field.
        assertEquals(-100, m.layerThree, 0);
        measure(R.id.measure_area);
        Thread.sleep(250);
        drag(lv, 100, 100, 300, 100, 300, 300, 100, 300);
        // The dragged square is 200 px a side: (200 x cal)² mm² equals 400 x cal² cm².
        assertEquals(new DecimalFormat("##0.0").format(400 * cal * cal) + "cm²", shown.settings.loinArea); // 20 x 20 cells of 10 px
        boolean rr = ViewerBase.current.active;
        measure(R.id.measure_r_r);
        // measure_r_r flips the current viewer's active flag.
        assertNotEquals(rr, ViewerBase.current.active);

        float sheepCal = streamProbe("SF-1 AA", "GENERAL_VIEW_DSCOR");
        stream(frame("SF-1 AA", sheepCal, 11, 37));
        a.measureButton.performClick(); // the sheep probe measures directly, one layer at line index 0
        assertNull(a.measurePopup);
        m = a.currentRecord.settings;
        // Back fat is 11 mm less the 2 mm offset, as for the loin probe.
        assertEquals(9.0, (m.layerTwo - m.layerOne) * sheepCal, 0.5);
        assertEquals(-100, m.layerThree, 0);
    }

    @Test
    public void job14_depthOffsetStepsAndFeedsNextMeasurement() {
        float cal = streamProbe("SU-1 AA", "GENERAL_VIEW_DSCOR_LOIN");
        stream(frame("SU-1 AA", cal, 11, 37));
        a.settingButton.performClick();
        assertEquals("2.0mm", a.settingValueLabel.getText().toString());
        View minus = a.settingView.findViewById(R.id.bais_lessen), plus = a.settingView.findViewById(R.id.bais_add);
        // Steps are 0.5 mm between 0.0 and 10.0: 25 presses up from 2.0 stop at 10.0, 25 presses
        // down stop at 0.0, and 7 up from 0.0 give 3.5.
        for (int i = 0; i < 25; i++) plus.performClick();
        assertEquals("10.0mm", a.settingValueLabel.getText().toString());
        for (int i = 0; i < 25; i++) minus.performClick();
        assertEquals("0.0mm", a.settingValueLabel.getText().toString());
        for (int i = 0; i < 7; i++) plus.performClick();
        assertEquals("3.5mm", a.settingValueLabel.getText().toString());
        a.settingView.findViewById(R.id.bais_close).performClick();
        assertNull(a.settingPopup);

        measure(R.id.measure_loin);
        LoinMeasure m = a.currentRecord.settings;
        // The next loin measurement starts layerOne at the new 3.5 mm offset, so back fat becomes
        // 11 - 3.5 = 7.5 mm.
        assertEquals(3.5, m.layerOne * m.cal, 0.01);
        assertEquals(11 - 3.5, (m.layerTwo - m.layerOne) * m.cal, 0.5);
    }

    @Test
    public void job8_saveLoinStraightAwayAndPregnancyViaPopup() {
        float cal = streamProbe("SU-1 AA", "GENERAL_VIEW_DSCOR_LOIN");
        stream(frame("SU-1 AA", cal, 11, 37));
        measure(R.id.measure_loin);
        a.saveDbButton.performClick();
        // Without a patient ID nothing is saved and a toast says why.
        assertEquals(a.getString(R.string.save_no_id), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows(a.databaseHelper));

        patient("P1");
        a.saveDbButton.performClick();
        idle();
        // The first saved row gets _realid 0, and the loin record keeps notReset.
        assertEquals(List.of("0:P1"), rows(a.databaseHelper));
        assertTrue(a.databaseHelper.loadPatients().get(0).settings.notReset);
        assertEquals(1, a.measureDataList.getAdapter().getCount());
        a.measureResultPopup.dismiss();

        // Frames of the SS-1 probe turn the save into the pregnancy popup.
        stream(frame("SS-1 2A-0001", 1), frame("SS-1 2A-0001", 1));
        patient("S1");
        a.saveDbButton.performClick();
        assertTrue(a.pregnancyPopup.isShowing());
        a.pregnancyCheckView.findViewById(R.id.pregcheck_pregnancy).performClick();
        a.annotationEdit.setText("twins");
        a.pregnancyCheckView.findViewById(R.id.pregcheck_sure).performClick();
        idle();
        assertEquals(List.of("0:P1", "1:S1"), rows(a.databaseHelper));
        GalleryItem saved = a.databaseHelper.loadPatients().get(0);
        // The pregnancy choice is stored as 6; job9 shows 7 as No.
        assertEquals(6, saved.patient.pregnancy);
        assertEquals("twins", saved.patient.remark);
        assertEquals(2, a.measureDataList.getAdapter().getCount());
    }

    @Test
    public void job9_resultsListOpensEditsDeletesAndClears() {
        save(record("SU-1 AA", "P1", -1, "lean", loin()));
        save(record("SS-1 2A-0001", "S1", 7, "twins", null));
        save(record("SU-1 AA", "P2", -1, "", loin()));
        assertTrue(a.measureDataButton.isEnabled());
        a.measureDataButton.performClick();
        ItemAdapter list = a.measureAdapter;
        assertEquals(3, list.getCount());
        // The list is newest first: P2 at 0, S1 at 1, P1 at 2.
        View row = list.getView(2, null, a.measureDataList);
        assertEquals("ID:P1|Back fat : 10.0mm|Loin depth : 28.0mm|Loin area : 4.0cm²",
                texts(row, R.id.loin_id, R.id.loin_backfact, R.id.loin_loindepth, R.id.loin_loinarea));
        View preg = list.getView(1, null, a.measureDataList);
        assertEquals("Pregnancy:No|Note:twins", texts(preg, R.id.pregstate_pregstate, R.id.pregstate_annote));

        preg.findViewById(R.id.pregstate_edit).performClick(); // re-saved through its popup, with a new note
        idle();
        a.saveDbButton.performClick();
        a.annotationEdit.setText("open; recheck 21 d");
        a.pregnancyCheckView.findViewById(R.id.pregcheck_sure).performClick();
        // Re-saving an existing record asks for confirmation; the remark at index 1 is then
        // replaced in place.
        confirm();
        assertEquals("open; recheck 21 d", a.databaseHelper.loadPatients().get(1).patient.remark);

        row.findViewById(R.id.loin_edit).performClick(); // a loin row from the pregnancy screen
        idle();
        // Editing a loin row switches probeType to 12 and shows that record and its LoinMeasure in
        // the loin view.
        assertEquals(12, a.probeType);
        assertSame(list.items.get(2), MainActivity.displayedRecord);
        assertSame(list.items.get(2).settings, LandscapePanel.getInstance().loinView.loinInfo);
        assertEquals("ID: P1", a.patientIdLabel.getText().toString());

        patient("P1b");
        a.saveDbButton.performClick();
        confirm();
        // Renaming the shown record to P1b rewrites row 0 in place and keeps the other rows.
        assertEquals(List.of("0:P1b", "1:S1", "2:P2"), rows(a.databaseHelper));
        assertEquals("lean", a.databaseHelper.loadPatients().get(2).patient.remark); // its own note, not the popup's

        preg = a.measureAdapter.getView(1, null, a.measureDataList);
        // A 100 px swipe to the left reveals the row's clear button.
        drag(preg, 300, 20, 200, 20);
        assertEquals(View.VISIBLE, preg.findViewById(R.id.pregstate_clear).getVisibility());
        preg.findViewById(R.id.pregstate_clear).performClick();
        // Deleting S1 renumbers _realid: P2 goes from 2 to 1.
        assertEquals(List.of("0:P1b", "1:P2"), rows(a.databaseHelper));
        assertEquals(2, a.measureAdapter.getCount());

        a.measureResultView.findViewById(R.id.measure_result_clear).performClick();
        // Clearing the whole list takes effect only after the dialog's confirmation.
        confirm();
        assertEquals(List.of(), rows(a.databaseHelper));
        assertEquals(0, a.measureAdapter.getCount());
    }

    @Test
    public void job10_exportCsvUnderSmartVusThenFileBrowser() throws Exception {
        save(record("SU-1 AA", "P1", -1, "", loin()));
        save(record("SS-1 2A-0001", "S1", 7, "twins", null));
        String csv = exportCsv("herd", "herd_<date>.csv");
        // English CSV: a UTF-8 BOM, semicolons and CRLF line ends; rows follow the newest-first
        // list, so S1 comes before P1.
        assertEquals("\uFEFFID;Breed;Pregnancy;Date;Note\r\n"
                + "S1;Duroc;Not pregnant;" + today() + ";twins\r\n"
                + "P1;;10.0mm;28.0mm;--;--;;" + today() + ";--\r\n", csv); // UTF-8 with BOM
    }

    @Test
    @Config(qualifiers = "zh-large-land")
    public void csvInChineseUsesCommasAndFillsEmptyFields() throws Exception {
        LoinMeasure backFat = loin();
        backFat.layerThree = -100;
        save(record("SU-1 AA", "P3", -1, "", backFat));
        GalleryItem other = record("SS-1 2A-0001", "S2", 8, "", null);
        other.patient.breed = "";
        save(other);
        String csv = exportCsv("", "<date>.csv");
        // In Chinese, commas separate the fields, an empty breed is written as --, an empty note
        // stays empty, and layerThree -100 leaves the depth field empty.
        assertEquals("\uFEFFID,Breed,Pregnancy,Date,Note\r\n"
                + "S2,--," + a.databaseHelper.pregnancyLabel(8) + "," + today() + ",\r\n"
                + "P3,,10.0mm,,--,--,," + today() + ",--\r\n", csv);
    }
}
