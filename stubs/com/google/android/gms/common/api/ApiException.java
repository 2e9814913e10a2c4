/* Stand-in for Google Play services' ApiException (not served by Maven Central). */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

  private final Status status;

  public ApiException(Status status) {
    super(String.valueOf(status.getStatusCode()));
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
