/*
 * Builds the platform's default device settings from Android resources and creates the Bluetooth
 * and network state providers on demand. Each getter creates its object on the first call and
 * returns that same object afterwards. The settings live in a static field, so every
 * SettingsFactory shares one DeviceSettings. That object is filled from the context of whichever
 * instance first calls getSettings. Callers receive the shared object itself, so a change one
 * caller makes is seen by all the others.
 */
package app.stdio.platform;

import android.content.Context;
import android.content.res.Resources;

import app.stdio.OverflowPolicy;
import app.connection.ConnectionType;
import device.connection.DeviceSettings;
import app.stdio.provider.BluetoothProvider;
import app.stdio.provider.NetworkProvider;

import com.milerio.android.bluescanner.full.R;

/**
 * Android platform settings and adapter provider factory.
 */
public class SettingsFactory
{
    /* Android-specific instances/handles */
    public Context context;
    
    /* Static Settings instance */
    public static DeviceSettings settings = null;
    
    /*  Polymorphic Adapter Providers */
    public BluetoothProvider bluetoothProvider = null;
    public NetworkProvider networkProvider = null;
    
    /**
     * Constructor. 
     */
    public SettingsFactory(Context context)
    {
        // Both providers stay null until first requested, so building the factory does no adapter
        // or connectivity lookup.
        this.context = context;
        this.bluetoothProvider = null;
        this.networkProvider = null;
    }
    
    /**
     * @return the BluetoothProvider instance.
     */
    public BluetoothProvider getBluetoothProvider()
    {
        // The provider is built with the context held when it is first requested; later changes to
        // context do not reach it.
        if (this.bluetoothProvider == null)
            this.bluetoothProvider = new BluetoothAdapterProvider(this.context);
        
        return this.bluetoothProvider;
    }
    
    /**
     * @return the Settings instance. 
     * 
     */
    public DeviceSettings getSettings()
    {
        // The resources are read only once per process; later calls return the cached object
        // without reading them again.
        if (settings == null)
        {
            Resources res = this.context.getResources();
            
            // The resource string must exactly match a ConnectionType constant name, or valueOf
            // throws. Because settings is not yet assigned at that point, a later call would try
            // again.
            ConnectionType type = ConnectionType.valueOf(res.getString(R.string.stdio_preferences_DEFAULT_DEVICE_TYPE));
            settings = new DeviceSettings(false);
                                    
            settings.datasourceType = type;
            settings.setDeviceName(res.getString(R.string.stdio_preferences_DEFAULT_DEVICE_NAME));
            settings.deviceEnabled = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DEVICE_ENABLED);

            // The connection attempt, timeout and delay values are copied from integer resources
            // as they are, with no range check.
            settings.connectAttempts = res.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_ATTEMPTS);
            settings.connectTimeout = res.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_TIMEOUT);
            settings.connectDelay = res.getInteger(R.integer.stdio_preferences_DEFAULT_CONNECT_DELAY);
            settings.reconnectAttempts = res.getInteger(R.integer.stdio_preferences_DEFAULT_RECONNECT_ATTEMPTS);
            settings.reconnectDelay = res.getInteger(R.integer.stdio_preferences_DEFAULT_RECONNECT_DELAY);
            
            settings.dataAssemblyEnabled = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DEVICE_ENABLED);

            settings.dataTimeoutEnabled = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_TIMEOUT_ENABLED);
            settings.dataTimeout = res.getInteger(R.integer.stdio_preferences_DEFAULT_DATA_TIMEOUT);
            settings.dataSizeEnabled = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_SIZE_ENABLED);
            settings.dataSize = res.getInteger(R.integer.stdio_preferences_DEFAULT_DATA_SIZE);
            settings.dataDelimiterEnabled = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_DELIMITER_ENABLED);
            
            settings.setDataDelimiter(res.getString(R.string.stdio_preferences_DEFAULT_DATA_DELIMITER));
            settings.dataIncludeDelimiter = res.getBoolean(R.bool.stdio_preferences_DEFAULT_DATA_INCLUDE_DELIMITER);
            
            String policy = res.getString(R.string.stdio_preferences_DEFAULT_READ_BUFFER_POLICY);
            int capacity = res.getInteger(R.integer.stdio_preferences_DEFAULT_READ_BUFFER_CAPACITY);
            
            // The policy resource must exactly name an OverflowPolicy constant, such as "BLOCK",
            // or valueOf throws IllegalArgumentException. It is stored together with the capacity
            // read just above it.
            settings.readBufferPolicy = OverflowPolicy.valueOf(policy); 
            settings.readBufferCapacity = capacity;
        }
        
        return settings;
    }
    
    /**
     * @return the NetworkProvider adapter
     */
    public NetworkProvider getNetworkProvider()
    {
        // Same lazy creation as the Bluetooth provider: one NetworkStateProvider per factory,
        // bound to the context held at that first call.
        if (this.networkProvider == null)
            this.networkProvider = new NetworkStateProvider(this.context);
        
        return this.networkProvider;
    }
}
