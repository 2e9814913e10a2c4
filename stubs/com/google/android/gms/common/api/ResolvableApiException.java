/* Stand-in for Google Play services' ResolvableApiException (not served by Maven Central): the user can fix the cause. */
package com.google.android.gms.common.api;

public class ResolvableApiException extends ApiException {

  public ResolvableApiException(Status status) {
    super(status);
  }
}
