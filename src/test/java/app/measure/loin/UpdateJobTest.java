/*
 * Drives the app's update path end to end against local HTTP servers: storage permission at start,
 * the update check, its dialog, the download and the install intent. Each test points the system
 * property "update.url" at a server it starts, and tearDown clears it. check() arms
 * UpdateManager.isDownloading, runs an action that starts the check, then polls the main looper
 * until an update dialog appears or the flag drops. answer() plays the host's permission screen by
 * feeding results back to the activity.
 */
package app.measure.loin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ProgressBar;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Job 18: the storage request at the app's start (10014) -> update server reply -> dialog -> download -> install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The order matters: the first request at start is compared to this array element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's storage in a static cache: each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The download lands under the external storage directory, read back at the end of the
        // first test, so storage is reported mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Each test binds its server to a fresh port, so a URL left behind would point the next
        // test at a closed port.
        System.clearProperty("update.url");
    }

    @Test
    public void startWithStorageAccessShowsDialogAndUpdateDownloadsTheApkForTheInstaller() throws Exception {
        // A varying pattern, so a short, shifted or reordered copy fails the byte comparison; for
        // example i = 7 gives 217 + 1 = 218, stored as the byte -38.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31 + i / 7);
        }
        // Offers 1.1, while a server offering 1.0 shows no dialog in replyDecidesTheDialog, so 1.1
        // is taken as newer than the installed app.
        UpdateServerStandIn server = new UpdateServerStandIn(0, "1.1", "app-1.1.apk", apk);
        server.start();
        try {
            System.setProperty("update.url", server.updateUrl());
            // Granted before the activity is built, so the start goes straight to the update check
            // with no 10014 request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            // The check starts while the activity is set up, so the setup itself is the action
            // check() waits on.
            AlertDialog dialog = check(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get());
            assertNotNull("update dialog", dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // getNextStartedActivity stays null until the download ends and the install intent is
            // sent; waitFor polls until then.
            Intent install = waitFor(() -> shadowOf(activity).getNextStartedActivity());

            // After the positive click the latest dialog is the one holding the download progress
            // bar.
            ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
            assertTrue("progress shown", bar.getProgress() > 0);
            File saved = new File(Environment.getExternalStorageDirectory(), "download/app-1.1.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The FileProvider resolves the URI to the saved file.
            try (Cursor c = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("app-1.1.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void startWithoutAccessAsksUntilGrantedThenChecks() throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(0, "1.1", "app-1.1.apk", new byte[10]);
        server.start();
        try {
            System.setProperty("update.url", server.updateUrl());
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Nothing was granted, so the start asks for both storage permissions under 10014.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(10014, asked.requestCode);
            assertArrayEquals(STORAGE, asked.requestedPermissions);
            // The user refuses (not for good): the app says why and, on OK, asks for write access again.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            answer(PackageManager.PERMISSION_DENIED);
            shadowOf(Looper.getMainLooper()).idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
            assertEquals(10014, again.requestCode);
            // The repeated request names write access alone.
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, again.requestedPermissions);
            // Then grants it: the update check runs.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertNotNull("update dialog", check(() -> answer(PackageManager.PERMISSION_GRANTED)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void replyDecidesTheDialog() throws Exception {
        // The server holds no newer version: no dialog at the start.
        UpdateServerStandIn same = new UpdateServerStandIn(0, "1.0", "app-1.0.apk", new byte[10]);
        same.start();
        System.setProperty("update.url", same.updateUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertNull(check(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The server is down: no dialog, and the app goes on.
        same.stop();
        assertNull(check());
        // A reply with a byte order mark is still read.
        HttpServer raw = raw("\uFEFF{\"operation\":1,\"url\":\"http://127.0.0.1/a.apk\"}");
        AlertDialog dialog = check();
        assertNotNull("dialog for a reply with BOM", dialog);
        // Declining closes the dialog before its server stops.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        raw.stop(0);
        // A reply that is not JSON shows no dialog.
        raw = raw("<html>Not Found</html>");
        assertNull(check());
        raw.stop(0);
    }

    /** Refused for good, at the start and for the file browser: the app stops asking. */
    @Test
    public void refusedForGoodTheAppStopsAsking() throws Exception {
        // No permissions are granted here, so the start opens a permission request.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(PackageManager.PERMISSION_DENIED);
        // No rationale flag is set, so after a refusal no further request screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.openFileActivity();
        // The file browser asks under its own request code, 10017.
        assertEquals(10017, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A reply cut off mid-body ends the check without a dialog. */
    @Test
    public void aReplyCutOffEndsTheCheck() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Port 0 takes any free loopback port; closing the socket at the end of the try makes
        // accept throw, which stops the loop.
        try (ServerSocket cut = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (!cut.isClosed()) {
                    try (Socket s = cut.accept()) {
                        // Reads the request once, then sends a chunk header announcing 0x40 = 64
                        // bytes but only 6 bytes of body; closing the socket cuts the reply short.
                        s.getInputStream().read(new byte[4096]);
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"oper".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException ignored) {
                    }
                }
            }).start();
            System.setProperty("update.url", "http://127.0.0.1:" + cut.getLocalPort() + "/");
            assertNull(check(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get()));
        }
    }

    /** The host's permission screen answers the app's open request, for each permission asked. */
    private void answer(int result) {
        // Robolectric shows the permission request as an activity started for a result; its intent
        // is what the reply is matched to.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Every permission asked gets the same answer, one result per name.
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the update check; returns the update dialog, or null once the check ends without one. */
    private AlertDialog check() throws Exception {
        return check(() -> activity.checkUpdate());
    }

    private AlertDialog check(Runnable start) throws Exception {
        // Clears earlier dialogs, so a dialog from a previous check is not taken as this one's.
        ShadowAlertDialog.reset();
        UpdateManager.isDownloading = true; // the check clears it when it shows no dialog
        start.run();
        // Returning null keeps waitFor polling; true ends the wait once a dialog shows or the
        // check has ended without one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || !UpdateManager.isDownloading ? true : null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static HttpServer raw(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // UTF-8 turns the BOM U+FEFF into the three bytes EF BB BF ahead of the JSON.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends no chunking, and the exchange is closed right after the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        // The download and the check run off the main thread, so results are polled for up to 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs callbacks that background work posted to the main looper before reading the
            // value.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
            // Gives background threads time before the next poll.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
