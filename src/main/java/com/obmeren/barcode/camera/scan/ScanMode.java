/*
 * Lists the three camera scan modes a caller can choose between.
 */
package com.obmeren.barcode.camera.scan;

public enum ScanMode {
    Normal,
    Legacy,
    Compatibility
}
