/*
 * Polls every five seconds to classify the current link as a token type and posts Token messages
 * to the UI handler. The types are a USB device matching the CX01 ids, any USB serial driver, a
 * Wi-Fi SSID containing "CX02", working internet, or nothing. Messages go out when the type
 * changes, on every poll while a device link stays up, and when the Wi-Fi signal level changes.
 * Without a device link it enables Wi-Fi and starts one scan; a caller then reports the wanted
 * SSID through wiFiScanResultAvailable, and the next poll joins that open network. setStop ends
 * the loop after dropping a CX02 connection.
 */
package it.norsatix.mobile.lov017.thread;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.entity.Token.TOKEN_TYPE;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class ThreadWiFi extends Thread {
	/**
	 * Volatile so a setStop call from another thread is seen by the loop; it is reset to false
	 * just before run returns.
	 */
	private volatile boolean stop;
	private Context context;
	private MyApplication myApplication;
	private WeakReference<MainActivity> activityReference;
	private UIThreadHandler UIThreadHandler;
	private WifiManager wifiManager = null;
	
	/**
	 * Null at first, so the first poll always posts a token of the detected type.
	 */
	private TOKEN_TYPE lastTokenType = null;
	/**
	 * Starts at 0, so a first measured level of 0 posts no signal-strength token.
	 */
	private int lastWifiStrength = 0;
	
	// Abilita la scansione. Le variabili wifiScanResultAvailable e SSID_REQ saranno riempite se i risultati della scansione
	// sono disponibili (tramite la wiFiScanResultAvailable)
	private boolean wifiScanRequested = false;
	/**
	 * Set by wiFiScanResultAvailable from another thread and cleared by the loop after the join
	 * attempt.
	 */
	private volatile boolean wifiScanResultAvailable = false;
	/**
	 * Written before the volatile flag is set, so once the loop reads the flag as true it also
	 * sees this value.
	 */
	private String SSID_REQ;
	
	public ThreadWiFi(UIThreadHandler UIThreadHandler, Context context){
		this.stop          = false;
		this.context       = context;
		this.UIThreadHandler  = UIThreadHandler;
		this.activityReference = new WeakReference<>(this.UIThreadHandler.getActivity());
		// The application is taken from the handler's activity at construction, so that activity
		// must exist then.
		this.myApplication = (MyApplication)this.activityReference.get().getApplication();
	}
	
	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	@Override
	public void run() {
		while (true){
			try {
				// The busy check comes before the stop check, so a stop request waits until the
				// application is no longer busy.
				if (myApplication.getIsBusy()) {
					Thread.sleep(1000);
					continue;
				}
				
				if (stop) {
					// Stoppa la scansione
					if (wifiManager != null) {
						if (wifiManager.isWifiEnabled()) {
							// Only a connection whose SSID contains "CX02" is dropped and its
							// network disabled; other networks are left as they are.
							if (wifiManager.getConnectionInfo().getSSID().contains("CX02")) {
								int networkId = wifiManager.getConnectionInfo().getNetworkId();
								wifiManager.disconnect();
								wifiManager.disableNetwork(networkId);
							}
						}
					}
					
					stop = false;
					return;
				}
				
				// Ottieni il WifiManager
				if (wifiManager == null) {
					
					wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				}
				
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				
				TOKEN_TYPE tokenType;
			
				UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		        
		        UsbDevice device = null;
		        
		        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		        
		        // Any matching device selects USB_CX01; if several match, the last one iterated is
		        // kept.
		        for (UsbDevice deviceRef : deviceList.values()) { 
		        	if (deviceRef.getProductId() == Constants.CX01_PRODUCT_ID && deviceRef.getVendorId() == Constants.CX01_VENDOR_ID) {
		        		device = deviceRef;
		        	} 
		        } 

		        final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager); 
				
				// The order sets the priority: a CX01 device beats any serial driver, which beats
				// a CX02 SSID, which beats internet. The network probe runs only when none of the
				// earlier cases apply.
				if (device != null) {
					tokenType = TOKEN_TYPE.USB_CX01;
				} else if (!drivers.isEmpty()) {
		        	tokenType = TOKEN_TYPE.USB_RS232;
		        }  else if (connectionInfo.getSSID() != null && connectionInfo.getSSID().contains("CX02")) {
		        	tokenType = TOKEN_TYPE.WIFI_CX02;
				} else if (hasActiveInternetConnection(context)) {
					tokenType = TOKEN_TYPE.WIFI_INTERNET;
				} else {
					tokenType = TOKEN_TYPE.WIFI_UNAVAILABLE;
				}
				
				if (tokenType == TOKEN_TYPE.WIFI_INTERNET || tokenType == TOKEN_TYPE.WIFI_UNAVAILABLE) {
					// Only one scan is started per cycle, because this flag is cleared only after
					// a scan result has been handled.
					if (!wifiScanRequested) {
						// Abilita e avvia la ricerca
						wifiManager.setWifiEnabled(true);
						wifiManager.startScan();
						wifiScanRequested = true;
					}
				}
				
				// A changed type is posted once; while a CX01, serial or CX02 link stays the same,
				// each poll posts CX_COM_UPDATE instead.
				if (lastTokenType != tokenType) {
					// Il tipo di token è cambiato!
					lastTokenType = tokenType;
					
					// Notifica il main thread
					Token result = new Token(lastTokenType);
					Message msg =  UIThreadHandler.obtainMessage();
					msg.obj = result;
					UIThreadHandler.sendMessage(msg);
				} else if (tokenType == Token.TOKEN_TYPE.WIFI_CX02 || tokenType == Token.TOKEN_TYPE.USB_CX01 || tokenType == Token.TOKEN_TYPE.USB_RS232) {
					Token result = new Token(TOKEN_TYPE.CX_COM_UPDATE);
					Message msg =  UIThreadHandler.obtainMessage();
					msg.obj = result;
					UIThreadHandler.sendMessage(msg);
				}
				
				// The RSSI is mapped to levels 0 to 3, and a token carrying the level as text is
				// posted only when it differs from the last one: levels 2 then 3 post "3".
				if (tokenType != Token.TOKEN_TYPE.WIFI_UNAVAILABLE) {
					// Assicurati che anche la forza del segnale sia aggiornata
					int level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 4);
					
					if (lastWifiStrength != level) {
						// Aggiorna la forza del segnale
						lastWifiStrength = level;
						
						Token result = new Token(TOKEN_TYPE.WIFI_SIGNAL_STRENGTH);
						result.setText(String.valueOf(lastWifiStrength));
						Message msg = UIThreadHandler.obtainMessage();
						msg.obj = result;
						UIThreadHandler.sendMessage(msg);
					}
				}
				
				if (wifiScanResultAvailable) {
					
					// Joining is skipped when already on a CX02 network; the SSID is quoted as
					// WifiConfiguration expects, and KeyMgmt.NONE means an open network without a
					// password.
					if (SSID_REQ != null && !wifiManager.getConnectionInfo().getSSID().contains("CX02")) {
						WifiConfiguration wifiConfiguration = new WifiConfiguration();
						wifiConfiguration.SSID = "\"" + SSID_REQ + "\"";
						wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	
						int networkId = wifiManager.addNetwork(wifiConfiguration);
						// addNetwork returns -1 on failure, in which case no switch is tried;
						// otherwise the wait compares getSSID, which reports quoted names, against
						// the quoted SSID.
						if (networkId != -1) {
							wifiManager.disconnect();
							wifiManager.enableNetwork(networkId, true);
							// Attende al massimo 30 s: una rete che non si raggiunge non ferma il polling
							for (int waited = 0; waited < 30 && !wifiManager.getConnectionInfo().getSSID().equals(wifiConfiguration.SSID) && stop == false; waited++){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Both flags are cleared whether or not the join succeeded, so the next poll
					// without a device link starts a new scan.
					wifiScanResultAvailable = false;
					wifiScanRequested = false;
				}
				
				// Esegui il "polling" sugli stati successivi
				Thread.sleep(5000);
			} catch (Exception e) {
				// An exception in a cycle is logged and the loop restarts at once, without the
				// five-second sleep.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only if an active network exists and a request to a fixed HTTPS address answers
	 * 200 within the 1.5 s connect and read timeouts; any other code, such as 204, or an
	 * IOException gives false.
	 */
	private boolean hasActiveInternetConnection(Context context) {
		if (isNetworkAvailable(context)) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.setReadTimeout(1500);
				urlc.connect();
				try {
					return (urlc.getResponseCode() == 200);
				} finally {
					urlc.disconnect();
				}
			} catch (IOException e) {
				Log.e("com.example.devicetool", "[ThreadWiFi] Error checking internet connection", e);
			}
		} else {
			Log.d("com.example.devicetool", "[ThreadWiFi] No network available!");
		}
		return false;
	}

	/**
	 * Checks only that some active network exists, not that it reaches the internet.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		return info != null;
	}
	
	/**
	 * Consenti la connessione ad una rete, identificata dall'SSID specificato
	 * @param SSID l'SSID della rete richiesta
	 */
	public void wiFiScanResultAvailable(String SSID) {
		this.SSID_REQ = SSID;
		this.wifiScanResultAvailable = true;
	}
}
