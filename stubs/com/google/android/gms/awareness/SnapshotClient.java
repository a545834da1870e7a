// Stand-in for com.google.android.gms.awareness.SnapshotClient (play-services-awareness): the location is the
// newest fix of Android's LocationManager; the activity is judged from that fix's speed.
package com.google.android.gms.awareness;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.awareness.snapshot.LocationResponse;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class SnapshotClient {
    private final Context context;

    SnapshotClient(Context context) {
        this.context = context;
    }

    public Task<LocationResponse> getLocation() {
        Task<Location> last = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (!last.isSuccessful()) return Tasks.forException(last.getException());
        if (last.getResult() == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No location available")));
        }
        return Tasks.forResult(new LocationResponse(last.getResult()));
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        Task<Location> last = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (!last.isSuccessful()) return Tasks.forException(last.getException());
        Location fix = last.getResult();
        int type;
        // Unlike the library's sensor-based recognition, the type comes from the fix's speed in
        // m/s, always at confidence 100: under 0.5 is STILL, under 3 ON_FOOT, under 7 ON_BICYCLE,
        // else IN_VEHICLE. For example, 5 m/s gives ON_BICYCLE, and no fix or no speed gives
        // UNKNOWN.
        if (fix == null || !fix.hasSpeed()) type = DetectedActivity.UNKNOWN;
        else if (fix.getSpeed() < 0.5f) type = DetectedActivity.STILL;
        else if (fix.getSpeed() < 3f) type = DetectedActivity.ON_FOOT;
        else if (fix.getSpeed() < 7f) type = DetectedActivity.ON_BICYCLE;
        else type = DetectedActivity.IN_VEHICLE;
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, 100)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        return Tasks.forResult(new DetectedActivityResponse(result));
    }
}
