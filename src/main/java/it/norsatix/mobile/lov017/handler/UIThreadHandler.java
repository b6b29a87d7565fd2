/*
 * Runs on the main looper and turns each Token carried by a Message into a UI or device action.
 * Pages built by HtmlCreator are loaded into the WebView, while device reads and writes go to a
 * new ThreadDevice built from the current ip, port, connection type and slave address. Page
 * loaders register a JavaScript call with the CustomWebViewClient that carries the data to show,
 * and several of them post a KEEP_ALIVE token back to this handler so device traffic keeps going.
 * The lastToken and lastTokenExecTime fields gate auto-refresh tokens and time the CX_COM_UPDATE
 * keep-alive. START or PASSWORD_SAVED has to arrive before any page that reads the driver Loader,
 * and STOP makes the handler ignore every later message.
 */
package it.norsatix.mobile.lov017.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import it.norsatix.mobile.lov017.driver.Menu;
import it.norsatix.mobile.lov017.driver.MenuMeasure;
import it.norsatix.mobile.lov017.driver.MenuParameterCkb;
import it.norsatix.mobile.lov017.driver.Parameter;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.html.CustomWebChromeClient;
import it.norsatix.mobile.lov017.html.CustomWebViewClient;
import it.norsatix.mobile.lov017.html.HtmlCreator;
import it.norsatix.mobile.lov017.sqlite.DbManager;
import it.norsatix.mobile.lov017.thread.ArpAsyncTask;
import it.norsatix.mobile.lov017.thread.DownloaderAsync;
import it.norsatix.mobile.lov017.thread.ThreadDevice;
import it.norsatix.mobile.lov017.thread.ThreadWiFi;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * Message dispatcher for the whole screen: it owns the WebView wiring, the connection target
 * handed to each ThreadDevice, the Wi-Fi watcher thread and the LAN scan task.
 */
public class UIThreadHandler extends Handler {
    private final MyApplication myApplication;
    private final MainActivity activity;
    private final Context context;
    private final WebView webView;

    private final CustomWebViewClient customWebViewClient;

    /**
     * Connection target copied into every ThreadDevice created here; doWiFiCX02 rewrites these
     * four fields, and the constructor fills only ip and port.
     */
    private String ip;
    private int port;
    private int connectionType;
    private byte slave_addr;


    /**
     * Most recent token recorded by handleMessage; an auto-refresh token runs only while it still
     * matches this one, so the *_READ_DONE cases replace it on purpose.
     */
    private Token lastToken;
    /**
     * Wall-clock milliseconds of the last token sent to ThreadDevice from the main switch;
     * doWiFiCX02Update compares against it before posting a keep-alive.
     */
    private long lastTokenExecTime = 0;

    /**
     * Created once by startThreads and reused on later starts; doStop only asks it to stop and
     * does not clear the reference.
     */
    private ThreadWiFi threadWiFi = null;

    /**
     * Token being handled; helper methods also overwrite it when they post follow-up tokens or
     * start a disconnect, so it is only reliable inside a single dispatch.
     */
    private Token token = null;

    // control variables
    private Loader driverLoader = null;
    /**
     * Set by doStop and never reset here, so after STOP the handler drops every message at the top
     * of handleMessage.
     */
    private boolean stopped = false;

    /**
     * LAN scan task; its PENDING or RUNNING status decides whether the LAN page shows a progress
     * dialog and whether a new scan may start.
     */
    private ArpAsyncTask arp;

    public UIThreadHandler(MainActivity activity, Context context) {
        // Binding to the activity's main looper keeps every handleMessage call on the UI thread,
        // which WebView access requires.
        super(activity.getMainLooper());

        this.activity = activity;
        this.context = context;
        myApplication = (MyApplication) activity.getApplication();

        // The view client is kept in a field because page loaders later hand it the JavaScript to
        // run once a page has finished loading.
        customWebViewClient = new CustomWebViewClient(context, this, myApplication);

        // custom chrome client
        CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient(context);

        // web view controls
        this.webView = activity.findViewById(R.id.webView);
        // JavaScript is enabled because every page update below is delivered as a javascript: URL
        // that calls functions inside the generated HTML.
        this.webView.setWebViewClient(customWebViewClient);
        this.webView.setWebChromeClient(customWebChromeClient);
        // LOAD_NO_CACHE makes the WebView skip its cache, so regenerated pages with the same base
        // URL are never served stale.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);

        // ip address, Port
        ip = Utils.getPreference(context, "deviceIpAddress", "1.2.3.4");
        // The port preference is stored as text; a non-numeric value throws NumberFormatException
        // out of the constructor, because nothing here catches it.
        port = Integer.parseInt(Utils.getPreference(context, "devicePort", "2000"));
    }

    public Context getContext() {
        return context;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Loader getDriverLoader() {
        return driverLoader;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (stopped) {
                return;
            }

            this.token = (Token) msg.obj;

            // Built before the gating checks with the current connection fields, but executed only
            // by the cases that call execute(); page-only tokens discard it.
            ThreadDevice threadDevice = new ThreadDevice(this, this.token, ip, port, connectionType, slave_addr);

            // Blocks the UI thread for 5 ms before each token is examined.
            Thread.sleep(5);

            if ((this.token == null) || (this.token.getTokenType() == null)) return;
            // An auto-refresh token is dropped when the user has moved on: either its type differs
            // from lastToken, or lastToken has text that differs from this token's text (for
            // example a MEASURE_CLICK for another menu id).
            if (this.token.isAutoRefresh() &&
                    ((lastToken.getTokenType() != this.token.getTokenType()) ||
                            ((lastToken.getText() != null) && !lastToken.getText().equals(this.token.getText())))) {
                return;
            }
            // KEEP_ALIVE is marked auto-refresh after the gate, so the gate is not applied to this
            // token itself, but the flag goes with it into ThreadDevice and into lastToken.
            if (this.token.getTokenType() == Token.TOKEN_TYPE.KEEP_ALIVE) {
                this.token.setAutoRefresh(true);
            }

            // Background update tokens are skipped while the application is busy, and are never
            // recorded as lastToken, so they cannot break the auto-refresh match of the page on
            // screen.
            if ((this.token.getTokenType() == Token.TOKEN_TYPE.CX_COM_UPDATE) || (this.token.getTokenType() == Token.TOKEN_TYPE.WIFI_SCAN_RESULT_AVAILABLE)) {
                if (this.myApplication.getIsBusy()) {
                    return;
                }
            } else if ((this.token.getTokenType() != Token.TOKEN_TYPE.LOG_DEBUG) && (this.token.getTokenType() != Token.TOKEN_TYPE.WIFI_SIGNAL_STRENGTH)) {
                lastToken = this.token;
            }

            switch (this.token.getTokenType()) {
                case DISABLE_DEBUG_WINDOW:
                    this.doDisableDebugWindow();
                    break;

                case ENABLE_DEBUG_WINDOW:
                    this.doEnableDebugWindow();
                    break;

                case LOAD_COMMANDS_PAGE:
                    this.doLoadCommandsPage();
                    break;

                case LOAD_EVENTLOG_PAGE:
                case LOAD_ALARMS_PAGE:
                case LOAD_DEVICE_DETAILS:
                case PARAMETER_CLICK:
                case SUBMENU_CLICK:
                case MENU_CLICK:
                case READ_PARAMETERS:
                case SENT_PARAMETERS:
                case SAVE_FILE_PARAMETERS:
                case IMPORT_FILE_PARAMETERS:
                case KEEP_ALIVE:
                case READ_PASSWORDS:
                case EVENT_LOG_LOAD_MORE:
                case EVENT_LOG_SAVE:
                    // Device work runs in ThreadDevice with this token; the time stamp delays the
                    // next CX_COM_UPDATE keep-alive by a full interval.
                    threadDevice.execute();
                    lastTokenExecTime = new Date().getTime();
                    break;

                case EVENT_LOG_READ_DONE:
                    threadDevice.execute();
                    // After the event log is read, lastToken is reset to the page token so later
                    // auto-refresh tokens for that page still pass the gate; unlike the plain
                    // cases, the exec time is not refreshed.
                    lastToken = new Token(Token.TOKEN_TYPE.LOAD_EVENTLOG_PAGE);
                    break;

                case EVENT_LOG_RESET:
                case MEASURE_CLICK:
                    threadDevice.execute();
                    lastTokenExecTime = new Date().getTime();
                    break;

                case MEASURE_READ_DONE:
                    threadDevice.execute();
                    lastTokenExecTime = new Date().getTime();
                    // force auto-update
                    lastToken = new Token(Token.TOKEN_TYPE.MEASURE_CLICK);
                    lastToken.setText(this.token.getText());
                    break;

                case LOAD_HOME_PAGE:
                    this.doLoadHomePage();
                    break;

                case LOAD_LOGIN_PAGE:
                    this.doLoadLoginPage();
                    break;

                case LOAD_MESSAGE_PAGE:
                    this.doLoadMessagePage(this.token.getText());
                    break;

                case lOAD_MONITORING_PAGE:
                    this.doLoadMonitoringPage();
                    break;

                case LOAD_PARAMETERS_PAGE:
                    this.doLoadParametersPage();
                    break;

                case LOAD_LAN_DEVICES_PAGE:
                    this.doLoadLanDevicesPage();
                    break;

                case LOAD_INFO_PAGE:
                    this.doLoadInfoPage();
                    break;

                case LOAD_WAIT_PAGE:
                    this.doLoadWaitPage();
                    break;

                case SAVE_VALUE:
                    doSaveParameterValue(this.token.getText(), this.token.getText2());
                    break;

                case SEND_COMMAND:
                case SEND_PARAMETERS:
                case SEND_PARAMETERS_ALL:
                    threadDevice.execute();
                    lastTokenExecTime = new Date().getTime();
                    break;

                case SENT_PARAMETERS_ALL:
                    threadDevice.execute();
                    lastTokenExecTime = new Date().getTime();
                    break;

                case SHARE:
                    doSendFileByMail();
                    break;

                case SHOW_DEVICE_DETAILS:
                    doShowDeviceDetails();
                    break;

                case PASSWORD_SAVED:
                // Saving the passwords follows the same path as START, so the driver is loaded
                // again before the threads are checked.
                case START:
                    doStart();
                    break;

                case STOP:
                    doStop();
                    // Runs after doStop has set the stopped flag; the flag is checked only at the
                    // top of handleMessage, so this STOP token still reaches ThreadDevice.
                    threadDevice.execute();
                    break;

                case UPDATE_DEVICES:
                    // Forced update: the cached device list is skipped and a new ARP scan starts
                    // unless one is already pending or running, after which the page shows the
                    // progress dialog.
                    updateLanDevices(true);
                    doLoadLanDevicesPage();
                    break;

                case DOWNLOAD_DRIVERS:
                    doDownloadDrivers();
                    break;

                case WIFI_CX02:
                case USB_CX01:
                case USB_RS232:
                // SEND_DEVICE shares this path; doWiFiCX02 tells the token types apart to set the
                // CX01/RS232 flags and to read the target from the token text.
                case SEND_DEVICE:
                    doWiFiCX02();
                    break;

                case CX_COM_UPDATE:
                    doWiFiCX02Update();
                    break;

                case WIFI_INTERNET:
                    doWiFiInternet();
                    break;

                case WIFI_SCAN_RESULT_AVAILABLE:
                    doWiFiScanResultAvailable(this.token.getText());
                    break;

                case WIFI_SIGNAL_STRENGTH:
                    // The token text must be an integer; anything else throws and the update is
                    // dropped by the outer catch.
                    setImageWifiStrength(true, Integer.parseInt(this.token.getText()));
                    break;

                case WIFI_UNAVAILABLE:
                    doWiFiUnavailable();
                    // The strength icon is set to unavailable after the page and status updates in
                    // doWiFiUnavailable.
                    setImageWifiStrength(false, 0);
                    break;

                case LOG_DEBUG:
                    doLogDebug(this.token.getText());
                    break;

                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * disables debug window
     */
    private void doDisableDebugWindow() {
        try {
            myApplication.setDebugEnabled(false);

            Toast.makeText(context, context.getString(R.string.debug_disabled), Toast.LENGTH_LONG).show();

            // The page is told through its own disableDebug() function, so the debug area is
            // hidden without reloading the page.
            webView.loadUrl("javascript:disableDebug()");
        } catch (Exception ignored) {
        }
    }

    /**
     * downloads drivers
     */
    private void doDownloadDrivers() {
        try {
            Log.i("com.example.devicetool", "Download button pressed. Checking permission.");
            // Either permission check returning false ends the download here; the token type is
            // passed so the activity can tie its permission request to this action.
            if (!activity.checkSelfPermission(Token.TOKEN_TYPE.DOWNLOAD_DRIVERS) ||
                    !activity.checkSelfPermissionLocation(Token.TOKEN_TYPE.DOWNLOAD_DRIVERS)) {
                return;
            }

            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();

            // The SSID of the current Wi-Fi connection picks between two URL preferences: a
            // network whose name contains the given marker uses the internal address, any other
            // network uses the public one.
            String url = String.format((((wifiInfo.getSSID() != null) && wifiInfo.getSSID().contains("Vendor-Inside"))
                            ? Utils.getPreference(context, Constants.PREF_DOWNLOAD_DRIVER_INTERNAL_URL, "http://203.0.113.26:94/Drivers/default.aspx?v=1")
                            : Utils.getPreference(context, Constants.PREF_DOWNLOAD_DRIVER_URL, "https://drivers.vendor.example/WebDriver/Default.aspx?v=1")),
                    Utils.getPreference(context, "driverVersion", "0")
            );

            URL[] urls = {new URL(url)};

            // A running LAN scan is cancelled before the download starts; a scan that is still
            // pending is left alone.
            if ((arp != null) && (arp.getStatus() == AsyncTask.Status.RUNNING)) {
                arp.cancel(true);
            }

            // The downloader receives the driver, temporary and image folders, so it places its
            // results where Loader and the pages read them.
            new DownloaderAsync(activity, myApplication.getDriverFolder(), myApplication.getTmpFolder(), myApplication.getImagesFolder()).execute(urls);
        } catch (Exception ignored) {
        }
    }

    /**
     * enables debug window
     */
    private void doEnableDebugWindow() {
        try {
            myApplication.setDebugEnabled(true);

            Toast.makeText(context, context.getString(R.string.debug_enabled), Toast.LENGTH_LONG).show();

            webView.loadUrl("javascript:enableDebug()");
        } catch (Exception ignored) {
        }
    }

    /**
     * loads commands page
     */
    private void doLoadCommandsPage() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Builds "id,description;" for each command, with descriptions in the application's
            // culture; a null driverLoader (no START yet) throws here and the page is not loaded.
            for (Command entry : driverLoader.getCommands().values()) {
                stringBuilder.append(entry.getIdComando()).append(",").append(entry.getDescription(myApplication.getCulture())).append(";");
            }

            // this needs to happen from onPageFinished()
            customWebViewClient.setJsOnPageFinished("javascript:setCommands('" + Utils.jsEncode(stringBuilder.toString()) + "')");

            // Pages are generated HTML loaded under a placeholder base URL; the JavaScript
            // registered just above runs once loading finishes, so it must be registered before
            // this call.
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getCommands(context), "text/html", "UTF-8", null);

            // send token to make handler running
            this.token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
            Message msg = this.obtainMessage();
            msg.obj = this.token;
            this.sendMessage(msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * loads home page
     */
    private void doLoadHomePage() {
        try {
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getHome(context), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * loads login page
     */
    private void doLoadLoginPage() {
        try {
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getLogin(context), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
        }
    }


    /**
     * @param message string with messages to be displayed
     */
    private void doLoadMessagePage(String message) {
        // The page is shown with empty extra content.
        doLoadMessagePage(message, "");
    }

    private void doLoadMessagePage(String message, String content) {
        try {
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getMessage(context, message, content), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * loads measures page
     */
    private void doLoadMonitoringPage() {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            for (MenuMeasure entry : driverLoader.getMenuMeasures().values())
                stringBuilder.append(entry.getIdMenuMisura()).append(",").append(entry.getDescription(myApplication.getCulture())).append(";");
            if (!stringBuilder.toString().equals("")) {
                customWebViewClient.setJsOnPageFinished("javascript:setMenu('" + Utils.jsEncode(stringBuilder.toString()) + "')");
            }

            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getMonitoring(context), "text/html", "UTF-8", null);

            // send token to make handler running
            this.token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
            Message msg = this.obtainMessage();
            msg.obj = this.token;
            this.sendMessage(msg);

            // restore debug
            if (this.myApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * loads parameters page
     */
    private void doLoadParametersPage() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (Menu entry : driverLoader.filterMenus().values())
                stringBuilder.append(entry.getCodice()).append(",M").append(entry.getCodice()).append(",").append(entry.getDescription(myApplication.getCulture())).append(";");
            if (!stringBuilder.toString().equals("")) {
                customWebViewClient.setJsOnPageFinished("javascript:setMenu('" + Utils.jsEncode(stringBuilder.toString()) + "')");
            }

            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getParameters(context), "text/html", "UTF-8", null);

            // send token to make handler running
            this.token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
            Message msg = this.obtainMessage();
            msg.obj = this.token;
            this.sendMessage(msg);

            // restore debug
            if (this.myApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * loads Ethernet page
     */
    private void doLoadLanDevicesPage() {
        try {
            // While a scan is pending or running only the progress dialog is shown and the page is
            // not reloaded; UPDATE_DEVICES relies on this right after it starts a scan.
            if ((arp != null) && (arp.getStatus() == AsyncTask.Status.PENDING || arp.getStatus() == AsyncTask.Status.RUNNING)) {
                activity.showGenericDialog(Constants.DIALOG_LAN_SEARCH_PROGRESS);
            } else {
                if (this.myApplication.getLanDevices() != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String[] entry : this.myApplication.getLanDevices()) {
                        // Only entries with exactly five fields are sent, each as five
                        // comma-separated values ending in ";"; shorter or longer rows from the
                        // cache are skipped.
                        if ((entry != null) && (entry.length == 5)) {
                            stringBuilder.append(entry[0]).append(",").append(entry[1]).append(",").append(entry[2]).append(",").append(entry[3]).append(",").append(entry[4]).append(";");
                        }
                    }
                    // With a null device list no setDevices script is registered and the page
                    // loads without data.
                    customWebViewClient.setJsOnPageFinished("javascript:setDevices('" + Utils.jsEncode(stringBuilder.toString()) + "')");
                }

                webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getLanDevices(context), "text/html", "UTF-8", null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * loads info page
     */
    private void doLoadInfoPage() {
        try {
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getInfo(context), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * load wait page
     */
    private void doLoadWaitPage() {
        try {
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getWait(context), "text/html", "UTF-8", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * @param parametro parameter code
     * @param value     value to be saved
     */
    private void doSaveParameterValue(String parametro, String value) {
        try {
            // The new value is written into the shared parameter map, and the whole map is then
            // re-rendered and sent to the page.
            LinkedHashMap<String, Parameter> parameters = this.myApplication.getParameters();
            if (parameters == null) {
                return;
            }

            // get saved parameter
            Parameter savedParameter = myApplication.getParameters().get(parametro);
            if (savedParameter == null) {
                return;
            }

            // String formats store the text as is; IP types store the address converted to a long;
            // any other type is scaled and rounded, for example "12.5" with scale 10 stores 125.
            if (savedParameter.getFormato().equals("STR") || savedParameter.getFormato().equals("STROFF")) {
                savedParameter.setStrValue(value);
            } else if (savedParameter.getTipo().equals("IP")) {
                savedParameter.setValue(Utils.ip2long(value));
            } else {
                savedParameter.setValue(Math.round(Double.parseDouble(value) * savedParameter.getScala()));
            }
            // The changed flag marks the parameter as edited locally.
            savedParameter.setChanged(true);

            String valueParsed;
            StringBuilder builder = new StringBuilder();
            for (Parameter entry : parameters.values()) {
                String valueText;
                StringBuilder mBit = new StringBuilder();

                String tipo = entry.getTipo();

                if (tipo.equals("CKB")) {
                    // For checkbox types, the descriptions of the set bits are joined as "a|b|",
                    // forming the sixth field of the row.
                    JSONArray arr = getArrayBitsCkb(entry.getIdMenuParametroCkb(), entry.getValue(), entry.getValoreMax());
                    for (int index = 0; index < arr.length(); index++) {
                        mBit.append(arr.get(index).toString()).append("|");
                    }
                }

                if (tipo.equals("COS") || tipo.equals("OFFLCOS")) {
                    // Power-factor values 0..100 are inductive and larger ones capacitive,
                    // mirrored around 200: with scale 100, 95 gives "0.95 IND" and 105 gives
                    // (200-105)/100 = "0.95 CAP".
                    if ((entry.getValue() >= 0) && (entry.getValue() < 101)) {
                        valueText = Double.toString((entry.getValue() / (double) entry.getScala())) + " " + "IND";
                    } else {
                        valueText = Double.toString(((200.0 - entry.getValue()) / entry.getScala())) + " " + "CAP";
                    }
                } else {
                    if (entry.getFormato().equals("STR") || entry.getFormato().equals("STROFF")) {
                        valueText = entry.getStrValue();
                    } else if (entry.getScala() > 1) {
                        valueText = Double.toString(entry.getValue() / (double) entry.getScala());
                    } else {
                        valueText = Long.toString(entry.getValue());
                    }
                }

                // An OFFLCOS parameter at its minimum uses the raw number instead of the
                // power-factor text, so getParsedValue returns "OFF" for it.
                if (((tipo.equals("OFFLCOS")) && (entry.getValue() == entry.getValoreMin()))) {
                    valueText = getParsedValue(Long.toString(entry.getValue()), entry);
                }

                valueParsed = getParsedValue(valueText, entry);

                // if passwords are available, they should be displayed as normal values
                if (myApplication.isDriverDevicePwdsAvailable()) {
                    if (entry.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) ||
                            entry.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv())) {
                        // When the device passwords are known, the two password parameters are
                        // shown as zero-padded numbers: 42 becomes "0042" when the maximum is
                        // above 1000 and "042" otherwise.
                        valueParsed = (entry.getValoreMax() > 1000) ? String.format("%04d", entry.getValue()) : String.format("%03d", entry.getValue());
                    }
                }

                // if advanced password is available, let advanced password to be displayed/hidden
                if (myApplication.isDriverDevicePwdsAvailable() && myApplication.isDevicePwdEnabled()) {
                    if (entry.isUserPwdprotected() || entry.isAdvPwdprotected()) {
                        // With password protection enabled, the user password is masked unless a
                        // user or advanced login exists, and the advanced password is masked
                        // unless an advanced login exists.
                        if ((entry.getCodiceParametro().equals(driverLoader.getCodiceParPswUser()) &&
                                !myApplication.isUserAuthenticated() &&
                                !myApplication.isAdvAuthenticated()) ||
                                (entry.getCodiceParametro().equals(driverLoader.getCodiceParPswAdv()) &&
                                        !myApplication.isAdvAuthenticated())) {
                            valueParsed = "****";
                        }
                    }
                }

                boolean isReadOnly = entry.isReadOnly();
                // String parameters become read-only when the driver model does not allow string
                // editing, whatever their own flag says.
                if ((entry.getFormato().equals("STR") || entry.getFormato().equals("STROFF")) && !(driverLoader.getModel().getStringParametersEditable())) {
                    isReadOnly = true;
                }

                // Each row has eight comma-separated fields ending in ";": code, code again,
                // description, display value, type, checkbox bits, RO/RW.
                builder.
                        append(entry.getCodiceParametro()).
                        append(",").
                        append(entry.getCodiceParametro()).
                        append(",").
                        append(entry.getDescription(myApplication.getCulture())).
                        append(",").
                        append(valueParsed).
                        append(",").
                        append(tipo).
                        append(",").
                        append(mBit).
                        append(",").
                        append(isReadOnly ? "RO" : "RW").
                        append(";");
            }

            // The list is sent to the page that is already loaded, without reloading it, and the
            // edited parameter is then highlighted.
            webView.loadUrl("javascript:setParameters('','','" + Utils.jsEncode(builder.toString()) + "')");
            webView.loadUrl("javascript:setParameterBold('" + escapeJsString(parametro) + "')");
        } catch (Exception ignored) {
        }
    }

    /**
     * @param value text to be placed inside a single-quoted JavaScript string literal
     * @return escaped text
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so the backslashes added by the later replacements are
        // not doubled again; "%" becomes \x25 because a javascript: URL would otherwise read it as
        // a percent escape.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
    }

    /**
     * sends a file by mail
     */
    private void doSendFileByMail() {
        try {
            // Without the SHARE permission nothing happens; the token type is passed so the
            // activity can link the permission request to this action.
            if (activity.checkSelfPermission(Token.TOKEN_TYPE.SHARE)) {
                if (myApplication.isDebugEnabled()) {
                    webView.loadUrl("javascript:enableDebug()");
                    webView.loadUrl("javascript:writeDebug('Open select file dialog')");
                }

                // The flag is cleared before the file dialog activity opens, while this activity
                // is paused.
                myApplication.setCloseThreadsOnPause(false);

                // The dialog opens in the data folder and cannot leave it, allows selecting files
                // only, and lists .txt files; the result comes back to the activity under
                // FILEDIALOG_SEND_FILE_BY_EMAIL.
                Intent intent = new Intent(context, FileDialog.class);
                intent.putExtra("CAN_NAVIGATE_PATH", false);
                intent.putExtra("START_PATH", myApplication.getDataFolder());
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
                intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
                activity.startActivityForResult(intent, Constants.FILEDIALOG_SEND_FILE_BY_EMAIL);
            }
        } catch (Exception ignored) {
        }
    }

    private void doShowDeviceDetails() {
        try {
            // The device page is shown empty first; the LOAD_DEVICE_DETAILS token posted next is
            // executed by ThreadDevice to fill it in.
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getDevice(context, null, null), "text/html", "UTF-8", null);

            // send token to make handler running
            this.token = new Token(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS, Constants.TOKEN_NO_INTERVAL);
            Message msg = this.obtainMessage();
            msg.obj = this.token;
            this.sendMessage(msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * starts threads
     */
    private void doStart() {
        try {
            // load driver
            driverLoader = new Loader(myApplication.getDriverFolder(), context, myApplication.getCulture());

            startThreads();
        } catch (Exception ignored) {
        }
    }

    /**
     * stops threads
     */
    private void doStop() {
        try {
            if (this.threadWiFi != null) {
                this.threadWiFi.setStop(true);
            }
            // A running scan is cancelled; a pending one is not.
            if ((this.arp != null) && (this.arp.getStatus() == AsyncTask.Status.RUNNING)) {
                this.arp.cancel(true);
            }

            this.stopped = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * manages connection to CX02 by wifi
     */
    private void doWiFiCX02() {
        try {
            // Each connection message starts from connection type 0 and slave address 1, which
            // SEND_DEVICE then overrides.
            connectionType = 0;
            slave_addr = 1;
            // The CX01 and RS232 flags are set from the token type, so WIFI_CX02 and SEND_DEVICE
            // clear both.
            this.myApplication.setCX01Available(token.getTokenType() == Token.TOKEN_TYPE.USB_CX01);
            this.myApplication.setRs232Available(token.getTokenType() == Token.TOKEN_TYPE.USB_RS232);

            // if is SEND_DEVICE get ip/port from token
            if (this.token.getTokenType() == Token.TOKEN_TYPE.SEND_DEVICE) {
                myApplication.setLanAvailable(true);

                // SEND_DEVICE text holds four comma-separated fields: address, port, slave address
                // and connection type; a missing field or a slave value above 127 throws, and the
                // connection is then not marked available.
                ip = this.token.getText().split(",")[0];
                port = Integer.parseInt(this.token.getText().split(",")[1]);
                slave_addr = Byte.parseByte(this.token.getText().split(",")[2]);
                connectionType = Integer.parseInt(this.token.getText().split(",")[3]);
            } else {
                myApplication.setLanAvailable(false);

                // Other connection tokens reload address and port from the preferences, so a
                // device picked from the LAN list is dropped.
                ip = Utils.getPreference(context, "deviceIpAddress", "1.2.3.4");
                port = Integer.parseInt(Utils.getPreference(context, "devicePort", "2000"));
            }

            myApplication.setConnectionAvailable(true);

            // update logo
            activity.updateWifiStatusMenuDrawable(R.drawable.ic_wificx02);

            // update html
            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getDevice(context, null, null), "text/html", "UTF-8", null);

            if (myApplication.isLanAvailable()) {
                activity.setButtonEthernetEnabled();
            } else if (myApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Wi-Fi CX02 available!')");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * sends a keep alive token when no token was executed for a while
     */
    private void doWiFiCX02Update() {
        // The interval constant is parsed as milliseconds, because it is compared with a
        // difference of Date.getTime() values.
        int CX02_UPDATE_INTERVAL = Integer.parseInt(Constants.PREF_DEFAULT_DEVICE_KEEP_ALIVE);

        if (!myApplication.getIsBusy()) {
            // Only an idle period longer than the interval posts a keep-alive; any device token
            // executed from the main switch restarts that period.
            if (((new Date()).getTime() - lastTokenExecTime) > CX02_UPDATE_INTERVAL) {
                this.token = new Token(Token.TOKEN_TYPE.KEEP_ALIVE);
                Message msg = this.obtainMessage();
                msg.obj = this.token;
                this.sendMessage(msg);
            }
        }
    }

    /**
     * manages connection to internet by wifi
     */
    private void doWiFiInternet() {
        try {
            myApplication.setConnectionAvailable(false);

            // Not forced: the device list cached for the current SSID is used when present;
            // otherwise a scan starts.
            updateLanDevices(false);

            activity.updateWifiStatusMenuDrawable(R.drawable.ic_wifiinternet);

            webView.loadDataWithBaseURL("fake://fake", HtmlCreator.getHome(context), "text/html", "UTF-8", null);

            activity.setButtonEthernetEnabled();

            if (myApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Wi-Fi internet available!')");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @param list scan result
     */
    private void doWiFiScanResultAvailable(String list) {
        // A non-null scan result cancels any existing LAN scan, whatever its status, before the
        // result is forwarded.
        if (list != null) {
            if (arp != null) {
                arp.cancel(true);
                Log.d("com.example.devicetool", "[UIThreadHandler][doWiFiScanResultAvailable]Arp aborted.");
            }
        }

        // Not wrapped in a try; a null threadWiFi (no START yet) throws into handleMessage's
        // catch.
        threadWiFi.wiFiScanResultAvailable(list);
    }

    /**
     * manages wifi unavailable
     */
    private void doWiFiUnavailable() {
        try {
            myApplication.setConnectionAvailable(false);

            updateLanDevices(false);

            activity.updateWifiStatusMenuDrawable(R.drawable.ic_nowifi);

            // Shows the localized Wi-Fi error through the message page with empty extra content.
            doLoadMessagePage(context.getString(R.string.error_wifiunavailable));

            activity.setButtonEthernetEnabled();

            if (myApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Wi-Fi unavailable!')");
            }
        } catch (Exception ignored) {
        }
    }

    private void doLogDebug(String message) {
        try {
            // Backslashes are escaped first so that the escapes added for quotes and line breaks
            // stay single; when debug is off the page is told to hide its debug area instead.
            if (myApplication.isDebugEnabled()) {
                // escape the text so it stays inside the JavaScript string literal
                String escaped = (message == null) ? null : message.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('" + escaped + "')");
            } else {
                webView.loadUrl("javascript:disableDebug()");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * starts thread
     */
    private void startThreads() {
        try {
            // Created on the handler thread's looper (the main looper when called from
            // handleMessage), so the delayed start runs on the UI thread.
            Handler delayHandler = new Handler();

            // A second start (the login page sent again) keeps the watcher already running.
            if (threadWiFi == null)
                threadWiFi = new ThreadWiFi(this, context);
            // The watcher starts 500 ms later and only if it is not already alive, so a repeated
            // START does not start it twice.
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!threadWiFi.isAlive()) {
                        threadWiFi.start();
                    }
                }
            }, 500L);
        } catch (Exception ignored) {
        }
    }

    private void setImageWifiStrength(boolean isAvailable, int signalStrength) {
        try {
            // Any failure in the activity's drawable update is swallowed so a bad strength value
            // cannot break message handling.
            activity.updateWifiStrengthMenuDrawable(isAvailable, signalStrength);
        } catch (Exception ignored) {
        }
    }

    /**
     * @param value     string to be formatted
     * @param parameter parameter
     * @return formatted parameter
     */
    private String getParsedValue(String value, Parameter parameter) {
        // Dispatches on the parameter type; special values replace the number with a label, and
        // only values that stay numeric get the unit appended, for example "12.5" with unit "V"
        // gives "12.5 V" while an ONH parameter at its maximum gives "ON".
        String parsedValue = value;
        String type = parameter.getTipo();
        boolean isNumber = true;
        switch (type) {
            case "STR":
            case "STROFF":
                // String types ignore the passed text and return the stored string value.
                parsedValue = parameter.getStrValue();
                break;
            case "IP":
                if (!parameter.getFormato().equals("STR") && !parameter.getFormato().equals("STROFF")) {
                    // For a non-string format the value text must be a plain long, which long2ip
                    // turns into dotted form.
                    parsedValue = Utils.long2ip(Long.parseLong(value));
                }
                break;
            case "ONH":
                if (parameter.getValue() == parameter.getValoreMax()) {
                    parsedValue = "ON";
                    isNumber = false;
                }
                break;
            case "OFFH":
                if (parameter.getValue() == parameter.getValoreMax()) {
                    parsedValue = "OFF";
                    isNumber = false;
                }
                break;
            case "OFFLONH":
                // For OFFLONH the minimum reads "OFF" and the maximum "ON"; any other value stays
                // numeric.
                if (parameter.getValue() == parameter.getValoreMin()) {
                    parsedValue = "OFF";
                    isNumber = false;
                }
                if (parameter.getValue() == parameter.getValoreMax()) {
                    parsedValue = "ON";
                    isNumber = false;
                }
                break;
            case "AUTL":
                if (parameter.getValue() == parameter.getValoreMin()) {
                    parsedValue = "AUT";
                    isNumber = false;
                }
                break;
            case "POTL":
                if (parameter.getValue() == parameter.getValoreMin()) {
                    parsedValue = "POT";
                    isNumber = false;
                }
                break;
            case "ENU":
                // Enumerations look up the label by the integer value among the driver's entries
                // for this parameter between its minimum and maximum; a value with no entry gives
                // null.
                parsedValue = driverLoader.filterParameterEnum(parameter.getCodiceParametro(), parameter.getValoreMin(), parameter.getValoreMax()).get(Integer.valueOf(value));
                break;
            case "OFFLCOS":
            case "OFFL":
                if (parameter.getValue() == parameter.getValoreMin()) {
                    parsedValue = "OFF";
                    isNumber = false;
                }
                break;
            default:
                break;
        }
        if (isNumber && (parameter.getUM() != null) && !parameter.getUM().equals("")) {
            parsedValue += " " + parameter.getUM();
        }
        return parsedValue;
    }

    /**
     * @param idMenuParametroCkb id of the checkbox menu
     * @param value              valore da convertire
     * @param valoreMax          valore massimo di riferimento
     * @return descriptions of the bits that are set
     */
    private JSONArray getArrayBitsCkb(int idMenuParametroCkb, long value, long valoreMax) {
        // Bits are padded to 12 digits and reversed so string index i is bit i counted from the
        // least significant: value 5 gives "000000000101", reversed "101000000000", so bits 0 and
        // 2 are set.
        String binValue = Utils.padLeft(Long.toBinaryString(value), 12, '0');
        String ckbValue = new StringBuffer(binValue).reverse().toString();

        LinkedHashMap<String, MenuParameterCkb> menuParameterCkb = driverLoader.filterMenuParameterCkb(idMenuParametroCkb, valoreMax);

        JSONArray array = new JSONArray();

        // Each set bit looks up its description under the key "<menu id>_<bit index>"; with value
        // 5 and menu id 7, entries "7_0" and "7_2" are added in bit order.
        for (int index = 0; index < menuParameterCkb.size(); index++) {
            if (ckbValue.charAt(index) == '1') {
                array.put(menuParameterCkb.get(idMenuParametroCkb + "_" + index).getDescription(myApplication.getCulture()));
            }
        }

        return array;
    }

    /**
     * updates the list of Ethernet devices
     *
     * @param isForced forces Ethernet devices search
     */
    private void updateLanDevices(boolean isForced) {
        // The SSID of the current connection is the key for the stored device list of that
        // network.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();

        // check if stored devices for the network are available
        DbManager dbManager = new DbManager(activity);
        dbManager.open();
        Cursor cursor = dbManager.query(ssid);

        // if devices are available, load them
        if ((cursor.getCount() > 0) && !isForced) {
            ArrayList<String[]> devices = new ArrayList<>();
            while (cursor.moveToNext()) {
                String device = cursor.getString(cursor.getColumnIndex("device"));
                devices.add(device.split(";"));
                Log.d("com.example.devicetool", "Device added = " + device);
            }
            // Cursor and database are closed in both branches before the device list is published
            // or a scan begins.
            cursor.close();
            dbManager.close();
            ((MyApplication) activity.getApplication()).setLanDevices(devices);
        } else {
            cursor.close();
            dbManager.close();

            // if devices aren't available, launch arp network scan
            if ((arp != null) && ((arp.getStatus() == AsyncTask.Status.PENDING || (arp.getStatus() == AsyncTask.Status.RUNNING)))) {
                return;
            }

            // disconnect the device before scanning
            token = new Token(Token.TOKEN_TYPE.DISCONNECT_DEVICE);
            new ThreadDevice(this, this.token, ip, port, connectionType, slave_addr).execute();

            // launch arp network scan
            arp = new ArpAsyncTask(activity, myApplication.getDriverFolder(), myApplication.getCulture());
            arp.execute();
        }
    }
}
