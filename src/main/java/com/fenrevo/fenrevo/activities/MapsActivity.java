package com.fenrevo.fenrevo.activities;

import permission.PermissionRequester;
import adapters.FavPlacesAdapter;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.ReportTypeAdapter;

import base.BaseActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.BottomSheetDialog2;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UserReport;

import app.util.AppUtils2;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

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

    /**
     * This is a non-static inner class, so each receiver holds its activity and works on it
     * through MapsActivity.this.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no extras skips the reload check but still reaches refreshSelection
            // below.
            if (intent.getExtras() != null) {
                NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // Precedence makes this (stops null) or (stops empty and a city config loaded),
                // and in both cases an active, connected network is also required. A null stop
                // list reloads without checking the city config.
                if ((getBusStops(MapsActivity.this) == null
                        || getBusStops(MapsActivity.this).isEmpty() && getCityConfig(MapsActivity.this) != null)
                        && activeNetwork != null && activeNetwork.isConnected()) {
                    reloadCityData(MapsActivity.this);
                    refreshMarkers(MapsActivity.this);
                }
            }
            // Runs on every broadcast, whether or not data was reloaded or the network is up.
            refreshSelection(MapsActivity.this);
        }
    }
    /**
     * Static flags are per process, not per activity. A recreated activity sees the values left by
     * the previous one.
     */
    public static boolean sessionRestored;
    public static boolean locationPermissionAsked;
    public static String lastDestinationPrefKey = "pref-last-used-destination";
    public static long adRotationTime = 8000L;
    /**
     * Static, so one list is shared by every MapsActivity instance. It outlives activity
     * recreation for as long as the process lives.
     */
    public static ArrayList savedDestinations = new ArrayList<>();
    public ImageView markerIcon;
    public View anchorView;
    public ImageView centerPin;
    public LocationManager locationManager;
    public Bitmap pinBitmap;
    public View loadingView;
    public ImageView cameraIcon;
    public ProgressBar progressBar;
    public FrameLayout bottomSheetContainer;
    public ImageView reportImageView;
    public RelativeLayout mapOverlay;
    public TextView headerText;
    public EditText reportEditText;
    public ImageView notificationBadge;
    public ToolTipRelativeLayout tooltipLayout;
    public GoogleMap googleMap;
    public LinearLayout toolbarLayout;
    public Handler uiHandler;
    public PlaceAutocompleteAdapter searchAdapter;
    public TextView destinationLabel;
    public FavPlace selectedFavPlace;
    public LinearLayout reportPanel;
    public SharedPreferences prefs;
    public TextView titleView;
    public FrameLayout loadingOverlay;
    public ProgressDialog progressDialog;
    public String searchText;
    public Route selectedRoute;
    public View rootView;
    public View emptyStateView;
    public CountDownTimer autoRefreshTimer;
    public String reportAddress;
    public String selectedReportId;
    public LatLng mapCenter;
    public SimpleDraweeView logoImage;
    public String newsId;
    public LatLng destinationLatLng;
    public int statusBarHeight;
    public int iconAHeight;
    public LatLng cameraTarget;
    public LatLng currentLatLng;
    public View dimOverlay;
    public int iconBWidth;
    public LatLng pendingLocation;
    public FrameLayout contentFrame;
    public int iconBHeight;
    public Dialog cityDialog;
    public TextView statusTextView;
    public int iconBBaseSize;
    public Dialog loadingDialog;
    public CardView chatCard;
    public boolean isLoading;
    public CardView approvalCard;
    public String selectedDuration;
    public JSONArray routesJson;
    public TextView messageText;
    public BroadcastReceiver connectivityReceiver;
    public TextView countText;
    public Handler refreshHandler;
    public Task configTask;
    public TextView photoHint;
    public Handler refreshHandler2;
    public TextView subtitleText;
    public AlertDialog activeDialog;
    public SimpleDraweeView reportTypeIcon2;
    public TextView etaText;
    public SimpleDraweeView reportPhoto2;
    public Handler handler;
    public RecyclerView placesRecycler;
    public PermissionRequester permissionRequester;
    public TextView reporterLabel;
    public View sheetAnchorView;
    public TextView reporterLabel2;
    public View headerView;
    public ImageView reportPhoto;
    public LinearLayout cardTypeLayout;
    public ConstraintLayout rootLayout;
    public RelativeLayout bottomBar;
    public LottieAnimationView loadingAnimation;
    public ImageView menuIcon;
    public File cacheFile;
    public BottomSheetBehavior bottomSheetBehavior;
    public JSONArray affectedRoutesJson;
    public RecyclerView favList;
    public SharedPreferences defaultPrefs;
    public LinearLayout flagButton;
    public SharedPreferences appPrefs;
    public RecyclerView stopList;
    public ReportTypeAdapter reportTypeAdapter;
    public String addressId;
    public View bottomSheetView;
    public FrameLayout bottomSheetOverlay;
    public String lastQuery;
    public ExtendedFloatingActionButton fab;
    public NestedScrollView bottomScrollView;
    public AppUpdateManager appUpdateManager;
    public BroadcastReceiver updateReceiver;
    public BottomSheetBehavior reportSheetBehavior;
    public FavPlacesAdapter favPlacesAdapter;
    public LinearLayout containerLayout;
    public ExtendedFloatingActionButton cancelFab;
    public boolean hasLocationPermission;
    public TextView distanceView;
    public ExtendedFloatingActionButton reportFab;
    public RelativeLayout searchBar;
    public ImageView iconView;
    public RelativeLayout bottomLayout;
    public boolean isSheetExpanded;
    public Dialog reviewDialog;
    public BadgeDrawable badge;
    public RelativeLayout headerPanel;
    public String pendingQuery;
    public ExtendedFloatingActionButton locationFab;
    public ConfigCiudad cityConfig;
    public RecyclerView resultsList;
    public String addressText;
    public BottomNavigationView bottomNav;
    public float iconAAnchorX;
    public FrameLayout mapContainer;
    public TextView distanceText;
    public SharedPreferences cityPrefs;
    public float iconAAnchorY;
    public AutoCompleteTextView searchBarEdit;
    public String selectedQuery;
    public float iconBAnchorX;
    public LinearLayout favoritesLayout;
    public ImageView profileRoutinesView;
    public BottomSheetDialog2 bottomSheetDialog;
    public float iconBAnchorY;
    public RecyclerView favRecycler;
    public MaterialButton confirmButton;
    public AppUtils2.DeletePlaceListener deletePlaceListener;
    public TextView titleText;
    public LinearLayoutCompat actionsLayout;
    public AppUtils2.DeleteStopListener deleteStopListener;
    public LinearLayout filterLayout;
    public SimpleDraweeView profileImage;
    public AppUtils2.AddPlaceListener addPlaceListener;
    public ImageView reportTypeIcon;
    public TextView addressLabel;
    public TextView hintText;
    public TextView statusText;
    public String iconUrl;
    /**
     * These corners span about 0.26° of latitude by 0.39° of longitude. They are the initial
     * cityBounds.
     */
    public final LatLng cordobaSouthWest = new LatLng(-31.531726144517155, -64.37301635742188);
    public final LatLng cordobaNorthEast = new LatLng(-31.26798707870068, -63.98162841796875);
    /**
     * These lists are final only as references. Their contents are added to and cleared in place.
     */
    public final ArrayList markers = new ArrayList<>();
    /**
     * Each activity instance builds its own receiver, bound to that instance.
     */
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public final ArrayList stopMarkers = new ArrayList<>();
    public boolean autoCenter = true;
    public boolean showMarkerPopup = true;
    public Location lastLocation = null;
    /**
     * LatLngBounds needs southwest at or below northeast. Latitude -31.53 < -31.27 and longitude
     * -64.37 < -63.98 hold, so swapping the two corners would throw.
     */
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public ArrayList busStops = new ArrayList<>();
    /**
     * A CancellationTokenSource stays cancelled once cancel() is called. Later requests need a new
     * source assigned here.
     */
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();
    /**
     * This is a non-null placeholder. Its TaskCompletionSource is not kept, so this task stays
     * incomplete until the field is given another task.
     */
    public Task pendingTask = new TaskCompletionSource<>().getTask();
    public final ArrayList routePolylines = new ArrayList<>();
    /**
     * Null here, unlike busStops, which starts empty. Readers must tell "not loaded" (null) from
     * "loaded, none" (empty).
     */
    public ArrayList cachedStops = null;
    public ArrayList pendingMarkers = new ArrayList<>();
    public boolean firstMapLoad = true;
    public final ArrayList reportMarkers = new ArrayList<>();
    public final ArrayList mapShapes = new ArrayList<>();
    public final ArrayList placeMarkers = new ArrayList<>();
    public final ArrayList searchMarkers = new ArrayList<>();
    public final ArrayList nearbyMarkers = new ArrayList<>();
    public ArrayList favoritePlaces = new ArrayList<>();
    public ConfigCiudad cityCenter = null;
    public final ArrayList alertMarkers = new ArrayList<>();
    /**
     * Same as pendingTask: this placeholder can never complete, so any listener on it will not
     * fire until the field is replaced.
     */
    public Task destinationTask = new TaskCompletionSource<>().getTask();
    public ArrayList affectedRoutes = new ArrayList<>();
    public final ArrayList searchResults = new ArrayList<>();
    public ArrayList recentSearches = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public final ArrayList routeMarkers = new ArrayList<>();
    public boolean cameraMoved = false;
    public boolean favLinesAllowed = false;
    public long lastRefreshTime = 0L;
    public long lastLocationTime = 0L;
    public boolean centerOnLocationPending = false;
    public boolean isSearching = false;
    public Task routeTask = null;
    public boolean favLinesPending = false;
    public boolean firstFavLinesLoad = true;
    public int requestedCityId = -1;
    public String lastAction = "-1";
    public boolean locationSaved = false;
    public ArrayList alerts = new ArrayList<>();
    public boolean isRefreshing = false;
    public boolean firstLocation = true;
    public boolean geoIntent = false;
    public int retryCount = 0;
    public boolean awaitingResult = false;
    public boolean adsLoaded = false;
    /**
     * Null until first filled. Callers must check for null before iterating.
     */
    public ArrayList nearbyStops = null;
    /**
     * The anonymous TypeToken subclass keeps the UserReport type at runtime so Gson can
     * deserialize to it.
     */
    public final Type userReportType = new TypeToken<UserReport>() {}.getType();
    public boolean awaitingAppReview = false;
    public boolean cityChanged = false;
    public boolean busy = false;
    public boolean fromDetails = false;
    public boolean useFallbackLocation = false;
    /**
     * Blank final, assigned exactly once in the constructor.
     */
    public final boolean isDebug;
    public boolean adsRequested;
    public boolean isCameraMoving;
    public boolean isLocationEnabled;
    public Float bearing;
    public boolean shouldSkipMapInteraction;
    public int bottomPaddingDp;
    public MapAction lastMapAction;

    /**
     * isDebug is final and set only here, so it is true for every instance.
     */
    public MapsActivity() {
        isDebug = true;
        adsRequested = false;
        isCameraMoving = false;
        isLocationEnabled = false;
        bearing = null;
        shouldSkipMapInteraction = false;
        // This value is in dp, not pixels. Convert it with the display density before using it as
        // map padding.
        bottomPaddingDp = 95;
        // STATELESS is the starting action until something records another.
        lastMapAction = MapAction.STATELESS;
    }

    /**
     * Static accessors take the activity explicitly rather than using an instance.
     */
    public static ArrayList getFavoritePlaces(MapsActivity activity) {
        return activity.favoritePlaces;
    }

    public static void loadMapState(MapsActivity activity) {
        activity.loadLastCityConfig();
    }

    public static FavPlacesAdapter getFavPlacesAdapter(MapsActivity activity) {
        return activity.favPlacesAdapter;
    }

    public static ArrayList getUserReports(MapsActivity activity) {
        return activity.userReports;
    }

    /**
     * On failure this casts context to Activity and looks up R.id.container. Callers must pass an
     * Activity whose layout has that view, or the fallback itself throws.
     */
    public static void shareLink(Context context, ShortDynamicLink shortLink, View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The message is the formatted share text, a single space, then the short URL. shortLink
        // must already hold a resolved short link.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_message, context.getString(R.string.app_name)) + " " + shortLink.getShortLink().toString());
        try {
            // The chooser lets the user pick a target each time. ActivityNotFoundException is
            // thrown only when no app handles ACTION_SEND text/plain.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_dialog_title)));
        } catch (ActivityNotFoundException exception) {
            AppUtils2.makeSnackbar(((Activity) context).findViewById(R.id.container), "No tienes una app para compartir", -1)
                    .setAction("Action", null).show();
        }
    }

    public static BottomSheetBehavior getBottomSheetBehavior(MapsActivity activity) {
        return activity.bottomSheetBehavior;
    }

    public static void addMarkerAt(MapsActivity activity, String reportId, LatLng anchor) {
        activity.setAddressAndCenter(reportId, anchor);
    }

    /**
     * These setters return the value they assign, so a call can stand inside an expression.
     */
    public static boolean setFavLinesAllowed(MapsActivity activity, boolean allowed) {
        activity.favLinesAllowed = allowed;
        return allowed;
    }

    public static ArrayList getBusStops(MapsActivity activity) {
        return activity.busStops;
    }

    /**
     * This returns the dialog without showing it, so the caller calls show(). Only the ok button
     * and back/outside touches (cancelable) dismiss it.
     */
    public static Dialog createInfoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setCancelable(true);
        // A transparent window background lets the layout's own background and corners show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View okButton = (Button) dialog.findViewById(R.id.ok_button);
        TextView infoTitle = (TextView) dialog.findViewById(R.id.privacyTitle);
        TextView infoContent = (TextView) dialog.findViewById(R.id.privacyContent);
        infoContent.setText(R.string.privacy_policy_text);
        infoContent.setGravity(Gravity.CENTER_HORIZONTAL);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Each listener captures these arguments at setup time. Later changes to title, reportJson or
     * shortLink in the caller do not reach buttons already set up.
     */
    public static void setupShareButtons(ImageView facebookButton, String title, Context context, ImageView twitterButton,
            ImageView whatsAppButton, JSONObject reportJson, ImageView shareButton, ShortDynamicLink shortLink) {
        facebookButton.setOnClickListener(view -> shareToFacebook(shortLink, title, context, view));
        twitterButton.setOnClickListener(view -> shareToTwitter(context, title, shortLink, view));
        whatsAppButton.setOnClickListener(view -> shareToWhatsApp(context, reportJson, shortLink, view));
        shareButton.setOnClickListener(view -> shareLink(context, shortLink, view));
    }

    public static void resetMapState(MapsActivity activity) {
        activity.restoreMapState();
    }

    public static void refreshMapView(MapsActivity activity) {
        activity.openAlertsScreen();
    }

    public static boolean isFavLinesPending(MapsActivity activity) {
        return activity.favLinesPending;
    }

    public static void mergeBusStopsOf(MapsActivity activity, ArrayList stops, ArrayList newStops) {
        activity.mergeBusStops(stops, newStops);
    }

    public static ImageView getNotificationBadge(MapsActivity activity) {
        return activity.notificationBadge;
    }

    public static String setReportAddress(MapsActivity activity, String address) {
        activity.reportAddress = address;
        return address;
    }

    public static RelativeLayout getHeaderPanel(MapsActivity activity) {
        return activity.headerPanel;
    }

    public static ToolTipRelativeLayout getTooltipLayout(MapsActivity activity) {
        return activity.tooltipLayout;
    }

    public static ConfigCiudad getCityCenter(MapsActivity activity) {
        return activity.cityCenter;
    }

    public static AutoCompleteTextView getSearchField(MapsActivity activity) {
        return activity.searchBarEdit;
    }

    public static boolean setFavLinesPending(MapsActivity activity, boolean pending) {
        activity.favLinesPending = pending;
        return pending;
    }

    public static void updateList(MapsActivity activity, ArrayList reports) {
        activity.showAcquisitionSurvey(reports);
    }

    public static ConfigCiudad setCityCenter(MapsActivity activity, ConfigCiudad config) {
        activity.cityCenter = config;
        return config;
    }

    public static JSONObject getUserReportJson(MapsActivity activity) {
        return activity.buildReportJson();
    }

    public static boolean setCameraMoved(MapsActivity activity, boolean moved) {
        activity.cameraMoved = moved;
        return moved;
    }

    public static TextView getDistanceText(MapsActivity activity) {
        return activity.distanceText;
    }

    public static Location getLastLocation(MapsActivity activity) {
        return activity.lastLocation;
    }

    public static Bitmap getPinBitmap(MapsActivity activity) {
        return activity.pinBitmap;
    }

    public static ArrayList getCachedStops(MapsActivity activity) {
        return activity.cachedStops;
    }

    public static void refreshPanel(MapsActivity activity) {
        activity.loadActionTypes();
    }
}
