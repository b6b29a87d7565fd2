/*
 * Small stand-in for the USB serial driver library of this package, written from the app's calls
 * only (ThreadWiFi, ModbusMasterSerial). It is not the library: it knows no chip, and treats every
 * attached device that has a bulk IN and a bulk OUT endpoint as a serial adapter with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * Returns a driver for each attached device with a bulk IN and a bulk OUT endpoint in one
     * interface. Only looks at the descriptors: nothing is opened and no permission is needed.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    private UsbSerialDriver probeDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint readEndpoint = null;
            UsbEndpoint writeEndpoint = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (readEndpoint == null) {
                        readEndpoint = endpoint;
                    }
                } else if (writeEndpoint == null) {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                return new UsbSerialDriver(device, usbInterface, readEndpoint, writeEndpoint);
            }
        }
        return null;
    }
}
