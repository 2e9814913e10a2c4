/*
 * Reuses AboutActivity to display credits.html, hiding its header view in customizeLayout.
 */
package com.milerio.android.activity;

import android.view.View;

public class CreditsActivity extends AboutActivity {
    public CreditsActivity() {
        super("credits.html");
    }

    @Override
    public void customizeLayout() {
        getHeaderView().setVisibility(View.GONE);
    }
}
