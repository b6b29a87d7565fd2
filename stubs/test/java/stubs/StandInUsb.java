/*
 * Stands in for the USB hardware between the phone and the device: the CX01 HID dongle (vendor
 * 1155, product 22352; 64-byte reports on interrupt endpoints) and a USB-RS232 adapter (bulk
 * endpoints, raw RTU bytes). The device is attached to Robolectric's shadow UsbManager; a thread
 * reads what the app writes on the connection it opened (ShadowUsbDeviceConnection's outgoing
 * stream) and answers with writeIncomingData, which the app's UsbRequest receives.
 *
 * CX01 reports from the app (ModbusMasterUSB): 1, count, part flag (0 single, 1 part of a longer
 * frame, 2 command), packet number, data. Reports to the app: count, more-follows flag, the
 * packet number being answered, up to 61 data bytes. After a report with more-follows set the
 * app sends an ACK (count 0), and the next report carries the ACK's number.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

final class StandInUsb {

    static final int CX01_VENDOR_ID = 1155;
    static final int CX01_PRODUCT_ID = 22352;
    static final int SERIAL_VENDOR_ID = 0x1234;
    static final int SERIAL_PRODUCT_ID = 0x5678;
    private static final int REPORT = 64;
    private static final int ANSWER_DATA = REPORT - 3;

    private final StandInDevice device;
    private final UsbManager manager;
    private final UsbDevice usbDevice;
    private final boolean hid;
    private volatile boolean running = true;

    // what the app wrote and is not handled yet
    private byte[] buffer = new byte[1024];
    private int length;
    // HID: a request arriving in parts; an answer waiting for the app's ACKs
    private final ByteArrayOutputStream requestParts = new ByteArrayOutputStream();
    private byte[] answer;
    private int answerSent;
    // serial
    private StandInDevice.StreamLink serialLink;

    private StandInUsb(StandInDevice device, UsbManager manager, UsbDevice usbDevice, boolean hid) {
        this.device = device;
        this.manager = manager;
        this.usbDevice = usbDevice;
        this.hid = hid;
        this.serialLink = device.new StreamLink(false);
    }

    static StandInUsb attach(StandInDevice device, Context context, boolean hid) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Object shadow = Shadow.extract(manager);
        if (!(shadow instanceof StandInUsbManager)) {
            throw new IllegalStateException("the test needs @Config(shadows = StandInUsbManager.class)");
        }
        int type = hid ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbEndpoint in = new UsbEndpoint(0x81, type, REPORT, hid ? 1 : 0);
        UsbEndpoint out = new UsbEndpoint(0x02, type, REPORT, hid ? 1 : 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null,
                hid ? UsbConstants.USB_CLASS_HID : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = hid ? "/dev/bus/usb/001/011" : "/dev/bus/usb/001/012";
        UsbDevice usbDevice = new UsbDevice.Builder(name, hid ? CX01_VENDOR_ID : SERIAL_VENDOR_ID, hid ? CX01_PRODUCT_ID : SERIAL_PRODUCT_ID, 0, 0, 0,
                "Stand-in", hid ? "CX01" : "RS232", "1.0", new UsbConfiguration[]{configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());

        StandInUsbManager.forget(name);
        ((StandInUsbManager) shadow).addOrUpdateUsbDevice(usbDevice, true);
        StandInUsb link = new StandInUsb(device, manager, usbDevice, hid);
        device.thread(hid ? "usb hid" : "usb serial", link::run);
        return link;
    }

    void close() {
        running = false;
        ((StandInUsbManager) Shadow.extract(manager)).removeUsbDevice(usbDevice);
        StandInUsbManager.forget(usbDevice.getDeviceName());
    }

    private void run() throws InterruptedException {
        UsbDeviceConnection connection = null;
        long lastByte = 0;
        while (running && device.isRunning()) {
            UsbDeviceConnection opened = StandInUsbManager.opened(usbDevice.getDeviceName());
            if (opened != connection) {
                // the app opened the device again: start afresh
                connection = opened;
                length = 0;
                requestParts.reset();
                answer = null;
                serialLink = device.new StreamLink(false);
            }
            int count = 0;
            byte[] chunk = null;
            if (connection != null) {
                try {
                    // before claimInterface the stream has no pipe behind it, and after
                    // releaseInterface the pipe is closed: both mean nothing to read yet
                    InputStream outgoing = shadowOf(connection).getOutgoingDataStream();
                    count = outgoing.available();
                    if (count > 0) {
                        chunk = new byte[count];
                        count = outgoing.read(chunk, 0, count);
                    }
                } catch (Exception e) {
                    count = 0;
                }
            }
            if (count > 0) {
                lastByte = System.currentTimeMillis();
                if (hid) {
                    hidReceived(connection, chunk, count);
                } else {
                    send(connection, serialLink.received(chunk, count));
                }
            } else {
                if (!hid && serialLink.hasPending()
                        && System.currentTimeMillis() - lastByte >= StandInDevice.GAP_MS) {
                    serialLink.silence();
                }
                Thread.sleep(2);
            }
        }
    }

    private void hidReceived(UsbDeviceConnection connection, byte[] chunk, int count) {
        if (length + count > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
        System.arraycopy(chunk, 0, buffer, length, count);
        length += count;
        while (length >= REPORT) {
            byte[] report = Arrays.copyOf(buffer, REPORT);
            System.arraycopy(buffer, REPORT, buffer, 0, length - REPORT);
            length -= REPORT;
            hidReport(connection, report);
        }
    }

    private void hidReport(UsbDeviceConnection connection, byte[] report) {
        if (report[0] != 1) {
            return;
        }
        int count = report[1] & 0xFF;
        int part = report[2] & 0xFF;
        int number = report[3] & 0xFF;
        if (part == 2) {
            return;    // a command to the dongle itself (delays, reset): nothing to answer
        }
        if (part == 1) {
            requestParts.write(report, 4, count == 0 ? 60 : Math.min(count, 60));
            if (count != 0) {     // the last part carries its byte count
                byte[] frame = requestParts.toByteArray();
                requestParts.reset();
                startAnswer(connection, frame, number);
            }
        } else if (count == 0) {
            if (answer != null) {
                sendAnswerPart(connection, number);
            }
        } else {
            requestParts.reset();
            startAnswer(connection, Arrays.copyOfRange(report, 4, 4 + Math.min(count, 60)), number);
        }
    }

    private void startAnswer(UsbDeviceConnection connection, byte[] frame, int number) {
        answer = device.answerRtu(frame);
        answerSent = 0;
        if (answer != null) {
            sendAnswerPart(connection, number);
        }
    }

    private void sendAnswerPart(UsbDeviceConnection connection, int number) {
        int count = Math.min(answer.length - answerSent, ANSWER_DATA);
        byte[] report = new byte[REPORT];
        report[0] = (byte) count;
        report[1] = (byte) (answerSent + count < answer.length ? 1 : 0);
        report[2] = (byte) number;
        System.arraycopy(answer, answerSent, report, 3, count);
        answerSent += count;
        if (answerSent >= answer.length) {
            answer = null;
        }
        send(connection, report);
    }

    /** Hands bytes to the app's UsbRequest; waits a little for the app to set one up. */
    private void send(UsbDeviceConnection connection, byte[] bytes) {
        if (bytes.length == 0) {
            return;
        }
        ShadowUsbDeviceConnection shadow = shadowOf(connection);
        for (int tries = 0; tries < 100 && running; tries++) {
            try {
                shadow.writeIncomingData(bytes);
                wakeReader(shadow);
                return;
            } catch (IllegalStateException e) {
                try {
                    Thread.sleep(10);    // no UsbRequest initialized on the connection yet
                } catch (InterruptedException e1) {
                    return;
                }
            }
        }
    }

    /**
     * writeIncomingData puts the bytes in the pipe of the app's UsbRequest without flushing it, so
     * a reader already waiting there would only look again after its one-second wait; a flush
     * wakes it at once (reached by reflection: the shadows keep the pipe private).
     */
    private static void wakeReader(ShadowUsbDeviceConnection shadow) {
        try {
            Object listener = ReflectionHelpers.getField(shadow, "dataListener");
            UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
            ShadowUsbRequest requestShadow = Shadow.extract(request);
            OutputStream pipe = ReflectionHelpers.getField(requestShadow, "incomingDataPipedOutputStream");
            pipe.flush();
        } catch (Exception e) {
            // the reader then finds the bytes after its wait
        }
    }
}
