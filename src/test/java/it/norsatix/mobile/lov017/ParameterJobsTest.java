/*
 * Exercises the parameters page and its file jobs through the app's WebView links: menus, submenus
 * and values; editing and writing a value; saving all values to a prm file; importing one; the
 * event log; and sharing a file. Each test counts the recorded loads before a tap and waits for
 * the next matching javascript call. When whole calls are compared, plain first undoes the page's
 * \xNN escapes. File jobs go through the save prompt, the FileDialog started for a result and
 * MainActivity's result handler, and are checked against the device's registers and the files in
 * the app's Data folder.
 */
package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import it.norsatix.mobile.lov017.dialog.FileDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Parameters, edit and write, save, import, event log, share. */
public class ParameterJobsTest extends JobTestBase {
    /**
     * A file name in the app's form: prm_, the device name, a field, a date and a time, joined by
     * underscores; the share test builds its expected subject from the date part.
     */
    private static final String PRM = "prm_STAND-100_1_20240503_101010.txt";

    /**
     * Scratch folder that the share test sets as the public external storage.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void parametersButtonShowsMenusSubmenusAndTheDeviceValues() throws Exception {
        // a submenu description with an apostrophe
        replaceInDriver("smnu.txt", "Serial port", "Panel's port");
        startConnected();
        activity.findViewById(R.id.buttonParameters).performClick();
        // Each setMenu entry is a code, a menu id and a description, and each entry ends with a
        // semicolon.
        assertEquals("javascript:setMenu('01,M01,General;02,M02,Communication;03,M03,Alarm setup;04,M04,Passwords;')",
                plain(waitForLoad("javascript:setMenu(", 0, 5000)));

        int n = loads().size();
        tap("MENU_CLICK/02/Communication");
        assertEquals("javascript:setSubMenu('02','01,P02.01,Panel's port;02,P02.02,Ethernet;')",
                plain(waitForLoad("javascript:setSubMenu(", n, 10000)));

        n = loads().size();
        // The page sends the description with the backslashes of its escapes dropped, so Panel's
        // port arrives as Panelx27sx20port.
        tap("SUBMENU_CLICK/02.01/Panelx27sx20port");
        // A submenu's values come in two calls: first one with its code and title, then one with
        // an empty code and title that carries the rows.
        waitForLoad("javascript:setParameters('02.01','Panel\\x27s\\x20port',", n, 10000);
        // Each row is the code twice, the description, the value with its unit, the type, an empty
        // field and the access mode, RW or RO.
        assertEquals("javascript:setParameters('','','P02.01.01,P02.01.01,Modbus address,1,NUM,,RW;"
                + "P02.01.02,P02.01.02,Baud rate,19200 bps,ENU,,RW;')", plain(waitForLoad("javascript:setParameters('',", n, 10000)));

        n = loads().size();
        tap("MENU_CLICK/01/General");
        waitForLoad("javascript:setParameters('01','General',", n, 10000);
        assertEquals("javascript:setParameters('','','P01.01,P01.01,Nominal voltage,230.0 V,NUM,,RW;"
                + "P01.02,P01.02,Operating mode,Automatic,ENU,,RW;P01.03,P01.03,Plant name,PLANT-A1,STR,,RW;"
                + "P01.04,P01.04,Backlight timeout,OFF,OFFL,,RW;P01.05,P01.05,Display hold time,60 s,ONH,,RW;"
                + "P01.06,P01.06,Serial number,100234,NUM,,RO;P01.07,P01.07,Temperature offset,-1.5 C,NUM,,RW;')",
                plain(waitForLoad("javascript:setParameters('',", n, 10000)));
    }

    @Test
    public void editedValueIsWrittenAndReadBackAfterTheReboot() {
        openMenu("01/General");
        int n = loads().size();
        tap("PARAMETER_CLICK/P01.01");
        // Opening an editable value first asks for the app password.
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        enterPassword(PASSWORD);
        // The popup receives the parameter as JSON; its scala of 10 is why 231.5 is stored as 2315
        // below.
        assertEquals("javascript:showPopup('{\"codParametro\":\"P01.01\",\"descParametro\":\"Nominal voltage\",\"tipo\":\"NUM\","
                + "\"um\":\"V\",\"defaultValue\":\"230.0\",\"scala\":\"10\",\"minValue\":\"100.0\",\"maxValue\":\"480.0\","
                + "\"previousValue\":\"230.0\",\"enumeration\":[]}')", waitForLoad("javascript:showPopup(", n, 10000));

        tap("SAVE_VALUE/P01.01/231.5");
        // readBack covers the write, the reboot and the relisting; the new value is shown with its
        // unit.
        assertTrue(plain(readBack("01")).contains("Nominal voltage,231.5 V,"));
        // 231.5 multiplied by the scale of 10 gives 2315 in the register.
        assertEquals(2315, device.getRegister(0x0200));
        assertEquals(1, device.rebootCount());
        assertEquals(app.getString(R.string.dsp_ok), genericMessage());

        // the page sends 1.15 for 0.85 CAP; 1.15 * 100 is 114.999... and must be stored as 115
        n = loads().size();
        tap("MENU_CLICK/03/Alarmx20setup");
        waitForLoad("javascript:setParameters('',", n, 10000);
        tap("SAVE_VALUE/P03.02/1.15");
        assertTrue(plain(readBack("03")).contains("Power factor setpoint,0.85 CAP,"));
        assertEquals(115, device.getRegister(0x0221));

        // a value of a submenu: the submenu is read back
        n = loads().size();
        tap("MENU_CLICK/02/Communication");
        waitForLoad("javascript:setSubMenu(", n, 10000);
        tap("SUBMENU_CLICK/02.01/Serialx20port");
        waitForLoad("javascript:setParameters('',", n, 10000);
        tap("SAVE_VALUE/P02.01.02/2");
        // Enumeration value 2 is shown by its label, 38400 bps.
        assertTrue(plain(readBack("02.01")).contains("Baud rate,38400 bps,"));
    }

    @Test
    public void saveWritesTheDeviceValuesToAPrmFile() throws Exception {
        startConnected();
        activity.findViewById(R.id.buttonParameters).performClick();
        waitForLoad("javascript:setMenu(", 0, 5000);
        tap("PARAMETERS_FILE_SAVE");
        String name = savePrompt();
        // The app proposes a name containing the current date and time, so only its pattern is
        // checked.
        assertTrue(name, name.matches("prm_STAND-100_1_\\d{8}_\\d{6}\\.txt"));
        assertEquals("File saved: " + name, genericMessage());
        // No toast means that every parameter was read.
        assertNull(ShadowToast.getTextOfLatestToast());
        List<String> rows = Files.readAllLines(new File(appFolder("Data"), name).toPath(), StandardCharsets.UTF_8);
        // Numeric values fill the fifth field and strings fill the sixth, as rows 0 and 2 show;
        // only the first row carries two extra fields.
        assertEquals(16, rows.size());
        assertEquals("STAND-100;1;101;P01.01;2300;;Device Panel 1.91;FS 1;", rows.get(0));
        assertEquals("STAND-100;1;103;P01.03;;PLANT-A1;", rows.get(2));
        // -1.5 C is saved as the raw register value -15, before scaling.
        assertEquals("STAND-100;1;107;P01.07;-15;;", rows.get(6));
        assertEquals("STAND-100;1;203;P02.02.01;2130706442;;", rows.get(9));
        assertEquals("STAND-100;1;403;P04.03;2000;;", rows.get(15));
    }

    @Test
    public void saveNamesTheFirstParameterItCouldNotRead() throws Exception {
        // P03.01 points at an address the device does not hold; the P04 ones after it go unread too
        replaceInDriver("par.txt", "\t0x0221\t", "\t0x0F21\t");
        startConnected();
        // Here the save is started from the device page, without opening the parameters page
        // first.
        tap("PARAMETERS_FILE_SAVE");
        String name = savePrompt();
        String error = "Could not read P03.01 - Alarm relay mask";
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // The same error text is shown as a toast and is also appended to the result message after
        // the file name.
        assertEquals("File saved: " + name + "\nErrors: " + error, genericMessage());
    }

    @Test
    public void importWritesTheFileValuesIncludingRowsAfterAnEmptyString() throws Exception {
        startConnected();
        // P01.03 has an empty string value, and P01.05 after it must still be written.
        Files.write(new File(appFolder("Data"), PRM).toPath(), ("STAND-100;1;101;P01.01;2315;;Device Panel 1.91;FS 1;\r\n"
                + "STAND-100;1;103;P01.03;;;\r\nSTAND-100;1;105;P01.05;120;;\r\n").getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.buttonParameters).performClick();
        waitForLoad("javascript:setMenu(", 0, 5000);
        tap("PARAMETERS_FILE_IMPORT");
        Intent started = startedForResult();
        // The app opens the FileDialog on its Data folder, filtered to txt files.
        assertEquals(appFolder("Data").getAbsolutePath(), started.getStringExtra(FileDialog.START_PATH));
        assertEquals("txt", started.getStringArrayExtra(FileDialog.FORMAT_FILTER)[0]);
        pickFile(started, PRM);

        waitFor(() -> dialog("fragment_generic_dialog") != null, 25000);
        assertEquals(app.getString(R.string.dsp_ok), genericMessage());
        assertEquals(2315, device.getRegister(0x0200));
        // The empty string still writes 0x2020 to the first register of P01.03.
        assertEquals(0x2020, device.getRegister(0x0202));
        assertEquals(120, device.getRegister(0x020B));
        // The whole import ends in a single reboot.
        assertEquals(1, device.rebootCount());
    }

    @Test
    public void eventLogShowsLoadsMoreSavesAndResets() throws Exception {
        // With eventLogNumber at 2, each read fetches two events; the last setEvents argument is
        // the device's event total.
        stubs.Phone.setPreference(app, "eventLogNumber", "2");
        startConnected();
        activity.findViewById(R.id.buttonEventLog).performClick();
        String two = "\"E30 2024-05-03 07:45 Setup saved\",\"E13 2024-05-02 09:20 Alarm reset\"";
        String four = two + ",\"E12 2024-05-02 09:12 Overvoltage\",\"E01 2024-05-02 08:00 Power on\"";
        assertEquals("javascript:setEvents('[" + two + "]',2,4)", plain(waitForLoad("javascript:setEvents(", 0, 10000)));
        int n = loads().size();
        tap("EVENT_LOG_LOAD_MORE");
        assertEquals("javascript:setEvents('[" + four + "]',4,4)", plain(waitForLoad("javascript:setEvents(", n, 10000)));

        tap("EVENT_LOG_SAVE");
        String name = savePrompt();
        assertTrue(name, name.matches("evt_STAND-100_1_\\d{8}_\\d{6}\\.txt"));
        // The file holds one event per line, each ending in a carriage return, so the expected
        // text swaps the commas for \r and adds one more at the end.
        assertEquals(four.replace("\"", "").replace(",", "\r") + "\r",
                new String(Files.readAllBytes(new File(appFolder("Data"), name).toPath()), StandardCharsets.UTF_8));

        n = loads().size();
        tap("EVENT_LOG_RESET");
        waitFor(() -> dialog("fragment_insert_password") != null, 10000);
        enterPassword(PASSWORD);
        waitFor(() -> device.eventCount() == 0, 10000);
        // After the reset the list is empty and the total is 0, while the middle argument goes
        // back to 2.
        assertEquals("javascript:setEvents('[]',2,0)", waitForLoad("javascript:setEvents(", n, 10000));
    }

    @Test
    public void shareSendsAChosenPrmFileThroughTheFileProvider() throws Exception {
        // a phone's storage path has no '_' (the name's fields are split on it); Robolectric's has
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        // The drivers are installed again once the storage root has moved.
        stubs.Phone.installDrivers(app);
        startConnected();
        Files.write(new File(appFolder("Data"), PRM).toPath(), "STAND-100;1;101;P01.01;2300;;\r\n".getBytes(StandardCharsets.UTF_8));
        tap("SHARE");
        pickFile(startedForResult(), PRM);

        // The share goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file is offered as a content URI under the app's provider, not as a file path.
        assertEquals(Uri.parse("content://it.norsatix.mobile.lov017.provider/files/Data/" + PRM), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The subject is built from the name's fields: the type, the device, and the date part
        // parsed and shown in the local format with its midnight time removed.
        assertEquals("[ prm ] - STAND-100 - " + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse("20240503")
                .toLocaleString().replace("00:00:00", ""), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- helpers

    /** A javascript call with the page's \xNN escapes undone. */
    private static String plain(String load) {
        // Each \xNN is two hex digits naming one character, so Panel\x27s\x20port becomes Panel's
        // port.
        Matcher m = Pattern.compile("\\\\x([0-9A-Fa-f]{2})").matcher(load);
        StringBuffer sb = new StringBuffer();
        // appendReplacement copies the text between matches, and quoteReplacement keeps a decoded
        // $ or \ from being read as a group reference.
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        // appendTail adds the text after the last escape.
        return m.appendTail(sb).toString();
    }

    /** Connected, on the parameters page, with a menu read: menu is "code/description as the page sends it". */
    private void openMenu(String menu) {
        startConnected();
        activity.findViewById(R.id.buttonParameters).performClick();
        waitForLoad("javascript:setMenu(", 0, 5000);
        int n = loads().size();
        tap("MENU_CLICK/" + menu);
        // Returns once the menu's value rows arrive, which is the second setParameters call.
        waitForLoad("javascript:setParameters('',", n, 10000);
    }

    /** Taps Send, waits for the reboot and the menu listed again; returns the values read back. */
    private String readBack(String menu) {
        int n = loads().size();
        tap("SEND_PARAMETERS");
        // The first call after Send lists the menu by its code; the long timeout covers the write
        // and the reboot.
        String listed = waitForLoad("javascript:setParameters('" + menu + "',", n, 25000);
        // Counting starts from the listing's last occurrence, so only rows sent after it can
        // match.
        return waitForLoad("javascript:setParameters('',", loads().lastIndexOf(listed), 10000);
    }

    /** Waits for the file-name prompt, taps Save, waits for the result dialog; returns the name. */
    private String savePrompt() {
        waitFor(() -> prompt() != null, 10000);
        android.app.AlertDialog prompt = prompt();
        // The proposed name is read before Save is tapped, so the test can find the file the app
        // writes.
        String name = ((EditText) prompt.findViewById(R.id.userInput)).getText().toString();
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog("fragment_generic_dialog") != null, 5000);
        return name;
    }

    /** The file-name prompt on screen, or null. */
    private static android.app.AlertDialog prompt() {
        // The prompt is told apart from other shown dialogs by its userInput field.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.AlertDialog && d.isShowing() && d.findViewById(R.id.userInput) != null)
                return (android.app.AlertDialog) d;
        return null;
    }

    /** The activity the app started for a result (the FileDialog). */
    private Intent startedForResult() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        // getNext removes the recorded start, so later calls see only newer ones, while the peek
        // above only looks.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Runs the FileDialog the app started, taps the named file and hands its result to MainActivity. */
    private void pickFile(Intent started, String name) {
        // FileDialog is built with the app's own intent, so it opens the folder and the filter the
        // app asked for.
        FileDialog fileDialog = Robolectric.buildActivity(FileDialog.class, started).setup().get();
        ListView list = fileDialog.findViewById(R.id.fileDialogList);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        assertEquals(Activity.RESULT_OK, shadowOf(fileDialog).getResultCode());
        // The FileDialog's result is handed to MainActivity with the intent that started it, as a
        // delivered result.
        shadowOf(activity).receiveResult(started, shadowOf(fileDialog).getResultCode(), shadowOf(fileDialog).getResultIntent());
    }
}
