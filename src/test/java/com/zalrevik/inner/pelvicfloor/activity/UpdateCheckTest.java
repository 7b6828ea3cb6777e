/*
 * Runs the home screen's version check against a StandInServer on a local port, found through the
 * static NetConfig.URL, which each test points at the server before HomeActivity is built.
 * startHome writes a 4096-byte temp file as the apk and starts the server advertising the given
 * version number. Depending on the number, the home screen shows UpdateTipDialog or nothing. Tests
 * advance the main looper in 20 ms steps, sleeping in between so network and download threads can
 * progress, until the expected dialog, text or started activity appears. tearDown restores the URL
 * and stops any server, so later tests in the same JVM do not reach it.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zalrevik.inner.pelvicfloor.NetUtils.NetConfig;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.dialog.FileDownloaderDialog;
import com.zalrevik.inner.pelvicfloor.dialog.UpdateTipDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** The home screen's update check, download and install against the stand-in server (stubs/standin). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Read when the test instance is created, before any test changes the static URL, so tearDown
     * can put it back.
     */
    private final String defaultUrl = NetConfig.URL;
    private StandInServer server;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        NetConfig.URL = defaultUrl;
        // server is null when no server was started or a test already stopped it and cleared the
        // field.
        if (server != null) server.stop();
    }

    /** Starts the server offering versionNumber (the app's own versionCode is 1), then the home screen. */
    private HomeActivity startHome(String versionNumber) throws Exception {
        File apk = File.createTempFile("PelvicFloorPad", ".apk");
        Files.write(apk.toPath(), new byte[4096]);
        Map<String, String> options = new HashMap<>();
        // Port 0 lets the system pick a free port, which getPort then reports.
        options.put("port", "0");
        options.put("version-number", versionNumber);
        // The version name is "1." plus the number, so "2" is shown as "1.2" in the tip.
        options.put("version", "1." + versionNumber);
        options.put("apk", apk.getPath());
        server = StandInServer.start(options);
        // Set before the activity is built, because the check starts during setup.
        NetConfig.URL = "http://127.0.0.1:" + server.getPort() + "/";
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Runs the main looper until a dialog shows or the time is up. */
    private static Dialog waitForDialog(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Each round advances the looper clock 20 ms and also sleeps 20 ms of real time for
            // the request thread; the result is null if no dialog showed before the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ShadowDialog.getLatestDialog() != null) break;
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // 2 is above the app's versionCode of 1, so the tip appears.
        HomeActivity home = startHome("2");
        Dialog tip = waitForDialog(10000);
        assertTrue(tip instanceof UpdateTipDialog);
        assertEquals(home.getString(R.string.new_version_upgrade, "1.2"),
                ((TextView) tip.findViewById(R.id.tv_message)).getText().toString());

        // The service must be bound before Confirm, or the download has nowhere to run.
        bindDownloadService(home);
        tip.findViewById(R.id.bt_confirm).performClick();
        Intent install = null;
        // Up to 500 rounds, about 10 s, waiting for the install intent the finished download
        // starts.
        for (int i = 0; i < 500 && install == null; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            install = shadowOf(home).getNextStartedActivity();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileDownloaderDialog);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After launching the installer the app kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Robolectric binds no services by itself: hand FileDownloader its download service. */
    private static void bindDownloadService(HomeActivity home) {
        // setupService creates the service; its onBind binder is then handed out whenever the app
        // binds that component.
        FileDownloadService service = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        shadowOf(home.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
    }

    /**
     * In a sandbox of its own (the other graphics mode): FileDownloader's static state keeps the service
     * that an earlier download in the sandbox bound, and a later task sent there never reports back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void failedDownloadIsShownAndTheDialogCloses() throws Exception {
        HomeActivity home = startHome("2");
        Dialog tip = waitForDialog(10000);
        bindDownloadService(home);
        // Clearing the field as well keeps tearDown from stopping the server twice.
        server.stop(); // the network drops before the download
        server = null;
        tip.findViewById(R.id.bt_confirm).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof FileDownloaderDialog);
        TextView message = download.findViewById(R.id.tv_message);
        // Up to 1500 rounds, about 30 s, for the failure text to replace the progress message.
        for (int i = 0; i < 1500 && !message.getText().toString().equals(home.getString(R.string.update_fail)); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(home.getString(R.string.update_fail), message.getText().toString());
        download.findViewById(R.id.ll_close).performClick();
        assertFalse(download.isShowing());
        // A failed download never starts the installer.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        startHome("1");
        // "1" equals the app's own versionCode, so no dialog appears within 1.5 s.
        assertNull(waitForDialog(1500));
    }

    @Test
    public void failedRequestLeavesHomeUsable() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket only reserves a free port and is closed at the end of the try, so the URL
            // points at a port where nothing listens and the request fails.
            NetConfig.URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(waitForDialog(1500));
        // Tile 2 still starts the management screen after the failed check.
        home.findViewById(R.id.layout_tab2).performClick();
        assertEquals(UserManageActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
