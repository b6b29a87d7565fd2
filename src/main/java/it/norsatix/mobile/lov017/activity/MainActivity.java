/*
 * Hosts the main screen: drawer entries and radio buttons become Token messages posted to a
 * UIThreadHandler, which loads pages and does the device work. The lifecycle drives that handler:
 * onResume creates it, queues a login page or START based on the stored password, prepares the
 * data folders and may queue a driver download, while onStop sends STOP and drops it when the
 * application's close-threads flag is set. Activity results drive three flows: moving the legacy
 * data folder through a document-tree picker, sharing an exported file and importing a parameter
 * file after checking its model code and id. Permission prompts, generic and password dialogs, and
 * a Wi-Fi scan receiver that points the user to a matching network complete the screen.
 */
package it.norsatix.mobile.lov017.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.Utils;
import it.norsatix.mobile.lov017.dialog.FileImportParametersTask;
import it.norsatix.mobile.lov017.dialog.GenericMessageDialog;
import it.norsatix.mobile.lov017.dialog.InsertPasswordDialog;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;
import it.norsatix.mobile.lov017.navdrawer.AbstractNavDrawerActivity;
import it.norsatix.mobile.lov017.navdrawer.NavDrawerActivityConfiguration;
import it.norsatix.mobile.lov017.navdrawer.NavDrawerAdapter;
import it.norsatix.mobile.lov017.navdrawer.NavDrawerItem;
import it.norsatix.mobile.lov017.navdrawer.NavMenuItem;
import it.norsatix.mobile.lov017.thread.AppFolderQMigrationTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AbstractNavDrawerActivity implements InsertPasswordDialog.InsertPasswordDialogListener
{
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult uses it to pick
     * the storage branch.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 0;
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    /**
     * Request code for the document-tree picker started from the migration dialog; its result
     * starts AppFolderQMigrationTask.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Request code for the system Wi-Fi panel; onActivityResult skips results with this code so
     * they never reach the file-path branch.
     */
    private static final int ACTION_WIFI_REQUEST_CODE = 43;

    /**
     * Built in getNavDrawerConfiguration; the show/hide methods address its rows by position, so
     * they depend on the order items are added there.
     */
    private NavDrawerAdapter navDrawerAdapter;
    private GenericMessageDialog genericDialog;
    private InsertPasswordDialog insertPasswordDialog;
    private Menu menu;
    /**
     * Null until onResume creates it and again after onStop; sendMessage silently drops tokens
     * while it is null.
     */
    private UIThreadHandler inputHandler = null;
    /**
     * Set lazily in onResume, so onStop and the click handlers depend on a resume having run
     * first.
     */
    private MyApplication myApplication = null;
    /**
     * Token type to replay once a permission is granted; the storage check keeps the old value on
     * null, the location check always overwrites it, even with null.
     */
    private Token.TOKEN_TYPE lastTokenType;
    /**
     * Wi-Fi picker dialog from the scan receiver; while it is showing, further scan broadcasts are
     * ignored so the list is not stacked.
     */
    private AlertDialog wifiRequestDialog = null;
    /**
     * Text for the next DIALOG_GENERIC dialog, set through setGenericDialogMessage before
     * showGenericDialog is called.
     */
    private String dialogMessage = "";
    /**
     * Both flags start true to match the initially visible buttons; the show/hide methods act only
     * when the state really changes.
     */
    private boolean eventLogEnabled = true;
    private boolean ethernetEnabled = true;
    /**
     * Set when the user accepts the migration dialog; once it is non-null, createDataFolder stops
     * offering the migration for this activity instance.
     */
    private Intent folderMigrationIntent = null;

    @Override
    protected NavDrawerActivityConfiguration getNavDrawerConfiguration()
    {
        // Order matters: the zero-based positions here (event log at 4, local devices at 6) are
        // the indices passed to hideView and showView further down.
        final ArrayList<NavDrawerItem> itemList = new ArrayList<>();

        itemList.add(NavMenuItem.create(Constants.NAV_HOME, this.getResources().getString(R.string.button_home), R.drawable.ic_home_off, R.drawable.ic_home_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_MONITORING, this.getResources().getString(R.string.button_monitoring), R.drawable.ic_monitoring_off, R.drawable.ic_monitoring_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_COMMAND, this.getResources().getString(R.string.button_commands), R.drawable.ic_commands_off, R.drawable.ic_commands_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_PARAMETER, this.getResources().getString(R.string.button_parameters), R.drawable.ic_parameters_off, R.drawable.ic_parameters_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_EVENT, this.getResources().getString(R.string.button_eventlog), R.drawable.ic_events_off, R.drawable.ic_events_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_ALARM, this.getResources().getString(R.string.button_alarms), R.drawable.ic_alarms_off, R.drawable.ic_alarms_on, true, this));
        // This label is a literal rather than a string resource, so it is not localised like the
        // others.
        itemList.add(NavMenuItem.create(Constants.NAV_ETHERNET, "Local devices", R.drawable.ic_ethernet_off, R.drawable.ic_ethernet_on, true, this));
        itemList.add(NavMenuItem.create(Constants.NAV_INFO, this.getResources().getString(R.string.button_info), R.drawable.ic_info_off, R.drawable.ic_info_on, true, this));

        navDrawerAdapter = new NavDrawerAdapter(this, R.layout.navdrawer_item, itemList);

        final NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
        navDrawerActivityConfiguration.setMainLayout(R.layout.navdrawer_main);
        navDrawerActivityConfiguration.setDrawerLayoutId(R.id.drawer_layout);
        navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
        navDrawerActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);
        navDrawerActivityConfiguration.setToolbarId(R.id.toolbar);
        navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
        navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
        navDrawerActivityConfiguration.setBaseAdapter(navDrawerAdapter);

        return navDrawerActivityConfiguration;
    }

    @Override
    protected void onNavItemSelected(final int id)
    {
        // The handler runs 350 ms later on the looper of the calling thread. Each case checks the
        // matching radio button, then calls its click handler with a null view, which makes the
        // handler take its page-loading branch instead of calling selectItem again.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("com.lovatoelectric", "[MainActivity][onNavItemSelected()]: " + id);

                switch (id)
                {
                    case Constants.NAV_HOME:
                        ((RadioButton) findViewById(R.id.buttonHome)).setChecked(true);
                        onClickButtonHome(null);
                        break;
                    case Constants.NAV_MONITORING:
                        ((RadioButton) findViewById(R.id.buttonMonitoring)).setChecked(true);
                        onClickButtonMonitoring(null);
                        break;
                    case Constants.NAV_COMMAND:
                        ((RadioButton) findViewById(R.id.buttonCommands)).setChecked(true);
                        onClickButtonCommands(null);
                        break;
                    case Constants.NAV_PARAMETER:
                        ((RadioButton) findViewById(R.id.buttonParameters)).setChecked(true);
                        onClickButtonParameters(null);
                        break;
                    case Constants.NAV_INFO:
                        ((RadioButton) findViewById(R.id.buttonInfo)).setChecked(true);
                        onClickButtonInfo(null);
                        break;
                    case Constants.NAV_EVENT:
                        ((RadioButton) findViewById(R.id.buttonEventLog)).setChecked(true);
                        onClickButtonEventLog(null);
                        break;
                    case Constants.NAV_ALARM:
                        ((RadioButton) findViewById(R.id.buttonAlarms)).setChecked(true);
                        onClickButtonAlarms(null);
                        break;
                    case Constants.NAV_ETHERNET:
                        ((RadioButton) findViewById(R.id.buttonEthernet)).setChecked(true);
                        onClickButtonEthernet(null);
                        break;
                }
            }
        }, 350);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        // Kept so the updateBusy/WifiStrength/WifiStatus methods can change icons later; until
        // this runs those methods do nothing.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The debug item toggles the debug window; the item is passed so its icon can be
            // swapped.
            case R.id.action_debug:
                onClickButtonDebug(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // With readAgain false, the XML defaults are applied only on the first run and never
            // overwrite values the user already saved.
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

            // setWebContentsDebuggingEnabled exists from API 19; it is turned on only when the app
            // runs as a debuggable build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Enable remote debugging in Chrome
                if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
                {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();

            // Tear-down runs only when the application's flag asks for it; onResume sets the flag
            // back to true, so a false value skips one stop/resume cycle.
            if (this.myApplication.isCloseThreadsOnPause())
            {
                if (this.inputHandler != null)
                {
                    // STOP is posted before the reference is cleared, so the handler still gets
                    // it; any later sendMessage call is dropped until onResume makes a new
                    // handler.
                    this.sendMessage(new Token(Token.TOKEN_TYPE.STOP));
                }

                this.inputHandler = null;

                // Authentication is cleared on every such stop unless the stored password equals
                // the fixed sentinel literal (case-insensitive), which means the user has to log
                // in again after resume.
                if (!Utils.getPreference(getBaseContext(), "password", "").equalsIgnoreCase("NOPASSWORDATALL123"))
                {
                    this.myApplication.setAuthenticated(false);
                }

                this.myApplication.resetDeviceAccess();
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            // Pairs with the registerReceiver in onResume so scan broadcasts only arrive while the
            // activity is in the foreground.
            unregisterReceiver(mWifiScanReceiver);
            super.onPause();
       }
        catch (Exception ignored)
        {
        }
    }


    @Override
    protected void onResume()
    {
        try
        {
            // Check for Wifi Scan result
            this.registerReceiver(this.mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            // Asks for location permission when it is missing; the null argument clears
            // lastTokenType, so nothing is replayed after the grant.
            checkSelfPermissionLocation(null);

            if (this.myApplication == null)
            {
                this.myApplication = (MyApplication) this.getApplication();
            }

            // Handler setup and the login/START decision happen only when tear-down also ran in
            // onStop, so both sides stay in step.
            if (this.myApplication.isCloseThreadsOnPause())
            {
                // Only the language part of the default locale is stored, e.g. a German locale
                // gives de.
                this.myApplication.setCulture(Locale.getDefault().getLanguage());

                if (this.inputHandler == null)
                {
                    this.inputHandler = new UIThreadHandler(this, this.getApplicationContext());
                }

                // Empty stored password opens the login page; the sentinel literal marks the
                // session authenticated before START; any other password sends START and leaves
                // the authenticated flag as it is.
                if (Utils.getPreference(this.getApplicationContext(), "password", "").equals(""))
                {
                    this.sendMessage(new Token(Token.TOKEN_TYPE.LOAD_LOGIN_PAGE));
                }

                else if (Utils.getPreference(this.getApplicationContext(), "password", "").equalsIgnoreCase("NOPASSWORDATALL123"))
                {
                    this.myApplication.setAuthenticated(true);
                    this.sendMessage(new Token(Token.TOKEN_TYPE.START));
                }

                else
                {
                    this.sendMessage(new Token(Token.TOKEN_TYPE.START));
                }

                // Runs after the first token is queued; its own messages, such as a driver
                // download, are handled after that token.
                this.createDataFolder();
            }

            // Re-arms tear-down for the next onStop.
            this.myApplication.setCloseThreadsOnPause(true);
        }
        catch (Exception ex)
        {

        }

        try
        {
            super.onResume();
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        Log.v(getClass().getName(), "onActivityResult requestCode: " + requestCode + " resultCode" + resultCode);

        // Folder-picker result: the returned intent carries the chosen tree URI, which the
        // migration task reads.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            AppFolderQMigrationTask appFolderQMigrationTask = new AppFolderQMigrationTask(this);
            appFolderQMigrationTask.execute(resultData);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode != ACTION_WIFI_REQUEST_CODE)
        {
            // Both file requests expect the chosen path in the RESULT_PATH extra.
            String filePath = resultData.getStringExtra("RESULT_PATH");

            try
            {
                if (requestCode == Constants.FILEDIALOG_SEND_FILE_BY_EMAIL)
                {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("plain/text");

                    try
                    {
                        // Subject prefix: a path with /prm_ gets the parameter prefix, one with
                        // /evt_ gets the event prefix (event wins when both match), anything else
                        // keeps a dash.
                        String subPrefix = "-";

                        if (filePath.contains("/prm_"))
                        {
                            subPrefix = this.getString(R.string.prefix_prm);
                        }

                        String evtPrefix = subPrefix;

                        if (filePath.contains("/evt_"))
                        {
                            evtPrefix = this.getString(R.string.prefix_evt);
                        }

                        // The file name is split on underscores: part 1 goes into the subject as
                        // is and part 3 must start with a yyyyMMdd date, whose locale form has the
                        // midnight time text removed. A path with fewer parts or a bad date
                        // throws, the subject is skipped, and the file is still shared.
                        String[] arrSub = filePath.split("_");

                        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[ %s ] - %s - %s",
                                evtPrefix, arrSub[1], dt.parse(arrSub[3]).toLocaleString().replace("00:00:00", "")));
                    }
                    catch (Exception ignored)
                    {
                    }

                    File fileLocation = new File(filePath);
                    // Shared through a FileProvider content URI, so the receiving app gets a URI
                    // instead of a raw file path.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "it.norsatix.mobile.lov017.provider", fileLocation);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    this.startActivity(Intent.createChooser(shareIntent, ""));
                }
                else if (requestCode == Constants.FILEDIALOG_IMPORT_FILE_PARAMETERS)
                {
                    // The first line of the file is a semicolon list: field 0 is the model code
                    // (trimmed) and field 1 the numeric model id. For example, with the device on
                    // code ABC id 12, a header ABC;12 imports directly and ABC;13 asks for
                    // confirmation first.
                    String row = Utils.readFirstRowTextFile(filePath);
                    String modelCode = this.myApplication.getModel().getCodiceModello();
                    String fileModelCode = row.split(";")[0].trim();
                    int modelId = this.myApplication.getModel().getIdModello();
                    int fileModelId = Integer.parseInt(row.split(";")[1]);

                    if (modelCode.equals(fileModelCode) && modelId == fileModelId)
                    {
                        FileImportParametersTask fileImportParametersTask = new FileImportParametersTask(this, filePath, this.myApplication, this.inputHandler);
                        // The task gets the same handler as the activity, so it can post tokens
                        // back through it.
                        fileImportParametersTask.execute((Void) null);
                    }
                    else if (modelCode.equals(fileModelCode) && modelId != fileModelId)
                    {
                        // Same model code but a different id: the dialog shows both ids and
                        // imports only if the user confirms.
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(String.format(this.getString(R.string.import_modeldifferent), String.valueOf(modelId), String.valueOf(fileModelId)))
                                .setPositiveButton(this.getString(R.string.generalYes), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        FileImportParametersTask fileImportParametersTask = new FileImportParametersTask(MainActivity.this, filePath, MainActivity.this.myApplication, MainActivity.this.inputHandler);
                                        fileImportParametersTask.execute((Void) null);
                                    }

                                })
                                .setNegativeButton(this.getString(R.string.generalNo), null)
                                .create();


                        alertDialog.show();

                        // AlertDialog buttons exist only after show(), so the colours are applied
                        // here and not on the builder.
                        Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        buttonNegative.setTextColor(this.getResources().getColor(R.color.orange_middle));

                        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        buttonPositive.setTextColor(this.getResources().getColor(R.color.orange_middle));
                    }
                    else if (modelId != fileModelId)
                    {
                        Toast.makeText(this.getBaseContext(), this.getString(R.string.import_alldifferent), Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public void onClickButtonAlarms(View view)
    {
        try
        {
            // A real click (non-null view) only selects the drawer entry; the delayed call from
            // onNavItemSelected comes back with null and loads the page.
            if (view != null)
            {
                selectItem(Constants.NAV_ALARM, true);
            }
            else
            {
                // The page needs an active connection and a known model; each missing one shows
                // its own dialog and stops.
                if (!myApplication.isConnectionAvailable())
                {
                    showGenericDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                    return;
                }

                if (myApplication.getModel() == null)
                {
                    showGenericDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    return;
                }

                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_ALARMS_PAGE));
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void onClickButtonCommands(View view)
    {
        try
        {
            // Same two-step pattern as the alarms button: a click selects the entry, the null-view
            // call checks the connection and model and then loads the page.
            if (view != null)
            {
                selectItem(Constants.NAV_COMMAND, true);
            }
            else
            {
                if (!myApplication.isConnectionAvailable())
                {
                    showGenericDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                    return;
                }

                if (myApplication.getModel() == null)
                {
                    showGenericDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    return;
                }

                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_COMMANDS_PAGE));
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void onClickButtonEventLog(View view)
    {
        try
        {
            // Same two-step pattern; the event log page also needs both a connection and a known
            // model.
            if (view != null)
            {
                selectItem(Constants.NAV_EVENT, true);
            }
            else
            {
                if (!myApplication.isConnectionAvailable())
                {
                    showGenericDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                    return;
                }

                if (myApplication.getModel() == null)
                {
                    showGenericDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    return;
                }

                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_EVENTLOG_PAGE));
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void onClickButtonDebug(MenuItem item)
    {
        try
        {
            Token msg;

            // The icon is swapped to the requested state right away; the application's debug flag
            // is read again on the next tap.
            if (myApplication.isDebugEnabled())
            {
                msg = new Token(Token.TOKEN_TYPE.DISABLE_DEBUG_WINDOW);
                item.setIcon(R.drawable.ic_debug_off);
            }
            else
            {
                msg = new Token(Token.TOKEN_TYPE.ENABLE_DEBUG_WINDOW);
                item.setIcon(R.drawable.ic_debug_on);
            }

            sendMessage(msg);
        }
        catch (Exception ex)
        {
        }
    }

    public void onClickButtonHome(View view)
    {
        try
        {
            if (view != null)
            {
                selectItem(Constants.NAV_HOME, true);
            }
            else
            {
                // Home has no connection requirement: when connected it shows the device details,
                // otherwise the plain home page.
                if (myApplication.isConnectionAvailable())
                {
                    sendMessage(new Token(Token.TOKEN_TYPE.SHOW_DEVICE_DETAILS));
                }
                else
                {
                    sendMessage(new Token(Token.TOKEN_TYPE.LOAD_HOME_PAGE));
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void onClickButtonMonitoring(View view)
    {
        try
        {
            // Same pattern as the other device pages: connection and model are both checked before
            // the monitoring page is requested.
            if (view != null)
            {
                selectItem(Constants.NAV_MONITORING, true);
            }
            else
            {
                if (!myApplication.isConnectionAvailable())
                {
                    showGenericDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                    return;
                }

                if (myApplication.getModel() == null)
                {
                    showGenericDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    return;
                }

                sendMessage(new Token(Token.TOKEN_TYPE.lOAD_MONITORING_PAGE));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void onClickButtonParameters(View view)
    {
        try
        {
            // Same pattern: the parameters page is requested only with a connection and a known
            // model.
            if (view != null)
            {
                selectItem(Constants.NAV_PARAMETER, true);
            }
            else
            {
                if (!myApplication.isConnectionAvailable())
                {
                    showGenericDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                    return;
                }

                if (myApplication.getModel() == null)
                {
                    showGenericDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    return;
                }

                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_PARAMETERS_PAGE));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void onClickButtonEthernet(View view)
    {
        try
        {
            // The local devices page loads without connection or model checks.
            if (view != null)
            {
                selectItem(Constants.NAV_ETHERNET, true);
            }
            else
            {
                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_LAN_DEVICES_PAGE));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void onClickButtonInfo(View view)
    {
        try
        {
            // The info page loads without connection or model checks.
            if (view != null)
            {
                selectItem(Constants.NAV_INFO, true);
            }
            else
            {
                sendMessage(new Token(Token.TOKEN_TYPE.LOAD_INFO_PAGE));
            }
        }
        catch (Exception ignored)
        {
        }
    }


    public void setButtonEventLogDisabled()
    {
        try
        {
            if (this.eventLogEnabled)
            {
                this.eventLogEnabled = false;

                // Position 4 is the event log entry in the list built by
                // getNavDrawerConfiguration.
                this.navDrawerAdapter.hideView(4);

                this.findViewById(R.id.buttonEventLog).setVisibility(View.GONE);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void setButtonEventLogEnabled()
    {
        try
        {
            if (!this.eventLogEnabled)
            {
                this.eventLogEnabled = true;

                // Shows position 4 again and restores the matching radio button.
                this.navDrawerAdapter.showView(4);

                this.findViewById(R.id.buttonEventLog).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void setButtonEthernetDisabled()
    {
        try
        {
            if (this.ethernetEnabled)
            {
                this.ethernetEnabled = false;

                // Position 6 is the local devices entry in the drawer list.
                this.navDrawerAdapter.hideView(6);

                this.findViewById(R.id.buttonEthernet).setVisibility(View.GONE);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void setButtonEthernetEnabled()
    {
        try
        {
            if (!this.ethernetEnabled)
            {
                this.ethernetEnabled = true;

                // Shows position 6 again together with its radio button.
                this.navDrawerAdapter.showView(6);

                this.findViewById(R.id.buttonEthernet).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Posts the token to the UI handler; only the first delay argument is used, and passing any
     * delay, even 0, goes through sendMessageDelayed.
     */
    private void sendMessage(Token msg, int... milliseconds)
    {
        if (msg == null)
        {
            return;
        }

        try
        {
            // Without a handler (before onResume or after onStop) the token is dropped without
            // notice.
            if (this.inputHandler != null)
            {
                Message message = this.inputHandler.obtainMessage();
                message.obj = msg;

                if (milliseconds.length == 0)
                {
                    this.inputHandler.sendMessage(message);
                }
                else
                {
                    this.inputHandler.sendMessageDelayed(message, milliseconds[0]);
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void createDataFolder()
    {
        try
        {
            File rootFolder;

            // From API 26 the root is the app-specific external files directory; below it, a
            // folder named by the dataFolder preference (with a fixed default) under external
            // storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                rootFolder = this.getBaseContext().getExternalFilesDir(null);
            }
            else
            {
                rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        Utils.getPreference(this.getApplicationContext(), "dataFolder", "Lovato"));
            }

            // The application builds the driver, data, images and temp paths from this root, so it
            // has to be set before those getters are used.
            this.myApplication.setRootFolder(rootFolder.getAbsolutePath());

            File folder = new File(this.myApplication.getDriverFolder());

            // Each folder is tried only if the one before it exists; on a failure the variable
            // keeps the failing folder, which is tested again and finally logged, so the logged
            // path is the first one that could not be created.
            if (folder.mkdirs() || folder.isDirectory())
            {
                folder = new File(this.myApplication.getDataFolder());
            }

            if (folder.mkdirs() || folder.isDirectory())
            {
                folder = new File(this.myApplication.getImagesFolder());
            }

            if (folder.mkdirs() || folder.isDirectory())
            {
                folder = new File(this.myApplication.getTmpFolder());
            }

            if (folder.mkdirs() || folder.isDirectory())
            {
                Log.i("com.lovatoelectric", "App Folders OK");
            }
            else
            {
                Log.i("com.lovatoelectric", folder.getAbsolutePath());
            }

            // Offers the legacy-folder migration on API 26 and up until the user has opened the
            // picker once in this instance.
            if (folderMigrationIntent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                this.performFileSearch();
            }

            // A missing mod.txt in the driver folder starts a driver download.
            File f = new File(this.myApplication.getDriverFolder(), "mod.txt");

            if (!f.exists())
            {
                // The && stops at the first missing permission, so location is checked (and
                // requested) only when storage is fine; either check may open a permission prompt
                // and return false.
                if (checkSelfPermission((Token.TOKEN_TYPE) null) && checkSelfPermissionLocation(null))
                {
                    this.sendMessage(new Token(Token.TOKEN_TYPE.DOWNLOAD_DRIVERS), 0);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("com.lovatoelectric", ex.getMessage(), ex);
        }
    }

    public void setDialogMessage(String message)
    {
        try
        {
            // Changes only an existing dialog and ignores empty text; a null message throws and is
            // swallowed.
            if (this.genericDialog != null && !message.isEmpty())
            {
                this.genericDialog.setMessage(message);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    public void setGenericDialogMessage(String message)
    {
        this.dialogMessage = message;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        // An empty result array means the request was cancelled, so nothing is replayed.
        if (grantResults.length <= 0)
        {
            return;
        }

        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                Log.i("com.lovatoelectric", "Received response for write storage permission request.");

                // Each request asks for one permission, so only the first result is checked. On a
                // grant, the token type saved by the check is posted again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("com.lovatoelectric", "Storage permission has now been granted.");
                    Snackbar.make(MainActivity.this.findViewById(R.id.webView), R.string.permision_available_write_storage, Snackbar.LENGTH_SHORT).show();

                    this.sendMessage(new Token(lastTokenType));
                }
                else
                {
                    Log.i("com.lovatoelectric", "Storage permission was NOT granted.");
                    Snackbar.make(MainActivity.this.findViewById(R.id.webView), R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
                }

                break;

            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                Log.i("com.lovatoelectric", "Received response for coarse location permission request.");

                // Same handling for location: a grant replays lastTokenType, a denial only shows a
                // snackbar.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("com.lovatoelectric", "Coarse location permission has now been granted.");
                    Snackbar.make(MainActivity.this.findViewById(R.id.webView), R.string.permision_granted, Snackbar.LENGTH_SHORT).show();

                    this.sendMessage(new Token(lastTokenType));
                }
                else
                {
                    Log.i("com.lovatoelectric", "Coarse location permission was NOT granted.");
                    Snackbar.make(MainActivity.this.findViewById(R.id.webView), R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }
    }

    public boolean checkSelfPermission(Token.TOKEN_TYPE tokenType)
    {
        // Storage is requested only below API 26; from 26 on this always returns true.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if (tokenType != null)
            {
                lastTokenType = tokenType;
            }

            // When Android wants a rationale, the snackbar stays until the user taps OK, and only
            // that tap starts the request; the method returns false right away in both branches.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Log.i("com.lovatoelectric", "Displaying permission rationale to provide additional context.");

                Snackbar.make(this.findViewById(R.id.webView),
                        R.string.permission_write_storage_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dpc_OK, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                            }
                        })
                        .show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }

            // false means the caller must not go on; onRequestPermissionsResult resumes the work
            // later by replaying lastTokenType.
            return false;
        }

        return true;
    }

    public boolean checkSelfPermissionLocation(Token.TOKEN_TYPE tokenType)
    {
        // Unlike the storage check, this one applies at every API level and always overwrites
        // lastTokenType.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            lastTokenType = tokenType;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Log.i("com.lovatoelectric", "Displaying permission rationale to provide additional context.");

                Snackbar.make(this.findViewById(R.id.webView),
                        R.string.permission_access_coarse_location_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dpc_OK, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                            }
                        })
                        .show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }

            // The caller has to wait for onRequestPermissionsResult before going on.
            return false;
        }

        return true;
    }

    public void updateBusyMenuDrawable(boolean isBusy)
    {
        // Does nothing until onCreateOptionsMenu has stored the menu.
        if (this.menu != null)
        {
            MenuItem itemRefresh = this.menu.findItem(R.id.action_busy);

            if (isBusy)
            {
                itemRefresh.setIcon(R.drawable.ic_isbusy_on);
            }
            else
            {
                itemRefresh.setIcon(R.drawable.ic_isbusy_off);
            }
        }
    }

    public void updateWifiStrengthMenuDrawable(boolean showMenu, int wifiStrength)
    {
        if (this.menu != null)
        {
            MenuItem itemWifiStrength = this.menu.findItem(R.id.action_wifi_strength);
            // Visibility is applied for every value; strengths 0 to 3 pick an icon and any other
            // value keeps the current one.
            itemWifiStrength.setVisible(showMenu);

            switch (wifiStrength)
            {
                case 0:
                    itemWifiStrength.setIcon(R.drawable.ic_wifistrength0);
                    break;

                case 1:
                    itemWifiStrength.setIcon(R.drawable.ic_wifistrength1);
                    break;

                case 2:
                    itemWifiStrength.setIcon(R.drawable.ic_wifistrength2);
                    break;

                case 3:
                    itemWifiStrength.setIcon(R.drawable.ic_wifistrength3);
                    break;
            }
        }
    }

    public void updateWifiStatusMenuDrawable(int menuDrawable)
    {
        // Selects the home drawer entry with false before updating the icon, even when the menu is
        // not ready yet.
        this.selectItem(Constants.NAV_HOME, false);

        if (this.menu != null)
        {
            MenuItem itemWifiStatus = this.menu.findItem(R.id.action_wifi_status);
            itemWifiStatus.setIcon(menuDrawable);
        }
    }

    public void showInsertPasswordDialog(int dialogType, Token msg)
    {
        FragmentManager fm = getSupportFragmentManager();
        // The pending token goes into the dialog and comes back in onFinishInsertPasswordDialog,
        // where it is posted once the password is accepted.
        this.insertPasswordDialog = InsertPasswordDialog.newInstance(dialogType, msg);
        this.insertPasswordDialog.show(fm, "fragment_insert_password");
    }

    @Override
    public void onFinishInsertPasswordDialog(String inputText, int dialogType, Token msg)
    {
        switch (dialogType)
        {
            case Constants.DIALOG_PASSWORD_CONFIRMATION:
                // Compared exactly with the stored app password; on a match the session is marked
                // authenticated and the waiting token is released.
                if (Utils.getPreference(this.getApplicationContext(), "password", "").equals(inputText))
                {
                    this.myApplication.setAuthenticated(true);
                    this.sendMessage(msg);
                    this.insertPasswordDialog.dismiss();
                }
                else
                {
                    insertPasswordDialog.setMessage(R.string.dpc_wrong);
                }
                break;

            case Constants.DIALOG_DEVICE_USER_PASSWORD:
                // The user password is tried first, then the advanced one; either flag, including
                // one set earlier, lets the token through, otherwise the dialog stays open showing
                // an error.
                if (inputText.equals(this.myApplication.getDeviceUserPassword()))
                {
                    this.myApplication.setIsUserAuthenticated(true);
                }
                else if (inputText.equals(this.myApplication.getDeviceAdvPassword()))
                {
                    this.myApplication.setIsAdvAuthenticated(true);
                }

                if (this.myApplication.isUserAuthenticated() || this.myApplication.isAdvAuthenticated())
                {
                    this.sendMessage(msg);
                    this.insertPasswordDialog.dismiss();
                }
                else
                {
                    insertPasswordDialog.setMessage(R.string.dpc_wrong);
                }
                break;

            case Constants.DIALOG_DEVICE_ADV_PASSWORD:
                // Only the advanced password is accepted here.
                if (inputText.equals(this.myApplication.getDeviceAdvPassword()))
                {
                    this.myApplication.setIsAdvAuthenticated(true);

                    this.sendMessage(msg);
                    this.insertPasswordDialog.dismiss();
                }
                else
                {
                    insertPasswordDialog.setMessage(R.string.dpc_wrong);
                }
                break;
        }
    }

    public void showGenericDialog(int dialogType)
    {
        FragmentManager fm = getSupportFragmentManager();

        // Only one generic dialog at a time: a dialog already showing is dismissed before the new
        // one is built, with the LAN-search exception below.
        if (this.genericDialog != null && this.genericDialog.isAdded())
        {
            // A close request for the LAN search dialog first loads the local devices page; if a
            // different dialog is showing, it is left open and the request is ignored.
            if (dialogType == Constants.CLOSE_LAN_SEARCH_DIALOG && this.genericDialog.getMessageResId() == R.string.dsa_lan_search)
            {
                this.sendMessage(new Token(Token.TOKEN_TYPE.LOAD_LAN_DEVICES_PAGE));
            }
            else if (dialogType == Constants.CLOSE_LAN_SEARCH_DIALOG && this.genericDialog.getMessageResId() != R.string.dsa_lan_search)
            {
                return;
            }

            this.genericDialog.dismiss();
            this.genericDialog = null;
        }

        this.genericDialog = new GenericMessageDialog();
        // Not cancelable, so the dialog goes away only through code or its own buttons.
        this.genericDialog.setCancelable(false);

        switch (dialogType)
        {
            case Constants.CLOSE_LAN_SEARCH_DIALOG:
                // Close requests leave nothing to show: the new instance is dropped and the show
                // below is skipped.
                this.genericDialog = null;
                break;
            case Constants.DIALOG_GENERIC:
                this.genericDialog.setMessage(dialogMessage);
                break;
            case Constants.DIALOG_NO_DEVICE_CONNECTION:
                this.genericDialog.setMessage(R.string.no_device_connection);
                break;
            case Constants.DIALOG_DEVICE_UNKNOWN:
                this.genericDialog.setMessage(R.string.device_unknown);
                break;
            case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS:
                // The extra true flags the progress dialogs; setGenericDialogProgress finds them
                // by message resource.
                this.genericDialog.setMessage(R.string.da_progress, true);
                break;
            case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED:
                this.genericDialog.setMessage(R.string.da_updated);
                break;
            case Constants.DIALOG_LAN_SEARCH_PROGRESS:
                this.genericDialog.setMessage(R.string.dsa_lan_search, true, false);
                break;
            case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED:
                this.genericDialog.setMessage(R.string.da_error);
                break;
            case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS:
                this.genericDialog.setMessage(R.string.da_success);
                break;

            // Dialog service parameters
            case Constants.DIALOG_SEND_PARAMETERS_SUCCESS:
                this.genericDialog.setMessage(R.string.dsp_ok);
                break;
            case Constants.DIALOG_SEND_PARAMETERS_WITH_ERRORS:
                this.genericDialog.setMessage(R.string.dsp_with_errors);
                break;
            case Constants.DIALOG_MIGRATE_DATA_FOLDER_Q:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    this.genericDialog.setMessage(R.string.driver_migrate);
                    // OK opens the system folder-tree picker starting at the legacy data folder;
                    // the chosen tree comes back through onActivityResult under READ_REQUEST_CODE.
                    this.genericDialog.setPositiveButton(this.getString(R.string.dpc_OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                                    Utils.getPreference(getApplicationContext(), "dataFolder", "Lovato");

                            DocumentFile file = DocumentFile.fromFile(new File(path));

                            // Stored in the field so createDataFolder does not offer the migration
                            // again in this instance.
                            folderMigrationIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            folderMigrationIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, file.getUri());

                            startActivityForResult(folderMigrationIntent, READ_REQUEST_CODE);
                        }
                    });
                }
                break;
        }

        if (this.genericDialog != null)
        {
            this.genericDialog.show(fm, "fragment_generic_dialog");
        }
    }

    public void setGenericDialogProgress(int progress, int messageResId)
    {
        // Progress goes only to a showing dialog whose message resource matches, so updates meant
        // for the driver download cannot reach the LAN search dialog.
        if (this.genericDialog != null && this.genericDialog.isAdded() && this.genericDialog.getMessageResId() == messageResId)
        {
            this.genericDialog.setPDialogProgress(progress);
        }
    }

    public void performFileSearch()
    {
        // Builds the same legacy path that createDataFolder uses below API 26.
        String aFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                Utils.getPreference(this.getApplicationContext(), "dataFolder", "Lovato");
        File f = new File(aFolder);

        // Offer migration when the legacy data folder is still present
        if (f.exists() && f.isDirectory())
        {
            showGenericDialog(Constants.DIALOG_MIGRATE_DATA_FOLDER_Q);
        }
    }

    /**
     * Reacts to finished Wi-Fi scans and helps the user join a network whose SSID contains the
     * fixed marker text; every other outcome reports to the handler with null text.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            if (intent.getAction() != null)
            {
                // Broadcasts arriving while the picker dialog is open are ignored.
                if (wifiRequestDialog == null || !wifiRequestDialog.isShowing())
                {
                    if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                    {
                        Log.d("com.lovatoelectric", "[MainActivity][BroadcastReceiver()][onReceive] " + intent.getAction());

                        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        final List<ScanResult> results = wifiManager.getScanResults();
                        String ssid = wifiManager.getConnectionInfo().getSSID();

                        Log.d("com.lovatoelectric", "[MainActivity][BroadcastReceiver()][onReceive] SSID: " + ssid);

                        // Already on a matching network: null text is posted at once. Otherwise
                        // matching scan results are collected by substring on their SSIDs.
                        if (!ssid.contains("CX02"))
                        {
                            final List<String> wifiNetwork = new ArrayList<>();

                            if (results != null)
                            {
                                for (int i = 0; i < results.size(); i++)
                                {
                                    if (results.get(i).SSID.contains("CX02"))
                                    {
                                        wifiNetwork.add(results.get(i).SSID);
                                    }
                                }
                            }

                            if (wifiNetwork.size() > 0)
                            {
                                // From API 29 the system Wi-Fi panel opens instead of the list,
                                // and the matches are not passed to it; below that, the user picks
                                // from the collected SSIDs.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                {
                                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                                    startActivityForResult(panelIntent, ACTION_WIFI_REQUEST_CODE);
                                }
                                else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.pick_wifi)
                                            .setItems(wifiNetwork.toArray(new CharSequence[0]), new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    Token wifiMsg = new Token(Token.TOKEN_TYPE.WIFI_SCAN_RESULT_AVAILABLE);
                                                    // The chosen SSID is sent as the token text, indexed
                                                    // by the tapped row.
                                                    wifiMsg.setText(wifiNetwork.get(which).toString());
                                                    MainActivity.this.sendMessage(wifiMsg);
                                                }
                                            });

                                    wifiRequestDialog = builder.create();
                                    wifiRequestDialog.show();
                                }
                            }
                            else
                            {
                                // No matching network nearby: null text is posted after 500 ms.
                                Token wifiMsg = new Token(Token.TOKEN_TYPE.WIFI_SCAN_RESULT_AVAILABLE);
                                wifiMsg.setText(null);
                                MainActivity.this.sendMessage(wifiMsg, 500);
                            }
                        }
                        else
                        {
                            Token wifiMsg = new Token(Token.TOKEN_TYPE.WIFI_SCAN_RESULT_AVAILABLE);
                            wifiMsg.setText(null);
                            MainActivity.this.sendMessage(wifiMsg);
                        }
                    }
                }
            }
        }
    };
}
