package it.norsatix.mobile.lov017.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.norsatix.mobile.lov017.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of the START_PATH folder whose extension is one of FORMAT_FILTER. A tap on a
 * file finishes with RESULT_OK and its absolute path in RESULT_PATH; back finishes with
 * RESULT_CANCELED. Both callers ask for open mode (SelectionMode.MODE_OPEN) with CAN_NAVIGATE_PATH
 * and CAN_SELECT_DIR false, so only the files of that one folder are offered.
 */
public class FileDialog extends Activity {

    // Names of the extras the callers put and MainActivity.onActivityResult reads.
    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_main);

        // Back leaves this result in place.
        setResult(RESULT_CANCELED);

        String startPath = getIntent().getStringExtra(START_PATH);
        final String[] formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);

        ((TextView) findViewById(R.id.fileDialogPath)).setText(startPath);

        List<String> names = new ArrayList<>();

        try {
            File[] found = new File(startPath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (!file.isFile()) {
                        return false;
                    }
                    if (formatFilter == null) {
                        return true;
                    }
                    String name = file.getName().toLowerCase();
                    for (String extension : formatFilter) {
                        if (name.endsWith("." + extension.toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }
            });

            if (found != null) {
                Arrays.sort(found);
                for (File file : found) {
                    files.add(file);
                    names.add(file.getName());
                }
            }
        } catch (Exception ex) {
            Log.e("com.example.devicetool", "[FileDialog][onCreate()]: " + ex.getMessage());
        }

        ListView listView = (ListView) findViewById(R.id.fileDialogList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(RESULT_PATH, files.get(position).getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
