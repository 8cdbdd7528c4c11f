/*
 * Checks four user tasks reached from MainActivity: editing the patient through PatientActivity,
 * saving a JPEG, encoding buffered frames to MP4 and rotating between three viewer fragments.
 * setUp clears the device manager singleton, gives MainActivity a fresh static patient and builds
 * the activity. feedFrames pushes frames straight into the activity's probe listener, and saved
 * reads back what was written under SmartVUS on external storage. Main-looper work runs only when
 * idle is called, so each step idles after clicking or feeding. tearDown turns monitoring off on
 * the shared device manager.
 */
package com.dravevik.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dravevik.eciv1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import app.imaging.DeviceManager;
import app.imaging.ProbeStandIn;
import app.imaging.ScanFrame;
import app.imaging.WmpProbe;
import app.measure.loin.Landscape270Fragment;
import app.measure.loin.Landscape90Fragment;
import app.measure.loin.PatientRecord;
import app.measure.loin.PortraitFragment;
import app.measure.loin.ViewerBase;

/** Jobs 7, 12, 13 and 15 run from MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientAndMediaJobsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private MainActivity activity;

    @Before
    public void setUp() {
        DeviceManager.instance = null;
        // currentPatient is static, so each test starts from an empty record and not from the last
        // test's edits.
        MainActivity.currentPatient = new PatientRecord();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance(null).setMonitoring(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** n frames as the probe path hands them over: the stand-in's echo frame on an SV-1 probe. */
    private void feedFrames(int n) {
        WmpProbe probe = new WmpProbe("SV-1 2A-0001");
        byte[] echo = new ProbeStandIn(128, 512).frame;
        for (int i = 0; i < n; i++) {
            ScanFrame frame = new ScanFrame();
            frame.timestamp = new Date();
            frame.probe = probe;
            frame.pixelData = echo;
            // Frames are delivered one after another on the test thread, then a single idle runs
            // whatever the listener posted.
            activity.probeListener.onData(frame);
        }
        idle();
    }

    /** The files under SmartVUS whose names match the pattern. */
    private static File[] saved(String pattern) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "SmartVUS").listFiles((d, n) -> n.matches(pattern));
        // listFiles returns null when the folder does not exist yet; that becomes an empty array,
        // so counts read 0.
        return files == null ? new File[0] : files;
    }

    private static void setPatient(String id, String breed) {
        MainActivity.currentPatient.patientId = id;
        MainActivity.currentPatient.breed = breed;
    }

    @Test
    public void job7PatientComesBackEditedAndShowsOnMainScreen() {
        setPatient("A1", "Old");
        click(R.id.button_patient);
        // The patient screen is started for result with request code 10004. Robolectric only
        // records the intent, so the editor is built by hand from it.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10004, sent.requestCode);
        PatientActivity edit = Robolectric.buildActivity(PatientActivity.class, sent.intent).setup().get();
        assertEquals("A1", edit.idField.getText().toString());
        edit.resetButton.performClick();
        assertEquals("", edit.idField.getText().toString());
        // The spaces typed around the values come back trimmed as P-17 and Duroc.
        edit.idField.setText(" P-17 ");
        edit.breedField.setText(" Duroc ");
        edit.iconView.performClick();
        edit.popupContent.findViewById(R.id.bovine).performClick();
        edit.sureButton.performClick();
        ShadowActivity result = shadowOf(edit);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        PatientRecord back = (PatientRecord) result.getResultIntent().getSerializableExtra("PatientSerializable");
        // Picking bovine gives bgResource 4 here, and sheep gives 2 below.
        assertEquals("P-17/Duroc/4", back.patientId + "/" + back.breed + "/" + back.bgResource);
        // Hands the editor's result back to MainActivity, which then shows the new id and breed in
        // its labels.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, result.getResultIntent());
        assertTrue(activity.patientIdLabel.getText().toString().endsWith(" P-17"));
        assertTrue(activity.patientBreedLabel.getText().toString().endsWith(" Duroc"));

        // cancel hands nothing back
        click(R.id.button_patient);
        sent = shadowOf(activity).getNextStartedActivityForResult();
        PatientActivity cancel = Robolectric.buildActivity(PatientActivity.class, sent.intent).setup().get();
        cancel.idField.setText("X");
        cancel.cancelButton.performClick();
        // Cancelling returns no intent, so the typed X never reaches currentPatient.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertNull(shadowOf(cancel).getResultIntent());
        assertEquals("P-17", MainActivity.currentPatient.patientId);

        // started without a patient, it edits a new one
        PatientActivity bare = Robolectric.buildActivity(PatientActivity.class).setup().get();
        // Built with no intent, the editor still returns a record with the typed id and the sheep
        // icon.
        bare.iconView.performClick();
        bare.popupContent.findViewById(R.id.sheep).performClick();
        bare.idField.setText("S1");
        bare.sureButton.performClick();
        back = (PatientRecord) shadowOf(bare).getResultIntent().getSerializableExtra("PatientSerializable");
        assertEquals("S1/2", back.patientId + "/" + back.bgResource);
    }

    @Test
    public void job12SaveImageNeedsIdWaitsForPermissionThenWritesJpeg() throws Exception {
        feedFrames(3);
        click(R.id.button_save_image);
        // With no patient id, nothing is written and only the save_no_id toast shows.
        assertEquals(activity.getString(R.string.save_no_id), ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved(".*").length);

        setPatient("P-17", "Duroc");
        click(R.id.button_save_image);
        // With an id, the save first asks for write permission with request code 10005 and writes
        // nothing yet.
        assertEquals(10005, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, saved(".*").length);
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // The grant goes through the shadow first so later permission checks see it, then the
        // result is delivered by calling onRequestPermissionsResult directly.
        activity.onRequestPermissionsResult(10005, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File[] files = saved(".*");
        assertEquals(1, files.length);
        // The name joins id, breed and a 14-digit stamp with underscores.
        assertTrue(files[0].getName(), files[0].getName().matches("P-17_Duroc_\\d{14}\\.jpg"));
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The JPEG has the same size as imageArea.
        assertEquals(activity.imageArea.getWidth() + "x" + activity.imageArea.getHeight(), jpeg.getWidth() + "x" + jpeg.getHeight());
        assertEquals(activity.getString(R.string.image_complete), ShadowToast.getTextOfLatestToast());

        // an empty breed is left out of the name
        setPatient("P-18", "");
        // Permission is already granted, so this click writes the file at once.
        click(R.id.button_save_image);
        assertEquals(1, saved("P-18_\\d{14}\\.jpg").length);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void job13SaveVideoEncodesBufferedFramesIntoMp4() throws Exception {
        feedFrames(4);
        // Rounds each side to the nearest multiple of 16, with ties going up: 1020 becomes 1024
        // and 1000 becomes 1008. frameBytes is the YUV 4:2:0 size, e.g. 1024 x 768 gives
        // 1,179,648.
        int width = (activity.imageArea.getWidth() + 8) / 16 * 16;
        int height = (activity.imageArea.getHeight() + 8) / 16 * 16;
        int frameBytes = width * height * 3 / 2;
        // the host's AVC encoder: semi-planar input, each frame passed through as its sample
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, height)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // The shadow codec copies each input buffer to its output, so every encoded sample is
        // exactly one frame's bytes.
        ShadowMediaCodec.addEncoder("host.avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        // Granted before the click, so the save starts without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        setPatient("P-17", "Duroc");

        click(R.id.button_save_video);
        // Recording starts at once, and the preview image shows while it runs.
        assertTrue(activity.recordingVideo);
        assertEquals(View.VISIBLE, activity.videoPreviewImage.getVisibility());
        // Waits up to 60 s for recording to finish, idling between checks so posted work can run.
        for (long end = System.currentTimeMillis() + 60000; activity.recordingVideo && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(activity.recordingVideo);
        File[] files = saved(".*");
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("P-17_Duroc_\\d{14}\\.mp4"));
        // Four fed frames at one pass-through sample each give a file of exactly four frames'
        // bytes.
        assertEquals(4L * frameBytes, files[0].length());
        assertEquals(View.GONE, activity.videoPreviewImage.getVisibility());
        assertEquals(activity.getString(R.string.video_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job15RotateCyclesThreeFragmentsEachShowingCurrentFrame() {
        feedFrames(3);
        // Three rotate clicks step through these orientations and fragments in this order.
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
        Class<?>[] fragments = {Landscape90Fragment.class, Landscape270Fragment.class, PortraitFragment.class};
        for (int i = 0; i < 3; i++) {
            click(R.id.button_rotate);
            assertEquals(orientations[i], activity.getRequestedOrientation());
            android.app.Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_layout);
            assertTrue(fragments[i].isInstance(shown));
            // The same imageArea view is moved into each new fragment's layout, and the viewer's
            // root stays inside it.
            assertTrue(activity.imageArea.getParent() != null && shown.getView().findViewById(R.id.image_area) == activity.imageArea);
            assertTrue(ViewerBase.current.root.getParent() == activity.imageArea);
            assertNotNull(ViewerBase.current.imageView.bitmap);
            // The three frames fed before rotating still show: a bitmap is present and the count
            // reads 3/3.
            assertEquals("3/3", ViewerBase.current.countLabel.getText().toString());
        }
    }
}
