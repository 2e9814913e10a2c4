/*
 * Turns broadcasts whose action is the qualified name of an IabEvent into listener calls: ERROR
 * goes to onError with its message extra, and every other event goes to onIabEvent. register
 * builds the filter from all enum constants and unregister undoes it, guarded by a flag so that
 * extra calls do nothing.
 */
package com.milerio.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.common.AppUtils;

/**
 * Receives the billing events that BillingEnvironment and BillingController broadcast (the action
 * is the qualified event name) and hands them to a listener.
 */
public class TIabBroadcastReceiver extends BroadcastReceiver {

    /**
     * The billing events. ScanService revalidates the license on ordinals 0 to 5 and 7, so the
     * events that change the license state come first.
     */
    public enum IabEvent {
        OWNED_ITEMS_LOADED,
        PURCHASES_UPDATED,
        PURCHASE_CONSUMED,
        PURCHASE_ACKNOWLEDGED,
        MOAS_LICENSE_READ,
        MOAS_ACTIVATION_CODE_READ,
        ERROR,
        DETAILS_LOADED
    }

    /** The error message of an ERROR event. */
    public static final String EXTRA_MESSAGE = AppUtils.getQualifiedName(TIabBroadcastReceiver.class, "EXTRA_MESSAGE");

    public interface IabEventListener {
        void onIabEvent(IabEvent event);

        void onError(String message);
    }

    public final Context context;
    public final IabEventListener listener;
    /**
     * True between register and unregister, so unregister never unregisters a receiver that was
     * not registered.
     */
    public boolean registered;

    public TIabBroadcastReceiver(Context context, IabEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        // Every constant is listened for, so a new event needs no change here.
        for (IabEvent event : IabEvent.values()) {
            filter.addAction(AppUtils.getQualifiedEnumName(event));
        }
        // From API level 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
        // delivery to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared as a string with every constant; an action that matches none is
        // ignored.
        for (IabEvent event : IabEvent.values()) {
            if (AppUtils.getQualifiedEnumName(event).equals(intent.getAction())) {
                if (event == IabEvent.ERROR) {
                    // A missing message extra reaches onError as null.
                    listener.onError(intent.getStringExtra(EXTRA_MESSAGE));
                } else {
                    listener.onIabEvent(event);
                }
                return;
            }
        }
    }
}
