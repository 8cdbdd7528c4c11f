package app.measure.loin;

import static app.measure.loin.MeasureJobsTest.frame;
import static app.measure.loin.MeasureJobsTest.record;
import static app.measure.loin.MeasureJobsTest.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Path;

import app.imaging.ColorMapper;
import app.imaging.PrefsStore;
import app.imaging.ScanFrame;

import com.dravevik.v1.USLoinView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The rules jobs 6 and 9 rest on: layer search windows, contour area, _realid renumbering. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    @Before
    public void setUp() {
        // Drops the singleton left by an earlier test, so the next line binds the store to this
        // test's application.
        PrefsStore.instance = null;
        PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        ColorMapper.instances.clear(); // no viewer: 0.2 mm per pixel
    }

    /**
     * Builds a frame at 0.2 mm per pixel with echoes at the given depths in mm. The line index is
     * set because the sheep probe reads it.
     */
    static LoinMeasure measure(String ssid, int lineIndex, int mode, float... mm) {
        ScanFrame f = frame(ssid, 0.2f, mm);
        f.lineIndex = lineIndex;
        return new LoinMeasure(f, mode);
    }

    @Test
    public void layerSearchWindows() {
        // back fat: strongest echo 5..25 mm below the 2 mm line (35..135 px); loin: 20..60 mm below it
        LoinMeasure m = measure("SU-1 AA", 0, 4, 12, 28, 40);
        // The 2 mm line is 2 / 0.2 = 10 px. Echoes convert the same way: 12 mm is 60 px and 40 mm
        // is 200 px.
        assertEquals(10, m.layerOne, 0.01);
        assertEquals(60, m.layerTwo, 2);
        assertEquals(200, m.layerThree, 2);
        m = measure("SU-1 AA", 0, 4, 4, 40); // nothing in the back-fat window: its midpoint
        // The 4 mm echo (20 px) lies above the 35 px window start, so the back-fat layer falls
        // back to the midpoint: (35 + 135) / 2 = 85.
        assertEquals(85, m.layerTwo, 1);
        assertEquals(200, m.layerThree, 2);
        m = measure("SU-1 AA", 0, 4, 12); // nothing in the loin window: its midpoint
        // This window runs from layerTwo + 100 px to 255 px. With layerTwo near 60, its midpoint
        // is about 207.
        assertEquals((m.layerTwo + 100 + 255) / 2, m.layerThree, 1);
        // -100 marks a layer that is not taken. Mode 3 drops the third layer; mode 5 drops both
        // the second and the third.
        assertEquals(-100, measure("SU-1 AA", 0, 3, 12, 40).layerThree, 0);
        m = measure("SU-1 AA", 0, 5, 12, 40);
        assertEquals(-100, m.layerTwo, 0);
        assertEquals(-100, m.layerThree, 0);
        // the sheep probe takes one or two layers from the frame's line index, not the mode
        assertEquals(-100, measure("SF-1 AA", 0, 4, 12, 40).layerThree, 0);
        assertEquals(200, measure("SF-1 AA", 1, 3, 12, 40).layerThree, 2);
    }

    @Test
    public void areaFromContourCountsTenPixelCellsInTheView() {
        LandscapePanel p = new LandscapePanel();
        p.loinView = new USLoinView(RuntimeEnvironment.getApplication());
        // The view needs a size, since cells outside its 480 x 384 bounds are not counted. The
        // square at 400, 300 keeps 80 x 84 px, which is 2.56 cm² shown as 2.6.
        p.loinView.layout(0, 0, 480, 384);
        assertEquals("16.0cm²", LandscapePanel.computeAreaText(p, square(100, 100, 200))); // 400 cells of 0.04 cm²
        assertEquals("2.6cm²", LandscapePanel.computeAreaText(p, square(400, 300, 200))); // 8 x 8 cells inside the view
        // An empty contour gives the bare "0", not a formatted area; no contour at all gives null.
        assertEquals("0", LandscapePanel.computeAreaText(p, square(100, 100, 0)));
        assertNull(LandscapePanel.computeAreaText(p, null));
    }

    static Path square(float x, float y, float side) {
        Path path = new Path();
        path.addRect(x, y, x + side, y + side, Path.Direction.CW);
        return path;
    }

    @Test
    public void deleteRenumbersRealIdsAndTheNextSaveTakesTheCount() {
        PatientDatabase db = new PatientDatabase(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"A", "B", "C", "D"}) {
            // Reload before each save, because the save takes its _realid from the count the load
            // leaves.
            db.loadPatients();
            db.savePatient(record("SS-1 2A-0001", id, 6, "", null));
        }
        db.loadPatients();
        db.deleteAt(2); // the list is newest first: D C B A
        assertEquals(asList("0:A", "1:C", "2:D"), rows(db));
        // Newest first is now D C A, so index 2 is A; C and D close up to 0 and 1.
        db.deleteAt(2);
        assertEquals(asList("0:C", "1:D"), rows(db));
        // Index 0 is the newest row, D.
        db.deleteAt(0);
        assertEquals(asList("0:C"), rows(db));
        // There is no reload here: the delete already left the count at 1, so E gets _realid 1.
        db.savePatient(record("SS-1 2A-0001", "E", 6, "", null));
        assertEquals(asList("0:C", "1:E"), rows(db));
        // a row that no longer reads is still counted, so deleting the one row shown takes E
        db.getWritableDatabase().execSQL("update test set _patient = ? where _realid = 0", new Object[]{new byte[]{1}});
        db.loadPatients();
        db.deleteAt(0);
        assertEquals(0, db.loadPatients().size());
        assertEquals(1, db.count);
    }
}
