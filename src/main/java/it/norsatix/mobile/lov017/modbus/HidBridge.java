package it.norsatix.mobile.lov017.modbus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * USB HID link to the CX01 dongle. Reports are 64 bytes in both directions: write pads a shorter
 * report with zeros, and every IN report is queued whole, as 64 bytes. The framing inside the
 * reports belongs to ModbusMasterUSB.
 */
public class HidBridge {

	private static final String TAG = "com.example.devicetool";
	private static final String ACTION_USB_PERMISSION = "it.norsatix.mobile.lov017.USB_PERMISSION";
	private static final int REPORT_SIZE = 64;
	private static final int WRITE_TIMEOUT = 1000;
	// A refused or unanswered permission prompt is asked again only after this many ms.
	private static final long PERMISSION_RETRY_DELAY = 10000;

	private Context _context;
	private int _productId;
	private int _vendorId;

	private volatile UsbDeviceConnection _connection;
	private UsbInterface _usbInterface;
	private UsbEndpoint _writeEndpoint;
	private UsbRequest _readRequest;
	private Thread _readingThread;
	private volatile boolean _isOpen = false;
	private long _permissionRequestTime = 0;

	private final Queue<byte[]> _receivedQueue = new LinkedList<byte[]>();
	// Reports written while the device is not open (the delay commands of ModbusMasterUSB's
	// constructor) wait here and are sent, in order, as soon as OpenDevice succeeds.
	private final Queue<byte[]> _pendingWrites = new LinkedList<byte[]>();

	public HidBridge(Context context, int productId, int vendorId) {
		this._context = context;
		this._productId = productId;
		this._vendorId = vendorId;
	}

	/**
	 * Finds the device by vendor and product id, opens it, claims the first interface that has an
	 * IN and an OUT endpoint and sends the reports written before. Without the user's permission
	 * the permission prompt is shown and false is returned; the next call after the grant opens.
	 */
	public synchronized boolean OpenDevice() {
		if (this._isOpen) {
			return true;
		}

		UsbManager usbManager = (UsbManager) this._context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			return false;
		}

		UsbDevice usbDevice = null;
		for (UsbDevice deviceRef : usbManager.getDeviceList().values()) {
			if (deviceRef.getVendorId() == this._vendorId && deviceRef.getProductId() == this._productId) {
				usbDevice = deviceRef;
				break;
			}
		}
		if (usbDevice == null) {
			Log.d(TAG, "[HidBridge][OpenDevice()] Device not found");
			return false;
		}

		if (!usbManager.hasPermission(usbDevice)) {
			requestPermission(usbManager, usbDevice);
			return false;
		}

		UsbInterface usbInterface = null;
		UsbEndpoint readEndpoint = null;
		UsbEndpoint writeEndpoint = null;
		for (int i = 0; i < usbDevice.getInterfaceCount() && usbInterface == null; i++) {
			UsbInterface intf = usbDevice.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				UsbEndpoint endpoint = intf.getEndpoint(j);
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					if (in == null) {
						in = endpoint;
					}
				} else if (out == null) {
					out = endpoint;
				}
			}
			if (in != null && out != null) {
				usbInterface = intf;
				readEndpoint = in;
				writeEndpoint = out;
			}
		}
		if (usbInterface == null) {
			Log.d(TAG, "[HidBridge][OpenDevice()] No IN and OUT endpoints");
			return false;
		}

		UsbDeviceConnection connection = null;
		try {
			connection = usbManager.openDevice(usbDevice);
		} catch (Exception e) {
		}
		if (connection == null) {
			return false;
		}
		if (!connection.claimInterface(usbInterface, true)) {
			connection.close();
			return false;
		}

		// The IN request is set up before the waiting reports go out, so their answers have
		// somewhere to arrive.
		UsbRequest readRequest = new UsbRequest();
		if (!readRequest.initialize(connection, readEndpoint)) {
			connection.releaseInterface(usbInterface);
			connection.close();
			return false;
		}

		this._connection = connection;
		this._usbInterface = usbInterface;
		this._writeEndpoint = writeEndpoint;
		this._readRequest = readRequest;
		synchronized (this._receivedQueue) {
			this._receivedQueue.clear();
		}
		this._isOpen = true;
		Log.d(TAG, "[HidBridge][OpenDevice()] Device opened");

		while (!this._pendingWrites.isEmpty()) {
			sendReport(this._pendingWrites.poll());
		}
		return true;
	}

	private void requestPermission(UsbManager usbManager, UsbDevice usbDevice) {
		long now = System.currentTimeMillis();
		if (this._permissionRequestTime != 0 && now - this._permissionRequestTime < PERMISSION_RETRY_DELAY) {
			return;
		}
		this._permissionRequestTime = now;
		try {
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			intent.setPackage(this._context.getPackageName());
			// The system adds the grant result to the intent, so from S it must be mutable.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
			PendingIntent permissionIntent = PendingIntent.getBroadcast(this._context, 0, intent, flags);
			usbManager.requestPermission(usbDevice, permissionIntent);
			Log.d(TAG, "[HidBridge][OpenDevice()] Permission requested");
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the thread that queues the IN reports until CloseTheDevice. Does nothing when the
	 * device is not open or the thread already runs.
	 */
	public synchronized void StartReadingThread() {
		if (!this._isOpen) {
			return;
		}
		if (this._readingThread != null && this._readingThread.isAlive()) {
			return;
		}
		final UsbDeviceConnection connection = this._connection;
		final UsbRequest readRequest = this._readRequest;
		this._readingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocate(REPORT_SIZE);
				while (_isOpen && connection == _connection) {
					boolean received = false;
					try {
						buffer.clear();
						boolean queued = readRequest.queue(buffer, REPORT_SIZE);
						if (queued && connection.requestWait() == readRequest) {
							int length = Math.min(buffer.position(), REPORT_SIZE);
							if (length > 0) {
								byte[] report = new byte[REPORT_SIZE];
								buffer.flip();
								buffer.get(report, 0, length);
								synchronized (_receivedQueue) {
									_receivedQueue.add(report);
								}
								received = true;
							}
						}
					} catch (Exception e) {
					}
					// A failure waits a little before the next try.
					if (!received && _isOpen) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}, "HidBridgeReader");
		this._readingThread.setDaemon(true);
		this._readingThread.start();
	}

	/**
	 * Sends one report, padded with zeros to 64 bytes (longer ones are cut). Before the device is
	 * open the report is kept and sent by OpenDevice.
	 */
	public synchronized void write(byte[] report) {
		byte[] packet = new byte[REPORT_SIZE];
		System.arraycopy(report, 0, packet, 0, Math.min(report.length, REPORT_SIZE));
		if (!this._isOpen) {
			this._pendingWrites.add(packet);
			return;
		}
		sendReport(packet);
	}

	private void sendReport(byte[] packet) {
		try {
			if (this._connection.bulkTransfer(this._writeEndpoint, packet, packet.length, WRITE_TIMEOUT) < 0) {
				Log.d(TAG, "[HidBridge][write()] Report not sent");
			}
		} catch (Exception e) {
		}
	}

	public boolean IsThereAnyReceivedData() {
		synchronized (this._receivedQueue) {
			return !this._receivedQueue.isEmpty();
		}
	}

	/**
	 * Returns the oldest received report (64 bytes), or null when none is waiting.
	 */
	public byte[] GetReceivedDataFromQueue() {
		synchronized (this._receivedQueue) {
			return this._receivedQueue.poll();
		}
	}

	/**
	 * Stops the reading thread and releases the device. OpenDevice may open it again.
	 */
	public void CloseTheDevice() {
		Thread readingThread;
		synchronized (this) {
			if (!this._isOpen) {
				return;
			}
			this._isOpen = false;
			readingThread = this._readingThread;
			this._readingThread = null;
			// Closing the request ends a wait for an IN report.
			try {
				this._readRequest.close();
			} catch (Exception e) {
			}
			try {
				this._connection.releaseInterface(this._usbInterface);
			} catch (Exception e) {
			}
			try {
				this._connection.close();
			} catch (Exception e) {
			}
			this._readRequest = null;
			this._connection = null;
			this._usbInterface = null;
			this._writeEndpoint = null;
		}
		try {
			if (readingThread != null) {
				readingThread.join(1000);
			}
		} catch (InterruptedException e) {
		}
		synchronized (this._receivedQueue) {
			this._receivedQueue.clear();
		}
	}
}
