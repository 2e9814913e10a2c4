/*
 * Plain holder for a device's name, address and label, set by the constructor.
 */
package com.obmeren.device.model;

public class DeviceInfo {
    public String name;
    public String address;
    public String label;

    public DeviceInfo(String name, String address, String label, String flags) {
        this.name = name;
        this.address = address;
        this.label = label;
    }
}
