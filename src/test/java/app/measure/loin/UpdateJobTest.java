package app.measure.loin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Job 18: storage permission result 10014 -> update server reply -> dialog -> download -> install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's storage in a static cache: each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("update.url");
    }

    @Test
    public void grantShowsDialogAndUpdateDownloadsTheApkForTheInstaller() throws Exception {
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31 + i / 7);
        }
        UpdateServerStandIn server = new UpdateServerStandIn(0, "1.1", "app-1.1.apk", apk);
        server.start();
        try {
            System.setProperty("update.url", server.updateUrl());
            AlertDialog dialog = check();
            assertNotNull("update dialog", dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = waitFor(() -> shadowOf(activity).getNextStartedActivity());

            ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
            assertTrue("progress shown", bar.getProgress() > 0);
            File saved = new File(Environment.getExternalStorageDirectory(), "download/app-1.1.apk");
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            assertEquals("com.dravevik.v1.fileprovider", install.getData().getAuthority());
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
    public void replyDecidesTheDialog() throws Exception {
        // The server holds no newer version: no dialog.
        UpdateServerStandIn same = new UpdateServerStandIn(0, "1.0", "app-1.0.apk", new byte[10]);
        same.start();
        System.setProperty("update.url", same.updateUrl());
        assertNull(check());
        // The server is down: no dialog, and the app goes on.
        same.stop();
        assertNull(check());
        // A reply with a byte order mark is still read.
        HttpServer raw = raw("\uFEFF{\"operation\":1,\"url\":\"http://127.0.0.1/a.apk\"}");
        AlertDialog dialog = check();
        assertNotNull("dialog for a reply with BOM", dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        raw.stop(0);
        // A reply that is not JSON shows no dialog.
        raw = raw("<html>Not Found</html>");
        assertNull(check());
        raw.stop(0);
    }

    /** Gives the storage permission result 10014; returns the update dialog, or null once the check ends without one. */
    private AlertDialog check() throws Exception {
        ShadowAlertDialog.reset();
        UpdateManager.isDownloading = true; // the check clears it when it shows no dialog
        activity.onRequestPermissionsResult(10014, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || !UpdateManager.isDownloading ? true : null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static HttpServer raw(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
