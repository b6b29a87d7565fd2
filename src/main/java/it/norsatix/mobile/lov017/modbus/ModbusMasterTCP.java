/*
 * Runs a Modbus master over a TCP socket to a stored host and port. Connect opens the socket with
 * a 500 ms timeout and wraps its streams in buffered data streams. If connected is still false
 * afterwards, it clears the socket and streams. Send discards unread input, then writes and
 * flushes send_buffer, and reconnects on a write error. ReceiveByte never blocks: it returns one
 * byte if one is buffered and otherwise -1, so the caller polls. Send and ReceiveByte synchronize
 * on the instance.
 */
package it.norsatix.mobile.lov017.modbus;

import android.util.Log;

import it.norsatix.mobile.lov017.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ModbusMasterTCP extends ModbusMaster {
      
      private Socket socket = null;  
    
      private DataInputStream dis = null;  
      private DataOutputStream dos = null;  
      private String _remote_host;
	  private int _port ;
	  private String TAG = "ModbusMasterTcp";
      
      public ModbusMasterTCP(int connectionType, String host, int port) {  
    	super();
        this.connection_type = connectionType;
        // Only the frame delay is set here; interchar_delay is not assigned by this constructor.
        this.interframe_delay = 0;
        this._remote_host = host;
        this._port = port;
    	
      }  
    
      public String get_remote_host() {
		return _remote_host;
	}

	public int get_port() {
		return _port;
	}

	public void Connect() {  

        try {  
        	this.socket = new Socket();
        	InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(this._remote_host),this._port);
          // A connect timeout raises SocketTimeoutException, which is an IOException, so it lands
          // in the last catch.
          this.socket.connect(socketAddress, 500);      
          if(this.socket.isConnected()){  
              dis = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));   
              dos = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream())); 
              this.connected = true;
          }  
        } catch (UnknownHostException e) {  
            Log.i(TAG,"Error connecting: UnknownHostException. "+e.getMessage());  
        } catch (SocketException e){  
            Log.i(TAG,"Error connecting: SocketException. "+e.getMessage());  
        } catch (IOException e) {  
            Log.i(TAG,"Error connecting: IOException. "+e.getMessage());  
        }  
        if(!this.connected){ 
          this.dis = null;
          this.dos = null;
          this.socket = null;
        }  
      }  

      public void Disconnect() {  
        // Each close is tried on its own, so a null stream or a failing close does not skip the
        // others.
        try{dis.close();}  
        catch (Exception e) {Log.i(TAG,"Error closing. "+e.getMessage());}  
        try{dos.close();}  
        catch (Exception e) {Log.i(TAG,"Error closing. "+e.getMessage());}  
        try{this.socket.close();}  
        catch (Exception e) {Log.i(TAG,"Error closing. "+e.getMessage());}  
        this.socket = null;
        this.connected=false;
      }  
    
      protected synchronized void Send() {   
        if(this.connected){  
          try{
			ByteArrayList array = new ByteArrayList();
            int res=0;
			// Bytes left over from an earlier exchange are read out and only logged, so the next
			// reply read starts with this request's response.
			while(this.dis.available()>0) {
				res = dis.read() & 0xFF;
				array.add((byte)res);
            }
			if (!array.isEmpty()) {
		        Log.i("modbsMasterTCP", "[App <-- Device (rubbish)] " + Utils.dataToString(array.toArray()));      	
			}
            this.dos.write(this.send_buffer.toArray(),0,this.send_buffer.size());
            this.dos.flush();
          } catch(IOException e){  
            Log.i(TAG, "Error writing. "+e.getMessage());  
            // The request is not written again after reconnecting.
            Disconnect(); 
            Connect();
          }  
        }  
      }  
    
      protected synchronized int ReceiveByte() {       
    	int byteRead=-1;
        if(this.connected){  
          try {  
		      if(this.dis.available()>0){                                  
                byteRead = this.dis.readByte() & 0xFF;  
		      }
          } catch (IOException e) {  
        	  Log.i(TAG, "Error reading: IOException. "+e.getMessage());  
              // After this, connected is false and later calls return -1 until Connect succeeds.
              Disconnect();
          }  
        }  
    	return byteRead;
      }  

  }
