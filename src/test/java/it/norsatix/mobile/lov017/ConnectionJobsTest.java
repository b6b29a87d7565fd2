package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import it.norsatix.mobile.lov017.sqlite.DbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import stubs.DriverServer;
import stubs.Phone;
import stubs.StandInDevice;

/** The ways to a device other than the CX02 bridge, and the driver download. */
public class ConnectionJobsTest extends JobTestBase {

    /** The LAN search finds the stand-in on 127.0.0.2, lists it, keeps it for the SSID, connects to it. */
    @Test
    public void findsListsAndConnectsToALanDevice() throws Exception {
        int port = device.startMbapTcp("127.0.0.2");
        leaveTheBridge();
        // a row of an earlier scan of this network, which the new scan replaces
        DbManager db = new DbManager(app).open();
        db.save(Phone.wifiManager(app).getConnectionInfo().getSSID(), "OLD;127.0.0.9;502;1;2");
        db.close();
        start();
        activity.findViewById(R.id.buttonEthernet).performClick();
        tap("UPDATE_DEVICES");
        waitFor(() -> genericDialogShows(R.string.dsa_lan_search), 5000);

        int before = loads().size();
        // the sweep of 127.0.x.y takes 20-40 s here; its end closes the dialog and reloads the page
        waitFor(() -> !genericDialogShows(R.string.dsa_lan_search), 90000);
        String list = waitForLoad("javascript:setDevices(", before, 5000);
        // description, ip, port, slave, framing round (2: MBAP); jsEncode writes spaces as \x20
        assertTrue(list, list.contains("Power\\x20Meter,127.0.0.2," + port + ",1,2;"));

        List<String> rows = rowsFor(Phone.wifiManager(app).getConnectionInfo().getSSID());
        assertEquals(1, rows.size());
        assertEquals("STAND-100 Power Meter;127.0.0.2;" + port + ";1;2", rows.get(0));

        before = loads().size();
        tap("SEND_DEVICE/127.0.0.2," + port + ",1,2");
        assertEquals("javascript:setDevice('STAND-100 Power Meter')", waitForLoad("javascript:setDevice(", before, 20000));
    }

    /** Back from a LAN device (here the basic model) to the CX02 bridge: the app talks to the bridge. */
    @Test
    public void leavesALanDeviceForTheBridgeWhenCx02Returns() throws Exception {
        StandInDevice lan = new StandInDevice(new File(Phone.STUBS, "device/device.txt"));
        lan.setSlaveId(new byte[]{0x5B, 20});
        int port = lan.startMbapTcp("127.0.0.2");
        String bridgePort = Utils.getPreference(app, "devicePort", "");
        leaveTheBridge();
        // a row of an earlier scan of this network: no sweep
        DbManager db = new DbManager(app).open();
        db.save(Phone.wifiManager(app).getConnectionInfo().getSSID(), "STAND-100B Basic Meter;127.0.0.2;" + port + ";1;2");
        db.close();
        try {
            start();
            tap("SEND_DEVICE/127.0.0.2," + port + ",1,2");
            assertEquals("javascript:setDevice('STAND-100B Basic Meter')", waitForLoad("javascript:setDevice(", 0, 20000));

            int before = loads().size();
            Phone.setPreference(app, "devicePort", bridgePort);
            Phone.joinWifi(app, "CX02-STAND-IN");
            assertEquals("javascript:setDevice('STAND-100 Power Meter')", waitForLoad("javascript:setDevice(", before, 25000));
        } finally {
            lan.close();
        }
    }

    /** Without mod.txt the start downloads the drivers from the server the preferences name. */
    @Test
    public void downloadsTheDriversAtTheFirstStart() throws Exception {
        for (String folder : new String[]{"Driver", "Images"})
            for (File f : appFolder(folder).listFiles())
                assertTrue(f.delete());
        DriverServer server = new DriverServer(new File(Phone.STUBS, "driver"));
        server.start();
        try {
            Phone.useDriverServer(app, server);
            start();
            waitFor(() -> genericDialogShows(R.string.da_success), 20000);
        } finally {
            server.close();
        }
        for (File f : new File(Phone.STUBS, "driver").listFiles()) {
            File installed = new File(appFolder(f.getName().endsWith(".txt") ? "Driver" : "Images"), f.getName());
            assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(installed.toPath()));
        }
    }

    /** A download whose archive breaks off: the error shows, not the success. */
    @Test
    public void aBrokenDownloadShowsTheError() throws Exception {
        for (File f : appFolder("Driver").listFiles())
            assertTrue(f.delete());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("drv_par.txt"));
            out.write(Files.readAllBytes(new File(Phone.STUBS, "driver/par.txt").toPath()));
        }
        File broken = File.createTempFile("drivers", ".zip");
        Files.write(broken.toPath(), Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
        try {
            Phone.setPreference(app, "downloadDriverUrl", broken.toURI().toString());
            Phone.setPreference(app, "downloadDriverInternalUrl", broken.toURI().toString());
            start();
            waitFor(() -> genericDialogShows(R.string.da_error), 20000);
        } finally {
            broken.delete();
        }
    }

    /** The CX01 dongle on USB, the phone on a network without CX02: the device is identified over HID. */
    @Test
    public void identifiesTheDeviceOverTheUsbDongle() {
        device.attachUsbHid(app);
        leaveTheBridge();
        start();
        assertEquals("javascript:setDevice('STAND-100 Power Meter')", waitForLoad("javascript:setDevice(", 0, 20000));
    }

    /** A USB-RS232 adapter: the device is identified over the serial master. */
    @Test
    public void identifiesTheDeviceOverAUsbSerialAdapter() {
        device.attachUsbSerial(app);
        leaveTheBridge();
        start();
        assertEquals("javascript:setDevice('STAND-100 Power Meter')", waitForLoad("javascript:setDevice(", 0, 20000));
    }

    /** A network without CX02, and nothing at the bridge's address: only the way under test reaches the device. */
    private void leaveTheBridge() {
        Phone.joinWifi(app, "HOME-NET");
        Phone.setPreference(app, "devicePort", "1");
    }

    private List<String> rowsFor(String ssid) {
        DbManager db = new DbManager(app).open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.query(ssid)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex("device")));
        } finally {
            db.close();
        }
        return rows;
    }
}
