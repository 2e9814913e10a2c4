/*
 * Shows the scanner's current message as an HTML page in a WebView, with close and info buttons
 * and a panel of scan, send and receive times. The hosting activity must implement Listener, and
 * its MessageHandler supplies the message kind, scan status, error and busy flags and the
 * DataRecord. Arguments arrive through setPendingArguments or the bundle fields and are copied
 * into the handler before the page is rebuilt. updateWidgetContent picks an HTML template from the
 * message kind and the app mode, and the sto links inside it are turned into actions by
 * shouldOverrideUrl. Two CountDownTimers, created in onResume and startResponseTimer and cancelled
 * in onPause, run only while the handler reports an error.
 */
package app.scan.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.common.AppUtils;
import app.config.AppConfig;
import c.d.a.f.editor.ScanStatus;
import app.history.store.DataRecord;
import app.connections.license.ResponseMessageParser;
import app.scanner.settings.BluescannerPreferences;
import app.log.Logger;
import lib.core.app.scanner.view.ArgumentReceiver;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fragment listens for its own button clicks and WebView touches, and it also takes bundle
 * arguments through the ArgumentReceiver interface.
 */
@SuppressWarnings("WeakerAccess")
public class MessageFragment extends Fragment implements ScanEventListenerBase, ArgumentReceiver,
        View.OnClickListener, View.OnTouchListener {
    /**
     * These three keys are read back in applyArguments. argType holds a serialized MessageKind,
     * argError holds the message text and argAutoClose holds the error and not-connected flag.
     */
    public static final String argType = AppUtils.getQualifiedName(MessageFragment.class, "ARG_TYPE");
    public static final String argError = AppUtils.getQualifiedName(MessageFragment.class, "ARG_ERROR");
    public static final String argAutoClose = AppUtils.getQualifiedName(MessageFragment.class, "ARG_AUTO_CLOSE");

    @SuppressWarnings("unused")
    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    /**
     * The logger is shared with ScanViewActivity, so entries from both classes end up in the same
     * log.
     */
    public static final Logger logger = ScanViewActivity.log;
    /**
     * Returns true when the link was handled here and false when the WebView should load it
     * itself. Only links from this fragment's own WebView that map to a LinkType are handled.
     * CONNECT first makes the scanner visible and then starts the wizard. VIDEO and NEWS open a
     * fixed URL taken from string resources.
     */
    public static boolean shouldOverrideUrl(MessageFragment fragment, WebView view, Uri uri) {
        if (view == fragment.webView && uri != null) {
            LinkType linkType = LinkType.fromUri(uri);
            if (linkType != null) switch (linkType) {
                case CONNECT:
                    fragment.listener.getScanner().setVisible(true);
                    WizardActivity.startWizard(fragment, null);
                    return true;
                case VIDEO:
                    AppUtils.openUrl(fragment.getActivity(), fragment
                            .getString(R.string.fragment_wizard__login_method_btVideo_url));
                    return true;
                case NEWS:
                    AppUtils.openUrl(fragment.getActivity(), fragment
                            .getString(R.string.fragment_wizard__login_method_btNews_url));
                    return true;
            }
        }
        return false;
    }

    /**
     * Each constant is a link action that can appear in the generated HTML, and it carries the
     * resource id of its button label.
     */
    public enum LinkType {
        CONNECT(R.string.fragment_scan_view__message_wvDeviceMessage_sto_href_text_connect_office),
        VIDEO(R.string.fragment_scan_view__message_wvDeviceMessage_sto_href_text_show_video),
        NEWS(R.string.fragment_scan_view__message_wvDeviceMessage_sto_href_text_show_tweets);

        public int textResId;

        LinkType(int textResId) {
            this.textResId = textResId;
        }

        public static LinkType fromUri(Uri uri) {
            if (TextUtils.equals(uri.getScheme(), "sto")) try {
                return LinkType.valueOf(uri.getHost());
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
            return null;
        }

        public final String toHtml(Context context) {
            StringBuilder sb = new StringBuilder();
            sb.append("<button type=\"button\" onclick=\"window.location.href='");
            sb.append("sto://").append(toString());
            sb.append("'\">");
            sb.append(context.getString(textResId));
            sb.append("</button>");
            return sb.toString();
        }
    }

    /**
     * The attached activity must implement this; attachListener rejects any context that does not,
     * and the handler is always reached through getScanner.
     */
    public interface Listener extends ScanStateSource {}

    /**
     * The view fields stay null until onActivityCreated looks them up. updateWidgetContent uses
     * webView being non-null as its sign that the views exist.
     */
    public WebView webView;
    public Button closeButton;
    public Button infoButton;

    public View detailsLayout;
    public TextView scanTimeView;
    public TextView sendTimeView;
    public TextView receiveTimeView;
    public TextView diffScanSendView;
    public TextView diffSendReceiveView;

    /**
     * Does nothing until a listener is attached. Each Close tag in the stored response adds its
     * times count, and each tick is worth 200 ms. For example, two Close tags with times 3 and 2
     * give 5 × 200 = 1000 ms. When the handler already has a message, or there is no response, the
     * count stays 0, and startResponseTimer then picks its default delay.
     */
    public void startResponseDisplay() {
        if (listener != null) {
            MessageHandler handler = listener.getScanner();
            DataRecord data = handler.getState();
            String response = data == null ? null : data.getResponse();

            int timerCount = 0;
            if (TextUtils.isEmpty(handler.getMessage()) && !TextUtils.isEmpty(response)) {
                ResponseMessageParser parser = new ResponseMessageParser(response);
                for (parser.reset(); parser.parseNext(); ) {
                    // sum up the ticks of the timer tags
                    if (parser.tag == ResponseMessageParser.ParsedTag.Close) {
                        timerCount += parser.times;
                    }
                }
            }
            startResponseTimer(timerCount * 200L);
            // The field is cleared before the arguments are applied, so a bundle is consumed only
            // once, whether here or in onActivityCreated.
            Bundle bundle = pendingArguments;
            pendingArguments = null;
            applyArguments(bundle);
            updateWidgetContent();
        }
    }

    /**
     * The empty loop body is intended, because parseNext appends to parser.output as it goes, and
     * the finished HTML is read only after the last step.
     */
    public final String textToHtml(String text) {
        ResponseMessageParser parser = new ResponseMessageParser(text);
        for (parser.reset(); parser.parseNext(); ) {
            // the parser collects the HTML output while stepping through the text
        }
        return parser.output.toString();
    }

    /**
     * Needs an attached listener. The result is true only outside OFFICE mode and only when the
     * handler holds a RESPONSE_MESSAGE.
     */
    public final boolean canShowResponse() {
        // the office mode uses the "sto" templates
        return appSession.getAppMode() != AppConfig.AppMode.OFFICE && listener.getScanner().getMessageKind() == MessageHandler.MessageKind.RESPONSE_MESSAGE;
    }
    public void goBack() {
        getActivity().onBackPressed();
    }
    /**
     * Acts only when the handler reports an error. Any earlier response timer is cancelled first,
     * so at most one runs. When delay is 0 or less, a default is derived from the settings below.
     */
    public final void startResponseTimer(long delay) {
        if (listener.getScanner().isError()) {
            if (responseTimer != null) {
                responseTimer.cancel();
            }
            if (delay <= 0) {
                DataRecord data = listener.getScanner().getState();
                String response = data == null ? null : data.getResponse();
                if (TextUtils.isEmpty(response)) {
                    // With no response, the history setting is given in seconds and is converted
                    // here, so 30 becomes 30000 ms.
                    delay = 1000 * appSession.getHistoryResponseNotAfterS();
                } else {
                    // With a response, the display time from the preferences is never shorter than
                    // the close delay, while 0 turns the timer off. For example, 3 s against a
                    // close delay of 5000 ms gives max(3000, 5000) = 5000.
                    int timeout = appSession.preferences.getIntegerOrResource(BluescannerPreferences.SHOW_RESPONSE_FOR_S_KEY,
                            R.integer.bluescanner_preferences_SHOW_RESPONSE_FOR_S) * 1000;
                    delay = timeout == 0 ? 0 : Math.max(timeout, appSession.getCloseDelayMs());
                }
            }

            // When no positive delay is left, the field is set to null, so onPause and later calls
            // find no timer to cancel.
            responseTimer = delay > 0 ? new RetryTimer(this, delay, delay) : null;
            if (responseTimer != null) {
                responseTimer.start();
            }
        }
    }

    /**
     * Only cancels the timer. The reference is kept and is replaced the next time onResume builds
     * a timer.
     */
    public final void cancelAutoClose() {
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
        }
    }

    /**
     * Rebuilds the page for the current message kind. Then it refills the time fields, refreshes
     * the buttons and raises the WebView and close button. It does nothing before
     * onActivityCreated has found the WebView.
     */
    public final void updateWidgetContent() {
        if (webView != null) {
            String template = null;
            MessageHandler handler = listener.getScanner();
            switch (handler.getMessageKind()) {
                case CONNECTION_STATUS:
                    // OFFICE mode uses the sto template, whose items can carry LinkType buttons.
                    // Other modes use the wbs template, which has only a title and text.
                    if (appSession.getAppMode() == AppConfig.AppMode.OFFICE) {
                            String title = null;
                            List<String> items = new ArrayList<>();
                            // The items depend on the scan state. An add-in error offers connect
                            // and video links, a server error shows the connection details, and
                            // every other state falls through to the ready text.
                            switch (handler.getStatus().getState()) {
                                case ADDIN_ERROR:
                                    title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_no_addin);
                                    items.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_message_no_addin));
                                    items.add(LinkType.CONNECT.toHtml(getActivity()));
                                    items.add(LinkType.VIDEO.toHtml(getActivity()));
                                    break;
                                case SERVER_ERROR:
                                    title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_no_connection);
                                    // Passing true asks for the full device details. An empty
                                    // result is left out, so there are no blank <br><br> gaps in
                                    // the page.
                                    String info = buildDeviceDetails(handler, true);
                                    items.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_sto_message_no_connection));
                                    if (!TextUtils.isEmpty(info)) {
                                        items.add(info);
                                    }
                                    // The second line and the news link are added only when the
                                    // status also reports itself ready.
                                    if (handler.getStatus().isReady()) {
                                        items.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_sto_message_no_connection_line2));
                                        items.add(LinkType.NEWS.toHtml(getActivity()));
                                    }
                                    break;
                                default:
                                    title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_ready);
                                    items.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_message_ready));
                                    items.add(LinkType.VIDEO.toHtml(getActivity()));
                                    break;
                            }
                            template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_sto_default,
                                    title, TextUtils.join("<br><br>", items));
                    } else {
                        String title = null;
                        String info = null;
                        switch (handler.getStatus().getState()) {
                            case SERVER_ERROR:
                                title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_no_connection);
                                String details = buildDeviceDetails(handler, true);
                                List<String> parts = new ArrayList<>();
                                parts.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_message_no_connection));
                                if (!TextUtils.isEmpty(details)) {
                                    parts.add(details);
                                }
                                info = TextUtils.join("<br><br>", parts);
                                break;
                            default:
                                title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_ready);
                                info = getString(R.string.fragment_scan_view__message_wvDeviceMessage_message_ready);
                                break;
                        }
                        template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_wbs_default, title, info);
                    }
                    break;
                case ERROR_MESSAGE:
                    String title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_error);
                    String message = handler.getMessage();
                    // The message is HTML-encoded because it is placed as text into the template.
                    String info = message == null ? null : TextUtils.htmlEncode(message);
                    if (appSession.getAppMode() == AppConfig.AppMode.OFFICE) {
                        template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_sto_default, title, info);
                    } else {
                        template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_wbs_default, title, info);
                    }
                    break;
                case RESPONSE_MESSAGE:
                    String response = null;
                    DataRecord data = handler.getState();
                    if (data != null) {
                        response = data.getResponse();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        // With custom display on, the parsed response becomes the whole page.
                        // Otherwise it is wrapped in the wbs template under the response title.
                        if (appSession.preferences.getBooleanOrResource(BluescannerPreferences.RESPONSE_CUSTOM_DISPLAY_KEY,
                                R.bool.bluescanner_preferences_RESPONSE_CUSTOM_DISPLAY)) {
                            template = textToHtml(response);
                        } else {
                            template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_wbs_default,
                                    getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_response), textToHtml(response));
                        }
                    } else if (handler.isError()) {
                        // title and info here are the locals declared in the ERROR_MESSAGE case,
                        // because all cases of a switch share one scope. They are assigned before
                        // use.
                        title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_waiting);
                        info = "";
                        if (handler.getStatus().getState() == ScanStatus.ScanState.SERVER_ERROR) {
                            String fullInfo = buildDeviceDetails(handler, true);
                            List<String> parts = new ArrayList<>();
                            parts.add(getString(R.string.fragment_scan_view__message_wvDeviceMessage_wbs_message_no_connection));
                            if (!TextUtils.isEmpty(fullInfo)) {
                                parts.add(fullInfo);
                            }
                            info = TextUtils.join("<br><br>", parts);
                        }
                        template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_wbs_default, title, info);
                    } else {
                        title = getString(R.string.fragment_scan_view__message_wvDeviceMessage_title_no_response);
                        info = "";
                        template = getString(R.string.fragment_scan_view__message_wvDeviceMessage_htmlTemplate_wbs_default, title, info);
                    }
                    break;
            }
            if (template != null) {
                // An empty base URL and no history URL are passed, so the page holds only the
                // inline template.
                webView.loadDataWithBaseURL("", template, "text/html", "UTF-8", "");
                logger.warn("+++++++++++++++ updateWidgetContent: %s", template);
            }

            // Each time field falls back to the no-value text when its timestamp is 0 or less. The
            // difference fields do the same when the order of the times is not increasing.
            DataRecord data = listener.getScanner().getState();
            if (data != null) {
                scanTimeView.setText(formatTimestamp(getString(R.string.fragment_scan_view__message_tvScanTime_text), data.getScanTime()));
                sendTimeView.setText(formatTimestamp(getString(R.string.fragment_scan_view__message_tvSendTime_text), data.getSentTime()));
                receiveTimeView.setText(formatTimestamp(getString(R.string.fragment_scan_view__message_tvReceiveTime_text), data.getReceivedTime()));
                diffScanSendView.setText(formatElapsed(getString(R.string.fragment_scan_view__message_tvDiff_Scan_Send_text), data.getScanTime(), data.getSentTime()));
                diffSendReceiveView.setText(formatElapsed(getString(R.string.fragment_scan_view__message_tvDiff_Send_Receive_text), data.getSentTime(), data.getReceivedTime()));
            }

            updateButtons();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float translationZ = 100f;
                webView.setTranslationZ(translationZ);
                closeButton.setTranslationZ(translationZ);
            }
        }
    }

    /**
     * Refreshes the buttons and details panel from the handler flags. It can run before
     * updateWidgetContent, from onClick and onResume, and it returns early once onDetach has
     * cleared the listener.
     */
    public final void updateButtons() {
        if (listener == null) {
            logger.fine("ChooseActionFragment: Listener not initialized!");
            return;
        };
        MessageHandler handler = listener.getScanner();
        boolean canShowResponse = canShowResponse();
        // The details panel is shown only when a response can be shown and the handler is busy.
        // The info button flips this through setBusy in onClick.
        boolean showDetails = canShowResponse && handler.isBusy();
        boolean connected = handler.isConnected();
        infoButton.setEnabled(canShowResponse);
        detailsLayout.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        // The close button follows the connected flag. applyArguments clears this flag when
        // auto-close is requested, and onResume sets it again when there is no close delay.
        closeButton.setEnabled(connected);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments are applied before any view is read, because canShowResponse below depends
        // on the message kind they set.
        Bundle bundle = pendingArguments;
        pendingArguments = null;
        applyArguments(bundle);

        Activity activity = getActivity();
        // The views are looked up in the activity and not in the inflated fragment view, so the
        // layout must already be attached to the activity at this point.
        webView = (WebView) activity.findViewById(R.id.fragment_scan_view__message_wvDeviceMessage);
        webView.setOnTouchListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewUrlClient(this));

        closeButton = (Button) activity.findViewById(R.id.fragment_scan_view__message_btClose);
        closeButton.setOnClickListener(this);
        infoButton = (Button) activity.findViewById(R.id.fragment_scan_view__message_btInfo);
        // When no response can be shown, the info button is hidden and gets no click listener.
        if (canShowResponse()) {
            infoButton.setOnClickListener(this);
        } else {
            infoButton.setVisibility(View.GONE);
        }

        detailsLayout = activity.findViewById(R.id.fragment_scan_view__message_layoutDetails);
        scanTimeView = (TextView) activity.findViewById(R.id.fragment_scan_view__message_tvScanTime);
        sendTimeView = (TextView) activity.findViewById(R.id.fragment_scan_view__message_tvSendTime);
        diffScanSendView = (TextView) activity.findViewById(R.id.fragment_scan_view__message_tvDiff_Scan_Send);
        receiveTimeView = (TextView) activity.findViewById(R.id.fragment_scan_view__message_tvReceiveTime);
        diffSendReceiveView = (TextView) activity.findViewById(R.id.fragment_scan_view__message_tvDiff_Send_Receive);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float translationZ = 100f;
            webView.setTranslationZ(translationZ);
            closeButton.setTranslationZ(translationZ);
        }
        updateWidgetContent();
    }

    /**
     * Both overloads lead to attachListener. The platform Fragment may call both on newer API
     * levels, which only assigns the same listener twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            goBack();
        } else if (v == infoButton) {
            MessageHandler handler = listener.getScanner();
            // The info button toggles the busy flag, and updateButtons turns that flag into
            // showing or hiding the details panel.
            handler.setBusy(!handler.isBusy());
        }
        updateButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // appSession is set before super.onCreate, so it is ready for every later lifecycle method
        // that reads it.
        appSession = AppConfig.getInstance();
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_view__message, container, false);

        // The top padding is raised to at least the scan margin, and then the margin is removed
        // again when the host is not a ScanViewActivity. For example, with padding 8 and a margin
        // of 24, the padding becomes 24, or 0 for another host. This relies on onAttach having set
        // listener already.
        int scanMarginTop = getResources().getDimensionPixelSize(R.dimen.activity_scan_margin_top);
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        paddingTop = paddingTop < scanMarginTop ? scanMarginTop : paddingTop;
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        if (!(listener instanceof ScanViewActivity)) {
            paddingTop -= scanMarginTop;
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes the null-guarded methods, startResponseDisplay and
        // updateButtons, do nothing after the fragment leaves its activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers are stopped while the fragment is paused. onResume recreates them.
        if (responseTimer != null) {
            responseTimer.cancel();
        }
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing 0 lets startResponseTimer pick its default delay from the settings.
        startResponseTimer(0);
        if (listener.getScanner().isError()) {
            cancelAutoClose();
            long timeout = appSession.getCloseDelayMs();
            // The close delay also sets the auto-close countdown. When it is 0 or less, no timer
            // is made, and the handler is marked connected at once so the close button becomes
            // usable.
            autoCloseTimer = timeout > 0 ? new AutoSaveTimer(this, timeout, timeout) : null;
            if (autoCloseTimer == null) { // no timer => notify Listener
                listener.getScanner().setConnected(true);
            }
            if (autoCloseTimer != null) {
                autoCloseTimer.start();
            }
        }
        updateButtons();
    }

    /**
     * Returns false for every action, so the WebView still handles scrolling and link taps itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
        return false;
    }

    /**
     * The listener is set in onAttach and cleared in onDetach. appSession is set in onCreate.
     */
    public Listener listener = null;
    public AppConfig appSession = null;

    public CountDownTimer responseTimer = null;
    public CountDownTimer autoCloseTimer = null;
    /**
     * Holds a copy of the incoming bundle until a listener exists to apply it, either in
     * startResponseDisplay or in onActivityCreated.
     */
    public Bundle pendingArguments = null;

    /**
     * Needs an attached listener. A null bundle leaves the handler unchanged, and the handler is
     * returned in both cases.
     */
    public final MessageHandler applyArguments(Bundle bundle) {
        MessageHandler handler =  listener.getScanner();
        if (bundle != null) {
            handler.setMessageKind((MessageHandler.MessageKind) bundle.getSerializable(argType));
            String message = bundle.getString(argError, null);
            handler.setMessage(message);
            boolean autoClose = bundle.getBoolean(argAutoClose, false);
            // The auto-close flag sets the error flag and clears connected, so the close button
            // stays disabled until updateButtons sees the handler connected.
            handler.setError(autoClose);
            handler.setConnected(! autoClose);
        }
        return handler;
    }

    public void setPendingArguments(Bundle bundle) {
        // The bundle is copied and then applied at once if a listener is attached. Otherwise it
        // waits for onActivityCreated.
        pendingArguments = new Bundle(bundle);
        startResponseDisplay();
    }

    /**
     * Joins the status display text and the HTML-encoded error with <br>, leaving out whichever is
     * empty. The error is wrapped in a code tag. When both are empty, the result is an empty
     * string.
     */
    public final String buildDeviceDetails(MessageHandler handler, boolean details) {
        Context context = getActivity();
        String message = handler.getStatus().getDisplayText(context, true, details);
        String error = handler.getStatus().getErrorMessage();
        List<String> parts = new ArrayList<>();
        if (!AppUtils.isEmptyString(message)) {
            parts.add(message);
        }
        if (!AppUtils.isEmptyString(error)) {
            parts.add("<code>" + TextUtils.htmlEncode(error) + "</code>");
        }
        return TextUtils.join("<br>", parts);
    }

    /**
     * Splits the gap between the two times into hours, minutes, seconds and milliseconds and
     * leaves out the leading units that are zero. For example, 3723456 ms gives "1h 02min 03sec
     * 456ms", and 456 ms gives "456ms". A start of 0 or less, or an end not after the start, gives
     * the no-value text.
     */
    public final String formatElapsed(String label, long start, long end) {
        String result = null;
        long millis = end - start;
        if (start > 0 && millis > 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(millis);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
            millis = TimeUnit.MILLISECONDS.toMillis(millis) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis));
            if (hours > 0) {
                result = String.format(label + ": %dh %02dmin %02dsec %03dms", hours, minutes, seconds, millis);
            } else if (minutes > 0) {
                result = String.format(label + ": %02dmin %02dsec %03dms", minutes, seconds, millis);
            } else if (seconds > 0) {
                result = String.format(label + ": %02dsec %03dms", seconds, millis);
            } else if (millis > 0) {
                result = String.format(label + ": %03dms", millis);
            }
        }
        return result == null ? label + ": " + getString(R.string.fragment_scan_view__message_details_no_value_text) : result;
    }

    public final String formatTimestamp(String label, long millis) {
        // The epoch milliseconds are formatted as clock time in the default time zone,
        // HH:MM:SS.mmm, while 0 or less gives the no-value text.
        return millis > 0 ? String.format(label + ": %1$tH:%1$tM:%1$tS.%1$tL", millis) : label + ": " + getString(R.string.fragment_scan_view__message_details_no_value_text);
    }

    /**
     * Throws a RuntimeException when the context does not implement Listener, which stops the
     * attach.
     */
    public final void attachListener(Context activity) {
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        } else {
            throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener", activity.toString()));
        }
        logger.trace("onAttach: listener attached %s", listener);
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    public boolean isMessageView() {
        return true;
    }
}
