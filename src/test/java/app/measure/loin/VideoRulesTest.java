package app.measure.loin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The rules save-video rests on: the file name and the two YUV 4:2:0 layouts the encoder takes. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, GREY = 0xFF808080;

    private static VideoRecorder.EncodeTask task(PatientRecord info) {
        VideoRecorder recorder = new VideoRecorder();
        recorder.info = info;
        // EncodeTask is an inner class: it belongs to the recorder whose info names the output
        // file.
        VideoRecorder.EncodeTask task = recorder.new EncodeTask();
        // never executed: nothing asks the UI thread for a frame, the test fills the slot itself
        task.cancel(false);
        task.bitmapSlot = task.new BitmapSlot();
        return task;
    }

    @Test
    public void videoOfAPatientWithNoBreedIsNamedIdTime() {
        PatientRecord patient = new PatientRecord();
        patient.patientId = "P-17";
        patient.breed = "";
        VideoRecorder.EncodeTask task = task(patient);
        // onPreExecute names the output file. With an empty breed, the name is the id, an
        // underscore and a 14-digit time.
        task.onPreExecute();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "SmartVUS"), task.outputFile.getParentFile());
        assertTrue(task.outputFile.getName(), task.outputFile.getName().matches("P-17_\\d{14}\\.mp4"));
    }

    /** A 4 x 2 frame, row 0: red grey blue grey, row 1: green grey grey grey, as unsigned YUV bytes. */
    private static int[] convert(int colorFormat) {
        VideoRecorder.EncodeTask task = task(null);
        task.width = 4;
        task.height = 2;
        task.bitmapSlot.bitmap = Bitmap.createBitmap(
                new int[]{RED, GREY, BLUE, GREY, GREEN, GREY, GREY, GREY}, 4, 2, Bitmap.Config.ARGB_8888);
        // 8 Y bytes, plus one U and one V for each of the two 2 x 2 blocks: 4 * 2 * 3 / 2 = 12.
        byte[] yuv = new byte[4 * 2 * 3 / 2];
        task.fillYuvFrame(0, colorFormat, yuv);
        // Converting takes the bitmap out of the slot.
        assertFalse(task.bitmapSlot.hasBitmap());
        int[] out = new int[yuv.length];
        // Masks with 0xFF so that bytes above 127 read as 128..255 rather than as negatives.
        for (int i = 0; i < yuv.length; i++) out[i] = yuv[i] & 0xFF;
        return out;
    }

    /**
     * Chroma comes from single pixels, not block averages. Semi-planar uses each block's top-left
     * pixel: red gives U90 V240, blue gives U240 V110. Planar takes U from row 0 (red 90, blue
     * 240) and V from row 1 (green 34, grey 128).
     */
    @Test
    public void yuvPlanesFollowSemiPlanarAndPlanarLayouts() {
        // BT.601 studio range: red Y82 U90 V240, blue Y41 U240 V110, green Y144 U54 V34, grey Y126 U128 V128
        // semi-planar: Y plane, then U,V pairs of each 2 x 2 block
        assertArrayEquals(new int[]{82, 126, 41, 126, 144, 126, 126, 126, 90, 240, 240, 110},
                convert(CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        // planar: Y plane, U plane (even rows), V plane (odd rows)
        assertArrayEquals(new int[]{82, 126, 41, 126, 144, 126, 126, 126, 90, 240, 34, 128},
                convert(CodecCapabilities.COLOR_FormatYUV420Planar));
    }
}
