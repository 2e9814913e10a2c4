package com.milerio.stdio.android.preference.activity;

/**
 * Editor of a UDP client device.
 */
public class UDPClientPreferences extends INetClientPreferences {
}
