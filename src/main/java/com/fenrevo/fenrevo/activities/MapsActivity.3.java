package com.fenrevo.fenrevo.activities;

import helpers.PermissionRequester;

import listeners.ShareImageListener;
import app.adapters.BottomSheetController;

import base.BaseActivity;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import utils.AppUtils;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * These are static, so they are shared by every instance and outlive a recreated activity.
     * showReportToast reads actionTypes without an activity reference.
     */
    public static boolean isMapReady;
    public static boolean isFirstStart;
    public static ArrayList<ActionType> actionTypes = new ArrayList<>();
    public View overlayView;
    public ProgressBar progressBar;
    public ImageView centerMarkerImage;
    public RelativeLayout searchLayout;
    public FavPlace selectedFavPlace;
    public SharedPreferences cityPrefs;
    public View rootView;
    public String fromAddress;
    public LatLng destinationLatLng;
    public String toAddress;
    public int iconAWidth;
    public LatLng cameraTarget;
    public LatLng currentLatLng;
    public int iconAHeight;
    public LatLng mapCenter;
    public int iconBWidth;
    public Dialog progressDialog;
    public int iconBHeight;
    public boolean isSheetExpanded;
    public String lastQuery;
    public TextView distanceText;
    public BroadcastReceiver connectivityReceiver;
    public Handler uiHandler;
    public Task cityConfigTask;
    public Handler refreshHandler;
    public TextView etaText;
    public Handler locationHandler;
    public PermissionRequester permissionRequester;
    public TextView statusText;
    public View anchorView;
    public View onlineLayout;
    public ConstraintLayout rootLayout;
    public RelativeLayout bottomBar;
    public LottieAnimationView loadingAnimation;
    public ImageView menuIcon;
    public JSONArray affectedRoutesJson;
    public RecyclerView favRecycler;
    public SharedPreferences defaultPrefs;
    public RecyclerView stopList;
    public String iconA;
    public View loadingView;
    public FrameLayout contentFrame;
    public String iconB;
    public ExtendedFloatingActionButton fab;
    public AppUpdateManager appUpdateManager;
    public BottomSheetController bottomSheetController;
    public ExtendedFloatingActionButton reportFab;
    public RelativeLayout filterPanel;
    public RelativeLayout mapOverlay;
    public ExtendedFloatingActionButton cancelFab;
    public RecyclerView resultsList;
    public float iconAAnchorX;
    public FrameLayout bottomPadFrame;
    public float iconAAnchorY;
    public float iconBAnchorX;
    public LinearLayout toolbarLayout;
    public ImageView markerIcon;
    public float iconBAnchorY;
    public RecyclerView reportTypeList;
    public MaterialButton confirmButton;
    public TextView reportTitle;
    public LinearLayoutCompat actionPanel;
    public Location lastLocation = null;
    /**
     * Starts as the task of a fresh TaskCompletionSource that nothing completes, so listeners
     * attached before setPendingTask replaces it never fire.
     */
    public Task pendingTask = new TaskCompletionSource<>().getTask();
    public final ArrayList favPlaces = new ArrayList<>();
    public ArrayList bikeStations = new ArrayList<>();
    public ConfigCiudad cityCenter = null;
    public ArrayList affectedRoutes = new ArrayList<>();
    /**
     * -1 means no city has been requested yet.
     */
    public int requestedCityId = -1;
    public String lastAction = "-1";
    public ArrayList cachedStops = new ArrayList<>();
    public boolean isMapLoaded = false;
    public boolean autoCenter = true;
    public boolean isSearching = false;
    public int retryCount = 0;
    public boolean isRefreshing = false;
    public boolean isCameraMoving = false;
    public ArrayList cachedCityCenters = null;
    public boolean bikeStationsLoaded = false;
    public boolean adsRequested = false;
    public boolean pendingModeration = false;
    public final boolean isDebug;
    public boolean adsLoading;
    public boolean showedAdsHint;
    public boolean adsConfigLoadStarted;
    public Float bearing;
    public boolean hasLocationPermission;
    public int bottomPaddingDp;
    public MapAction lastMapAction;

    /**
     * Passed to resolveAddress to say which of these three points the resolved address belongs to.
     */
    public enum LocationRole {
        FROM, DESTINATION, REPORT
    }

    /**
     * Looks up a favourite place by id on a new background thread and returns a task for the row.
     * Only success is ever set: if the lookup throws, the exception goes to Crashlytics and the
     * returned task stays pending, so neither success nor failure listeners run.
     */
    public static Task loadFavPlaceTask(int favId, Context context) {
        TaskCompletionSource<FavPlace> tcs = new TaskCompletionSource<>();

        new Thread(() -> {
            try {
                AppDatabase db = AppUtils.getDatabase(context.getApplicationContext());

                tcs.trySetResult(db.favPlaceDao().getById(favId));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }).start();

        return tcs.getTask();
    }

    public static Dialog getProgressDialog(MapsActivity activity) {
        return activity.progressDialog;
    }

    public static ExtendedFloatingActionButton getReportFab(MapsActivity activity) {
        return activity.reportFab;
    }

    public static void invokeResetSearch(MapsActivity activity) {
        activity.resetSearch();
    }

    public static int getRequestedCityId(MapsActivity activity) {
        return activity.requestedCityId;
    }

    /**
     * The static setters return the value they assign, so a caller can use the assignment as an
     * expression. The static getters and invoke methods give outside callers access to this
     * activity's fields and methods.
     */
    public static ArrayList setBikeStations(MapsActivity activity, ArrayList list) {
        activity.bikeStations = list;
        return list;
    }

    public static ProgressBar getProgressBar(MapsActivity activity) {
        return activity.progressBar;
    }

    public static ImageView getMarkerIcon(MapsActivity activity) {
        return activity.markerIcon;
    }

    public static View getRootView(MapsActivity activity) {
        return activity.rootView;
    }

    public static boolean getCameraMoving(MapsActivity activity) {
        return activity.isCameraMoving;
    }

    public static String setFromAddress(MapsActivity activity, String address) {
        activity.fromAddress = address;
        return address;
    }

    public static ExtendedFloatingActionButton getFab(MapsActivity activity) {
        return activity.fab;
    }

    public static RelativeLayout getFilterPanel(MapsActivity activity) {
        return activity.filterPanel;
    }

    public static Task invokeLoadCityConfig(MapsActivity activity) {
        return activity.loadCityConfig();
    }

    public static boolean getAdsRequested(MapsActivity activity) {
        return activity.adsRequested;
    }

    public static String getToAddress(MapsActivity activity) {
        return activity.toAddress;
    }

    public static LinearLayoutCompat getActionPanel(MapsActivity activity) {
        return activity.actionPanel;
    }

    public static RelativeLayout getMapOverlay(MapsActivity activity) {
        return activity.mapOverlay;
    }

    public static void invokeLoadFavorites(MapsActivity activity) {
        activity.loadFavorites();
    }

    public static boolean setAdsRequested(MapsActivity activity, boolean value) {
        activity.adsRequested = value;
        return value;
    }

    public static String setToAddress(MapsActivity activity, String address) {
        activity.toAddress = address;
        return address;
    }

    public static FrameLayout getContentFrame(MapsActivity activity) {
        return activity.contentFrame;
    }

    public static RecyclerView getResultsList(MapsActivity activity) {
        return activity.resultsList;
    }

    public static boolean getSheetExpanded(MapsActivity activity) {
        return activity.isSheetExpanded;
    }

    public static LatLng getCameraTarget(MapsActivity activity) {
        return activity.cameraTarget;
    }

    public static View getLoadingView(MapsActivity activity) {
        return activity.loadingView;
    }

    /**
     * Shows the reward toast at once and, when report_icon_custom is set, a share dialog 3.5 s
     * later followed by the points toast. context must be an Activity, because it is cast to one
     * for the inflater and the finishing check.
     */
    public static void showReportToast(String text, String text2, String tt, JSONObject locationData, Context context) {
        String message = context.getString(R.string.app_email, context.getString(R.string.app_provider));
        String iconUrl = null;

        // Any JSON error stops the remaining reads. Without status_id the default provider message
        // is kept and iconUrl stays null. A status_id above 0 switches to the reported message,
        // and report_picture_url, when present, takes precedence over icon_url.
        try {
            if (locationData.getInt("status_id") > 0) {
                message = context.getString(R.string.app_reported);
            }
            iconUrl = locationData.getString("icon_url");
            if (locationData.has("report_picture_url"))
                iconUrl = locationData.getString("report_picture_url");
        } catch (Exception e) {
            e.printStackTrace();

        }

        final Activity activity = (Activity) (context);
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a non-null root from findViewById, inflate attaches the layout to that root and
        // returns the root. When the id is not in the current layout, root is null and the bare
        // layout is returned.
        View toastLayout = inflater.inflate(R.layout.layout_report_toast_received_reward, activity.findViewById(R.id.layoutForReportToastReceivedReward));

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);

        toast.show();


        // With the flag off, only the first toast is shown; the dialog and the points toast are
        // skipped.
        if (!context.getResources().getBoolean(R.bool.report_icon_custom)) {
            return;
        }
        // Initialize dialog
        Dialog dialog = new Dialog(context);

        // set custom dialog
        dialog.setContentView(R.layout.layout_report_toast_received_reward);

        if (dialog.getWindow() != null) {
            // set transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparentGrey)));
        }
        dialog.setCancelable(true);

        TextView reportTitle = dialog.findViewById(R.id.reportTitle);
        TextView reportDescription = dialog.findViewById(R.id.reportDescription);
        TextView textViewReport = dialog.findViewById(R.id.reportText);
        ImageView resultView = dialog.findViewById(R.id.img1);
        ImageView resultShadow = dialog.findViewById(R.id.img3);
        ImageView resultCard= dialog.findViewById(R.id.card);
        ImageView resultFacebook= dialog.findViewById(R.id.imageView3);
        ShareImageListener successListener= new ShareImageListener(resultView, message,
                context, resultShadow, resultCard,locationData,resultFacebook);

        Task task = AppUtils.loadReportImage(text, text2, tt, iconUrl, true, context);
        // A failed image load is only logged. On success, ShareImageListener fills the dialog's
        // image views.
        task.addOnFailureListener
                (MapsActivity::logError).addOnSuccessListener(successListener);
        LinearLayout reportQuestion = dialog.findViewById(R.id.reportLyt);
        // Size unit 2 is TypedValue.COMPLEX_UNIT_SP, so the title is 16sp.
        reportTitle.setText(R.string.too);
        ((TextView) reportTitle).setTextSize(2, 16f);
        ((TextView) reportTitle).setTypeface(reportTitle.getTypeface(), Typeface.BOLD);

        reportDescription.setText(R.string.thanks2);
        textViewReport.setVisibility(View.VISIBLE);
        reportQuestion.setVisibility(View.VISIBLE);
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();

        // The delay lets the toast appear first. The check keeps dialog.show() from running on an
        // activity whose window is going away.
        handler.postDelayed(new Runnable() {
            public void run() {
                // no se muestra el diálogo si la actividad se está cerrando

                if (!((Activity) context).isFinishing())
                    dialog.show();
            }
        }, 3500);

        long score = 0;

        // There is no break, so if several action types have the id "alert_create", the last one's
        // pending score wins. If none matches, the score stays 0.
        for (int i = 0; i < actionTypes.size(); i++) {

            ActionType se = actionTypes.get(i);
            if (se.getId().equals("alert_create")) {
                score = se.getPendingScore();
            }
        }

        // For example, a score of 1 gives "+ 1 " followed by the singular point string, while 0 or
        // 5 take the plural form, as in "+ 5 " plus points.
        String custom = "+ " + score + " ";
        if (score == 1)
            custom = custom + context.getString(R.string.point);
        else
            custom = custom + context.getString(R.string.points);

        showUserToast(custom, context);

    }

    public static boolean getSearching(MapsActivity activity) {
        return activity.isSearching;
    }

    public static View getOnlineLayout(MapsActivity activity) {
        return activity.onlineLayout;
    }

    public static boolean setSheetExpanded(MapsActivity activity, boolean value) {
        activity.isSheetExpanded = value;
        return value;
    }

    public static LatLng setCameraTarget(MapsActivity activity, LatLng lng) {
        activity.cameraTarget = lng;
        return lng;
    }

    public static RecyclerView getStopList(MapsActivity activity) {
        return activity.stopList;
    }

    public static boolean setSearching(MapsActivity activity, boolean value) {
        activity.isSearching = value;
        return value;
    }

    public static int getBottomPaddingDp(MapsActivity activity) {
        return activity.bottomPaddingDp;
    }

    public static String setIconA(MapsActivity activity, String icon) {
        activity.iconA = icon;
        return icon;
    }

    public static boolean getPendingModeration(MapsActivity activity) {
        return activity.pendingModeration;
    }

    public static void invokeHideSearchResults(MapsActivity activity) {
        activity.hideSearchResults();
    }

    public static RelativeLayout getBottomBar(MapsActivity activity) {
        return activity.bottomBar;
    }

    public static String setIconB(MapsActivity activity, String icon) {
        activity.iconB = icon;
        return icon;
    }

    public static boolean setPendingModeration(MapsActivity activity, boolean value) {
        activity.pendingModeration = value;
        return value;
    }

    public static Task getCityConfigTask(MapsActivity activity) {
        return activity.cityConfigTask;
    }

    public static ConstraintLayout getRootLayout(MapsActivity activity) {
        return activity.rootLayout;
    }

    public static int setIconAWidth(MapsActivity activity, int value) {
        activity.iconAWidth = value;
        return value;
    }

    public static LatLng getDestinationLatLng(MapsActivity activity) {
        return activity.destinationLatLng;
    }

    public static View getOverlayView(MapsActivity activity) {
        return activity.overlayView;
    }

    public static FrameLayout getBottomPadFrame(MapsActivity activity) {
        return activity.bottomPadFrame;
    }

    public static int setIconAHeight(MapsActivity activity, int value) {
        activity.iconAHeight = value;
        return value;
    }

    public static LatLng setDestinationLatLng(MapsActivity activity, LatLng lng) {
        activity.destinationLatLng = lng;
        return lng;
    }

    public static RelativeLayout getSearchLayout(MapsActivity activity) {
        return activity.searchLayout;
    }

    public static void invokeShowReportPanel(MapsActivity activity) {
        activity.showReportPanel();
    }

    public static int setIconBWidth(MapsActivity activity, int value) {
        activity.iconBWidth = value;
        return value;
    }

    public static void invokeAnimateCamera(MapsActivity activity, float zoom, LatLng lng) {
        activity.animateCamera(zoom, lng);
    }

    public static void logFailure(Exception e) {
        Log.e("MapsActivity", "onFailure: e", e);
    }

    public static ExtendedFloatingActionButton getCancelFab(MapsActivity activity) {
        return activity.cancelFab;
    }

    public static ImageView getCenterMarkerImage(MapsActivity activity) {
        return activity.centerMarkerImage;
    }

    public static int setIconBHeight(MapsActivity activity, int value) {
        activity.iconBHeight = value;
        return value;
    }

    public static Task getPendingTask(MapsActivity activity) {
        return activity.pendingTask;
    }

    public static void invokeShowMessage(MapsActivity activity, String text, int value) {
        activity.showMessage(text, value);
    }

    public static void invokeRefreshMap(MapsActivity activity) {
        activity.refreshMap();
    }

    public static float setIconAAnchorX(MapsActivity activity, float value) {
        activity.iconAAnchorX = value;
        return value;
    }

    public static Task setPendingTask(MapsActivity activity, Task task) {
        activity.pendingTask = task;
        return task;
    }

    public static FavPlace getSelectedFavPlace(MapsActivity activity) {
        return activity.selectedFavPlace;
    }

    public static PermissionRequester getPermissionRequester(MapsActivity activity) {
        return activity.permissionRequester;
    }

    public static void invokeSetBottomPadding(MapsActivity activity, int value, View view) {
        activity.setBottomPadding(value, view);
    }

    public static Task invokeResolveAddress(MapsActivity activity, ConfigCiudad ciudad, LatLng lng, LocationRole role, CancellationToken token) {
        return activity.resolveAddress(ciudad, lng, role, token);
    }

    public static FavPlace setSelectedFavPlace(MapsActivity activity, FavPlace place) {
        activity.selectedFavPlace = place;
        return place;
    }

    public static void invokeSearchAddress(MapsActivity activity, String text) {
        activity.searchAddress(text);
    }

    public static float setIconAAnchorY(MapsActivity activity, float value) {
        activity.iconAAnchorY = value;
        return value;
    }

    public static LinearLayout getToolbarLayout(MapsActivity activity) {
        return activity.toolbarLayout;
    }

    public static void invokeOpenFavPlace(MapsActivity activity, FavPlace place) {
        activity.openFavPlace(place);
    }

    public static void invokeUpdateLayout(MapsActivity activity) {
        activity.updateLayout();
    }

    public static float setIconBAnchorX(MapsActivity activity, float value) {
        activity.iconBAnchorX = value;
        return value;
    }

    public static TextView getReportTitle(MapsActivity activity) {
        return activity.reportTitle;
    }

    public static RecyclerView getFavRecycler(MapsActivity activity) {
        return activity.favRecycler;
    }

    public static LatLng getCurrentLatLng(MapsActivity activity) {
        return activity.currentLatLng;
    }

    public static float setIconBAnchorY(MapsActivity activity, float value) {
        activity.iconBAnchorY = value;
        return value;
    }

    public static String getLastAction(MapsActivity activity) {
        return activity.lastAction;
    }

    /**
     * When neither fine nor coarse location permission is granted, no location is requested. If in
     * addition no city is stored (-1), the city picker opens with request code 22, carrying the
     * stored country and city ids, the city centre and the last location.
     */
    private void requestLocationUpdates() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (cityPrefs.getInt("pref-current-city", -1) == -1) {
                Intent intentC = new Intent(this, CountriesActivity.class);
                intentC.putExtra("extra-pref-current-country-id", cityPrefs.getInt("pref-current-country", -1));
                intentC.putExtra("extra-pref-current-city-id", cityPrefs.getInt("pref-current-city", -1));
                intentC.putExtra("extra-city-location", cityCenter);
                intentC.putExtra("extra-my-location", lastLocation);

                // Forwards the launching deep link to the picker only when both data and scheme
                // are present.
                if (getIntent().getData() != null && getIntent().getScheme() != null) {
                    intentC.setData(getIntent().getData());
                }
                startActivityForResult(intentC, 22);
            }
            return;
        }
        // The listeners are bound to this activity, so they are dropped when it stops.
        // getLastLocation can deliver null when no fix is cached, and onLocationReceived gets that
        // null as is.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, (OnSuccessListener<Location>) location -> {onLocationReceived(location);}).addOnFailureListener(this, (OnFailureListener) e -> onLocationFailed(e));
    }

    public static boolean setBikeStationsLoaded(MapsActivity activity, boolean value) {
        activity.bikeStationsLoaded = value;
        return value;
    }

    public static void invokeSetDestination(MapsActivity activity, LatLng lng) {
        activity.setDestination(lng);
    }

    public static ArrayList getCachedCityCenters(MapsActivity activity) {
        return activity.cachedCityCenters;
    }

    public static ArrayList getAffectedRoutes(MapsActivity activity) {
        return activity.affectedRoutes;
    }

    /**
     * Stores the city's id through the application context, so the call does not need a live
     * activity.
     */
    public static void saveCityId(ConfigCiudad city, Task t) {
        AppUtils.storeCityId(UalabeeApplication.getAppContext(), city.getCityId());
    }

    public static void invokeCheckForUpdates(MapsActivity activity) {
        activity.checkForUpdates();
    }

    public static SpannableString invokeBuildBadgeText(MapsActivity activity, int value) {
        return activity.buildBadgeText(value);
    }

    public static ArrayList setCachedCityCenters(MapsActivity activity, ArrayList list) {
        activity.cachedCityCenters = list;
        return list;
    }

    public static ArrayList setAffectedRoutes(MapsActivity activity, ArrayList list) {
        activity.affectedRoutes = list;
        return list;
    }

    /**
     * Like saveCityId, but also stores the flag as true alongside the id.
     */
    public static void saveCityIdAndFlag(ConfigCiudad city, Task t) {
        AppUtils.storeCityIdFlag(UalabeeApplication.getAppContext(), true, city.getCityId());
    }

    public static TextView getDistanceText(MapsActivity activity) {
        return activity.distanceText;
    }

    public static View getAnchorView(MapsActivity activity) {
        return activity.anchorView;
    }

    public static boolean getAdsConfigLoadStarted(MapsActivity activity) {
        return activity.adsConfigLoadStarted;
    }

    public static RecyclerView getReportTypeList(MapsActivity activity) {
        return activity.reportTypeList;
    }

    /**
     * A null map is ignored. Otherwise the standard style from raw resources replaces the current
     * one.
     */
    public static void applyMapStyle(GoogleMap gMap, Context context) {
        if (gMap != null) {
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_standard);
            gMap.setMapStyle(style);
        }
    }

    /**
     * Unlike requestLocationUpdates, which proceeds if either permission is granted, this asks for
     * a location only when both fine and coarse are granted. The activity snapshot below runs
     * regardless of permissions.
     */
    public static void requestDeviceLocation(final Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // A null last location leaves the user's previously stored location
                        // unchanged.
                        if (task.getResult() != null) {
                            Location loc = task.getResult();
                            UalabeeUser.getInstance().setLocation(loc);

                        }

                    } else {
                        if (task.getException() != null)
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                        else
                            Log.e("MapsActivity", "Exception is NULL", task.getException());
                        // getClass() here is the anonymous listener's class, not MapsActivity,
                        // hence the explicit "MapsActivity" text in the log line.
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils.getRouteDebugInfo());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());

                    }
                }
            });
        }
        // On success, the most probable activity's string form goes to the shared UalabeeUser
        // singleton. Failures are logged and recorded the same way as location failures.
        Awareness.getSnapshotClient(context).getDetectedActivity()
                .addOnCompleteListener(new OnCompleteListener<DetectedActivityResponse>() {
                    @Override
                    public void onComplete(Task<DetectedActivityResponse> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                ActivityRecognitionResult ar = task.getResult().getActivityRecognitionResult();

                                DetectedActivity probableActivity = ar.getMostProbableActivity();
                                com.fenrevo.fenrevo.objects.UalabeeUser.getInstance().setCurrentActivity(probableActivity.toString());
                                System.out.println("probableActivity = " + probableActivity);
                                System.out.println("ar.toString() = " + ar);
                            }
                        } else {
                            if (task.getException() != null)
                                Log.e("MapsActivity", task.getException().toString(), task.getException());
                            else
                                Log.e("MapsActivity", "Exception is NULL", task.getException());
                            FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils.getRouteDebugInfo());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    public static TextView getStatusText(MapsActivity activity) {
        return activity.statusText;
    }

    public static void invokeShowSearchPanel(MapsActivity activity) {
        activity.showSearchPanel();
    }

    public static boolean setAdsConfigLoadStarted(MapsActivity activity, boolean value) {
        activity.adsConfigLoadStarted = value;
        return value;
    }

    public static boolean getRefreshing(MapsActivity activity) {
        return activity.isRefreshing;
    }

    public static SharedPreferences getCityPrefs(MapsActivity activity) {
        return activity.cityPrefs;
    }

    public static void invokeCloseBottomSheet(MapsActivity activity) {
        activity.closeBottomSheet();
    }

    public static void invokeRefreshReports(MapsActivity activity) {
        activity.refreshReports();
    }

    public static boolean setRefreshing(MapsActivity activity, boolean value) {
        activity.isRefreshing = value;
        return value;
    }

    public static MaterialButton getConfirmButton(MapsActivity activity) {
        return activity.confirmButton;
    }

    public static void invokeLoadNearbyStops(MapsActivity activity) {
        activity.loadNearbyStops();
    }

    public static ArrayList getFavPlaces(MapsActivity activity) {
        return activity.favPlaces;
    }

    public static void invokeShowDistanceTo(MapsActivity activity, Double distance, LatLng lng) {
        activity.showDistanceTo(distance, lng);
    }
}
