// Stand-in for com.google.android.gms.awareness.Awareness (play-services-awareness, not served here, needs Google
// Play services): snapshots answered from Android's LocationManager.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        return new SnapshotClient(context);
    }
}
