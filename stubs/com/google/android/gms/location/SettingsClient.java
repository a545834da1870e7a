// Stand-in for com.google.android.gms.location.SettingsClient (play-services-location): checks Android's location
// switch (and GPS for high accuracy); when off, fails with a ResolvableApiException that opens the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean satisfied = manager.isLocationEnabled();
        for (LocationRequest r : request.requests) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                satisfied &= manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        }
        if (satisfied) return Tasks.forResult(new LocationSettingsResponse());
        // Resolving opens the system location settings screen, whereas the library's resolution
        // shows a Play services dialog to turn location on.
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", settings)));
    }
}
