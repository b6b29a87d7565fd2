package it.norsatix.mobile.lov017.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.entity.Token;

/**
 * Insert password dialog.
 */
public class InsertPasswordDialog extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Assigned in onCreateDialog, which DialogFragment runs before onCreateView. Both fields stay
     * null until then.
     */
    private EditText mEditText;

    private TextView mTextView;

    /**
     * Set only through setToken and kept only in this field. It is not stored in the arguments
     * bundle, so a dialog recreated without it is closed in onCreate.
     */
    private Token token;

    private int id;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. Pass state
     * through newInstance instead of a constructor.
     */
    public InsertPasswordDialog() {

    }

    /**
     * Create insert password dialog.
     *
     * @param id Dialog id.
     * @param token Token passed back to the listener.
     * @return Dialog instance.
     */
    public static InsertPasswordDialog newInstance(int id, Token token) {
        InsertPasswordDialog frag = new InsertPasswordDialog();
        Bundle args = new Bundle();
        // The id goes into the arguments so it survives recreation. onCreateView reads it back
        // under the same "id" key.
        args.putInt("id", id);
        frag.setArguments(args);
        frag.setToken(token);
        return frag;
    }

    /**
     * Set dialog message.
     *
     * @param messageId Resource id for dialog message text.
     */
    public void setMessage(int messageId) {
        // Has no effect before onCreateDialog has run. For ids 7, 11 and 12, onCreateView
        // overwrites this text anyway.
        if (mTextView != null) {
            mTextView.setText(messageId);
        }
    }

    /**
     * Callback interface for calling activity.
     */
    public interface InsertPasswordDialogListener {
        void onFinishInsertPasswordDialog(String inputText, int id, Token token);
    }

    public void setToken(Token token) {
        this.token = token;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated (rotation, process restore) without its token: the action asked for is lost,
        // so the dialog closes and the user asks for it again.
        if (token == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreateDialog having already set mTextView and mEditText. The fallback 14
        // matches no case below, so the layout's own text and hint are kept.
        id = getArguments().getInt("id", 14);
        switch (id) {
            case Constants.DIALOG_PASSWORD_CONFIRMATION:
                mTextView.setText(R.string.dpc_insert);
                mEditText.setHint(R.string.pref_title_password);
                // Only id 7 masks the typed characters. Ids 11 and 12 keep the layout's input
                // type.
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case Constants.DIALOG_DEVICE_USER_PASSWORD:
                mTextView.setText(R.string.dpc_user_pwd_insert);
                mEditText.setHint(R.string.pref_title_password);
                break;
            case Constants.DIALOG_DEVICE_ADV_PASSWORD:
                mTextView.setText(R.string.dpc_adv_pwd_insert);
                mEditText.setHint(R.string.pref_title_password);
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                AlertDialog alertDialog = (AlertDialog)getDialog();
                if (alertDialog != null) {
                    // OK is enabled only for 3 or 4 characters. Id 7 accepts any length, including
                    // empty.
                    switch (editable.length()) {
                        case 3: //No break
                        case 4:
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            break;
                        default:
                            if (id == Constants.DIALOG_PASSWORD_CONFIRMATION) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                            break;
                    }
                }
            }
        });
        mEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mEditText.setOnEditorActionListener(this);
        // Nothing is added here. The content view belongs to the AlertDialog built in
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_title_password)
                .setPositiveButton(getText(R.string.dpc_OK), new DialogInterface.OnClickListener() {
                    // A positive button must be declared here so that getButton can return it. The
                    // real handler is attached in onStart.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Do nothing here because we override this button later
                    }
                })
                .setNegativeButton(getText(R.string.dpc_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_insert_password, null);
        mEditText = view.findViewById(R.id.et_pwd_diag_pwd);
        mTextView = view.findViewById(R.id.tv_pwd_diag_msg);
        alertDialogBuilder.setView(view);
        return alertDialogBuilder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton returns the button only after that.
        // Setting the listener on the Button itself keeps the dialog open after a click.
        super.onStart();
        AlertDialog alertDialog = (AlertDialog)getDialog();
        if (alertDialog != null) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hosting activity must implement InsertPasswordDialogListener, or this
                    // cast throws ClassCastException.
                    InsertPasswordDialogListener activity = (InsertPasswordDialogListener) getActivity();
                    activity.onFinishInsertPasswordDialog(mEditText.getText().toString(), id, token);
                    // Clearing the text fires afterTextChanged with length 0, which disables OK
                    // again unless id is 7.
                    mEditText.setText("");
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Set before super.onResume: OK starts off until the text watcher enables it, and text
        // typed before a pause keeps the watcher's rule.
        Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(mEditText.length() == 3 || mEditText.length() == 4 || (id == Constants.DIALOG_PASSWORD_CONFIRMATION && mEditText.length() > 0));
        super.onResume();
    }

    /**
     * Call finish dialog from soft keyboard enter.
     *
     * @param v View.
     * @param actionId Key action.
     * @param event Key event.
     * @return True if the action was handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done submits the current text as it is, without the length rule applied to the OK
        // button.
        if(EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text to activity
            InsertPasswordDialogListener activity = (InsertPasswordDialogListener) getActivity();
            activity.onFinishInsertPasswordDialog(mEditText.getText().toString(), id, token);
            mEditText.setText("");
            return true;
        }
        return false;
    }

}
