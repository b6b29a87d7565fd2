/*
 * Sends Modbus requests and checks the replies, using one of three framings chosen by the
 * inherited connection_type: RTU with a CRC16, ASCII text with an LRC, or an MBAP header (cases 2
 * and 3). Each public read or write method resets the request with InitTCPUDPMasterMessage,
 * appends the function code and fields to send_buffer, then calls Query. Query adds the framing,
 * transmits through the subclass's Send, collects bytes from ReceiveByte, and checks and strips
 * the framing so that receive_buffer starts at the function code. Results are reported through the
 * inherited error field (0 on success). Because send_buffer, receive_buffer, error and tmo are
 * fields, each exchange overwrites the previous one.
 */
package it.norsatix.mobile.lov017.modbus;

import android.util.Log;

import it.norsatix.mobile.lov017.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class ModbusMaster extends ModbusBase {
    /**
     * Raw bytes of the last answer as they arrived, with framing still in place, captured before
     * any checks run, so a rejected answer can still be inspected.
     */
    protected byte[] received_message_full;
    /**
     * Milliseconds from just before Send until the receive loop ended in the last Query; also the
     * value compared against rx_timeout.
     */
    long tmo;
    protected List<ModbusMasterLogEventListener> listenerList = new ArrayList<ModbusMasterLogEventListener>();
    /**
     * Reported by Connected(); none of the methods here change it.
     */
    protected Boolean connected = false;
    /**
     * Holds only the PDU until Query adds framing around it, after which it is the full frame as
     * transmitted.
     */
    protected ByteArrayList send_buffer = new ByteArrayList(100);
    /**
     * After a successful Query it holds the answer PDU, starting at the function code.
     */
    protected ByteArrayList receive_buffer = new ByteArrayList(100);
    /**
     * Incremented once per request and wraps as a short, so 32767 is followed by -32768 (0x8000 on
     * the wire).
     */
    protected short transaction_id = 0;
    protected StopWatch sw_ch;

    /**
     * Builds the CRC table here so that CalcCRC16 never runs against a null table.
     */
    public ModbusMaster() {
        super();
        device_type = 0;

        sw_ch = new StopWatch();

        CRC16.InitCRC16Tab();
    }

    public void addModbusMasterLogEventListener(ModbusMasterLogEventListener listener) {
        this.listenerList.add(listener);
    }

    public void removeModbusMasterLogEventListener(ModbusMasterLogEventListener listener) {
        this.listenerList.remove(listener);
    }

    public int ModbusMasterLogEventListenerCount() {
        return listenerList.size();
    }

    /**
     * Writes the message to the Android log under the tag "ModbusMaster", then passes it to each
     * registered listener in the order they were added.
     */
    void fireModbusMasterLogEvent(String message) {
        // Iterating over a snapshot means a listener that adds or removes listeners during log()
        // does not disturb this loop.
        Object[] listeners = listenerList.toArray();

        Log.i("ModbusMaster", message);

        for (Object listener : listeners) {
            if (listener instanceof ModbusMasterLogEventListener) {
                ((ModbusMasterLogEventListener)listener).log(message);
            }
        }
    }

    /**
     * Big-endian from the first two bytes; the high byte is not masked, so {0x80, 0x00} gives
     * -32768, not 32768.
     */
    public final int registersToShort(byte bytes[]) {
        return (bytes[0]<<8) | (bytes[1] & 0xFF);
    }

    /**
     * Returns 0 when fewer than two bytes remain at offset (for example, offset 3 in a 4-byte
     * buffer). The result is a short, so 0xFF00 comes back as -256.
     */
    public final short ToUInt16(Byte[] buffer, int offset)
    {
        if (offset > buffer.length - 2)
        {
            return 0;
        }

        int hi = buffer[offset] << 8;
        int lo = buffer[offset + 1];
        return (short)(hi | (lo & 0xFF));
    }

    /**
     * Big-endian from the first four bytes: {0x00, 0x00, 0x01, 0x02} gives 258.
     */
    public final int registersToInt(byte bytes[]) {
        return ((bytes[0] & 0xFF)<<24) | ((bytes[1] & 0xFF)<<16) |
               ((bytes[2] & 0xFF)<<8) | (bytes[3] & 0xFF);
    }

    /**
     * Big-endian from the first eight bytes, each one masked before shifting so that no sign bits
     * spread.
     */
    public final long registersToLong(byte bytes[]) {
        return (((long)bytes[0] & 0xFF) << 56) |
               (((long)bytes[1] & 0xFF) << 48) |
               (((long)bytes[2] & 0xFF) << 40) |
               (((long)bytes[3] & 0xFF) << 32) |
               (((long)bytes[4] & 0xFF) << 24) |
               (((long)bytes[5] & 0xFF) << 16) |
               (((long)bytes[6] & 0xFF) << 8) |
               (((long)bytes[7] & 0xFF));
    }

    /**
     * The request as last framed by Query, including slave id, checksum or MBAP header.
     */
    public byte[] getSendBuffer() {
        return send_buffer.toArray();
    }

    public byte[] getReceiveMessageFull() {
        return received_message_full;
    }

    public boolean Connected() {
        return connected;
    }

    /**
     * Must run before a method appends its PDU, because Query frames whatever send_buffer holds,
     * and the new transaction_id is what the MBAP header and the answer check both use.
     */
    protected void InitTCPUDPMasterMessage()
    {
        ++transaction_id;

        send_buffer.clear();
    }

    public long getAnswerDelay()
    {
        return tmo;
    }

    /**
     * Inserts in front of the PDU, each at the next offset, producing a 7-byte header: transaction
     * id at 0, protocol id at 2, length at 4, unit id at 6. data_length counts the unit id plus
     * the PDU; a read request gives 1 + 1 + 2 + 2 = 6.
     */
    protected void BuildMBAPHeader(byte slave_id, short data_length)
    {
        send_buffer.addAll(0, getBytes(transaction_id)); //Transaction id
        send_buffer.addAll(2, getBytes(PROTOCOL_ID));
        send_buffer.addAll(4, getBytes(data_length));
        send_buffer.add(6, slave_id);
    }

    /**
     * Callers must have put exactly one PDU in send_buffer. On return, error is 0 or a negative
     * code, and receive_buffer holds the answer PDU, though only fully stripped when the framing
     * checks pass.
     */
    protected void Query(byte slave_id, short data_length)
    {
        byte lrc;
        int crc;

        StopWatch channelStopWatch = new StopWatch();

        // Cleared first so that any code left from the previous request is not carried into this
        // one.
        error = 0;
        boolean receivedFirstByte = false;
        boolean frameEnded = false;
        int byteRead;

        switch (connection_type)
        {
            case 0:
                // RTU
                send_buffer.add(0, slave_id);

                // generate CRC16 and attach it into MODBUS message
                crc = CRC16.CalcCRC16(send_buffer.toArray(), 0, send_buffer.size());
                // CalcCRC16 returns the CRC with its bytes swapped. A raw CRC of 0x1234 comes back
                // as 0x3412, so 0x34 is sent first, then 0x12.
                send_buffer.add((byte)((crc & 0xFF00) >> 8)); // CRC Hi
                send_buffer.add((byte)(crc & 0x00FF));        // CRC Lo

                // wait the inter-frame delay before sending
                try
                {
                    // Delay in milliseconds before transmitting; an interrupt only prints the
                    // stack trace and the send goes ahead.
                    Thread.sleep(interframe_delay);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                break;

            case 1:
                // ASCII
                send_buffer.add(0, slave_id);

                // generate LRC8 and attach it into MODBUS message
                lrc = LRC.CalcLRC(send_buffer.toArray(), 0, send_buffer.size());

                // The LRC is computed over the binary slave id plus PDU before anything is
                // converted to text.
                byte[] data_binary_buffer = {lrc};
                // convert LRC8 into ASCII
                byte[] data_ascii_buffer = getASCIIBytesFromBinaryBuffer(data_binary_buffer);

                // Convert binary buffer (no LRC8) into ASCII buffer
                byte[] data_ascii_buffer_all = getASCIIBytesFromBinaryBuffer(send_buffer.toArray());
                // Replaces the binary buffer with its text form, so everything from here on, and
                // the later index-0 compare in the answer check, sees the text frame.
                send_buffer = new ByteArrayList(data_ascii_buffer_all);
                // then add LRC8
                send_buffer.addAll(data_ascii_buffer);

                // In front of message add ":"
                send_buffer.add(0, String.valueOf(ASCII_START_FRAME).getBytes()[0]);

                // At end of message add <CRLF> (CR+LF)
                char[] cr_lf = new char[2];
                // Stop characters appended after the text LRC; the answer check expects the same
                // pair as its last two bytes.
                cr_lf[0] = ASCII_STOP_FRAME_1ST; cr_lf[1] = ASCII_STOP_FRAME_2ND;
                byte[] cr_lf_byte = String.valueOf(cr_lf).getBytes();
                send_buffer.addAll(cr_lf_byte);
                break;

            // Both values share the MBAP framing; no checksum is added.
            case 2:
            case 3:
                // MBAP
                BuildMBAPHeader(slave_id, data_length);
                break;
        }

        // Started before Send, so the timeout covers transmission as well as waiting for the
        // reply.
        channelStopWatch.start();

        fireModbusMasterLogEvent("[App --> Device] " + Utils.dataToString(getSendBuffer()));

        Send();

        receive_buffer.clear();

        // Polls until a -1 arrives after at least one byte, or until tmo reaches rx_timeout. A -1
        // before the first byte keeps polling, and values below -1 are ignored.
        do
        {
            byteRead = ReceiveByte();

            if (byteRead > -1)
            {
                receivedFirstByte = true;

                // In ASCII mode a start character throws away any bytes gathered before it, so the
                // frame is rebuilt from the latest start character, which is kept.
                if ((connection_type == 1) &&
                    ((byte)byteRead == String.valueOf(ASCII_START_FRAME).getBytes()[0]))
                {
                    receive_buffer.clear();
                }

                receive_buffer.add((byte)byteRead);
            }
            else if ((byteRead == -1) && receivedFirstByte)
            {
                // no more bytes after the answer started: answer complete
                frameEnded = true;
            }

            // Updated on every pass, including a final pass that happens to end the frame.
            tmo = channelStopWatch.getElapsedTime();

        } while (!frameEnded && (tmo < rx_timeout));

        sw_ch.stop();
        channelStopWatch.stop();

        // Captured before checking, so a timed-out or malformed answer is still logged and kept.
        received_message_full = receive_buffer.toArray();
        fireModbusMasterLogEvent("[App <-- Device] " + Utils.dataToString(received_message_full));

        // A timeout gives -1 even when some bytes arrived; receive_buffer then keeps whatever was
        // collected.
        if (tmo >= rx_timeout)
        {
            error = -1;
            return;
        }

        // Minimum raw answer length for each framing: 5 for RTU, 11 for ASCII, 9 for MBAP; an
        // unknown type falls back to the RTU minimum.
        byte answer_header_length;
        switch (connection_type)
        {
            case 0:
                answer_header_length = 5;
                break;
            case 1:
                answer_header_length = 11;
                break;
            case 2:
            case 3:
                answer_header_length = 9;
                break;

            default:
                answer_header_length = 5;
        }

        int receive_buffer_size = receive_buffer.size();
        // A shorter answer gives -6 before any index-based check can run past the end.
        if (receive_buffer_size < answer_header_length)
        {
            error = -6;
            return;
        }

        switch (connection_type)
        {
            // Checks run in order: function code (-5, without returning, so a later failure
            // replaces it), then CRC (-10), then slave id (-7).
            case 0:
                // check function code
                if (receive_buffer.get(1) != send_buffer.get(1))
                {
                    error = -5;
                }

                // Calculate CRC.
                crc = CRC16.CalcCRC16(receive_buffer.toArray(), 0, receive_buffer.size() - 2);
                byte bytes[] = receive_buffer.toArray();
                // The last two received bytes are read high then low. This matches the swapped
                // value from CalcCRC16, because the sender put the swapped high byte first.
                int crc_rx_serial = (bytes[bytes.length - 2] << 8) & 0xFF00;
                crc_rx_serial |= (bytes[bytes.length - 1] & 0xFF & 0x00FF);
                if (crc_rx_serial != crc)
                {
                    error = -10;
                    return;
                }

                // check slave id
                if (receive_buffer.get(0) != send_buffer.get(0))
                {
                    error = -7;
                    return;
                }
                else
                {
                    // strip slave id and CRC
                    receive_buffer.remove(0);
                    // Leaves only the PDU: slave id and the two CRC bytes removed.
                    receive_buffer.removeRange(receive_buffer.size() - 2, receive_buffer.size());
                }
                break;

            // Index 0 of send_buffer is the start character added during framing, so this compares
            // the first received byte against it and drops that byte on a match (-12 otherwise).
            case 1:
                // check slave id
                if (receive_buffer.get(0) != send_buffer.get(0))
                {
                    error = -12;
                    return;
                }
                else
                {
                    // remove slave id
                    receive_buffer.remove(0);
                }

                // check CR LF at end of frame
                char[] cr_lf = new char[2];
                cr_lf[0] = ASCII_STOP_FRAME_1ST; cr_lf[1] = ASCII_STOP_FRAME_2ND;
                // The last two bytes, read as characters, must be the stop pair.
                char[] lrc_rx = new String(receive_buffer.toArray(receive_buffer.size() - 2, 2)).toCharArray();
                if ((cr_lf[0] != lrc_rx[0]) || (cr_lf[1] != lrc_rx[1]))
                {
                    // Does not return, so the exception check below still reads receive_buffer,
                    // which is still text.
                    error = -13;
                }
                else
                {
                    // remove CR LF
                    receive_buffer.remove(receive_buffer.size() - 1);
                    receive_buffer.remove(receive_buffer.size() - 1);

                    // convert receive_buffer ASCII buffer to binary buffer
                    receive_buffer = new ByteArrayList(getBinaryBufferFromASCIIBytes(receive_buffer.toArray()));

                    // calculate LRC
                    lrc = LRC.CalcLRC(receive_buffer.toArray(), 0, receive_buffer.size() - 1);
                    // The decoded last byte is the received LRC, and the check runs over every
                    // byte before it. For data 0x01 0x03, the sum is 0x04 and the LRC is 0xFC.
                    if (lrc != receive_buffer.get(receive_buffer.size() - 1))
                    {
                        error = -11;
                    }
                    else
                    {
                        // remove LRC
                        receive_buffer.remove(receive_buffer.size() - 1);
                        // Drops the binary slave id at index 0, so the PDU starts at the function
                        // code as in the other framings.
                        receive_buffer.remove(0);
                    }
                }
                break;

            // Checked in order: transaction id and protocol id (-2), declared length against bytes
            // present (-6), unit id (-4); only then is the header stripped.
            case 2:
            case 3:
                // check transaction id
                if (ToUInt16(receive_buffer.toArray(), 0) != (transaction_id & 0xFFFF))
                {
                    error = -2;
                    return;
                }

                // check protocol id
                if (ToUInt16(receive_buffer.toArray(), 2) != PROTOCOL_ID)
                {
                    error = -2;
                    return;
                }

                // check reply length
                int answer_message_length_tcp = ToUInt16(receive_buffer.toArray(), 4);
                // Counts the received bytes after the length field (size - 6). An 11-byte answer
                // gives 5, so a header claiming 6 is rejected with -6.
                int answer_message_length_tcp_full = receive_buffer.size() - (4 + 2 + 1) + 1; // skip transaction id, protocol id, function code data
                if (answer_message_length_tcp_full < answer_message_length_tcp)
                {
                    error = -6;
                    return;
                }

                // check slave id
                if (receive_buffer.get(6) != send_buffer.get(6))
                {
                    error = -4;
                    return;
                }
                else
                {
                    // strip MBAP header
                    receive_buffer.removeRange(0, MBAP_HEADER_LEN);
                }
                break;
        }

        // check error
        if ((receive_buffer.get(0) & 0xFF) > 0x80)
        {
            // exception response
            int byte1 = receive_buffer.get(1) & 0xFF;
            // A first byte above 0x80 marks an exception reply, and its code is mapped: 1 to -20,
            // 2 to -21, 3 to -22, 4 to -23. Any other code leaves error as it was.
            switch (byte1)
            {
                case 0x01: // illegal function
                    error = -20;
                    break;
                case 0x02: // illegal data address
                    error = -21;
                    break;
                case 0x03: // illegal data value
                    error = -22;
                    break;
                case 0x04: // slave device failure
                    error = -23;
                    break;
            }
        }
    }

    /**
     * Returns null with error set when the quantity is outside 1..MAX_COILS_IN_READ_MSG or Query
     * fails. Otherwise it strips the function code and byte count and unpacks the remaining bytes.
     */
    public boolean[] ReadCoils(byte slave_id, short starting_address, short quantity)
    {
        if (quantity < 0x0001)
        {
            error = -19;
            return null;
        }

        if (quantity > MAX_COILS_IN_READ_MSG)
        {
            error = -18;
            return null;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            // Converts 1-based to wire addresses: 1 becomes 0 and 0 becomes 0xFFFF. This is the
            // same pattern used by every addressed method below.
            starting_address--;
        }
        else
        {
            starting_address = (short)0xFFFF;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.READ_COILS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(quantity));

        // 6 = unit id + function code + 2 address bytes + 2 quantity bytes, used only by the MBAP
        // length field.
        Query(slave_id, (short)6);

        if (error != 0)
        {
            return null;
        }

        // Remove leading bytes (functon code and answer_length)
        receive_buffer.removeRange(0, 2);

        return booleanArrayFromByte(receive_buffer.toArray());
    }

    public boolean[] ReadDiscreteInputs(byte slave_id, short starting_address, short quantity)
    {
        if (quantity < 0x0001)
        {
            error = -19;
            return null;
        }

        if (quantity > MAX_DISCRETE_INPUTS_IN_READ_MSG)
        {
            error = -18;
            return null;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = (short)0xFFFF;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.READ_DISCRETE_INPUTS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(quantity));

        Query(slave_id, (short)6);

        if (error != 0)
        {
            return null;
        }

        // Remove leading bytes (functon code and answer_length)
        receive_buffer.removeRange(0, 2);

        return booleanArrayFromByte(receive_buffer.toArray());
    }

    /**
     * The answer PDU is function code, byte count, then 2 bytes per register; the registers are
     * returned one int per pair.
     */
    public int[] ReadHoldingRegisters(byte slave_id, short starting_address, short quantity)
    {
        if (quantity < 0x0001)
        {
            error = -19;
            return null;
        }

        if (quantity > MAX_HOLDING_REGISTERS_IN_READ_MSG)
        {
            error = -18;
            return null;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = (short)0xFFFF;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.READ_HOLDING_REGISTERS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(quantity));

        Query(slave_id, (short)6);

        if (error != 0)
        {
            return null;
        }

        byte bytes[] = receive_buffer.toArray();
        // A byte count greater than the bytes actually present gives -6 instead of reading past
        // the end.
        int byte_count = bytes[1]&0xFF;
        if (byte_count > bytes.length - 2)
        {
            error = -6;
            return null;
        }

        // An odd count drops the trailing byte: a count of 5 gives 2 registers.
        int registers_array[] = new int[byte_count/2];
        for (int i=0; i + 1 < byte_count; i=i+2)
        {
            registers_array[i/2] = ToUInt16(bytes, i + 2);
        }

        return registers_array;
    }

    /**
     * Unlike ReadHoldingRegisters, this returns the answer PDU as is, function code and byte count
     * included.
     */
    public byte[] ReadInputRegisters(byte slave_id, int starting_address, int quantity)
    {
        if (quantity < 0x0001)
        {
            error = -19;
            return null;
        }

        if (quantity > MAX_INPUT_REGISTERS_IN_READ_MSG)
        {
            error = -18;
            return null;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = -1;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.READ_INPUT_REGISTERS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(quantity));

        Query(slave_id, (short)6);

        if (error != 0)
        {
            return null;
        }

        return receive_buffer.toArray();
    }

    public byte[] ReadSlaveId(byte slave_id)
    {
        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.REPORT_SLAVE_ID);

        // 2 = unit id + function code; the returned array starts at the function code.
        Query(slave_id, (short)2);

        if (error != 0)
        {
            return null;
        }

        return receive_buffer.toArray();
    }

    /**
     * true is sent as 0xFF00 and false as 0x0000. On success the echoed address and value are
     * checked.
     */
    public void WriteSingleCoil(byte slave_id, short starting_address, Boolean value)
    {
        short outputValue = 0x0000;

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = (short)0xFFFF;
        }

        if (value)
        {
            outputValue = (short)0xFF00;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.WRITE_SINGLE_COIL);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(outputValue));

        Query(slave_id, (short)6);

        if (error == 0)
        {
            // The echo PDU is function code at 0, address at 1..2, value at 3..4.
            int rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);
            int rx_outputValue = ToUInt16(receive_buffer.toArray(), 3);

            if (rx_starting_address != (starting_address & 0xFFFF))
            {
                error = -7;
                return;
            }

            // Only an ON echo for an OFF request gives -9; an OFF echo for an ON request is not
            // flagged.
            if ((rx_outputValue == 0xFF00) && !value)
            {
                error = -9;
                return;
            }
        }
    }

    /**
     * Only the echoed address is checked (-7 on mismatch); the echoed value is not compared.
     */
    public void WriteSingleRegister(byte slave_id, int starting_address, int value)
    {
        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = -1;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.WRITE_SINGLE_REGISTER);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes(value));

        Query(slave_id, (short)6);

        if (error == 0)
        {
            int rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);

            if (rx_starting_address != (starting_address & 0xFFFF))
            {
                error = -7;
                return;
            }
        }
    }

    /**
     * Rejects null or empty arrays (-19) and more than MAX_COILS_IN_WRITE_MSG coils (-18). Packs
     * the coils into bytes, then checks the echoed address (-7) and quantity (-8).
     */
    public void WriteMultipleCoils(byte slave_id, short starting_address, boolean[] value)
    {
        byte[] vBytes;
        int rx_starting_address, rx_quantity;

        if (value == null)
        {
            error = -19;
            return;
        }

        if (value.length < 0x0001)
        {
            error = -19;
            return;
        }

        if (value.length > MAX_COILS_IN_WRITE_MSG) // max 1968 bits = 246 bytes
        {
            error = -18;
            return;
        }

        // coils addressed 1-16 are addressed in the data as 0-15
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = (short)0xFFFF;
        }

        // Rounds up to whole bytes: 10 coils give 2 bytes, so message_length is 9 (7
        // header-and-field bytes plus data).
        int length = (value.length / 8) + ((value.length % 8 == 0) ? 0 : 1);
        short message_length = (short)(7 + length);

        vBytes = byteArrayFromBoolean(value, length);

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.WRITE_MULTIPLE_COILS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes((short)value.length));
        send_buffer.add((byte)length);
        send_buffer.addAll(vBytes);

        Query(slave_id, message_length);

        if (error == 0)
        {
            rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);
            rx_quantity = ToUInt16(receive_buffer.toArray(), 3);

            if (rx_starting_address != (starting_address & 0xFFFF))
            {
                error = -7;
                return;
            }

            if (rx_quantity != value.length)
            {
                error = -8;
                return;
            }
        }
    }

    /**
     * Treats value as raw big-endian register bytes, two per register. Success is confirmed by the
     * echoed address (-7) and register count (-8).
     */
    public void WriteMultipleRegisters(byte slave_id, int starting_address, byte value[])
    {
        int rx_starting_address, rx_quantity;

        if (value == null)
        {
            error = -19;
            return;
        }

        if (value.length < 0x0001)
        {
            error = -19;
            return;
        }

        // pad odd length with a leading zero byte
        if (value.length % 2 != 0)
        {
            // An odd length gets a leading zero byte: {0x12, 0x34, 0x56} becomes {0x00, 0x12,
            // 0x34, 0x56}, which is 2 registers.
            byte temp_even_length_buffer[] = new byte[1];
            temp_even_length_buffer[0] = 0;
            byte temp_buffer[] = new byte[value.length+1];
            System.arraycopy(temp_even_length_buffer, 0, temp_buffer, 0, 1);
            System.arraycopy(value, 0, temp_buffer, 1, value.length);
            value = temp_buffer;
        }

        // The limit is tested after padding, so 123 input bytes become 124 and are rejected.
        if (value.length > 0x007B)
        {
            error = -18;
            return;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = -1;
        }

        // 7 = unit id + function code + address (2) + quantity (2) + byte count, plus the data
        // bytes.
        short message_length = (short)(7 + value.length);

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.WRITE_MULTIPLE_REGISTERS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes((short)value.length/2));
        send_buffer.add((byte)value.length);
        send_buffer.addAll(value);

        Query(slave_id, message_length);

        if (error == 0)
        {
            rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);
            rx_quantity = ToUInt16(receive_buffer.toArray(), 3);

            if (rx_starting_address != (starting_address & 0xFFFF))
            {
                error = -7;
                return;
            }

            if (rx_quantity != value.length/2)
            {
                error = -8;
                return;
            }
        }
    }

    /**
     * Each int supplies one register. The request carries value.length registers and 2 bytes per
     * register in the byte count.
     */
    public void WriteMultipleRegisters(byte slave_id, int starting_address, int value[])
    {
        int rx_starting_address, rx_quantity;

        if (value == null)
        {
            error = -19;
            return;
        }

        if (value.length < 0x0001)
        {
            error = -19;
            return;
        }

        if (value.length > MAX_HOLDING_REGISTERS_IN_WRITE_MSG) // max 246 bytes/123 registers
        {
            error = -18;
            return;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (starting_address != 0)
        {
            starting_address--;
        }
        else
        {
            starting_address = -1;
        }

        // Three registers give 7 + 6 = 13.
        short message_length = (short)(7 + value.length * 2);

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.WRITE_MULTIPLE_REGISTERS);
        send_buffer.addAll(getBytes(starting_address));
        send_buffer.addAll(getBytes((short)value.length));
        send_buffer.add((byte)(value.length * 2));
        for (int i=0; i<value.length; i++)
        {
            send_buffer.addAll(getBytes(value[i]));
        }

        Query(slave_id, message_length);

        if (error == 0)
        {
            rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);
            rx_quantity = ToUInt16(receive_buffer.toArray(), 3);

            if (rx_starting_address != (starting_address & 0xFFFF))
            {
                error = -7;
                return;
            }

            if (rx_quantity != value.length)
            {
                error = -8;
                return;
            }
        }
    }

    /**
     * Sends address, AND mask and OR mask; a valid echo repeats all three, checked at offsets 1, 3
     * and 5.
     */
    public void MaskWriteRegister(byte u8UnitID, short u16Address, short u16AndMask, short u16OrMask)
    {
        if (u16Address != 0)
        {
            u16Address--;
        }
        else
        {
            u16Address = (short)0xFFFF;
        }

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.MASK_WRITE_REGISTER);
        send_buffer.addAll(getBytes(u16Address));
        send_buffer.addAll(getBytes(u16AndMask));
        send_buffer.addAll(getBytes(u16OrMask));

        // 8 = unit id + function code + three 2-byte fields.
        Query(u8UnitID, (short)8);

        if (error == 0)
        {
            int rx_starting_address = ToUInt16(receive_buffer.toArray(), 1);
            if (rx_starting_address != (u16Address & 0xFFFF))
            {
                error = -7;
                return;
            }

            int rx_AndMask = ToUInt16(receive_buffer.toArray(), 3);
            if (rx_AndMask != (u16AndMask & 0xFFFF))
            {
                error = -14;
                return;
            }

            int rx_OrMask = ToUInt16(receive_buffer.toArray(), 5);
            if (rx_OrMask != (u16OrMask & 0xFFFF))
            {
                error = -15;
                return;
            }
        }
    }

    /**
     * Validates the read quantity and the write array separately. Both addresses use the 1-based
     * to wire conversion. The answer carries only the registers read, parsed as in
     * ReadHoldingRegisters.
     */
    public int[] ReadWriteMultipleRegisters(byte slave_id, int u16ReadAddress, int u16ReadQty, int u16WriteAddress, int value[])
    {
        if (value == null)
        {
            error = -19;
            return null;
        }

        if (u16ReadQty < 0x0001)
        {
            error = -19;
            return null;
        }

        if (value.length < 0x0001)
        {
            error = -19;
            return null;
        }

        if (u16ReadQty > MAX_HOLDING_REGISTERS_TO_READ_IN_READWRITE_MSG) // max 125 registers in read
        {
            error = -18;
            return null;
        }

        if (value.length > MAX_HOLDING_REGISTERS_TO_WRITE_IN_READWRITE_MSG) // max 121 registers in write
        {
            error = -18;
            return null;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (u16ReadAddress != 0)
        {
            u16ReadAddress--;
        }
        else
        {
            u16ReadAddress = -1;
        }

        // coils addressed 1-16 are addressed in the data as 0-15.
        if (u16WriteAddress != 0)
        {
            u16WriteAddress--;
        }
        else
        {
            u16WriteAddress = -1;
        }

        // 11 = unit id + function code + four 2-byte fields + byte count; two written registers
        // give 15.
        short message_length = (short)(11 + value.length * 2);

        InitTCPUDPMasterMessage();
        send_buffer.add((byte)ModbusCodes.READ_WRITE_MULTIPLE_REGISTERS);
        send_buffer.addAll(getBytes(u16ReadAddress));
        send_buffer.addAll(getBytes(u16ReadQty));
        send_buffer.addAll(getBytes(u16WriteAddress));
        send_buffer.addAll(getBytes((short)value.length));
        send_buffer.add((byte)(value.length * 2));

        for (int i=0; i<value.length; i++)
        {
            send_buffer.addAll(getBytes(value[i]));
        }

        Query(slave_id, message_length);

        if (error != 0)
        {
            return null;
        }

        // Answer PDU layout is function code, byte count, data; a count larger than the bytes
        // present gives -6.
        int read_byte_count = receive_buffer.get(1)&0xFF;
        if (read_byte_count > receive_buffer.size() - 2)
        {
            error = -6;
            return null;
        }

        int read_array[] = new int[read_byte_count/2];
        for (int i=0; i + 1 < read_byte_count; i=i+2)
        {
            read_array[i/2] = ToUInt16(receive_buffer.toArray(), i + 2);
        }

        return read_array;
    }

    /**
     * Query treats any value of 0 or more as a received byte. It treats -1 as no byte available,
     * which ends the frame once at least one byte has arrived.
     */
    abstract protected int ReceiveByte();
    /**
     * Expected to transmit the current send_buffer contents, already framed by Query.
     */
    abstract protected void Send();
    abstract public void Connect();
    abstract public void Disconnect();

    /**
     * Table-driven Modbus CRC-16: polynomial 0xA001 in reflected form and a starting value of
     * 0xFFFF.
     */
    static class CRC16
    {
        static int POLY = 0xA001;
        static int crcTable16[] = null;

        static void InitCRC16Tab()
        {
            int value, temp, crc;

            // Built once; later calls, from any new ModbusMaster, keep the existing table.
            if (crcTable16 == null)
            {
                crcTable16 = new int[256];
                for (value = 0; value < 256; value++)
                {
                    temp = value;
                    crc = 0;

                    for (int i = 0; i < 8; i++)
                    {
                        if (((crc ^ temp) & 0x0001) == 1)
                        {
                            crc = (crc >> 1) ^ POLY;
                        }
                        else
                        {
                            crc >>= 1;
                        }

                        temp >>= 1;
                    }

                    crcTable16[value] = crc;
                }
            }
        }

        /**
         * Indexes the table with the low byte of crc XOR the data byte, then folds the result into
         * crc shifted right by 8.
         */
        static int UpdateCRC16(int crc, Byte b)
        {
            int short_c, short_p;

            short_c = b & 0x00ff;
            short_p = crc;

            int ptr = ((short_c ^ short_p) & 0x00ff);

            return (crc >> 8) ^ crcTable16[ptr & 0x00FF];
        }

        /**
         * Processes length bytes starting at offset and returns the final CRC with its two bytes
         * swapped.
         */
        public static int CalcCRC16(byte[] data, int offset, int length)
        {
            int crc = 0x0000FFFF;    // initial value

            for (int i = 0; i < length; i++)
            {
                crc = UpdateCRC16(crc, data[i + offset]);
            }

            // swap bytes
            int uCRC_hi = (crc & 0xFF00) >> 8;
            int uCRC_lo = (crc & 0x00FF);
            // 0x1234 becomes 0x3412, which lets Query append the result high byte first.
            crc = (uCRC_lo << 8) | uCRC_hi;

            return crc;
        }
    }

    /**
     * Adds the bytes, wrapping at 256, then negates, so data plus LRC sums to 0 mod 256.
     */
    static class LRC
    {
        public static byte CalcLRC(byte[] aData, int offset, int length)
        {
            byte lrc = 0;

            for (int i = 0; i < length; i++)
            {
                lrc += aData[i + offset];
            }

            // A sum of 0x04 becomes 0xFC.
            lrc = (byte)-lrc;

            return lrc;
        }
    }

    /**
     * Inner class, so each instance belongs to a ModbusMaster. Before start() both times are 0, so
     * the elapsed time reads 0.
     */
    public class StopWatch
    {
        private long startTime = 0;
        private long stopTime = 0;
        private boolean running = false;

        public boolean isRunning()
        {
            return running;
        }

        public void start()
        {
            this.startTime = System.currentTimeMillis();
            this.running = true;
        }

        public void stop()
        {
            this.stopTime = System.currentTimeMillis();
            this.running = false;
        }

        // elapsed time in milliseconds
        public long getElapsedTime()
        {
            long elapsed;
            // While running it measures up to now, which is what lets Query's loop watch the
            // timeout; after stop() it is fixed.
            if (running)
            {
                elapsed = (System.currentTimeMillis() - startTime);
            } else
            {
                elapsed = (stopTime - startTime);
            }
            return elapsed;
        }

        // elapsed time in seconds
        public long getElapsedTimeSecs()
        {
            long elapsed;
            if (running) {
                // Integer division truncates: 1999 ms reports 1 second.
                elapsed = ((System.currentTimeMillis() - startTime) / 1000);
            } else {
                elapsed = ((stopTime - startTime) / 1000);
            }
            return elapsed;
        }
    }
}
