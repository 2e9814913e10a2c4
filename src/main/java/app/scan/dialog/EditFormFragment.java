/*
 * Shows an input form as a web page in a WebView and links it to native barcode scanning, image
 * picking, location and result delivery. The page calls the JsBridge methods, and native code
 * answers with JavaScript calls that buildScript formats and runOrQueue sends. Those calls run at
 * once only in the READY state with an activity attached; otherwise they wait in pendingScripts
 * until onPageFinished or onResume flushes them. On pause the page is asked for its state, and
 * PermitLock holds its one permit until saveState stores that state in formData, so
 * onSaveInstanceState waits briefly before parcelling it.
 */
package app.scan.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.common.AppUtils;
import scan.model.ScanImage;
import app.config.AppConfig;
import app.config.LockConfig;
import app.scanner.settings.PasswordConfigDialog;
import app.forms.model.ContentType;
import app.forms.model.Form;
import app.forms.model.InputFormManager;
import app.connections.license.ImageFile;
import app.connections.license.ImageFileManager;
import scan.manager.ParcelDataValue;
import scan.manager.ScanResult;
import app.log.LogManager;
import app.log.Logger;
import app.support.text.helpers.StringHelper;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;
import com.milerio.android.bluescanner.preference.PreferencesActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EditFormFragment extends BaseScanFragment implements ImageFileChooser.ChooserHost, LocationTracker.Listener {
  
  public static final Logger LOG = LogManager.getLogger("LogForm");
  
  /**
   * Page state
   */
  public enum PageState {
    /**
     * Starting value, before onCreateView has set up the WebView.
     */
    INVALID,
    /**
     * Set by onCreateView while the page loads, so every script is queued until onPageFinished.
     */
    CREATING,
    /**
     * Set by onPause after the page is asked for its state; onResume returns to READY only from
     * this state.
     */
    PAUSED,
    /**
     * Set by onPageFinished and onResume; only in this state does runOrQueue run a script
     * immediately.
     */
    READY,
  }

  /**
   * Read and written only through the synchronized getter and setter, because bridge methods run
   * on the WebView's JavaScript thread rather than the UI thread.
   */
  public PageState pageState = PageState.INVALID;
  /**
   * Unbounded queue, so put does not block; flushPendingScripts drains it in the order the scripts
   * were added.
   */
  public LinkedBlockingQueue<String> pendingScripts = new LinkedBlockingQueue<>();
  
  public WebView webView;
  public LinearLayout webViewLayout;
  public NavigationClient navigationClient;
  public ConsoleChromeClient chromeClient;
  public JsBridge jsBridge;
  
  /**
   * The request code 1 is the value onActivityResult matches for chooser results.
   */
  public ImageFileChooser fileChooser = new ImageFileChooser(this, 1);
  /**
   * The request code 2 is the value onActivityResult matches for the location-settings resolution.
   */
  public LocationTracker locationTracker = new LocationTracker(this, 2);
  /**
   * The default of 250 is restored on each showFileChooser call, and a max-imgsize option from the
   * page can override it.
   */
  public int maxImageSize = 250;
  /**
   * Set by loadWebPage from the loaded form; onResume starts location tracking only when it is
   * true.
   */
  public boolean needsLocation = false;
  
  /**
   * Records which page field asked for a barcode or an image and when it asked; it is parcelable
   * so the request survives activity recreation.
   */
  public static class PickerAction implements Parcelable {
    public enum ActionType {
      BARCODE,
      IMAGE,
    }
    
    public ActionType type;
    public String data;
    public long     timestamp;
    
    public PickerAction(ActionType type, String data) {
      this.type      = type;
      this.data      = data;
      // onBarcodeDataReceived compares this value with the scan result's timestamp to drop results
      // that are older than the request.
      this.timestamp = System.currentTimeMillis();
    }
    
    public ActionType getType() {
      return type;
    }
    
    // Parcelization
    
    @Override
    public int describeContents() {
      return 0;
    }
  
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order (type, data, timestamp) must match the read order in the Parcel
      // constructor below.
      AppUtils.writeEnum(dest, type);
      dest.writeString(data);
      dest.writeLong(timestamp);
    }
  
    private PickerAction(Parcel in) {
      type      = AppUtils.readEnum(in, ActionType.class);
      data      = in.readString();
      timestamp = in.readLong();
    }

    public static final Parcelable.Creator<PickerAction> CREATOR = new Parcelable.Creator() {
      public PickerAction createFromParcel(Parcel in) {
        return new PickerAction(in);
      }
  
      public PickerAction[] newArray(int size) {
        return new PickerAction[size];
      }
    };
  }
  
  /**
   * Null until the page asks for a scan or an image; each new request replaces it.
   */
  public PickerAction pickerAction = null;
  
  /**
   * The page's last saved state as an opaque string; it is cleared on a form change and on submit,
   * and onPageFinished sends it back to the page.
   */
  public ParcelDataValue formData = null;
  /**
   * Guards formData between the save-state request in onPause and the page's saveState callback.
   */
  public PermitLock permitLock = new PermitLock();
  
  @Override
  public int getLayoutResId() {
    return R.layout.fragment_scan_view__editform;
  }
  
  @Override
  public void bindViews(View view) {
    super.bindViews(view);
    
    webViewLayout = (LinearLayout) view.findViewById(R.id.fragment_scan_view__edit_layoutWebView);
    webView = (WebView) view.findViewById(R.id.fragment_scan_view__edit_wvForm);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState != null) {
      // These keys must match the ones written in onSaveInstanceState.
      pickerAction = savedInstanceState.getParcelable("state_scanview_edit_pickeraction");
      formData     = savedInstanceState.getParcelable("state_scanview_edit_formdata");
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    LOG.warn("onSaveInstanceState()");
  
    outState.putParcelable("state_scanview_edit_pickeraction", pickerAction);
  
    // Waits up to 500 ms for saveState to give back the permit taken in onPause. The result is
    // ignored, so after a timeout formData keeps whatever value it already had. Either way, the
    // release that follows leaves exactly one permit available.
    permitLock.tryAcquire(500, TimeUnit.MILLISECONDS);
    outState.putParcelable("state_scanview_edit_formdata", formData);
    permitLock.release();
  
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  
  }
  
  @SuppressLint("AddJavascriptInterface")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LOG.warn("onCreateView()");
    
    View view = super.onCreateView(inflater, container, savedInstanceState);
    
    // CREATING makes runOrQueue queue scripts until onPageFinished switches to READY.
    setPageState(PageState.CREATING);
  
    WebSettings settings = webView.getSettings();
    webView.setBackgroundColor(Color.BLACK);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
  
    // create JavaScript bridge and make available
    jsBridge = new JsBridge();
    // The name "Android" is how page scripts reach the bridge, as in the Android.saveState call
    // sent from onPause.
    webView.addJavascriptInterface(jsBridge, "Android");
    
    navigationClient = new NavigationClient();
    webView.setWebViewClient(navigationClient);
    
    chromeClient = new ConsoleChromeClient();
    webView.setWebChromeClient(chromeClient);
  
  
    // loadWebPage returns early if no form is set, leaving the WebView empty.
    loadWebPage(form);
    
    return view;
  }
  
  @Override
  public void elevateView() {
    super.elevateView();
    
    // setTranslationZ exists only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      webViewLayout.setTranslationZ(100);
    }
  }
  
  @Override
  public void onResume() {
    LOG.warn("onResume()");
    
    super.onResume();
    
    // Only a return from PAUSED gives back the permit and flushes the scripts queued while paused.
    // This also frees the permit if the page never called saveState.
    if (getPageState() == PageState.PAUSED) {
      permitLock.release();
      setPageState(PageState.READY);
      flushPendingScripts();
    }
    
    // start requesting location updates, if required
    if (needsLocation) {
      // init comes before checkSettingsAndStart; if the settings need changing, the answer arrives
      // in onActivityResult under request code 2.
      locationTracker.init(getActivity());
      locationTracker.checkSettingsAndStart(getActivity());
    }
  }
  
  @Override
  public void onPause() {
    LOG.warn("onPause()");
    super.onPause();
  
    // Updates stop on every pause and start again in onResume only when the form needs location.
    locationTracker.stopLocationUpdates();
    
    if (getPageState() == PageState.READY) {
      // Blocks the UI thread until the permit is free; saveState, onResume or onSaveInstanceState
      // gives it back.
      permitLock.acquire();
      // This runs immediately because the state is still READY; setting PAUSED first would only
      // queue the request.
      runOrQueue(buildScript("Android.saveState(_milerio_GetState());"));
  
      setPageState(PageState.PAUSED);
    }
  }
  
  @Override
  public void onInputFormChanged(Form form) {
    LOG.warn("onInputFormChanged()");
  
    // Clearing formData keeps the previous form's state from being restored into the new page;
    // image files are deleted from both the local map and the manager.
    formData = null;
    imageMap.clearAll();
    ImageFileManager.getInstance().clearAll();
    loadWebPage(form);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 1 and 2 are the request codes given to fileChooser and locationTracker; any other code
    // goes to the base class.
    switch (requestCode) {
      case 1:
        if (requestCode == fileChooser.requestCode) {
          // From Lollipop on, the WebView waits on the array callback; at KitKat and below it
          // waits on the single-URI callback.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5 and above
            Uri result = null;
            
            // A camera app that writes to the provided output file returns no data URI, so the
            // camera file is used when the result is OK but no URI came back.
            if (resultCode == Activity.RESULT_OK) {
              // use the returned data, if any
              if (data != null && data.getData() != null) {
                result = data.getData();
                
              } else {
                // otherwise fall back to the camera output file
                if (ImageFileChooser.cameraFile != null) {
                  result = Uri.fromFile(ImageFileChooser.cameraFile);
                }
              }
            }
  
            // always answer the pending callback, with null if there is no result
            
            if (ImageFileChooser.multiFileCallback != null) {
              // A null array tells the WebView that nothing was chosen.
              Uri[] resultArray = null;
              if (result != null) {
                resultArray = new Uri[] { result };
              }
              ImageFileChooser.multiFileCallback.onReceiveValue(resultArray);
            }
            
            // The callback and camera file are static and tied to one chooser session, so they are
            // cleared once answered.
            ImageFileChooser.multiFileCallback = null;
            ImageFileChooser.cameraFile = null;
            
            // continue with (custom) completion route
            fileChooser.onImageChosen(result);
            
          } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Android 4.4 and below
            Uri result = null;
            
            if (resultCode == Activity.RESULT_OK) {
              // use the returned data, if any
              if (data != null && data.getData() != null) {
                result = data.getData();
              } else {
                // otherwise fall back to the camera output file
                if (ImageFileChooser.cameraFile != null) {
                  result = Uri.fromFile(ImageFileChooser.cameraFile);
                }
              }
            }
  
            // always answer the pending callback, with null if there is no result
            
            if (ImageFileChooser.fileCallback != null) {
              ImageFileChooser.fileCallback.onReceiveValue(result);
            }
            
            ImageFileChooser.fileCallback = null;
            ImageFileChooser.cameraFile = null;
  
            // continue with (custom) completion route
            fileChooser.onImageChosen(result);
          }
        }
        break;
        
      case 2:
      if (requestCode == locationTracker.resolutionRequestCode) {
        switch (resultCode) {
          // Declining the settings change stops updates; accepting starts them.
          case Activity.RESULT_CANCELED:
            // The user was asked to change settings, but chose not to
            locationTracker.stopLocationUpdates();
            break;
            
          case Activity.RESULT_OK:
            locationTracker.startLocationUpdates();
            break;
        }
      }
      break;
      
        
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }
  
  /**
   * Synchronized with getPageState so the UI thread and the JavaScript bridge thread see the same
   * state.
   */
  public final synchronized void setPageState(PageState state) {
    this.pageState = state;
  }
  
  public final synchronized PageState getPageState() {
    return pageState;
  }
  
  /**
   * needsLocation is reset first, so a null form or a failed publish leaves location tracking off.
   */
  public final void loadWebPage(Form form) {
    LOG.warn("loadWebPage()");
  
    // reset location flag until a form is loaded
    needsLocation = false;
    if (form == null) return;
    
    // (re)initialize page
    if (form.editor_checkAndUpdateFields(application.preferences.context)) {
      // need to persist changed fields
      try { form.save(application.preferences.context); } catch (IOException e) { /* we tried our best... */ }
    }
    
    // A null URL means the form could not be published, and the WebView keeps its current page.
    String url = InputFormManager.getInstance().publishForm(form);
    if (url == null) return;
  
    // and load content
    webView.loadUrl(url);
    
    // assign location-flag
    needsLocation = form.needsLocation();
  }
  
  /**
   * Null or empty scripts are dropped when queued, just as runScript ignores them.
   */
  public final void runOrQueue(String script) {
    if (getPageState() == PageState.READY && getActivity() != null) {
      runScript(script);
    } else {
      try {
        if (script != null && !script.isEmpty()) {
          pendingScripts.put(script);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Each argument is converted with toString and JSON-quoted, so it reaches the page as a string
   * literal, and a null argument becomes bare null. Example: ("f(%s, %s);", "a\"b", 1.5) gives
   * f("a\"b", "1.5");. A template with no arguments still goes through String.format, so a literal
   * percent sign must be written %%.
   */
  public final String buildScript(String method, Object... args) {
    if (args != null) {
      String[] convertedArgs = new String[args.length];
      
      for (int i = 0; i < args.length; i++) {
        convertedArgs[i] = args[i] != null ? JSONObject.quote(args[i].toString()) : "null";
      }
      
      method = String.format(method, (Object[]) convertedArgs);
    }
    
    return method;
  }
  
  /**
   * Runs nothing while no activity is attached, so the scripts wait. take follows a non-empty
   * check, and each script is sent in queue order.
   */
  public final void flushPendingScripts() {
    if (getActivity() != null) {
      while (!pendingScripts.isEmpty()) {
        try {
          runScript(pendingScripts.take());
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * The unescaped displayString is only for the log; the script runs unchanged. The call is posted
   * to the UI thread because the WebView must be used there, and callers include bridge methods on
   * another thread.
   */
  public final void runScript(final String script) {
    if (script == null || script.isEmpty()) return;
  
    String displayString = script.replace("\\\"", "\"");
           displayString = displayString.replace("\\\\", "\\");
           displayString = displayString.replace("\\/", "/");
    
    LOG.warn(StringHelper.concat("**** ", displayString));
    
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int sdkVersion = Build.VERSION.SDK_INT;
        webView.evaluateJavascript(StringHelper.newBuilder("javascript:").append(script).toString(), null);
      }
    });
  }
  
  /**
   * Handles html's console messages.
   */
  private class ConsoleChromeClient extends WebChromeClient {
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
      LOG.warn(StringHelper.concat("MyWebChromeClient.onConsoleMessage(): ", message));
    }
  
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
      return true;
    }
  }
  
  /**
   * mailto links open a send intent, and http or https links open outside the app. Any other
   * scheme returns false, so the WebView loads it itself; for example, a local form page stays in
   * the WebView.
   */
  private class NavigationClient extends WebViewClient {
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUri(request.getUrl());
    }
  
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUri(Uri.parse(url));
    }
  
    public final boolean handleUri(Uri uri) {
      if (uri.getScheme().equals("mailto")) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(intent);
      } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      } else {
        return false;
      }
    
      return true;
    }
  
    @Override
    public void onPageFinished(WebView view, String url) {
      LOG.warn("onPageFinished()");
    
      // READY is set first, so the restore and load scripts run immediately and reach the page
      // before any queued scripts, such as a scan result that arrived during loading.
      setPageState(PageState.READY);
    
      // The restore script is queued before _milerio_OnLoad(), so the page sees its previous state
      // before it initializes.
      if (formData != null) {
        runOrQueue(buildScript("_milerio_RestoreState(%s);", formData.value));
      }
    
      runOrQueue("_milerio_OnLoad();");
      webView.requestFocus();
    
      flushPendingScripts();
    }
  }
  
  public class JsBridge {
    
    /**
     * Called by the page in answer to the request sent from onPause; releasing the permit ends the
     * wait in onSaveInstanceState.
     */
    @JavascriptInterface
    public void saveState(String state) {
      LOG.warn(StringHelper.concat("saveState(): ", state));
  
      formData = new ParcelDataValue(state);
      permitLock.release();
    }
    
    @JavascriptInterface
    public void scanBarcode(String data, String options) {
      LOG.warn(StringHelper.concat("scanBarcode(): ", data));
  
      // A true result ends the call before a picker action is recorded.
      if (listener.checkStoragePermissions(ContentType.BARCODE)) return;
  
      pickerAction = new PickerAction(PickerAction.ActionType.BARCODE, data);
      // The scan result comes back through onBarcodeDataReceived, which checks it against this
      // picker action.
      EditFormFragment.this.startScan(AppConfig.InputSource.ScanDevice1);
    }
  
    @JavascriptInterface
    public void submit(String value, String action, String options) {
      LOG.warn(StringHelper.concat("submit(): ", value));
      
      final long timestamp = System.currentTimeMillis();
      
      // reset pending form container
      formData = null;
  
      // clean up and reinitialize
      runOrQueue("_milerio_InitForm();");
  
      // create a ScanResult object and pass it to the hosting activity
      final Activity activity = getActivity();
      // The result is built on the bridge thread and delivered on the UI thread; deliverResult
      // keeps it as pending if no listener is attached.
      final ScanResult result = ScanResult.createFormInput(activity, new ParcelDataValue(value), action, timestamp);
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          deliverResult(EditFormFragment.this, result);
        }
      });
    }
  
    @JavascriptInterface
    public void updateLocation(String requestId, String request) {
      LOG.warn(StringHelper.concat("updateLocation(): ", requestId));
    
      if (listener.checkStoragePermissions(ContentType.LOCATION)) return;
    
      // The answer comes back through onLocationUpdate with the same request id.
      locationTracker.requestLastLocation(requestId);
    }
  
    @JavascriptInterface
    public void makeFeedback(String data) {
      LOG.info(data);
      
      // Values are compared without regard to case, and unknown values do nothing.
      if (data.equalsIgnoreCase("vibrate")) {
        feedback.vibrator.vibrate();
  
      } else if (data.equalsIgnoreCase("successSound")) {
        feedback.soundPlayer.playBeep();
  
      } else if (data.equalsIgnoreCase("failureSound")) {
        feedback.soundPlayer.playBuzz();
      }
    }
    
    @JavascriptInterface
    public void performAction(String data) {
      LOG.info(data);
      
      // These values are accepted and do nothing.
      if (data.equals("connectTo") || data.equalsIgnoreCase("connectionManager")
          || data.equalsIgnoreCase("protocol")
          || data.equalsIgnoreCase("subscriptions")) {
        // no action
        
      } else if (data.equalsIgnoreCase("settings")) {
        // The main settings; when they are locked, only after the password.
        final Activity activity = getActivity();
        final Intent intent = new Intent(activity, PreferencesActivity.class);
        // The lock is checked when the runnable runs on the UI thread; while settings are locked,
        // the password prompt opens the settings only after it succeeds.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (LockConfig.getInstance().isSettingsLocked()) {
              PasswordConfigDialog.showPromptForIntent(activity, intent);
            } else {
              activity.startActivity(intent);
            }
          }
        });

      } else if (data.equalsIgnoreCase("formEditor")) {
        // The create-new extra opens the form editor for a new form, while formManager opens the
        // same activity with no extras.
        Intent data1 = new Intent();
        data1.putExtra(InputFormsActivity.createNewExtra, true);
        InputFormsActivity.launchFromFragment(EditFormFragment.this, data1);

      } else if (data.equalsIgnoreCase("formManager")) {
        InputFormsActivity.launchFromFragment(EditFormFragment.this, null);
        
      } else if (data.equalsIgnoreCase("demoDialog")) {
        // no action

      } else if (data.equalsIgnoreCase("debug_backupDatabase")) {
        final Activity activity = getActivity();
        File rootDir;
        
        // The office mode selects the "sto" database file, and every other value
        // selects "wbs".
        if (application.getAppMode() != AppConfig.AppMode.OFFICE) {
          rootDir = AppUtils.getCacheFileForName("wbs_data.db");
        } else {
          rootDir = AppUtils.getCacheFileForName("sto_data.db");
        }
        
        try {
          // The backup or restore uses the file chosen above; exceptions are only printed, so no
          // toast appears on failure.
          app.core.main.config.AppUtils.backupDatabase(activity, rootDir);
          // Registers the backup with the media scanner.
          AppUtils.scanMediaFile(activity, rootDir.getAbsolutePath());
          Toast.makeText(activity, String.format("Created database backup: '%s'", rootDir.getPath()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
        }
        
      } else if (data.equalsIgnoreCase("debug_restoreDatabase")) {
        final Activity activity = getActivity();
        File rootDir;
        
        if (application.getAppMode() != AppConfig.AppMode.OFFICE) {
          rootDir = AppUtils.getCacheFileForName("wbs_data.db");
        } else {
          rootDir = AppUtils.getCacheFileForName("sto_data.db");
        }
        
        try {
          // Uses the same file choice as the backup branch.
          app.core.main.config.AppUtils.restoreDatabase(getActivity(), rootDir);
          Toast.makeText(getActivity(), String.format("Restored database backup: '%s'", rootDir.getPath()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    @JavascriptInterface
    public void foo() {
      // Only logs the call.
      LOG.warn("foo()" );
    }
    
    @JavascriptInterface
    public void showFileChooser(String id, String acceptTypes, String options) {
      LOG.warn("showFileChooser(): " + id + ", " + acceptTypes + ", " + options);
  
      if (listener.checkStoragePermissions(ContentType.IMAGE)) return;
      
      pickerAction = new PickerAction(PickerAction.ActionType.IMAGE, id);
      // Reset on each call so an option from an earlier request does not carry over.
      maxImageSize = 250;
      
      // parse options
      for (String opt : options.split(" ")) {
        if (opt.startsWith("max-imgsize=")) {
          maxImageSize = Integer.parseInt(opt.substring(12));
        }
      }
        
      // check for supported accepttype(s)
      boolean typeSupported = false;
      if (acceptTypes != null && acceptTypes.startsWith("image/")) {
        typeSupported = true;
      }
      
      if (!typeSupported) {
        // can't handle file types...
        String error = getString(R.string.image_file_chooser_error_unsupported_accepttype, acceptTypes);
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        return;
      }
      
      if (fileChooser == null) return;
      
      // create image file and show chooser
      ImageFileManager manager = ImageFileManager.getInstance();
      ImageFile file = null;
      if (manager.ensureDirectory()) {
        file = new ImageFile(manager.directory, ImageFileManager.DEFAULT_FORMAT, 80);
      }
      
      if (file != null) {
        // put deletes any earlier file kept for the same field id.
        imageMap.put(id, file);
        // The listener's service is suspended before the chooser opens, and the chooser's answer
        // arrives in onActivityResult under request code 1.
        if (listener != null) listener.onServiceSuspend();
        fileChooser.showChooser(getActivity(), acceptTypes, file);
        
      } else {
        String error = getString(R.string.external_storage_error_creating_file_or_directory, manager.directory);
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Keeps track of the image files created for the form's fields,
   * by field id.
   */
  public class ImageMap {
    // keeps track of imageID -> file mapping
    public HashMap <String, ImageFile> images = new HashMap <String, ImageFile>();
  
    /**
     * Replacing an entry deletes the old file first, so each field id keeps at most one image file
     * on disk.
     */
    public void put(String id, ImageFile imageFile) {
      LOG.warn(StringHelper.concat("ImageMap.put(): ", id));
      
      if (images.containsKey(id)) {
        ImageFile oldImageFile = images.get(id);
        if (oldImageFile != null) {
          LOG.warn(StringHelper.newBuilder("  - deleting ").append(describeFile(oldImageFile)).toString());
          oldImageFile.deleteFile();
        }
      }
  
      images.put(id, imageFile);
    }
    
    /**
     * Deletes every tracked file and then empties the map.
     */
    public void clearAll() {
      LOG.warn("ImageMap.removeAll()");
  
      for (ImageFile imageFile : images.values()) {
        if (imageFile != null) {
          LOG.warn(StringHelper.newBuilder("  - deleting ").append(describeFile(imageFile)).toString());
          imageFile.deleteFile();
        }
      }
      
      images.clear();
    }
  }
  
  public ImageMap imageMap = new ImageMap();
  
  /**
   * Returns null for a null file. The size is rounded to the nearest kilobyte, so 3584 bytes (3.5)
   * shows as "name (4 Kb)".
   */
  public final String describeFile(ImageFile imageFile) {
    String desc = null;
    if (imageFile != null) {
      desc = imageFile.file.getName() +
          " (" + Math.round((double)imageFile.file.length() / 1024) + " Kb)";
    }
  
    return desc;
  }
  
  /**
   * Implementation of LocationCallback.
   */
  public void onLocationUpdate(String id, Location location) {
    // The coordinates are sent as quoted strings; a null location sends null for both. Example:
    // ("loc1", 52.5, 13.4) becomes the arguments "loc1", "52.5", "13.4".
    if (location != null) {
      runOrQueue(buildScript("_milerio_OnLocationUpdate(%s, %s, %s);", id, location.getLatitude(), location.getLongitude()));
    } else {
      runOrQueue(buildScript("_milerio_OnLocationUpdate(%s, %s, %s);", id, null, null));
    }
  }
  
  @Override
  public void onBarcodeDataReceived(ScanResult result) {
    LOG.warn("onBarcodeDataReceived(): %s", pickerAction != null ? pickerAction.data : "null");
    
    // Results are ignored when there is no pending request or when the pending request is for an
    // image.
    if (result == null || pickerAction == null) return;
    if (pickerAction.type != PickerAction.ActionType.BARCODE) return;
  
    // ignore barcode data older than the picker action
    if (pickerAction.timestamp > result.timestamp) return;
    
    LOG.warn("    barcodeData = %s", result.dataValue.value);
  
    final String barcodeData = result.dataValue.value;
  
    // Display number of chars received
    int numChars = barcodeData != null ? barcodeData.length() : 0;
    // Starts as the character-count text; a symbology name, if present, is placed in front with ",
    // " between them.
    String resultInfo = application.preferences.context.getString(R.string.fragment_scan_view__edit_tvScanData_numChars, numChars);
  
    ImageFile imageFile = null;
    
    scan.model.ScanResult data = result.result;
    if (data != null) {
      // Display symbology (if available)
      String symbname = data.getFormatName(application.preferences.context);
      
      if (!TextUtils.isEmpty(symbname)) {
        resultInfo = StringHelper.joinWith(symbname, ", ", resultInfo);
      }
  
      // store image as file (if available)
      ScanImage image = data.image;
      if (image != null) {
        // The image is saved under the scan's timestamp and stored for the requesting field,
        // replacing any older file for that field.
        imageFile = ImageFileManager.getInstance().saveImage(result.timestamp, image);
        imageMap.put(pickerAction.data, imageFile);
      }
    }
  
    // The arguments are the field id, the barcode text, the info text and the image path, or null
    // when no image was saved.
    runOrQueue(buildScript("_milerio_OnScanResult(%s, %s, %s, %s);", pickerAction.data, barcodeData, resultInfo, imageFile == null ? null : imageFile.file.getAbsolutePath()));
  }
  
  /**
   * With no listener attached, the result is kept in pendingResult, replacing any earlier one.
   */
  public static void deliverResult(EditFormFragment fragment, ScanResult result) {
    if (fragment.listener != null) fragment.publishScanResult(result);
    else fragment.pendingResult = result;
  }
  
  /**
   * Wraps a one-permit semaphore whose release adds a permit only when none is free. Repeated
   * releases from saveState, onResume and onSaveInstanceState therefore never raise the count
   * above one.
   */
  public class PermitLock {
    public Semaphore semaphore = new Semaphore(1);
    
    public PermitLock() { }
    
    public synchronized void acquire() {
      try {
        // If interrupted, this returns without holding a permit.
        this.semaphore.acquire();
  
      } catch (InterruptedException e) {
        // void
      }
    }
    
    public synchronized void release() {
      if (this.semaphore.availablePermits() == 0) {
        this.semaphore.release();
      }
    }
    
    /**
     * Returns false on a timeout or an interruption; only a true result means the caller holds the
     * permit.
     */
    public boolean tryAcquire(long timeout, TimeUnit units) {
      try {
        return this.semaphore.tryAcquire(timeout, units);
  
      } catch (InterruptedException e) {
        return false;
      }
    }
  }
}
