/* Stand-in for Google Play services' Status (not served by Maven Central): a result code with an optional resolution. */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class Status {

  private final int statusCode;
  private final PendingIntent resolution;

  public Status(int statusCode, PendingIntent resolution) {
    this.statusCode = statusCode;
    this.resolution = resolution;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public boolean hasResolution() {
    return resolution != null;
  }

  public PendingIntent getResolution() {
    return resolution;
  }
}
