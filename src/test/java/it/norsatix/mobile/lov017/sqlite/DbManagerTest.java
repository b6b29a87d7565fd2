/*
 * Saves device strings under quoted SSIDs and reads them back per SSID, checking that rows keep
 * saving order and stay apart by SSID.
 */
package it.norsatix.mobile.lov017.sqlite;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LAN devices kept per SSID, as ArpAsyncTask saves and UIThreadHandler.updateLanDevices reads them. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
    private DbManager db;

    @Before
    public void open() {
        // open() returns the manager itself, and @After closes it after each test.
        db = new DbManager(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void keepsTheDevicesOfEachSsidApart() {
        db.save("\"HOME-NET\"", "A;127.0.0.2;502;2;2");
        db.save("\"HOME-NET\"", "B;127.0.0.3;1003;3;2");
        db.save("\"PLANT\"", "C;127.0.0.4;502;2;2");
        assertEquals(List.of("A;127.0.0.2;502;2;2", "B;127.0.0.3;1003;3;2"), devices("\"HOME-NET\""));
        // An SSID with no saved rows gives an empty list.
        assertEquals(List.of(), devices("\"OTHER\""));
    }

    private List<String> devices(String ssid) {
        List<String> rows = new ArrayList<>();
        // The try block closes the cursor, and each row's device string is read from its
        // FIELD_DEVICE column by name.
        try (Cursor c = db.query(ssid)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex(DatabaseStrings.FIELD_DEVICE)));
        }
        return rows;
    }
}
