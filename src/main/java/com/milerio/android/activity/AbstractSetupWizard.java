/*
 * Base activity for a step-by-step setup wizard in which every step is a fresh instance of the
 * same activity class. Each instance is started with the step number in the "step" extra, and the
 * current instance then finishes. onCreate lets the subclass fill the header and content through
 * setupStep, which also reports whether this is the last step, and then wires one button as either
 * next or end. An optional inputField, assigned by the subclass during setupStep, is validated
 * before any button acts. It can start in a non-editable test mode that the first click turns into
 * a text field.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

public abstract class AbstractSetupWizard extends Activity implements View.OnClickListener {
    
    public EditText inputField;
    public Button backButton, nextButton, endButton;
    public int currentStep;
    public boolean isLastStep;

    public abstract  int getIconResId();
    /**
     * Returns true for the last step; called once per onCreate, before the buttons are configured.
     */
    public abstract Boolean setupStep(int step, TApplication application, TextView header, LinearLayout contents);
    
    @Override
    public void onClick(View v) {
        if (inputField != null) {
            boolean stop = !isInputValid();
            if (stop) return;
        }
        
        if (v == backButton) {
            // getClass is final in Object, so this restarts the runtime subclass rather than this
            // base class; the step never goes below 0.
            Intent i = new Intent(this, super.getClass());
            i.putExtra("step", currentStep > 0 ? currentStep-1 : 0);
            startActivity(i);
            finish();
            
        } else if (inputField != null && inputField.getInputType() == InputType.TYPE_NULL) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
            inputField.setNextFocusDownId(R.id.commons_setup_wizard_next);
            InputMethodManager keyboard = (InputMethodManager) super.getSystemService(Activity.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
            if (nextButton != null) {
                nextButton.setText(R.string.commons_setup_wizard_next);
            } else {
                endButton.setText(R.string.commons_setup_wizard_end);
            }
        } else if (v == nextButton){
            Intent i = new Intent(this, super.getClass());
            i.putExtra("step", currentStep+1);
            startActivity(i);
            finish();
            
        } else if (v == endButton){
            finish();
        } 
    }
    
    public boolean isInputValid() {
    	return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commons_setup_wizard);
        
        // Set the application name and icon
        TApplication app = (TApplication)super.getApplication();
        ImageView iconView  = (ImageView)super.findViewById(R.id.commons_setup_wizard_application_icon);
        ViewCompat.setBackground(iconView, ResourcesCompat.getDrawable(getResources(), getIconResId(), null));
        
        // Get the current step
        currentStep = getIntent().getIntExtra("step", 0);
        
        // Set the content view based on the current step
        ((TextView)super.findViewById(R.id.commons_setup_wizard_application_name)).setText(app.getAppDisplayName());
        
        TextView stepHeader      = (TextView)super.findViewById(R.id.commons_setup_wizard_title);
        LinearLayout stepContent = (LinearLayout)super.findViewById(R.id.commons_setup_wizard_content);
        isLastStep = setupStep(currentStep, app, stepHeader, stepContent);
        
        // Read only after setupStep, so a step that needs input must assign inputField there; a
        // field of type TYPE_NULL means test mode with the keyboard hidden.
        boolean hideKeyboard = inputField != null ? inputField.getInputType() == InputType.TYPE_NULL : false;
        
        // After recreation the saved flag takes precedence over the field's initial type; a field
        // saved as editable is made TYPE_CLASS_TEXT again.
        if (inputField != null && savedInstanceState != null) {
            inputField.setText(savedInstanceState.getString("userValue"));
            hideKeyboard = savedInstanceState.getBoolean("hideKbd", false);
            if (!hideKeyboard) {
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        
        // Set the back button listener, hide it on the first step
        backButton = (Button)super.findViewById(R.id.commons_setup_wizard_back);
        backButton.setOnClickListener(this);
        if (currentStep == 0) {
            backButton.setVisibility(View.INVISIBLE);
        }
        
        if (isLastStep) {
            nextButton = null;
            // The same view serves as next or end button; its label shows the test text while the
            // field is still in test mode.
            endButton = (Button)super.findViewById(R.id.commons_setup_wizard_next);
            endButton.setText(hideKeyboard ? R.string.commons_setup_wizard_test : R.string.commons_setup_wizard_end);
            endButton.setOnClickListener(this);
            
        } else {
            nextButton = (Button)super.findViewById(R.id.commons_setup_wizard_next);
            nextButton.setText(hideKeyboard ? R.string.commons_setup_wizard_test : R.string.commons_setup_wizard_next);
            nextButton.setOnClickListener(this);
            endButton = null;
        }
    } 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any step after the first goes through onClick, so invalid input blocks it too;
        // on step 0 the default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && currentStep > 0) {
            onClick(backButton);
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (inputField != null) {
            String userValue = inputField.getText().toString();
            outState.putString("userValue", userValue);
            // Records whether the field is still in test mode; onCreate reads it back as hideKbd.
            outState.putBoolean("hideKbd", inputField.getInputType() == InputType.TYPE_NULL);
        }
    }
    
    /**
     * Button that starts the given intent from its owner.
     */
    public class MyButton extends AppCompatButton implements View.OnClickListener {
        /**
         * Both must be set before a click, because onClick starts intent from owner without
         * checking either.
         */
        public AbstractSetupWizard owner;
        public Intent intent;

        protected MyButton() {
            super(null);
        }
        
        @Override
        public void onClick(View view) {
            owner.startActivity(intent);
        }
    }
}
