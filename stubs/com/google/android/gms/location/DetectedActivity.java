// Stand-in for com.google.android.gms.location.DetectedActivity (play-services-location): what the user is doing.
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    /**
     * The library also defines TILTING, WALKING and RUNNING; this stub has only these five types.
     */
    public static final int UNKNOWN = 4;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        String name;
        switch (type) {
            case IN_VEHICLE: name = "IN_VEHICLE"; break;
            case ON_BICYCLE: name = "ON_BICYCLE"; break;
            case ON_FOOT: name = "ON_FOOT"; break;
            case STILL: name = "STILL"; break;
            case UNKNOWN: name = "UNKNOWN"; break;
            default: name = Integer.toString(type);
        }
        return "DetectedActivity [type=" + name + ", confidence=" + confidence + "]";
    }
}
