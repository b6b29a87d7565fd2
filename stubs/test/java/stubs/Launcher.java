// Host's part: the launcher behind the README's start command. Android is the app's host and here
// Robolectric is Android: this starts the stand-ins on loopback (the device as the CX02 bridge on
// 127.0.0.1 and as a LAN device on 127.0.0.2 with its discovery port, the driver server on 127.0.0.1),
// prepares the phone as a user's would be (Phone), launches MainActivity, runs its main looper in real
// time, prints what the screen shows as it changes, one plain line each, and hands the app the user's
// taps read from standard input, one a line, until quit or the end of input. The app does the rest.
// Options (system properties): connect=cx02|lan|usb-cx01|usb-rs232|none, drivers=installed|download,
// pace=<ms a tap takes, 1000>, legacy=<a folder of this machine, copied to the phone as its legacy
// data folder>. Its name matches no test pattern, so `mvn test` does not run it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.dialog.FileDialog;
import it.norsatix.mobile.lov017.navdrawer.NavDrawerItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, StandInUsbManager.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final String END = "\u0000end";
    private static final String SSID = "CX02-STAND-IN";
    // The bottom buttons by the page ids of the drawer (MainActivity.getNavDrawerConfiguration).
    private static final int[][] PAGES = {{110, R.id.buttonHome}, {120, R.id.buttonMonitoring},
            {130, R.id.buttonCommands}, {140, R.id.buttonParameters}, {150, R.id.buttonEventLog},
            {160, R.id.buttonAlarms}, {170, R.id.buttonEthernet}, {180, R.id.buttonInfo}};
    private static final int[] ACTIONS = {R.id.action_wifi_status, R.id.action_wifi_strength, R.id.action_busy, R.id.action_debug};
    private static final String[] ICONS = {"ic_nowifi", "ic_wificx02", "ic_wifiinternet", "ic_wifistrength0",
            "ic_wifistrength1", "ic_wifistrength2", "ic_wifistrength3", "ic_isbusy_on", "ic_isbusy_off", "ic_debug_on", "ic_debug_off"};

    private final BlockingQueue<String> taps = new LinkedBlockingQueue<>();
    private Application app;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private ActivityController<FileDialog> fileDialog;
    private Intent fileDialogRequest;
    private Intent wifiPanel;
    // The legacy data folder (-Dlegacy) and the app's pending request for a document tree.
    private File legacy;
    private Intent treeRequest;
    private long clock;
    // What was printed last, to print changes only.
    private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
    private final Map<Drawable, String> icons = new IdentityHashMap<>();
    private final Map<String, String> calls = new HashMap<>();
    private int toasts;
    private String snackbar;
    private String toolbar = "";

    /** The start command: runs the session below with JUnit, as Robolectric needs its runner. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String connect = System.getProperty("connect", "cx02");
        StandInDevice device = new StandInDevice(new File(Phone.STUBS, "device/device.txt"));
        DriverServer server = new DriverServer(new File(Phone.STUBS, "driver"));
        // The phone's storage; a path without '_' like a phone's (Robolectric's own is named Launcher_session).
        Path storage = Files.createTempDirectory("phone");
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        try {
            int bridge = device.startRtuTcp("127.0.0.1");
            String lanIp = null;
            int lan = 0;
            for (int n = 2; lanIp == null; n++) {
                try {
                    lan = device.startMbapTcp("127.0.0." + n, 5020);
                    lanIp = "127.0.0." + n;
                } catch (BindException inUse) {
                    if (n == 254) throw inUse;
                }
            }
            server.start();
            String ssid = connect.equals("cx02") ? SSID : connect.equals("lan") ? "OFFICE-LAN" : null;
            Phone.prepare(app, bridge, ssid);
            Phone.useDriverServer(app, server);
            if (connect.equals("usb-cx01")) device.attachUsbHid(app);
            if (connect.equals("usb-rs232")) device.attachUsbSerial(app);
            if (System.getProperty("drivers", "installed").equals("download")) {
                for (String folder : new String[]{"Driver", "Images"}) {
                    for (File f : Objects.requireNonNull(new File(app.getExternalFilesDir(null), folder).listFiles())) f.delete();
                }
            }
            // The stand-in bridge is in range: a scan by the app finds it.
            ScanResult inRange = new ScanResult();
            inRange.SSID = SSID;
            shadowOf(Phone.wifiManager(app)).setScanResults(Collections.singletonList(inRange));
            // A phone that still has its old data folder: a copy of the folder given, under its own name.
            if (System.getProperty("legacy") != null) {
                Path from = new File(System.getProperty("legacy")).getAbsoluteFile().toPath().normalize();
                legacy = new File(Environment.getExternalStorageDirectory(), from.getFileName().toString());
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, legacy.toPath().resolve(from.relativize(f).toString()));
                }
                Phone.setPreference(app, "dataFolder", legacy.getName());
                LocalDocumentsProvider.register();
            }
            say("phone: Wi-Fi " + (ssid == null ? "not connected" : ssid) + (connect.startsWith("usb") ? ", USB " + connect.substring(4) : "")
                    + "; device: CX02 bridge 127.0.0.1:" + bridge + ", LAN " + lanIp + ":" + lan + "; drivers: " + server.url()
                    + (legacy != null ? "; legacy folder: " + legacy.getName() : ""));

            RecordingWebView.listener = this::loaded;
            clock = realMillis();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            activity = main.get();
            readTaps();
            int pace = Integer.getInteger("pace", 1000);
            for (String tap; !(tap = nextTap()).equals(END); ) {
                say("> " + tap);
                if (tap.equals("quit")) break;
                try {
                    tap(tap);
                } catch (Exception e) {
                    say("? " + (e.getMessage() != null ? e.getMessage() : e));
                }
                if (activity.isFinishing()) {
                    say("app closed");
                    break;
                }
                if (!tap.startsWith("wait")) run(pace);
            }
        } finally {
            RecordingWebView.listener = null;
            device.close();
            server.close();
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    // ------------------------------------------------------------------ the user's taps

    private void tap(String line) throws Exception {
        String command = line.split(" ")[0];
        String arg = line.substring(command.length()).trim();
        switch (command) {
            case "wait":
                run((long) (Double.parseDouble(arg) * 1000));
                break;
            case "nav":
                View button = activity.findViewById(page(arg)[1]);
                if (button.isShown()) button.performClick();
                else say("? not on screen");
                break;
            case "drawer":
                DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
                run(500);
                ListView list = activity.findViewById(R.id.left_drawer);
                for (int i = 1; i < list.getCount(); i++) {
                    if (((NavDrawerItem) list.getItemAtPosition(i)).getId() == page(arg)[0]) click(list, i);
                }
                break;
            case "debug":
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_debug, 0);
                break;
            case "type":
                inDialog(EditText.class).setText(arg);
                break;
            case "button":
                for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
                    Button b = inDialog(Button.class).getRootView().findViewById(id);
                    if (b != null && b.isShown() && b.getText().toString().equalsIgnoreCase(arg)) {
                        b.performClick();
                        return;
                    }
                }
                say("? no button " + arg);
                break;
            case "item":
                click(inDialog(ListView.class), arg);
                break;
            case "pick":
                if (fileDialog == null) throw new IllegalStateException("no FileDialog");
                list = fileDialog.get().findViewById(R.id.fileDialogList);
                click(list, arg);
                closeFileDialog();
                break;
            case "back":
                if (fileDialog != null) {
                    fileDialog.get().onBackPressed();
                    closeFileDialog();
                } else if (topDialog() != null) {
                    topDialog().onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "wifi":
                // The Wi-Fi panel (or the system's settings) joins the network; the panel then closes.
                Phone.joinWifi(app, arg.isEmpty() ? null : arg);
                if (wifiPanel != null) shadowOf(activity).receiveResult(wifiPanel, Activity.RESULT_OK, null);
                wifiPanel = null;
                break;
            case "tree":
                // The system's folder picker: the user picks the legacy folder.
                if (treeRequest == null || legacy == null) throw new IllegalStateException("no document tree asked for, or no legacy folder");
                shadowOf(activity).receiveResult(treeRequest, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeUri(legacy)));
                treeRequest = null;
                break;
            case "shot":
                shot(new File(arg));
                break;
            default:
                // A link of the page, as the page sends it: e.g. MENU_CLICK/1/Setup.
                if (!line.matches("(androidurl://APP/)?[A-Z_]+(/.*)?")) throw new IllegalArgumentException("unknown tap");
                WebView webView = activity.findViewById(R.id.webView);
                ShadowWebView shadow = Shadow.extract(webView);
                shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "androidurl://APP/" + line.replaceFirst("^androidurl://APP/", ""));
        }
    }

    private static int[] page(String id) {
        for (int[] p : PAGES) if (String.valueOf(p[0]).equals(id)) return p;
        throw new IllegalArgumentException("no page " + id + " (110-180)");
    }

    /** Taps the item of that text, or that number (from 1). */
    private static void click(ListView list, String item) {
        click(list, item.matches("\\d+") ? Integer.parseInt(item) - 1 : items(list).indexOf(item));
    }

    private static void click(ListView list, int position) {
        if (position < 0 || position >= list.getCount()) throw new IllegalArgumentException("no such item");
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private void readTaps() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank() && !line.trim().startsWith("#")) taps.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            taps.add(END);
        }, "taps");
        reader.setDaemon(true);
        reader.start();
    }

    private String nextTap() {
        for (String tap; ; step()) {
            if ((tap = taps.poll()) != null) return tap;
        }
    }

    // ------------------------------------------------------------------ the host's clock

    /** The wall clock (Robolectric keeps its own clock for System.currentTimeMillis). */
    private static long realMillis() {
        return Instant.now().toEpochMilli();
    }

    private void run(long millis) {
        for (long end = realMillis() + millis; realMillis() < end; ) step();
    }

    /** Runs the main looper up to now, then prints what changed on screen. */
    private void step() {
        long now = realMillis();
        if (now > clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = Math.max(clock, now);
        look();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ what the screen shows

    private static void say(String line) {
        System.out.println(line);
    }

    /**
     * A page loaded, or a javascript call into it: shown unless it repeats the last call of its kind
     * on this page (a refresh with the same values; enable/disable of a window count as one kind).
     */
    private void loaded(String load) {
        if (load.startsWith("page:")) {
            calls.clear();
            say("page: " + load.substring(5));
            return;
        }
        Matcher escape = Pattern.compile("\\\\x(\\p{XDigit}{2})").matcher(load.replaceFirst("^javascript:", "").replaceAll("[\t\r\n]+", " "));
        StringBuilder call = new StringBuilder();
        while (escape.find()) escape.appendReplacement(call, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        String shown = escape.appendTail(call).toString();
        String kind = shown.replaceFirst("\\(.*", "").replaceFirst("^(enable|disable)", "");
        if (kind.equals("showPopup") || kind.equals("writeDebug") || !shown.equals(calls.put(kind, shown))) say("js: " + shown);
    }

    private void look() {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started(intent);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String now = dialog.isShowing() ? describe(dialog) : null;
            String was = dialogs.get(dialog);
            if (Objects.equals(now, was)) continue;
            if (now != null) dialogs.put(dialog, now);
            else dialogs.remove(dialog);
            say(now != null ? "dialog: " + now : "dialog closed: " + was.split(" \\| ")[0]);
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        TextView bar = find(activity.getWindow().getDecorView(), TextView.class, com.google.android.material.R.id.snackbar_text);
        String text = bar != null && bar.isShown() ? bar.getText().toString() : null;
        if (!Objects.equals(text, snackbar) && (snackbar = text) != null) say("snackbar: " + text);
        String icons = toolbar();
        if (!icons.equals(toolbar)) say("toolbar: " + (toolbar = icons));
    }

    private void started(Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(FileDialog.class.getName())) {
            // FileDialog covers the app, which Android pauses and stops until it returns.
            main.pause().stop();
            fileDialogRequest = intent;
            fileDialog = Robolectric.buildActivity(FileDialog.class, intent).setup();
            say("activity: FileDialog " + intent.getStringExtra(FileDialog.START_PATH) + " files: "
                    + items(fileDialog.get().findViewById(R.id.fileDialogList)));
        } else if (action.equals(Intent.ACTION_CHOOSER)) {
            Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            say("activity: share chooser: " + share.getType() + ", subject " + share.getStringExtra(Intent.EXTRA_SUBJECT)
                    + ", file " + share.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (action.equals(Settings.Panel.ACTION_WIFI)) {
            wifiPanel = intent;
            StringBuilder inRange = new StringBuilder();
            for (ScanResult result : Phone.wifiManager(app).getScanResults()) inRange.append(' ').append(result.SSID);
            say("activity: Wi-Fi panel: networks in range:" + inRange);
        } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) {
            treeRequest = intent;
            say("activity: document tree from " + intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        } else {
            say("activity: " + intent);
        }
    }

    private void closeFileDialog() {
        if (!fileDialog.get().isFinishing()) return;
        int code = shadowOf(fileDialog.get()).getResultCode();
        Intent data = shadowOf(fileDialog.get()).getResultIntent();
        fileDialog.pause().stop().destroy();
        fileDialog = null;
        say("activity closed: FileDialog");
        main.restart();
        shadowOf(activity).receiveResult(fileDialogRequest, code, data);
        main.resume();
    }

    /** The first view of that class in the dialog on top. */
    private <T extends View> T inDialog(Class<T> type) {
        Dialog dialog = topDialog();
        T view = dialog == null ? null : find(dialog.getWindow().getDecorView(), type, 0);
        if (view == null) throw new IllegalStateException(dialog == null ? "no dialog" : "no " + type.getSimpleName() + " in the dialog");
        return view;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        return top;
    }

    /** Its texts (title, message, progress) | field | items | buttons, as shown. */
    private String describe(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        List<String> parts = new ArrayList<>();
        texts(root, parts);
        EditText field = find(root, EditText.class, 0);
        if (field != null) {
            boolean secret = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            parts.add("field: " + (field.length() == 0 ? "(" + field.getHint() + ")" : secret ? "*".repeat(field.length()) : field.getText()));
        }
        ListView list = find(root, ListView.class, 0);
        if (list != null && list.getCount() > 0) parts.add("items: " + String.join("; ", items(list)));
        StringBuilder buttons = new StringBuilder();
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            Button b = root.findViewById(id);
            if (b != null && b.isShown()) buttons.append("[").append(b.getText()).append(b.isEnabled() ? "" : " (off)").append("] ");
        }
        if (buttons.length() > 0) parts.add(buttons.toString().trim());
        return String.join(" | ", parts);
    }

    /** The texts shown, in order, but those of buttons, fields and lists. */
    private static void texts(View view, List<String> texts) {
        if (!view.isShown() || view instanceof Button || view instanceof EditText || view instanceof AdapterView) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> items(AdapterView<?> list) {
        List<String> items = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    /** The first view of that class (and id, unless 0) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && (id == 0 || view.getId() == id)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, id);
            if (found != null) return found;
        }
        return null;
    }

    /** Each status action of the toolbar and the drawable resource it shows. */
    private String toolbar() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder line = new StringBuilder();
        for (int id : ACTIONS) {
            MenuItem item = menu.findItem(id);
            line.append(activity.getResources().getResourceEntryName(id).substring(7)).append('=')
                    .append(item == null ? "-" : !item.isVisible() ? "hidden" : icon(item.getIcon())).append(' ');
        }
        return line.toString().trim();
    }

    private String icon(Drawable drawable) {
        if (drawable == null) return "none";
        return icons.computeIfAbsent(drawable, d -> {
            for (String name : ICONS) {
                Drawable candidate = ContextCompat.getDrawable(activity, activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
                if (candidate.getConstantState() == d.getConstantState() || d instanceof BitmapDrawable
                        && ((BitmapDrawable) d).getBitmap().sameAs(((BitmapDrawable) candidate).getBitmap())) return name;
            }
            return "?";
        });
    }

    /** The window drawn as the screen shows it (a dialog over the dimmed app), as a PNG. */
    private void shot(File file) throws Exception {
        View screen = (fileDialog != null ? fileDialog.get() : activity).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null && fileDialog == null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("shot: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
