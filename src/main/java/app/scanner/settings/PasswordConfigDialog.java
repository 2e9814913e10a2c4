package app.scanner.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.config.LockConfig;

import com.milerio.android.bluescanner.full.R;

import java.io.Serializable;

/**
 * Dialog that either sets, clears or checks the lock password, chosen by the mode stored in the
 * arguments. Results go to the listener, when one is set, and to nothing otherwise.
 */
public class PasswordConfigDialog extends DialogFragment
{
    public interface PasswordConfigListener
    {
        void onResult (PasswordResult result, Serializable userData);
    }
    
    public enum PasswordResult
    {
        PASSWORD_ENABLED,         // Password set by dialog
        PASSWORD_DISABLED,        // Password removed, or new password not confirmed
        PASSWORD_PROMPT_SUCCESS,  // Prompt successful; entered password is correct
        PASSWORD_PROMPT_FAILED,   // Prompt failed; entered password is wrong
        CANCELED,                 // Dialog cancelled by user
    }
    
    public enum PasswordDialogMode
    {
        CHANGE_PASSWORD,
        PROMPT_PASSWORD,
    }
    
    /**
     * Not kept in the arguments, so it is lost when the fragment is recreated; findExisting exists
     * to attach it again.
     */
    public PasswordConfigListener listener = null;
    
    public TextView messageView = null;
    public EditText passwordField = null;
    public EditText confirmField = null;
    

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        // Mode is read back from the arguments, not from a field, so it is still there after the
        // fragment is recreated.
        PasswordDialogMode mode = (PasswordDialogMode)getArguments().getSerializable(ARG_MODE);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        // define view for dialog
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the builder owns the view; the three fields below
        // point into this view and are only valid once this method has run.
        View dialogView = inflater.inflate(R.layout.dialog_lock_config, null);
        
        // save view for later
        messageView = (TextView)dialogView.findViewById(R.id.dialog_lockConfig_tvMessage);
        passwordField = (EditText)dialogView.findViewById(R.id.dialog_lockConfig_edPassword);
        confirmField = (EditText)dialogView.findViewById(R.id.dialog_lockConfig_edPasswordConfirm);
        
        // setup view based on mode 
        switch (mode)
        {
        // Only change mode shows the confirm field; the prompt hides it with GONE so it takes no
        // space.
        case CHANGE_PASSWORD:
            messageView.setText(R.string.dialog_lockConfig_tvMessage_change_text);
            confirmField.setVisibility(View.VISIBLE);
            break;

        case PROMPT_PASSWORD:
            messageView.setText(R.string.dialog_lockConfig_tvMessage_prompt_text);
            confirmField.setVisibility(View.GONE);
            break;
        }
        builder.setView(dialogView);
        
        // define title based on mode
        switch (mode)
        {
        case CHANGE_PASSWORD:
            builder.setTitle(R.string.dialog_lockConfig_title_change);
            break;

        case PROMPT_PASSWORD:
            builder.setTitle(R.string.dialog_lockConfig_title_prompt);
            break;

        // The first switch has no default, so an unknown mode is only rejected here, after the
        // view has already been set up.
        default:
            throw new RuntimeException("Internal Error: unsupported dialog mode");
        }
        
        // setup button actions based on mode
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int id)
            {
                // Mode is read again here rather than captured, because the click can come after
                // the fragment is recreated.
                PasswordDialogMode mode = (PasswordDialogMode)getArguments().getSerializable(ARG_MODE);
                
                switch (mode)
                {
                case CHANGE_PASSWORD:
                {
                    String password = passwordField.getText().toString();
                    String confirm = confirmField.getText().toString();
                    
                    // Both fields empty is the one way to remove the password; it reports DISABLED
                    // and shows no toast.
                    if (TextUtils.isEmpty(password) && TextUtils.isEmpty(confirm))
                    {
                        // Clear password and report.
                        LockConfig.getInstance().clearPassword();
                        reportResult(PasswordResult.PASSWORD_DISABLED);
                        
                        return; // Skip toast on success.
                    }

                    // An empty password with a non-empty confirm, or two texts that differ, fails
                    // here. The stored password stays as it was, yet DISABLED is still reported.
                    boolean ok = !TextUtils.isEmpty(password) && password.equals(confirm);
                    if (ok)
                    {
                        // Save password and report.
                        LockConfig.getInstance().setPassword(password);
                        reportResult(PasswordResult.PASSWORD_ENABLED);
                    }
                    else
                    {
                        // Leave password unchanged, report, and show message.
                        reportResult(PasswordResult.PASSWORD_DISABLED);
                        
                        Activity activity = getActivity();
                        if (activity != null)
                        {
                            Toast toast = Toast.makeText(activity, getString(R.string.dialog_lockConfig_toast_confirm_password), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    break;
                }
                case PROMPT_PASSWORD:
                {
                    String password = passwordField.getText().toString();
                    
                    LockConfig lockConfig = LockConfig.getInstance();
                    // An empty entry is passed through unchanged; the result depends only on
                    // checkPassword.
                    boolean ok = lockConfig.checkPassword(password);
                    if (ok)
                    {
                        // Report.
                        reportResult(PasswordResult.PASSWORD_PROMPT_SUCCESS);
                        
                        // Launch protected activity on success.
                        if (((Intent)getArguments().getParcelable(ARG_INTENT) != null) && (getActivity() != null))
                            getActivity().startActivity((Intent)getArguments().getParcelable(ARG_INTENT));
                    }
                    else
                    {
                        // Report and show message.
                        reportResult(PasswordResult.PASSWORD_PROMPT_FAILED);

                        Activity activity = getActivity();
                        if (activity != null)
                        {
                            Toast toast = Toast.makeText(activity, getString(R.string.dialog_lockConfig_toast_wrong_password), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    break;
                }
                default:
                    
                    throw new RuntimeException("Internal Error: unsupported dialog mode");
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                // Cancel changes nothing stored; the fragment is not cancelable, so this button
                // and OK are the only ways out.
                reportResult(PasswordResult.CANCELED);
            }
        });
        
        return builder.create();
    }
    
    // -----------------------------------------------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------------------------------------------
    
    /**
     * Creates new Dialog to change or prompt for a password.
     * 
     * @param mode Dialog mode.
     * @param listener Password change listener.
     * @param userData Optional user data, forwarded to listener callback.
     */
    public static PasswordConfigDialog newInstance (PasswordDialogMode mode, PasswordConfigListener listener, Serializable userData)
    {
        PasswordConfigDialog instance = new PasswordConfigDialog();
        
        // Save arguments from calling activity
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_MODE, mode);
        // A null intent makes a success in listener mode report only and launch nothing.
        arguments.putParcelable(ARG_INTENT, null); // Not used for listener callback.
        // When userData is null the key is left out, so the callback gets null.
        if (userData != null)
            arguments.putSerializable(ARG_USER_DATA, userData);
        instance.setArguments(arguments);

        // Save callback listener.
        instance.listener = listener;
        
        // Prevent dismissal outside buttons.
        instance.setCancelable(false);
        
        return instance;
    }
    
    /**
     * Shows a password prompt that reports its result to a listener.
     * 
     * @param activity Calling activity.
     * @param listener Password change listener.
     * @param userData Optional user data, forwarded to listener callback.
     */
    public static PasswordConfigDialog showPromptWithListener (Activity activity, PasswordConfigListener listener, Serializable userData)
    {
        PasswordConfigDialog instance = newInstance(PasswordDialogMode.PROMPT_PASSWORD, listener, userData);
        
        // Display dialog.
        instance.showIn(activity);
        
        return instance;
    }
    
    /**
     * Shows a password prompt for show intent action.
     * 
     * @param activity Calling activity.
     * @param intent Intent to show if password prompt was successful.
     */
    public static void showPromptForIntent (Activity activity, Intent intent)
    {
        PasswordDialogMode mode = PasswordDialogMode.PROMPT_PASSWORD;
        
        // This is built by hand instead of through newInstance because it needs to store the
        // intent, which newInstance always stores as null.
        PasswordConfigDialog instance = new PasswordConfigDialog();
        
        // Save arguments from calling activity
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_MODE, mode);
        arguments.putParcelable(ARG_INTENT, intent);
        instance.setArguments(arguments);

        // Do not use callback listener for intents.
        instance.listener = null;
        
        // Prevent dismissal outside buttons.
        instance.setCancelable(false);
        
        // Display dialog.
        instance.showIn(activity);
    }
    
    /**
     * Finds existing dialog attached to activity.
     * 
     * @param activity Calling activity.
     * @param listener Updated password change listener.
     */
    public static PasswordConfigDialog findExisting (Activity activity, PasswordConfigListener listener)
    {
        // Looked up by the same TAG that showIn uses. The cast assumes nothing else was added
        // under that tag.
        PasswordConfigDialog instance = (PasswordConfigDialog)activity.getFragmentManager().findFragmentByTag(TAG); 
        
        if (instance != null)
            instance.listener = listener;
        
        return instance; 
    }
    
    /**
     * Displays the dialog in the context of the calling {@link Activity}.
     * 
     * @param activity Calling activity. 
     */
    public void showIn (Activity activity)
    {
        // A null activity shows nothing, and the listener then gets no result.
        if (activity != null)
            this.show(activity.getFragmentManager(), TAG);
    }
    
    public final void reportResult(PasswordResult result)
    {
        // Without a listener, as in intent mode, results are dropped.
        if (listener != null)
            listener.onResult(result, getArguments().getSerializable(ARG_USER_DATA));
    }

    private static final String TAG = "config_password_dialog";
    
    private static final String ARG_MODE = "ARG_MODE";
    private static final String ARG_INTENT = "ARG_INTENT";
    private static final String ARG_USER_DATA = "ARG_USER_DATA";
}
