package com.fenrevo.fenrevo.activities;

import base.BaseActivity;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import app.dialog.AlertDetailsDialog;
import app.dialog.OpenAppDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import app.util.AppUtils2;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Main map screen. Much of its state sits in public fields and is reached by other components
 * through the static accessors below, so changing the meaning of a field also affects those
 * callers.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static boolean activityOpen;
    public LocationManager locationManager;
    public View overlayView;
    public ProgressBar progressBar;
    public RelativeLayout mapOverlay;
    public GoogleMap googleMap;
    public Handler handler;
    public LinearLayout bottomLayout;
    public SharedPreferences cityPrefs;
    public FrameLayout bottomSheetContainer;
    public Route selectedRoute;
    public View emptyView;
    public CountDownTimer autoRefreshTimer;
    public String lastQuery;
    public LatLng cameraTarget;
    public String pendingQuery;
    public LatLng closerLocation;
    public int selectedIndex;
    public LatLng destinationLatLng;
    public FrameLayout adContainer;
    public LottieAnimationView loadingAnimation;
    public File cacheFile;
    public String stopDetailsMsg;
    public View stubView;
    public NestedScrollView routesScroll;
    public TextView subtitle;
    public boolean isMapLoaded;
    public Dialog loadingDialog;
    public BadgeDrawable badge;
    public String selectedReportId;
    public ConfigCiudad cityConfig;
    public String newsId;
    public TextView subtitleText;
    public SharedPreferences appPrefs;
    public final ArrayList markers3 = new ArrayList<>();
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public ArrayList<Alert> alerts = new ArrayList<>();
    public ArrayList adMarkers = null;
    public ArrayList userReports = new ArrayList<>();
    public boolean useCachedCityConfig = true;
    public ArrayList bikeStations = new ArrayList<>();
    public boolean adsLoaded = false;
    public long lastRefreshTime = 0L;
    public long lastRefreshMillis = 0L;
    public boolean centerOnLocationPending = false;
    public boolean favLinesPending = false;
    public boolean firstFavLinesLoad = true;
    /**
     * -1 means no city was given by a deep link; other code compares against -1 before using it.
     */
    public int requestedCityId = -1;
    /**
     * "-1" means no route id came from a fav_lines link.
     */
    public String lastAction = "-1";
    public boolean cityLoaded = false;
    public boolean isRefreshing2 = false;
    public boolean busy = false;
    public boolean busy2 = false;
    public boolean awaitingAppReview = false;
    public boolean geoIntent = false;
    public boolean pendingLocationUpdate = false;

    public enum MapAction {
        SHOWCASE_STOP,
        ALERT,
        OTHER,
        SEND_USER_REPORT,
        RETURN_USER_TO_DEFAULT_MAP_CENTER,
        STATELESS,
        CENTER_ON_ADDRESS,
        SHOW_USER_REPORT,
        REFILL_SPOTS,
        CENTER_IN_MY_LOCATION,
        SHOW_USER_REPORT_AFTER_OF_SAVE
    }

    // Handles deep links (app scheme, http/https) and geo: intents that opened the activity.
    private void handleDeepLink() {
        if (getIntent().getData() != null) {
            if (getIntent().getScheme() != null) {
                System.out.println("getIntent().getData() = " + getIntent().getData());
                System.out.println("getIntent().getScheme() = " + getIntent().getScheme());
                // Runs for every scheme with a data URI, before the scheme-specific dispatch, so
                // referral handling never depends on which branch matches.
                checkReferralLink();
                switch (getIntent().getScheme()) {
                    case "ualabee":
                    case "http":
                    case "https":
                        // && binds tighter than ||, so this matches either the path form
                        // (/user_reports/<id>, with at least two segments) or the host form (host
                        // user_reports, with any path). In both forms the last path segment is
                        // taken as the report id.
                        if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("user_reports") || getIntent().getData().getHost().equals("user_reports")) {
                            selectedReportId = getIntent().getData().getLastPathSegment();
                            loadStopsInBackground();
                        } else if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("news") || getIntent().getData().getPathSegments().size() > 0 && getIntent().getData().getHost().equals("news")) {
                            newsId = getIntent().getData().getLastPathSegment();
                            // When alerts are not loaded yet, no dialog is shown and newsId keeps
                            // the id.
                            if (alerts.size() > 0) {
                                for (Alert a : alerts) {
                                    if (a.getAlertId().equals(newsId)) {
                                        new AlertDetailsDialog(this, a, getClass().getName(), String.valueOf(cityConfig.getCityId())).show();
                                        // A latitude of exactly 0 is treated as "no location", so
                                        // the camera only moves for alerts that have a position.
                                        // The current zoom is kept.
                                        if (a.getLocation().getLatitude() != 0) {
                                            moveCameraTo(MapAction.ALERT, new LatLng(a.getLocation().getLatitude(), a.getLocation().getLongitude()), googleMap.getCameraPosition().zoom, null);
                                        }

                                        // Clearing the id marks the link as handled, so the same
                                        // alert does not open twice.
                                        newsId = null;
                                        break;
                                    }
                                }
                            }
                        } else if (getIntent().getData().getPathSegments().size() == 1 && getIntent().getData().getPathSegments().get(0).equals("news") || getIntent().getData().getPathSegments().size() == 0 && getIntent().getData().getHost().equals("news")) {
                            // A news link without an id only refreshes the alert list, with the
                            // progress bar shown.
                            isRefreshing2 = true;
                            progressBar.setVisibility(View.VISIBLE);
                            loadAlerts();
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("share_app") || getIntent().getData().getHost().equals("share_app")) {
                            shareApp();
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("new_map_report") || getIntent().getData().getHost().equals("new_map_report")) {
                            // Set before the login check, so it is true even when the login dialog
                            // is shown instead.
                            awaitingAppReview = true;

                            if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                                // The path form /new_map_report/<cityId> puts the city in segment
                                // 1, and the host form puts it in segment 0. Integer.parseInt
                                // throws NumberFormatException when the segment is not numeric.
                                if (getIntent().getData().getPathSegments().size() == 2) {
                                    requestedCityId = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
                                }
                                if (getIntent().getData().getHost().equals("new_map_report") && getIntent().getData().getPathSegments().size() == 1) {
                                    requestedCityId = Integer.parseInt(getIntent().getData().getPathSegments().get(0));
                                }
                                // Without a loaded config nothing is fetched. Otherwise the
                                // requested city is loaded when it differs from the current one,
                                // and the current city is reloaded when no city was requested or
                                // it is the same.
                                if (cityConfig != null) {
                                    if (requestedCityId != -1 && cityConfig.getCityId() != requestedCityId) {
                                        CitiesKt.fetchCityConfig(this, requestedCityId).addOnCompleteListener(task1 -> onConfigLoaded(task1));
                                    } else {
                                        CitiesKt.fetchCityConfig(this, cityConfig.getCityId()).addOnCompleteListener(task1 -> onConfigLoaded(task1));
                                    }
                                }
                            } else {
                                AppUtils2.showLoginDialog(this, false, false);
                            }
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("add_fav_place") || getIntent().getData().getHost().equals("add_fav_place")) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                                Intent intent = new Intent(this, PlacePickerActivity.class);
                                intent.putExtra("extra-config-ciudad", cityConfig);
                                intent.putExtra("extra-place-type", "add_place_placeholder");
                                try {
                                    // The picked place comes back through the activity result with
                                    // request code 5. A failure to start the picker is only
                                    // logged.
                                    startActivityForResult(intent, 5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AppUtils2.showLoginDialog(this, false, true);
                            }
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("send_feedback") || getIntent().getData().getHost().equals("send_feedback")) {
                            sendFeedback();
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("recharge_spots") || getIntent().getData().getHost().equals("recharge_spots")) {
                            // These flags are set before any location work starts, so they are
                            // already in place when the spot results arrive.
                            busy = true;
                            cityLoaded = true;
                            centerOnLocationPending = true;
                            mapOverlay.setVisibility(View.VISIBLE);
                            clearStationMarkers();
                            LatLng cityCenter = new LatLng(cityConfig.getMapConf().getMapCenterLat(), cityConfig.getMapConf().getMapCenterLng());
                            // With a provider on, spots are loaded only through
                            // requestLastLocation, and only when both fine and coarse permission
                            // are granted. With both providers off, spots are loaded within a
                            // radius of 1000 around the city's map center.
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    requestLastLocation();
                                }
                            } else {
                                loadNearbyPlaces(1000d, cityCenter);
                            }
                            // Removing the data keeps a later pass through this method from
                            // running the recharge action again.
                            getIntent().setData(null);
                        } else if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("fav_lines") || getIntent().getData().getHost().equals("fav_lines")) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                                    // firstFavLinesLoad lets a fav_lines link be processed at most
                                    // once per activity instance.
                                    if (firstFavLinesLoad) {
                                        favLinesPending = true;
                                        firstFavLinesLoad = false;
                                        // The host form carries the city id in segment 1 and the
                                        // path form in segment 2. This needs at least two segments
                                        // in the host form and three in the path form.
                                        if (getIntent().getData().getHost().equals("fav_lines")) {
                                            if (getIntent().getData().getPathSegments().get(1) != null && !getIntent().getData().getPathSegments().get(1).isEmpty()) {
                                                requestedCityId = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
                                            }
                                        } else {
                                            if (getIntent().getData().getPathSegments().get(2) != null && !getIntent().getData().getPathSegments().get(2).isEmpty()) {
                                                requestedCityId = Integer.parseInt(getIntent().getData().getPathSegments().get(2));
                                            }
                                        }
                                        // The toast does not stop the flow; the route is still
                                        // requested with the -1 city id.
                                        if (requestedCityId == -1) {
                                            Toast.makeText(this, R.string.ErrorShortLinkExpired, Toast.LENGTH_SHORT).show();
                                        }
                                        if (getIntent().getData().getLastPathSegment() != null && !getIntent().getData().getLastPathSegment().isEmpty()) {
                                            lastAction = getIntent().getData().getLastPathSegment();
                                        }
                                        if (lastAction == "-1") {
                                            Toast.makeText(this, R.string.ErrorShortLinkExpired, Toast.LENGTH_SHORT).show();
                                        }
                                        if (getIntent().getData().getLastPathSegment() != null && !getIntent().getData().getLastPathSegment().isEmpty()) {
                                            lastAction = getIntent().getData().getLastPathSegment();
                                        }
                                        if (lastAction == "-1") {
                                            Toast.makeText(this, R.string.ErrorShortLinkExpired, Toast.LENGTH_SHORT).show();
                                        }
                                        // The result is handled off the UI thread, and the UI work
                                        // inside goes through runOnUiThread.
                                        RoutesKt.fetchRoute(requestedCityId, lastAction).addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(Task task) {
                                                if (task.isSuccessful()) {
                                                    MapsActivity.setSelectedRoute(MapsActivity.this, (Route) task.getResult());
                                                    if (MapsActivity.getSelectedRoute(MapsActivity.this) != null) {
                                                        // The pending flag is cleared before the favorite is
                                                        // added, so a repeated completion cannot add the
                                                        // same route twice.
                                                        if (MapsActivity.isFavLinesPending(MapsActivity.this) && MapsActivity.getRequestedCityId(MapsActivity.this) != -1 && MapsActivity.getLastAction(MapsActivity.this) != "-1") {
                                                            MapsActivity.setFavLinesPending(MapsActivity.this, false);
                                                            AppUtils2.addFavoriteRoute(MapsActivity.this, MapsActivity.getRequestedCityId(MapsActivity.this), MapsActivity.getLastAction(MapsActivity.this), MapsActivity.getSelectedRoute(MapsActivity.this), UalabeeUser.getInstance().getFavRoutes()).addOnCompleteListener(task3 -> MapsActivity.this.runOnUiThread(() -> showFavLineResult(task3)));
                                                        }
                                                    } else {
                                                        // A null route only shows the blocking dialog when
                                                        // the device is offline. With a connection there is
                                                        // no visible feedback.
                                                        if (!MapsActivity.this.isNetworkConnected()) {
                                                            Log.e("MapsActivity", "No se pudo cargar la linea!");
                                                            runOnUiThread(this::showNoInternetDialog);
                                                        }
                                                    }
                                                }
                                            }

                                            private void showFavLineResult(Task task3) {
                                                // Every failure of the add is reported to the user
                                                // as "already a favorite".
                                                if (!task3.isSuccessful()) {
                                                    Toast.makeText(MapsActivity.this, "Esta línea ya está entre tus favoritos", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(MapsActivity.this, "La línea  " + MapsActivity.getSelectedRoute(MapsActivity.this).getRouteName() + " se agregó a tus favoritos ❤️", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            private void showNoInternetDialog() {
                                                var alertDialog = new AlertDialog.Builder(MapsActivity.this);
                                                alertDialog.setMessage("Esta app requiere una conexión a internet activa. Comprueba tu conexión a internet e intenta nuevamente.")
                                                        .setPositiveButton("Reintentar", this::onRetryClicked)
                                                        .setNegativeButton("Salir", this::onExitClicked);
                                                // Non-cancelable, so the user has to choose between
                                                // retrying and leaving the activity.
                                                alertDialog.setCancelable(false);
                                                // The dialog is kept in the activity so other code
                                                // can reach or dismiss it.
                                                MapsActivity.setActiveDialog(MapsActivity.this, alertDialog.create());
                                                MapsActivity.getActiveDialog(MapsActivity.this).show();
                                            }

                                            private void onRetryClicked(DialogInterface dialogInterface, int i) {
                                                MapsActivity.callResetState(MapsActivity.this);
                                            }

                                            private void onExitClicked(DialogInterface dialogInterface, int i) {
                                                MapsActivity.this.finish();
                                            }
                                        });
                                    }
                                } else {
                                    AppUtils2.showLoginDialog(this, false, true);
                                }
                            } else {
                                // With no user at all, an anonymous sign-in runs first. The login
                                // dialog is then shown whether or not that sign-in succeeded.
                                AppUtils2.signInAnonymously(this).addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        AppUtils2.showLoginDialog(MapsActivity.this, false, true);
                                    }
                                });
                            }
                        } else {
                            Log.d("MapsActivity", getIntent().getData().toString());
                        }
                        break;
                    case "geo":
                        geoIntent = true;
                        String gUri = null;
                        try {
                            // Decodes the scheme-specific part. For example,
                            // "geo:-31.4,-64.2?q=Plaza" becomes "-31.4,-64.2?q=Plaza". A decode
                            // failure leaves gUri null, and the intent is then ignored.
                            gUri = URLDecoder.decode(getIntent().getData().getEncodedSchemeSpecificPart(), String.valueOf(Charset.defaultCharset()));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (gUri != null) {
                            // Keeps only the text before '?', so "-31.4,-64.2?q=Plaza" gives
                            // "-31.4,-64.2".
                            var coords = gUri.split("\\?")[0];
                            // A URI such as "geo:?q=Plaza" leaves this empty, and the whole geo
                            // intent is skipped.
                            if (!coords.split(",")[0].isEmpty()) {
                                var lat = Double.parseDouble(coords.split(",")[0]);
                                var lng = Double.parseDouble(coords.split(",")[1]);
                                var loacation = new LatLng(lat, lng);

                                // A 0,0 position means the location is given by name in the query.
                                if (loacation.equals(new LatLng(0, 0))) {
                                    // The name is everything after "?q=", as already decoded.
                                    String locationName = gUri.split("\\?q=")[1];
                                    Geocoder geocoder = new Geocoder(this);
                                    List<Address> addresses;
                                    try {
                                        // Up to 5 matches are requested and only the first is
                                        // used. An empty list throws inside the try, so the
                                        // position stays 0,0.
                                        addresses = geocoder.getFromLocationName(locationName, 5);
                                        if (addresses != null) {
                                            Address location = addresses.get(0);
                                            location.getLatitude();
                                            location.getLongitude();
                                            loacation = new LatLng((location.getLatitude()), (location.getLongitude()));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Without a loaded city, the geo intent is dropped and geoIntent
                                // is reset.
                                if (cityConfig == null) {
                                    Toast.makeText(this, R.string.error_geolocating_must_be_in_region, Toast.LENGTH_LONG).show();
                                    geoIntent = false;
                                    return;
                                }
                                // An effectively final copy is needed for the lambda, because
                                // loacation is reassigned above.
                                var finalLoacation = loacation;
                                CitiesKt.fetchCityConfigForLocation(loacation, this, "MapsActivity", null).addOnCompleteListener(task1 -> onCityConfigLoaded(finalLoacation, task1));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Static accessors used by inner classes and other components.
    public static ArrayList getBikeStations(MapsActivity activity) {
        return activity.bikeStations;
    }

    public static File getCacheFile(MapsActivity activity) {
        return activity.cacheFile;
    }

    public static ArrayList setAdMarkers(MapsActivity activity, ArrayList list) {
        activity.adMarkers = list;
        return list;
    }

    public static LinearLayout getBottomLayout(MapsActivity activity) {
        return activity.bottomLayout;
    }

    /**
     * The dialog is only shown when a city config is available. Without one, the setters still run
     * but nothing appears.
     */
    public static void showBikeStationDetails(CityBikesStation station, ConfigCiudad ciudad, Activity activity) {
        OpenAppDialog dialog = OpenAppDialog.newInstance();
        dialog.setAddress(station.getAddress());
        dialog.setBikesAvailable(station.getBikesAvailable());
        dialog.setDocksAvailable(station.getDocksAvailable());
        if (ciudad != null) {
            dialog.setBikePackageName(ciudad.getConf().getBikePackageName());
            dialog.setCityId(ciudad.getCityId());
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "bike_station_details");
        }
    }

    public static Handler getHandler(MapsActivity activity) {
        return activity.handler;
    }

    public static void callProcessJsonResponse(MapsActivity activity, JSONObject object) {
        activity.processJsonResponse(object);
    }

    public static void callShowAdDialog(MapsActivity activity, AdMarker marker) {
        activity.showAdDialog(marker);
    }

    public static BadgeDrawable getBadge(MapsActivity activity) {
        return activity.badge;
    }

    public static void callValidateDestination(MapsActivity activity, LatLng lng) {
        activity.validateDestination(lng);
    }

    public static ArrayList setBikeStations(MapsActivity activity, ArrayList list) {
        activity.bikeStations = list;
        return list;
    }

    public static Dialog getLoadingDialog(MapsActivity activity) {
        return activity.loadingDialog;
    }

    public static void callOnMarkerSelected(MapsActivity activity, Marker marker) {
        activity.onMarkerSelected(marker);
    }

    public static long getLastRefreshTime(MapsActivity activity) {
        return activity.lastRefreshTime;
    }

    public static ConfigCiudad getConfig(MapsActivity activity) {
        return activity.cityConfig;
    }

    public static LottieAnimationView getLoadingAnimation(MapsActivity activity) {
        return activity.loadingAnimation;
    }

    public static void callLoadStops(MapsActivity activity) {
        activity.loadStops();
    }

    public static boolean getMapLoaded(MapsActivity activity) {
        return activity.isMapLoaded;
    }

    public static long setLastRefreshTime(MapsActivity activity, long time) {
        activity.lastRefreshTime = time;
        return time;
    }

    public static void logFirebaseFailure(Exception e) {
        Log.e("MapsActivity", "onFailure: Firebase", e);
    }

    public static View getOverlayView(MapsActivity activity) {
        return activity.overlayView;
    }

    public static void callSetMenuVisibility(MapsActivity activity, int id) {
        activity.setMenuVisibility(id);
    }

    public static void callApplyCityConfig(MapsActivity activity, ConfigCiudad ciudad, boolean multiCity) {
        activity.applyCityConfig(ciudad, multiCity);
    }

    public static void callShowUserReport(MapsActivity activity, UserReport report, Marker marker) {
        activity.showUserReport(report, marker);
    }

    public static long getLastRefreshMillis(MapsActivity activity) {
        return activity.lastRefreshMillis;
    }

    public static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static boolean callIsValidCode(MapsActivity activity, String code) {
        return activity.isValidCode(code);
    }

    public static NestedScrollView getRoutesScroll(MapsActivity activity) {
        return activity.routesScroll;
    }

    public static boolean getGeoIntent(MapsActivity activity) {
        return activity.geoIntent;
    }

    public static GoogleMap getGoogleMap(MapsActivity activity) {
        return activity.googleMap;
    }

    public static long setLastRefreshMillis(MapsActivity activity, long millis) {
        activity.lastRefreshMillis = millis;
        return millis;
    }

    public static ArrayList getMarkers(MapsActivity activity) {
        return activity.markers3;
    }

    public static boolean isActivityOpen() {
        return activityOpen;
    }

    public static void callRefreshMarkers(MapsActivity activity) {
        activity.refreshMarkers();
    }

    public static View getEmptyView(MapsActivity activity) {
        return activity.emptyView;
    }

    public static void callRefreshBuses(MapsActivity activity) {
        activity.refreshBuses();
    }

    // Restores the last cached city config if present, otherwise fetches the city to show.
    private void loadLastCityConfig() {
        // A missing key and an empty string are both treated as "no cached config".
        if (useCachedCityConfig && cityPrefs.contains("last-city-config-v1") && cityPrefs.getString("last-city-config-v1", "") != null && !cityPrefs.getString("last-city-config-v1", "").equals("")) {
            var sCC = cityPrefs.getString("last-city-config-v1", "");
            // A cached config is applied right away for a fast start, and a fresh copy of the
            // current city is fetched afterwards. A parse that yields null falls through to the
            // normal fetch below.
            cityConfig = new Gson().fromJson(sCC, CitiesKt.configCiudadType);
            if (cityConfig != null) {
                applyCityConfig(cityConfig, true);
                continueInit(0);
                loadUserReports();
                CitiesKt.fetchCityConfig(this, cityPrefs.getInt("pref-current-city", -1)).addOnCompleteListener(task1 -> onConfigLoaded(task1));
                return;
            }
        }
        // A multi-city build with no saved city picks the city from location updates. A
        // single-city build always uses the built-in city id.
        if (getResources().getBoolean(R.bool.is_multi_city)) {
            if (cityPrefs.getInt("pref-current-city", -1) == -1) {
                requestLocationUpdates();
            } else {
                CitiesKt.fetchCityConfig(this, cityPrefs.getInt("pref-current-city", -1)).addOnCompleteListener(task1 -> onConfigLoaded(task1));
            }
        } else {
            CitiesKt.fetchCityConfig(this, getResources().getInteger(R.integer.city_id)).addOnCompleteListener(task1 -> onConfigLoaded(task1));
        }
    }

    // Shows a toast with the signed-in user's photo and the given message.
    public static void showUserToast(String message, Context context) {
        Activity activity = (Activity) context;
        View view = activity.getLayoutInflater().inflate(2131558862, (ViewGroup) activity.findViewById(2131363654));
        ((ImageView) view.findViewById(2131362688))
                .setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
        ((TextView) view.findViewById(2131363599)).setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        // The toast sits centered, shifted 500 pixels down.
        toast.setGravity(Gravity.CENTER, 0, 500);
        toast.show();
    }

    public static ConfigCiudad setConfig(MapsActivity activity, ConfigCiudad config) {
        activity.cityConfig = config;
        return config;
    }

    public static FrameLayout getAdContainer(MapsActivity activity) {
        return activity.adContainer;
    }

    public static boolean getAwaitingAppReview(MapsActivity activity) {
        return activity.awaitingAppReview;
    }

    public static LatLngBounds getCityBounds(MapsActivity activity) {
        return activity.cityBounds;
    }

    public static ArrayList getUserReports(MapsActivity activity) {
        return activity.userReports;
    }
}
