/*
 * Small stand-in for the USB serial driver library of this package, written from the app's calls
 * only (ThreadWiFi, ModbusMasterSerial): the driver of one attached device, with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbInterface usbInterface, UsbEndpoint readEndpoint,
                    UsbEndpoint writeEndpoint) {
        this.device = device;
        this.ports = Collections.singletonList(
                new UsbSerialPort(usbInterface, readEndpoint, writeEndpoint));
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Always one port, port 0.
     */
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
