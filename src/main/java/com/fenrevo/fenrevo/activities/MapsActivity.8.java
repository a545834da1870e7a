package com.fenrevo.fenrevo.activities;
import app.adapters.BottomSheetController;
import adapters.FavPlacesAdapter;

import base.BaseActivity;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import util.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    public enum MapAction {
        SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE,
    }

    public enum LocationRole { FROM, DESTINATION, REPORT }

    public ConfigCiudad cityConfig;

    public SharedPreferences prefs;

    public BottomSheetController favoritesAdapter;

    public GoogleMap googleMap;

    public TextView titleText;

    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();

    public final ArrayList<Object> pendingMarkers = new ArrayList<>();
    public String lastAction = "-1";
    public boolean cityLoaded = false;

    public static long adRotationTime = 8000L;

    public ArrayList<Object> ads = new ArrayList<>();

    public ArrayList<FavPlace> allFavPlaces = new ArrayList<>();

    public static ArrayList<Object> actionTypes = new ArrayList<>();

    public ArrayList<Object> alertTypes = new ArrayList<>();

    public final ArrayList<Object> stopMarkers = new ArrayList<>();

    public boolean isCameraMoving = false;

    public boolean autoCenter = true;
    public LatLng mapCenter;

    public BottomNavigationView bottomNav;

    public int iconBaseSize;

    public String addressText;

    public int retryCount = 0;
    public BottomSheetBehavior bottomSheetBehavior;
    public FavPlacesAdapter placesAdapter;
    public SharedPreferences appPrefs;
    public ExtendedFloatingActionButton fab;

    /**
     * Handles one favourites snapshot. A task is appended to tasks first, so the caller gets one
     * per call: failed with the listener error, or resolved with "Ok" once both lists are rebuilt.
     */
    public final void onFavPlacesChanged(ArrayList<Task<?>> tasks, QuerySnapshot value,
            FirebaseFirestoreException error) {
        final TaskCompletionSource tcs = new TaskCompletionSource();
        tasks.add(tcs.getTask());
        // On error both lists are left untouched.
        if (error != null) {
            Log.w("MapsActivity", "Listen failed.", error);
            FirebaseCrashlytics.getInstance().recordException(error);

            tcs.setException(error);
            return;
        }

        // Removing Home & Work entries.

        Iterator<FavPlace> it = allFavPlaces.iterator();
        // Home and work are stripped before the snapshot is read again, so repeated snapshots
        // don't pile up copies of them.
        while (it.hasNext()) {
            final FavPlace favPlace = it.next();
            if (favPlace.getType().equals("home") || favPlace.getType().equals("work")) {
                it.remove();
            }
        }

        it = favPlaces.iterator();
        while (it.hasNext()) {
            final FavPlace favPlace = it.next();
            // The add-place placeholder is removed too because it is appended again below whenever
            // the remote-config flag is off.
            if (favPlace.getType().equals("home") || favPlace.getType().equals("work")
                    || favPlace.getType().equals("add_place_placeholder")) {
                it.remove();
            }
        }

        // Populate allFavPlaces with the stored ones.

        for (DocumentSnapshot doc : value) {
            // Stored entries go only into allFavPlaces; favPlaces gets just the home and work
            // placeholders from this method.
            FavPlace favPlace = new FavPlace(doc);
            allFavPlaces.add(favPlace);
        }

        FavPlace foundPlace = findFavPlaceByType("home", allFavPlaces);
        // A missing home entry becomes a placeholder at 0,0, the location the check below treats
        // as not set.
        if (foundPlace == null) {
            foundPlace = new FavPlace("", getString(R.string.place_type_home),
                    new GeoPoint(0.00, 0.00), -1, "home", null);
            favPlaces.add(foundPlace);
        } else {
            // A home set anywhere other than 0,0 turns off the first-time shortcuts hint, but only
            // on the first pass (retryCount 0).
            if (!foundPlace.getLocation().equals(new GeoPoint(0.00, 0.00))) {
                if (retryCount == 0)
                    prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
            }
        }
        foundPlace = findFavPlaceByType("work", allFavPlaces);
        if (foundPlace == null) {
            foundPlace = new FavPlace("", getString(R.string.work),
                    new GeoPoint(0.00, 0.00), -1, "work", null);
            favPlaces.add(foundPlace);
        } else {
            if (!foundPlace.getLocation().equals(new GeoPoint(0.00, 0.00))) {
                if (retryCount == 0)
                    prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
            }
        }

        // The copy is taken before the placeholder is added, so favoritesAdapter never receives
        // the add-place entry. The copy is shallow, so both lists share the same FavPlace objects.
        final ArrayList<FavPlace> tempList = (ArrayList<FavPlace>)favPlaces.clone();

        if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
            foundPlace = new FavPlace("", "add_place_placeholder", new GeoPoint(0.00, 0.00),
                    -1, "add_place_placeholder", null);
            favPlaces.add(foundPlace);
        }

        // Adapters are refreshed here only on the first pass; refreshFavPlaces does the same work
        // when retryCount is above 0.
        if (retryCount == 0) {

            // Sorted before notifying so the adapter renders the final order; this relies on
            // FavPlace's natural ordering.
            Collections.sort(favPlaces);

            placesAdapter.notifyDataSetChanged();

            Collections.sort(tempList);

            favoritesAdapter.setPlaces(tempList);
        }

        // Resolved before the data load, which is skipped while the camera is moving.
        tcs.setResult("Ok");

        if (!isCameraMoving) {
            loadDataThenRun(allFavPlaces, retryCount);
        }
    }
    
    public final void openStopDetails(Marker marker) {
        // The tag must be a Stop; any other tag throws ClassCastException here.
        Stop stop = (Stop) marker.getTag();

        Bundle params = new Bundle();
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));
        // Coordinates arrive as strings; a non-numeric value throws NumberFormatException before
        // anything is logged or launched.
        params.putDouble("stop_lat", Double.parseDouble(stop.getStopLat()));
        params.putDouble("stop_lng", Double.parseDouble(stop.getStopLon()));
        params.putString("stop_color", stop.getTransportType().getColor());
        params.putString("stop_id", stop.getStopId());
        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putBoolean("is_affected", stop.getAffected());
        params.putString("os", "android");
        // lat and lng are added only when a user location is known, so the event may lack them.
        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());

        AppUtils.logEvent(this, "stop_marker_click", params);

        Intent intent = new Intent(this, StopDetailsActivity.class);
        intent.putExtra("extra-stop", stop);
        intent.putExtra("extra-color", stop.getTransportType().getColor());
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("ads-array", ads);
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);

        // The result comes back through onActivityResult with request code 26.
        startActivityForResult(intent, 26);
    }


    public final void refreshMap() {
            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            if (googleMap == null) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
                return;
            }

            // Alert types are fetched only while the list is still empty.
            if (alertTypes.isEmpty())
                fetchAlertTypes();

            googleMap.setTrafficEnabled(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.traffic_layer_enabled), false));

            stopMarkers.clear();
            // The list is reset on every refresh and always starts with this "Ualabee" entry.
            stopMarkers.add("Ualabee");

            titleText.setText(getString(R.string.search_destination));


            moveCameraTo(MapAction.RETURN_USER_TO_DEFAULT_MAP_CENTER, mapCenter, iconBaseSize, null);

            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Both fine and coarse permissions are required; if either is missing the
            // last-location lookup is skipped and the camera stays at the default centre.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            // getLastLocation can succeed with a null result when no fix is
                            // cached; nothing happens then.
                            if (task.getResult() != null) {
                                LatLng origin = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                                MapsActivity activity = MapsActivity.this;
                                // Routes are requested from the current position even when a
                                // source URL is set; only storing the location and recentring are
                                // skipped then.
                                MapsActivity.RequestRoutes(activity, MapsActivity.getCityConfig(activity), origin, LocationRole.FROM, null);
                                if (MapsActivity.getSourceUrl(MapsActivity.this) == null) {
                                    UalabeeUser.getInstance().setLocation(task.getResult());
                                    MapsActivity.moveCamera(MapsActivity.this, MapAction.CENTER_IN_MY_LOCATION, null, 0.0F, null);
                                }
                                MapsActivity.getTitleText(MapsActivity.this).requestFocus();
                            }
                        } else {
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                            FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Line: " + AppUtils.getLineNumber());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
            }

            // autoCenter is cleared before the call so later refreshes skip deep-link handling
            // unless it is set again.
            if (autoCenter) {
                autoCenter = false;
                handleDeepLink();
            }

    
    }


    public final void onClearSelectionClick(View view) {
        addressText = null;
        openSearchPreview(null, true, false);
    }

    public final void loadActionTypes() {
        // The shared static list is replaced before the query, so readers see an empty list until
        // saveActionTypes runs; that callback also runs when the query fails.
        actionTypes = new ArrayList<>();
        AppUtils.getFirestore().collection("/global/maintenance/action_types").get()
                .addOnCompleteListener(task -> {
                    saveActionTypes(task);
                });
    }



    // Adds the home/work placeholders when missing, refreshes both favorites lists
    // and stores the result on the user.

    public final void refreshFavPlaces() {

        // Only on retries; the first pass does this inside onFavPlacesChanged. Unlike there, a
        // stored home or work location clears the shortcuts hint on every retry.
        if (retryCount > 0) {

            FavPlace foundPlace = findFavPlace("home");
            if (foundPlace == null) {
                foundPlace = new FavPlace("", getString(R.string.place_type_home),
                        new GeoPoint(0.00, 0.00), -1, "home", null);
                favPlaces.add(foundPlace);
            } else {
                if (!foundPlace.getLocation().equals(new GeoPoint(0.00, 0.00))) {
                    prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
                }
            }

            foundPlace = findFavPlace("work");
            if (foundPlace == null) {
                foundPlace = new FavPlace("", getString(R.string.work),
                        new GeoPoint(0.00, 0.00), -1, "work", null);
                favPlaces.add(foundPlace);
            } else {
                if (!foundPlace.getLocation().equals(new GeoPoint(0.00, 0.00))) {
                    prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
                }
            }

            // Copied and sorted before the add-place placeholder is appended, so favoritesAdapter
            // gets the list without it.
            final ArrayList<FavPlace> tempList = (ArrayList<FavPlace>)favPlaces.clone();

            Collections.sort(tempList);

            favoritesAdapter.setPlaces(tempList);

            if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
                foundPlace = new FavPlace("", "add_place_placeholder", new GeoPoint(0.00, 0.00),
                        -1, "add_place_placeholder", null);
                favPlaces.add(foundPlace);
            }

            Collections.sort(favPlaces);

            placesAdapter.notifyDataSetChanged();
        }

        // These two run on every call, including the first pass.
        loadUserPlaces();

        UalabeeUser.getInstance().setFavPlaces(favPlaces);
    }

}
