/*
 * The six constants run from unknown through ready to two device errors; inserting or reordering
 * any of them changes the status codes.
 */
package app.stdio.provider;

/**
 * State of the adapter (network or Bluetooth) that a connection needs. The ordinal is the code
 * of a status result (see ResultStatus.getStatus()).
 */
public enum AdapterState {
    UNKNOWN,
    NOT_AVAILABLE,
    DISABLED,
    READY,
    BT_DEVICE_NOT_FOUND,
    BT_DEVICE_NOT_PAIRED
}
