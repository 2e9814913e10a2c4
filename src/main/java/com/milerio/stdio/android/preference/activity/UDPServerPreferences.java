package com.milerio.stdio.android.preference.activity;

/**
 * Editor of a UDP server device.
 */
public class UDPServerPreferences extends INetServerPreferences {
}
