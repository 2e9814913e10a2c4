package app.stdio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import app.log.LogManager;
import app.log.Logger;
import app.stdio.platform.Response;
import app.stdio.platform.Response.ResponseType;
import com.milerio.stdio.android.service.StdIOLocalService;
import device.connection.ConnectionState;
import device.connection.DeviceSettings;
import device.error.ApiException.ApiStatus;
import device.error.DeviceNotConfiguredException;
import device.error.DeviceNotStartedException;
import device.error.DeviceNotStoppedException;
import device.error.InvalidHandleException;
import device.error.NoClientConnectedApiException;
import device.error.ServiceNotConnectedException;
import device.error.UnexpectedException;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Client of the local StdIO service. */
public class StdIOClient implements Callbacks {

    public StdIOClient(Looper looper, Callbacks.Listener listener) {

        // The handler is only replaced when none exists or the listener differs; handler is an
        // instance field, so here it is always null and a new one is built.
        if (handler==null || handler.listener != listener) {

            // Without a looper, the handler binds to the calling thread's looper, so callbacks run
            // on the constructing thread.
            CallbackHandler newHandler = ( looper != null ) ? new CallbackHandler(looper, listener)
                                                            : new CallbackHandler(listener);

            // state and service are static, so an earlier instance may already be connected; the
            // new handler must be registered directly because onServiceConnected will not fire
            // again.
            if (state == ServiceState.CONNECTED)
                service.addListener(newHandler);

            // Detaching the old handler drops messages it already queued instead of delivering
            // them to a stale listener.
            if (handler != null) {
                handler.detach();
            }

            handler = newHandler;
        }
    }

    /**
     * Only acts when DISCONNECTED; calls while CONNECTING or CONNECTED are ignored, so binding
     * happens at most once per disconnect.
     */
    public void connect(Context context) {

        if (state == ServiceState.DISCONNECTED) {
            // The application context is used for both bind and unbind so that the
            // ServiceConnection is matched to the same context.
            Intent intent = new Intent(context.getApplicationContext(), StdIOLocalService.class);
            context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // waiting for callback
            state = ServiceState.CONNECTING;
            LOG.warn("ServiceState.CONNECTING");
        }
    }

    /**
     * Disconnects from the StdIO Service. The method may be safely called multiple times.
     * */
    public void disconnect(Context context) {

        if (handler != null) {

            if (state == ServiceState.CONNECTED) {
                // Passing null replaces the registered listener on the service, so it stops
                // posting to this handler.
                service.addListener((CallbackHandler)null);						   // remove listener from service
            }
            handler.detach();  // Ensure no messages are handled anymore
            handler = null;
        }

        // Unbinding also runs while CONNECTING, which cancels a bind whose callback has not
        // arrived yet.
        if (state.ordinal() >= ServiceState.CONNECTING.ordinal() ) {

            context.getApplicationContext().unbindService(serviceConnection);
            state = ServiceState.DISCONNECTED;
            service = null;

            LOG.warn("ServiceState.DISCONNECTED");
        }
    }

    /**
     * Read a int result from a handle.
     * */
    public int readInt(int nHandle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {
        // Every operation below fails fast while the bind is pending or lost, because service is
        // null outside CONNECTED.
        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        Response result = service.getHandleResult(nHandle);
        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STARTED){
            throw new DeviceNotStartedException();
        }
        return result.getInt();
    }

    /**
     * Read data received on a handle.
     * */
    public byte[] readBytes(int nHandle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {
        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        // The false flag is the only difference from readData, which passes true.
        Response result = service.readBytes(nHandle, false);
        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STARTED){
            throw new DeviceNotStartedException();
        }
        return result.getBytes();
    }

    /**
     * Resets the internal buffers of a handle.
     * */
    public void prepare(int nHandle) throws DeviceNotConfiguredException, DeviceNotStoppedException, InvalidHandleException, ServiceNotConnectedException {

        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        Response result = service.flushHandle(nHandle);

        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_CONFIGURED){
            throw new DeviceNotConfiguredException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STOPPED){
            throw new DeviceNotStoppedException();
        }
    }

    /**
     * Stops a handle.
     * */
    public void stop(int nHandle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {

        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        Response result = service.closeHandle(nHandle);

        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STARTED){
            throw new DeviceNotStartedException();
        }
    }

    public ServiceState getState(){ return state; }

    /**
     * Opens a handle with given settings and returns the new handle.
     *
     * @param settings The settings specific to the communication interface on which to connect.
     * @return The new handle.
     */
    public int applySettings(final DeviceSettings settings) throws ServiceNotConnectedException, UnexpectedException {
        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }
        if(settings == null) throw new NullPointerException("No device settings!");

        // The settings are copied, so later changes by the caller do not reach the opened handle.
        Response result = service.openHandle(new DeviceSettings(settings));

        if(result.getError() == ApiStatus.UNEXPECTED) {
            throw new UnexpectedException();
        }
        // Only UNEXPECTED is turned into an exception; any other error status falls through to
        // getInt().
        return result.getInt();
    }

    /**
     * Returns the state of a device.
     * */
    public ConnectionState getDeviceState(int nHandle) throws InvalidHandleException, ServiceNotConnectedException {

        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }
        Response result = service.getHandleInfo(nHandle);

        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }
        final ResponseType type = result.type;
        if (type != ResponseType.DEVICESTATE) {
            // The format string has no conversion character after %, so String.format throws
            // instead of producing this message.
            throw new NoSuchElementException(String.format("result type is %", type));
        } else {
            ConnectionState[] connectionStates = ConnectionState.values();
            // result.value indexes ConnectionState by ordinal, so the service and this enum must
            // declare the constants in the same order.
            return connectionStates[result.value];
        }
    }

    /**
     * Replaces the settings of a handle.
     *
     * @param nHandle The handle to be changed.
     * @param settings The new settings to be applied to the handle.
     * @throws DeviceNotStoppedException The device is not stopped.
     * @throws InvalidHandleException The <code>nHandle</code> value is not managed by the StdIO Service.
     */
    public void setSettings(final int nHandle, final DeviceSettings settings) throws DeviceNotStoppedException, InvalidHandleException, ServiceNotConnectedException, UnexpectedException {
        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        if(settings == null) throw new NullPointerException("No device settings!");

        Response result = service.replaceHandle(nHandle, new DeviceSettings(settings));
        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        } else if(result.getError() == ApiStatus.DEVICE_NOT_STOPPED) {
            throw new DeviceNotStoppedException();
        } else if(result.getError() == ApiStatus.UNEXPECTED) {
            throw new UnexpectedException();
        }
    }

    /**
     * Read data received on a handle.
     * */
    public byte[] readData(int nHandle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {
        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        Response result = service.readBytes(nHandle, true);
        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STARTED){
            throw new DeviceNotStartedException();
        }
        return result.getBytes();
    }

    /**
     * Writes data to a stdIO handle.
     * <p>
     * @param nHandle The handle of the stdIO to write to.
     * @param data The bytes to be written.
     * @param offset The offset of the <code>data</code> where to start writing from.
     * @param length The length of <code>data</code> to write.
     * @throws NoClientConnectedApiException No client is connected.
     * @throws DeviceNotStartedException The device is not started.
     * @throws InvalidHandleException The <code>nHandle</code> value is not managed by the StdIO Service.
     */
    public void writeData(int nHandle, byte [] data, int offset, int length)
            throws NoClientConnectedApiException, DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {

        if(state != ServiceState.CONNECTED) { throw new ServiceNotConnectedException(); }

        if(data == null) throw new NullPointerException("No data buffer!");
        // An empty array accepts offset 0; otherwise offset must lie inside the array.
        if((offset < 0) || ((data.length > 0) && (offset>=data.length)))
            throw new InvalidParameterException("Invalid offset!");
        // Example: data.length 10, offset 8, length 3 gives 11 > 10 and is rejected, while length
        // 2 passes.
        if((length < 0) || (offset+length > data.length))
            throw new IllegalArgumentException("Invalid length!");

        // Only the selected range is sent, as a separate array.
        final byte[] buffer = Arrays.copyOfRange(data, offset, offset + length);
        Response result = service.writeBytes(nHandle, buffer, null);

        if(result.getError() == ApiStatus.INVALID_HANDLE){
            throw new InvalidHandleException();
        }else if(result.getError() == ApiStatus.DEVICE_NOT_STARTED){
            throw new DeviceNotStartedException();
        }else if(result.getError() == ApiStatus.NO_CLIENT_CONNECTED){
            throw new NoClientConnectedApiException();
        }
    }

    public  static final Logger LOG                           = LogManager.getLogger("StdIO");

    /**
     * state and service are static and shared by all instances, but handler belongs to each
     * instance.
     */
    private static ServiceState           state     = ServiceState.DISCONNECTED;
    private CallbackHandler     handler = null;
    private static StdIOLocalService service = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The cast assumes an in-process binder from StdIOLocalService.
            service = ((StdIOLocalService.LocalBinder) binder).getService();
            state = ServiceState.CONNECTED;
            LOG.warn("ServiceState.CONNECTED");

            // handler may be null here if disconnect ran first; the service then gets a null
            // listener.
            service.addListener(handler);

            if (handler != null)
                handler.onServiceConnected();	// onServiceConnected() in CallbackHandler
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // This fires only when the service process dies; the binding stays in place, so
            // disconnect() must still be called to unbind.
            state = ServiceState.DISCONNECTED;
            service = null;
            LOG.warn("ServiceState.DISCONNECTED");

            if (handler != null)
                handler.onServiceDisconnected(); // onServiceDisconnected() in CallbackHandler
        }
    };
}
