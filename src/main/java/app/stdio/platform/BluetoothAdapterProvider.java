/*
 * Reports whether a Bluetooth adapter can be used and lists the bonded devices on Android. The
 * constructor reuses a static BluetoothAdapterFactory, creating it on first use, gives it the
 * context and asks it for a ConnectionFactory. getState turns whether that factory exists and
 * whether it is enabled into an AdapterState. getPairedDevices does not use the stored factory: it
 * asks the system default adapter directly, so the two methods can disagree.
 */
package app.stdio.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.bluetooth.ConnectionException;
import app.bluetooth.ConnectionFactory;
import app.bluetooth.factory.BluetoothAdapterFactory;
import app.log.LogManager;
import app.log.Logger;
import app.stdio.provider.AdapterState;
import app.stdio.provider.BluetoothProvider;
import app.stdio.provider.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bluetooth Adapter Provider class implementation. 
 */
public class BluetoothAdapterProvider implements BluetoothProvider
{
    public static final Logger LOG = LogManager.getLogger("StdIO");
    public ConnectionFactory adapter = null; 
    
    /**
     * Constructor
     *  
     * @param context the Context to access the Bluetooth Adapter
     */
    public BluetoothAdapterProvider(Context context)
    {
        // The factory is shared by every provider, and each constructor overwrites its context, so
        // it holds the context of the most recently built provider.
        if (BluetoothAdapterFactory.instance == null)
        {
            BluetoothAdapterFactory.instance = new BluetoothAdapterFactory();
        }
        BluetoothAdapterFactory factory = BluetoothAdapterFactory.instance;
        factory.context = context;
        try
        {
            // If creation throws, the error is logged and adapter stays null, so construction
            // still succeeds and getState answers NOT_AVAILABLE.
            this.adapter = factory.createConnectionFactory();
        }
        catch (ConnectionException cex)
        {
            LOG.info("Error getting BT adapter", cex.getMessage());
        }
    }
    
    @Override
    public AdapterState getState()
    {
        AdapterState state;
        try
        {
            if (this.adapter == null)
            {
                state = AdapterState.NOT_AVAILABLE;
            }
            else
            {
                if (!this.adapter.isEnabled())
                {
                    state = AdapterState.DISABLED;
                }
                else
                {
                    state = AdapterState.READY;
                }
            }
        }
        catch (RuntimeException iex)
        {
            // Any runtime exception from the isEnabled check gives UNKNOWN instead of reaching the
            // caller.
            state = AdapterState.UNKNOWN;
        }
        
        return state;
    }
    /**
     * @return pairedDevices the list of paired Bluetooth Devices (by MAC Address).
     */
    public List<DeviceInfo> getPairedDevices()
    {
        List<DeviceInfo> pairedDevices = new ArrayList<DeviceInfo>();
        
        // The default adapter is null on hardware without Bluetooth, and the method then returns
        // an empty list.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            try
            {
                // A SecurityException, such as when Bluetooth permission is missing, stops the
                // scan but does not fail the call; the list keeps only the devices added before
                // it.
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices)
                {
                    DeviceInfo deviceInfo = new DeviceInfo(device.getAddress(),
                                                           device.getName(),
                                                           device.getBluetoothClass().getDeviceClass());
                    pairedDevices.add(deviceInfo);
                }
            }
            catch (SecurityException sex)
            {
                // BT permission not granted
            }
        }
        LOG.info(" List<BluetoothDeviceInfo> pairedDevices size: " + pairedDevices.size());
        return pairedDevices;
    }
}
