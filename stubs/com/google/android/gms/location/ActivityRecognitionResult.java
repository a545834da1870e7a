// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (play-services-location): the likely
// activities at a time, most probable first.
package com.google.android.gms.location;

import java.util.List;

public class ActivityRecognitionResult {
    private final List<DetectedActivity> probableActivities;
    private final long timeMillis;
    private final long elapsedRealtimeMillis;

    /**
     * An empty list is accepted here, unlike the library, which rejects it;
     * getMostProbableActivity then throws.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long timeMillis, long elapsedRealtimeMillis) {
        this.probableActivities = probableActivities;
        this.timeMillis = timeMillis;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + timeMillis
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
