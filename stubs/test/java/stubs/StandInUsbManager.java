/*
 * Stands in for the phone's USB service, as a Robolectric shadow of UsbManager: Robolectric's own
 * ShadowUsbManager, which also remembers the connection the app opened for each device, so the
 * stand-in device (StandInUsb) can read what the app writes and answer on that connection.
 * A test that attaches a stand-in USB device declares @Config(shadows = StandInUsbManager.class).
 */
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    private static final Map<String, UsbDeviceConnection> OPENED = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        if (device != null && connection != null) {
            OPENED.put(device.getDeviceName(), connection);
        }
        return connection;
    }

    /** The last connection the app opened to the device of that name, or null. */
    static UsbDeviceConnection opened(String deviceName) {
        return OPENED.get(deviceName);
    }

    static void forget(String deviceName) {
        OPENED.remove(deviceName);
    }
}
