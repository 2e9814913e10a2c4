package com.milerio.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.bluescanner.full.R;

public class AboutActivity extends AbstractHtmlView {
    public Button doneButton;
    public Button creditsButton;
    
    /**
     * Instantiates a new about activity.
     */
    public AboutActivity() {
        this("about.html");
    }
    
    /**
     * Instantiates a new about activity.
     * 
     * @param htmlFile the name of the HTML file to display
     */
    public AboutActivity(String htmlFile) {
        super(R.layout.commons_about, R.id.commons_about_contents, htmlFile, null);
    }

    @Override
    public void populateContent() {
        doneButton    = findButton(R.id.commons_about_btn_done);
        creditsButton = findButton(R.id.commons_about_btn_credits);
        // The credits button is hidden unless the resource flag enables it.
        if (   !getResources().getBoolean(R.bool.commons_aboutbox_credits_available) ) {
            creditsButton.setVisibility(View.GONE);
        }
        customizeLayout();
    }

    /**
     * Lets a subclass adapt the layout once the content is shown; the about screen keeps it.
     */
    public void customizeLayout() {
    }

    /**
     * Gets the header (title and version) above the page.
     *
     * @return the header view
     */
    public View getHeaderView() {
        return findViewById(R.id.commons_about_header);
    }
    
    /**
     * Gets the credits button.
     *
     * @return the credits button
     */
    public Button getCreditsButton() {
        return creditsButton;
    }

    @Override
    public String transformHtml(String html) {
        TApplication app = (TApplication)getApplication();
        
        // A null page, e.g. a missing asset, is shown as a fixed fallback text instead.
        if ( html != null ) {
            String verText = getString(R.string.commons_version_text, app.getVersionString());
            // Example: "%%VERSION_TEXT%%" becomes the formatted version string, such as "1.0.12".
            return html.replace("%%VERSION_TEXT%%", verText)
                       .replace("%%COPYRIGHT_TEXT%%", getString(R.string.commons_version_years));
        }
        
        return "-- No Page Found --";
    }
    
    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            finish();
        } else if (view == creditsButton) {
            super.startActivity(new Intent(this, CreditsActivity.class));
        }
    }
}
