/*
 * Drives FileActivity under Robolectric over a real folder tree, rebuilt under external storage
 * before each test: a SmartVUS root holding a file, an empty folder and a dated folder with two
 * CSV files. Tests walk from the folder list to a folder's CSV files and into one file's table.
 * From there they share, delete by swipe, and go back. Rows are found by their visible text after
 * forcing a fixed 720 x 1280 layout. Gestures are raw MotionEvents dispatched to the row views.
 * Back runs the real Activity.onBackPressed through a reflector, so the screen's own back handling
 * is what gets tested. One test checks CsvFileFilter on its own.
 */
package com.dravevik.v1.fileutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.CsvFileFilter;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    private Application app;
    /**
     * root is the SmartVUS folder under external storage; empty and day are its two folders.
     */
    private File root;
    private File empty;
    private File day;

    @Before
    public void makeFiles() throws Exception {
        // FileProvider keeps the roots of the first test's storage in a static cache: each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The map is cleared in place rather than replaced, so FileProvider keeps using the same
        // static instance.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the screen can list and delete under external storage without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = new File(Environment.getExternalStorageDirectory(), "SmartVUS");
        empty = new File(root, "empty");
        day = new File(root, "2024-05-01");
        empty.mkdirs();
        day.mkdirs();
        // A plain file at the root; the folder list in the first test shows only the two folders,
        // so this file is not listed there.
        write(new File(root, "image.jpg"), "jpg");
        // The header uses commas and the record uses semicolons, so the separator is chosen per
        // line; both still yield five fields in the table.
        write(new File(day, "a.csv"), "ID,Breed,Pregnancy,Date,Note\r\n7;Duroc;Pregnant;2024-05-01;--\r\n");
        // Exists to be swiped and deleted from the file list.
        write(new File(day, "b.csv"), "8,Landrace\r\n");
    }

    @Test
    public void browseFoldersFilesRowsThenShareDeleteAndGoBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The export's end and the open-CSV button both open the browser through this.
        main.openFileActivity();
        // Only the intent is checked here; the browser is then built from it, so it gets the same
        // extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), open.getComponent().getClassName());
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, open).setup().get();
        // Pending main-thread work is run before any rows are read.
        idle();
        assertEquals(app.getString(R.string.file_browser), activity.titleText.getText().toString());
        assertEquals(Arrays.asList("2024-05-01", "empty"), names(activity, R.id.file_lv, R.id.file_name));

        tap(row(activity, R.id.file_lv, "2024-05-01", R.id.file_name));
        assertEquals("2024-05-01", activity.titleText.getText().toString());
        assertEquals(Arrays.asList("a.csv", "b.csv"), names(activity, R.id.excel_lv, R.id.excel_name));
        // The CSV action is hidden in the folder and file lists and shown only while a table is
        // open.
        assertEquals(View.INVISIBLE, activity.csvActionView.getVisibility());

        tap(row(activity, R.id.excel_lv, "a.csv", R.id.excel_name));
        assertEquals("a.csv", activity.titleText.getText().toString());
        assertEquals(View.VISIBLE, activity.csvActionView.getVisibility());
        ListView table = activity.findViewById(R.id.csv_data_lv);
        // Each table item is the field list of one line, and the header line stays as row 0.
        assertEquals(Arrays.asList("ID", "Breed", "Pregnancy", "Date", "Note"), table.getItemAtPosition(0));
        assertEquals(Arrays.asList("7", "Duroc", "Pregnant", "2024-05-01", "--"), table.getItemAtPosition(1));

        activity.csvActionView.performClick();
        // The share is wrapped in a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT;
        // its stream is a content URI under the app's FileProvider authority, not a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dravevik.v1.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/SmartVUS/2024-05-01/a.csv"));

        // Back from a table returns to the same folder's file list and hides the action again.
        back(activity);
        assertEquals("2024-05-01", activity.titleText.getText().toString());
        assertEquals(View.INVISIBLE, activity.csvActionView.getVisibility());
        View b = row(activity, R.id.excel_lv, "b.csv", R.id.excel_name);
        // The swipe reveals the row's delete button; clicking it removes the file from disk and
        // from the list.
        swipeLeft(b, R.id.excel_btn_delete).performClick();
        idle();
        assertFalse(new File(day, "b.csv").exists());
        assertEquals(Arrays.asList("a.csv"), names(activity, R.id.excel_lv, R.id.excel_name));

        back(activity);
        assertEquals(app.getString(R.string.file_browser), activity.titleText.getText().toString());
        tap(row(activity, R.id.file_lv, "empty", R.id.file_name));
        assertEquals("empty", activity.titleText.getText().toString());
        assertEquals(Arrays.asList(), names(activity, R.id.excel_lv, R.id.excel_name));
        back(activity);
        // The folder still holds a.csv, yet deleting it removes the folder itself, contents
        // included.
        swipeLeft(row(activity, R.id.file_lv, "2024-05-01", R.id.file_name), R.id.file_btn_delete).performClick();
        idle();
        assertFalse(day.exists());
        assertEquals(Arrays.asList("empty"), names(activity, R.id.file_lv, R.id.file_name));

        // Nothing left to pop: the back button hands back to the system, which closes the screen.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        activity.findViewById(R.id.file_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void csvFilterTakesCsvFilesAndNonEmptyFolders() throws Exception {
        // sub starts out empty.
        File sub = new File(day, "sub");
        sub.mkdirs();
        // The upper-case extension is accepted below, so the match ignores case.
        write(new File(day, "C.CSV"), "1");
        write(new File(day, "notes.txt"), "1");
        CsvFileFilter csv = new CsvFileFilter();
        assertTrue(csv.accept(new File(day, "a.csv")));
        assertTrue(csv.accept(new File(day, "C.CSV")));
        assertFalse(csv.accept(new File(day, "notes.txt")));
        // The empty folder is rejected; the same folder is accepted once it holds a .csv file.
        assertFalse(csv.accept(sub));
        // A path that does not exist is rejected even with a .csv name.
        assertFalse(csv.accept(new File(day, "gone.csv")));
        write(new File(sub, "c.csv"), "1");
        assertTrue(csv.accept(sub));
    }

    @Test
    public void linesSplitOnCommaElseSemicolonAndLongLinesShowTheirFirstFiveFields() throws Exception {
        File mixed = new File(day, "mixed.csv");
        // The last line is a loin record as the export writes it in a Chinese locale: nine fields.
        write(mixed, "1;Duroc,Yorkshire;x\r\nplain\r\n2;;Negative;2024-05-02;ok\r\nA7,,10.0mm,5.0mm,12.3,--,,2024-05-02,--\r\n");
        // Built with no intent, FileActivity still opens at the SmartVUS root.
        ActivityController<FileActivity> controller = Robolectric.buildActivity(FileActivity.class).setup();
        FileActivity activity = controller.get();
        idle();
        tap(row(activity, R.id.file_lv, "2024-05-01", R.id.file_name));
        tap(row(activity, R.id.excel_lv, "mixed.csv", R.id.excel_name));
        ListView table = activity.findViewById(R.id.csv_data_lv);
        // A comma anywhere wins: "1;Duroc,Yorkshire;x" splits only on its comma into two fields,
        // and the semicolons stay inside them.
        assertEquals(Arrays.asList("1;Duroc", "Yorkshire;x"), table.getItemAtPosition(0));
        // A line with neither separator becomes one field.
        assertEquals(Arrays.asList("plain"), table.getItemAtPosition(1));
        // The semicolon split keeps the empty field between the two adjacent semicolons.
        assertEquals(Arrays.asList("2", "", "Negative", "2024-05-02", "ok"), table.getItemAtPosition(2));
        // In the nine-field loin line, the id cell shows field 1 (A7) and the note cell shows
        // field 5 (12.3), not the last field.
        View loin = table.getAdapter().getView(3, null, table);
        assertEquals("A7", ((TextView) loin.findViewById(R.id.csv_id)).getText().toString());
        assertEquals("12.3", ((TextView) loin.findViewById(R.id.csv_note)).getText().toString());
        // Passing the loin row in as convertView checks that a one-field line clears the note text
        // the reused view still held.
        View plain = table.getAdapter().getView(1, loin, table);
        assertEquals("", ((TextView) plain.findViewById(R.id.csv_note)).getText().toString());

        // Rotation recreates the screen; back then brings the restored list of the same folder.
        activity = controller.recreate().get();
        back(activity);
        assertEquals("2024-05-01", activity.titleText.getText().toString());
    }

    @Test
    public void deleteAfterScrollingRemovesTheFolderOfTheRowSwiped() throws Exception {
        // Thirty extra folders (d10 to d39) bring the total to 32, so the list is long enough to
        // scroll.
        for (int i = 10; i < 40; i++) {
            new File(root, "d" + i).mkdirs();
        }
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.file_lv);
        // After scrolling, a visible child's index no longer equals its adapter position, so the
        // check uses the name read from the swiped row itself.
        list.setSelection(list.getCount() - 1);
        View last = list(activity, R.id.file_lv).getChildAt(list.getChildCount() - 1);
        String name = ((TextView) last.findViewById(R.id.file_name)).getText().toString();
        swipeLeft(last, R.id.file_btn_delete).performClick();
        assertFalse(name, new File(root, name).exists());
    }

    /**
     * The text is written as UTF-8, and try-with-resources closes the stream.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(FileActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Robolectric does no layout by itself. Measuring and laying out at exactly 720 x 1280
        // creates the child rows, and only the rows that fit become children. This runs on every
        // call, so changes to the list since the last layout show up.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private static List<String> names(FileActivity activity, int listId, int nameId) {
        ListView list = list(activity, listId);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString();
        }
        // Sorted, so the checks do not depend on the order the screen lists entries in.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Matches a row by its name text rather than its position, and throws an AssertionError naming
     * the row when no visible row has that name.
     */
    private static View row(FileActivity activity, int listId, String name, int nameId) {
        ListView list = list(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void touch(View row, int action, float x) {
        // Down time and event time are both 0, y is fixed at 10, and there is no meta state; only
        // the action and x vary.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * Down and up at the same x (300) with no move between them; idle then runs whatever the click
     * posted.
     */
    private static void tap(View row) {
        touch(row, MotionEvent.ACTION_DOWN, 300);
        touch(row, MotionEvent.ACTION_UP, 300);
        idle();
    }

    /**
     * Moves 200 px to the left, from x 300 to 100, before lifting; the delete button must be
     * visible afterwards, or the assertion fails before the button is returned.
     */
    private static View swipeLeft(View row, int deleteId) {
        touch(row, MotionEvent.ACTION_DOWN, 300);
        touch(row, MotionEvent.ACTION_MOVE, 100);
        touch(row, MotionEvent.ACTION_UP, 100);
        View delete = row.findViewById(deleteId);
        assertEquals(View.VISIBLE, delete.getVisibility());
        return delete;
    }

    /** The real Activity.onBackPressed (the back key and file_back reach it); Robolectric's shadow of it only finishes. */
    @ForType(Activity.class)
    interface RealBack {
        @Direct
        void onBackPressed();
    }

    private static void back(FileActivity activity) {
        reflector(RealBack.class, activity).onBackPressed();
        idle();
    }
}
