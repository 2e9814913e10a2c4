package com.milerio.android.bluescanner.historyservice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.action.processor.ActionProcessor;
import app.action.processor.ActionProcessorBase;
import app.action.processor.DataStateMachine;
import app.action.processor.HistoryState;
import app.action.tasks.Action;
import c.d.a.f.editor.StdIOServiceManager;
import app.common.AppUtils;
import app.log.Logger;

import com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver;

/**
 * HistoryStdIOBroadcastReceiver is a specialized implementation of
 * {@link StdIOBroadcastReceiver} that receives the callbacks of the
 * {@link StdIOServiceManager StdIO} service and forwards them to the history processor.
 */
public class HistoryStdIOBroadcastReceiver extends StdIOBroadcastReceiver {
	/**
	 * Shares the history state's logger so receiver messages appear alongside the history
	 * processing log.
	 */
	public static final Logger LOG = HistoryState.log;
    
    public Context context;
    public Callback callback;
    public boolean registered;

    /**
     * Starts with no callback and unregistered; callbacks arriving before setCallback are dropped
     * in onReceive.
     */
    public HistoryStdIOBroadcastReceiver(Context context){
        this.context = context;
        callback = null;
        registered = false;
    }

    @Override
    public void onStdInput() {
        // Listens for every StdIO callback type, using the qualified enum name as the action
        // string, which onReceive parses back.
        IntentFilter filter = new IntentFilter();
        for (StdIOServiceManager.CallbackType callback : StdIOServiceManager.CallbackType.values()) {
            filter.addAction(AppUtils.getQualifiedEnumName(callback));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this,filter);
        }
        // Tracks registration so onStdClose only unregisters what was registered here.
        registered = true;
    }

    @Override
    public void onStdClose() {
        // unregister the receiver in all situations.
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // flag avoids that in the normal case.
            if(registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        } catch(IllegalArgumentException e) {
            // nothing to do here - we have to unregister the receiver in all situations and can't therefore check before if the receiver is currently registered or not
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StdIOServiceManager.CallbackType callbackType = null;
        String actionAsString = intent.getAction();
        // Actions not naming a CallbackType are logged and ignored instead of failing the parse.
        if (AppUtils.isValidEnumParam(StdIOServiceManager.CallbackType.class,actionAsString)) {
            callbackType = AppUtils.parseEnumParam(StdIOServiceManager.CallbackType.class, actionAsString);
        } else {
            LOG.fine("Internal Error: Invalid Callback Type: %s", actionAsString);
        }

        // Both a known callback type and a target are required; otherwise the broadcast is
        // discarded.
        if (callbackType != null && callback != null) {
            Bundle data = intent.getExtras();
            handleCallbackFromEditorService(callbackType, data);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Marker interface of the object the received callbacks are forwarded to.
     */
    public interface Callback {
    }

    /**
     * Here we have to handle all callbacks we get from the StdIO service.
     *
     * @param callbackType the received callback
     * @param data the extras of the received intent
     */
    private void handleCallbackFromEditorService(StdIOServiceManager.CallbackType callbackType, Bundle data) {
        // The callback must be an ActionProcessor; any other Callback implementation fails here
        // with ClassCastException.
        final ActionProcessor processor = (ActionProcessor) callback;
        
        final HistoryState historyState = processor.history;
        
        final StdIOServiceManager dataStore = historyState.getHost();
        final DataStateMachine dataState = historyState.getDataState();

        // handle the messages
        switch (callbackType) {
        // On connect, the callback is reported first, then sending of pending data begins.
        case CALLBACK_DEVICE_CONNECTED:
            processor.sendCallback(callbackType, data);
            processor.sendData();
            break;

        case CALLBACK_DEVICE_CONNECTION_LOST:
        case CALLBACK_DEVICE_CONNECTION_FAILED:
        case CALLBACK_DEVICE_ERROR:
            processor.sendCallback(callbackType, data);
            break;

        case CALLBACK_DATA_SEND_SUCCESS:
            // The scan screen is told of the write (sound, status, rating count).
            processor.sendCallback(callbackType, data);
            // The device reports every completed write, in client and in server mode. It
            // completes a send only while the state machine waits for it; stray callbacks are
            // ignored.
            if (dataState.getState() == DataStateMachine.DataStep.WAIT_FOR_CALLBACK) {
                processor.updateSentData(data);
            }
            break;

        case CALLBACK_DATA_ENQUEUED:
            processor.sendCallback(callbackType, data);
            // Enqueued data counts as handed off, so the sent state is updated without result
            // extras.
            processor.updateSentData((Bundle) null);
            break;

        case CALLBACK_RESPONSE_AVAILABLE:
        	processor.createAction(Action.ActionType.PROCESS_PEER_RESPONSE, null);
            break;

        case CALLBACK_DEVICE_STATE_CHANGED:
            processor.sendCallback(callbackType, data);

            // In server mode the send completes on peer connect, not on DATA_SENT.
            if (dataStore.isServerMode() && dataState.getState() == DataStateMachine.DataStep.WAIT_FOR_CALLBACK) {
                processor.updateSentData(data);
            }
            break;

        case CALLBACK_IO_STATE_CHANGED:
            processor.notifyHistoryChanged();
            break;

        case CALLBACK_HISTORY_REMOVED:
        	processor.notifyHistoryChanged();
            break;
            
        default:
        	ActionProcessorBase.LOG.trace("Unhandled StdIO Callback: %s", callbackType);
            break;
        }
    }

}
