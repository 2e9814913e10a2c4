/*
 * Shows help pages in a web view with a back and a done button, passing null for the HTML file so
 * no page is fixed here. The web view client sets the screen title from each loaded page and
 * enables back only while the web view has history to return to.
 */
package com.milerio.android.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.bluescanner.full.R;

public abstract class AbstractHelpActivity extends AbstractHtmlView {
    
    @Override
    public HelpPageClient createWebViewClient() {
        return new HelpPageClient();
    }
    
    public final class HelpPageClient extends UrlLoadingClient {
        
        protected HelpPageClient() {
            super();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            AbstractHelpActivity.this.setTitle(view.getTitle());
            // Checked again after every finished load, so the button greys out once the first page
            // is reached again.
            backButton.setEnabled(view.canGoBack());
        }
    }
    
    public Button backButton;
    
    /**
     * Constructor (template method pattern).
     */
    public AbstractHelpActivity() {
        super(R.layout.commons_help, R.id.commons_help_contents, null, null);
    }
    
    @Override
    public void populateContent() {
        backButton  = findButton(R.id.commons_help_btn_back);
        findButton(R.id.commons_help_btn_done);
    }
    
    @Override
    public void onClick(View view) {
        // Any other clicked view, including the done button, closes the screen.
        if (view == backButton) {
            getWebView().goBack();
        } else {
            finish();
        }
    }
}
