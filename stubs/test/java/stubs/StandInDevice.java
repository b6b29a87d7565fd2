/*
 * Stands in for the Modbus device the app monitors: a slave with an identity (its function-17
 * answer) and a store of 16-bit registers, both loaded from stubs/device/device.txt. It is reached
 * as the app reaches a real one: RTU frames over TCP (the CX02 Wi-Fi bridge), MBAP frames over TCP
 * plus the discovery answer on port 30718 (a LAN device), and through Robolectric's USB shadows as
 * the CX01 HID dongle or a USB-RS232 adapter (StandInUsb). Loopback addresses only.
 *
 * Addresses are wire addresses (the driver files' Modbus address minus one, as ModbusMaster sends
 * them). Functions: 17, 4, 6, 16; an address it
 * does not hold gets the exception reply 2 (illegal data address).
 */
package stubs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInDevice implements Closeable {

    public static final int DISCOVERY_PORT = 30718;
    static final byte[] DISCOVERY_QUERY = {0, 1, 0, (byte) 0xF8};
    static final int DISCOVERY_ANSWER_LENGTH = 124;
    // A pause this long (ms) in a byte stream ends a frame.
    static final int GAP_MS = 20;

    // ---- the device's data
    private final Map<Integer, Integer> registers = new HashMap<>();
    private byte[] slaveId = new byte[0];
    private final List<byte[]> events = new ArrayList<>();     // oldest first
    private int eventLength;                                   // bytes of the longest event
    private int eventPointer;                                  // events stored so far, mod 256
    private int selectedEvent;
    private int eventCounterAddress = -1;
    private int eventPointerAddress = -1;
    private int eventResetAddress = -1;
    private int eventResetValue;
    private int rebootAddress = -1;
    private int rebootValue;
    private static final int SLAVE_ADDRESS = 1;
    private int rebootCount;

    // ---- its ways in
    private volatile boolean running = true;
    private final List<Closeable> openThings = new ArrayList<>();
    private final List<StandInUsb> usbLinks = new ArrayList<>();

    public StandInDevice(File deviceTxt) throws IOException {
        load(deviceTxt);
    }

    // ================================================================ the data file

    private void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.trim().split("\t+");
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                try {
                    switch (f[0]) {
                        case "slaveid":
                            slaveId = hexBytes(f[1]);
                            break;
                        case "reg":
                            registers.put(number(f[1]), number(f[2]) & 0xFFFF);
                            break;
                        case "event":
                            byte[] record = hexBytes(f[1]);
                            events.add(record);
                            eventLength = Math.max(eventLength, record.length);
                            eventPointer = (eventPointer + 1) & 0xFF;
                            break;
                        case "eventcounter":
                            eventCounterAddress = number(f[1]);
                            break;
                        case "eventpointer":
                            eventPointerAddress = number(f[1]);
                            break;
                        case "eventreset":
                            eventResetAddress = number(f[1]);
                            eventResetValue = number(f[2]) & 0xFFFF;
                            break;
                        case "reboot":
                            rebootAddress = number(f[1]);
                            rebootValue = number(f[2]) & 0xFFFF;
                            break;
                        default:
                            throw new IllegalArgumentException("unknown keyword " + f[0]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + lineNumber + ": " + e.getMessage(), e);
                }
            }
        }
    }

    private static int number(String s) {
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    private static byte[] hexBytes(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].startsWith("0x") || parts[i].startsWith("0X") ? parts[i].substring(2) : parts[i];
            bytes[i] = (byte) Integer.parseInt(p, 16);
        }
        return bytes;
    }

    // ================================================================ API for tests

    /** The register at that wire address, or -1 when the device does not hold it. */
    public synchronized int getRegister(int wireAddress) {
        Integer value = registers.get(wireAddress);
        return value == null ? -1 : value;
    }

    public synchronized void setRegister(int wireAddress, int value) {
        registers.put(wireAddress, value & 0xFFFF);
    }

    /** The function-17 payload after the byte count (e.g. another model, to look like a swap). */
    public synchronized void setSlaveId(byte[] payload) {
        slaveId = payload.clone();
    }

    public synchronized int eventCount() {
        return events.size();
    }

    /** How many times the reboot value was written to the reboot register. */
    public synchronized int rebootCount() {
        return rebootCount;
    }

    // ================================================================ the slave

    /** Answers one request PDU (function code first) with the answer PDU. */
    synchronized byte[] process(byte[] pdu) {
        int function = pdu[0] & 0xFF;
        switch (function) {
            case 17: {
                byte[] answer = new byte[2 + slaveId.length];
                answer[0] = 17;
                answer[1] = (byte) slaveId.length;
                System.arraycopy(slaveId, 0, answer, 2, slaveId.length);
                return answer;
            }
            case 4: {
                if (pdu.length != 5) {
                    return exception(function, 3);
                }
                int address = u16(pdu, 1);
                int quantity = u16(pdu, 3);
                if (quantity < 1 || quantity > 125) {
                    return exception(function, 3);
                }
                byte[] answer = new byte[2 + quantity * 2];
                answer[0] = (byte) function;
                answer[1] = (byte) (quantity * 2);
                for (int i = 0; i < quantity; i++) {
                    int value = read(address + i);
                    if (value < 0) {
                        return exception(function, 2);
                    }
                    answer[2 + i * 2] = (byte) (value >> 8);
                    answer[3 + i * 2] = (byte) value;
                }
                return answer;
            }
            case 6: {
                if (pdu.length != 5) {
                    return exception(function, 3);
                }
                if (!holds(u16(pdu, 1))) {
                    return exception(function, 2);
                }
                write(u16(pdu, 1), u16(pdu, 3));
                return pdu.clone();
            }
            case 16: {
                if (pdu.length < 6) {
                    return exception(function, 3);
                }
                int address = u16(pdu, 1);
                int quantity = u16(pdu, 3);
                int byteCount = pdu[5] & 0xFF;
                if (quantity < 1 || quantity > 123 || byteCount != quantity * 2 || pdu.length != 6 + byteCount) {
                    return exception(function, 3);
                }
                byte[] data = Arrays.copyOfRange(pdu, 6, pdu.length);
                for (int i = 0; i < quantity; i++) {
                    if (!holds(address + i)) {
                        return exception(function, 2);
                    }
                }
                for (int i = 0; i < quantity; i++) {
                    write(address + i, u16(data, i * 2));
                }
                return Arrays.copyOf(pdu, 5);
            }
            default:
                return exception(function, 1);
        }
    }

    /** A register's value, or -1 when not held. */
    private int read(int address) {
        if (address == eventCounterAddress) {
            return (Math.min(events.size(), 255) << 8) | eventPointer;
        }
        int offset = address - eventPointerAddress;
        if (eventPointerAddress >= 0 && offset >= 0 && offset < (eventLength + 1) / 2) {
            return eventWord(offset);
        }
        Integer value = registers.get(address);
        return value != null ? value : -1;
    }

    /** Word of the selected event: event 1 is the newest, event count the oldest. */
    private int eventWord(int offset) {
        if (selectedEvent < 1 || selectedEvent > events.size()) {
            return 0;
        }
        byte[] record = events.get(events.size() - selectedEvent);
        int hi = offset * 2 < record.length ? record[offset * 2] & 0xFF : 0;
        int lo = offset * 2 + 1 < record.length ? record[offset * 2 + 1] & 0xFF : 0;
        return (hi << 8) | lo;
    }

    private boolean holds(int address) {
        return address == eventCounterAddress || address == eventResetAddress
                || address == rebootAddress || registers.containsKey(address);
    }

    private void write(int address, int value) {
        if (address == eventCounterAddress) {
            selectedEvent = value;
        }
        if (address == eventResetAddress && value == eventResetValue) {
            events.clear();
            selectedEvent = 0;
            eventPointer = 0;
        }
        if (address == rebootAddress && value == rebootValue) {
            rebootCount++;
        }
        if (registers.containsKey(address)) {
            registers.put(address, value);
        }
    }

    private static byte[] exception(int function, int code) {
        return new byte[]{(byte) (function | 0x80), (byte) code};
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    // ================================================================ frames

    /** Answers an RTU frame (slave, PDU, CRC); null when it is not for this slave or is damaged. */
    byte[] answerRtu(byte[] frame) {
        if (frame.length < 4 || crc(frame, frame.length - 2) != u16le(frame, frame.length - 2)) {
            return null;
        }
        if ((frame[0] & 0xFF) != SLAVE_ADDRESS) {
            return null;
        }
        byte[] pdu = process(Arrays.copyOfRange(frame, 1, frame.length - 2));
        byte[] answer = new byte[pdu.length + 3];
        answer[0] = frame[0];
        System.arraycopy(pdu, 0, answer, 1, pdu.length);
        int crc = crc(answer, pdu.length + 1);
        answer[pdu.length + 1] = (byte) crc;          // low byte first
        answer[pdu.length + 2] = (byte) (crc >> 8);
        return answer;
    }

    /** Answers an MBAP frame (header of 7, PDU); null when it is not for this slave. */
    byte[] answerMbap(byte[] frame) {
        if ((frame[6] & 0xFF) != SLAVE_ADDRESS) {
            return null;
        }
        byte[] pdu = process(Arrays.copyOfRange(frame, 7, frame.length));
        byte[] answer = new byte[7 + pdu.length];
        answer[0] = frame[0];
        answer[1] = frame[1];
        answer[4] = (byte) ((pdu.length + 1) >> 8);
        answer[5] = (byte) (pdu.length + 1);
        answer[6] = frame[6];
        System.arraycopy(pdu, 0, answer, 7, pdu.length);
        return answer;
    }

    private static int u16le(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    /** Modbus CRC-16 (0xA001 reflected, start 0xFFFF); it goes on the wire low byte first. */
    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Cuts a byte stream into requests (RTU or MBAP) and answers them. A frame whose length is known
     * is answered as soon as it is complete; anything else is dropped at the next pause (silence()),
     * as a device would.
     */
    final class StreamLink {
        private final boolean mbap;
        private byte[] buffer = new byte[512];
        private int length;

        StreamLink(boolean mbap) {
            this.mbap = mbap;
        }

        boolean hasPending() {
            return length > 0;
        }

        /** Takes received bytes; returns the answers now due (maybe none). */
        byte[] received(byte[] bytes, int count) {
            if (length + count > buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
            }
            System.arraycopy(bytes, 0, buffer, length, count);
            length += count;
            byte[] out = new byte[0];
            while (true) {
                int need = mbap ? mbapLength() : rtuLength();
                if (need <= 0 || length < need) {
                    break;
                }
                byte[] frame = Arrays.copyOf(buffer, need);
                if (!mbap && crc(frame, need - 2) != u16le(frame, need - 2)) {
                    break;    // not where a frame starts: wait for the pause
                }
                System.arraycopy(buffer, need, buffer, 0, length - need);
                length -= need;
                out = concat(out, mbap ? answerMbap(frame) : answerRtu(frame));
            }
            return out;
        }

        /** The stream paused: drops what is left over. */
        void silence() {
            length = 0;
        }

        private int rtuLength() {
            if (length < 2) {
                return 0;
            }
            switch (buffer[1] & 0xFF) {
                case 4: case 6:
                    return 8;
                case 17:
                    return 4;
                case 16:
                    return length < 7 ? 0 : 9 + (buffer[6] & 0xFF);
                default:
                    return 0;
            }
        }

        private int mbapLength() {
            if (length < 6) {
                return 0;
            }
            int dataLength = u16(buffer, 4);
            if (u16(buffer, 2) != 0 || dataLength < 2 || dataLength > 254) {
                length = 0;      // not MBAP (e.g. the RTU or ASCII tries of the LAN scan)
                return 0;
            }
            return 6 + dataLength;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        if (b == null || b.length == 0) {
            return a;
        }
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ================================================================ TCP ways in

    /** RTU frames over TCP, as the CX02 Wi-Fi bridge carries them. Returns the port. */
    public int startRtuTcp(String loopbackIp) throws IOException {
        return listen(loopbackIp, 0, false);
    }

    /**
     * MBAP frames over TCP, as a LAN device, plus its discovery answer on port 30718 of the same
     * address. Returns the Modbus port. (ArpAsyncTask takes slave p-500, p-1000 or p-10000 for
     * ports in 501..755, 1001..1255, 10001..10255, else 1: this device is slave 1, so its port is
     * outside those ranges.)
     */
    public int startMbapTcp(String loopbackIp) throws IOException {
        return startMbapTcp(loopbackIp, 0);
    }

    public int startMbapTcp(String loopbackIp, int port) throws IOException {
        int modbusPort = listen(loopbackIp, port, true);
        ServerSocket discovery = bind(loopbackIp, DISCOVERY_PORT);
        thread("discovery " + loopbackIp, () -> {
            while (running) {
                Socket socket = discovery.accept();
                keep(socket);
                thread("discovery client", () -> {
                    try {
                        answerDiscovery(socket, modbusPort);
                    } finally {
                        forget(socket);
                    }
                });
            }
        });
        return modbusPort;
    }

    private int listen(String loopbackIp, int port, boolean mbap) throws IOException {
        ServerSocket server = bind(loopbackIp, port);
        thread((mbap ? "mbap " : "rtu ") + loopbackIp, () -> {
            while (running) {
                Socket socket = server.accept();
                keep(socket);
                thread("modbus client", () -> {
                    try {
                        serve(socket, mbap);
                    } finally {
                        forget(socket);
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    private ServerSocket bind(String loopbackIp, int port) throws IOException {
        if (loopbackIp == null || !loopbackIp.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new IllegalArgumentException("not an IPv4 literal: " + loopbackIp);
        }
        InetAddress address = InetAddress.getByName(loopbackIp);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("not a loopback address: " + loopbackIp);
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(address, port));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        keep(server);
        return server;
    }

    private void serve(Socket socket, boolean mbap) throws IOException {
        StreamLink link = new StreamLink(mbap);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        socket.setSoTimeout(GAP_MS);
        byte[] chunk = new byte[512];
        while (running) {
            byte[] answer;
            try {
                int count = in.read(chunk);
                if (count < 0) {
                    break;
                }
                answer = link.received(chunk, count);
            } catch (SocketTimeoutException e) {
                link.silence();
                continue;
            }
            if (answer.length > 0) {
                out.write(answer);
                out.flush();
            }
        }
        socket.close();
    }

    private void answerDiscovery(Socket socket, int modbusPort) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (Arrays.equals(in.readNBytes(4), DISCOVERY_QUERY)) {
            byte[] answer = new byte[DISCOVERY_ANSWER_LENGTH];
            answer[24] = (byte) modbusPort;            // little-endian
            answer[25] = (byte) (modbusPort >> 8);
            out.write(answer);
            out.flush();
        }
        socket.close();
    }

    // ================================================================ USB ways in

    /**
     * Attaches the CX01 HID dongle (vendor 1155, product 22352) to the shadow UsbManager and
     * answers the app through it. The test needs @Config(shadows = StandInUsbManager.class).
     */
    public void attachUsbHid(Context context) {
        attach(StandInUsb.attach(this, context, true));
    }

    /** Attaches a USB-RS232 adapter (bulk endpoints) carrying RTU frames. Same @Config. */
    public void attachUsbSerial(Context context) {
        attach(StandInUsb.attach(this, context, false));
    }

    private synchronized void attach(StandInUsb link) {
        usbLinks.add(link);
    }

    /** Detaches the USB devices this device attached (the TCP ways in stay). */
    public void detachUsb() {
        List<StandInUsb> links;
        synchronized (this) {
            links = new ArrayList<>(usbLinks);
            usbLinks.clear();
        }
        for (StandInUsb link : links) {
            link.close();
        }
    }

    boolean isRunning() {
        return running;
    }

    // ================================================================ threads and stop

    interface Job {
        void run() throws Exception;
    }

    void thread(String name, Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a closed socket ends its thread
            }
        }, "StandInDevice " + name);
        t.setDaemon(true);
        t.start();
    }

    private synchronized void keep(Closeable thing) throws IOException {
        if (!running) {
            thing.close();
            throw new IOException("stopped");
        }
        openThings.add(thing);
    }

    private synchronized void forget(Socket socket) throws IOException {
        openThings.remove(socket);
        socket.close();
    }

    /** Stops every way in: servers, connections, USB devices. */
    @Override
    public void close() {
        detachUsb();
        List<Closeable> things;
        synchronized (this) {
            running = false;
            things = new ArrayList<>(openThings);
            openThings.clear();
        }
        for (Closeable thing : things) {
            try {
                thing.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
