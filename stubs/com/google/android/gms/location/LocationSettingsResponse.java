// Stand-in for com.google.android.gms.location.LocationSettingsResponse (play-services-location): the settings
// check passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
