package com.fenrevo.fenrevo.activities;

import app.adapters.BottomSheetController;
import app.adapters.FavPlacesAdapter2;

import base.BaseActivity;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import app.dialog.BottomSheetDialog2;
import app.dialog.ItemListDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.City;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Country;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;

import utils.AppUtils;
import app.util.AppUtils2;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public class MapsActivity  extends BaseActivity implements OnMapReadyCallback {

    /**
     * Static, so the value is shared by all instances and outlives a recreated activity within the
     * same process.
     */
    public static boolean heartbeatRequestPending;
    public ImageView cameraIcon;
    public Bitmap pinBitmap;
    public SharedPreferences cityPrefs;
    public FrameLayout adContainer;
    public Route selectedRoute;
    public JSONArray routesJson;
    public Handler uiHandler;
    public Handler refreshHandler;
    public AlertDialog activeDialog;
    public File cacheFile;
    public BottomSheetBehavior bottomSheetBehavior;
    public SharedPreferences prefs;
    public FavPlacesAdapter2 placesAdapter;
    public String iconA;
    public String iconB;
    public ExtendedFloatingActionButton fab;
    public NestedScrollView bottomScrollView;
    public BottomSheetBehavior bottomSheet;
    public BottomSheetController favoritesAdapter;
    public boolean isDebugMode;
    public ExtendedFloatingActionButton reportFab;
    public ImageView iconView;
    public boolean busy2;
    public ExtendedFloatingActionButton cancelFab;
    public ConfigCiudad cityConfig;
    public SharedPreferences corePrefs;
    public String selectedCityName;
    public float iconBAnchorX;
    public BottomSheetDialog2 bottomSheetDialog;
    public ImageView photoImage;
    public TextView photoHint;
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public ArrayList alerts = new ArrayList<>();
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public final ArrayList highlightedAds = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public ArrayList affectedRoutes = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public final ArrayList markers = new ArrayList<>();
    public boolean cameraMoved = false;
    public long lastRefreshTime = 0L;
    public long lastRefreshMillis = 0L;
    public boolean cityChanged = false;
    public boolean cityLoaded = false;
    public boolean adsLoaded = false;
    public ArrayList cachedStops = null;
    public boolean awaitingAppReview = false;
    public boolean isLocationEnabled;

    /**
     * Loads the report's icon URL through Fresco, then creates or restyles the report's map
     * marker. A failed load is only recorded to Crashlytics, and the marker is left as it was.
     */
    public void updateUserReportMarker(UserReport report, Marker marker) {
        try {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(report.getIconUrl())).build();
            DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                public final void applyMarkerIcon(UserReport report, Bitmap bitmap, Marker marker) {
                    try {
                        // The map may not be ready yet, or may be gone by the time the image
                        // arrives. Without it, nothing is drawn.
                        if (MapsActivity.getMap(MapsActivity.this) == null) {
                            return;
                        }
                        float zoom = MapsActivity.getMap(MapsActivity.this).getCameraPosition().zoom;
                        float alpha = 1.0F;
                        Bitmap icon;
                        // The marker icon grows with the zoom level; far away it is a small dot
                        if (zoom > 18.0F) {
                            icon = AppUtils2.buildReportMarkerBitmap(report, 24.0F, bitmap, MapsActivity.this);
                        } else if (zoom > 16.0F) {
                            icon = AppUtils2.buildReportMarkerBitmap(report, 20.0F, bitmap, MapsActivity.this);
                        } else if (zoom > 14.0F) {
                            icon = AppUtils2.buildReportMarkerBitmap(report, 16.0F, bitmap, MapsActivity.this);
                        } else if (report.getStatusId() == 0) {
                            icon = AppUtils2.createCircleBitmap(MapsActivity.this,
                                    MapsActivity.this.getResources().getColor(2131099676), 6, 6, 2);
                            alpha = 0.5F;
                        } else {
                            icon = AppUtils2.createCircleBitmap(MapsActivity.this,
                                    MapsActivity.this.getResources().getColor(2131100941), 6, 6, 2);
                        }
                        // A null marker means this report has no marker yet. It is created, tagged
                        // with the report so taps can resolve it, faded in over 500 ms and
                        // recorded in the report marker list. An existing marker only gets its
                        // icon and alpha replaced.
                        if (marker == null) {
                            MarkerOptions options = new MarkerOptions()
                                    .position(new LatLng(report.getLat(), report.getLng())).anchor(0.5F, 0.5F)
                                    .zIndex(6.0F);
                            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
                            Marker newMarker = MapsActivity.getMap(MapsActivity.this).addMarker(options);
                            newMarker.setTag(report);
                            newMarker.setAnchor(0.5F, 0.5F);
                            ObjectAnimator.ofFloat(newMarker, "alpha", 0.0F, 1.0F).setDuration(500L).start();
                            MapsActivity.getReportMarkers(MapsActivity.this).add(newMarker);
                        } else {
                            marker.setAlpha(alpha);
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onFailureImpl(DataSource source) {
                    FirebaseCrashlytics.getInstance().recordException(source.getFailureCause());
                }

                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    // Fresco may deliver intermediate results, so the marker is built only from
                    // the final non-null bitmap. CallerThreadExecutor runs this callback on the
                    // pipeline's thread, so the marker work is posted to the UI thread, where Maps
                    // objects must be touched.
                    if (dataSource.isFinished() && bitmap != null) {
                        Log.d("MapsActivity", "updateUserReportMarker / userReport.getIconUrl(): " + request.getSourceUri());
                        MapsActivity.this.runOnUiThread(() -> applyMarkerIcon(report, bitmap, marker));
                    }
                }
            }, CallerThreadExecutor.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkForAppUpdate();

        setTheme(R.style.AppThemeNoActionBar);
        // Creamos vista principal
        setContentView(R.layout.activity_maps);

        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On a failed token fetch the fcm_token user property is simply left
                            // unchanged.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            UalabeeUser.getInstance().setUserProperty(MapsActivity.this, "fcm_token", token);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils2.initLibraries(this);

        // Temporary photo file; request 17 decodes the captured report picture from this path.
        cacheFile = new File(getFilesDir().getPath() + "/images/reports/tmp_report_pic.webp");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String appName = getResources().getString(R.string.app_name);
        String branditzedTitle = getResources().getString(R.string.bt_app_title, appName);
        this.setTitle(branditzedTitle);

        // Solo en caso de un dispositivo sin loggeo anterior:
        // establecemos el userProperty pref-key-previous-user-id con el user_id que acabamos de obtener
        String prevUserId = prefs.getString("pref-key-previous-user-id", null);
        // Set only once per install, when no previous user id has been stored.
        if (prevUserId == null) {
            prefs.edit().putString("pref-key-previous-user-id",UalabeeUser.getInstance().getUserId()).apply();
        }

        this.setTitle(R.string.bt_app_title);
        // Both handlers are bound to the looper of the thread running onCreate, which is the main
        // thread.
        refreshHandler      = new Handler( Looper.myLooper());
        uiHandler = new Handler( Looper.myLooper());

        // The fetch interval is 300 seconds, so a fetch within five minutes of the last one is
        // served from cache. Values are activated only on success; failures are logged and
        // recorded.
        FirebaseRemoteConfig.getInstance().fetch(300)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseRemoteConfig.getInstance().activate();
                        } else {
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                            FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getDebugInfo());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });

        AppUtils2.setupActivity(this);

        initializeViews();
        updateProfileHeader();

        // The intent and city config decide which startup modal, if any, is shown. Any value other
        // than the two listed shows nothing.
        String modal = AppUtils.Companion.getStartupModal(this, getIntent(), cityConfig);
        switch (modal) {
            case "show_nps_survey":
                showNpsSurvey();
                break;
            case "show_app_review":
                showRatingDialog();
                break;
            default:
                // No hacer nada
        }
    }

    @Override
    public void onBackPressed() {

        cancelPendingTasks();
        // Back press priority: the pending report panel first, then the cancel button, then
        // collapsing an expanded sheet, then closing the report panel, and only then the default
        // back action. Pending tasks are cancelled whichever branch runs.
        if (heartbeatRequestPending) {
            showReportPanel();
        } else {
            if (cancelFab.getVisibility() == View.VISIBLE) {
                cancelFab.performClick();
                cancelFab.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                reportFab.setVisibility(View.VISIBLE);
            } else if (bottomSheetBehavior.getState() == 3) {
                bottomScrollView.scrollTo(0, 0);
                bottomSheetBehavior.setState(4);
            } else if (busy2) {
                // A zero peek height hides the sheet completely once it collapses.
                bottomSheet.setPeekHeight(0, true);
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                hideReportPanel();
            } else {
                super.onBackPressed();
            }
        }
    }

    public final void checkLocationAndPermissions(View v) {
        int canUseAccurateLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int canUseCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Neither location permission is held. When a rationale is due nothing is requested here;
        // otherwise both permissions are asked for under request code 10.
        if (canUseAccurateLocation != PackageManager.PERMISSION_GRANTED &&
                canUseCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                System.out.println();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                return;
            }
        } else {

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean isGpsEnable = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Only the GPS provider is checked, so with GPS off the location settings prompt
            // appears even if network location is on. A failed settings check is passed to
            // resolveLocationError.
            if (!isGpsEnable) {
                Task<LocationSettingsResponse> locationSettingsResponseTask = AppUtils2.checkLocationSettings(this);
                locationSettingsResponseTask.addOnFailureListener(this, e -> resolveLocationError(e));
            }
        }
    }

    public final void openCardsScreen() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            AppUtils2.showLoginScreen(this, false, true);

        } else {
            // Because && binds tighter than ||, the toast shows when the city id is none of 1, 13,
            // 29 or 22, or when the enable_cards resource is false; cards open only for those four
            // ids with the flag on.
            if (cityConfig.getCityId() != 1 && cityConfig.getCityId() != 13 && cityConfig.getCityId() != 29 && cityConfig.getCityId() != 22 || !getResources().getBoolean(R.bool.enable_cards)) {
                Toast.makeText(this, getString(R.string.no_cards_for_city_yet), Toast.LENGTH_LONG).show();
            } else {
                Intent cardsIntent = new Intent(this, CardsActivity.class);
                cardsIntent.putExtra("extra-config-ciudad", cityConfig);
                startActivity(cardsIntent);
            }
        }
    }

    public final void showReportDurationDialog(View view) {
        ItemListDialog dialog = ItemListDialog.newInstance(affectedRoutes);
        dialog.show(this.getSupportFragmentManager(), "report_set_duration");
        dialog.setListener((id, name, tag) -> updateSuggestions(id, name, tag));
    }

    public final void useMyLocation(final int id, final View view) {
        if (cityConfig == null)
            return;

        // Returns without feedback when there is no city config, location is disabled, or neither
        // permission is granted.
        if (!checkLocationEnabled())
            return;

        int canUseAccurateLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int canUseCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (canUseAccurateLocation != PackageManager.PERMISSION_GRANTED &&
                canUseCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Task<Location> task = LocationServices.getFusedLocationProviderClient(this).getLastLocation();

        task.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    // getLastLocation can succeed with a null result when there is no recent fix.
                    // The retry action then repeats the same item click with the same id.
                    if (task.getResult() != null) {
                        LatLng position = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                        forwardLatLng(MapsActivity.this, position);

                        // Analytics event for the current-location pick. Latitude and longitude
                        // are included only when the user has a stored location.
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                        bundle.putString("os", "android");
                        bundle.putString("set_location_to","user_report_search_bar");
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                        AppUtils2.logEvent(MapsActivity.this, "use_my_location",bundle);

                    } else {
                        AppUtils2.makeSnackbar(getBannerView(MapsActivity.this), R.string.resource_not_available, Snackbar.LENGTH_LONG)
                                .setAction(2132018357, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onItemClicked(MapsActivity.this, id, getBannerView(MapsActivity.this));
                                    }
                                });
                    }
                } else {
                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getDebugInfo());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                    AppUtils2.makeTextSnackbar(getBannerView(MapsActivity.this), "No hay ubicación disponible. Reintente nuevamente...", Snackbar.LENGTH_LONG)
                            .setAction(2132018358, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onItemClicked(MapsActivity.this, id, getBannerView(MapsActivity.this));
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        corePrefs.getBoolean("core.uma.shared.preferences.initialized", false);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    if (bottomSheetDialog != null) {
                        bottomSheetDialog.dismiss();
                    }
                    saveFavPlace(data.getStringExtra("location-name"), data.getParcelableExtra("location-position"),
                            data.getStringExtra("extra-place-type"), data.getStringExtra("extra-place-address"));

                }
                break;

            case 17:
                if (resultCode == RESULT_OK) {
                    int targetW = photoImage.getWidth();
                    int targetH = photoImage.getHeight();

                    // Get the dimensions of the bitmap
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // First pass only reads the photo's dimensions into outWidth and outHeight
                    // without allocating pixels. It must run before the scale factor is computed.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cacheFile.getPath(), bmOptions);
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Determine how much to scale down the image
                    int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
                    // Decode the image file into a Bitmap sized to fill the view
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    pinBitmap = BitmapFactory.decodeFile(cacheFile.getPath(), bmOptions);
                    // Setup the picture with the correct scale factor
                    photoImage.setImageDrawable(new BitmapDrawable(getResources(), pinBitmap));
                    photoHint.setVisibility(View.GONE);
                    cameraIcon.setImageResource(R.drawable.ic_photo_library_24dp);

                }
                break;

            case 22:
                if (resultCode == RESULT_OK ) {
                    try {

                        // A non-null city config triggers a full reload: station markers cleared,
                        // config applied, reports emptied and reloaded, sheet reset, favorites
                        // reloaded, and cityChanged set.
                        cityConfig =  data.getParcelableExtra("extra-config-ciudad");
                        
                        City city =  data.getParcelableExtra("extra-city");
                        Country country =  data.getParcelableExtra("extra-country");
                        // A deep-link URI returned by the city picker is copied onto this
                        // activity's intent.
                        if ( data.getData() != null && data.getScheme() != null) {
                            getIntent().setData(data.getData());
                        }
                        
                        if ( ( cityConfig ) != null) {
                            clearStationMarkers();
                            applyCityConfig(cityConfig,false);
                            userReports.clear();
                            requestLastLocation2();
                            loadUserReports();
                            bottomScrollView.scrollTo(0, 0);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            continueInit(0);
                            loadFavPlaces();
                            showAlertsAndReports(alerts, userReports);
                            cityChanged = true;
                        } else {
                            Toast.makeText(this, getString(R.string.ciudad_predeterminada_no_definida), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Cancelling the picker is tolerated only when a current city was stored
                    // before. With no stored city (-1) the activity finishes.
                    int currentCity =  cityPrefs.getInt("pref-current-city",-1);
                    if (currentCity == -1) {
                        Toast.makeText(this, getString(R.string.ciudad_predeterminada_no_definida), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;

            case 20:
                bottomSheetDialog.dismiss();
                if (data != null) {
                    String locationName = data.getStringExtra("location-name");
                    LatLng locationPosition = data.getParcelableExtra("location-position");
                    FavPlace place = data.getParcelableExtra("extra-place");
                    onLocationSelected(locationName, locationPosition, place);
                }
                // fall through
            case 26:
                if (data != null && data.getBooleanExtra("stop_fav_changed_complete", false)) {
                    continueInit(0);
                    if (placesAdapter != null && favoritesAdapter != null) {
                        placesAdapter.notifyDataSetChanged();
                        favoritesAdapter.notifyDataSetChanged();
                    }
                } else if (data != null && data.getBooleanExtra("stop_fav_changed", false)) {
                    // The list refresh is deferred by three seconds rather than run immediately
                    // like the complete case above.
                    Handler refreshHandler2 = new Handler();
                    refreshHandler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshListViews();
                        }
                    }, 3000); // 3000ms delay
                }
                // fall through
            case 13:
                // RESULT_FIRST_USER resets favorite routes and places to empty home and work
                // entries with zero coordinates for the current city, clears cached stops, wipes
                // the stored favorites and hides the ad container.
                if (resultCode == RESULT_FIRST_USER) {

                    // Reinitialize "Home" and "Work" favorites from scratch
                    UalabeeUser.getInstance().setFavRoutes(new LinkedHashMap<>(), this);
                    favPlaces.clear();
                    FavPlace place1 = new FavPlace("", "", new com.google.firebase.firestore.GeoPoint(0, 0), cityConfig.getCityId(), "home", null);
                    favPlaces.add(place1);
                    FavPlace place2 = new FavPlace("", "", new com.google.firebase.firestore.GeoPoint(0, 0), cityConfig.getCityId(), "work", null);
                    favPlaces.add(place2);
                    // The copy is taken before the placeholder is added, so favoritesAdapter
                    // receives only the blank home and work entries, while placesAdapter's list
                    // may also hold the placeholder.
                    ArrayList favPlaces2 =  (ArrayList<FavPlace>) favPlaces.clone();
                    // The add-place placeholder exists only while the remote config flag
                    // ex_favorite_menu_redesign is false.
                    if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
                        FavPlace addPlacePlaceholder = new FavPlace("", "add_place_placeholder", new com.google.firebase.firestore.GeoPoint(0, 0), cityConfig.getCityId(), "add_place_placeholder", null);
                        favPlaces.add(addPlacePlaceholder);
                    }
                    if (cachedStops != null) {
                       cachedStops.clear();
                    }
                    placesAdapter.notifyDataSetChanged();
                    favoritesAdapter.notifyDataSetChanged();
                    favoritesAdapter.setFavPlaces(favPlaces2);

                    // The Room delete runs on its own thread to keep database work off the main
                    // thread. The in-memory lists above are already reset without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils2.getDatabase(MapsActivity.this).favoriteDao().deleteAll();
                        }
                    }).start();
                    adContainer.setVisibility(View.GONE);

                } else {
                    int currentCity =  cityPrefs.getInt("pref-current-city",-1);
                    if (currentCity == -1) {
                        Toast.makeText(this, getString(R.string.ciudad_predeterminada_no_definida), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;

            case 3:

                updateProfileHeader();
                loadFavPlaces();
                isLocationEnabled = false;
                continueInit(0);
                AppUtils2.syncUserData(this, true, cityConfig.getCityId());

                // Cancelling login clears the flag, and the check below short-circuits before
                // getCurrentUser is read.
                if (resultCode == RESULT_CANCELED) {
                    // The user cancelled the login; reset the flag.
                    awaitingAppReview = false;
                }

                // If the flag is set, user just logged in, and is not anonymous, proceed.
                if (awaitingAppReview && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    awaitingAppReview = false; // Consume the flag

                    // Enter report mode after a delay
                    new Handler().postDelayed(this::enterReportMode, 2000); // 2-second delay
                }
                // fall through
            case 19:
                if (data != null && data.getBooleanExtra("extra-log-in", false)) {
                    updateProfileHeader();
                    loadFavPlaces();
                }

                break;
            case 2: {
                if (resultCode == RESULT_OK) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    emailIntent.setData(Uri.parse("mailto:contacto@app.example?subject="
                            + Uri.encode("Android (" + Build.VERSION.RELEASE + "): Incidencia")));
                    // Attaches pic.jpg from the app's external files directory to the support
                    // email. A missing mail client shows a snackbar instead of crashing.
                    Uri uri = Uri.fromFile(new File(getExternalFilesDir(null), "pic.jpg"));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Enviar mail a " + getString(R.string.app_name)));
                    } catch (ActivityNotFoundException ex) {
                        // No existe un cliente mail instalado
                        showSnackbar("No tienes un cliente de e-mail instalado", Snackbar.LENGTH_SHORT);
                    }

                }
                break;
            }
            case 14: {
                if (data != null) {
                    if (data.getBooleanExtra("extra-log-in", false)) {
                        refreshUserState();
                        loadFavPlaces();
                    }
                    String userReportId = data.getStringExtra("extra-user-report_id");
                    if (userReportId != null && !userReportId.isEmpty()) {
                        scrollToUserReport(userReportId);
                    }
                }

                break;
            }
            case 23:
                // Only RESULT_FIRST_USER triggers another update check.
                if (resultCode == RESULT_FIRST_USER) {
                    checkForAppUpdate();
                }
                break;
            case 25:
                if (data != null) {
                    String userReportId = data.getStringExtra("extra-user-report_id");
                    if (userReportId != null && !userReportId.isEmpty()) {
                        scrollToUserReport(userReportId);
                    }
                }
                // fall through
            case 27:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLocationButton();
                    }
                },100);

                break;
        }

    }

    @Override
    public void onDestroy() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // Before teardown, asks Play for the update state so a ready update can be completed.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> completeUpdateIfReady(appUpdateManager, appUpdateInfo));

        super.onDestroy();
    }

}
