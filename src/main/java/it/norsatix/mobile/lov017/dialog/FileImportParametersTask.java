/*
 * Imports parameter values from a semicolon-separated text file on a background thread, then posts
 * the result to the UI thread handler. The progress dialog built in the constructor is shown in
 * onPreExecute and dismissed in onPostExecute. doInBackground checks every numeric value, then
 * writes each row's value into the application's parameter map, keeps the keys it cannot match in
 * diffParameters, and for a file whose model id is lower than the current model's resets
 * parameters missing from the file to their defaults. onPostExecute reads that list and sends a
 * SEND_PARAMETERS_ALL token through the handler.
 */
package it.norsatix.mobile.lov017.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.Utils;
import it.norsatix.mobile.lov017.driver.Parameter;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileImportParametersTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog _progDialog;

    private final Context context;
    private final String  fileName;
    private final MyApplication myApplication;
    private final UIThreadHandler threadHandler;

    /**
     * Holds keys from the file with no matching parameter, plus any keys reset to defaults for an
     * older file. It is filled in doInBackground and read in onPostExecute, which joins it into
     * the message text.
     */
    private List<String> diffParameters;

    public FileImportParametersTask(Context inContext, String fileName, MyApplication myApplication, UIThreadHandler threadHandler) {
        this.context = inContext;
        this.fileName = fileName;
        this.myApplication = myApplication;
        this.threadHandler = threadHandler;
        _progDialog = new ProgressDialog(inContext);
        _progDialog.setCanceledOnTouchOutside(false);
        // The progress_loading resource is used as a format string that receives the file name.
        _progDialog.setMessage(String.format(inContext.getString(R.string.progress_loading), fileName));
    }

    protected void onPreExecute() {
        super.onPreExecute();
        _progDialog.show();
    }

    protected Boolean doInBackground(Void... nothing) {
        List<String> lines;
        LinkedHashMap<String, Parameter> contextParameters = this.myApplication.getParameters();
        LinkedHashMap<String, Parameter> importedParameters = new LinkedHashMap<>();

        try {
            lines = Utils.readTextFile(fileName);
            // The model id is the second ';' field of the first row, so a first row of "X;12"
            // gives 12. A missing field or a non-integer throws, and the task returns false.
            int modelId = Integer.parseInt(Utils.readFirstRowTextFile(fileName).split(";")[1]);
            int idModello = this.myApplication.getModel().getIdModello();
            diffParameters = new ArrayList<>();

            // Every numeric value is parsed before any parameter is set, so a bad value on a later
            // line fails the import with all the parameters left as they were.
            for (String line: lines) {
                // A limit of -1 keeps trailing empty fields, so "a;b;c;K;" has five columns with
                // an empty column 4, which fails Long.parseLong for a numeric parameter.
                String[] columns = line.split(";", -1);
                // A row with fewer than five columns ends the loop, so rows after it are not
                // checked.
                if (columns.length < 5)
                    break;
                // Keys unknown to the application are skipped here and recorded in the second
                // pass.
                Parameter parameter = contextParameters.get(columns[3]);
                if (parameter != null && !parameter.getFormato().equals("STR") && !parameter.getFormato().equals("STROFF"))
                    Long.parseLong(columns[4]);
            }

            for (String line: lines) {
                String[] columns = line.split(";", -1);
                if (columns.length < 5)
                    break;

                String keyText = columns[3];
                String paramValue = columns[4];
                String paramValueDesc = "";
                if (columns.length > 5)
                    paramValueDesc = columns[5];

                Parameter parameter = contextParameters.get(keyText);
                if (parameter != null) {
                    // STR and STROFF parameters take column 5, which is empty when absent. Others
                    // parse column 4 as a long, checked above.
                    if (parameter.getFormato().equals("STR") ||
                            parameter.getFormato().equals("STROFF"))
                        parameter.setStrValue(paramValueDesc);
                    else
                        parameter.setValue(Long.parseLong(paramValue));
                    parameter.setChanged(true);
                    // The map is keyed by the parameter's own code, and the older-file pass below
                    // looks that code up to decide what was imported.
                    importedParameters.put(parameter.getCodiceParametro(), parameter);
                } else
                    diffParameters.add(keyText);
            }

            // Only a file with a lower model id fills gaps. Otherwise the map passed to
            // setParameters holds only the parameters named in the file.
            if (modelId < idModello) {
                for (Map.Entry<String, Parameter> contextParameterEntry : contextParameters.entrySet()) {
                    if (!importedParameters.containsKey(contextParameterEntry.getKey())) {
                        Parameter contextParameter = contextParameterEntry.getValue();
                        if (contextParameter.getFormato().equals("STR") ||
                                contextParameter.getFormato().equals("STROFF"))
                            contextParameter.setStrValue(contextParameter.getValoreDefault());
                        else
                            contextParameter.setValue(Long.parseLong(contextParameter.getValoreDefault()));
                        contextParameter.setChanged(true);

                        importedParameters.put(contextParameter.getCodiceParametro(), contextParameter);
                        // Keeps each key listed once in the message.
                        if(!diffParameters.contains(contextParameterEntry.getKey()))
                            diffParameters.add(contextParameterEntry.getKey());
                    }
                }
            }
            this.myApplication.setParameters(importedParameters);
            return true;
        } catch (Throwable t) {
            // Any failure, whether a parse error or an unreadable file, gives false, and
            // onPostExecute then only dismisses the dialog.
            return false;
        }
    }

    protected void onPostExecute(final Boolean result) {
        try {
            if (result) {
                // The first row is read again to compare model ids. If this read or parse throws,
                // the catch swallows it and no token is sent.
                int modelId = Integer.parseInt(Utils.readFirstRowTextFile(fileName).split(";")[1]);
                int idModello = this.myApplication.getModel().getIdModello();
                Message appTokenMessage = threadHandler.obtainMessage();
                Token token;
                    // The token carries the full parameter map and the model, with an interval of
                    // 0.
                    token = new Token(Token.TOKEN_TYPE.SEND_PARAMETERS_ALL);
                    token.setParameters(this.myApplication.getParameters());
                    token.setModel(this.myApplication.getModel());
                    token.setInterval(0);

                    // Equal ids send the token with no text. A file id of 12 against a model id of
                    // 10 sends import_file_newer, followed by the comma-joined keys.
                    if (modelId != idModello) {
                        String diffList = TextUtils.join(", ", diffParameters);

                        if (modelId > idModello) {
                            token.setText(context.getString(R.string.import_file_newer) + "\n" + diffList);
                        } else {
                            token.setText(context.getString(R.string.import_file_older) + "\n" + diffList);
                        }
                    }

                appTokenMessage.obj = token;
                threadHandler.sendMessage(appTokenMessage);
            }
        } catch (Exception e) {
            ;
        } finally {
            // The dialog is dismissed whether the message was sent or an exception was swallowed.
            _progDialog.dismiss();
        }
    }
}
