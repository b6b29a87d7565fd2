package it.norsatix.mobile.lov017.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Phone;
import stubs.StandInDevice;
import stubs.StandInUsbManager;

/**
 * ModbusMaster's framing checks on frames made byte by byte. The master is ModbusMaster itself with
 * its byte transport (Send / ReceiveByte) replaced: what it sends is kept, the crafted answer is
 * handed back a byte at a time, then -1 (no more bytes). The USB masters run over Robolectric's
 * USB service with the stand-in device attached.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusMasterTest {

    /** ModbusMaster over an in-test wire: connection type 0 RTU, 1 ASCII, 2 MBAP. */
    private static class Wire extends ModbusMaster {
        byte[] sent;
        byte[] answer = new byte[0];
        private final ArrayDeque<Integer> pending = new ArrayDeque<>();

        Wire(int connectionType) {
            connection_type = connectionType;
            interframe_delay = 0;
        }

        Wire answering(byte[] answer) {
            this.answer = answer;
            return this;
        }

        @Override protected void Send() {
            sent = send_buffer.toArray();
            pending.clear();
            for (byte b : answer) pending.add(b & 0xFF);
        }

        @Override protected int ReceiveByte() {
            return pending.isEmpty() ? -1 : pending.poll();
        }

        @Override public void Connect() { }
        @Override public void Disconnect() { }
    }

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    /** The frame with its CRC-16/MODBUS (poly 0xA001, init 0xFFFF), low byte first. */
    private static byte[] rtu(int... b) {
        int crc = 0xFFFF;
        for (int x : b) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        byte[] r = new byte[b.length + 2];
        System.arraycopy(bytes(b), 0, r, 0, b.length);
        r[b.length] = (byte) crc;
        r[b.length + 1] = (byte) (crc >> 8);
        return r;
    }

    /** ':' + hex of the frame + LRC (two's complement of the byte sum) + CR LF. */
    private static byte[] ascii(int... b) {
        StringBuilder s = new StringBuilder(":");
        int sum = 0;
        for (int x : b) {
            s.append(String.format("%02X", x & 0xFF));
            sum += x;
        }
        return s.append(String.format("%02X", -sum & 0xFF)).append("\r\n").toString().getBytes();
    }

    @Test
    public void rtuChecksCrcSlaveIdAndExceptions() {
        // Good answer: the PDU comes back without slave id and CRC; the request has the wire address and its CRC
        Wire m = new Wire(0).answering(rtu(1, 4, 2, 0x08, 0xFD));
        assertArrayEquals(bytes(4, 2, 0x08, 0xFD), m.ReadInputRegisters((byte) 1, 0x0101, 1));
        assertEquals(0, m.Error());
        assertArrayEquals(rtu(1, 4, 0x01, 0x00, 0x00, 0x01), m.sent);

        byte[] badCrc = rtu(1, 4, 2, 0x08, 0xFD);
        badCrc[badCrc.length - 1] ^= 0x01;
        assertNull(m.answering(badCrc).ReadInputRegisters((byte) 1, 0x0101, 1));
        assertEquals(-10, m.Error());

        assertNull(m.answering(rtu(2, 4, 2, 0x08, 0xFD)).ReadInputRegisters((byte) 1, 0x0101, 1));
        assertEquals(-7, m.Error());

        // Exception answer (function | 0x80, code 2 illegal data address)
        assertNull(m.answering(rtu(1, 0x84, 2)).ReadInputRegisters((byte) 1, 0x0101, 1));
        assertEquals(-21, m.Error());

        // Shorter than the shortest answer
        assertNull(m.answering(bytes(1, 4, 0)).ReadInputRegisters((byte) 1, 0x0101, 1));
        assertEquals(-6, m.Error());

        // Write single register: the echo must carry the written wire address
        m.answering(rtu(1, 6, 0x03, 0x00, 0x00, 0x03)).WriteSingleRegister((byte) 1, 0x0301, 3);
        assertEquals(0, m.Error());
        assertArrayEquals(rtu(1, 6, 0x03, 0x00, 0x00, 0x03), m.sent);
        m.answering(rtu(1, 6, 0x03, 0x01, 0x00, 0x03)).WriteSingleRegister((byte) 1, 0x0301, 3);
        assertEquals(-7, m.Error());
        // ... also as 16 bits: address 0 goes out as 0xFFFF, one above 32768 as 0x8001, a mask as 0xFFF0
        m.answering(rtu(1, 6, 0xFF, 0xFF, 0x00, 0x03)).WriteSingleRegister((byte) 1, 0, 3);
        assertEquals(0, m.Error());
        m.answering(rtu(1, 16, 0xFF, 0xFF, 0x00, 0x01)).WriteMultipleRegisters((byte) 1, 0, new int[] {3});
        assertEquals(0, m.Error());
        m.answering(rtu(1, 16, 0xFF, 0xFF, 0x00, 0x01)).WriteMultipleRegisters((byte) 1, 0, bytes(0, 3));
        assertEquals(0, m.Error());
        m.answering(rtu(1, 5, 0x80, 0x01, 0xFF, 0x00)).WriteSingleCoil((byte) 1, (short) 0x8002, true);
        assertEquals(0, m.Error());
        m.answering(rtu(1, 15, 0x80, 0x01, 0x00, 0x08)).WriteMultipleCoils((byte) 1, (short) 0x8002, new boolean[8]);
        assertEquals(0, m.Error());
        m.answering(rtu(1, 22, 0x80, 0x01, 0xFF, 0xF0, 0x80, 0x05)).MaskWriteRegister((byte) 1, (short) 0x8002, (short) 0xFFF0, (short) 0x8005);
        assertEquals(0, m.Error());
    }

    @Test
    public void asciiChecksFrameStartEndAndLrc() {
        Wire m = new Wire(1).answering(ascii(1, 0x11, 2, 0x5A, 0x0C));
        assertArrayEquals(bytes(0x11, 2, 0x5A, 0x0C), m.ReadSlaveId((byte) 1));
        assertEquals(0, m.Error());
        assertArrayEquals(":0111EE\r\n".getBytes(), m.sent);

        byte[] badLrc = ascii(1, 0x11, 2, 0x5A, 0x0C);
        badLrc[badLrc.length - 3] = (byte) (badLrc[badLrc.length - 3] == '0' ? '1' : '0');
        assertNull(m.answering(badLrc).ReadSlaveId((byte) 1));
        assertEquals(-11, m.Error());

        byte[] noCrLf = ascii(1, 0x11, 2, 0x5A, 0x0C);
        noCrLf[noCrLf.length - 2] = '0';
        noCrLf[noCrLf.length - 1] = '0';
        assertNull(m.answering(noCrLf).ReadSlaveId((byte) 1));
        assertEquals(-13, m.Error());

        // No ':' to open the frame
        byte[] noColon = ascii(1, 0x11, 2, 0x5A, 0x0C);
        noColon[0] = '0';
        assertNull(m.answering(noColon).ReadSlaveId((byte) 1));
        assertEquals(-12, m.Error());
    }

    @Test
    public void mbapChecksTransactionIdLengthAndUnit() {
        Wire m = new Wire(2);
        // transaction 1: header 00 01, protocol 00 00, length 5 (unit + PDU), unit 1
        assertArrayEquals(bytes(0x11, 2, 0x5A, 0x0C),
                m.answering(bytes(0, 1, 0, 0, 0, 5, 1, 0x11, 2, 0x5A, 0x0C)).ReadSlaveId((byte) 1));
        assertEquals(0, m.Error());
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 2, 1, 0x11), m.sent);

        // transaction 2 answered with the old id 1
        assertNull(m.answering(bytes(0, 1, 0, 0, 0, 5, 1, 0x11, 2, 0x5A, 0x0C)).ReadSlaveId((byte) 1));
        assertEquals(-2, m.Error());

        // transaction 3: the length claims more than arrived
        assertNull(m.answering(bytes(0, 3, 0, 0, 0, 6, 1, 0x11, 2, 0x5A, 0x0C)).ReadSlaveId((byte) 1));
        assertEquals(-6, m.Error());

        // transaction 4: another unit
        assertNull(m.answering(bytes(0, 4, 0, 0, 0, 5, 2, 0x11, 2, 0x5A, 0x0C)).ReadSlaveId((byte) 1));
        assertEquals(-4, m.Error());

        // transaction 5: 1024 coils pack into 128 bytes, so the length is 7 + 128 and the byte count 0x80
        m.answering(bytes(0, 5, 0, 0, 0, 6, 1, 15, 0, 0, 0x04, 0x00)).WriteMultipleCoils((byte) 1, (short) 1, new boolean[1024]);
        assertEquals(0, m.Error());
        assertArrayEquals(bytes(0, 5, 0, 0, 0, 135, 1, 15, 0, 0, 0x04, 0x00, 0x80), Arrays.copyOf(m.sent, 13));

        // the request after 32767 carries transaction id 0x8000, and its answer too
        m.transaction_id = Short.MAX_VALUE;
        assertArrayEquals(bytes(0x11, 2, 0x5A, 0x0C),
                m.answering(bytes(0x80, 0, 0, 0, 0, 5, 1, 0x11, 2, 0x5A, 0x0C)).ReadSlaveId((byte) 1));
    }

    /** Over the CX01 dongle a frame of 120 bytes (888 coils) goes as two full reports, the last with its count. */
    @Test
    @Config(shadows = StandInUsbManager.class)
    public void dongleSendsAFrameOfTwoFullReports() throws Exception {
        try (StandInDevice device = new StandInDevice(new File(Phone.STUBS, "device/device.txt"))) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            device.attachUsbHid(activity);
            ModbusMasterUSB m = new ModbusMasterUSB(0, 1155, 22352, activity);
            m.Connect();
            m.WriteMultipleCoils((byte) 1, (short) 1, new boolean[888]);
            // the stand-in keeps no coils: its answer "illegal function" shows the whole frame arrived
            assertEquals(-20, m.Error());
            m.Disconnect();
        }
    }

    /** Without a USB-RS232 adapter the serial master does not connect, and Connect says so. */
    @Test
    public void serialMasterWithoutAnAdapterStaysUnconnected() {
        ModbusMasterSerial m = new ModbusMasterSerial(0, 115200, 8, 1, 0, Robolectric.buildActivity(Activity.class).setup().get());
        m.Connect();
        assertFalse(m.Connected());
    }

    @Test
    public void noAnswerTimesOut() {
        Wire m = new Wire(0);
        m.setRxTimeout(200);
        long start = System.currentTimeMillis();
        assertNull(m.ReadSlaveId((byte) 1));
        assertEquals(-1, m.Error());
        assertEquals(true, System.currentTimeMillis() - start >= 200);
    }
}
