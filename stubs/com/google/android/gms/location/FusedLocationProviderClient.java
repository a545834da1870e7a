// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location): fuses the
// providers of Android's LocationManager (the newest last-known fix; updates from every provider but passive).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Registered callbacks, shared by all clients as the real ones share the service. */
    private static final Map<LocationCallback, LocationListener> UPDATES = new IdentityHashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnown(manager));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** The newest last-known fix of the enabled providers, or null. */
    static Location lastKnown(LocationManager manager) {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    private List<String> sources() {
        List<String> out = new ArrayList<>(manager.getAllProviders());
        out.remove(LocationManager.PASSIVE_PROVIDER);
        return out;
    }

    /** A known fix at once; else the first new fix of an enabled provider; null when location is off. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The priority argument is ignored here: every enabled provider except passive is asked,
        // whereas the library picks its sources by priority.
        TaskCompletionSource<Location> source = token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        try {
            Location known = lastKnown(manager);
            List<String> enabled = new ArrayList<>(manager.getProviders(true));
            enabled.remove(LocationManager.PASSIVE_PROVIDER);
            if (known != null || enabled.isEmpty()) {
                source.trySetResult(known);
                return source.getTask();
            }
            LocationListener once = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    source.trySetResult(location);
                }
            };
            for (String provider : enabled) manager.requestLocationUpdates(provider, 0L, 0f, once, Looper.getMainLooper());
            if (token != null) token.onCanceledRequested(() -> manager.removeUpdates(once));
        } catch (SecurityException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            synchronized (UPDATES) {
                LocationListener old = UPDATES.put(callback, listener);
                if (old != null) manager.removeUpdates(old);
            }
            // Only the fastest interval becomes the minimum time between updates, with a minimum
            // distance of 0. The request's priority and its own interval are not applied, unlike
            // in the library. For example, an interval of 60000 ms with no fastest interval set
            // gives 10000 ms.
            for (String provider : sources()) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            synchronized (UPDATES) {
                UPDATES.remove(callback);
            }
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (UPDATES) {
            listener = UPDATES.remove(callback);
        }
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
