/*
 * Shared base for Modbus classes: it holds framing constants, per-request quantity limits and
 * mutable state (error, timeouts, delays) that subclasses read and set. Its helpers convert binary
 * data to and from Modbus ASCII hex text, pack and unpack big-endian 16-bit values and coil bits,
 * and derive serial timing gaps from the line settings. The methods share no state with each
 * other, so they can be called in any order.
 */
package it.norsatix.mobile.lov017.modbus;

public abstract class ModbusBase {
    /**
     * Modbus ASCII framing: a frame opens with ':' and ends with CR then LF. The constructor
     * assigns all three.
     */
    protected final char ASCII_START_FRAME;
    protected final char ASCII_STOP_FRAME_1ST;
    protected final char ASCII_STOP_FRAME_2ND;
    private final int DEFAULT_RX_TIMEOUT;
    protected final int MBAP_HEADER_LEN;
    /**
     * Floor in milliseconds used by GetIntercharDelay, so any result below 20 is raised to 20.
     */
    public final int MIN_SERIAL_INTERCHAR_DELAY;
    /**
     * These are Modbus per-request quantity limits. The write limits keep the values within one
     * message: 1968 coils pack into 246 bytes, and 123 registers also take 246 bytes.
     */
    public final short MAX_COILS_IN_READ_MSG = (short) 2000;
    public final short MAX_COILS_IN_WRITE_MSG = (short) 1968;
    public final short MAX_DISCRETE_INPUTS_IN_READ_MSG = (short) 2000;
    public final short MAX_HOLDING_REGISTERS_IN_READ_MSG = (short) 125;
    public final short MAX_HOLDING_REGISTERS_IN_WRITE_MSG = (short) 123;
    public final short MAX_HOLDING_REGISTERS_TO_READ_IN_READWRITE_MSG = (short) 125;
    public final short MAX_HOLDING_REGISTERS_TO_WRITE_IN_READWRITE_MSG = (short) 121;
    public final short MAX_INPUT_REGISTERS_IN_READ_MSG = (short) 125;
    protected final short PROTOCOL_ID = (short) 0;
    protected int connection_type;
    protected int device_type;
    /**
     * Returned by Error(); nothing in this class assigns it.
     */
    protected int error;
    protected int interchar_delay;
    protected int interframe_delay;
    /**
     * Receive timeout, 2000 by default. It is read and replaced through rxTimeout and setRxTimeout
     * with no range check.
     */
    protected int rx_timeout = 2000;

    public int Error() {
        return this.error;
    }

    public int rxTimeout() {
        return this.rx_timeout;
    }

    public void setRxTimeout(int rx_timeout) {
        this.rx_timeout = rx_timeout;
    }

    public ModbusBase() {
        this.MBAP_HEADER_LEN = 7;
        this.ASCII_START_FRAME = ':';
        this.ASCII_STOP_FRAME_1ST = '\r';
        this.ASCII_STOP_FRAME_2ND = '\n';
        this.DEFAULT_RX_TIMEOUT = 2000;
        this.MIN_SERIAL_INTERCHAR_DELAY = 20;
        // interframe_delay starts at 20, while interchar_delay keeps Java's default 0 until
        // something assigns it.
        this.interframe_delay = 20;
    }

    protected byte[] getASCIIBytesFromBinaryBuffer(byte[] data) {
        StringBuilder ASCIIBuffer = new StringBuilder();
        int j = 0;
        int i = 0;
        // Each byte becomes two upper-case hex digits, high nibble first
        while (i < data.length * 2) {
            int lowNibble = i % 2;
            // Even i takes the high nibble of data[j], masked to 0..255 first so a negative byte's
            // sign bits do not enter the shift; odd i takes the low nibble, and j advances after
            // it. For example, 0x3A gives 3 then 10, written as "3A".
            byte value = (byte) (lowNibble == 0 ? (data[j] & 255) >> 4 : data[j] & 15);
            char c;
            switch (value) {
                case 1:
                    c = '1';
                    break;
                case 2:
                    c = '2';
                    break;
                case 3:
                    c = '3';
                    break;
                case 4:
                    c = '4';
                    break;
                case 5:
                    c = '5';
                    break;
                case 6:
                    c = '6';
                    break;
                case 7:
                    c = '7';
                    break;
                case 8:
                    c = '8';
                    break;
                case 9:
                    c = '9';
                    break;
                case 10:
                    c = 'A';
                    break;
                case 11:
                    c = 'B';
                    break;
                case 12:
                    c = 'C';
                    break;
                case 13:
                    c = 'D';
                    break;
                case 14:
                    c = 'E';
                    break;
                case 15:
                    c = 'F';
                    break;
                default:
                    // The value is always 0..15, so only 0 lands here.
                    c = '0';
                    break;
            }
            ASCIIBuffer.append(c);
            if (lowNibble != 0) {
                j++;
            }
            i++;
        }
        // Output holds two characters per input byte; empty input gives an empty array.
        return String.valueOf(ASCIIBuffer).getBytes();
    }

    protected byte[] getBinaryBufferFromASCIIBytes(byte[] data) {
        ByteArrayList receiveBuffer = new ByteArrayList();
        byte actualValue = 0;
        String ASCIIBuffer = new String(data);
        // The loop is bounded by data.length but indexes this char array, so each input byte must
        // decode to exactly one character.
        char[] ASCIIBufferArray = ASCIIBuffer.toCharArray();
        // Pairs of upper-case hex digits are packed back into bytes; any other character counts as 0
        for (int i = 0; i < data.length; i++) {
            char hex = ASCIIBufferArray[i];
            byte nibble;
            switch (hex) {
                case '1':
                    nibble = 1;
                    break;
                case '2':
                    nibble = 2;
                    break;
                case '3':
                    nibble = 3;
                    break;
                case '4':
                    nibble = 4;
                    break;
                case '5':
                    nibble = 5;
                    break;
                case '6':
                    nibble = 6;
                    break;
                case '7':
                    nibble = 7;
                    break;
                case '8':
                    nibble = 8;
                    break;
                case '9':
                    nibble = 9;
                    break;
                default:
                    switch (hex) {
                        case 'A':
                            nibble = 10;
                            break;
                        case 'B':
                            nibble = 11;
                            break;
                        case 'C':
                            nibble = 12;
                            break;
                        case 'D':
                            nibble = 13;
                            break;
                        case 'E':
                            nibble = 14;
                            break;
                        case 'F':
                            nibble = 15;
                            break;
                        default:
                            nibble = 0;
                            break;
                    }
                    break;
            }
            // Odd positions complete a byte: "3A" stores 0x30, then adds 0x30|0x0A = 0x3A. With an
            // odd count, the last high nibble is never added.
            if (i % 2 != 0) {
                receiveBuffer.add((byte) (actualValue | nibble));
                actualValue = 0;
            } else {
                actualValue = (byte) (nibble << 4);
            }
        }
        return receiveBuffer.toArray();
    }

    protected int ToUInt16(byte[] b, int msbOffset) {
        // Big-endian: b[msbOffset] is the high byte and the next element the low byte. {0x12,0x34}
        // at offset 0 gives 4660. Masking with 255 stops negative bytes from sign-extending, so
        // the result is 0..65535, and msbOffset+1 must be inside the array.
        return ((b[msbOffset + 1] & 255) & 65535) | ((b[msbOffset] & 255) << 8);
    }

    protected byte EightBitToByte(Boolean[] b, int msbOffset) throws Exception {
        // Only the total length is checked. msbOffset+7 must also be inside the array, and each
        // element must be non-null because booleanValue() is called on it.
        if (b.length < 8) {
            throw new Exception("The array must be at least 8-bit length!");
        }
        byte result = 0;
        for (int i = 0; i < 8; i++) {
            // Element msbOffset+i sets bit i, so the element at msbOffset becomes bit 0.
            // {true,false,true,false,false,false,false,false} gives 0x05.
            if (b[msbOffset + i].booleanValue()) {
                result = (byte) (result | (byte) (1 << i));
            } else {
                result = (byte) (result & (byte) ~(1 << i));
            }
        }
        return result;
    }

    // Silent interval of 3.5 character times in ms; fixed at 2 ms above 19200 baud
    protected int GetInterframeDelay(int baudrate, int databits, int parity, int stopbits) {
        int delay = 2;
        if (baudrate <= 19200) {
            // Bits per character: databits plus 1, plus 1 more unless stopbits is 0, plus 1 when
            // parity is 1 or 2 when parity is 2 or 3.
            int num_databits = databits + 1 + (stopbits == 0 ? 0 : 1);
            if (parity == 1) {
                num_databits += 1;
            } else if (parity == 2 || parity == 3) {
                num_databits += 2;
            }
            // Equals ceil(num_databits*3.5*1000/baudrate). For 9600 baud, 8 databits, stopbits 1
            // and parity 0, that is 10 bits, and 35000/9600 = 3.65, so 4 ms.
            delay = (int) Math.ceil(1.0d / (((double) baudrate) / (((double) num_databits) * 3.5d) / 1000.0d));
        }
        return delay;
    }

    // Gap of 1.5 character times in ms, never below 20 ms
    protected int GetIntercharDelay(int baudrate, int databits, int parity, int stopbits) {
        int num_databits;
        int delay = 1;
        if (baudrate <= 19200) {
            int num_bits_without_parity = databits + 1 + (stopbits == 0 ? 0 : 1);
            if (parity == 1) {
                num_databits = num_bits_without_parity + 1;
            } else if (parity == 2 || parity == 3) {
                num_databits = num_bits_without_parity + 2;
            } else {
                num_databits = num_bits_without_parity + 0;
            }
            // Equals ceil(num_databits*1.5*1000/baudrate). For the same 9600 settings, 15000/9600
            // = 1.56 rounds to 2 and is then raised to 20. With 10 bits, only baudrates below 750
            // exceed the floor, and above 19200 the 1 also becomes 20.
            delay = (int) Math.ceil(1.0d / (((double) baudrate) / (((double) num_databits) * 1.5d) / 1000.0d));
        }
        return delay < MIN_SERIAL_INTERCHAR_DELAY ? MIN_SERIAL_INTERCHAR_DELAY : delay;
    }

    public static boolean[] booleanArrayFromByte(byte[] values) {
        boolean[] booleanValues = new boolean[(values.length * 8)];
        int i = 0;
        while (values.length > i) {
            // Bit k of values[i] goes to index i*8+k, least significant first, so 0x05 gives true,
            // false, true, then five false. The output is eight times the input length.
            booleanValues[(i * 8) + 0] = (values[i] & 1) != 0;
            booleanValues[(i * 8) + 1] = (values[i] & 2) != 0;
            booleanValues[(i * 8) + 2] = (values[i] & 4) != 0;
            booleanValues[(i * 8) + 3] = (values[i] & 8) != 0;
            booleanValues[(i * 8) + 4] = (values[i] & 16) != 0;
            booleanValues[(i * 8) + 5] = (values[i] & 32) != 0;
            booleanValues[(i * 8) + 6] = (values[i] & 64) != 0;
            booleanValues[(i * 8) + 7] = (values[i] & 128) != 0;
            i++;
        }
        return booleanValues;
    }

    public static byte[] byteArrayFromBoolean(boolean[] value, int channelsByteLength) {
        byte[] bytes = new byte[channelsByteLength];
        // Mirror of booleanArrayFromByte. value.length must be a multiple of 8, and
        // channelsByteLength at least value.length/8, or an index goes out of bounds. Bytes past
        // value.length/8 stay 0.
        for (int i = 0; i < value.length; i += 8) {
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i] ? 1 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 1] ? 2 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 2] ? 4 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 3] ? 8 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 4] ? 16 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 5] ? 32 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 6] ? 64 : 0));
            bytes[i / 8] = (byte) (bytes[i / 8] | (value[i + 7] ? 128 : 0));
        }
        return bytes;
    }

    protected byte[] getBytes(int value) {
        // High byte first, the inverse of ToUInt16. Bits above 16 are dropped, so 0x1234 and
        // 0x11234 both give {0x12,0x34}.
        return new byte[]{(byte) ((value >> 8) & 255), (byte) (value & 255)};
    }
}
