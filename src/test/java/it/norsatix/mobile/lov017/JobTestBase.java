package it.norsatix.mobile.lov017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.dialog.GenericMessageDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.Phone;
import stubs.RecordingWebView;
import stubs.StandInDevice;
import stubs.StandInUsbManager;

/**
 * The phone of the job tests, kept on this machine: the stand-in device as the CX02 bridge on
 * 127.0.0.1, Wi-Fi on an SSID with CX02, DhcpInfo 127.0.0.1, no active network, permissions granted,
 * the stand-in drivers installed and the app password set (the first run is the start test's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, StandInUsbManager.class})
public abstract class JobTestBase {
    protected static final String PASSWORD = "1234";

    protected Application app;
    protected StandInDevice device;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void preparePhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingWebView.clear();
        device = new StandInDevice(new File(Phone.STUBS, "device/device.txt"));
        Phone.prepare(app, device.startRtuTcp("127.0.0.1"), "CX02-STAND-IN");
        Phone.setPreference(app, "password", PASSWORD);
    }

    @After
    public void stopPhone() throws InterruptedException {
        try {
            if (controller != null) {
                controller.pause().stop();
                idle(100);
                // The app's tasks run one after the other: once this one has run, so has its STOP,
                // and the next test starts with no Modbus link left over.
                CountDownLatch drained = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
                drained.await(30, TimeUnit.SECONDS);
                idle(100);
                controller.destroy();
            }
        } finally {
            device.close();
        }
    }

    protected File appFolder(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    /** Rewrites an installed driver file, replacing each `from` with `to`. */
    protected void replaceInDriver(String file, String from, String to) throws IOException {
        File driver = new File(appFolder("Driver"), file);
        Files.write(driver.toPath(), new String(Files.readAllBytes(driver.toPath()), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts MainActivity as the launcher does. */
    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app and waits for the device page with the stand-in device identified. */
    protected void startConnected() {
        start();
        waitFor(() -> loads().stream().anyMatch(l -> l.startsWith("javascript:setDevice(")), 20000);
    }

    /** Runs the main looper in step with real time for the given milliseconds. */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMillis. */
    protected void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen: " + loads());
            idle(60);
        }
    }

    /** Waits for a load that starts with the prefix, after the ones counted in `after`; returns it. */
    protected String waitForLoad(String prefix, int after, long timeoutMillis) {
        waitFor(() -> loads().stream().skip(after).anyMatch(l -> l.startsWith(prefix)), timeoutMillis);
        return loads().stream().skip(after).filter(l -> l.startsWith(prefix)).findFirst().get();
    }

    protected List<String> loads() {
        return RecordingWebView.loads();
    }

    /** A link of the page, as the page sends it: e.g. "MENU_CLICK/1/Setup". */
    protected void tap(String link) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = Shadow.extract(webView);
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "androidurl://APP/" + link);
    }

    protected Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The generic dialog with this message is on screen. */
    protected boolean genericDialogShows(int messageResId) {
        Fragment f = dialog("fragment_generic_dialog");
        return f instanceof GenericMessageDialog && f.isAdded() && ((GenericMessageDialog) f).getMessageResId() == messageResId;
    }

    /** The text of the generic dialog on screen. */
    protected String genericMessage() {
        idle(200);
        Dialog alert = ((DialogFragment) dialog("fragment_generic_dialog")).getDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The message of the password dialog on screen. */
    protected String passwordMessage() {
        Dialog alert = ((DialogFragment) dialog("fragment_insert_password")).getDialog();
        return ((TextView) alert.findViewById(R.id.tv_pwd_diag_msg)).getText().toString();
    }

    /** Types into the password dialog on screen and taps its OK button, as a user does. */
    protected void enterPassword(String password) {
        AlertDialog alert = (AlertDialog) ((DialogFragment) dialog("fragment_insert_password")).getDialog();
        ((EditText) alert.findViewById(R.id.et_pwd_diag_pwd)).setText(password);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    /** The HTML of the page last loaded. */
    protected String lastPage() {
        ShadowWebView shadow = Shadow.extract(activity.findViewById(R.id.webView));
        ShadowWebView.LoadDataWithBaseURL load = shadow.getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
