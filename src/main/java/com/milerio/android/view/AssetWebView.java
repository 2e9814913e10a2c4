/*
 * Loads a named HTML file from the app's assets into the web view, from whichever language folder
 * findLocalizedAssetPath picks.
 */
package com.milerio.android.view;

import android.content.Context;
import android.webkit.WebView;

import app.common.AppUtils;

/**
 * A web view that shows an HTML page of the app's assets, in the user's language where there is
 * one.
 */
public class AssetWebView extends WebView {

    public AssetWebView(Context context) {
        super(context);
    }

    /**
     * Loads the page from the asset folder (e.g. "html" tries "html-de/", "html/", "html-en/").
     */
    public void loadAsset(String fileName, String assetsDir) {
        loadUrl("file:///android_asset/" + AppUtils.findLocalizedAssetPath(getContext(), assetsDir, fileName) + fileName);
    }
}
