/*
 * Covers what surrounds the device page: the first-run login, the app password check for commands,
 * the Wi-Fi watch, the debug view, the info page, and moving a legacy data folder into the app
 * folder. Each test uses the phone JobTestBase prepares and drives MainActivity through taps, menu
 * clicks, broadcasts and activity results. It then inspects the recorded WebView loads, dialogs,
 * toolbar icons, live threads and files.
 */
package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.norsatix.mobile.lov017.thread.ThreadWiFi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import stubs.LocalDocumentsProvider;
import stubs.Phone;

/** Start and login, app password, connection watch, debug window, info, migration. */
public class StartJobsTest extends JobTestBase {

    @Test
    public void firstRunShowsLoginThenSavedPasswordConnects() {
        // Removing the saved password makes this start a first run, which must show the login page
        // and hold off the connection.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("password").commit();
        start();
        waitForLoad("page:login", 0, 5000);
        // The app gets 1.5 s in which a connection could start, so the check below means
        // something.
        idle(1500);
        assertFalse("no connection before the login", loads().contains("page:device"));

        // Watcher threads that are already alive are noted first, so only those started by this
        // login are counted.
        Set<Thread> earlier = wifiWatchers();
        tap("PASSWORD_SAVED/4321");
        assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
        waitForLoad("javascript:setDevice('STAND-100 Power Meter')", 0, 20000);

        // the login page sent once more: still one connection watcher
        tap("PASSWORD_SAVED/4321");
        idle(1000);
        Set<Thread> watchers = wifiWatchers();
        // Threads alive now, minus those alive before the first login: sending the login page a
        // second time must not add another watcher.
        watchers.removeAll(earlier);
        assertEquals(1, watchers.size());
    }

    @Test
    public void commandAsksTheAppPasswordAndRunsOnTheRightOne() {
        startConnected();
        tap("SEND_COMMAND/1");
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        idle(300);
        assertEquals(app.getString(R.string.dpc_insert), passwordMessage());

        // A wrong password keeps the dialog open with the wrong-password message and writes
        // nothing to 0x0300.
        enterPassword("9999");
        assertEquals(app.getString(R.string.dpc_wrong), passwordMessage());
        // The wait gives any wrong write time to reach the device before the register is checked.
        idle(1000);
        assertEquals("no command without the password", 0, device.getRegister(0x0300));

        // turned while asking: the dialog, whose command is lost, closes; the command is asked again
        int seen = loads().size();
        // recreate rebuilds the activity as a rotation does, so the activity field has to be
        // fetched again from the controller.
        controller.recreate();
        activity = controller.get();
        // The new activity reconnects and loads the device page again; the count is taken from
        // before the recreate.
        waitForLoad("javascript:setDevice(", seen, 20000);
        assertNull(dialog("fragment_insert_password"));
        tap("SEND_COMMAND/1");
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        idle(300);

        enterPassword(PASSWORD);
        // Command 1 shows up as the value 1 in the command register.
        waitFor(() -> device.getRegister(0x0300) == 1, 10000);
        assertNull(dialog("fragment_insert_password"));
    }

    @Test
    public void connectionWatchShowsCx02NoWifiAndOffersScannedCx02() {
        startConnected();
        assertEquals(R.drawable.ic_wificx02, menuIcon(R.id.action_wifi_status));
        assertTrue(loads().contains("page:device"));

        int before = loads().size();
        // Phone.joinWifi with null makes the watch replace the device page with the no-Wi-Fi
        // message and icon.
        Phone.joinWifi(app, null);
        waitForLoad("page:message", before, 12000);
        assertEquals(R.drawable.ic_nowifi, menuIcon(R.id.action_wifi_status));
        assertTrue(lastPage().contains(app.getString(R.string.error_wifiunavailable)));

        // A nearby network whose SSID matches the bridge's naming should make the app offer the
        // system Wi-Fi panel.
        ScanResult cx02 = new ScanResult();
        cx02.SSID = "CX02-NEARBY";
        shadowOf(Phone.wifiManager(app)).setScanResults(Collections.singletonList(cx02));
        // Broadcasting SCAN_RESULTS_AVAILABLE_ACTION delivers the set results to the app's
        // receiver.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(300);
        ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("Wi-Fi panel opened", panel);
        assertEquals(Settings.Panel.ACTION_WIFI, panel.intent.getAction());
    }

    @Test
    public void debugToggleWritesModbusFramesToThePage() {
        startConnected();
        int before = loads().size();
        // The debug item toggles: this click turns logging on, and the second click below turns it
        // off.
        shadowOf(activity).clickMenuItem(R.id.action_debug);
        waitForLoad("javascript:enableDebug()", before, 2000);
        // Each frame is shown as hex bytes tagged with its direction, and both the request and the
        // reply must appear.
        waitForLoad("javascript:writeDebug('[App --> Device] 01 11 ", before, 15000);
        waitForLoad("javascript:writeDebug('[App <-- Device] 01 11 ", before, 5000);

        int on = loads().size();
        shadowOf(activity).clickMenuItem(R.id.action_debug);
        waitForLoad("javascript:disableDebug()", on, 2000);
        // Index just past the disableDebug() that answers the toggle: the sublist index is shifted
        // back by on, plus one, so with on=40 and a match at 3, off is 44.
        int off = loads().subList(on, loads().size()).indexOf("javascript:disableDebug()") + on + 1;
        // the next keep-alive's frames, logged while off, each give a disableDebug()
        waitFor(() -> loads().stream().skip(off).filter("javascript:disableDebug()"::equals).count() >= 2, 15000);
        // Frames that arrive while logging is off each produce disableDebug() instead of
        // writeDebug, so two of them prove frames came with none written.
        assertFalse("no frames once off", loads().stream().skip(off).anyMatch(l -> l.startsWith("javascript:writeDebug(")));
    }

    @Test
    public void infoButtonShowsVersionAndBuild() {
        startConnected();
        int before = loads().size();
        activity.findViewById(R.id.buttonInfo).performClick();
        waitForLoad("page:info", before, 3000);
        String html = lastPage();
        assertTrue(html, html.contains("Device Panel 1.91 build: 37"));
        assertTrue(html, html.contains(app.getString(R.string.company_title)));
        // A leftover {@@ would mean that a placeholder in the info template was not filled in.
        assertFalse(html, html.contains("{@@"));
    }

    @Test
    public void legacyDataFolderMigratesIntoTheAppFolder() throws Exception {
        // The stored dataFolder preference names the legacy folder under external storage that the
        // app offers to migrate.
        Phone.setPreference(app, "dataFolder", "OldData");
        File legacy = new File(Environment.getExternalStorageDirectory(), "OldData");
        new File(legacy, "Data").mkdirs();
        Files.write(new File(legacy, "Data/prm_old.txt").toPath(), "P01.01;2300".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(legacy, "notes.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The provider lets the tree URI handed back below resolve to the legacy folder.
        LocalDocumentsProvider.register();

        start();
        waitFor(() -> dialog("fragment_generic_dialog") != null, 3000);
        assertEquals(app.getString(R.string.driver_migrate), genericMessage());
        ((AlertDialog) ((DialogFragment) dialog("fragment_generic_dialog")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result below must be delivered with this same request code.
        assertEquals(42, picker.requestCode);

        activity.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeUri(legacy)));
        File copied = appFolder("Data/prm_old.txt");
        // Migration is finished when the copy exists and the legacy folder is gone, so the files
        // are moved and not only copied.
        waitFor(() -> copied.exists() && !legacy.exists(), 10000);
        assertEquals("P01.01;2300", new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
        // Files outside Data, such as notes.txt, also move to the root of the app folder.
        assertEquals("kept", new String(Files.readAllBytes(appFolder("notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    private static Set<Thread> wifiWatchers() {
        // Collects the live ThreadWiFi instances from among every thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ThreadWiFi && t.isAlive()).collect(Collectors.toSet());
    }

    private int menuIcon(int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The icon is traced back to the resource id it was created from, so it can be compared
        // with R.drawable constants.
        return shadowOf(toolbar.getMenu().findItem(itemId).getIcon()).getCreatedFromResId();
    }
}
