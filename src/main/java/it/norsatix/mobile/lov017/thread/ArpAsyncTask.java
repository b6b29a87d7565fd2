/*
 * Searches the local network for devices and records what it finds. doInBackground keeps the first
 * two octets of the phone's DHCP address and tries every host x.y.0.0 to x.y.254.255. A host that
 * answers a ping gets a four-byte probe on TCP 30718, and a 124-byte reply yields the value p and
 * a slave number s. These drive a Modbus slave-id read for the driver Loader, and each identified
 * model becomes a line "description;host;p;s;t". The lines go to the application object and
 * replace this SSID's database rows, while progress and the final close go to the activity's
 * dialog.
 */
package it.norsatix.mobile.lov017.thread;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.driver.Loader;
import it.norsatix.mobile.lov017.modbus.ModbusMasterTCP;
import it.norsatix.mobile.lov017.sqlite.DbManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ArpAsyncTask extends AsyncTask<Void, Integer, String> {
    private String driverFolder;
    private String culture;
    private WeakReference<MainActivity> activityReference;
    private int progress = 0;
    /**
     * These s_ fields hold labelled DHCP values, filled once at the start of doInBackground.
     */
    private String s_dns1;
    private String s_dns2;
    private String s_gateway;
    private String s_ipAddress;
    private String s_leaseDuration;
    private String s_netmask;
    private String s_serverAddress;

    public ArpAsyncTask(MainActivity context, String driverFolder, String culture) {
        super();
        activityReference = new WeakReference<>(context);
        this.culture = culture;
        this.driverFolder = driverFolder;
    }

    /**
     * Runs instead of onPostExecute when the task is cancelled, so the search dialog is closed on
     * both paths.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        activityReference.get().showGenericDialog(Constants.CLOSE_LAN_SEARCH_DIALOG);
    }

    @Override
    protected String doInBackground(Void... voids) {
        WifiManager wm = (WifiManager) activityReference.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wm.getDhcpInfo();
        s_dns1 = "DNS 1: " + intToIp(d.dns1);
        s_dns2 = "DNS 2: " + intToIp(d.dns2);
        s_gateway = "Default Gateway: " + intToIp(d.gateway);
        s_ipAddress = "IP Address: " + intToIp(d.ipAddress);
        s_leaseDuration = "Lease Time: " + String.valueOf(d.leaseDuration);
        s_netmask = "Subnet Mask: " + intToIp(d.netmask);
        s_serverAddress = "Server IP: " + intToIp(d.serverAddress);

        StringBuilder sb = new StringBuilder();

        try {
            InetAddress ipAddress = InetAddress.getByName(intToIp(d.ipAddress));
            byte[] address = ipAddress.getAddress();
            // Ping timeout in milliseconds for each host, kept short because the sweep covers 255
            // × 256 addresses.
            int timeout = 10;

            StopWatch stopwatch = new StopWatch();
            // The outer loop sets the third octet to 0..254 and the inner loop the fourth to
            // 0..255. Both loops check isCancelled, so a cancel takes effect within one host.
            for (int i = 0; i < 255; i++) {
                if (isCancelled())
                    break;

                for (int a = 0; a < 256; a++) {
                    Socket soc = null;
                    try {
                        if (isCancelled())
                            break;

                        // Only the last two octets are overwritten, so the sweep stays inside the
                        // device's own first two octets whatever the netmask.
                        address[2] = (byte) i;
                        address[3] = (byte) a;
                        ipAddress = InetAddress.getByAddress(address);

                        int p = 0;
                        int s = 0;
                        if (ipAddress.isReachable(timeout)) {
                            Log.i("com.lovatoelectric", ipAddress.getHostAddress() + " reachable");
                            soc = new Socket();
                            // connect has no timeout argument, so it waits until the host accepts
                            // or the system gives up.
                            soc.connect(new InetSocketAddress(ipAddress, 30718));
                            if (soc.isConnected()) {
                                Log.i("com.lovatoelectric", "socket connected to " + ipAddress.getHostAddress() + ":30718");
                                BufferedInputStream in;
                                in = new BufferedInputStream(soc.getInputStream());
                                DataInputStream din = new DataInputStream(in);
                                DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(soc.getOutputStream()));

                                byte[] bytes = {0, 1, 0, (byte) 0xf8};
                                while(din.available() > 0) din.read();  // Clear buffer
                                dout.write(bytes, 0, bytes.length);
                                dout.flush();

                                // Spins for up to 1000 ms until exactly 124 bytes are available.
                                // Any other count leaves p and s at 0, and the host is skipped.
                                stopwatch.start();
                                while (stopwatch.getElapsedTime() < 1000 && din.available() != 124);
                                if(din.available() == 124)
                                {
                                    bytes = new byte[din.available()];
                                    din.read(bytes);

                                    // Bytes 24 and 25 form an unsigned little-endian 16-bit value.
                                    // For example, bytes 0xF6 and 0x01 give 246 + 1×256 = 502.
                                    p = (bytes[24] < 0?(bytes[24] + 256):bytes[24]) + (bytes[25] < 0?(bytes[25] + 256):bytes[25])*256;

                                    // s is p's offset above 500, 1000 or 10000 when p is in
                                    // 501..755, 1001..1255 or 10001..10255, and 1 otherwise. For
                                    // example 502 gives 2; 1005 gives 5 (the first test sets 1,
                                    // which is then overwritten); 80 gives 1.
                                    if (p > 500 && p < 756) s = p - 500;
                                    else s = 1;
                                    if (p > 1000 && p < 1256) s = p - 1000;
                                    if (p > 10000 && p < 10256) s = p - 10000;
                                }

                                din.close();
                                dout.close();
                                soc.close();
                            }

                            // Every reply sets s to at least 1, so in practice a host reaches the
                            // Modbus stage only when p came out nonzero.
                            if (p != 0 && s != 0) {
                                byte[] slaveId = null;
                                ModbusMasterTCP mmTCP = new ModbusMasterTCP(0, ipAddress.getHostAddress(), p);
                                mmTCP.Connect();
                                if (mmTCP.Connected()) {
                                    int t = 0;
                                    // Runs up to four rounds, t = 0..3; rounds 0 and 1 read the
                                    // slave id twice and later rounds once. A failed round
                                    // disconnects and builds a new master with t as its first
                                    // argument before trying again.
                                    while (slaveId == null && t <= 3) {
                                        Log.i("com.lovatoelectric", "Modbus connected to " + ipAddress.getHostAddress() + ":" + p);
                                        slaveId = mmTCP.ReadSlaveId((byte) s);
                                        if (slaveId == null && t <= 1)
                                            slaveId = mmTCP.ReadSlaveId((byte) s);

                                        if (slaveId != null) {
                                            // Byte 2 of the reply becomes the driver key as
                                            // lowercase two-digit hex, so 0x4A gives "0x4a"; byte
                                            // 3, read unsigned, is the sub-driver.
                                            String driver = String.format("0x%02x", slaveId[2] & 0xFF);
                                            int subDriver = slaveId[3] & 0xFF;

                                            Loader loader = new Loader(driverFolder, activityReference.get(), culture);
                                            loader.load(driver, subDriver, slaveId);

                                            // Hosts whose id loads no model are left out. The t
                                            // written here is the round that succeeded.
                                            if (loader.getModel() != null) {
                                                sb.append(loader.getModel().getDescription(culture));
                                                sb.append(";");
                                                sb.append(ipAddress.getHostAddress());
                                                sb.append(";");
                                                sb.append(p);
                                                sb.append(";");
                                                sb.append(s);
                                                sb.append(";");
                                                sb.append(t);
                                                sb.append("\n");
                                            }

                                            mmTCP.Disconnect();
                                        } else {
                                            t++;

                                            mmTCP.Disconnect();
                                            mmTCP = new ModbusMasterTCP(t, ipAddress.getHostAddress(), p);
                                            mmTCP.Connect();
                                        }
                                    }
                                    // The connection of the last round is closed as well.
                                    if (slaveId == null)
                                        mmTCP.Disconnect();
                                }
                            }
                        }
                    } catch (IOException e) {
                        // I/O failures on a single host are skipped silently
                    } catch (Exception e) {
                        // Any other failure is logged, and the sweep moves on to the next host.
                        Log.i("com.lovatoelectric", "Error connecting: Exception. " + e.getMessage());
                    } finally {
                        // The probe socket (and its streams) is closed on a failure too.
                        try {
                            if (soc != null)
                                soc.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // The percentage comes from the sweep position: i = 127, a = 128 gives (32385
                    // + 128) × 100 / 65025 = 50, and the last host (254, 255) gives exactly 100.
                    // It is published only when it changes.
                    if (progress != (i * 255 + a) * 100 / 65025) {
                        publishProgress(progress = (i * 255 + a) * 100 / 65025);
                    }
                }
            }

            // An empty result still splits into one empty string. lanDevices then holds one
            // single-part entry, and one row with an empty device is saved.
            String[] devices = sb.toString().split("\n");
            ArrayList<String[]> lanDevices = new ArrayList<>();
            for (final String dev : devices) {
                String[] parts = dev.split(";");

                lanDevices.add(parts);
            }

            if (!lanDevices.isEmpty()) {
                MyApplication application = (MyApplication) activityReference.get().getApplication();
                application.setLanDevices(lanDevices);
            }

            WifiManager wifi = (WifiManager) activityReference.get().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
            if (wifi != null){
                // The SSID of the current connection is the key for the saved rows.
                String wifiSSID = wifi.getConnectionInfo().getSSID();

                DbManager dbmanager = new DbManager(activityReference.get());
                dbmanager.open();
                // Clearing this SSID's rows first leaves only the latest scan stored for the
                // network.
                dbmanager.delete(wifiSSID);

                for (final String dev : devices) {
                    // Each result line is saved whole, in its semicolon form, as the device
                    // column.
                    dbmanager.save(wifiSSID, dev);
                }

                dbmanager.close();
            }
        } catch (IOException io) {
            // Only resolving the device's own address can land here; nothing is then scanned or
            // saved, and an empty string is returned.
            io.printStackTrace();
        }

        // onPostExecute ignores this string; results reach the rest of the app through the
        // application object and the database.
        return sb.toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage from publishProgress, 0..100.
        activityReference.get().setGenericDialogProgress(values[0], R.string.dsa_lan_search);
    }

    @Override
    protected void onPostExecute(String result) {
        activityReference.get().showGenericDialog(Constants.CLOSE_LAN_SEARCH_DIALOG);
    }

    /**
     * DhcpInfo holds the first octet in the lowest byte, so 0x0101A8C0 gives 192.168.1.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Times the wait for a probe reply; start resets the start time, so one instance serves every
     * host.
     */
    public class StopWatch {
        private long startTime = 0;
        private long stopTime = 0;
        private boolean running = false;


        public void start() {
            this.startTime = System.currentTimeMillis();
            this.running = true;
        }


        public void stop() {
            this.stopTime = System.currentTimeMillis();
            this.running = false;
        }


        /**
         * While running, this is the time since the last start; after stop, it is the fixed span
         * from start to stop.
         */
        long getElapsedTime() {
            long elapsed;
            if (running) {
                elapsed = (System.currentTimeMillis() - startTime);
            } else {
                elapsed = (stopTime - startTime);
            }
            return elapsed;
        }
    }
}
