package com.milerio.stdio.android.preference.activity;

/**
 * Editor of a TCP client device.
 */
public class TCPClientPreferences extends INetClientPreferences {
}
