/* Stand-in for Google Play services' LocationSettingsResponse (not served by Maven Central). */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
