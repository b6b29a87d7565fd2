package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

/** Utils' conversions the jobs use (plain JUnit: none of them needs Android). */
public class UtilsTest {
    private static final Charset CP1252 = Charset.forName("windows-1252");

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    @Test
    public void pageLinksAreDecodedAndPageTextIsEscaped() {
        // decode: the page's x-escapes (backslash not needed), then URL decoding
        assertEquals("PLANT A1", Utils.decode("PLANTx20A1"));
        assertEquals("A/B\\C", Utils.decode("Ax2FBx5CC"));
        assertEquals("CITTA' 'x' \"y\"", Utils.decode("CITTxC0x20x27xx27x20x22yx22"));
        assertEquals("E' I' O' U'", Utils.decode("xC8x20xCCx20xD2x20xD9"));
        assertEquals("0.29 a+b", Utils.decode("0.29+a%2Bb"));

        // jsEncode: accented pairs before the lone apostrophe, then quotes and spaces
        assertEquals("CITT\\xC0\\x20L\\x27\\xC8\\x20\\x22X\\x22", Utils.jsEncode("CITTA' L'E' \"X\""));
        assertEquals("\\xCC\\xD2\\xD9", Utils.jsEncode("I'O'U'"));
    }

    @Test
    public void numbersAndBytesOfTheRegisters() {
        // modbusMessageToLong: [function, byte count, data...] big-endian, signed for SI/SL only
        assertEquals(65521, Utils.modbusMessageToLong(bytes(4, 2, 0xFF, 0xF1), "UI"));
        assertEquals(-15, Utils.modbusMessageToLong(bytes(4, 2, 0xFF, 0xF1), "SI"));
        assertEquals(4294967294L, Utils.modbusMessageToLong(bytes(4, 4, 0xFF, 0xFF, 0xFF, 0xFE), "UL"));
        assertEquals(-2, Utils.modbusMessageToLong(bytes(4, 4, 0xFF, 0xFF, 0xFF, 0xFE), "SL"));

        // event-log counter: (count << 8) | pointer, read with no format
        long counter = Utils.modbusMessageToLong(bytes(4, 2, 0x04, 0x01), "");
        assertEquals(4, Utils.getByte(counter, 2));
        assertEquals(1, Utils.getByte(counter, 1));
        assertEquals(-1, Utils.getByte(counter, 3));

        // alarm bits: status 5 has masks 0,0 and 2,2 set, not 1,1; a wider mask takes a field
        assertEquals(1, Utils.applyMask(5, (short) 0, (short) 0));
        assertEquals(0, Utils.applyMask(5, (short) 1, (short) 1));
        assertEquals(6, Utils.applyMask(77, (short) 3, (short) 1));

        // writes: UI keeps 16 bits, UL 32, most significant first
        assertArrayEquals(bytes(0xFF, 0xF1), Utils.fromUIToBytes(65521));
        assertArrayEquals(bytes(0x23, 0x45), Utils.fromUIToBytes(0x12345));
        assertArrayEquals(bytes(0x00, 0x01, 0x87, 0x8A), Utils.fromULToBytes(100234));

        // IP parameters as one UL
        assertEquals(2130706442L, Utils.ip2long("127.0.0.10"));
        assertEquals("127.0.0.10", Utils.long2ip(0x17F00000AL));

        // rounding halves up
        assertEquals(1.3, Utils.round(1.25, 1), 0);
        assertEquals(0.95, Utils.round(0.949, 2), 0);
    }

    @Test
    public void stringsToAndFromTheDevice() {
        // STR read: byte count at [1], text from [2], padding trimmed, device encoding
        byte[] read = new byte[2 + 16];
        read[0] = 4;
        read[1] = 16;
        System.arraycopy("PLANT-A1        ".getBytes(CP1252), 0, read, 2, 16);
        assertEquals("PLANT-A1", Utils.modbusMessageToString(read, CP1252));
        assertEquals("CITT\u00c0", Utils.modbusMessageToString(bytes(4, 6, 'C', 'I', 'T', 'T', 0xC0, 0), CP1252));

        // STR write: padded with spaces to the length; STROFF shifts every byte down by 0x20
        assertArrayEquals("PLANT-B2        ".getBytes(CP1252), Utils.fromStringToBytes("PLANT-B2", (short) 16, "STR", CP1252));
        assertArrayEquals(bytes(0x21, 0x11, 0, 0), Utils.fromStringToBytes("A1", (short) 4, "STROFF", CP1252));

        // padding
        assertEquals("000000000101", Utils.padLeft("101", 12, '0'));
        assertEquals("101", Utils.padLeft("101", 3, '0'));
        assertEquals("ab  ", Utils.padRight("ab", 4));
        assertEquals("abcdef", Utils.padRight("abcdef", 4));
    }

    @Test
    public void parameterCodesAndLengths() {
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 3), Utils.getParameterCode("P01.03", false));
        assertArrayEquals(bytes(0, 2, 0, 1, 0, 2, 0, 0), Utils.getParameterCode("P02.01.02", true));

        assertEquals("01", Utils.getCurrentMenu("P01.03"));
        assertEquals(3, Utils.getCurrentParameter("P01.03"));
        assertEquals("02.01", Utils.getCurrentMenu("P02.01.02"));
        assertEquals(2, Utils.getCurrentParameter("P02.01.02"));

        // registers a parameter takes
        assertEquals(1, Utils.getParameterLength("UI", (short) 1));
        assertEquals(1, Utils.getParameterLength("SI", (short) 1));
        assertEquals(2, Utils.getParameterLength("UL", (short) 2));
        assertEquals(2, Utils.getParameterLength("SL", (short) 2));
        assertEquals(2, Utils.getParameterLength("IP", (short) 2));
        assertEquals(8, Utils.getParameterLength("STR", (short) 16));
        assertEquals(3, Utils.getParameterLength("STROFF", (short) 5));
        assertEquals(0, Utils.getParameterLength("ENU", (short) 1));
    }
}
