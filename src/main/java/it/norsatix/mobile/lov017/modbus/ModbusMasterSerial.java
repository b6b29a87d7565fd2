/*
 * Opens a USB serial adapter for a Modbus master. The constructor picks the first driver the
 * default prober finds, opens its first port with the given line settings and sets connected. Send
 * writes send_buffer, then zeroes the inter-character timestamp and drops queued bytes, so each
 * reply is read with no leftovers. ReceiveByte returns one byte per call. It reads chunks of up to
 * 50 bytes into a queue and polls the port until a byte arrives or interchar_delay has passed
 * since the last byte, timed by sw_ch.
 */
package it.norsatix.mobile.lov017.modbus;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ModbusMasterSerial extends ModbusMaster {
	private UsbSerialPort serialPort;
	private UsbDeviceConnection connection;

	/**
	 * Bytes read in one chunk but not yet handed out; ReceiveByte drains this before it reads the
	 * port again.
	 */
	private Queue<Byte> _receivedQueue = new LinkedList<Byte>();

	private long char_tmo;
	
	/**
	   Construct modbus master connected through a USB serial adapter
	   @param modbusMode Modbus mode
	   @param baudRate Serial baud rate
	   @param dataBits Serial data bits
	   @param stopBits Serial stop bit
	   @param parity Serial Parity
	*/

	public ModbusMasterSerial(int modbusMode, int baudRate, int dataBits, int stopBits, int parity,
							  Activity activity) {
		super();
		// Modes other than 0 and 1 leave connection_type unchanged.
		switch (modbusMode) {
		case 0:
			this.connection_type = 0;
			break;
		case 1:
			this.connection_type = 1;
			
		}

        UsbManager manager = (UsbManager) activity.getBaseContext().getSystemService(Context.USB_SERVICE);

        // Each early return leaves connected as it was and skips the delay calculation at the end
        // of the constructor.
        if (manager == null) {
            return;
        }

        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        if (drivers.isEmpty()) {
            return;
        }
        UsbSerialDriver driver = drivers.get(0);

        connection = manager.openDevice(driver.getDevice());


        if (connection == null) {
            return;
        }

        serialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
        try {
			serialPort.open(connection);
	
			serialPort.setParameters(baudRate, dataBits, stopBits, parity);
			this.connected = true;
		} catch (IOException e) {
			// A port that did not open or take the line settings is released and not used.
			try {
				serialPort.close();
			} catch (IOException e1) {
			}
			serialPort = null;
		}
        // The delays are computed even when opening the port failed, since the catch block does
        // not return.
        this.interframe_delay = super.GetInterframeDelay(baudRate, dataBits, parity, stopBits);
        this.interchar_delay = super.GetIntercharDelay(baudRate, dataBits, parity, stopBits);
    }

	@Override
	public void Connect() {
		// Only a port kept by the constructor can be reopened; a failed open there set it to null.
		if (serialPort == null) {
			return;
		}
		try {
			serialPort.open(connection);
			this.connected = true;
		} catch (IOException e) {
		}
	}


	@Override
	public void Disconnect() {

		try {
			serialPort.close();
			this.connected = false;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void Send() {

		try {
			serialPort.write(this.send_buffer.toArray(), 500);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.char_tmo = 0L;
		this._receivedQueue.clear();
	}

	@Override
	protected int ReceiveByte() {

	    byte[] data = new byte[50];
	    int iBytesRead=0;
	    if (!this._receivedQueue.isEmpty()) {
	      return this._receivedQueue.poll() & 0xFF;
	    }
	    if (!this.sw_ch.isRunning()) {
	      this.sw_ch.start();
	    }
	    boolean received = false;
	    int byteRead =-1;
	    do
	    {

	    	try {
				// Waits up to 50 ms for data; a return of 0 means nothing arrived, and the loop
				// then checks the inter-character window.
				iBytesRead = serialPort.read(data, 50);
		   		 if (iBytesRead > 0) {
	    	    	 for(int k=0;k<iBytesRead;k++){
	    	    		 this._receivedQueue.add((byte) (data[k] & 0xFF));
	    	    	 }
	    	    	 byteRead = this._receivedQueue.poll() & 0xFF;
			        	received = true;
		        	} else {
		      		 received = false;
		      		 byteRead=-1;
		        }

			} catch (IOException e) {
				byteRead=-1;
				e.printStackTrace();
			}
	    }
	    while ((!received) && (this.sw_ch.getElapsedTime() - this.char_tmo < this.interchar_delay));
	    if (received) {
	      this.char_tmo = this.sw_ch.getElapsedTime();
	    }

	   // -1 means no byte arrived within the inter-character window, or the read failed.
	   return byteRead;  
	}
}
