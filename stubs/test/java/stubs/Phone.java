// Host's part: prepares the Robolectric phone as a user's would be for the app, kept on this machine:
// the preferences pointing at the stand-ins on loopback, Wi-Fi on a given SSID, DhcpInfo
// 127.0.0.1 (the LAN sweep stays inside 127.0.0.0/8), no active network (no outside URL is opened),
// the permissions the app asks for granted, and the stand-in drivers installed.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowWifiInfo;

public final class Phone {
    public static final File STUBS = new File("stubs");

    private Phone() {
    }

    /** The device's RTU port as the CX02 bridge, Wi-Fi on ssid (null: none), drivers installed. */
    public static void prepare(Application app, int bridgePort, String ssid) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        setPreference(app, "deviceIpAddress", "127.0.0.1");
        setPreference(app, "devicePort", String.valueOf(bridgePort));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        shadowOf(wifiManager(app)).setDhcpInfo(dhcp);
        joinWifi(app, ssid);
        installDrivers(app);
    }

    /** Points both driver download URLs at the stand-in server. */
    public static void useDriverServer(Application app, DriverServer server) {
        setPreference(app, "downloadDriverUrl", server.url());
        setPreference(app, "downloadDriverInternalUrl", server.url());
    }

    public static WifiManager wifiManager(Application app) {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Connects the phone's Wi-Fi to ssid, or to no network for null. */
    public static void joinWifi(Application app, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setRssi(-50);
        }
        shadowOf(wifiManager(app)).setConnectionInfo(info);
    }

    public static void setPreference(Application app, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** The stand-in drivers as a download leaves them: .txt files in Driver, images in Images. */
    public static void installDrivers(Application app) throws IOException {
        for (File f : new File(STUBS, "driver").listFiles()) {
            File to = new File(app.getExternalFilesDir(null), f.getName().endsWith(".txt") ? "Driver" : "Images");
            to.mkdirs();
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
