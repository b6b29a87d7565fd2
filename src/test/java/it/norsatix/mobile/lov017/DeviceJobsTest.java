/*
 * Drives MainActivity against the device that JobTestBase connects, and checks the javascript
 * calls the app sends to its WebView for identification, monitoring, alarms and commands. Each
 * test starts the app, clicks a button or taps a page link, and waits for a matching recorded
 * load. Several tests change the device's registers partway through to see the app's refresh pick
 * up the new values. The command tests read the command register to see which command was written
 * and check that a wrong password writes nothing.
 */
package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;

/** The device's jobs: identify, monitoring, alarms, commands, device passwords. */
public class DeviceJobsTest extends JobTestBase {
    /**
     * Holding register the tests read to see the last command the app wrote; after a reboot it
     * reads 9.
     */
    private static final int COMMAND_REGISTER = 0x0300;

    @Test
    public void identifiesTheDeviceAndFollowsAChangeToAnUnknownOne() {
        startConnected();
        assertTrue(loads().contains("javascript:setDevice('STAND-100 Power Meter')"));
        assertTrue(loads().contains("javascript:setVersion('12')"));
        // Only the start of the data URL is compared, since the encoded image is long.
        assertTrue(loads().stream().anyMatch(l -> l.startsWith("javascript:setImage('data:image/gif;base64,R0lGOD")));

        // another device on the bridge: no mod.txt row has housing 0x77
        device.setSlaveId(new byte[]{0x77, 12, (byte) 0xFF, 3, 7, 1});
        // Counting the loads before the change lets the wait look only at what the app sends
        // afterwards, so the page:device load from startup cannot satisfy it.
        int seen = loads().size();
        // The long timeout leaves room for the app's periodic check to notice the changed identity
        // and reload the device page.
        waitForLoad("page:device", seen, 25000);
        waitFor(() -> lastPage().contains(app.getString(R.string.device_unknown)), 10000);
    }

    @Test
    public void monitoringShowsTheMeasuresAndRefreshesThem() {
        startAndReadTheDevicePage();
        activity.findViewById(R.id.buttonMonitoring).performClick();
        waitForLoad("javascript:setMenu('1,Electrical;2,Status;')", 0, 5000);
        int seen = loads().size();
        tap("MEASURE_CLICK/1");
        String measures = waitForLoad("javascript:setMeasures(", seen, 10000);
        // Values reach the page with their quotes escaped as \x22, so the voltage and its unit are
        // matched in that escaped form.
        assertTrue(measures.contains("\\x22230.1\\x22,\\x22V\\x22"));

        // active power 24948.32 kW: above the gauge's range, value and unit stay unscaled
        device.setRegister(0x0104, 38);
        device.setRegister(0x0100, 2345);
        int refreshed = loads().size();
        // Earlier setMeasures calls with the old values stay in the record, so the wait skips them
        // and looks for the new voltage.
        waitFor(() -> loads().stream().skip(refreshed).anyMatch(l -> l.startsWith("javascript:setMeasures(") && l.contains("\\x22234.5\\x22")), 10000);
        // The wait returns nothing, so the first matching load after the change is searched for
        // again before it is asserted.
        measures = loads().stream().skip(refreshed).filter(l -> l.contains("\\x22234.5\\x22")).findFirst().get();
        assertTrue(measures, measures.contains("\\x2224948.3\\x22,\\x22kW\\x22"));
    }

    @Test
    public void alarmsShowTheActiveOnesAndRefresh() throws Exception {
        // a description with an apostrophe
        replaceInDriver("meas.txt", "High temperature", "Motor's high temperature");
        startAndReadTheDevicePage();
        activity.findViewById(R.id.buttonAlarms).performClick();
        // The apostrophe arrives as \x27 and each space as \x20, which keeps the description from
        // breaking the single-quoted javascript argument.
        waitForLoad("javascript:setAlarms('High\\x20voltage;Motor\\x27s\\x20high\\x20temperature')", 0, 10000);

        // Setting the alarm register to 2 should leave Low voltage as the only active alarm on the
        // next refresh.
        device.setRegister(0x0120, 2);
        int seen = loads().size();
        waitForLoad("javascript:setAlarms('Low\\x20voltage')", seen, 10000);
    }

    @Test
    public void theRebootCommandIsSentAfterTheAppPasswordAndRebootsTheDevice() {
        startConnected();
        activity.findViewById(R.id.buttonCommands).performClick();
        waitForLoad("javascript:setCommands('1,Reset\\x20energy\\x20counters;2,Reset\\x20peak\\x20values;"
                + "3,Load\\x20default\\x20settings;4,Reset\\x20event\\x20log;')", 0, 5000);

        // The register ends on 9 rather than 3 because the reboot that follows the command is the
        // last thing written; the tap first raises the app password dialog.
        tap("SEND_COMMAND/3");
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        enterPassword(PASSWORD);
        // The job counts as done once the device has rebooted exactly once and the result dialog
        // is showing.
        waitFor(() -> device.rebootCount() == 1 && resultShown(), 15000);
        assertEquals(9, device.getRegister(COMMAND_REGISTER));
        assertEquals(app.getString(R.string.dsc_ok), genericMessage());
    }

    @Test
    public void aProtectedCommandAsksTheDeviceUserPassword() throws Exception {
        // the user turns the device's password protection on from the parameters page
        startConnected();
        activity.findViewById(R.id.buttonParameters).performClick();
        waitForLoad("javascript:setMenu(", 0, 5000);
        int n = loads().size();
        // Setting P04.01 of menu 04 to 1 turns on the device's password protection, which is held
        // in register 0x0230.
        tap("MENU_CLICK/04/Passwords");
        waitForLoad("javascript:setParameters('',", n, 10000);
        tap("SAVE_VALUE/P04.01/1");
        // setParameterBold marks the edited value that has not been sent yet; the wait still
        // counts from before the menu was opened.
        waitForLoad("javascript:setParameterBold('P04.01')", n, 5000);
        n = loads().size();
        tap("SEND_PARAMETERS");
        // Sending writes the value and reboots the device before the menu is read back, hence the
        // long timeout; the row read back shows ON.
        waitForLoad("javascript:setParameters('','','P04.01,P04.01,Password\\x20enable,ON,", n, 25000);
        assertEquals(1, device.getRegister(0x0230));
        closeResult();

        activity.findViewById(R.id.buttonCommands).performClick();
        waitForLoad("javascript:setCommands(", 0, 5000);

        tap("SEND_COMMAND/2");
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        // With protection on, the dialog asks for the device user password instead of the app
        // password.
        assertEquals(app.getString(R.string.dpc_user_pwd_insert), passwordMessage());
        enterPassword("9999");
        assertEquals(app.getString(R.string.dpc_wrong), passwordMessage());
        assertEquals("the reboot after the write is still the last command", 9, device.getRegister(COMMAND_REGISTER));

        // The device accepts 1000 as its user password, and command 2 then appears in the command
        // register.
        enterPassword("1000");
        waitFor(() -> device.getRegister(COMMAND_REGISTER) == 2, 15000);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Starts connected and lets the keep-alive the identification schedules (3 s) pass, as a user
     * reading the device page would: a page opened before it loses its auto-refresh to it.
     */
    private void startAndReadTheDevicePage() {
        startConnected();
        idle(3100);
    }

    private boolean resultShown() {
        DialogFragment result = (DialogFragment) dialog("fragment_generic_dialog");
        // The fragment can exist before its dialog has been created or shown, so all three
        // conditions are checked.
        return result != null && result.getDialog() != null && result.getDialog().isShowing();
    }

    private void closeResult() {
        ((AlertDialog) ((DialogFragment) dialog("fragment_generic_dialog")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
    }
}
