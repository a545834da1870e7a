package com.fenrevo.fenrevo.activities;

import app.adapters.BottomSheetController;
import app.adapters.FavPlacesAdapter2;

import base.BaseActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;

import data.SavedPlace;
import utils.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static final int REQUEST_CODE_LOCATION_CHANGE_RETURN = 22;
    public static final int REQUEST_CODE_UPDATE_CHECK = 23;
    /**
     * Below this zoom, sale-point markers are drawn as small gray dots.
     */
    public static final float MIN_ZOOM_EXPENDIO = 15.0f;
    /**
     * At or above this zoom, the sale-point icon is drawn unscaled.
     */
    public static final float MAX_ZOOM_EXPENDIO_ICON = 18.0f;
    /**
     * This is in milliseconds (16 s) and is the delay before the extended cancel button shrinks.
     */
    public static final int ANIMATION_DELAY = 16000;
    /**
     * This is in dp, the size of the gray dot used below MIN_ZOOM_EXPENDIO.
     */
    private static final int EXPENDIO_ICON_SIZE_GRAY = 8;

    public ExtendedFloatingActionButton fab, reportFab, cancelFab;
    public ProgressDialog progressDialog;
    public BottomSheetBehavior bottomSheetBehavior;
    public NestedScrollView bottomScrollView;
    public View rootView;
    public SharedPreferences prefs;
    public String iconA, iconB;
    public float iconBAnchorX;
    public AppUtils.AddPlaceListener favListener;
    public AppUtils.DeleteStopListener deleteListener;
    public BroadcastReceiver networkReceiver;
    public View anchorView;

    public GoogleMap googleMap;
    public final ArrayList markers2 = new ArrayList<Marker>();

    public final ArrayList favPlaces = new ArrayList<FavPlace>();

    public AppUtils.DeletePlaceListener editListener;
    public BottomSheetController favoritesAdapter;
    public FavPlacesAdapter2 placesAdapter;
    public RecyclerView placesRecycler, favRecycler;

    public final ArrayList pendingMarkers = new ArrayList<Marker>();
    public String selectedCityName;
    public ConfigCiudad cityConfig, cityCenter = null;
    public SharedPreferences cityPrefs;

    public final ArrayList stopMarkers = new ArrayList<MarkerOptions>();
    public ArrayList userReports = new ArrayList<>();
    public boolean favLinesAllowed = false;
    public long lastRefreshTime = 0;
    public boolean cityLoaded = false, autoCenter = true, busy = false, adsLoaded = false;
    public ArrayList cachedStops = null;

    public AppUpdateManager appUpdateManager;

    public enum MapAction {
        SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE;
    }
    public Location lastLocation = null;
    public static ArrayList actionTypes = new ArrayList();

    public final void drawExpendioMarkers(ArrayList list){
        if (googleMap == null) return;

        // An empty list still clears the old markers and runs the rest of the layout below.
        if (list.isEmpty())
            AppUtils.makeSnackbar(rootView, R.string.no_boca_expendio_config, Snackbar.LENGTH_LONG).show();
        // The 120 dp top and 90 dp bottom padding narrows the area that the later bounds fit uses.
        googleMap.setPadding(0, AppUtils.dpToPx(120,this), 0, AppUtils.dpToPx(90,this));

        for (int i = 0; i< markers2.size(); i++) {
            ((Marker)markers2.get(i)).remove();
        }
        removeStationMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Marker placeMarker = null;
        float max_size = AppUtils.dpToPxFloat(21,this);
        float min_size = AppUtils.dpToPxFloat(19,this);
        float currentZoom = googleMap.getCameraPosition().zoom;
        Bitmap icon;

        for(Object oe : list){
            BocaExpendio e = (BocaExpendio) oe;
            if (e.getEnabled()) {
                icon = AppUtils.getBitmap(this, R.drawable.ic_expendio);
                Marker m = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(e.getLatitude(), e.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromBitmap(icon))
                        .title(getString(R.string.title_expendios))
                        .snippet(e.getAddress())
                        .zIndex(4.0f));
                m.setTag(e);
                // Zoom is read once before the loop, so every marker gets the same size. Zoom in
                // [15, 18) scales the icon to 19–21 dp, below 15 it is replaced by an 8 dp gray
                // dot, and at 18 or more it keeps the unscaled drawable.
                if (currentZoom >= MIN_ZOOM_EXPENDIO && currentZoom < MAX_ZOOM_EXPENDIO_ICON) {
                    icon = AppUtils.scaleBitmap(icon, (int) min_size, (int) max_size);
                }
                if (currentZoom < MIN_ZOOM_EXPENDIO) {
                    int c1 = getResources().getColor(R.color.black2);
                    // This overwrites min_size. It is harmless here because with zoom below 15 the
                    // scaling branch above never runs for any marker.
                    min_size = AppUtils.dpToPxFloat(EXPENDIO_ICON_SIZE_GRAY,this);
                    icon = AppUtils.scaleBitmap(AppUtils.createColoredBitmap(this,c1, 16, 16, 3),(int) min_size, (int) min_size);
                }
                // If setting the icon fails, the marker keeps the full-size icon it was added
                // with.
                try {
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                m.setVisible(true);

                builder.include(m.getPosition());
                if(placeMarker == null) placeMarker = m;
                markers2.add(m);
            }
        }
        adsLoaded = true;

        bottomScrollView.scrollTo(0, 0);
        // The camera fits the markers only while busy is set, as showRechargePrompt does. The 50
        // dp padding keeps edge markers off the screen border.
        if (busy){
            if (!list.isEmpty()) {
                LatLngBounds bounds = builder.build();
                int bounds_padding = (int) AppUtils.dpToPxFloat(50,this);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, bounds_padding);
                moveCameraTo(MapAction.REFILL_SPOTS, null, 0, cu);
            }
        }
        if (cityLoaded){
            // This runs only when the cancel button is not already shown, so repeated draws do not
            // restart the 16 s shrink timer.
            if (!cancelFab.isShown()) {
                bottomSheetBehavior.setPeekHeight(0,true);
                cancelFab.extend();
                cancelFab.show();
                new Handler().postDelayed(new Runnable() { public void run() { MapsActivity.getFabDestination(MapsActivity.this).shrink(); } }, ANIMATION_DELAY);
                fab.setVisibility(View.GONE);
                reportFab.setVisibility(View.INVISIBLE);
            }
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public final void showRechargePrompt(){
        Bundle bundle = new Bundle();
        // A null config returns before markers are cleared, busy is set or the event is logged.
        if (cityConfig == null) {
            Toast.makeText(this,R.string.no_data,Toast.LENGTH_LONG).show();
            return;
        }
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        // The lat and lng keys are left out entirely when no location is known.
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));

        clearStationMarkers();
        // Setting busy makes the next drawExpendioMarkers call fit the camera to the drawn
        // markers.
        busy = true;

        // Only the first card type is considered. The dialog appears only if it has a recharge
        // URL, and otherwise the map moves to the user's location.
        if (cityConfig.getCardTypes().size() > 0) {
            if(cityConfig.getCardTypes().get(0).getRechargeUrl()!=null){
                bundle.putInt("card_type_id", cityConfig.getCardTypes().get(0).getCardTypeId());
                bundle.putString("card_type_name", cityConfig.getCardTypes().get(0).getName());
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_simple);
                dialog.getWindow().setBackgroundDrawableResource(R.color.white);
                dialog.show();
                TextView bodyTextView = dialog.findViewById(R.id.body);
                bodyTextView.setText(getString(R.string.card_body_recharge,cityConfig.getCardTypes().get(0).getName()));
                TextView titleTextView = dialog.findViewById(R.id.title);
                titleTextView.setText(R.string.card_type_dialog);
                MaterialButton bConfirm = dialog.findViewById(R.id.bConfirm);
                bConfirm.setText(R.string.card_recharge_action);
                MaterialButton bCancel = dialog.findViewById(R.id.bCancel);
                bCancel.setText(R.string.voyager_card_action);
                View.OnClickListener l;
                // Both buttons share one listener, so onReportDialogButton has to tell them apart
                // by the clicked view.
                bConfirm.setOnClickListener(l = v -> onReportDialogButton(dialog, v));
                bCancel.setOnClickListener(l);
            }
            else{
                moveToLocation();
            }
        } else{
            moveToLocation();
        }
        // This is logged on every path past the null check. The card_type keys are present only
        // when the dialog was shown.
        AppUtils.logEvent(this,"card_recharge_places",bundle);
    }

    public final void checkForAppUpdate(AppUpdateInfo appUpdateInfo){
        // Checks that the platform will allow the specified type of update.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                // A missing timestamp reads as -1, so the gap comes out as roughly the whole epoch
                // in days and the first prompt is never held back. Integer division truncates, so
                // 47 hours gives 1 day and 259,200,000 ms gives 3.
                long lastTimestamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("last-request-update-timestamp", -1);

                long diffInMs = new Date().getTime() - lastTimestamp;
                int days = (int) (diffInMs / 1000 / 60 / 60 / 24);

                AppUtils.initRemoteConfig();
                int minDays = (int) FirebaseRemoteConfig.getInstance().getLong("max_version_staleness_days");

                if (appUpdateInfo.clientVersionStalenessDays() != null){
                    // Both the installed version's staleness and the days since the last prompt
                    // must be strictly greater than the remote value. With minDays 7, a gap of
                    // exactly 7 days does not prompt.
                    if (appUpdateInfo.clientVersionStalenessDays() > minDays && days > minDays){
                        startUpdateFlow(appUpdateManager, appUpdateInfo);
                    }
                }
                else{
                    // When the store reports no staleness figure, only the time since the last
                    // prompt is checked.
                    if (days > minDays){
                        startUpdateFlow(appUpdateManager, appUpdateInfo);
                    }
                }
            }
        }
    }

    public final void onLevelsLoaded(Task task) {
        // A failed, null or empty result leaves everything untouched and initializeUser is not
        // called.
        if (task.isSuccessful() && task.getResult() != null && ((QuerySnapshot)task.getResult()).size()>0){
            for(Object q : ((QuerySnapshot)task.getResult())){
                Level l = new Level((DocumentSnapshot) q);
                AppUtils.levels.add(l);
            }
            // The whole AppUtils.levels list is cached as JSON before initializeUser runs.
            cityPrefs.edit().putString("pref-levels", new Gson().toJson(AppUtils.levels)).apply();
            initializeUser();
        }
    }

    public final void fetchLevels(){
        // This resets the static actionTypes list on every fetch.
        actionTypes = new ArrayList();
        AppUtils.getFirestore().collection("/global/maintenance/levels").get().addOnCompleteListener((task) -> {
            onLevelsLoaded(task);
        });
    }

    public final void onLocationReceived(Location location){
        if (location != null){
            lastLocation = location;
            UalabeeUser.getInstance().setLocation(location);
            CitiesKt.getCityByLocation(new LatLng(location.getLatitude(), location.getLongitude()), this, "MapsActivity", null).addOnCompleteListener(new CityResultListener(this));
        }
        else{
            // A null location redirects only when no city has ever been stored (-1). Otherwise
            // nothing happens.
            if (cityPrefs.getInt("pref-current-city", -1) == -1) {
                Intent intent = new Intent(this, CountriesActivity.class);
                intent.putExtra("extra-pref-current-country-id", cityPrefs.getInt("pref-current-country", -1));
                intent.putExtra("extra-pref-current-city-id", cityPrefs.getInt("pref-current-city", -1));
                intent.putExtra("extra-city-location", cityCenter);
                // lastLocation may be null here or hold an earlier fix.
                intent.putExtra("extra-my-location", lastLocation);
                //pass the uri we got to the next activity
                if (getIntent().getData() != null && getIntent().getScheme() != null)
                    intent.setData(getIntent().getData());
                // The result comes back with request code 22.
                startActivityForResult(intent, REQUEST_CODE_LOCATION_CHANGE_RETURN);
            }
        }
    }

    public final void onFavPlaceAdded(Boolean success[], FavPlace favPlace, View v)
    {
        // The one-element array lets the caller's callback see the flag change.
        success[0] = false;
        favPlaces.add(favPlace);
        // Sorting needs FavPlace elements to be Comparable. Both adapters hold this same list, so
        // each one only needs a notify.
        Collections.sort(favPlaces);
        placesAdapter.notifyDataSetChanged();
        favoritesAdapter.notifyDataSetChanged();
    }

    public final void startUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    REQUEST_CODE_UPDATE_CHECK);
            // The timestamp is stored only after the flow starts without throwing, so a failed
            // start leaves the next check free to prompt again.
            prefs.edit().putLong("last-request-update-timestamp", new Date().getTime()).apply();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public final void loadFavPlaces()
    {
        if (cityConfig != null) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // The adapters are built once and keep a reference to favPlaces, so the clear and
                // refill below show up in them.
                if (placesAdapter == null) {
                    editListener = this::removeFavPlace;
                    RecyclerView favRecu = findViewById(R.id.favRecycler);
                    favRecu.setNestedScrollingEnabled(false);
                    favRecu.setLayoutManager(new GridLayoutManager(this, 2));
                    favListener = this::openFavPlace;
                    deleteListener = this::removeFavoriteStop;
                    placesAdapter = new FavPlacesAdapter2(favPlaces, cachedStops, cityConfig, favListener,
                            FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign"));
                    favRecu.setAdapter(placesAdapter);
                    // Crear una instancia del adaptador para los favoritos

                    favoritesAdapter = new BottomSheetController(favPlaces, favListener, cachedStops, true, cityConfig, this, FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign"));

                    // Configurar el RecyclerView con el adaptador
                    favRecycler.setAdapter(favoritesAdapter);
                }
                // The list is emptied before either the remote or the local reload.
                favPlaces.clear();
                if (!AppUtils.useLocalFavPlaces(this)) {
                    refreshFavPlaces();
                } else {
                    loadFavPlaceTask(cityConfig.getCityId(), this).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            FavPlace favPlace;
                            List places = (List) task.getResult();
                            for (Object o : places) {
                                SavedPlace savedPlace = (SavedPlace) o;
                                // Home and work types are mapped to short names, and any other
                                // type is kept as stored.
                                switch (savedPlace.type) {
                                    case "saved_place_home":
                                        favPlace = new FavPlace(savedPlace.id, savedPlace.name, new GeoPoint(savedPlace.latitude, savedPlace.longitude), savedPlace.address, "home", savedPlace.timestamp);
                                        break;
                                    case "saved_place_work":
                                        favPlace = new FavPlace(savedPlace.id, savedPlace.name, new GeoPoint(savedPlace.latitude, savedPlace.longitude), savedPlace.address, "work", savedPlace.timestamp);
                                        break;
                                    default:
                                        favPlace = new FavPlace(savedPlace.id, savedPlace.name, new GeoPoint(savedPlace.latitude, savedPlace.longitude), savedPlace.address, savedPlace.type, savedPlace.timestamp);
                                        break;
                                }
                                // Duplicates are skipped using FavPlace equality.
                                if (!getMarkers(MapsActivity.this).contains(favPlace))
                                    getMarkers(MapsActivity.this).add(favPlace);
                            }
                            setSelectedIndex(MapsActivity.this, places.size());
                            updateMapView(MapsActivity.this);
                        }
                    });
                }
            }
        }
    }

    public final void onLocationFailed(Exception exc)
    {
        // Same redirect as for a null location. The exception itself is not inspected.
        if (cityPrefs.getInt("pref-current-city", -1) == -1) {
            Intent intent = new Intent(this, CountriesActivity.class);
            intent.putExtra("extra-pref-current-country-id", cityPrefs.getInt("pref-current-country", -1));
            intent.putExtra("extra-pref-current-city-id", cityPrefs.getInt("pref-current-city", -1));
            intent.putExtra("extra-city-location", cityCenter);
            intent.putExtra("extra-my-location", lastLocation);
            //pass the uri we got to the next activity
            if (getIntent().getData() != null && getIntent().getScheme() != null)
                intent.setData(getIntent().getData());
            startActivityForResult(intent, REQUEST_CODE_LOCATION_CHANGE_RETURN);
        }

        System.out.println("La obtención de la posición falló");
    }

    // Deletes the place for good unless the removal was undone meanwhile
    public final void deleteFavPlaceIfConfirmed(Boolean pending[], FavPlace favPlace)
    {
        if (pending[0]) {
            AppUtils.deleteFavPlace(this, favPlace);
        }
    }
}
