package app.stdio.provider;

/**
 * Bluetooth Adapter Provider Interface
 */
public interface BluetoothProvider extends StateProvider
{
}
