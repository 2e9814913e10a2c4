package com.milerio.stdio.android.preference.activity;

/**
 * Editor of a TCP server device.
 */
public class TCPServerPreferences extends INetServerPreferences {
}
