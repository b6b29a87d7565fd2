/*
 * Shows one of two non-cancelable dialogs, both titled with the app name: a ProgressDialog with a
 * spinner or a 0–100 horizontal bar, or an AlertDialog. Callers set the fields with setMessage and
 * setPositiveButton before the fragment is shown, and onCreateDialog reads them to pick and build
 * the dialog. The built dialog is kept, so later setMessage calls change its text and
 * setPDialogProgress moves its bar. Calls made after creation change only the message, never the
 * dialog type.
 */
package it.norsatix.mobile.lov017.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import it.norsatix.mobile.lov017.R;

public class GenericMessageDialog extends DialogFragment {
    /**
     * A value of 0 means no resource, and onCreateDialog then falls back to the string message.
     */
    private int messageResId;
    private String message;
    private boolean isProgressDialog;
    private boolean isProgressIndeterminateDialog;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private CharSequence text;
    private DialogInterface.OnClickListener listener;

    /**
     * The two flags take effect only if this is called before onCreateDialog runs. After that,
     * only the text of the live dialog changes.
     */
    public void setMessage(int messageResId, boolean isProgressDialog, boolean progressIndeterminateFlag) {
        this.messageResId = messageResId;
        this.isProgressDialog = isProgressDialog;
        this.isProgressIndeterminateDialog = progressIndeterminateFlag;

        if (alertDialog != null)
            alertDialog.setMessage(getString(messageResId));
        if (progressDialog != null)
            progressDialog.setMessage(getString(this.messageResId));
    }

    /**
     * Always selects the indeterminate spinner style when a progress dialog is requested.
     */
    public void setMessage(int messageResId, boolean isProgressDialog) {
        this.messageResId = messageResId;
        this.isProgressDialog = isProgressDialog;
        this.isProgressIndeterminateDialog = true;

        if (alertDialog != null)
            alertDialog.setMessage(getString(messageResId));
        if (progressDialog != null)
            progressDialog.setMessage(getString(this.messageResId));
    }

    /**
     * A plain resource message produces an alert dialog rather than a progress dialog.
     */
    public void setMessage(int messageResId) {
        setMessage(messageResId, false);
    }

    /**
     * This text is shown at creation only when messageResId is 0, because onCreateDialog
     * overwrites message from a non-zero resource id.
     */
    public void setMessage(String message) {
        this.message = message;

        if (alertDialog != null)
            alertDialog.setMessage(message);
        if (progressDialog != null)
            progressDialog.setMessage(message);
    }

    /**
     * With a listener, the alert gets this button plus Cancel. Without one, it gets a single OK
     * button.
     */
    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A resource id takes priority over any string set earlier.
        if (messageResId != 0)
            message = getString(messageResId);

        if (isProgressDialog) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(isProgressIndeterminateDialog);
            progressDialog.setCancelable(false);
            if (isProgressIndeterminateDialog)
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
            }
            progressDialog.show();

            // Tint the indeterminate spinner on pre-Lollipop devices
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // A temporary ProgressBar supplies the platform's indeterminate drawable. mutate()
                // keeps the tint from reaching other bars that share the drawable's state.
                ProgressBar progressBar = new ProgressBar(getActivity());
                Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
                drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.orange_middle), PorterDuff.Mode.SRC_IN);
                progressDialog.setIndeterminateDrawable(drawable);
            }

            return progressDialog;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(message);
            if (!isProgressDialog) {
                if (listener == null) {
                    // The empty handler still closes the dialog, because AlertDialog buttons
                    // dismiss it by default.
                    builder.setPositiveButton(getString(R.string.dpc_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ;
                        }
                    });
                } else {
                    builder.setPositiveButton(text, listener);
                    builder.setNegativeButton(R.string.dpc_cancel, null);
                }
            }
            alertDialog = builder.create();
            return alertDialog;
        }
    }

    /**
     * Progress is on the 0–100 scale set at creation and is visible only on the horizontal bar.
     * Before creation, or in alert mode, the call only logs.
     */
    public void setPDialogProgress (int progress) {
        if (progressDialog != null)
            progressDialog.setProgress(progress);
        Log.d(getClass().getName(), "Lan search progress: " + progress + "%");
    }

    public int getMessageResId () {
        return messageResId;
    }
}
