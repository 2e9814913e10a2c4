/*
 * Lists the three front light settings that a camera scan can use.
 */
package com.obmeren.barcode.camera.scan;

/**
 * The camera's front light (flash) setting; ON must stay first (see Preferences.isOn).
 */
public enum FrontLightMode {
    ON,
    AUTO,
    OFF
}
