/*
 * Relays listener callbacks across threads by turning each call into an Android Message and
 * replaying it on the thread of this handler's looper. Each message carries the event type as the
 * enum ordinal in what, the handle in arg1, a count or attempt number in arg2, and any object
 * argument in obj. handleMessage decodes those fields and calls the wrapped listener with the same
 * arguments. Calling detach clears the listener, so messages already queued are then dropped when
 * they are handled instead of reaching it.
 */
package app.stdio.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.LogManager;
import app.log.Logger;
import app.stdio.platform.ResultStatus;
import device.connection.ConnectionState;

public class CallbackHandler extends Handler implements Callbacks.Listener {

    private static final Logger LOG = LogManager.getLogger("StdIO");

    /**
     * Target of the replayed callbacks; package-visible. Null once detach runs, and from then on
     * handleMessage ignores every message.
     */
    Callbacks.Listener listener;

    @Override
    public void onError(int nHandle, ResultStatus oStatus)                  {
        sendMessage(MessageType.ERROR, oStatus, nHandle, 0); }
    @Override
    public void onStateChanged(int nHandle, ConnectionState nState)         {
        sendMessage(MessageType.STATE_CHANGED, nState, nHandle, 0); }
    @Override
    public void onConnecting(int nHandle, int nTrialNb)                     {
        // The attempt number travels in arg2, and obj stays null.
        sendMessage(MessageType.CONNECTING, null, nHandle, nTrialNb); }
    @Override
    public void onConnected(int nHandle)                                    {
        sendMessage(MessageType.CONNECTED, null, nHandle, 0); }
    @Override
    public void onConnectionFailed(int nHandle, ResultStatus oStatus)       {
        sendMessage(MessageType.CONNECTION_FAILED, oStatus, nHandle, 0); }
    @Override
    public void onConnectionLost(int nHandle, ResultStatus oStatus)         {
        sendMessage(MessageType.CONNECTION_LOST, oStatus, nHandle, 0); }
    @Override
    public void onClientConnected(int nHandle, String clientInfo) {
        sendMessage(MessageType.CLIENT_CONNECTED, new Payload(clientInfo), nHandle, 0); }
    @Override
    public void onClientDisconnected(int nHandle, String clientInfo)        {
        sendMessage(MessageType.CLIENT_DISCONNECTED, new Payload(clientInfo), nHandle, 0); }
    @Override
    public void onDataReceived(int nHandle, int size)                       {
        // The byte count is carried in arg2, and handleMessage reads it back from there.
        sendMessage(MessageType.DATA_RECEIVED, null, nHandle, size); }
    @Override
    public void onDataSent(int nHandle, int size)                           {
        sendMessage(MessageType.DATA_SENT, null, nHandle, size); }
    @Override
    public void onServiceConnected()                    {
        // Service-level events have no handle, so both int slots are sent as 0.
        sendMessage(MessageType.SERVICE_CONNECTED, null, 0, 0); }
    @Override
    public void onServiceDisconnected()                 { sendMessage(MessageType.SERVICE_DISCONNECTED, null, 0, 0); }

    /**
     * This does not remove queued messages; handleMessage rechecks the listener, so they do
     * nothing when they are handled.
     */
    public void detach() { this.listener = null; }

    /**
     * obtainMessage takes a pooled Message already targeted at this handler, so sendToTarget
     * enqueues it on this handler's looper rather than running the callback on the caller's
     * thread.
     */
    private void sendMessage(MessageType type, Object payload, int arg1, int arg2) {
        LOG.warn("sendMessage("+type+")");
        final Message message = obtainMessage(type.ordinal());
        message.obj = payload;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.sendToTarget();
    }

    /**
     * The ordinal is the message code: sendMessage writes it and handleMessage turns it back with
     * values()[what], so the message codes follow the declaration order.
     */
    private enum MessageType {
        SERVICE_CONNECTED, SERVICE_DISCONNECTED,
        ERROR, STATE_CHANGED, CONNECTING, CONNECTED, CONNECTION_FAILED, CONNECTION_LOST,
        CLIENT_CONNECTED, CLIENT_DISCONNECTED, DATA_RECEIVED, DATA_SENT,
    }

    /**
     * Boxes the client info string so it can ride in Message.obj; getText is the only way
     * handleMessage reads it back.
     */
    private static class Payload {
        private String text;
        public Payload(String clientInfo) {
            text = clientInfo;
        }

        public static String getText(Payload payload) {
            return payload.text;
        }

    }

    /**
     * Without an explicit looper, the Android Handler binds to the looper of the thread that
     * builds it, so that thread receives the callbacks.
     */
    public CallbackHandler(Callbacks.Listener listener) {
        this.listener = listener;
    }

    /**
     * Passing a looper picks the thread on which the listener will be called.
     */
    public CallbackHandler(Looper looper, Callbacks.Listener listener) {
        super(looper);
        this.listener = listener;
    }

    /**
     * Dispatches a queued message to the listener, if one is set.*/
    @Override
    public void handleMessage(final Message message) {
        // Checked per message, so a detach between sending and handling suppresses the callback.
        if(listener!=null) {
        switch(MessageType.values()[message.what]) {

            case SERVICE_CONNECTED:
                listener.onServiceConnected();
            break;
            case SERVICE_DISCONNECTED:
                listener.onServiceDisconnected();
                break;
            case ERROR:
                listener.onError(message.arg1, (ResultStatus) message.obj);
            break;
            case STATE_CHANGED:
                listener.onStateChanged(message.arg1, (ConnectionState) message.obj);
            break;
            case CONNECTING:
                listener.onConnecting(message.arg1, message.arg2);
            break;
            case CONNECTED:
                listener.onConnected(message.arg1);
            break;
            case CONNECTION_FAILED:
                listener.onConnectionFailed(message.arg1, (ResultStatus) message.obj);
            break;
            case CONNECTION_LOST:
                listener.onConnectionLost(message.arg1, (ResultStatus) message.obj);
            break;
            case CLIENT_CONNECTED:
                // Unwraps the string that onClientConnected boxed before queuing.
                final Payload payload1 = (Payload) message.obj;
                listener.onClientConnected(message.arg1, Payload.getText(payload1));
            break;
            case CLIENT_DISCONNECTED:
                final Payload payload2 = (Payload) message.obj;
                listener.onClientDisconnected(message.arg1, Payload.getText(payload2));
            break;
            case DATA_RECEIVED:
                listener.onDataReceived(message.arg1, message.arg2);
            break;
            case DATA_SENT:
                listener.onDataSent(message.arg1, message.arg2);
            break;
        }
        }
    }
}
