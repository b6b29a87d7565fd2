package it.norsatix.mobile.lov017.thread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.SelectionMode;
import it.norsatix.mobile.lov017.Utils;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.dialog.FileDialog;
import it.norsatix.mobile.lov017.driver.Command;
import it.norsatix.mobile.lov017.driver.Loader;
import it.norsatix.mobile.lov017.driver.Measure;
import it.norsatix.mobile.lov017.driver.MenuParameterCkb;
import it.norsatix.mobile.lov017.driver.Model;
import it.norsatix.mobile.lov017.driver.Parameter;
import it.norsatix.mobile.lov017.driver.SubMenu;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;
import it.norsatix.mobile.lov017.html.HtmlCreator;
import it.norsatix.mobile.lov017.modbus.ModbusMaster;
import it.norsatix.mobile.lov017.modbus.ModbusMasterLogEventListener;
import it.norsatix.mobile.lov017.modbus.ModbusMasterSerial;
import it.norsatix.mobile.lov017.modbus.ModbusMasterTCP;
import it.norsatix.mobile.lov017.modbus.ModbusMasterUSB;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no input, reports integer percentages as progress and returns nothing. The real result
 * travels from the background step to onPostExecute through the modbusMessages field. An AsyncTask
 * runs at most once, so state that must outlive a token is kept in static fields.
 */
public class ThreadDevice extends AsyncTask<Void, Integer, Void>
{
    /**
     * Receives every follow-up token and log line this task posts, and supplies the context,
     * activity, WebView and driver loader in the constructor.
     */
    private UIThreadHandler uith;

    /**
     * Shared by every instance, so a connection opened for one token serves the next.
     * modbusConnect replaces it when the transport or the TCP endpoint changes. close, a failed
     * connect, or a reboot in doSendCommand or writeParameters sets it to null, so the next
     * connect builds a new one.
     */
    private static ModbusMaster myModbus = null;
    /**
     * Forwards each log line of the master to the handler as a LOG_DEBUG token. modbusConnect
     * registers it once per master, and any exception while posting is dropped, so logging cannot
     * interrupt an exchange.
     */
    private ModbusMasterLogEventListener myModbusMasterLogEventListener = new ModbusMasterLogEventListener() {

        @Override
        public void log(String s) {

            try {

                Token token = new Token(Token.TOKEN_TYPE.LOG_DEBUG);
                token.setText(s);

                Message message = uith.obtainMessage();
                message.obj = token;

                uith.sendMessage(message);

            } catch (Exception e) { /* SILENT EXCEPTION */ }
        }
    };

    /**
     * Endpoint of a TCP master. modbusConnect compares it with the current master to decide
     * whether the master must be rebuilt; connectionType is passed to the TCP master as is.
     */
    private String ip;
    private int port;
    private int connectionType;
    /**
     * Unit address sent with every read and write of this instance.
     */
    private byte slave_addr;

    /**
     * Result of doInBackground, read by onPostExecute on the UI thread. Its number of elements and
     * their meaning differ by token type, and each doLoaded* method checks the layout it expects.
     */
    private byte[][] modbusMessages;
    /**
     * The token served by this instance; its type selects the work in both doInBackground and
     * onPostExecute.
     */
    private Token myToken;
    /**
     * Last MENU_CLICK or SUBMENU_CLICK token. doSentParameters posts it again after a write, so
     * the same page is read back.
     */
    private static Token lastTokenParametersRequest = null;
    /**
     * Token stopped by refreshPasswords while the device passwords are read. doReadPasswords posts
     * it again and clears this field.
     */
    private static Token lastDevPwdToken = null;
    /**
     * READ_PASSWORDS token that doKeepAlive posts once the device has answered as the same device.
     */
    private static Token afterKeepAliveTDevTk= null;
    /**
     * Token stopped by refreshPasswords when the driver has no device passwords; doKeepAlive posts
     * it after a successful keep-alive. Both parked keep-alive tokens are dropped when the device
     * changed or did not answer.
     */
    private static Token afterKeepAliveUIThTk= null;
    /**
     * Static so that a later bind can unregister the callback registered by an earlier instance.
     */
    private static ConnectivityManager.NetworkCallback wifiNetworkCallback = null;

    /**
     * Weak references keep a running background step from holding the context, the activity or the
     * WebView alive; each use calls get() again.
     */
    private WeakReference<Context> contextReference;
    private WeakReference<MainActivity> activityReference;
    private WeakReference<WebView> webViewReference;
    /**
     * Driver data of the connected device: model, measures, parameters, menus, commands and
     * enumerations. It is reloaded in doLoadDeviceDetails and after a successful parameter write.
     */
    private Loader driverLoader;

    /**
     * Delay for follow-up tokens that continue the current operation. The four timeouts below are
     * set with setRxTimeout before the event, measure, parameter and command exchanges
     * respectively.
     */
    private static final int ASYNC_MESSAGE_DELAY = 50;          // 50 ms
    private static final int MODBUS_EVENTS_TIMEOUT = 1000;      // 1000 ms
    private static final int MODBUS_MEASURES_TIMEOUT = 750;     // 750 ms
    private static final int MODBUS_PARAMETERS_TIMEOUT = 750;   // 750 ms
    private static final int MODBUS_COMMANDS_TIMEOUT = 2000;    // 2000 ms

    private MyApplication myApplication;
    /**
     * Set by close and reset by every constructor, so doInBackground skips only a task that was
     * created before STOP and runs after it.
     */
    private static boolean is_closing = false;
    /**
     * Set by doLoadDeviceDetails; doLoadedDeviceDetail shows its message when no driver model was
     * found.
     */
    private Exception lastThrownException;



    /**
     * Called with the handler that owns the web page. The activity must be reachable at this
     * point, because the application object is taken from it without a check.
     */
    public ThreadDevice(UIThreadHandler uith,
                            Token token,
                            String ip,
                            int port,
                            int connectionType,
                            byte slave_addr)
    {

        this.uith = uith;
        this.ip = ip; this.port = port; this.connectionType = connectionType; this.slave_addr = slave_addr;
        this.myToken = token;


        // ===== UI Thread handler references =====

        contextReference = new WeakReference<>(uith.getContext());
        activityReference = new WeakReference<>(uith.getActivity());
        webViewReference = new WeakReference<>(uith.getWebView());
        // Application-wide state used throughout: connection availability, model, parameter map,
        // authentication flags, event log counters and folders.
        myApplication = (MyApplication)activityReference.get().getApplication();

        driverLoader = uith.getDriverLoader();


        // A task created after STOP reopens the flow; see is_closing.
        is_closing=false;

    }

    // Bind the process network to the wifi network
    private void bindWifiNetwork()
    {
        // Below API 21 no request is made, and the process keeps the default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final ConnectivityManager connection_manager = (ConnectivityManager) contextReference.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Request for any network with the Wi-Fi transport. onAvailable fires for each
            // matching network that becomes available.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            //set the transport type do WIFI
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);


            if (connection_manager != null) {
                // One callback at a time: the one of an earlier master is dropped.
                if (wifiNetworkCallback != null)
                    connection_manager.unregisterNetworkCallback(wifiNetworkCallback);
                connection_manager.registerNetworkCallback(builder.build(), wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {

                        // The binding is process-wide, so from then on the app's sockets,
                        // including the TCP master's, use that Wi-Fi network. API 23 and later use
                        // the instance method; older levels use the static one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connection_manager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true only when a master exists and reports Connected(). On false the caller sets the
     * master to null, so the next token starts over. InterruptedException from the retry pauses
     * reaches doInBackground.
     */
    private boolean modbusConnect() throws InterruptedException
    {
        boolean ret = false;
        // Transport priority: USB, then serial, then LAN, then any connection over Wi-Fi. An
        // existing master is disconnected before it is replaced; a TCP one also when the endpoint
        // changes.
        if (myApplication.isCX01Available() && !(myModbus instanceof ModbusMasterUSB)) {
            if (myModbus!=null)
                myModbus.Disconnect();
            myModbus = new ModbusMasterUSB(0, Constants.CX01_VENDOR_ID, Constants.CX01_PRODUCT_ID, activityReference.get());        // USB VID - PID of the external modbus controller device
        }
        else if (myApplication.isRs232Available() && !(myModbus instanceof ModbusMasterSerial)) {
            if (myModbus!=null)
                myModbus.Disconnect();
            myModbus = new ModbusMasterSerial(0, 115200, 8, 1, 0, activityReference.get());
        }
        else if (myApplication.isLanAvailable() && ((!(myModbus instanceof ModbusMasterTCP)) || ((ModbusMasterTCP)myModbus).get_port() != this.port || !((ModbusMasterTCP)myModbus).get_remote_host().equals(this.ip) )  ) {
            if (myModbus!=null)
                myModbus.Disconnect();
            myModbus = new ModbusMasterTCP(connectionType, ip, port);

        }
        else if (myApplication.isConnectionAvailable() && !myApplication.isCX01Available() && !myApplication.isRs232Available() && !myApplication.isLanAvailable()  && ((!(myModbus instanceof ModbusMasterTCP)) || ((ModbusMasterTCP)myModbus).get_port() != this.port || !((ModbusMasterTCP)myModbus).get_remote_host().equals(this.ip) )  ) {
            if (myModbus!=null)
                myModbus.Disconnect();
            myModbus = new ModbusMasterTCP(connectionType, ip, port);
            // The process is bound to Wi-Fi only in this branch, that is, when no USB, serial or
            // LAN transport is reported available.
            bindWifiNetwork();
        }


        // Checking the listener count keeps one registration per master, even when many tasks
        // reuse it.
        if (myModbus.ModbusMasterLogEventListenerCount() < 1)
            myModbus.addModbusMasterLogEventListener(myModbusMasterLogEventListener);

        if (myModbus != null)
        {
            // Makes up to three Connect() attempts, each followed by a 500 ms pause. A reused
            // master that is still connected skips the loop at no cost, while one that stays down
            // costs about 1.5 s of pauses before false is returned.
            int retry = 0;
            while (!myModbus.Connected() && retry < 3)
            {
                Log.d("com.example.devicetool","[ThreadDevice][modbusConnect()] Connecting to " + ip +":"+ port + " connectionType: "+connectionType);

                    myModbus.Connect();

                Log.d("com.example.devicetool","[ThreadDevice][modbusConnect()] Connected: " + myModbus.Connected());

                    Thread.sleep(500);

                retry++;
            }

        }


        if (myModbus != null && myModbus.Connected())
            ret = true;


        return ret;
    }

    /**
     * Ends the session: sets is_closing, disconnects and drops the master. With no master it does
     * nothing, not even set is_closing.
     */
    private void close() {

        if (myModbus != null) {

            Log.d("com.example.devicetool","[ThreadDevice][close()]");
            is_closing=true;
            myModbus.Disconnect();
            myModbus = null;

        }
    }


    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground.
        super.onPreExecute();

        // onPostExecute clears this again; it runs after every background step, whatever the
        // outcome.
        myApplication.setIsBusy(true);

        // Auto-refresh tokens are the periodic polls. Skipping this block keeps the page already
        // on screen and leaves the progress bars hidden during polling.
        if (!myToken.isAutoRefresh()) {
            switch (myToken.getTokenType()) {

                case LOAD_ALARMS_PAGE:
                    // Loads the empty alarms page now, on the UI thread; doLoadedAlarmsPage later
                    // fills it through setAlarms. The event log page below is filled through
                    // setEvents.
                    webViewReference.get().loadDataWithBaseURL("fake://fake", HtmlCreator.getAlarms(contextReference.get()), "text/html", "UTF-8", null);
                    break;

                case LOAD_EVENTLOG_PAGE:
                    webViewReference.get().loadDataWithBaseURL("fake://fake", HtmlCreator.getEventLog(contextReference.get()), "text/html", "UTF-8", null);
                    break;

                default:
                    break;

            }

            // The view lookups are wrapped, so a missing view or activity only skips the progress
            // display.
            try {

                ProgressBar circularProgressBar = (ProgressBar) activityReference.get().findViewById(R.id.circularProgressBar);
                ProgressBar progressBar = (ProgressBar) activityReference.get().findViewById(R.id.progressBar);
                // Switches the menu's busy icon on; onPostExecute switches it off.
                activityReference.get().updateBusyMenuDrawable(true);

                if (circularProgressBar != null && progressBar != null) {

                    circularProgressBar.setVisibility(View.VISIBLE);
                    circularProgressBar.setProgress(0);

                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);

                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try {

            // A task created before STOP and run afterwards does no device work; see is_closing.
            if (is_closing)
                return null;

            // With no connection the master is kept as is and nothing is read. modbusMessages
            // stays null, so onPostExecute only clears the busy state.
            if (!myApplication.isConnectionAvailable())
                return null;

            // If the connect fails, the master is set to null and no handler runs. This token is
            // not retried here, but the next one builds a fresh master.
            if (modbusConnect())
            {
                switch (myToken.getTokenType()) {

                    case LOAD_ALARMS_PAGE:
                        modbusMessages = doLoadAlarmsPage();
                        break;

                    case LOAD_EVENTLOG_PAGE:
                        modbusMessages = doLoadEventLogPage(true);
                        break;


                    case LOAD_DEVICE_DETAILS:
                        modbusMessages = doLoadDeviceDetails();
                        break;

                    case KEEP_ALIVE:
                        modbusMessages = doKeepAlive();
                        break;

                    case EVENT_LOG_READ_DONE:
                        modbusMessages = doEventLogReadDone();
                        break;

                    // Cases without an assignment leave modbusMessages null; their results arrive
                    // through the tokens they post.
                    case EVENT_LOG_LOAD_MORE:
                        doEventLogReadMore();
                        break;

                    case EVENT_LOG_RESET:
                        doEventLogReset();
                        break;

                    case EVENT_LOG_SAVE:
                        modbusMessages = doEventLogSave();
                        break;

                    case MEASURE_CLICK:
                        doMeasureClick();
                        break;

                    case MEASURE_READ_DONE:
                        modbusMessages = doMeasureReadDone();
                        break;

                    case MENU_CLICK:
                        modbusMessages = doMenuClick();
                        break;

                    case SUBMENU_CLICK:
                        modbusMessages =doSubmenuClick();
                        break;

                    case READ_PARAMETERS:
                        modbusMessages = doReadParameters();
                        break;

                    case SAVE_FILE_PARAMETERS:
                        modbusMessages = doSaveFileParameters();
                        break;

                    case SEND_PARAMETERS:
                        doSendParameters(true);
                        break;

                    case SEND_PARAMETERS_ALL:
                        doSendParameters(false);
                        break;

                    case SENT_PARAMETERS:
                        modbusMessages = doSentParameters(true);
                        break;

                    case SENT_PARAMETERS_ALL:
                        modbusMessages = doSentParameters(false);
                        break;

                    case SEND_COMMAND:
                        modbusMessages = doSendCommand();
                        break;

                    case READ_PASSWORDS:
                        modbusMessages = doReadPasswords();
                        break;

                    case IMPORT_FILE_PARAMETERS:
                        doImportFileParameters(myToken);
                        break;

                    case PARAMETER_CLICK:
                        modbusMessages = doParameterClick(myToken);
                        break;

                    // Disconnects but keeps the master object, so the next token reconnects the
                    // same master through modbusConnect's retries.
                    case DISCONNECT_DEVICE:
                        myModbus.Disconnect();
                        break;

                    // Unlike DISCONNECT_DEVICE, this drops the master and marks the flow as
                    // closing.
                    case STOP:
                        close();
                        break;



                    default:
                        modbusMessages = null;
                        break;
                }

            }
            else
                myModbus = null;           // Connection with device is lost


        } catch (InterruptedException ex) {
            // Reached only from the pauses in modbusConnect, because the do* methods that sleep
            // catch their own exceptions; modbusMessages is still null at that point.
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other exception ends the step quietly. onPostExecute still runs and clears the
            // busy state.
            return null;
        }

        return null;
    }

    /**
     * Runs on the UI thread with the value passed to publishProgress. Both bars are updated even
     * while hidden during auto-refresh rounds.
     */
    @Override
    protected void onProgressUpdate(Integer... params) {

        ProgressBar circularProgressBar = (ProgressBar) activityReference.get().findViewById(R.id.circularProgressBar);
        ProgressBar progressBar = (ProgressBar) activityReference.get().findViewById(R.id.progressBar);
        if (circularProgressBar != null && progressBar != null) {
            circularProgressBar.setProgress(params[0]);
            progressBar.setProgress(params[0]);
        }


    }

    @Override
    protected void onPostExecute(Void result) {

        // Only token types that produce a result are handled here. A null result, as after an
        // early return or a deferred token, goes straight to the cleanup.
        if (modbusMessages != null)
            switch (myToken.getTokenType()) {

                case LOAD_ALARMS_PAGE:
                    doLoadedAlarmsPage(modbusMessages);
                    break;

                case LOAD_DEVICE_DETAILS:
                    // The slave id answer is the only element doLoadDeviceDetails produces.
                    doLoadedDeviceDetail(modbusMessages[0]);
                    break;

                case KEEP_ALIVE:
                    doLoadedKeepAlive(modbusMessages);
                    break;

                case EVENT_LOG_READ_DONE:
                    doLoadedEventLogReadDone(modbusMessages);
                    break;

                case EVENT_LOG_SAVE:
                    doEventLogSaved(modbusMessages);
                    break;
                case MEASURE_READ_DONE:
                    doLoadedMeasureReadDone(modbusMessages);
                    break;

                case MENU_CLICK:
                    doLoadedMenuClick(modbusMessages);
                    break;

                case SUBMENU_CLICK:
                    doLoadedSubmenuClick(modbusMessages);
                    break;

                // A failed password read returns the same code-and-description pair as a failed
                // parameter read, so both use the toast in doLoadedReadParameters. A successful
                // password read returns null and shows nothing.
                case READ_PARAMETERS:
                case READ_PASSWORDS:
                    doLoadedReadParameters(modbusMessages);
                    break;

                case SAVE_FILE_PARAMETERS:
                    doLoadedSaveFileParameters(modbusMessages);
                    break;

                case SENT_PARAMETERS:
                case SENT_PARAMETERS_ALL:
                    doLoadedSentParameters(modbusMessages);
                    break;

                case SEND_COMMAND:
                    doLoadedSendCommand(modbusMessages);
                    break;

                case PARAMETER_CLICK:
                    doLoadedParameterClick(modbusMessages);
                    break;

                default:
                    break;

            }

        // The cleanup runs for every token, including those that returned early, so the busy flag
        // is cleared after each step.
        try {
            myApplication.setIsBusy(false);

            ProgressBar circularProgressBar = (ProgressBar) activityReference.get().findViewById(R.id.circularProgressBar);
            ProgressBar progressBar = (ProgressBar) activityReference.get().findViewById(R.id.progressBar);
            activityReference.get().updateBusyMenuDrawable(false);

            if (circularProgressBar != null && progressBar != null) {
                circularProgressBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) { }

    }

    // ############################################################
    // ########## CUSTOM THREAD "DEVICE" METHODS ##################
    // ############################################################

    /**
     * Try to check if the device is online and build the correct driver for it
     *
     * Next method to execute: modbusMessages to doLoadedDeviceDetails
     *
     * @return byte[][] : slave id response of the device
     */

    private byte[][] doLoadDeviceDetails() {

        // Holds the raw slave id answer, or null when the device did not answer. It is returned
        // even when the later steps fail, so onPostExecute still tries to show the details.
        byte[][] modbusMessages = new byte[1][];
        modbusMessages[0] = myModbus.ReadSlaveId(slave_addr);  // Response bytes: [2] = id, [3] = version

        try {

            // Without this permission nothing is scheduled, so neither a keep-alive nor a retry
            // follows this read.
            if (activityReference.get().checkSelfPermission(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS)) {

                Token token;

                if (modbusMessages[0] != null) {

                    // Byte 2 becomes a lower-case hex code, for example 26 gives "0x1a". Byte 3 is
                    // taken unsigned, for example -2 becomes 254.
                    String id_code = String.format("0x%02x", (0xFF & modbusMessages[0][2]));
                    int firmware_version = modbusMessages[0][3] & 0xFF;

                    // Picks the driver for this code and firmware, passing the full answer as
                    // well. getModel() stays null when no driver matches.
                    driverLoader.load(id_code, firmware_version, modbusMessages[0]);


                    if (driverLoader.getModel() != null) {

                        Model cModel = driverLoader.getModel();
                        myApplication.setModel(cModel);
                        myApplication.setDriverDevicePwdsAvailable(driverLoader.isDevicePasswordsAvailable());


                        LinkedHashMap<String, Parameter> passwordParameters = driverLoader.getPasswordsParameters();
                        // The password parameters are read 50 ms later, ahead of the keep-alive,
                        // so the authentication state matches the device early on.
                        if (passwordParameters != null) {

                            Token tDevicePwd = new Token(Token.TOKEN_TYPE.READ_PASSWORDS, Constants.TOKEN_NO_INTERVAL);
                            tDevicePwd.setParameters(passwordParameters);

                            Message message = uith.obtainMessage();
                            message.obj = tDevicePwd;
                            uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);


                        }
                    }

                    // A device that answered is followed by KEEP_ALIVE, and one that did not by
                    // another LOAD_DEVICE_DETAILS. Both are posted 3000 ms later, after any
                    // password read queued above.
                    token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE, Constants.TOKEN_NO_INTERVAL);

                }
                else {

                    // The disconnect makes modbusConnect reopen the link before the next
                    // LOAD_DEVICE_DETAILS attempt.
                    myModbus.Disconnect();
                    token = new Token(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS, Constants.TOKEN_NO_INTERVAL);

                }

                Message message = uith.obtainMessage();
                message.obj = token;
                uith.sendMessageDelayed(message, 3000);

            }

            return modbusMessages;

        } catch (Exception e) {

            // Kept so that doLoadedDeviceDetail can show the message on the unknown-device page.
            lastThrownException = e;
            return modbusMessages;

        }
    }


    /**
     * Load the device image and details (Image, Description, Firmware version and Event logger)
     *
     * @param modbusMessage : Modbus response with device details
     */

    private void doLoadedDeviceDetail(byte[] modbusMessage) {

        // A null answer leaves the page unchanged; the retry posted by doLoadDeviceDetails takes
        // over.
        if (modbusMessage != null)
            try {

                String id_code = String.format("0x%02x", (0xFF & modbusMessage[2]));
                int firmware_version = modbusMessage[3] & 0xFF;

                if (driverLoader.getModel() != null) {

                    Model cModel = driverLoader.getModel();
                    myApplication.setModel(cModel);
                    myApplication.setDriverDevicePwdsAvailable(driverLoader.isDevicePasswordsAvailable());

                    webViewReference.get().loadUrl("javascript:setDevice('" + cModel.getDescription(myApplication.getCulture()) + "')");
                    webViewReference.get().loadUrl("javascript:setVersion('" + String.valueOf(firmware_version) + "')");

                    File cFile = null;
                    // The image name combines the hex id with two-digit family and customer codes,
                    // for example id "0x1a", family 3 and customer 5 give "0x1a0305.gif". A
                    // negative code selects the generic "0x1axxxx.gif".
                    if (cModel.getFamilyCode() >= 0 && cModel.getCustomerCode() >= 0)
                        cFile = new File(myApplication.getImagesFolder(), String.format("%s%02d%02d.gif", id_code, cModel.getFamilyCode(), cModel.getCustomerCode()));
                    else
                        cFile = new File(myApplication.getImagesFolder(), String.format("%sxxxx.gif", id_code));

                    // The specific image is tried first, then "<id>.gif"; if neither file exists,
                    // no image is set. The chosen file is sent inline as a base64 data URL.
                    if (cFile.exists())
                        webViewReference.get().loadUrl("javascript:setImage('data:image/gif;base64," + Utils.convertFileToBase64(cFile.getAbsolutePath()) + "')");
                    else {
                        cFile = new File(myApplication.getImagesFolder(), id_code + ".gif");
                        if (cFile.exists())
                            webViewReference.get().loadUrl("javascript:setImage('data:image/gif;base64," + Utils.convertFileToBase64(cFile.getAbsolutePath()) + "')");
                    }

                    // The event log button is enabled only when the model defines a
                    // getPuntatoreEventi address, which every event log read uses.
                    if (myApplication.getModel().getPuntatoreEventi() != null && !myApplication.getModel().getPuntatoreEventi().equals(""))
                            activityReference.get().setButtonEventLogEnabled();
                    else
                            activityReference.get().setButtonEventLogDisabled();

                } else {

                    // Reached when the driver loader found no model. The message of the exception
                    // recorded in doLoadDeviceDetails becomes the page content.
                    doLoadMessagePage(contextReference.get().getString(R.string.device_unknown), lastThrownException.getMessage());

                }

            } catch (Exception e) {
                doLoadMessagePage(contextReference.get().getString(R.string.device_unknown), e.getMessage());
            }


    }

    /**
     * Mantains active Modbus communication
     *
     * @return slave id response, or "LoadHomePage" when the device changed or did not answer
     */
    private byte[][] doKeepAlive() {

        // Holds the slave id answer, or the marker "LoadHomePage", which doLoadedKeepAlive turns
        // into a return to the home page.
        byte[][] modbusMessages = new byte[1][];
        modbusMessages[0] = myModbus.ReadSlaveId(slave_addr);

        if (modbusMessages[0]!=null)
            if (driverLoader.differentDevice(modbusMessages[0])) {
                modbusMessages[0] = "LoadHomePage".getBytes();
                myApplication.resetDeviceAccess();
                afterKeepAliveTDevTk = null; afterKeepAliveUIThTk = null;
                lastDevPwdToken = null;
            }
            else {

                // For the same device, the tokens parked by refreshPasswords are released, the
                // password read first. Each field is cleared before posting, so each token is sent
                // once.
                if (afterKeepAliveTDevTk != null) {
                    Message message = uith.obtainMessage();
                    message.obj = afterKeepAliveTDevTk;
                    afterKeepAliveTDevTk = null;
                    uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);
                }

                if (afterKeepAliveUIThTk != null) {
                    Message message = uith.obtainMessage();
                    message.obj = afterKeepAliveUIThTk;
                    afterKeepAliveUIThTk = null;
                    uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);
                }
            }

        // With no answer, the same reset is done as for a different device. Then the master is
        // disconnected, and LOAD_DEVICE_DETAILS is retried after the default keep-alive interval
        // parsed from its preference default.
        if (modbusMessages[0] == null) {
            modbusMessages = new byte[1][];
            modbusMessages[0] = "LoadHomePage".getBytes();
            myApplication.resetDeviceAccess(); afterKeepAliveTDevTk = null; afterKeepAliveUIThTk = null; lastDevPwdToken = null;
            myModbus.Disconnect();

            // On fail keep alive, next token to add in the tokens queue
            Token token = new Token(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS);
            Message message = uith.obtainMessage();
            message.obj = token;
            int MODBUS_DELAY_ASYNC_MESSAGE = Integer.parseInt(Constants.PREF_DEFAULT_DEVICE_KEEP_ALIVE);
            uith.sendMessageDelayed(message, MODBUS_DELAY_ASYNC_MESSAGE);

        }

        return modbusMessages;


    }


    private void doLoadedKeepAlive(byte[][] modbusMessages) {

        // Only the marker triggers navigation; a normal slave id answer leaves the page as it is.
        if (modbusMessages != null && modbusMessages[0] !=null && new String(modbusMessages[0]).equals("LoadHomePage"))
            activityReference.get().selectItem(Constants.NAV_HOME, false);     //Back to device home page

    }



    /**
     * Read the alarm measures and collect the active ones
     *
     * @return modbusMessages : descriptions of the active alarms separated by ';'
     */
    private byte[][] doLoadAlarmsPage() {

        // Collects the descriptions of the active alarms joined with ';', for example active
        // alarms A and B give "A;B".
        StringBuilder measureAlarms = new StringBuilder();

        try {

            // The alarm measures are those of the menu id stored in preferences, parsed as a
            // short. A value outside the short range throws and leaves the list empty.
            String myID = Utils.getPreference(contextReference.get(), Constants.PREF_ID_MENU_MEASURE_ALARMS, Constants.PREF_DEFAULT_ID_MENU_MEASURE_ALARMS);
            int dispId = Short.parseShort(myID);

            LinkedHashMap<Integer, Measure> myMeasures = driverLoader.filterMeasures((short) dispId);

            byte[][] modbusMessages = new byte[myMeasures.size()][];

            int i = 0;
            for (Measure myMeasure : myMeasures.values()) {

                // Progress is published before each read, for example 4 measures give 0, 25, 50
                // and 75.
                publishProgress((i * 100 / myMeasures.size()));
                // Each measure is read once, with no retries; a measure that does not answer is
                // not listed.
                modbusMessages[i] = myModbus.ReadInputRegisters(slave_addr, Integer.decode(myMeasure.getIndirizzoModbus()), (myMeasure.getLunghezza()));

                if (modbusMessages[i] != null)
                    try {

                        // A mask takes precedence over the scale. Scaling is long division, so
                        // with scale 10 any raw value from 10 to 19 becomes 1.
                        long myMeasureValue = Utils.modbusMessageToLong(modbusMessages[i], myMeasure.getFormato());
                        if (myMeasure.getMaskBegin() != -1 && myMeasure.getMaskEnd() != -1) {                                                                      //Apply mask
                            myMeasureValue = Utils.applyMask(myMeasureValue, myMeasure.getMaskBegin(), myMeasure.getMaskEnd());
                        } else if (myMeasure.getScala() > 1) {                                                                                                      //Apply scale factor
                            myMeasureValue = myMeasureValue / myMeasure.getScala();
                        }

                        // Only a converted value of exactly 1 counts as active; any other value,
                        // including a masked value above 1, is inactive.
                        if (myMeasureValue == 1) {      //Active alarm

                            measureAlarms.append(measureAlarms.length() > 0 ? ";" : "");
                            measureAlarms.append(myMeasure.getDescription(myApplication.getCulture()));

                        }

                    } catch (Exception ex) {
                        // SILENT ERROR
                    }

                i++;

            }
        } catch (Exception ex) { }


        // Next token for update [LOAD THE PAGE AFTER 3 SECONDS]
        Token token = new Token(Token.TOKEN_TYPE.LOAD_ALARMS_PAGE);
        // The next poll is scheduled whatever happened above, using the default alarm interval. It
        // is marked auto-refresh, so onPreExecute does not reload the page.
        token.setAutoRefresh(true);
        Message message = uith.obtainMessage();
        message.obj = token;
        int MODBUS_DELAY_ASYNC_MESSAGE = Integer.parseInt(Constants.PREF_DEFAULT_ALARMS_INTERVAL);
        uith.sendMessageDelayed(message, MODBUS_DELAY_ASYNC_MESSAGE);


        // Always a single element, so an empty list still reaches setAlarms and clears the alarms
        // shown. The text goes through Utils.jsEncode before it is placed in the quoted javascript
        // argument.
        return new byte[][]{Utils.jsEncode(measureAlarms.toString()).getBytes()};

    }

    /**
     * Show the active alarms
     *
     * @param modbusMessages : active alarms
     */

    private void doLoadedAlarmsPage(byte[][] modbusMessages) {

        if (modbusMessages != null && modbusMessages[0] != null) {


            String alarms = new String(modbusMessages[0]);
            webViewReference.get().loadUrl("javascript:setAlarms('" + alarms + "')");

            if (myApplication.isDebugEnabled())
                webViewReference.get().loadUrl("javascript:enableDebug()");

        }


    }



    /**
     * Build the event log page and refresh automatically
     *
     * @param mustDefineEvents : reset the event log counters before reading
     */

    private byte[][] doLoadEventLogPage(boolean mustDefineEvents) {


        try {

            // Only a page opened by the user resets the state, not a poll or the reread after new
            // events. The number of events to show comes from preferences, and pointer and counter
            // go to -1.
            if (mustDefineEvents && !myToken.isAutoRefresh()) {

                myApplication.setEventLogNumber(Short.parseShort(Utils.getPreference(contextReference.get(), Constants.PREF_EVENT_LOG_NUMBER, Constants.PREF_DEFAULT_EVENT_LOG_NUMBER)));
                myApplication.setEventLogPointer((short) -1);
                myApplication.setEventLogCounter((short) -1);

            }


            // A single register at the getContatoriEventi address holds both the event counter
            // (Utils.getByte index 2) and the pointer (index 1).
            byte[] modbusMessage = myModbus.ReadInputRegisters(slave_addr, Integer.decode(myApplication.getModel().getContatoriEventi()), 1);


            boolean hasEvents = false;
            if (modbusMessage != null) {

                try {

                    long evtCounterValues = Utils.modbusMessageToLong(modbusMessage, "");
                    short counter = Utils.getByte(evtCounterValues, 2);
                    short pointer = Utils.getByte(evtCounterValues, 1);

                    // A changed pointer means new events. After the reset to -1, any other pointer
                    // value read counts as new, so the first poll loads the list.
                    if (pointer != myApplication.getEventLogPointer())
                        hasEvents = true;

                    myApplication.setEventLogCounter(counter);
                    myApplication.setEventLogPointer(pointer);

                } catch (Exception ex) {
                    // SILENT EXCEPTION
                }
            }


            // New events are read 50 ms later by EVENT_LOG_READ_DONE. Otherwise the page polls
            // again after the default event log interval.
            if (hasEvents) {

                // Read the new events [LOAD THE PAGE AFTER 0.050 SECONDS]
                Token token = new Token(Token.TOKEN_TYPE.EVENT_LOG_READ_DONE);

                Message message = uith.obtainMessage();
                message.obj = token;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

            } else {

                Token token = new Token(Token.TOKEN_TYPE.LOAD_EVENTLOG_PAGE);
                token.setAutoRefresh(true);

                Message message = uith.obtainMessage();
                message.obj = token;

                int EVLOG_DELAY_ASYNC_MESSAGE = Integer.parseInt(Constants.PREF_DEFAULT_EVENT_LOG_INTERVAL);
                uith.sendMessageDelayed(message, EVLOG_DELAY_ASYNC_MESSAGE);  // [LOAD THE PAGE AFTER 3 SECONDS]

            }

            if (myApplication.isDebugEnabled())
                webViewReference.get().loadUrl("javascript:enableDebug()");


        } catch (Exception e) { /* SILENT EXCEPTION */ }

        // The page itself was loaded in onPreExecute, so onPostExecute has nothing to do here.
        return null;       //Return null for next onPostExecute
    }

    private byte[][] doEventLogReadDone() {

        byte[][] modbusMessage = null;

        JSONArray modbusMessages = new JSONArray();
        // Reads at most as many events as the page shows. While the counter is still -1 the loop
        // is skipped and an empty JSON array is returned.
        int evtCounter = Math.min(myApplication.getEventLogNumber(), myApplication.getEventLogCounter());    //Number of event to load in eventlog
        Model cModel = myApplication.getModel();

        try {

            myModbus.setRxTimeout(MODBUS_EVENTS_TIMEOUT);

            // Events are numbered from 1. Each index is written to the getContatoriEventi
            // register, then getEventiLength registers are read at the getPuntatoreEventi address.
            // Progress takes two steps per event, for example with 4 events: 12 and 25 for the
            // first, 87 and 100 for the last.
            for (int i = 1; i <= evtCounter; i++) {

                publishProgress((((i * 2) - 1) * 100 / (evtCounter * 2)));

                myModbus.WriteSingleRegister(slave_addr, Integer.decode(cModel.getContatoriEventi()), i);

                publishProgress((i * 100 / evtCounter));

                byte[] readEvt = myModbus.ReadInputRegisters(slave_addr, Integer.decode(cModel.getPuntatoreEventi()), Integer.decode(cModel.getEventiLength()));

                // An event that does not answer or cannot be decoded is left out, so the array can
                // hold fewer entries than the loop count.
                if (readEvt != null)
                    try {

                        String message = Utils.modbusMessageToString(readEvt, driverLoader.getModel().getDevice_encoding());
                        modbusMessages.put(message);

                    } catch (Exception ex) { /* SILENT EXCEPTION */ }

            }

            // The list becomes one JSON string. The call below schedules the next poll without
            // resetting the counters. Because the pointer was just stored, that poll finds new
            // events only if the device logged some since.
            modbusMessage = new byte[][]{modbusMessages.toString().getBytes()};

            // RELOAD EVENT LOG PAGE
            doLoadEventLogPage(false);

        } catch (Exception e) { /* SILENT EXCEPTION */ }

        return modbusMessage;


    }

    private void doLoadedEventLogReadDone(byte[][] modbusMessages) {


        if (modbusMessages != null && modbusMessages[0] != null) {

            // The counts passed with the events come from the application state: the number of
            // events to show and the device's counter.
            String evts = Utils.jsEncode(new String(modbusMessages[0]));
            webViewReference.get().loadUrl("javascript:setEvents('" + evts + "'," + myApplication.getEventLogNumber() + "," + myApplication.getEventLogCounter() + ")");

            if (myApplication.isDebugEnabled())
                webViewReference.get().loadUrl("javascript:enableDebug()");

        }

    }

    private void doEventLogReadMore() {

        try {

            // Adds the preference step to the number of events shown, for example 50 shown with a
            // step of 50 gives 100. Then the whole list is read again.
            short evtLogNumber = Short.parseShort(Utils.getPreference(contextReference.get(), Constants.PREF_EVENT_LOG_NUMBER, Constants.PREF_DEFAULT_EVENT_LOG_NUMBER));
            short ntoReadEvtLog = myApplication.getEventLogNumber();
            myApplication.setEventLogNumber((short) (ntoReadEvtLog + evtLogNumber));

            // Read the events again [LOAD THE PAGE AFTER 0.050 SECONDS]
            Token token = new Token(Token.TOKEN_TYPE.EVENT_LOG_READ_DONE);
            Message message = uith.obtainMessage();
            message.obj = token;
            uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);


        } catch (Exception e) { /* SILENT EXCEPTION */ }

    }

    private void doEventLogReset() {

        try {

            // The order matters: the password refresh may park the token, and authentication may
            // hand it to a dialog; the reset command is written only after both pass.
            if (myModbus == null)
                return;

            if (refreshPasswords(myToken))
                return;


            Model cModel = myApplication.getModel();

            // The reset is an ordinary driver command whose id comes from the model; an id with no
            // command does nothing.
            int resetId = cModel.getIdComandoResetEventi();
            Command cCommand = driverLoader.getCommands().get(resetId);

            if (cCommand != null) {

                if (requestAuthentication(myToken, cCommand.isUserPwdprotected(), cCommand.isAdvPwdprotected()))
                    return;


                // The write result is not checked. The local counters are reset and the list is
                // read again 50 ms later either way.
                myModbus.WriteSingleRegister(slave_addr, Integer.decode(cCommand.getIndirizzoModbus()), cCommand.getValore());

                myApplication.setEventLogNumber(Short.parseShort(Utils.getPreference(contextReference.get(), Constants.PREF_EVENT_LOG_NUMBER, Constants.PREF_DEFAULT_EVENT_LOG_NUMBER)));
                myApplication.setEventLogPointer((short) -1);
                myApplication.setEventLogCounter((short) -1);

                // Read the events again [LOAD THE PAGE AFTER 0.050 SECONDS]
                Token token = new Token(Token.TOKEN_TYPE.EVENT_LOG_READ_DONE);

                Message message = uith.obtainMessage();
                message.obj = token;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

            }

        } catch (Exception ex) { /* SILENT EXCEPTION */ }


    }

    private byte[][] doEventLogSave() {

        try {

            // Without the storage permission nothing is read and null is returned, so no dialog
            // appears.
            if (activityReference.get().checkSelfPermission(Token.TOKEN_TYPE.EVENT_LOG_SAVE)) {

                Model cModel = myApplication.getModel();

                StringBuilder modbusMessages = new StringBuilder();

                myModbus.setRxTimeout(MODBUS_EVENTS_TIMEOUT);

                // Saves every event the device counts, not only the number shown on the page; each
                // line ends with a carriage return. Progress uses the same two steps per event as
                // doEventLogReadDone.
                for (int i = 1; i <= myApplication.getEventLogCounter(); i++) {

                    publishProgress((((i * 2) - 1) * 100 / (myApplication.getEventLogCounter() * 2)));

                    myModbus.WriteSingleRegister(slave_addr, Integer.decode(cModel.getContatoriEventi()), i);

                    publishProgress((i * 100 / myApplication.getEventLogCounter()));

                    byte[] readEvt = myModbus.ReadInputRegisters(slave_addr, Integer.decode(cModel.getPuntatoreEventi()), Integer.decode(cModel.getEventiLength()));

                    if (readEvt != null)
                        try {

                            modbusMessages.append(Utils.modbusMessageToString(readEvt, driverLoader.getModel().getDevice_encoding()));
                            modbusMessages.append("\r");

                        } catch (Exception ex) { /* SILENT EXCEPTION */ }

                }

                return new byte[][]{modbusMessages.toString().getBytes()};

            }


        } catch (Exception ex) { /* SILENT EXCEPTION */ }

        return null;


    }

    private void doEventLogSaved(byte[][] modbusMessages) {

        try {

            if (modbusMessages != null && modbusMessages[0] != null) {

                // Runs on the UI thread with the text already read. The dialog proposes a file
                // name the user can edit before saving into the data folder.
                View promptsView = LayoutInflater.from(activityReference.get()).inflate(R.layout.prompt_dialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activityReference.get(), R.style.AppCompatAlertDialogStyle));

                alertDialogBuilder.setView(promptsView);

                final String data_text = new String(modbusMessages[0]);

                final EditText userInput = (EditText) promptsView.findViewById(R.id.userInput);

                Date date = new Date();
                String strDateFormat = "yyyyMMdd_HHmmss";
                SimpleDateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.getDefault());

                // The default name joins the events prefix, model code, model id and a local
                // timestamp: "<prefix>_<code>_<id>_yyyyMMdd_HHmmss.txt".
                userInput.setText(String.
                        format("%s_%s_%s_%s.txt",
                                Constants.FILEDIALOG_FILE_EVENTS_PREFIX,
                                myApplication.getModel().getCodiceModello(),
                                String.valueOf(myApplication.getModel().getIdModello()),
                                dateFormat.format(date)));


                // The dialog is not cancelable, so it closes only through its buttons.
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton(R.string.dpc_save, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                try {

                                    String fileName = userInput.getText().toString();
                                    // The typed name is used as is under the data folder. A write
                                    // failure shows the generic save error instead of the success
                                    // message.
                                    Utils.writeToFile(myApplication.getDataFolder() + "/" + fileName, data_text);

                                    activityReference.get().setGenericDialogMessage(String.format(contextReference.get().getString(R.string.file_saved), fileName));
                                    activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

                                    if (myApplication.isDebugEnabled()) {
                                        webViewReference.get().loadUrl("javascript:enableDebug()");
                                        webViewReference.get().loadUrl("javascript:writeDebug('File saved on data folder : " + fileName + "')");
                                    }

                                } catch (Exception e) {

                                    activityReference.get().setGenericDialogMessage(contextReference.get().getString(R.string.file_save_error));
                                    activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dpc_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                alertDialogBuilder.create().show();


            }


        } catch (Exception ex) { /* SILENT EXCEPTION */ }

    }

    private void doMeasureClick() {

        try {

            // The token text is the menu id whose measures are shown. It is reused for the decode
            // step and for the next poll.
            String menuId = myToken.getText();

            LinkedHashMap<Integer, Measure> myMeasures = driverLoader.filterMeasures(Short.parseShort(menuId));
            myModbus.setRxTimeout(MODBUS_MEASURES_TIMEOUT);

            byte[][] modbusMessages = new byte[myMeasures.size()][];

            int i = 0;
            for (Measure myMeasure : myMeasures.values()) {

                publishProgress((i * 100 / myMeasures.size()));

                int retry = 0;

                // Up to five reads per measure. A measure still null after them stays null, and
                // doMeasureReadDone reports it.
                while (modbusMessages[i] == null && retry++ < 5)
                    modbusMessages[i] = myModbus.ReadInputRegisters(slave_addr, Integer.decode(myMeasure.getIndirizzoModbus()), (myMeasure.getLunghezza()));


                i++;

            }

            // Pass the read messages to the MEASURE_READ_DONE step
            Token token = new Token(Token.TOKEN_TYPE.MEASURE_READ_DONE);
            // The measures are filtered again for the decode step, which pairs them with the
            // messages by position, so both calls must return them in the same order.
            token.setMeasures(driverLoader.filterMeasures(Short.parseShort(menuId)));
            token.setModel(myApplication.getModel());
            token.setText(menuId);
            token.setMessages(modbusMessages);

            // Add token on asynchronous queue
            Message message = uith.obtainMessage();
            message.obj = token;
            // Decoding runs in a separate task; this one returns nothing to onPostExecute.
            uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

        } catch (Exception e) { }

    }

    private byte[][] doMeasureReadDone() {

        byte[][] msgModbus = null;
        JSONArray modbusMessages = new JSONArray();

        try {

            int myMeasures_counter = 0;
            // First pass: the first unanswered measure turns the whole result into one error text,
            // shown by doLoadedMeasureReadDone as a toast, and no values are decoded.
            for (Measure myMeasure : myToken.getMeasures().values()) {

                if (myToken.getMessages()[myMeasures_counter] == null) {

                    msgModbus = new byte[][]{String.format(contextReference.get().getString(R.string.error_do_load_parameters), Integer.toString(myMeasure.getIdMisura()), myMeasure.getDescription(myApplication.getCulture())).getBytes()};
                    break;
                }

                myMeasures_counter++;
            }
        } catch (Exception ex) {
            // An exception here, for example a token without measures or messages, ends the step
            // without scheduling the next poll.
            return null;
        }

        if (msgModbus == null) {
            try {


                String id_sottomenu = "";
                int myMeasures_counter = 0;

                for (Measure myMeasure : myToken.getMeasures().values()) {


                    JSONArray measure = new JSONArray();
                    // Each measure overwrites this value, so the page receives the submenu id of
                    // the last measure.
                    id_sottomenu = String.valueOf(myMeasure.getIdMenuMisura());
                    String default_ind_m = String.valueOf(myMeasure.getIndicatoreDefault());


                    String strUm = "";
                    if (myMeasure.getUM()!=null)
                        strUm=myMeasure.getUM();

                    // Scale limits of the gauge depending on the unit of measure
                    int max_value;
                    int threshold_value;

                    // The unit selects fixed gauge limits, for example "V" gives a threshold of
                    // 480 on a 0 to 600 scale; unknown units get 80 of 100. Matching ignores case.
                    if (strUm.equalsIgnoreCase("V")) {

                        threshold_value = 480;
                        max_value = 600;

                    } else if (strUm.equalsIgnoreCase("Vdc")) {

                        threshold_value = 24;
                        max_value = 30;

                    }


                    else if (strUm.equalsIgnoreCase("A") || strUm.equalsIgnoreCase("W") || strUm.equalsIgnoreCase("kW") || strUm.equalsIgnoreCase("kVA")  || strUm.equalsIgnoreCase("kVAr")  ) {

                        threshold_value = 320;
                        max_value = 400;

                    }

                    else if(strUm.equalsIgnoreCase("%")) {

                        threshold_value = 96;
                        max_value = 120;

                    }

                    else if(strUm.equalsIgnoreCase("\u00b0")) {

                        threshold_value = 120;
                        max_value = 150;

                    }

                    else if(strUm.equalsIgnoreCase("Hz")){

                        threshold_value = 60;
                        max_value = 75;

                    }

                    else if(strUm.equalsIgnoreCase("Bar")){

                        threshold_value = 8;
                        max_value = 10;

                    }

                    else {

                        threshold_value = 80;
                        max_value = 100;

                    }


                    // The value text and the capacitive flag sent with each row; the flag stays 0
                    // for every type except COS.
                    String mis_value = null;
                    int cos_inductive = 0;

                    // Ensure that we are sending the right message for the measure read
                    byte[] modbusMessageTemp = myToken.getMessages()[myMeasures_counter];

                    if (modbusMessageTemp != null) {

                        try {

                            Double itmValue = null;

                            switch (myMeasure.getTipo()) {

                                case "ENU":                         // Enumeration

                                    LinkedHashMap<Integer, String> enumeration = driverLoader.filterMeasureEnum((short)myMeasure.getIdMisuraEnumeratore());

                                    // The enumeration key is the raw or masked integer. A value
                                    // without an entry yields null, which is shown as an empty
                                    // string.
                                    if (myMeasure.getMaskBegin() != -1 && myMeasure.getMaskEnd() != -1)
                                        mis_value = enumeration.get((int) Utils.applyMask(Utils.modbusMessageToLong(modbusMessageTemp, myMeasure.getFormato()), myMeasure.getMaskBegin(), myMeasure.getMaskEnd()));
                                    else
                                        mis_value = enumeration.get((int)Utils.modbusMessageToLong(modbusMessageTemp, myMeasure.getFormato()));

                                    break;

                                case "COS":                         // Cos : bit 1 is the inductive/capacitive flag

                                    // Character 1 of the padded string is bit 30 of the value,
                                    // with 0 meaning inductive; bits 29 to 0 hold the number. For
                                    // example, bit 30 set with low bits 96 and scale 100 gives
                                    // 0.96 with unit "CAP". The unit of measure is replaced by
                                    // "IND" or "CAP".
                                    String msg = Utils.padLeft(Long.toBinaryString(Utils.modbusMessageToLong(modbusMessageTemp, myMeasure.getFormato())), 32, '0');
                                    cos_inductive = (msg.charAt(1) == '0') ? 1 : 0;

                                    strUm = (cos_inductive==1) ? "IND" : "CAP";
                                    itmValue = (double) Integer.parseInt(msg.substring(2, 32), 2);

                                    if (myMeasure.getScala() > 1)
                                    {
                                        if (myMeasure.getPrecisione() > 0)
                                            itmValue = Utils.round(itmValue / (double) myMeasure.getScala(), myMeasure.getPrecisione());
                                        else
                                            itmValue = itmValue / (double) myMeasure.getScala();
                                    }

                                    break;

                                default:
                                    // Parse data
                                    if (myMeasure.getFormato().equals("STR") || myMeasure.getFormato().equals("STROFF")) {
                                        // Strings are decoded with the model's device encoding and
                                        // shown as read.
                                        mis_value = Utils.modbusMessageToString(modbusMessageTemp, driverLoader.getModel().getDevice_encoding());
                                    } else {
                                        // Order: raw number, then mask, then scale. Without a
                                        // scale, the integer text is set directly and bypasses the
                                        // formatting below. With a scale the value stays a double,
                                        // for example raw 2305 with scale 10 gives 230.5.
                                        itmValue = (double) Utils.modbusMessageToLong(modbusMessageTemp, myMeasure.getFormato());

                                        if (myMeasure.getMaskBegin() != -1 && myMeasure.getMaskEnd() != -1)                                                                             //Apply masks
                                            itmValue = (double)Utils.applyMask(itmValue.longValue(), myMeasure.getMaskBegin(), myMeasure.getMaskEnd());

                                        if (myMeasure.getScala() > 1) {
                                            if (myMeasure.getPrecisione() > 0)
                                                itmValue = Utils.round(itmValue / (double) myMeasure.getScala(), myMeasure.getPrecisione());
                                            else
                                                itmValue = itmValue / (double) myMeasure.getScala();
                                        } else
                                            mis_value = Long.toString(itmValue.longValue());

                                    }
                                    break;
                            }

                            // Format the numeric value and scale its unit of measure
                            if (mis_value == null && itmValue != null) {
                                // The gauge maximum decides the decimals, e.g. maximum 30 gives
                                // two decimals, and whether value and unit are scaled together.
                                mis_value = getValue(myMeasure.isScalabile(), itmValue, max_value);
                                strUm = getUM(myMeasure.isScalabile(), max_value, strUm);
                            }

                        } catch (Exception ex) {
                            // A decode failure blanks this one value but keeps the row.
                            mis_value = null;
                        }
                    }

                    if (mis_value == null)
                        mis_value = "";

                    int min_value = 0;
                    // The step size is integer division by Constants.INDICATOR_STEPS.
                    int step_value = (max_value - min_value) / Constants.INDICATOR_STEPS;
                    // Each row is an 11-element array in a fixed order: description, value, unit,
                    // default indicator, minimum, maximum, threshold, maximum again, step, step
                    // count and capacitive flag.
                    measure.put(myMeasure.getDescription(myApplication.getCulture()));
                    measure.put(mis_value);
                    measure.put(strUm);
                    measure.put(default_ind_m);
                    measure.put(min_value);
                    measure.put(max_value);
                    measure.put(threshold_value);
                    measure.put(max_value);
                    measure.put(step_value);
                    measure.put(Constants.INDICATOR_STEPS);
                    measure.put(cos_inductive);

                    modbusMessages.put(measure);
                    myMeasures_counter++;
                }


                // Two elements, the submenu id and the JSON rows: the pair doLoadedMeasureReadDone
                // expects.
                msgModbus= new byte[][]{ id_sottomenu.getBytes(), Utils.jsEncode(modbusMessages.toString()).getBytes()};

            } catch (Exception e) {
                return null;
            }

        }

        // The next poll is scheduled after values and after the error text alike, so the page
        // keeps refreshing while a measure fails. It carries the menu id and runs as auto-refresh.
        try {

            // Create token of type MEASURE CLICK (ask other measures to display)
            Token token = new Token(Token.TOKEN_TYPE.MEASURE_CLICK);
            token.setAutoRefresh(true);
            token.setText(myToken.getText());
            // Add token on BackEnd asynchronous queue
            Message message = uith.obtainMessage();
            message.obj = token;
            int MODBUS_DELAY_ASYNC_MESSAGE = Integer.parseInt(Constants.PREF_DEFAULT_MEASURE_INTERVAL);
            uith.sendMessageDelayed(message, MODBUS_DELAY_ASYNC_MESSAGE);

        } catch (Exception e) { }


        return msgModbus;
    }

    private void doLoadedMeasureReadDone(byte[][] modbusMessages) {

        // Two elements are values for setMeasures; a single element is the error text from the
        // first pass.
        if (modbusMessages != null && modbusMessages.length == 2 && modbusMessages[0] != null && modbusMessages[1] != null) {


            String menuCode = new String(modbusMessages[0]);

            String measures = new String(modbusMessages[1]);
            webViewReference.get().loadUrl("javascript:setMeasures('" + menuCode + "',\t\t\t\t\t\t\t\t'" +
                        measures + "')");

            if (myApplication.isDebugEnabled()) {


                webViewReference.get().loadUrl("javascript:enableDebug()");

            }
        }
        else if (modbusMessages != null && modbusMessages.length == 1) {

            String modbusMessage = new String(modbusMessages[0]);
            Toast.makeText(contextReference.get(), modbusMessage, Toast.LENGTH_LONG).show();

        }


    }



    /**
     * Section called when operator click on an item of left menu
     *
     * @return modbusMessages : parameters or submenu received
     */
    private byte[][] doMenuClick() {

        // menuItems collects submenu entries and parItems parameter entries; only one of them gets
        // filled.
        StringBuilder menuItems = new StringBuilder();
        StringBuilder parItems = new StringBuilder();

        String menuCode = myToken.getText();
        String menuDescription = myToken.getText2();

        byte[][] modbusMessages = null;


        // Recorded before any early return, so doSentParameters can reopen this menu.
        lastTokenParametersRequest = myToken;


        try {

            LinkedHashMap<String, SubMenu> subMenuItems = driverLoader.filterSubMenus(menuCode);
            LinkedHashMap<String, Parameter> myParameters = null;
            // A menu with submenus lists them as "sub,Pcode.sub,description;", for example code 3,
            // subcode 2 and "Setup" give "2,P3.2,Setup;".
            if (subMenuItems != null)
                for (SubMenu cSubMenu : subMenuItems.values()) {

                    menuItems.append(cSubMenu.getSottoCodice());
                    menuItems.append(",P");
                    menuItems.append(cSubMenu.getCodice());
                    menuItems.append(".");
                    menuItems.append(cSubMenu.getSottoCodice());
                    menuItems.append(",");
                    menuItems.append(cSubMenu.getDescription(myApplication.getCulture()));
                    menuItems.append(";");

                }
            else {

                // A menu without submenus lists its parameters as "code,code,description,;". Their
                // values come later from READ_PARAMETERS.
                myParameters = driverLoader.filterParameters(menuCode);

                // When the list includes a password parameter, the passwords may need a fresh read
                // first. The token is then parked, and this round shows nothing.
                if (myParameters.containsKey(driverLoader.getCodiceParPswUser()) || myParameters.containsKey(driverLoader.getCodiceParPswAdv()))
                    if (refreshPasswords(myToken))
                        return null;


                for (Parameter cParameter : myParameters.values()) {

                    parItems.append(cParameter.getCodiceParametro());
                    parItems.append(",");
                    parItems.append(cParameter.getCodiceParametro());
                    parItems.append(",");
                    parItems.append(cParameter.getDescription(myApplication.getCulture()));
                    parItems.append(",;");

                }

            }

            // This map in the application state is the one SEND_PARAMETERS later writes from.
            if (myParameters != null)
                myApplication.setParameters(myParameters);


            // Four elements, in the order doLoadedMenuClick expects: submenus, menu code,
            // parameters, description.
            modbusMessages = new byte[][]{Utils.jsEncode(menuItems.toString()).getBytes(), menuCode.getBytes(), Utils.jsEncode(parItems.toString()).getBytes(), Utils.jsEncode(menuDescription).getBytes()};


            // A submenu list only keeps the link alive. A parameter list is read 50 ms later using
            // the same map.
            if (subMenuItems != null) {
                // Add token on BackEnd asynchronous queue
                Token tSubmenu = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
                Message message = uith.obtainMessage();
                message.obj = tSubmenu;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);
            }
            else {
                // Add token on BackEnd asynchronous queue
                Token tParameters = new Token(Token.TOKEN_TYPE.READ_PARAMETERS);
                tParameters.setModel(myApplication.getModel());
                tParameters.setParameters(myParameters);
                Message message = uith.obtainMessage();
                message.obj = tParameters;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);
            }


        } catch (Exception e) { }

        return modbusMessages;


    }

    private void doLoadedMenuClick(byte[][] modbusMessages) {

        // Submenus take precedence over parameters; if both lists are empty, the page is not
        // changed.
        if (modbusMessages != null && modbusMessages.length == 4 && modbusMessages[0] != null && modbusMessages[1] != null && modbusMessages[2] != null && modbusMessages[3] !=null) {


            String submenu = new String(modbusMessages[0]);
            String menuCode = new String(modbusMessages[1]);
            String parameters = new String(modbusMessages[2]);
            String menuDescription  = new String(modbusMessages[3]);


            if (!submenu.equals("")) {

                webViewReference.get().loadUrl("javascript:setSubMenu('" + menuCode + "','" +
                                                                           submenu + "')");
            }
            else if(!parameters.equals("")) {

                webViewReference.get().loadUrl("javascript:setParameters('" + menuCode  + "','" +
                                                                                  menuDescription  + "','" +
                                                                                  parameters + "')");
            }

        }


    }

    /**
     * Section called when operator click on a submenu item
     *
     * @return modbusMessages : parameters received
     */
    private byte[][] doSubmenuClick() {

        StringBuilder parItems = new StringBuilder();
        String menuCode = myToken.getText();
        String menuDescription = myToken.getText2();
        byte[][] modbusMessages = null;

        // As in doMenuClick: doSentParameters reloads this submenu after a write.
        lastTokenParametersRequest = myToken;

        try {

            // Same listing as the parameter branch of doMenuClick; the values follow through
            // READ_PARAMETERS.
            LinkedHashMap<String, Parameter> myParameters = driverLoader.filterParameters(menuCode);

            if (myParameters.containsKey(driverLoader.getCodiceParPswUser()) || myParameters.containsKey(driverLoader.getCodiceParPswAdv())) {
                if (refreshPasswords(myToken))
                    return null;
            }

            for (Parameter cParameter : myParameters.values()) {

                parItems.append(cParameter.getCodiceParametro());
                parItems.append(",");
                parItems.append(cParameter.getCodiceParametro());
                parItems.append(",");
                parItems.append(cParameter.getDescription(myApplication.getCulture()));
                parItems.append(",;");

            }


            myApplication.setParameters(myParameters);
            // Three elements, the layout doLoadedSubmenuClick checks.
            modbusMessages = new byte[][]{Utils.jsEncode(parItems.toString()).getBytes(), menuCode.getBytes(), Utils.jsEncode(menuDescription).getBytes()};


            // Add token on BackEnd asynchronous queue
            Token token = new Token(Token.TOKEN_TYPE.READ_PARAMETERS);
            token.setModel(myApplication.getModel());
            token.setParameters(myParameters);
            Message message = uith.obtainMessage();
            message.obj = token;
            uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);


        } catch (Exception e) { }

        return modbusMessages;

    }

    private void doLoadedSubmenuClick(byte[][] modbusMessages) {

        if (modbusMessages != null && modbusMessages.length == 3 && modbusMessages[0] != null && modbusMessages[1] != null && modbusMessages[2] != null) {

            String parameters = new String(modbusMessages[0]);
            String menuCode = new String(modbusMessages[1]);
            String menuDescription  = new String(modbusMessages[2]);

            webViewReference.get().loadUrl("javascript:setParameters('" + menuCode + "','" +
                                                                            menuDescription + "','" +
                                                                            parameters + "')");

        }


    }


    /**
     * Request all readable parameters
     *
     * @return modbusMessages : parameters list, or code and description of the first parameter not read
     */
    private byte[][] doReadParameters() {
        StringBuilder parItems = new StringBuilder();
        byte[][] modbusMessages=null;

        try {

            if (myModbus == null)
                return null;


            LinkedHashMap<String, Parameter> myParameters = myToken.getParameters();
            // One response per parameter, in map order. readParameters stops at the first
            // parameter that stays unanswered.
            modbusMessages = readParameters(myParameters);

            // Fill parameters controls if all parameter readed successfully
            int j = 0;
            // The first missing response turns the result into the pair code and description,
            // shown as a toast.
            for (Parameter cParameter : myParameters.values()) {

                if (modbusMessages[j++] == null) {

                     return new byte[][]{cParameter.getCodiceParametro().getBytes(), cParameter.getDescription(myApplication.getCulture()).getBytes()};

                }
            }

            int i = 0;
            for (Parameter cParameter : myParameters.values()) {

                String value = "";
                String parameterType = cParameter.getTipo();
                StringBuilder alarmsBitsMenu = new StringBuilder();
                // The application's copy of the parameter, updated with the value read so later
                // writes and popups start from it. It is null when that map lacks this code.
                Parameter parFromMemory = myApplication.getParameters().get(cParameter.getCodiceParametro());

                try {

                    switch (parameterType) {

                        case "COS":
                        case "OFFLCOS":

                            long itm = Utils.modbusMessageToLong(modbusMessages[i], cParameter.getFormato());

                            double valueDbl = 0f;

                            // Values 0 to 100 are inductive; larger ones are capacitive, counted
                            // back from 200. For example, with scale 100, raw 95 gives "0.95 IND"
                            // and raw 105 gives "0.95 CAP".
                            if (itm >= 0 && itm < 101) {
                                valueDbl = itm;
                                valueDbl = valueDbl / cParameter.getScala();

                                value = "" + valueDbl + " " + "IND";
                            } else {
                                valueDbl = 200.0 - itm;
                                valueDbl = valueDbl / cParameter.getScala();

                                value = "" + valueDbl + " " + "CAP";
                            }

                            if (parFromMemory != null)
                                parFromMemory.setValue(itm);

                            // For OFFLCOS at its minimum, the label from getParsedValue, "OFF",
                            // replaces the number.
                            if (parameterType.equals("OFFLCOS") && cParameter.getValue() == cParameter.getValoreMin())
                                value = getParsedValue(Long.toString(cParameter.getValue()), cParameter);

                            break;

                        case "CKB":

                            // Each set bit is named from the checkbox menu, and each name is
                            // followed by '|', for example bits 0 and 2 give "<name 0>|<name 2>|".
                            long valueRead = Utils.modbusMessageToLong(modbusMessages[i], cParameter.getFormato());
                            JSONArray bitsMenu = this.getArrayBitsCkb(cParameter.getIdMenuParametroCkb(), valueRead, cParameter.getValoreMax());

                            for (int k = 0; k < bitsMenu.length(); k++) {

                                alarmsBitsMenu.append(bitsMenu.get(k).toString());
                                alarmsBitsMenu.append("|");

                            }

                            // The checkbox value is also parsed as a default parameter

                        default:

                            // Parse data
                            if (cParameter.getFormato().equals("STR") || cParameter.getFormato().equals("STROFF")) {

                                // String formats are decoded, stored into the application copy,
                                // then passed to getParsedValue, which for the STR and STROFF
                                // types substitutes the parameter's stored string.
                                value = Utils.modbusMessageToString(modbusMessages[i], driverLoader.getModel().getDevice_encoding());

                                if (parFromMemory != null)
                                    parFromMemory.setStrValue(value);

                                value = getParsedValue(value, cParameter);

                            } else {

                                long itmValue = Utils.modbusMessageToLong(modbusMessages[i], cParameter.getFormato());

                                // Scaled numbers are shown as a double, for example raw 2305 with
                                // scale 10 gives "230.5". getParsedValue then adds a label or the
                                // unit.
                                if (cParameter.getScala() > 1)
                                    value = Double.toString((double) itmValue / (double) cParameter.getScala());
                                else
                                    value = Long.toString(itmValue);

                                if (parFromMemory != null)
                                    parFromMemory.setValue(itmValue);

                                value = getParsedValue(value, cParameter);

                            }
                            break;
                    }

                } catch (Exception ex) { /* SILENT EXCEPTION */ }


                // Password parameters are shown zero-padded from the parameter's own value: four
                // digits when the maximum exceeds 1000 (42 gives "0042"), otherwise three ("042").
                if (myApplication.isDriverDevicePwdsAvailable() && (cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) || cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv()))) {

                    if (cParameter.getValoreMax() > 1000)
                        value = String.format("%04d", cParameter.getValue());
                    else
                        value = String.format("%03d", cParameter.getValue());

                }


                // With device passwords available and enabled, protected values can be hidden as
                // "****". The user password needs a user or advanced login, the advanced password
                // needs an advanced login, and other protected parameters are shown.
                if (myApplication.isDriverDevicePwdsAvailable() && myApplication.isDevicePwdEnabled() && (cParameter.isUserPwdprotected() || cParameter.isAdvPwdprotected()))
                    if (!cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) || (myApplication.isUserAuthenticated() || myApplication.isAdvAuthenticated())) {

                        if (cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv()) && !myApplication.isAdvAuthenticated())
                            value = "****";

                    } else
                        value = "****";


                // String parameters become read-only when the model does not allow editing
                // strings.
                boolean readOnly = cParameter.isReadOnly();
                if (cParameter.getFormato().equals("STR") || cParameter.getFormato().equals("STROFF"))
                    if (!driverLoader.getModel().getStringParametersEditable())
                        readOnly = true;


                // Each row reads "code,code,description,value,type,bits,RO" or "...,RW"; the whole
                // list goes through jsEncode.
                parItems.append(cParameter.getCodiceParametro());
                parItems.append(",");
                parItems.append(cParameter.getCodiceParametro());
                parItems.append(",");
                parItems.append(cParameter.getDescription(myApplication.getCulture()));
                parItems.append(",");
                parItems.append(value);
                parItems.append(",");
                parItems.append(parameterType);
                parItems.append(",");
                parItems.append(alarmsBitsMenu);
                parItems.append(",");
                parItems.append(readOnly ? "RO" : "RW");
                parItems.append(";");

                i++;

            }


            modbusMessages = new byte[][]{Utils.jsEncode(parItems.toString()).getBytes()};
            return modbusMessages;


        } catch (Exception ex) { }

        return modbusMessages;

    }

    private void doLoadedReadParameters(byte[][] modbusMessages) {


        // One element fills the values of the open page, with empty code and description. Two
        // elements mean a read failure, shown as a toast.
        if (modbusMessages != null && modbusMessages.length == 1 && modbusMessages[0] != null) {


            String data_text = new String(modbusMessages[0]);

            webViewReference.get().loadUrl("javascript:setParameters('" + "','" + "','" + data_text + "')");

        }
        else if (modbusMessages != null && modbusMessages.length == 2 && modbusMessages[0] != null && modbusMessages[1] != null) {

            String par_code = new String(modbusMessages[0]);
            String par_descr = new String(modbusMessages[1]);

            String msg = String.format(contextReference.get().getString(R.string.error_do_load_parameters), par_code, par_descr);
            Toast.makeText(contextReference.get(), msg, Toast.LENGTH_LONG).show();


        }


    }



    /**
     * Request parameter to save into a local file
     *
     * @return modbusMessages : file data, message of the parameter not read and save error
     */
    private byte[][] doSaveFileParameters() {

        StringBuilder par_file_data = new StringBuilder();
        String parItems = "";
        String errorInfo = "";

        try {

            // The gates run in order: master present, storage permission, password refresh, then
            // an advanced login.
            if (myModbus == null)
                return null;

            // Without the permission nothing is saved: the token comes back once it is granted.
            if (!activityReference.get().checkSelfPermission(Token.TOKEN_TYPE.SAVE_FILE_PARAMETERS))
                return null;


            if (refreshPasswords(myToken))
                return null;

            // Check password : save file must be authenticated as ADVANCED USER
            if (requestAuthentication(myToken, false, true))
                return null;

            if (myApplication.isDebugEnabled()) {
                webViewReference.get().loadUrl("javascript:enableDebug()");
                webViewReference.get().loadUrl("javascript:writeDebug('Open save file dialog')");
            }

            LinkedHashMap<String, Parameter> exportedParameters_driverData = driverLoader.getParameters();

            // Exports every parameter of the driver, not only those of the current menu.
            byte[][] modbusMessages = readParameters(exportedParameters_driverData);

            // Check that all parameters were read
            int j = 0;
            // The first unread parameter is noted, but the file is still built; values that were
            // not read end up empty.
            for (Parameter cParameter : exportedParameters_driverData.values()) {

                // The first unread parameter is reported.
                if (modbusMessages[j++] == null) {
                    parItems = String.format(contextReference.get().getString(R.string.error_do_load_parameters), cParameter.getCodiceParametro(), cParameter.getDescription(myApplication.getCulture()));
                    break;
                }
            }


            PackageInfo pInfo = contextReference.get().getPackageManager().getPackageInfo(contextReference.get().getPackageName(), 0);
            // Header appended to the first line only: the app name and version, followed by "FS
            // 1".
            String fcn_line = String.format(";%s %s", contextReference.get().getString(R.string.app_name), pInfo.versionName) + ";FS 1";

            boolean first = true;
            int i = 0;
            for (Parameter cParameter : exportedParameters_driverData.values()) {

                String paramValue = "";

                try {
                    // Numbers end in ';' and strings start with one. With the separator below, a
                    // number 123 gives "...;code;123;;" and a string abc gives "...;code;;abc;".
                    // The first line carries the header before its final ';'.
                    paramValue = cParameter.getFormato().equals("STR") || cParameter.getFormato().equals("STROFF") ? ";" + Utils.modbusMessageToString(modbusMessages[i], driverLoader.getModel().getDevice_encoding()) : Utils.modbusMessageToLong(modbusMessages[i], cParameter.getFormato()) + ";";
                } catch (Exception ex) {/* SILENT EXCEPTION */}

                par_file_data.append(myApplication.getModel().getCodiceModello());
                par_file_data.append(";");
                par_file_data.append(myApplication.getModel().getIdModello());
                par_file_data.append(";");
                par_file_data.append(cParameter.getIdParametro());
                par_file_data.append(";");
                par_file_data.append(cParameter.getCodiceParametro());
                par_file_data.append(";");

                par_file_data.append(paramValue);
                par_file_data.append(first ? fcn_line : "");
                par_file_data.append(";\r\n");

                i++;
                first = false;
            }


        } catch (Exception e) {
            errorInfo =  contextReference.get().getString(R.string.file_save_error);
        }

        // Always three elements: file text, unread-parameter message and error text; an empty
        // string means no message.
        return new byte[][]{par_file_data.toString().getBytes(), parItems.getBytes(), errorInfo.getBytes()};

    }

    private void doLoadedSaveFileParameters(byte[][] modbusMessages) {

        try {


            String data_text = new String(modbusMessages[0]);
            String parItems = new String(modbusMessages[1]);
            String errorInfo = new String(modbusMessages[2]);

            // If a parameter was not read, the file can still be saved, but the result becomes the
            // "saved with errors" message.
            final boolean isError = !parItems.isEmpty();

            // A build failure stops here with the error dialog and no save prompt.
            if (!errorInfo.isEmpty()) {

                activityReference.get().setGenericDialogMessage(contextReference.get().getString(R.string.file_save_error));
                activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);
                return;

            }

            if (!parItems.isEmpty())
                Toast.makeText(contextReference.get(), parItems, Toast.LENGTH_LONG).show();


            View promptsView = LayoutInflater.from(activityReference.get()).inflate(R.layout.prompt_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activityReference.get(), R.style.AppCompatAlertDialogStyle));

            alertDialogBuilder.setView(promptsView);

            final EditText userInput = (EditText) promptsView.findViewById(R.id.userInput);

            Date date = new Date();
            String strDateFormat = "yyyyMMdd_HHmmss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.getDefault());

            // Same name pattern as the events file, with the parameter prefix.
            userInput.setText(String.format("%s_%s_%s_%s.txt", Constants.FILEDIALOG_FILE_PARAMS_PREFIX, myApplication.getModel().getCodiceModello(), String.valueOf(myApplication.getModel().getIdModello()), dateFormat.format(date)));




            final String _parametersItems = data_text;
            final String msgError = parItems;

            alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.dpc_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    try {

                        String fileName = userInput.getText().toString();
                        Utils.writeToFile(myApplication.getDataFolder() + "/" + fileName, _parametersItems);


                        if (!isError) {

                            activityReference.get().setGenericDialogMessage(String.format(contextReference.get().getString(R.string.file_saved), fileName));
                            activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

                        } else {

                            activityReference.get().setGenericDialogMessage(String.format(contextReference.get().getString(R.string.file_saved_with_errors), fileName, msgError));
                            activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

                        }


                        if (myApplication.isDebugEnabled()) {

                            webViewReference.get().loadUrl("javascript:enableDebug()");
                            webViewReference.get().loadUrl("javascript:writeDebug('File saved on data folder : " + fileName + "')");

                        }

                    } catch (Exception e) {
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton(R.string.dpc_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });



            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();


        } catch (Exception ex) { }

    }


    /**
     * Elaborates changed parameters to send to the device via Modbus
     */
    private void doSendParameters(boolean changedOnly) {

        String errorInfo = null;

        try {

            // Starts from the whole parameter map in the application state; writeParameters then
            // writes only the parameters marked changed.
            LinkedHashMap<String, Parameter> myParameters = myApplication.getParameters();


            if (refreshPasswords(myToken))
                return;


            // When device passwords are available and enabled, the map is narrowed unless there is
            // an advanced login: with a user login, to what filterParametersByAccessLevel allows
            // with the user flag; with no login, with both flags off.
            if (myApplication.isDriverDevicePwdsAvailable() && myApplication.isDevicePwdEnabled()) {

                if (!myApplication.isAdvAuthenticated()) {

                    if (!myApplication.isUserAuthenticated())
                        myParameters = Loader.filterParametersByAccessLevel(myParameters, false, false);
                    else
                        myParameters = Loader.filterParametersByAccessLevel(myParameters, true, false);

                }

            }


            //Step by step write to Modbus
            Parameter error = writeParameters(myParameters);


            // writeParameters returns the first parameter whose write failed, or null. On success
            // it has also rebooted the device.
            if (error != null)
                errorInfo = String.format(contextReference.get().getString(R.string.error_do_sent_parameters), error.getCodiceParametro(), error.getDescription(myApplication.getCulture()));


            // Report async message in device module
            if (myParameters != null) {

                // The outcome is reported by a separate SENT_PARAMETERS or SENT_PARAMETERS_ALL
                // token. It carries the error text (null on success) and this token's text as its
                // second text.
                Token token;
                if (changedOnly)
                    token = new Token(Token.TOKEN_TYPE.SENT_PARAMETERS);
                else
                    token = new Token(Token.TOKEN_TYPE.SENT_PARAMETERS_ALL);

                token.setText(errorInfo);
                token.setText2(myToken.getText());
                token.setModel(myApplication.getModel());

                Message message = uith.obtainMessage();
                message.obj = token;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

            }

        } catch (Exception ex) { /* SILENT EXCEPTION */ }


    }

    private byte[][] doSentParameters(boolean changedOnly) {


        byte[][] modbusMessages = new byte[2][];

        try {

            if (myModbus == null)
                return null;


            boolean shouldPrint;
            // The messages are copied only when the token has no run recorded within the password
            // expiry. A token run again soon after refreshPasswords stamped it carries no
            // messages.
            Date lastExecutionTime = myToken.getLastExecutionTime();
            if ((lastExecutionTime == null) || (new Date().getTime() - lastExecutionTime.getTime() > Constants.PWD_EXPIRE_IN_MILLISECONDS))
                shouldPrint = true;
            else shouldPrint = false;


            if (shouldPrint) {
                if (myToken.getText() != null)
                    modbusMessages[0] = myToken.getText().getBytes();
                if (myToken.getText2() != null)
                    modbusMessages[1] = myToken.getText2().getBytes();
            }


            // After sending the changed parameters, the menu or submenu last opened is requested
            // again so the page shows the values read back.
            if (changedOnly) {

                // Refresh passwords if a password parameter was sent
                if (myApplication.getParameters().containsKey(driverLoader.getCodiceParPswUser()) || myApplication.getParameters().containsKey(driverLoader.getCodiceParPswAdv()))
                    if (refreshPasswords(myToken))
                        return null;


                // Reload the last requested parameters
                Message message = uith.obtainMessage();
                // Reposts the last menu or submenu token so the page reloads the values read back.
                // SENT_PARAMETERS_ALL does not reload.
                message.obj = lastTokenParametersRequest;
                uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

            }


        } catch (Exception ex) { /* SILENT EXCEPTION */ }


        // Two elements, either or both of which can be null; onPostExecute passes them on whenever
        // the array exists.
        return modbusMessages;


    }

    private void doLoadedSentParameters(byte[][] info_modbusMessages) {


        // If both elements are null, the success dialog is shown. Otherwise the present texts are
        // joined with a newline, for example an error and a second text give "error\ntext".
        if (info_modbusMessages != null && (info_modbusMessages[0] != null || info_modbusMessages[1] != null)) {

            String data_text = info_modbusMessages[0] != null ? new String(info_modbusMessages[0]) : "";
            data_text = info_modbusMessages[1] != null ? data_text + ((data_text.length() > 0) ? "\n" : "") + new String(info_modbusMessages[1]) : data_text;

            activityReference.get().setGenericDialogMessage(data_text);
            activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

        } else if (info_modbusMessages != null)
            activityReference.get().showGenericDialog(Constants.DIALOG_SEND_PARAMETERS_SUCCESS);

    }

    /**
     * Write a command value to the device
     *
     * @return CMD execution status
     */
    private byte[][] doSendCommand() {

        try {

            if (refreshPasswords(myToken))
                return null;


            String cmdCode = myToken.getText();
            // The token text must parse as an integer command id. An id with no command returns
            // null and shows nothing.
            Command cCommand = driverLoader.getCommands().get(Integer.parseInt(cmdCode));

            if (cCommand != null) {

                if (requestAuthentication(myToken, cCommand.isUserPwdprotected(), cCommand.isAdvPwdprotected()))
                    return null;


                String message;

                myModbus.setRxTimeout(MODBUS_COMMANDS_TIMEOUT);
                myModbus.WriteSingleRegister(slave_addr, Integer.decode(cCommand.getIndirizzoModbus()), cCommand.getValore());

                // Error() reports the status of the last exchange; 0 counts as success.
                if (myModbus.Error() == 0) {

                    if (cCommand.isRebootRequired()) {
                        Model cModel = myApplication.getModel();

                        byte[] buffer = new byte[1];
                        // The reboot value is parsed as a byte. After the reboot write the master
                        // is dropped and the task waits 3 s, so the next token builds a new
                        // master.
                        buffer[0] = Byte.parseByte(cModel.getValoreReboot());

                        myModbus.WriteSingleRegister(slave_addr, Integer.decode(cModel.getComandoReboot()), buffer[0]);
                        myModbus.Disconnect();
                        myModbus = null;

                        Thread.sleep(3000);
                    }

                    message = contextReference.get().getString(R.string.dsc_ok);

                } else {

                    message = String.format(contextReference.get().getString(R.string.dsc_with_errors), cCommand.getDescription(myApplication.getCulture()));

                }


                // doLoadedSendCommand shows this message in the generic dialog.
                return new byte[][]{message.getBytes()};


            }


        } catch (Exception ex) { /* SILENT EXCEPTION */ }

        return null;


    }

    private void doLoadedSendCommand(byte[][] modbusMessages) {

        if (modbusMessages != null && modbusMessages[0] != null) {

            String messageOK = new String(modbusMessages[0]);

            activityReference.get().setGenericDialogMessage(messageOK);
            activityReference.get().showGenericDialog(Constants.DIALOG_GENERIC);

        }


    }

    /**
     * Read the device passwords and update the authentication state
     *
     * @return modbusMessages : code and description of the first parameter not read, else null
     */

    private byte[][] doReadPasswords() {

        byte[][] modbusMessages = null;

        LinkedHashMap<String, Parameter> myParameters = myToken.getParameters();

        // A token without parameters does nothing and returns null.
        if (myParameters != null) {

            try {

                modbusMessages = readParameters(myParameters);


                // Fill parameters controls if all parameter readed successfully
                int j = 0;
                for (Parameter cParameter : myParameters.values()) {

                    // A failed read returns code and description, which onPostExecute shows as a
                    // toast; the parked token then stays parked.
                    if (modbusMessages[j++] == null)
                        return new byte[][]{cParameter.getCodiceParametro().getBytes(), cParameter.getDescription(myApplication.getCulture()).getBytes()};

                }

                int i = 0;
                for (Parameter cParameter : myParameters.values()) {

                    try {

                        long valueRead = Utils.modbusMessageToLong(modbusMessages[i], cParameter.getFormato());
                        // The label is judged from the value read; the parameter keeps its own value.
                        long keptValue = cParameter.getValue();
                        cParameter.setValue(valueRead);
                        String valueReadParsed = getParsedValue(Long.toString(valueRead), cParameter);
                        cParameter.setValue(keptValue);
                        // The enable parameter sets the device-password flag from its label. Only
                        // a bare "ON" from getParsedValue, with no unit appended, turns it on.
                        if (valueReadParsed != null && cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswEn()))
                            myApplication.setDevicePwdEnabled(valueReadParsed.equals("ON"));
                        else {

                            String devPwd;
                            // Passwords are compared as zero-padded text, as in doReadParameters.
                            // A password that changed on the device replaces the stored one and
                            // clears that login; an unchanged one keeps it.
                            if (cParameter.getValoreMax() > 1000)
                                devPwd = String.format("%04d", valueRead);
                            else
                                devPwd = String.format("%03d", valueRead);

                            if (cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) && !devPwd.equals(myApplication.getDeviceUserPassword())) {

                                myApplication.setDeviceUserPassword(devPwd);
                                myApplication.setIsUserAuthenticated(false);

                            } else if (cParameter.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv()) && !devPwd.equals(myApplication.getDeviceAdvPassword())) {

                                myApplication.setDeviceAdvPassword(devPwd);
                                myApplication.setIsAdvAuthenticated(false);

                            }
                        }

                    } catch (Exception e) { /* SILENT EXCEPTION */}

                    i++;

                }


                // Continue the token stopped to read the device passwords
                if (lastDevPwdToken != null) {

                    Message message = uith.obtainMessage();
                    message.obj = lastDevPwdToken;
                    lastDevPwdToken = null;
                    uith.sendMessageDelayed(message, ASYNC_MESSAGE_DELAY);

                }

            } catch (Exception ex) { }

        }

        // Success returns null, so nothing is shown.
        return null;

    }


    private void doLoadMessagePage(String message_title, String message_content) {

        try {

            // Replaces the whole page with a message page built from the title and content.
            webViewReference.get().loadDataWithBaseURL("fake://fake", HtmlCreator.getMessage(contextReference.get(), message_title, message_content), "text/html", "UTF-8", null);

        } catch (Exception e) { /* SILENT EXCEPTION */ }

    }

    /**
     * Import a parameter file from local storage: asks for the authentication and opens the file browser
     */
    private void doImportFileParameters(Token token) {

        try {

            // Same gates as saving: permission, password refresh and an advanced login.
            if (activityReference.get().checkSelfPermission(Token.TOKEN_TYPE.IMPORT_FILE_PARAMETERS)) {

                if (refreshPasswords(token))
                    return;

                // Check password to import config or parameters from file
                if (requestAuthentication(token, false, true))
                    return;


                if (myApplication.isDebugEnabled()) {
                    webViewReference.get().loadUrl("javascript:enableDebug()");
                    webViewReference.get().loadUrl("javascript:writeDebug('Open import file dialog')");
                }


                // Cleared before startActivityForResult, which pauses the main activity while the
                // file browser is open.
                myApplication.setCloseThreadsOnPause(false);

                /* Switch activity and open a file browser */
                myApplication.setParameters(driverLoader.getParameters());
                // The driver's full parameter map is stored in the application before the browser
                // opens. The extras start it in the data folder with navigation and directory
                // selection off, in open mode, filtered to txt files.
                Intent intent = new Intent(contextReference.get(), FileDialog.class);
                intent.putExtra("CAN_NAVIGATE_PATH", false);
                intent.putExtra("START_PATH", myApplication.getDataFolder());
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
                intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
                activityReference.get().startActivityForResult(intent, Constants.FILEDIALOG_IMPORT_FILE_PARAMETERS);

            }

        } catch (Exception ex) {
        }

    }



    /**
     * Send detail of parameter clicked
     *
     * @param token : token with the code of the clicked parameter
     * @return info_modbusMessages : javascript call that shows the parameter popup
     */
    private byte[][] doParameterClick(Token token) {


        String info_language = myApplication.getCulture();
        String par_code = token.getText();
        double value = 0;

        try {

            Parameter par = driverLoader.filterParameter(par_code);
            // An unknown or read-only parameter opens no popup.
            if (par == null || par.isReadOnly())
                return null;

            if (requestAuthentication(token, par.isUserPwdprotected(), par.isAdvPwdprotected()))
                return null;

            // Popup data as JSON; the fields below depend on the parameter's type and format.
            JSONObject parValue = new JSONObject();
            parValue.put("codParametro", par.getCodiceParametro());
            parValue.put("descParametro", par.getDescription(info_language));
            parValue.put("tipo", par.getTipo());
            parValue.put("um", par.getUM());
            parValue.put("defaultValue", par.getValoreDefault());
            parValue.put("scala", String.valueOf(par.getScala()));


            if (par.getTipo().equals("CKB"))
                parValue.put("alarmsBitsMenu", this.getArrayBitsCkb(par.getIdMenuParametroCkb(), par.getValoreMax()));

            String previousValue = null;
            boolean scaledLimits = false;

            if (par.getTipo().equals("COS") || par.getTipo().equals("OFFLCOS")) {
                // Same inductive/capacitive rule as the list, for example a stored 105 with scale
                // 100 gives "CAP" and 0.95.
                if (par.getValue() >= 0 && par.getValue() < 101) {
                    parValue.put("cosType", "IND");
                    value = par.getValue();
                } else {
                    parValue.put("cosType", "CAP");
                    value = 200.0 - par.getValue();
                }
                value = value / (double)par.getScala();
                parValue.put("previousValue", Double.toString(value));
                scaledLimits = true;
            }
            else
            if (par.getFormato().equals("STR") || par.getFormato().equals("STROFF"))
                parValue.put("previousValue", par.getStrValue());
            else
            if (par.getTipo().equals("IP"))
                parValue.put("previousValue", Utils.long2ip(par.getValue()));
            else {

                // Scaled numbers get the scaled current value and, below, scaled limits. Unscaled
                // ones keep raw limits and show password values zero-padded, as in the list.
                if (par.getScala()>1) {
                    value = (double) par.getValue() / (double) par.getScala();
                    previousValue = Double.toString(value);
                    scaledLimits = true;
                }
                else {

                    previousValue = Long.toString(par.getValue());

                    if (myApplication.isDriverDevicePwdsAvailable() && (par.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) || par.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv()))) {

                        if (par.getValoreMax() > 1000)
                            previousValue = String.format("%04d", par.getValue());
                        else
                            previousValue = String.format("%03d", par.getValue());


                    }

                    parValue.put("minValue", par.getValoreMin());
                    parValue.put("maxValue", par.getValoreMax());

                }


            }


            // Limits and default are divided by the scale, for example scale 10, minimum 0,
            // maximum 5000 and default "2300" give "0.0", "500.0" and "230.0". A non-numeric
            // default stays as given.
            if (scaledLimits) {

                value = (double)par.getValoreMin() / (double)par.getScala();
                parValue.put("minValue", Double.toString(value));
                value = (double)par.getValoreMax() / (double)par.getScala();
                parValue.put("maxValue", Double.toString(value));


                try {
                    value = Double.parseDouble(par.getValoreDefault()) / (double)par.getScala();
                    parValue.put("defaultValue", Double.toString(value));

                } catch (NumberFormatException nfe) {
                    // Silent exception
                }

            }

            // For COS, strings and IP, the previous value was already set and this variable stays
            // null.
            if (previousValue != null)
                parValue.put("previousValue", previousValue);


            // Enumeration String
            parValue.put("enumeration", "@ENUMERATION@");

            // Create JS command
            String jsonResponse = parValue.toString();
            // The quoted placeholder is replaced by the raw enumeration array, so it arrives as
            // JSON and not as a string. Single quotes are then escaped, because the JSON sits
            // inside a single-quoted javascript argument.
            String jsonResponseFixed = jsonResponse.replace("\"@ENUMERATION@\"", getJsonArrayFromHash(driverLoader.filterParameterEnum(par.getCodiceParametro(), par.getValoreMin(), par.getValoreMax()))).replace("'", "\\'");

            return new byte[][]{("javascript:showPopup('" + jsonResponseFixed + "')").getBytes()};

        } catch (Exception ex) {
            return null;
        }

    }


    private void doLoadedParameterClick(byte[][] info_modbusMessages) {

        if (info_modbusMessages != null && info_modbusMessages[0] != null) {

            String cPopup = new String(info_modbusMessages[0]);
            // onPostExecute loads the prepared javascript: URL as is.
            webViewReference.get().loadUrl(cPopup);

        }

    }

    /**
     * Format a value with a number of decimals depending on the given range
     */

    private String getValue(boolean needsConversion, double value, int maxValue) {


        // The number of decimals follows the range: maxima below 10, 100, 1000 and 10000 give 3,
        // 2, 1 and 0 decimals. Larger ranges divide value and maximum by 1000 or 1000000 and
        // recurse, matching getUM; for example, value 42000 with maximum 50000 gives "42.00".
        // Non-scalable values use Double.toString.
        String ret = "";
        try {

            if (needsConversion) {

                if (maxValue < 10)
                    ret = new DecimalFormat("0.000").format(value);
                else if (maxValue < 100)
                    ret = new DecimalFormat("0.00").format(value);
                else if (maxValue < 1000)
                    ret = new DecimalFormat("0.0").format(value);
                else if (maxValue < 10000)
                    ret = new DecimalFormat("0").format(value);
                else if (maxValue < 1000000)
                    ret = getValue(true, value / 1000, maxValue / 1000);
                else
                    ret = getValue(true, value / 1000000, maxValue / 1000000);

            } else
                ret = Double.toString(value);

            // Decimal separator is always '.'
            ret = ret.replace(",", ".");

        } catch (Exception ex) { }

        return ret;

    }

    private String getUM(boolean needsConversion, double maxValue, String UM) {

        // Only ranges from 10000 up change the unit: one prefix step below 1000000 and two above.
        // For example, "W" becomes "KW" and "kW" becomes "MW" below, and "W" becomes "GW" above.
        // Units rewritten through K or M come out upper-case, while a prefix added to any other
        // unit keeps that unit's case.
        if (needsConversion && !(maxValue < 10000)) {

            try {

                if (maxValue < 1000000) {

                    if (UM.toUpperCase().contains("M"))
                        UM = UM.toUpperCase().replace("M", "G");
                    else if (UM.toUpperCase().contains("K"))
                        UM = UM.toUpperCase().replace("K", "M");
                    else
                        UM = "K" + UM;

                } else {
                    if (UM.toUpperCase().contains("M"))
                        UM = UM.toUpperCase().replace("M", "P");
                    else if (UM.toUpperCase().contains("K"))
                        UM = UM.toUpperCase().replace("K", "T");
                    else
                        UM = "G" + UM;
                }

            } catch (Exception ex) {
                return "";
            }
        }

        return UM;

    }


    private String getJsonArrayFromHash(LinkedHashMap<Integer, String> hashTable) {

        // Builds a JSON array of {"code", "descr"} objects in map order; null gives "[]". Double
        // quotes in descriptions become single quotes, so the hand-built string stays valid JSON.
        StringBuilder message = new StringBuilder("[");

        if (hashTable != null) {
            // Keys and values come from the same LinkedHashMap, so index k pairs each code with
            // its description.
            Object[] keys = hashTable.keySet().toArray();
            Object[] values = hashTable.values().toArray();

            for (int k = 0; k < keys.length; k++) {

                message.append("{ \"code\":\"");
                message.append(keys[k]);
                message.append("\" ,");
                message.append("  \"descr\":\"");
                String descr = ((String) values[k]).replace('"', '\'');
                message.append(descr);
                message.append("\" }");
                if (k < keys.length - 1)
                    message.append(",");
            }

        }

        message.append("]");
        return message.toString();

    }

    private String getParsedValue(String paramValue, Parameter param) {

        // The unit of measure is not appended when the value is replaced by a label
        boolean appendUM = true;

        // Labels depend on the parameter's stored value, not on paramValue; for example, an OFFL
        // parameter at its minimum shows "OFF" whatever text came in. A caller that needs the
        // label for another value sets it first, as doReadPasswords does.
        switch (param.getTipo()) {


            case "STROFF": case "STR":

                paramValue = param.getStrValue();

                break;

            case "ENU":
                // ENU maps the integer text through the enumeration; a code without an entry gives
                // null.
                paramValue = driverLoader.filterParameterEnum(param.getCodiceParametro(), param.getValoreMin(), param.getValoreMax()).get(Integer.valueOf(paramValue));
                break;

            case "IP":

                if (!param.getFormato().equals("STR") && !param.getFormato().equals("STROFF"))
                    paramValue = Utils.long2ip(Long.parseLong(paramValue));

                break;

            case "POTL":

                if (param.getValue() == param.getValoreMin()) {
                    paramValue = "POT";
                    appendUM = false;
                }

                break;

            case "AUTL":

                if (param.getValue() == param.getValoreMin()) {
                    paramValue = "AUT";
                    appendUM = false;
                }

                break;

            case "OFFLONH":

                if (param.getValue() == param.getValoreMin()) {
                    paramValue = "OFF";
                    appendUM = false;
                }
                // When minimum and maximum are equal, the later check wins and the label is "ON".
                if (param.getValue() == param.getValoreMax()) {
                    paramValue = "ON";
                    appendUM = false;
                }

                break;

            case "OFFL":

                if (param.getValue() == param.getValoreMin()) {
                    paramValue = "OFF";
                    appendUM = false;
                }

                break;

            case "OFFH":

                if (param.getValue() == param.getValoreMax()) {
                    paramValue = "OFF";
                    appendUM = false;
                }

                break;

            case "ONH":

                if (param.getValue() == param.getValoreMax()) {
                    paramValue = "ON";
                    appendUM = false;
                }

                break;

            case "OFFLCOS":
                if (param.getValue() == param.getValoreMin()) {
                    paramValue = "OFF";
                    appendUM = false;
                }
                break;

            default:
                break;
        }

        // The unit is appended only to unlabelled values and only when it is set, for example
        // "230.5" with unit "V" gives "230.5 V".
        return appendUM && param.getUM() != null && !param.getUM().equals("") ? paramValue + " " + param.getUM() : paramValue;

    }

    private JSONArray getArrayBitsCkb(int idParCkb, long partialValue, long maxValue) {

        // Lays the bits out as text with bit 0 at index 0, for example 5 becomes "101000000000",
        // so bits 0 and 2 look up the items "<id>_0" and "<id>_2".
        String parMsg = Utils.padLeft(Long.toBinaryString(partialValue), 12, '0');
        parMsg = new StringBuffer(parMsg).reverse().toString();   //Reverse string to get and save bit 0 in position 0
        LinkedHashMap<String, MenuParameterCkb> miniMenuItems = driverLoader.filterMenuParameterCkb(idParCkb, maxValue);

        JSONArray ckbMenu = new JSONArray();

        // One bit position per menu item; unset bits and missing items add nothing.
        for (int j = 0; j < miniMenuItems.size(); j++) {

            if (parMsg.charAt(j) == '1') {
                MenuParameterCkb cMenuPar = miniMenuItems.get(idParCkb + "_" + j);
                if (cMenuPar != null)
                    ckbMenu.put(cMenuPar.getDescription(myApplication.getCulture()));
            }
        }

        return ckbMenu;
    }

    private JSONArray getArrayBitsCkb(int idParCkb, long maxValue) {

        // 4095 sets all 12 bits, so every defined item is listed.
        return getArrayBitsCkb(idParCkb, 4095, maxValue);        //0xFFF

    }


    private boolean refreshPasswords(Token tToRefresh) {

        // Refresh passwords only if more than two seconds passed since the last execution of the token
        Date lastExecutionTime = tToRefresh.getLastExecutionTime();
        // A token whose last stamp is within the password expiry skips the refresh; this is how a
        // parked token gets through when it is posted again.
        boolean recentlyExecuted = (lastExecutionTime != null) && (new Date().getTime() - lastExecutionTime.getTime() <= Constants.PWD_EXPIRE_IN_MILLISECONDS);

        if (!recentlyExecuted) {

            // Update keep alive (PWD change management)
            Message message = uith.obtainMessage();
            // The keep-alive is posted at once, with no delay, so the device is checked before the
            // token resumes.
            message.obj = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
            uith.sendMessage(message);


            // Without device passwords, the token waits only for a successful keep-alive.
            if (!myApplication.isDriverDevicePwdsAvailable()) {
                // The passwords aren't available: continue the stopped token after the keep alive

                afterKeepAliveUIThTk = tToRefresh;

                tToRefresh.setLastExecutionTime(new Date());

                return true;

            }

            LinkedHashMap<String, Parameter> passwordParameters = driverLoader.getPasswordsParameters();
            if (passwordParameters != null) {

                // With device passwords, a READ_PASSWORDS token follows the keep-alive, and the
                // original token waits in lastDevPwdToken until doReadPasswords releases it. The
                // chain runs KEEP_ALIVE, READ_PASSWORDS, then the token again.
                afterKeepAliveTDevTk = new Token(Token.TOKEN_TYPE.READ_PASSWORDS, Constants.TOKEN_NO_INTERVAL);
                afterKeepAliveTDevTk.setModel(myApplication.getModel());
                afterKeepAliveTDevTk.setParameters(passwordParameters);

                lastDevPwdToken = tToRefresh;

                tToRefresh.setLastExecutionTime(new Date());
                return true;

            }

        }

        // A driver with device passwords but no password parameters falls through here: the
        // keep-alive was posted, but the token runs now.
        return false;

    }

    private boolean requestAuthentication(Token cToken, boolean authUser, boolean authAdv) {

        // With device passwords available and enabled, an advanced login satisfies both levels. A
        // command with user protection runs after either login; one with advanced protection runs
        // only after an advanced login.
        if (myApplication.isDriverDevicePwdsAvailable() && (authUser || authAdv) && myApplication.isDevicePwdEnabled()) {


            if (!myApplication.isAdvAuthenticated() && authAdv) {

                activityReference.get().showInsertPasswordDialog(Constants.DIALOG_DEVICE_ADV_PASSWORD, cToken);
                return true;
            }
            else if (!myApplication.isUserAuthenticated() && !myApplication.isAdvAuthenticated() && authUser) {

                activityReference.get().showInsertPasswordDialog(Constants.DIALOG_DEVICE_USER_PASSWORD, cToken);
                return true;
            }

        }
        else if (!myApplication.isAuthenticated() && (!myApplication.isDriverDevicePwdsAvailable() || (!authUser && !authAdv))) {

            // The app-level password is asked only when the driver has no device passwords or the
            // operation is unprotected. A protected operation on a device whose passwords are
            // disabled runs without any prompt.
            activityReference.get().showInsertPasswordDialog(Constants.DIALOG_PASSWORD_CONFIRMATION, cToken);
            return true;

        }

        return false;

    }

    private byte[][] readParameters(LinkedHashMap<String, Parameter> myParameters) {

        // One slot per parameter, in map order; slots after a parameter that failed every attempt
        // stay null.
        byte[][] modbusMessages = new byte[myParameters.size()][];
        try {

            Model cModel = myApplication.getModel();
            myModbus.setRxTimeout(MODBUS_PARAMETERS_TIMEOUT);

            String menu_msg = "";
            int par_read = 0;


            int i = 0;
            for (Parameter cParameter : myParameters.values()) {

                publishProgress((i * 100 / myParameters.size()));

                int retry = 0;

                do {

                    // Devices without a parameter address are read directly at each parameter's
                    // own register.
                    if (cModel.getIndirizzoModbusParametro() == null)
                        modbusMessages[i] = myModbus.ReadInputRegisters(slave_addr, Integer.decode(cParameter.getIndirizzoModbus()), cParameter.getLunghezza());
                    else {

                        // Other devices are read through a window: the parameter code is written
                        // to the parameter address, and the value is read 4 registers further on
                        // with a length from the format. The selection write is skipped for the
                        // next number in the same menu, so numbers 1, 2 and 3 of one menu take one
                        // write, and a jump from 3 to 5 takes another.
                        String current_menu = Utils.getCurrentMenu(cParameter.getCodiceParametro());
                        int current_parameter = Utils.getCurrentParameter(cParameter.getCodiceParametro());

                        // Select the parameter on the device unless it follows the previous one in the same menu
                        if (!current_menu.equals(menu_msg) || current_parameter != par_read + 1) {

                            menu_msg = Utils.getCurrentMenu(cParameter.getCodiceParametro());
                            byte[] modbusMessageToWrite = Utils.getParameterCode(cParameter.getCodiceParametro(), false);
                            myModbus.WriteMultipleRegisters(slave_addr, Integer.decode(cModel.getIndirizzoModbusParametro()), modbusMessageToWrite);

                        }

                        // On a retry, par_read already equals this number, so the selection is
                        // written again before the reread.
                        par_read = Utils.getCurrentParameter(cParameter.getCodiceParametro());
                        modbusMessages[i] = myModbus.ReadInputRegisters(slave_addr, Integer.decode(cModel.getIndirizzoModbusParametro()) + 4, Utils.getParameterLength(cParameter.getFormato(), cParameter.getLunghezza()));

                    }

                } while (modbusMessages[i] == null && ++retry <= 5);

                // Each parameter gets at most six attempts, the first plus five retries; one still
                // unanswered ends the whole read.
                if (modbusMessages[i] == null)
                    return modbusMessages;

                i++;

            }

        } catch (Exception e) { }


        return modbusMessages;

    }

    private Parameter writeParameters(LinkedHashMap<String, Parameter> myParameters) {

        Parameter cErrorModbusParameter = null;
        byte[] modbusMessageToWrite = null;

        try {

            Model cModel = myApplication.getModel();
            myModbus.setRxTimeout(MODBUS_PARAMETERS_TIMEOUT);


            int i = 0;
            for (Parameter cParameter : myParameters.values()) {

                publishProgress((i * 100 / myParameters.size()));

                // Unchanged parameters are skipped. A changed one is retried up to five more times
                // while Error() reports a failure.
                if (cParameter.isChanged()) {

                    int retry = 0;

                    do {

                        // Without a parameter address: single device, else compact device
                        if (cModel.getIndirizzoModbusParametro() == null) { //Single Device

                            // Direct writes go to the parameter's own address: UI and SI take 2
                            // bytes, UL and SL 4, strings twice the register length.
                            switch (cParameter.getFormato()) {

                                case "UI":
                                case "SI":

                                    modbusMessageToWrite = new byte[2];
                                    System.arraycopy(Utils.fromUIToBytes(cParameter.getValue()), 0, modbusMessageToWrite, 0, 2);
                                    break;

                                case "UL":
                                case "SL":

                                    modbusMessageToWrite = new byte[4];
                                    System.arraycopy(Utils.fromULToBytes(cParameter.getValue()), 0, modbusMessageToWrite, 0, 4);
                                    break;

                                case "STROFF":
                                case "STR":

                                    modbusMessageToWrite = new byte[cParameter.getLunghezza() * 2];
                                    System.arraycopy(Utils.fromStringToBytes(cParameter.getStrValue(), (short) (cParameter.getLunghezza() * 2), cParameter.getFormato(), driverLoader.getModel().getDevice_encoding()), 0, modbusMessageToWrite, 0, (cParameter.getLunghezza() * 2));
                                    break;

                            }

                            myModbus.WriteMultipleRegisters(slave_addr, Integer.decode(cParameter.getIndirizzoModbus()), modbusMessageToWrite);

                        } else {

                            // Window writes send the 8-byte parameter code followed by the value,
                            // all to the parameter address; strings here take getLunghezza()
                            // bytes.
                            switch (cParameter.getFormato()) {

                                case "UI":
                                case "SI":

                                    modbusMessageToWrite = new byte[8 + 2];             // 8 bytes for the parameter code
                                    System.arraycopy(Utils.getParameterCode(cParameter.getCodiceParametro(), true), 0, modbusMessageToWrite, 0, 8);
                                    System.arraycopy(Utils.fromUIToBytes(cParameter.getValue()), 0, modbusMessageToWrite, 8, 2);
                                    break;

                                case "UL":
                                case "SL":

                                    modbusMessageToWrite = new byte[8 + 4];
                                    System.arraycopy(Utils.getParameterCode(cParameter.getCodiceParametro(), true), 0, modbusMessageToWrite, 0, 8);
                                    System.arraycopy(Utils.fromULToBytes(cParameter.getValue()), 0, modbusMessageToWrite, 8, 4);
                                    break;

                                case "STROFF":
                                case "STR":

                                    modbusMessageToWrite = new byte[8 + cParameter.getLunghezza()];
                                    System.arraycopy(Utils.getParameterCode(cParameter.getCodiceParametro(), true), 0, modbusMessageToWrite, 0, 8);
                                    System.arraycopy(Utils.fromStringToBytes(cParameter.getStrValue(), cParameter.getLunghezza(), cParameter.getFormato(), driverLoader.getModel().getDevice_encoding()), 0, modbusMessageToWrite, 8, cParameter.getLunghezza());
                                    break;

                            }

                            myModbus.WriteMultipleRegisters(slave_addr, Integer.decode(cModel.getIndirizzoModbusParametro()), modbusMessageToWrite);
                        }

                    } while (myModbus.Error() != 0 && ++retry <= 5);

                }

                // A write that still fails stops the loop and skips the reboot below.
                if (myModbus.Error() != 0) {
                    cErrorModbusParameter = cParameter;
                    break;
                }

                i++;
            }

            //Write command Reset
            if (cErrorModbusParameter == null) {

                // Success ends with the model's reboot command. The master is dropped and the task
                // waits 7 s, then reconnects through modbusConnect, which builds a new master
                // because the old one is null.
                byte[] buffer = new byte[1];
                buffer[0] = Byte.parseByte(cModel.getValoreReboot());

                myModbus.WriteSingleRegister(slave_addr, Integer.decode(cModel.getComandoReboot()), buffer[0]);
                myModbus.Disconnect();
                myModbus = null;

                Thread.sleep(7000);

                if (modbusConnect()) {      // reload the device driver
                    // After the reboot the driver is reloaded from the new slave id answer, as in
                    // doLoadDeviceDetails; if the reconnect fails, the old driver stays loaded.
                    byte[] info_modbusMessage = myModbus.ReadSlaveId(slave_addr);
                    String id_code = String.format("0x%02x", (0xFF & info_modbusMessage[2]));
                    int firmware_version = info_modbusMessage[3] & 0xFF;
                    driverLoader.load(id_code, firmware_version, info_modbusMessage);
                }


            }

        } catch (Exception e) { }


        return cErrorModbusParameter;
    }


}
