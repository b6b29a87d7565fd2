/*
 * Runs a Modbus master over a HID device reached through HidBridge. Outgoing data goes in reports
 * with a four-byte header. Byte 0 is 1 and byte 1 is a length. Byte 2 is a type: 0 for a single
 * data frame or an ACK, 1 for part of a split frame, 2 for a command. Byte 3 is a rolling packet
 * number shared by data, ACKs and commands. ReceiveByte takes at most one queued report per call
 * and keeps it only if it carries the current packet number. It appends that report's data to
 * input_buffer and returns buffered bytes one at a time. The constructor writes two delay
 * commands, 500 and 20.
 */
package it.norsatix.mobile.lov017.modbus;

import android.app.Activity;

public class ModbusMasterUSB extends ModbusMaster {

	private HidBridge _device;
	private ByteArrayList input_buffer = new ByteArrayList();
	/**
	 * Starts at 0 and is advanced through 1 to 255 by inc_packet_num before each report.
	 */
	private int packet_num;
	/**
	 * Command codes written as byte 4 of a report built by Send_USB_Cmd.
	 */
	private byte CMD_DELAY_1 = 3;
	private byte CMD_DELAY_2 = 4;
	private byte CMD_RESET = 6;
	private byte CMD_STATUS = 7;
	
	
	/*
	@packet format
	no. of characters
	More on: number of frames of not received
	Continuation: frame number
	Command
	*/

	/**
	   Construct modbus master connected through USB
	   @param mode_type Modbus mode
	   @param colorado_usb_vid USB vendor id
	   @param colorado_usb_pid USB product id
	   @param activity Activity whose context is used to open the device
	*/

	public ModbusMasterUSB(int mode_type, int colorado_usb_vid, int colorado_usb_pid,
			Activity activity) { 
		super();
		switch (mode_type) {
		case 0:
			this.connection_type = 0;
			break;
		case 1:
			this.connection_type = 1;
			
		}
		this._device = new HidBridge(activity.getBaseContext(), colorado_usb_pid, colorado_usb_vid);
	    this.Delay_USB_1(500);
	    this.Delay_USB_2(20);
	}
	
	
	@Override
	public void Connect() {
		if (this._device !=null) {
	      this.connected = this._device.OpenDevice();
		  if(this.connected){  
		      this._device.StartReadingThread();
		  }
		}   
	}

	@Override
	public void Disconnect() {
		this._device.CloseTheDevice();
		this.connected = false;
	}

	@Override
	protected void Send() {
		byte[] usb_msg;
		// Clearing first means bytes from an earlier reply cannot leak into this exchange's reads.
		this.input_buffer.clear();
		if(this._device != null){
		  if (this.connected) {
	        if (this.send_buffer.size() > 60) {
	        	int bytesSent=0;
	        	int frame_num=0;
	        	int size=this.send_buffer.size();
		        long last_frame_data_size = 0;
		        int net_packets=60;
	          // Example: 130 bytes give remainder 10 and three frames. The first two carry 60
	          // bytes each with length byte 0. The last gets lastPackSize 180 - 130 = 50, so its
	          // length byte is 10 and it carries ten data bytes. For 120 bytes there are two full
	          // frames, and the last length byte is 60.
	          last_frame_data_size = size % 60;
	          if (last_frame_data_size > 0) {
	            net_packets = (byte)(1 + (size - last_frame_data_size) / 60);
	          } else {
	            net_packets = (byte)(size / 60);
	          }
	          usb_msg = new byte[64];
	          while (frame_num<=(net_packets-1))
	          {
	            // Each frame takes a new packet number, so a reply is matched against the number
	            // of the last frame sent.
	            inc_packet_num();
	        	usb_msg[0] = 1;
	            if (frame_num == (net_packets - 1)) {
	        	  long lastPackSize = ((frame_num+1) * 60) - size;
	              usb_msg[1] = (byte)(60 - (lastPackSize));
	            } else{
	              usb_msg[1] = (byte)0;
	            }
	        	
	            usb_msg[2] = (byte)1;
	            usb_msg[3] = (byte)(this.packet_num & 0xFF);
	            if ((frame_num+1)*60 > size)
	            {
	              for (int i = 0; i <= (size - frame_num * 60 - 1); i++)
	              {
	                usb_msg[4 + i] = this.send_buffer.get(bytesSent);
	                bytesSent++;
	              }
	             } else {
	              for (int j = 0; j <= 59; j++)
	              {
	                usb_msg[4 + j] = this.send_buffer.get(bytesSent);
	                bytesSent++;
	              }
	            }
	            
	            this._device.write(usb_msg);
	     
	            frame_num++;
	          }
	          return;
	        }
	        // Up to 60 bytes go in one report sized to the payload plus the header, not padded to
	        // 64.
	        int packet_lenght = this.send_buffer.size();
	        byte[] usb_msg1 = new byte[packet_lenght + 4];
	        inc_packet_num();
	        usb_msg1[0] = 1;
	        usb_msg1[1] = (byte)packet_lenght;
	        usb_msg1[2] = 0;
	        usb_msg1[3] = (byte)(this.packet_num & 0xFF);
			System.arraycopy(this.send_buffer.toArray(), 0, usb_msg1, 4, this.send_buffer.size());
	        this._device.write(usb_msg1);
		  }
		}
	}

	
	@Override
	protected int ReceiveByte() {
	    if (this._device.IsThereAnyReceivedData()) {
	      byte[] usb_msg = this._device.GetReceivedDataFromQueue();
	      
	        if (usb_msg != null) {
	        	
	           // Reports with another packet number are dropped. In a received report, byte 0 is
	           // the length, byte 1 set to 1 asks for an ACK, byte 2 is the packet number, and
	           // data starts at byte 3.
	           if ((usb_msg[2]&0xFF) == (this.packet_num & 0xFF))
					{
						int length = usb_msg[0];
						if (length > usb_msg.length) {
							length = usb_msg.length - 3;
						}
	
					    for (int k = 3; k < (3 + length); k++) {
					    	this.input_buffer.add(usb_msg[k]);
	
					    }
					    if(usb_msg[1]==(byte)1) {
					        // send_ACK advances packet_num, so the next report is accepted only if
					        // it carries the ACK's number.
					        this.send_ACK();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    }
					}
	        } 
	    }
	   //read first byte from buffer

	    int byteRead;
	    if (this.input_buffer.size()>0){
	      byteRead = ((this.input_buffer.get(0)&0xFF));
	      this.input_buffer.remove(0);
	    } else {
	      byteRead = -1;
	    }
	    return byteRead;

	}

	/**
	 * Wraps 255 back to 1, so 0 is never used after the first call.
	 */
	private void inc_packet_num() {
		if (this.packet_num == 255) {
			this.packet_num = 1;
		} else {
			this.packet_num = (packet_num + 1);
		}
	}
	
	private void send_ACK() {
		byte[] packet = new byte[4];
		inc_packet_num();
	    packet[0] = 1;
	    packet[1] = 0;
	    packet[2] = 0;
	    packet[3] = (byte)(this.packet_num & 0xFF);
	    this._device.write(packet);
	}
	
	  private void Send_USB_Cmd(byte command, byte b1, byte b2, byte b3, byte b4)
	  {
		byte[] tmp = new byte[9];
	    inc_packet_num();
	    tmp[0] = 1;
	    tmp[1] = 5;
	    tmp[2] = 2;
	    tmp[3] = (byte)(this.packet_num & 0xFF);
	    tmp[4] = command;
	    tmp[5] = b1;
	    tmp[6] = b2;
	    tmp[7] = b3;
	    tmp[8] = b4;
	    this._device.write(tmp);
	  }
	  
	  private void Delay_USB_1(long data)
	  {
	    // Splits the value into four big-endian bytes; 500 gives 0, 0, 1, 244.
	    byte msb = (byte) ((data & 0xFF000000) / 16777216);
	    byte midHigh = (byte) ((data & 0xFF0000) / 65536);
	    byte midLow = (byte) ((data & 0xFF00) / 256);
	    byte lsb = (byte) (data & 0xFF);
	    this.Send_USB_Cmd(CMD_DELAY_1, msb, midHigh, midLow, lsb);
	  }

	  private void Delay_USB_2(long data)
	  {
	    byte msb = (byte) ((data & 0xFF000000) / 16777216);
	    byte midHigh = (byte) ((data & 0xFF0000) / 65536);
	    byte midLow = (byte) ((data & 0xFF00) / 256);
	    byte lsb = (byte) (data & 0xFF);
	    this.Send_USB_Cmd(CMD_DELAY_2,msb, midHigh, midLow, lsb);
	  }

	  public void Reset_USB()
	  {
	    this.Send_USB_Cmd(CMD_RESET, (byte)0, (byte)0, (byte)0, (byte)0);
	  }
	
}
