/*
 * Small stand-in for the USB serial driver library of this package, written from the app's calls
 * only (ModbusMasterSerial): port 0 of a device with a bulk IN and a bulk OUT endpoint. Bytes go
 * out by bulk transfer; a reader thread receives the IN data through UsbRequest into a buffer that
 * read() takes from.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class UsbSerialPort {

    // Each IN request asks for one byte: an answer's length is not known in advance, and a
    // request completes only once it is filled (this is how the host's UsbRequest behaves here).
    private static final int READ_REQUEST_SIZE = 1;
    private static final int USB_RT_CDC_SET = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;

    private volatile UsbDeviceConnection connection;
    private UsbRequest readRequest;
    private Thread readThread;
    private final ArrayDeque<Byte> readBuffer = new ArrayDeque<>();

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /**
     * Claims the interface on the given connection and starts receiving. The connection stays the
     * caller's: close() does not close it. Opening a port that is open fails, as in the library.
     */
    public synchronized void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface");
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, readEndpoint)) {
            connection.releaseInterface(usbInterface);
            throw new IOException("Could not start reading");
        }
        synchronized (readBuffer) {
            readBuffer.clear();
        }
        this.readRequest = request;
        this.connection = connection;
        this.readThread = new Thread(new Reader(connection, request), "UsbSerialPortReader");
        this.readThread.setDaemon(true);
        this.readThread.start();
    }

    /**
     * Sends the line settings as a CDC SET_LINE_CODING request. stopBits: 1 or 2; parity: 0 none,
     * 1 odd, 2 even, 3 mark, 4 space.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("Port not open");
        }
        byte[] lineCoding = {
                (byte) (baudRate & 0xFF),
                (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF),
                (byte) ((baudRate >> 24) & 0xFF),
                (byte) (stopBits == 2 ? 2 : 0),
                (byte) parity,
                (byte) dataBits
        };
        int result = connection.controlTransfer(USB_RT_CDC_SET, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, 500);
        if (result < 0) {
            throw new IOException("Setting line parameters failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("Port not open");
        }
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
            throw new IOException("Write failed");
        }
    }

    /**
     * Waits up to timeout ms for received bytes and copies those waiting, at most dest.length.
     * Returns their count, 0 when nothing came in time.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (readBuffer) {
            try {
                long wait = timeout;
                while (readBuffer.isEmpty() && connection != null && wait > 0) {
                    readBuffer.wait(wait);
                    wait = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Read interrupted");
            }
            int count = 0;
            while (count < dest.length && !readBuffer.isEmpty()) {
                dest[count++] = readBuffer.poll();
            }
            return count;
        }
    }

    /**
     * Stops the reader and releases the interface. Closing a closed port does nothing.
     */
    public synchronized void close() throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            return;
        }
        this.connection = null;
        Thread thread = this.readThread;
        this.readThread = null;
        // Closing the request ends the reader's wait for data.
        try {
            readRequest.close();
        } catch (Exception e) {
        }
        readRequest = null;
        connection.releaseInterface(usbInterface);
        synchronized (readBuffer) {
            readBuffer.clear();
            readBuffer.notifyAll();
        }
        try {
            if (thread != null) {
                thread.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class Reader implements Runnable {
        private final UsbDeviceConnection readConnection;
        private final UsbRequest request;

        Reader(UsbDeviceConnection readConnection, UsbRequest request) {
            this.readConnection = readConnection;
            this.request = request;
        }

        @Override
        public void run() {
            ByteBuffer buffer = ByteBuffer.allocate(READ_REQUEST_SIZE);
            while (connection == readConnection) {
                boolean received = false;
                try {
                    buffer.clear();
                    boolean queued = request.queue(buffer, READ_REQUEST_SIZE);
                    if (queued && readConnection.requestWait() == request) {
                        buffer.flip();
                        if (buffer.hasRemaining()) {
                            synchronized (readBuffer) {
                                if (connection != readConnection) {
                                    break;
                                }
                                while (buffer.hasRemaining()) {
                                    readBuffer.add(buffer.get());
                                }
                                readBuffer.notifyAll();
                            }
                            received = true;
                        }
                    }
                } catch (Exception e) {
                }
                // A failure waits a little before the next try.
                if (!received && connection == readConnection) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
