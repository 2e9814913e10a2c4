package app.bluetooth.factory;

import android.content.Context;
import android.os.Build;

import app.bluetooth.AdapterFactory;
import app.bluetooth.ConnectionException;
import app.bluetooth.ConnectionFactory;

import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10;

public class BluetoothAdapterFactory implements AdapterFactory
{
  public static BluetoothAdapterFactory instance;
  public Context context;
  
  public BluetoothAdapterFactory()
  {
    this.context = null;
  }
  
  @Override
  public ConnectionFactory createConnectionFactory() throws ConnectionException
  {
    // The emulator model "sdk" has no Bluetooth, so it fails before any adapter is built.
    if (android.os.Build.MODEL.equals("sdk"))
      throw new ConnectionException("Bluetooth disabled on SDK");
    
    // SDK_INT is read by reflection so that very old platforms without the field fall back to
    // level 3.
    int i;

    // falls back to API level 3 when SDK_INT cannot be read
    try {
            i = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
        }
        catch (final Throwable t) {

            i = 3;
        }

        try {
            // Before level 5 there is no Bluetooth API (the app needs 21), from 5 to 9 the official
            // adapter is used, and from 10 on its V10 variant.
            if (i < 5) {
                throw new ConnectionException("No Bluetooth API before SDK 5");
            }
            return (i < 10) ? new OfficialBluetoothAdapter(this.context) : new OfficialBluetoothAdapterV10(this.context);
        }
        catch (final Throwable cause) {
            // Any failure while constructing the adapter is wrapped together with the SDK version
            // string.
            throw new ConnectionException("Unexcepted error for SDK " + Build.VERSION.SDK, cause);
        }
   
  }
}
