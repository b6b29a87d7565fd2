package it.norsatix.mobile.lov017.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;

import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.driver.Loader;
import it.norsatix.mobile.lov017.driver.Parameter;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

/** The model-id branches of the import: the file's model id against the connected one (id 1). */
@RunWith(RobolectricTestRunner.class)
public class FileImportParametersTaskTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final List<Token> sent = new ArrayList<>();
    private MainActivity activity;
    private UIThreadHandler handler;

    @Test
    public void theFileModelIdDecidesWhatIsImportedAndTheText() throws Exception {
        Phone.installDrivers(app);
        Phone.setPreference(app, "deviceIpAddress", "127.0.0.1");
        // created only: no thread starts; the handler keeps the tokens instead of running them
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        handler = new UIThreadHandler(activity, app) {
            @Override
            public void handleMessage(Message msg) {
                sent.add((Token) msg.obj);
            }
        };

        // same id: exactly the file's rows, flagged changed, no text
        LinkedHashMap<String, Parameter> map = runImport(1, "P01.01;2315;", "P01.05;120;");
        assertEquals(Arrays.asList("P01.01", "P01.05"), new ArrayList<>(map.keySet()));
        assertEquals(120, map.get("P01.05").getValue());
        assertTrue(map.get("P01.05").isChanged());
        assertNull(sent.get(0).getText());

        // older file: the parameters it lacks go back to their defaults and are listed
        map = runImport(0, "P01.01;2315;");
        assertEquals(16, map.size());
        assertEquals(2315, map.get("P01.01").getValue());
        assertEquals(60, map.get("P01.05").getValue());
        assertEquals("PLANT", map.get("P01.03").getStrValue());
        assertTrue(map.get("P04.03").isChanged());
        String text = sent.get(1).getText();
        assertTrue(text, text.startsWith(app.getString(R.string.import_file_older) + "\nP01.02, P01.03, "));
        assertTrue(text, text.endsWith(", P04.03"));

        // newer file: only what the connected model knows; the unknown rows are listed
        map = runImport(2, "P01.01;2315;", "P09.01;5;");
        assertEquals(Arrays.asList("P01.01"), new ArrayList<>(map.keySet()));
        assertEquals(app.getString(R.string.import_file_newer) + "\nP09.01", sent.get(2).getText());
        assertEquals(Token.TOKEN_TYPE.SEND_PARAMETERS_ALL, sent.get(2).getTokenType());

        // a bad value on a later row: nothing is sent, and the earlier rows change no parameter
        map = runImport(1, "P01.01;2315;", "P01.05;12s;");
        assertEquals(3, sent.size());
        assertFalse(map.get("P01.01").isChanged());
    }

    /** The stand-in model connected, a file of that model with the given id imported; the map it leaves (the tokens sent are in sent). */
    private LinkedHashMap<String, Parameter> runImport(int modelId, String... rows) throws Exception {
        Loader loader = new Loader(new File(app.getExternalFilesDir(null), "Driver").getAbsolutePath(), app, "en");
        loader.load("0x5a", 12, new byte[]{17, 6, 0x5A, 0x0C, (byte) 0xFF, 3, 7, 1});
        app.setModel(loader.getModel());
        app.setParameters(loader.getParameters());

        StringBuilder text = new StringBuilder();
        for (String row : rows)
            text.append("STAND-100;").append(modelId).append(";0;").append(row).append("\r\n");
        File file = File.createTempFile("prm", ".txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        FileImportParametersTask task = new FileImportParametersTask(activity, file.getAbsolutePath(), app, handler);
        task.execute((Void) null);
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        file.delete();
        return app.getParameters();
    }
}
