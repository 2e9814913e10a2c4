/*
 * Dialog fragment that makes the user wait before continuing: a progress bar fills over the
 * state's total milliseconds while a message, chosen from app mode and market type, may carry
 * tappable links. The hosting activity supplies the shared ValneMexState and receives button and
 * link clicks through ValneMexListener, which is attached in onAttach and cleared in onDetach.
 * onCreateDialog builds the views and dialog, onShow starts a one-time CountDownTimer, and each
 * tick advances state.progress and calls refreshView, which enables the positive button once
 * progress reaches total.
 */
package app.valnemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.AppInfo;
import app.config.AppConfig;
import app.core.main.config.AppUtils;
import app.connections.license.MarketType;
import app.log.Logger;

import com.milerio.android.bluescanner.valnemex.ValneMexActivity;
import com.milerio.android.bluescanner.full.R;

/**
 * Shows a message and a progress bar that fills over state.total milliseconds. The positive button
 * stays disabled until progress reaches total. The hosting activity must implement
 * ValneMexListener.
 */
public class ValneMexDialog extends DialogFragment
    implements DialogInterface.OnShowListener
{
    /**
     * Interface to be implemented by the activity the dialog is attached to.
     */
    public interface ValneMexListener
    {
        ValneMexState getState();

        void onDialogClick(DialogFragment dialog, DialogInterface dlg, int which);

        void onDialogCancel(DialogFragment dialog, DialogInterface dlg);
    }

    public static final Logger log = ValneMexActivity.log ;

    // Listener
    public ValneMexListener listener = null ;

    // Views
    public TextView    messageView ;
    public ProgressBar progressBar ;

    // The dialog being displayed.
    public AlertDialog dialog ;

    // A timer that advances the progress.
    public CountDownTimer timer = null ;

    /**
     * Attaches the listener.
     * @param ctx the context, which must implement {@link ValneMexListener}.
     */
    public final void attachListener(Context ctx)
    {
        log.warn("**** initListener, this=%s", this);

        // Throws instead of continuing, since onCreateDialog and onCancel use the listener without
        // a null check.
        if(!(ctx instanceof ValneMexListener))
        {
            throw new RuntimeException(String.format(
                "Internal Error: %s must implement DialogListener",
                ctx.toString()
                ));
        }

        this.listener =  (ValneMexListener) ctx ;

        log.error("onAttach: listener attached %s", listener);
    }

    /**
     * Refreshes the view
     */
    public final void refreshView()
    {
        // Does nothing until a listener is attached; after onDetach clears it, timer callbacks
        // that reach here leave the views unchanged.
        if(this.listener!=null)
        {
            ValneMexState state = this.listener.getState();

            AppConfig.AppMode app_mode = this.listener.getState().getModel().getAppMode();
            MarketType bmt = AppUtils.resolveMarketType(getActivity(), app_mode);

            CharSequence text;

            boolean full_version_available = true;

            // Application mode and market type are distinguished by their ordinals
            switch(app_mode.ordinal())
            {
                // Mode ordinal 0 picks the message by market type (1 plain text, 2 the in-app link
                // message, 3 two links); mode ordinal 1 always gets the in-app link message, and
                // any other mode gets an error text.
                case 0:
                {
                    switch(bmt.ordinal())
                    {
                        case 1:
                        {
                            text = this.getString(R.string.dialog_demo_jammer_tvMessage_google_text);
                            break;
                        }
                        case 2:
                        {
                            text = buildLinkMessage();
                            break;
                        }
                        // Joins five string parts and makes parts 2 and 4 tappable, one opening
                        // the homepage and one switching to wireless mode.
                        case 3:
                        {
                            String LINK_PART1 = getString(R.string.bluescanner_preferences_demo_moas_part2);
                            String LINK_PART2 = getString(R.string.bluescanner_preferences_demo_moas_part4);

                            String MOAS = new StringBuilder()
                                    .append(getString(R.string.bluescanner_preferences_demo_moas_part1))
                                    .append(LINK_PART1)
                                    .append(getString(R.string.bluescanner_preferences_demo_moas_part3))
                                    .append(LINK_PART2)
                                    .append(getString(R.string.bluescanner_preferences_demo_moas_part5))
                                    .toString()
                                    ;

                            SpannableString link_text = new SpannableString(MOAS);
                            HomepageLinkSpan homepage_link = new HomepageLinkSpan(this);
                            // Each span covers the first occurrence of its link part in the joined
                            // text; if the part is absent indexOf returns -1 and setSpan rejects
                            // the range, and if it also occurs earlier the span lands on that
                            // earlier copy.
                            link_text.setSpan(homepage_link, MOAS.indexOf(LINK_PART1), MOAS.indexOf(LINK_PART1) + LINK_PART1.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            WirelessLinkSpan wireless_link = new WirelessLinkSpan(this);
                            link_text.setSpan(wireless_link, MOAS.indexOf(LINK_PART2), MOAS.indexOf(LINK_PART2) + LINK_PART2.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            text = link_text;
                            break;
                        }
                        default:
                        {
                            text = "Internal Error: Invalid message type!";
                        }
                    }
                    break;
                }
                case 1:
                {
                    text = buildLinkMessage();
                    break ;
                }
                default:
                {
                    text = "Internal Error: Invalid application mode!";
                }
            }

            this.messageView.setText(text);
            // The bar's maximum is state.total, set in onCreateDialog, so progress is in the same
            // milliseconds.
            this.progressBar.setProgress(state.progress);

            // On the call from onCreateDialog the dialog is not yet built, so the button is
            // skipped there and set by the refresh in onShow.
            if(this.dialog!=null)
            {
                Button pos_button = this.dialog.getButton(Dialog.BUTTON_POSITIVE);
                // Example: with total 5000 the button stays disabled at progress 4900 and turns on
                // when the next 100 ms tick brings it to 5000.
                pos_button.setEnabled(state.progress >= state.total && full_version_available);
            }
        }
    }


    /*
     * Interface 'DialogFragment'
     */

    @Override
    public void onAttach(Context context)
    {
        // Both attach overloads set the listener, covering whichever one the framework invokes; if
        // both run, the same listener is simply assigned again.
        attachListener(context);
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        attachListener(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Forwards the cancel; with setCancelable(false) below, this runs only for an explicit
        // cancel.
        this.listener.onDialogCancel(this, dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_demo_jammer, null);

        // Requires the listener already attached, which onAttach ensures before the dialog is
        // created.
        ValneMexState state = this.listener.getState();

        this.messageView = (TextView) layout.findViewById(R.id.dialog_demo_jammer_tvMessage);
        // LinkMovementMethod lets the ClickableSpans in the message receive taps; the fully
        // transparent highlight keeps tapped links from being tinted.
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        this.messageView.setHighlightColor(0x00000000);

        this.progressBar = (ProgressBar) layout.findViewById(R.id.dialog_demo_jammer_progress);
        this.progressBar.setMax(state.total);
        // The bar starts empty even for restored state; the following refreshView sets it to the
        // current progress.
        this.progressBar.setProgress(0);

        refreshView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons forward to the listener with the framework's button id, so the activity
        // tells them apart by which.
        builder.setView(layout)
            .setTitle(AppInfo.getInstance().name)
            .setPositiveButton(R.string.dialog_demo_jammer_button_neutral_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    listener.onDialogClick(ValneMexDialog.this, dialog, id);
                }
            })
            .setNeutralButton(R.string.dialog_demo_jammer_button_positive_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    listener.onDialogClick(ValneMexDialog.this, dialog, id);
                }
            });
        // Back press and outside taps cannot dismiss the wait.
        this.setCancelable(false);

        this.dialog = builder.create();
        // onShow starts the timer, so the countdown begins only once the dialog is actually
        // visible.
        this.dialog.setOnShowListener(this);
        return this.dialog;
    }

    @Override
    public void onDetach()
    {
        log.warn("**** onDetach");

        super.onDetach();
        // Clearing the listener after super lets the timer callbacks and refreshView see null and
        // stop touching the views.
        this.listener = null ;
    }

    @Override
    public void onShow(DialogInterface dlg)
    {
        // The timer is created once per fragment; later onShow calls keep the running timer and
        // only refresh the view.
        if (this.listener!=null && this.timer==null)
        {
            // Start a timer that advances the progress for the remaining duration

            final ValneMexState state = this.listener.getState();

            final int TICK_INTERVAL = state.getTickInterval();

            // Counts only the time left after a restore; with total 10000 and startProgress 4000
            // it runs 6000 ms in 100 ms ticks.
            this.timer = new CountDownTimer(state.total - state.startProgress, TICK_INTERVAL)
            {
                @Override
                public void onTick(long millis_to_finish)
                {
                    if(listener!=null && dialog!=null)
                    {
                        ValneMexState state = listener.getState();
                        // Each tick adds the tick interval rather than using millis_to_finish, so
                        // late or skipped ticks leave progress short until onFinish sets it to
                        // total.
                        state.progress += state.getTickInterval();

                        refreshView();
                    }
                }

                @Override
                public void onFinish()
                {
                    if(listener!=null && dialog!=null)
                    {
                        ValneMexState state = listener.getState();
                        // Setting progress to exactly total makes the button's enabling test pass
                        // at the end.
                        state.progress = state.total;

                        refreshView();
                    }
                }
            };

            this.timer.start();
        }

        refreshView();
    }

    /**
     * Builds the message text with one tappable phrase, the link text inserted into the message
     * format.
     */
    public final CharSequence buildLinkMessage()
    {
        CharSequence text;

        ClickableSpan link_span = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    // -3 is DialogInterface.BUTTON_NEUTRAL, so tapping the link reaches the
                    // listener as if the neutral button were pressed.
                    listener.onDialogClick(ValneMexDialog.this, dialog, -3);
                }
            } ;

        String link_text = getString(R.string.dialog_demo_jammer_tvMessage_text_link);

        String message_text = getString(R.string.dialog_demo_jammer_tvMessage_iab_text, link_text) ;
        SpannableString message_link = new SpannableString(message_text);
        // The span covers the first occurrence of the inserted link text within the formatted
        // message.
        message_link.setSpan(link_span, message_text.indexOf(link_text), message_text.indexOf(link_text) + link_text.length(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text = message_link;

        return text;
    }
}
