package org.zalnono.avsv4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, started afresh for each test on the
 * port that the "avsv4.host" setting names. The device's ANDROID_ID is "device1".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String DEVICE = "device1";
    protected static final String EMAIL = "user@example.com";

    protected Application app;
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (System.getProperty("avsv4.host") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("avsv4.host", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            }
        }
        backend = new Backend(URI.create(System.getProperty("avsv4.host")).getPort());
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopBackend() {
        backend.stop();
        // the receivers of earlier tests' activities stay registered on the library's singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Puts this device on the stand-in in the given access_state, with PIN 1234. */
    protected Map<String, String> device(String state) {
        Map<String, String> device = new HashMap<>();
        device.put("email", EMAIL);
        device.put("pin", "1234");
        device.put("state", state);
        backend.devices.put(DEVICE, device);
        return device;
    }

    /** Runs the main thread until the condition holds, as the replies of the stand-in come in. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    protected Intent nextStarted() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the launcher activity, as the launcher does, and returns the screen it opens. */
    protected Intent startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        return nextStarted();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the alert that shows now, which is then closed. */
    protected static String alert() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(View view) throws Exception {
        assertTrue(view.performClick());
        waitFor(() -> true);
    }
}
