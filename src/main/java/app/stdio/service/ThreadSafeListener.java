/*
 * Adapts connection-layer callbacks to a CallbackHandler. Before forwarding, it wraps each
 * DataSourceException in a new ResultStatus and turns each client info object into text with
 * toString. Every method synchronizes on this instance, so setHandler and onServiceDisconnected
 * cannot swap or clear the handler while a callback is forwarding. When no handler is set, each
 * event is dropped silently.
 */
package app.stdio.service;

import app.stdio.platform.ResultStatus;
import app.core.stdio.connection.ConnectionCallbacks;
import device.connection.ConnectionState;
import device.error.DataSourceException;

/**
 * Implements {@link ConnectionCallbacks.Listener} by forwarding every notification to a
 * {@link CallbackHandler}, if one is set.
 * <p>
 * All methods are <i>synchronized</i> on this instance.
 */
public class ThreadSafeListener implements ConnectionCallbacks.Listener {

    public ThreadSafeListener() { }


    /**
     * Not part of the listener interface; clearing the handler drops every later event until
     * setHandler runs again.
     */
    public synchronized void onServiceDisconnected() { handler = null; }


    @Override
    public synchronized void onConnectionLost(int handle, DataSourceException exc) {
        // A new ResultStatus is built per event and becomes the message obj that CallbackHandler
        // passes on.
        if(handler!=null) handler.onConnectionLost(handle, new ResultStatus(exc)); }

    @Override
    public synchronized void onError(int handle, DataSourceException exc) {
        if(handler!=null) handler.onError(handle, new ResultStatus(exc)); }

    @Override
    public synchronized void onConnectionFailed(int handle, DataSourceException exc) {
        if(handler!=null) handler.onConnectionFailed(handle, new ResultStatus(exc)); }

    /**
     * Because the swap takes the same lock, any in-flight callback finishes entirely with the old
     * handler before the new one is used.
     */
    public synchronized void setHandler(CallbackHandler handler) {
        this.handler = handler; }

    @Override
    public synchronized void onClientDisconnected(int handle, Object clientInfo) {
        // The info is reduced to text because the handler's payload only carries strings.
        if(handler!=null) handler.onClientDisconnected(handle, clientInfo.toString()); }

    @Override
    public synchronized void onDataSent(int handle, int byteCount) {
        if(handler !=null) handler.onDataSent(handle, byteCount); }

    @Override
    public synchronized void onStateChanged(int handle, ConnectionState state) {
        if(handler!=null) handler.onStateChanged(handle, state); }

    @Override
    public synchronized void onDataReceived(int handle, int byteCount) {
        if(handler!=null) handler.onDataReceived(handle, byteCount); }

    @Override
    public synchronized void onConnecting(int id, int trialNb) {
        if(handler!=null) handler.onConnecting(id, trialNb);  }

    @Override
    public synchronized void onConnected(int id) {
        if(handler!=null) handler.onConnected(id); }

    @Override
    public synchronized void onClientConnected(int handle, Object clientInfo) {
        if(handler!=null) handler.onClientConnected(handle, clientInfo.toString()); }

    /**
     * Guarded by this instance's monitor; null means there is no target for forwarded events.
     */
    private CallbackHandler handler = null;
}
