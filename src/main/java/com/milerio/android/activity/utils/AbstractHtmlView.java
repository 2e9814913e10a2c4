package com.milerio.android.activity.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.common.AppUtils;
import app.log.Logger;
import app.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract HTML view, which can be used to display simple HTML content wiouthout
 * scripts eg JavaScript.
 */
public abstract class AbstractHtmlView extends Activity implements View.OnClickListener {
	public static Logger log = LogManager.getLogger("HTML Viewer");

	/** ID of the layout used for the HTML view */
	public int layoutId;

	/** ID of the web view */
	public int webViewId;

	/** file name of the HTML page */
	public String pageName;

	/** Asset directory of the HTML pages eg 'Android/abc/en_US/html/' */
	public String assetDir;

	/** Base url used for loading assets with relative path, eg images */
	public String baseUrl;

	/** Encoding used for data conversions, eg UTF-8 */
	public String encoding;

	/** Web view instance */
	public WebView webView;

	/**
	 * Creates a new HTML view
	 * 
	 * @param layoutId
	 *            Layout ID
	 * @param webViewId
	 *            Web view which is used to display the HTML content within the
	 *            view layout.
	 * @param defaultPageName
	 *            default page name eg 'index.html'
	 * @param encoding
	 *            Locale encoding, eg UTF-8
	 */
	public AbstractHtmlView(int layoutId, int webViewId,
			String defaultPageName, String encoding) {
		this.layoutId = layoutId;
		this.webViewId = webViewId;
		// A null page name falls back to "index.html" and a null encoding to "UTF-8", so neither
		// field is ever null after construction.
		pageName = defaultPageName != null ? defaultPageName : DEFAULT_HTML_PAGE;
		this.encoding = encoding != null ? encoding : DEFAULT_ENCODING;
	}

	/**
	 * Finds the button which identified by the given ID and attaches the
	 * button's click listener, which calls {@link #onClick(View)}.
	 * 
	 * @param btnId
	 *            button ID
	 * @return button instance found in the current layout
	 * @throws NullPointerException
	 *             - if no button found for the ID
	 */
	public Button findButton(int btnId) {
		Button btn = (Button) findViewById(btnId);
		if (btn == null) {
			throw new NullPointerException(
					String.format("Internal Error: Cannot find button with id %d", btnId));
		}
		btn.setOnClickListener(this);
		return btn;
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Prepares base URL for loading related pages from the same path, eg
	 * images. In order to be able to load the related pages the base URL has to
	 * be prepended to the HTML content which is displayed in the web view.
	 * 
	 * @see {@link #loadHtmlContent()}
	 */
	public void prepareBaseUrl() {
		// Runs only once per instance; a second call keeps the first base URL, so a page name
		// changed later by an intent extra does not move the asset directory.
		if (baseUrl != null) {
			return;
		}

		// The asset directory is resolved from the page name as it stands now, before handleIntent
		// can replace it.
		assetDir = AppUtils.findLocalizedAssetPath(getBaseContext(), "html", pageName);
		
		final StringBuilder baseUrlBuf = new StringBuilder();

		// Android serves packaged assets under this URL scheme, so relative links such as images
		// resolve against the asset directory.
		baseUrlBuf.append("file:///android_asset").append('/'); //$NON-NLS-1$
		baseUrlBuf.append(assetDir);

		baseUrl = baseUrlBuf.toString();
	}

	/**
	 * Reads the HTML content based on the internal page name and asset URL. The
	 * HTML content is fully loaded and converted into a string using the
	 * configured encoding.
	 */
	public void loadHtmlContent() {
		// The asset path is the plain concatenation of directory and page name, so assetDir must
		// end with a separator or be empty.
		final String htmlText = transformHtml(readAsset(
				assetDir+pageName, encoding));
		// If readAsset failed, htmlText is whatever transformHtml returns for null; the default
		// passes null on to the web view.
		webView.loadDataWithBaseURL(baseUrl, htmlText, "text/html", encoding, null);
	}
	
	public final void handleIntent() {
		final Intent intent = getIntent();
		if (intent != null) {
			applyIntentExtras(intent);
		}
	}

	/**
	 * Ensures the creation of the web view and the initial setup for the HTML
	 * content display by calling the following hooks:
	 * <ul>
	 * <li>{@link #prepareBaseUrl()}
	 * <li>{@link #loadHtmlContent()}
	 * <li>{@link #populateContent()}
	 * <li>{@link #onPostLoad()}
	 * </ul>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede handleIntent: the base URL and asset directory are fixed from the default
		// page name, and only the page file itself follows the intent.
		prepareBaseUrl();
		
		handleIntent();

		// The layout has to be set before findViewById, otherwise the web view lookup returns null
		// and setWebViewClient throws.
		setContentView(layoutId);

		// In order to use "browser logic" the web view is assigned, to render
		// the supplied HTML data
		webView = (WebView) findViewById(webViewId);

		// the web view client can be derived to re-route or modify the web
		// view's default behaviour
		final WebViewClient webClient = createWebViewClient();
		// The client is installed before loading content so the first link clicks are already
		// routed by it.
		webView.setWebViewClient(webClient);

		if (savedInstanceState != null && savedInstanceState.getBoolean("state_webview_open")) { //$NON-NLS-1$
			webView.restoreState(savedInstanceState);
		} else {
			loadHtmlContent();
		}

		// populateContent and onPostLoad run after loadDataWithBaseURL returns, which does not
		// mean the page has finished rendering.
		populateContent();

		onPostLoad();
	}

	/**
	 * Catches the "BACK" key and checks if another page (url) was loaded in the
	 * related web view. If this is the case the caught action is canceled and
	 * the web view's own history is used for the back navigation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;

		// evaluate back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// if the web view can go back, irgnore the onKeyDown call
			if (webView.canGoBack()) {
				// Back steps through the web view history first; only when no earlier page exists
				// does the activity handle the key.
				webView.goBack();
				bHandled = true;
			}
		}
		if (!bHandled) {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}

	/**
	 * Saves the state of the web view in the given bundle, if the web view
	 * contains a certain URL.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		final String sCurrentUrl = webView.getUrl();
		// State is saved only when a URL is loaded, so an empty view leaves the bundle without the
		// "state_webview_open" flag.
		if (sCurrentUrl != null && sCurrentUrl.length() > 0) {
			webView.saveState(outState);
			outState.putBoolean("state_webview_open", true); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the given asset using the encoding and returns it as a String.
	 * 
	 * @param fileName
	 *            regarding the asset folder (Android/abc/en_US/html/...)
	 * @param encoding
	 *            Locale encoding, eg UTF-8
	 * @return file content as a string
	 */
	public String readAsset(String fileName, String encoding) {
		String sTxt = null;

		InputStream inStr = null;
		ByteArrayOutputStream bufStrm = new ByteArrayOutputStream();

		try {
			inStr = getAssets().open(fileName);

			// Copies in 1024-byte chunks; read returns -1 at end of stream, and a zero-length read
			// simply loops again.
			byte[] bytes = new byte[1024];
			int iread;
			do {
				iread = inStr.read(bytes);
				if (iread > 0) {
					bufStrm.write(bytes, 0, iread);
				}
			} while (iread >= 0);

			sTxt = bufStrm.toString(encoding);
		} catch (IOException e) {
			// On any read error the method returns null rather than throwing.
			log.error("Internal Error: Cannot read HTML file '%s' from the assets.", e, fileName);
		} finally {
			try {
				if (inStr != null) {
					inStr.close();
				}
				// Both streams are closed in one try, so a failure closing the input skips closing
				// the buffer; closing a ByteArrayOutputStream has no effect anyway.
				bufStrm.close();
			} catch (IOException e) {
				log.error("Internal Error: Cannot close HTML file '%s'.", e, fileName);
			}
		}

		return sTxt;

	}

	/**
	 * If a page name is provided in the extra then it will be used.
	 * @param intent 
	 */
	public void applyIntentExtras(Intent intent) {
		final String inPageName = intent.getStringExtra(EXTRA_PAGE_NAME);
		// An empty or missing extra leaves the current page name unchanged.
		if (inPageName != null && inPageName.length() > 0) {
			pageName = inPageName;
		}
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Hooks for derived classes
	// -----------------------------------------------------------------------

	/**
	 * Creates the view client that is used during loading of the web view. The
	 * default implementation creates a {@link UrlLoadingClient} instance.
	 * 
	 * @return web view client
	 */
	public UrlLoadingClient createWebViewClient() {
		return new UrlLoadingClient();
	}

	/**
	 * Optional way to modify the loaded HTML content.
	 * @param htmlText html content
	 * @return html content
	 */
	public String transformHtml(String htmlText) {
		return htmlText;
	}
	
	/**
	 * Abstract hook which is called after the HTML content is loaded into the
	 * web view. The implementation usually finds all UI controls and assigns
	 * the related properties, eg text content.
	 */
	public abstract void populateContent();

	/**
	 * Informs about the completion of the content loading. Note: this call does
	 * not imply that the load is the final page scale. Resources such as flash
	 * animations or GIF images may keep changing the page.
	 */
	public void onPostLoad() {
		// by default nothing is done.
	}

	/**
	 * Web view client is used to re-route the loading of the web view, eg start
	 * an external viewer for an URL.
	 * 
	 */
	public class UrlLoadingClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Local file URLs stay inside the web view; every other scheme is handed to an
			// external viewer via ACTION_VIEW.
			if (url.startsWith("file")) { //$NON-NLS-1$
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}

	private final static String DEFAULT_HTML_PAGE = "index.html"; //$NON-NLS-1$
	private final static String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	/** string with the name of the HTML page in the layout action of the intent */
	public static final String EXTRA_PAGE_NAME = "requested_page_key"; //$NON-NLS-1$

}
