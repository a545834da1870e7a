package com.fenrevo.fenrevo.activities;

import com.appenguin.onboarding.ToolTip;
import com.appenguin.onboarding.ToolTipView;
import app.adapters.AffectedRoutesAdapter;
import app.adapters.FavPlacesAdapter;
import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.adapters.AcquisitionChannelAdapter;
import app.adapters.AffectedRouteAdapter;
import app.adapters.AlertAdapter;
import app.adapters.MapBottomBar;
import app.adapters.FavPlacesAdapter2;
import app.adapters.HomeActionAdapter;
import app.adapters.MarkerInfoAdapter;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.ReportAdapter;
import app.adapters.ReportTypeAdapter;
import app.adapters.RouteSummaryAdapter;
import analytics.AnalyticsClient;
import app.dialog.AlertDetailsDialog;
import app.dialog.BottomSheetDialog2;
import app.dialog.ContestEntryDialog;
import app.dialog.DiscountCouponDialog;
import app.dialog.DurationDialogFragment;
import app.dialog.ItemListDialog;
import app.dialog.OpenAppDialog;
import app.dialog.RateAppSheet;
import app.format.DateFormatter;
import app.geo.AdsByCityRequests;
import app.geo.AdvertisingIdReporter;
import app.geo.AffectedRoutesFetcher;
import app.geo.HeartbeatApi;
import app.geo.NearbyStopsLoader;
import app.geo.PlaceSearch;
import app.geo.RechargePointLoader;
import app.geo.ReverseGeocoder;
import app.geo.SurveyTransportTypes;
import app.geo.UserReportsFetcher;
import app.permissions.PermissionRequester;
import app.routines.RoutinesSetupViewModel;
import app.spans.TextSizeSpan;
import app.styles.ApiClient;
import app.styles.BuildConfig;
import app.util.AnalyticsHelper;
import app.util.AppUtils2;
import app.util.AppUtils;
import app.util.SnapshotLiveData;
import app.util.VersionUtils;
import base.BaseActivity;
import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.City;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.Country;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.GpsArrival;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.LegPoint;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Mission;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.objects.WarningLevel;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hsalf.smilerating.SmileRating;
import com.smartlook.android.core.api.Smartlook;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImage;
import config.AppInfo;
import app.places.SavedPlace;
import database.MissionDao;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import listeners.ShareImageListener;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import util.CommonUtils;
import util.MapPreferences;
import util.NotificationPermissionHelper;
import utils.LocationHelper;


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
                    loadMapState(MapsActivity.this);
                    invokeRefreshReports(MapsActivity.this);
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
    public SimpleDraweeView reportPhoto;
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
    public FavPlacesAdapter favPlacesAdapter;
    public LinearLayout containerLayout;
    public ExtendedFloatingActionButton cancelFab;
    public boolean hasLocationPermission;
    public TextView distanceView;
    public ExtendedFloatingActionButton reportFab;
    public RelativeLayout searchBar;
    public ImageView iconView;
    public LinearLayout bottomLayout;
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
    public SimpleDraweeView reportTypeIcon;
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
    public ArrayList cityRoutes;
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
    public ArrayList<AffectedRoute> affectedRoutes = new ArrayList<>();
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
    public ArrayList<Alert> alerts = new ArrayList<>();
    public boolean isRefreshing = false;
    public boolean firstLocation = true;
    public boolean geoIntent = false;
    public int retryCount = 0;
    public boolean awaitingResult = false;
    public boolean adsLoaded = false;
    /**
     * Null until first filled. Callers must check for null before iterating.
     */
    public ArrayList nearbyStops = new ArrayList();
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
        activity.showAddress(reportId, anchor);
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


    public static void refreshMapView(MapsActivity activity) {
        activity.openAlertsScreen();
    }

    public static boolean isFavLinesPending(MapsActivity activity) {
        return activity.favLinesPending;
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

    public static ConfigCiudad getCityLocation(MapsActivity activity) {
        return activity.cityCenter;
    }

    public static AutoCompleteTextView getSearchField(MapsActivity activity) {
        return activity.searchInput;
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
    public static boolean activityOpen;
    public View overlayView;
    public View emptyView;
    public LatLng closerLocation;
    public int selectedIndex;
    public FrameLayout adContainer;
    public String stopDetailsMsg;
    public View stubView;
    public NestedScrollView routesScroll;
    public TextView subtitle;
    public boolean isMapLoaded;
    public final ArrayList markers3 = new ArrayList<>();
    public ArrayList<Ad> adMarkers = null;
    public boolean useCachedCityConfig = true;
    public ArrayList bikeStations = new ArrayList<>();
    public long lastRefreshMillis = 0L;
    public boolean cityLoaded = false;
    public boolean isRefreshing2 = false;
    public boolean busy2 = false;
    public boolean pendingLocationUpdate = false;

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
                            handlePendingUrlAction();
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
                            startFeedback();
                        } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("recharge_spots") || getIntent().getData().getHost().equals("recharge_spots")) {
                            // These flags are set before any location work starts, so they are
                            // already in place when the spot results arrive.
                            busy = true;
                            cityLoaded = true;
                            centerOnLocationPending = true;
                            mapOverlay.setVisibility(View.VISIBLE);
                            clearBikeStationMarkers();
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
                            // Keeps only the text before '?' or ';', so "-31.4,-64.2;u=35?q=Plaza"
                            // gives "-31.4,-64.2".
                            var coords = gUri.split("[?;]")[0];
                            // A URI such as "geo:?q=Plaza", or one with a single coordinate, leaves
                            // no latitude and longitude, and the whole geo intent is skipped.
                            if (!coords.split(",")[0].isEmpty() && coords.split(",").length > 1) {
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

    public static ArrayList setRoutes(MapsActivity activity, ArrayList list) {
        activity.adMarkers = list;
        return list;
    }

    public static ArrayList getRoutes(MapsActivity activity) {
        return activity.adMarkers;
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


    public static void callShowAdDialog(MapsActivity activity, AdMarker marker) {
        activity.showAdDialog(marker);
    }

    public static BadgeDrawable getBadge(MapsActivity activity) {
        return activity.badge;
    }


    public static ArrayList setBikeStations(MapsActivity activity, ArrayList list) {
        activity.bikeStations = list;
        return list;
    }

    public static Dialog getLoadingDialog(MapsActivity activity) {
        return activity.loadingDialog;
    }

    public static void callOnMarkerSelected(MapsActivity activity, Marker marker) {
        activity.openStopDetails(marker);
    }

    public static long getLastRefreshTime(MapsActivity activity) {
        return activity.lastRefreshTime;
    }

    public static ConfigCiudad getCityConfig(MapsActivity activity) {
        return activity.cityConfig;
    }

    public static LottieAnimationView getLoadingAnimation(MapsActivity activity) {
        return activity.loadingAnimation;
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


    public static NestedScrollView getRoutesScroll(MapsActivity activity) {
        return activity.routesScroll;
    }

    public static boolean getGeoIntent(MapsActivity activity) {
        return activity.geoIntent;
    }

    public static GoogleMap getMap(MapsActivity activity) {
        return activity.googleMap;
    }

    public static long setLastRefreshMillis(MapsActivity activity, long millis) {
        activity.lastRefreshMillis = millis;
        return millis;
    }

    public static ArrayList getMarkers(MapsActivity activity) {
        return activity.favPlaces;
    }

    public static boolean isActivityOpen() {
        return activityOpen;
    }


    public static View getEmptyView(MapsActivity activity) {
        return activity.emptyView;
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
                loadCityData(0);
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
        View view = activity.getLayoutInflater().inflate(R.layout.toast_message, (ViewGroup) activity.findViewById(R.id.toast_root));
        ((ImageView) view.findViewById(R.id.profile_image))
                .setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
        ((TextView) view.findViewById(R.id.toast_message)).setText(message);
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
    /**
     * These are static, so they are shared by every instance and outlive a recreated activity.
     * showReportToast reads actionTypes without an activity reference.
     */
    public static boolean isMapReady;
    public static boolean isFirstStart;
    public static ArrayList<ActionType> actionTypes = new ArrayList<>();
    public ImageView centerMarkerImage;
    public RelativeLayout searchLayout;
    public String fromAddress;
    public String toAddress;
    public int iconAWidth;
    public Task cityConfigTask;
    public Handler locationHandler;
    public View onlineLayout;
    public String iconA;
    public String iconB;
    public MapBottomBar bottomSheetController;
    public RelativeLayout filterPanel;
    public FrameLayout bottomPadFrame;
    public RecyclerView reportTypeList;
    public TextView reportTitle;
    public LinearLayoutCompat actionPanel;
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public ArrayList cachedCityCenters = null;
    public boolean bikeStationsLoaded = false;
    public boolean pendingModeration = false;
    public boolean adsLoading;
    public boolean showedAdsHint;
    public boolean adsConfigLoadStarted;

    /**
     * Passed to resolveAddress to say which of these three points the resolved address belongs to.
     */
    public enum LocationRole {
        FROM, DESTINATION, REPORT
    }

    /**
     * Loads the places kept on this device for the city favId on a new background thread and
     * returns a task for the list (loadFavPlaces, for a guest).
     * Only success is ever set: if the lookup throws, the exception goes to Crashlytics and the
     * returned task stays pending, so neither success nor failure listeners run.
     */
    public static Task loadFavPlaceTask(int favId, Context context) {
        TaskCompletionSource<List<SavedPlace>> tcs = new TaskCompletionSource<>();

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

    public static ExtendedFloatingActionButton getFabReport(MapsActivity activity) {
        return activity.reportFab;
    }


    public static int getRequestedCityId(MapsActivity activity) {
        return activity.requestedCityId;
    }

    public static ProgressBar getProgressBar(MapsActivity activity) {
        return activity.progressBar;
    }

    public static ImageView getMarkerIcon(MapsActivity activity) {
        return activity.setupRoutineHintImage;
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
        activity.loadFavPlaces();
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
    public static void showReportToast(String title, String subtitle, String type, JSONObject report, Context context) {
        String message = context.getString(R.string.app_email, context.getString(R.string.app_provider));
        String iconUrl = null;

        // Any JSON error stops the remaining reads. Without status_id the default provider message
        // is kept and iconUrl stays null. A status_id above 0 switches to the reported message,
        // and report_picture_url, when present, takes precedence over icon_url.
        try {
            if (report.getInt("status_id") > 0) {
                message = context.getString(R.string.app_reported);
            }
            iconUrl = report.getString("icon_url");
            if (report.has("report_picture_url"))
                iconUrl = report.getString("report_picture_url");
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
                context, resultShadow, resultCard,report,resultFacebook);

        Task task = AppUtils.loadReportImage(title, subtitle, type, iconUrl, true, context);
        // A failed image load is only logged. On success, ShareImageListener fills the dialog's
        // image views.
        task.addOnFailureListener
                (MapsActivity::logError).addOnSuccessListener(successListener);
        LinearLayout reportQuestion = dialog.findViewById(R.id.reportLyt);
        // Size unit 2 is TypedValue.COMPLEX_UNIT_SP, so the title is 16sp.
        reportTitle.setText(R.string.too);
        reportTitle.setTextSize(2, 16f);
        reportTitle.setTypeface(reportTitle.getTypeface(), Typeface.BOLD);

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

            ActionType actionType = actionTypes.get(i);
            if (actionType.getId().equals("alert_create")) {
                score = actionType.getPendingScore();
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


    public static int setIconBWidth(MapsActivity activity, int value) {
        activity.iconBWidth = value;
        return value;
    }


    public static void logFailure(Exception e) {
        Log.e("MapsActivity", "onFailure: e", e);
    }

    public static ExtendedFloatingActionButton getFabDestination(MapsActivity activity) {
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
        activity.showSnackbar(text, value);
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


    public static Task invokeResolveAddress(MapsActivity activity, ConfigCiudad ciudad, LatLng lng, LocationRole role, CancellationToken token) {
        return activity.startRouteSearch(ciudad, lng, role, token);
    }

    public static FavPlace setSelectedFavPlace(MapsActivity activity, FavPlace place) {
        activity.selectedFavPlace = place;
        return place;
    }


    public static float setIconAAnchorY(MapsActivity activity, float value) {
        activity.iconAAnchorY = value;
        return value;
    }

    public static LinearLayout getToolbarLayout(MapsActivity activity) {
        return activity.toolbarLayout;
    }

    public static void invokeOpenFavPlace(MapsActivity activity, FavPlace place) {
        activity.openFavPlace(place, null);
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
        activity.checkForAppUpdate();
    }

    public static SpannableString invokeBuildBadgeText(MapsActivity activity, int value) {
        return activity.buildHintText(value);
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

    public static View getAnchorView(MapsActivity activity) {
        return activity.anchorView;
    }

    public static ImageView getIconImage(MapsActivity activity) {
        return activity.iconImage;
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
        activity.collapseBottomSheet();
    }

    public static void invokeRefreshReports(MapsActivity activity) {
        activity.loadUserReports();
    }

    public static boolean setRefreshing(MapsActivity activity, boolean value) {
        activity.isRefreshing = value;
        return value;
    }

    public static MaterialButton getConfirmButton(MapsActivity activity) {
        return activity.confirmButton;
    }


    public static ArrayList getFavPlaces(MapsActivity activity) {
        return activity.favPlaces;
    }

    public static void invokeShowDistanceTo(MapsActivity activity, Double distance, LatLng lng) {
        activity.loadNearbyPlaces(distance, lng);
    }
    //ui
    public TextView statusText2;

    // Posts the report to the backend, logs the analytics event and completes the task
    // with the parsed response ("{result:429}" when rate limited).
    public static void sendUserReport(JSONObject reportToSend, TaskCompletionSource<JSONObject> tcs){
        try {
            // The coordinates are read before any request, so a report without report_location
            // fails the task before anything is sent.
            double reportLat = reportToSend.getJSONObject("report_location").getDouble("lat");
            double reportLng = reportToSend.getJSONObject("report_location").getDouble("lng");
            OkHttpClient client = new OkHttpClient();

            String url = HttpUrl.get(ApiClient.getBaseUrl() + "userReports/sendReport").newBuilder().build().toString();

            MediaType MEDIA_TYPE = MediaType.get("application/json;charset=utf-8");

            JSONObject container = new JSONObject();
            JSONObject userReport = new JSONObject();
            // Required keys are copied with get or getInt, so a missing one throws and fails the
            // task. Optional keys are copied only when present.
            userReport.put("city_id",reportToSend.getInt("city_id"));
            userReport.put("city_name",reportToSend.get("city_name"));
            userReport.put("user_nickname",reportToSend.get("user_nickname"));
            userReport.put("status_id",reportToSend.getInt("status_id"));
            userReport.put("status_name",reportToSend.get("status_name"));
            if (reportToSend.has("duration"))
                userReport.put("duration",reportToSend.get("duration"));
            userReport.put("report_text",reportToSend.get("report_text"));
            userReport.put("icon_url",reportToSend.get("icon_url"));
            userReport.put("address",reportToSend.get("address"));
            userReport.put("report_location", reportToSend.get("report_location"));
            userReport.put("affected_routes", reportToSend.get("affected_routes"));
            if (reportToSend.has("report_picture_url"))
                userReport.put("report_picture_url",reportToSend.get("report_picture_url"));
            userReport.put("report_type", reportToSend.get("report_type"));
            if (reportToSend.has("option_value"))
                userReport.put("option_value",reportToSend.get("option_value"));
            if (reportToSend.has("entity_type_id"))
                userReport.put("entity_type_id",reportToSend.get("entity_type_id"));
            if (reportToSend.has("entity_id"))
                userReport.put("entity_id",reportToSend.get("entity_id"));
            if (reportToSend.has("send_push"))
                userReport.put("send_push",reportToSend.getBoolean("send_push"));
            if (reportToSend.has("transportation_type_id"))
                userReport.put("transport_type_id",reportToSend.getInt("transportation_type_id"));

            container.put("user_report",userReport);

            RequestBody body = RequestBody.create(MEDIA_TYPE, container.toString());
            Request request = new Request.Builder().url(url).post(body).addHeader("Authorization","Bearer "+ UalabeeUser.getInstance().getFirebaseIdToken()).build();
            // FirebasePerfOkHttpClient.execute makes a synchronous call, so this method blocks its
            // thread until the response arrives.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            String responseString;
            if(response.code() == 429){
                responseString = "{result:429}";
            }else{
                responseString = response.body().string();
            }
            Bundle b = new Bundle();
            b.putString("user_id", UalabeeUser.getInstance().getUserId());
            b.putString("os", "android");
            // With no known user location, lat and lng are left out of the event instead of being
            // set to zero.
            if (UalabeeUser.getInstance().getLocation()!=null) {
                b.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                b.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());

            }
            b.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            b.putString("user_gender", UalabeeUser.getInstance().getGender());
            // getString turns numbers into text, so city_id is an int in the request but a string
            // in the event.
            b.putString("city_id", reportToSend.getString("city_id"));
            b.putString("city_name", reportToSend.getString("city_name"));
            if (reportToSend.has("duration"))
                b.putString("duration", reportToSend.getString("duration"));
            b.putString("report_type", reportToSend.getString("report_type"));
            b.putString("address", reportToSend.getString("address"));
            b.putDouble("report_lat", reportLat);
            b.putDouble("report_lng", reportLng);
            b.putString("report_text", reportToSend.getString("report_text"));
            if (reportToSend.has("option_value"))
                b.putString("option_value", reportToSend.getString("option_value"));
            if (reportToSend.has("entity_type_id"))
                b.putString("entity_type_id", reportToSend.getString("entity_type_id"));
            else
                b.putString("entity_type_id","map");
            if (reportToSend.has("entity_id"))
                b.putString("entity_id", reportToSend.getString("entity_id"));
            if (reportToSend.has("send_push"))
                b.putString("send_push", reportToSend.getString("send_push"));
            if (reportToSend.has("transportation_type_id"))
                b.putString("transportation_type_id", reportToSend.getString("transportation_type_id"));
            AppUtils2.logEvent(UalabeeApplication.getAppContext(), "send_user_report", b);

            // org.json accepts the unquoted key in "{result:429}", so on a 429 callers get an int
            // result of 429. Any other body that is not a JSON object throws here, after the
            // analytics event has already been logged, so that report is still counted.
            tcs.trySetResult(new JSONObject(responseString));
        } catch (Exception e) {
            e.printStackTrace();
            // Network, HTTP-body and JSON failures all end here. trySetException leaves a task
            // that is already complete unchanged.
            tcs.trySetException(e);
        }
    }

    public static TextView getStatusText2(MapsActivity owner) {
        return owner.statusText2;
    }

    public static ExtendedFloatingActionButton getLocationFab(MapsActivity owner) {
        return owner.locationFab;
    }

    public static int getRetryCount(MapsActivity owner) {
        return owner.retryCount;
    }

    public static ArrayList getMarkers2(MapsActivity owner) {
        return owner.markers;
    }

    /**
     * Rotation interval for ads on the stop-details screens, in milliseconds (8000 ms = 8 s). It
     * is passed on to other screens as an extra.
     */
    public static long adsRotationTimeStopDetails = 8000L;
    public ImageView missionsHintImage;
    public ImageView notificationHintImage;
    public ImageView setupRoutineHintImage;
    public ImageView chatHintImage;
    public LinearLayout transportTypesButton;
    public TextView transportTypesLabel;
    public FrameLayout setupRoutineContainer;
    public String cityLabel;
    public LatLng originLatLng;
    public LatLng selectedLatLng;
    public TextView reportTitleView;
    public int selectedPosition;
    public Task locationTask;
    public View markerOverlayView;
    public ImageView iconImage;
    public SharedPreferences notBackupPrefs;
    public String cityIdText;
    public BroadcastReceiver providersReceiver;
    public BottomSheetBehavior bottomSheet;
    public LinearLayout bottomSheet2;
    public boolean showReviewDialog;
    public TextView etaText2;
    public AutoCompleteTextView searchInput;
    public String reportTitleText;
    public ImageView chevronIcon;
    public AppUtils2.ResultCallback resultCallback;
    public ImageView photoImage;
    public String reportTypeValue;
    public boolean sendPmfNotification = true;
    public boolean firstRunFlag = true;
    public boolean homeTooltipVisible = false;
    public boolean bottomSheetFlag = false;
    public boolean routineHintFlag = false;
    public boolean mapOverlayFlag = false;
    public final boolean compactLayout = false;
    public boolean reportsLoaded;
    public boolean alertsLoaded;
    public Float lastZoom;
    public boolean routesLoaded;
    /**
     * Peek height of the home sheet in dp. It is replaced by bottomsheet_peek_height whenever it
     * is below 300.
     */
    public int peekHeightDp;

    /**
     * Binds the home screen views and wires their listeners, bottom sheets, remote-config
     * experiments and first-run hints. prefs must already be assigned, because it is read at once.
     * cityConfig is handed to the adapters with whatever value it holds at this point.
     */
    private void initializeViews() {
        // The notification prompt is offered at most once. The flag is saved before the dialog
        // opens, so cancelling the dialog does not bring it back on the next launch.
        if (!prefs.contains(PermissionsRequestActivity.PREF_KEY_NOTIFICATION_ASKED) || !prefs.getBoolean(PermissionsRequestActivity.PREF_KEY_NOTIFICATION_ASKED, false)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                prefs.edit().putBoolean(PermissionsRequestActivity.PREF_KEY_NOTIFICATION_ASKED, true).apply();
                NotificationPermissionHelper.showNotificationPermissionDialog(this, new AppUtils.OnCancelListener() {
                    @Override
                    public void onCancel() {}
                });
            }
        }
        anchorView = findViewById(R.id.anchor_view);

        favRecycler = findViewById(R.id.fav_recycler);
        resultsList = findViewById(R.id.results_list);

        // Exactly one of the two home lists is visible, chosen by the show_fav_routes_on_home
        // remote flag.
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
            resultsList.setVisibility(View.VISIBLE);
            favRecycler.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            favRecycler.setVisibility(View.VISIBLE);
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}
        // Location counts as enabled only when both the GPS and the network providers are on. A
        // provider whose check throws is treated as off.
        isLocationEnabled = gpsEnabled && networkEnabled;

        if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
            Smartlook.getInstance().getPreferences().setProjectKey(getString(R.string.smartlook_project_key));
            Smartlook.getInstance().start();
        }

        loadMissions();
        if (this.getIntent().getBooleanExtra("extra-show-login-invite", false)) {
            AppUtils.showLoginInvite(this, false, true);
        }
        bottomSheetOverlay = findViewById(R.id.bottom_sheet_overlay);
        bottomSheetOverlay.setOnTouchListener((v, event) -> onMapOverlayTouch(v, event));

        reportAddress = getString(R.string.unnamed_place);
        overlayView = findViewById(R.id.overlay_view);
        rootLayout = findViewById(R.id.root_layout);

        bottomPadFrame = findViewById(R.id.bottom_pad_frame);
        dimOverlay = bottomPadFrame.findViewById(R.id.dim_overlay);
        emptyView = dimOverlay;
        filterPanel = findViewById(R.id.filter_panel);

        bottomSheetContainer = findViewById(R.id.bottom_sheet_container);
        reportTitleView = bottomSheetContainer.findViewById(R.id.report_title_view);
        addressLabel = bottomSheetContainer.findViewById(R.id.address_label);
        countText = bottomSheetContainer.findViewById(R.id.count_text);
        reporterLabel = bottomSheetContainer.findViewById(R.id.reporter_label);
        reportPhoto = bottomSheetContainer.findViewById(R.id.report_photo);
        reportTypeIcon = bottomSheetContainer.findViewById(R.id.report_type_icon);
        placesRecycler = bottomSheetContainer.findViewById(R.id.places_recycler);
        approvalCard = bottomSheetContainer.findViewById(R.id.approval_card);
        chatCard = bottomSheetContainer.findViewById(R.id.chat_card);
        distanceView = bottomSheetContainer.findViewById(R.id.distance_view);
        etaText = bottomSheetContainer.findViewById(R.id.eta_text);
        statusText2 = approvalCard.findViewById(R.id.status_text2);
        iconImage = approvalCard.findViewById(R.id.icon_image);
        flagButton = bottomSheetContainer.findViewById(R.id.flag_button);
        confirmButton = findViewById(R.id.confirm_button);
        actionPanel = findViewById(R.id.action_panel);

        // The action panel is hidden only when neither fine nor coarse location permission is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            actionPanel.setVisibility(View.GONE);
        }

        headerPanel = findViewById(R.id.header_panel);
        headerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.useMyLocation(16, MapsActivity.getBottomSheet2(MapsActivity.this));
            }
        });
        // Ignoring the bottom gesture inset keeps the system gesture area from being added to
        // these sheets' peek heights.
        BottomSheetBehavior bottomSheetBehavior3 = BottomSheetBehavior.from((LinearLayout) findViewById(R.id.bottom_sheet_main));
        bottomSheetBehavior3.setGestureInsetBottomIgnored(true);
        bottomSheet2 = (LinearLayout) findViewById(R.id.bottom_sheet2);
        // the report panel (with its close_report_panel button) gives way while a report's details show
        reportPanel = bottomSheet2;
        bottomSheet = BottomSheetBehavior.from(bottomSheet2);
        bottomSheet.setGestureInsetBottomIgnored(true);
        ((FloatingActionButton) findViewById(R.id.collapse_sheet_fab)).setOnClickListener(v -> collapseBottomSheet());
        bottomSheet2.findViewById(R.id.close_report_panel).setOnClickListener(v -> closeReportPanel());
        FrameLayout bottomSheetContainer2 = bottomSheet2.findViewById(R.id.bottom_sheet_container2);
        containerLayout = bottomSheet2.findViewById(R.id.container_layout2);
        photoImage = bottomSheet2.findViewById(R.id.photo_image);
        photoHint = bottomSheet2.findViewById(R.id.photo_hint);
        cameraIcon = bottomSheet2.findViewById(R.id.camera_icon);
        loadingOverlay = bottomSheet2.findViewById(R.id.loading_overlay);
        reportEditText = bottomSheet2.findViewById(R.id.report_edit_text);
        ImageView triangleIcon = bottomSheet2.findViewById(R.id.triangle_icon);
        hintText = bottomSheet2.findViewById(R.id.hint_text);
        // Text wraps to at most 4 lines, while the raw input type has no multi-line flag. The
        // Enter key therefore gives the Done action instead of a new line.
        reportEditText.setHorizontallyScrolling(false);
        reportEditText.setMaxLines(4);
        reportEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        reportEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        reportEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the default Done handling of the text view in place.
                return false;
            }
        });
        triangleIcon.setOnClickListener(v -> showReportDurationDialog(v));
        loadingOverlay.setOnClickListener(v -> {
            showLoadingDialog(v);
            JSONObject report = buildReportJson();
            // A photo taken for the report is uploaded first; its URL goes with the report.
            if (report != null && pinBitmap != null) {
                uploadReportImage(cacheFile.getPath()).addOnSuccessListener(url -> {
                    try { report.put("report_picture_url", url); } catch (JSONException e) { e.printStackTrace(); }
                    submitReport(report);
                }).addOnFailureListener(e -> onReportSent(report, Tasks.forException(e)));
            } else if (report != null) submitReport(report);
        });
        bottomSheetContainer2.setOnClickListener(v -> onReportPhotoClicked(v));
        containerLayout.setOnClickListener(v -> showReportDurationDialog2(v));
        toolbarLayout = bottomSheet2.findViewById(R.id.toolbar_layout);
        distanceText = bottomSheet2.findViewById(R.id.distance_text);
        stopList = (RecyclerView) bottomSheet2.findViewById(R.id.stop_list);
        reportTypeList = (RecyclerView) bottomSheet2.findViewById(R.id.report_type_list);
        FeedbackButtonView feedbackButton = findViewById(R.id.feedback_button);
        // Only one report FAB is used: either the one inside the feedback button or the standalone
        // one, chosen by ex_new_report_fab. The other is hidden.
        if (prefs.getBoolean("ex_new_report_fab", false)) {
            feedbackButton.setVisibility(View.VISIBLE);
            fab = feedbackButton.findViewById(R.id.feedback_fab);
            fab.setVisibility(View.VISIBLE);
            findViewById(R.id.report_extended_fab).setVisibility(View.GONE);
        } else {
            fab = (ExtendedFloatingActionButton) findViewById(R.id.report_extended_fab);
            fab.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.GONE);
        }
        // The FAB starts shrunk to its icon.
        fab.shrink();
        fab.setOnClickListener(v -> onReportClicked(v));
        searchBar = findViewById(R.id.search_bar);
        statusText = searchBar.findViewById(R.id.status_text);
        if (this.getResources().getBoolean(R.bool.enable_missions)) {
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        RecyclerView recyclerView = (RecyclerView) searchBar.findViewById(R.id.recycler_view);
        ArrayList homeActions = new ArrayList<>();
        recyclerView.setAdapter(new HomeActionAdapter(this, homeActions, cityConfig));

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening missions dismisses the missions hint permanently.
                MapsActivity.getMissionsHint(MapsActivity.this).setVisibility(View.GONE);
                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("first-time-show-mission", false).apply();
                final Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                AppUtils.logEvent(MapsActivity.this, "missions_button_home", bundle);
                Intent intent = new Intent(MapsActivity.this, MissionsActivity.class);
                intent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                intent.putExtra("extra-alerts", MapsActivity.getBusStops(MapsActivity.this));
                intent.putExtra("gps-routes-map", MapsActivity.getGpsRoutesMap(MapsActivity.this));
                intent.putExtra("ads-array", MapsActivity.getAds(MapsActivity.this));
                intent.putExtra("ads-array", MapsActivity.getAds(MapsActivity.this));
                intent.putExtra("ads-rotation-time-stop-details", MapsActivity.adsRotationTimeStopDetails);
                intent.putExtra("extra-user-reports", MapsActivity.getUserReports(MapsActivity.this));
                MapsActivity.this.startActivity(intent);
            }
        });
        bottomLayout = searchBar.findViewById(R.id.bottom_layout);
        loadingView = searchBar.findViewById(R.id.loading_view);
        titleView = bottomLayout.findViewById(R.id.title_view4);
        titleText = titleView;
        LinearLayout linearLayout = (LinearLayout) searchBar.findViewById(R.id.linear_layout);
        if (!this.getResources().getBoolean(R.bool.show_search_bar_actions)) {
            linearLayout.setVisibility(View.GONE);
        }
        chevronIcon = (ImageView) searchBar.findViewById(R.id.chevron_icon);
        chevronIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State 3 is the expanded state.
                MapsActivity.getBottomSheetBehavior(MapsActivity.this).setState(3);
            }
        });
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapsActivity.this.onClearSelectionClick(view);
            }
        });
        bottomScrollView = searchBar.findViewById(R.id.bottom_scroll_view);
        bottomNav = findViewById(R.id.bottom_nav);
        badge = bottomNav.getOrCreateBadge(R.id.nav_chat);
        badge.setBadgeTextColor(getResources().getColor(R.color.surface_white));
        badge.setBackgroundColor(getResources().getColor(R.color.badge_background));
        notBackupPrefs = getSharedPreferences("not_backup_preferences", 0);
        // the GPS badge is shown during the first week after install
        if (FirebaseRemoteConfig.getInstance().getBoolean("route_badge_enabled") &&
                notBackupPrefs.getLong("pref-key-installed-at", System.currentTimeMillis()) + 604800000L > System.currentTimeMillis()) {
            BadgeDrawable badgeDrawable = bottomNav.getOrCreateBadge(R.id.action_favorite_family);
            badgeDrawable.setBadgeTextColor(getResources().getColor(R.color.text_dark));
            badgeDrawable.setTextAppearance(R.style.BadgeTextAppearance);
            badgeDrawable.setBackgroundColor(getResources().getColor(R.color.gps_badge_background));
            badgeDrawable.setText("GPS");
        }
        bottomBar = findViewById(R.id.bottom_bar);
        etaText2 = bottomBar.findViewById(R.id.eta_text2);
        cancelFab = findViewById(R.id.cancel_fab);
        ImageView chevronIconView = bottomBar.findViewById(R.id.chevron_icon_view);
        contentFrame = findViewById(R.id.content_frame);
        // An absent key counts as true, so this hint shows on a first run until the key is saved
        // as false.
        if (!prefs.contains("first-time-show-chat") || prefs.getBoolean("first-time-show-chat", true)) {
           badge.setVisible(true);
        }

        setupRoutineHintImage = findViewById(R.id.setup_routine_hint_image);
        chatHintImage = findViewById(R.id.chat_hint_image);
        if (!prefs.contains("first-time-show-setup-routine") || prefs.getBoolean("first-time-show-setup-routine", true)) {
            setupRoutineHintImage.setVisibility(View.VISIBLE);
        }

        missionsHintImage = findViewById(R.id.missions_hint_image);
        if (!prefs.contains("first-time-show-mission") || prefs.getBoolean("first-time-show-mission", true)) {
            missionsHintImage.setVisibility(View.VISIBLE);
        }

        // This resource flag overrides the missions hint saved in prefs. The same flag controls
        // the missions button at statusText, so the hint never shows without that button.
        if (!this.getResources().getBoolean(R.bool.enable_missions)) {
            missionsHintImage.setVisibility(View.GONE);
        }

        tooltipLayout = findViewById(R.id.tooltip_layout);
        ((LinearLayout) findViewById(R.id.city_info_button)).setOnClickListener(v -> openCityInfo(v));
        onlineLayout = findViewById(R.id.online_layout);
        offlineLayout = findViewById(R.id.offline_layout);
        onlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("show-routines-on-profile", false).apply();
                MapsActivity.getCenterImage(MapsActivity.this).setVisibility(View.GONE);
                // A signed-in, non-anonymous user and a loaded city config are required. Otherwise
                // the login screen opens. A user without a nickname only gets a toast.
                if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous() || MapsActivity.getCityConfig(MapsActivity.this) == null) {
                    Context context = MapsActivity.this;
                    AppUtils.openLogin(context);
                } else if (UalabeeUser.getInstance().getNickname() == null) {
                    Toast.makeText(MapsActivity.this, MapsActivity.this.getString(R.string.nickname_required), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(MapsActivity.this, UserProfileActivity.class);
                    intent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                    intent.putExtra("extra-alerts", MapsActivity.getBusStops(MapsActivity.this));
                    intent.putExtra("gps-routes-map", MapsActivity.getGpsRoutesMap(MapsActivity.this));
                    intent.putExtra("ads-array", MapsActivity.getAds(MapsActivity.this));
                    intent.putExtra("ads-rotation-time-stop-details", MapsActivity.adsRotationTimeStopDetails);
                    intent.putExtra("extra-user-reports", MapsActivity.getUserReports(MapsActivity.this));
                    // -1 is sent when no current city is stored.
                    intent.putExtra("extra-pref-current-city-id", MapsActivity.getCityPrefs(MapsActivity.this).getInt("pref-current-city", -1));
                    intent.putExtra("extra-city-location", MapsActivity.getCityLocation(MapsActivity.this));
                    intent.putExtra("extra-my-location", MapsActivity.getLastLocation(MapsActivity.this));
                    intent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                    intent.putExtra("extra-user-id", UalabeeUser.getInstance().getUserId());
                    ArrayList locatedFavPlaces = new ArrayList();
                    Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                    while (it.hasNext()) {
                        FavPlace favoritePlace = it.next();
                        // Favourite places located exactly at latitude 0, longitude 0 are left out
                        // of the list passed on.
                        if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                            locatedFavPlaces.add(favoritePlace);
                        }
                    }
                    intent.putExtra("extra-fav-places", locatedFavPlaces);
                    // The profile screen is started with request code 13, so its result returns
                    // through that code.
                    MapsActivity.this.startActivityForResult(intent, 13);
                }
            }
        });
        profileRoutinesView = findViewById(R.id.profile_routines_view);
        adContainer = findViewById(R.id.ad_container);
        profileRoutinesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous() || MapsActivity.getCityConfig(MapsActivity.this) == null) {
                    Context context = MapsActivity.this;
                    AppUtils.openLogin(context);
                    return;
                }
                Intent intent = new Intent(MapsActivity.this, UserProfileActivity.class);
                intent.putExtra("extra-pref-current-city-id", MapsActivity.getCityPrefs(MapsActivity.this).getInt("pref-current-city", -1));
                intent.putExtra("extra-city-location", MapsActivity.getCityLocation(MapsActivity.this));
                intent.putExtra("extra-my-location", MapsActivity.getLastLocation(MapsActivity.this));
                intent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                intent.putExtra("extra-user-id", UalabeeUser.getInstance().getUserId());
                ArrayList locatedFavPlaces = new ArrayList();
                Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                while (it.hasNext()) {
                    FavPlace favoritePlace = it.next();
                    if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                        locatedFavPlaces.add(favoritePlace);
                    }
                }
                intent.putExtra("extra-fav-places", locatedFavPlaces);
                MapsActivity.this.startActivityForResult(intent, 13);
            }
        });
        bottomSheetBehavior = BottomSheetBehavior.from(searchBar);
        bottomSheetBehavior.setGestureInsetBottomIgnored(true);
        bottomSheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View view, float slideOffset) {
                        MapsActivity.getFabReport(MapsActivity.this).setAlpha(1 - slideOffset);
                        MapsActivity.getFabReport(MapsActivity.this).setScaleX(1 - slideOffset);
                        MapsActivity.getFabReport(MapsActivity.this).setScaleY(1 - slideOffset);
                        MapsActivity.getMenuIcon(MapsActivity.this).setScaleX(1 - slideOffset);
                        MapsActivity.getMenuIcon(MapsActivity.this).setScaleY(1 - slideOffset);
                        MapsActivity.getFilterPanel(MapsActivity.this).setAlpha(1 - slideOffset);
                        MapsActivity.getFilterPanel(MapsActivity.this).setTranslationY(MapsActivity.getFilterPanel(MapsActivity.this).getHeight() * (-1 * slideOffset));
                        MapsActivity.getDialogPanel(MapsActivity.this).setAlpha(slideOffset);
                        MapsActivity.getDialogPanel(MapsActivity.this).setScaleY(slideOffset);
                        MapsActivity.getLoadingView(MapsActivity.this).setScaleY(slideOffset);
                        if (MapsActivity.isActivityOpen()) {
                            MapsActivity.getMapOverlay(MapsActivity.this).setAlpha(1 - slideOffset);
                        }
                        if (MapsActivity.getMap(MapsActivity.this) != null) {
                            // The map's top padding equals the info panel height. Its bottom
                            // padding is 1.1 × the sheet height in dp, plus the search bar height
                            // scaled by slideOffset. For example, a 100 dp sheet gives 110 dp when
                            // collapsed and 110 dp plus the full search bar height when expanded.
                            MapsActivity.getMap(MapsActivity.this).setPadding(0, MapsActivity.getFilterPanel(MapsActivity.this).getHeight(), 0, (int) ((int) AppUtils.dpToPx((float) (MapsActivity.getBottomPaddingDp(MapsActivity.this) * 1.1), MapsActivity.this) + MapsActivity.getSearchBar(MapsActivity.this).getHeight() * slideOffset));
                        }
                        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) MapsActivity.getRootLayout(MapsActivity.this).getLayoutParams();
                        // The bottom margin of the root layout uses a factor of 1.13 on the sheet
                        // height and does not depend on the slide offset.
                        layoutParams.setMargins(0, 0, 0, (int) AppUtils.dpToPx((float) (MapsActivity.getBottomPaddingDp(MapsActivity.this) * 1.13), MapsActivity.this));
                        MapsActivity.getRootLayout(MapsActivity.this).setLayoutParams(layoutParams);
                        // The status container uses (sheet height + 8 dp) × 1.1 plus the scaled
                        // search bar height. For example, a 100 dp sheet gives about 118.8 dp
                        // before the search bar part is added.
                        MapsActivity.getBottomPadFrame(MapsActivity.this).setPadding(0, MapsActivity.getFilterPanel(MapsActivity.this).getHeight(), 0, (int) (AppUtils.dpToPx((float) ((MapsActivity.getBottomPaddingDp(MapsActivity.this) + 8) * 1.1), MapsActivity.this) + MapsActivity.getSearchBar(MapsActivity.this).getHeight() * slideOffset));
                    }
                    @Override
                    public void onStateChanged(View view, int newState) {
                        // The state constants of BottomSheetBehavior are 1 = dragging, 3 =
                        // expanded and 4 = collapsed. The settling, hidden and half-expanded
                        // states fall through without any change.
                        if (newState != 1) {
                            if (newState != 3) {
                                if (newState == 4) {
                                    // The scroll view is reset to the top both before and after
                                    // the FAB changes, so a collapsed sheet always shows its first
                                    // content.
                                    MapsActivity.getBottomScrollView(MapsActivity.this).scrollTo(0, 0);
                                    if (MapsActivity.isActivityOpen()) {
                                        MapsActivity.getMapOverlay(MapsActivity.this).setAlpha(1.0f);
                                    }
                                    MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.VISIBLE);
                                    MapsActivity.callSetMenuVisibility(MapsActivity.this, 8);
                                    // The destination FAB is shown extended only when it is
                                    // enabled and not already shown. It shrinks back after 16000
                                    // ms (16 s). While it is shown, the report FAB and the "from"
                                    // FAB are hidden.
                                    if (MapsActivity.isFabDestinationEnabled(MapsActivity.this) && !MapsActivity.getFabDestination(MapsActivity.this).isShown()) {
                                        MapsActivity.getFabDestination(MapsActivity.this).extend();
                                        MapsActivity.getFabDestination(MapsActivity.this).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MapsActivity.getFabDestination(MapsActivity.this).shrink();
                                            }
                                        }, 16000);
                                        MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.GONE);
                                        MapsActivity.getFab(MapsActivity.this).setVisibility(View.INVISIBLE);
                                    }
                                    MapsActivity.getBottomScrollView(MapsActivity.this).scrollTo(0, 0);
                                    return;
                                }
                                return;
                            }
                            // sheet is expanded
                            if (MapsActivity.getHandler(MapsActivity.this) != null) {
                                MapsActivity.getHandler(MapsActivity.this).removeCallbacksAndMessages(null);
                            }
                            MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();

                            Bundle bundle = new Bundle();
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());

                            // The analytics event reports a city_id of -1 when no city config is
                            // loaded yet.
                            if (MapsActivity.getCityConfig(MapsActivity.this) == null) {
                                bundle.putInt("city_id", -1);
                            } else {
                                bundle.putInt("city_id", MapsActivity.getCityConfig(MapsActivity.this).getCityId());
                            }

                            AppUtils.logEvent(MapsActivity.this, "home_bottom_sheet_expanded", bundle);
                            // Expanding the sheet while the loading animation is visible counts as
                            // dismissing the home tooltip. The flag is saved, then the view fades
                            // out over 500 ms and is set GONE when the fade ends.
                            if (MapsActivity.getLoadingAnimation(MapsActivity.this).getVisibility() == View.VISIBLE) {
                                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("pref-key-home-tooltip-dismissed", true).apply();
                                Animator animation = ObjectAnimator.ofFloat(MapsActivity.getLoadingAnimation(MapsActivity.this), "alpha", new float[]{100.0f, 0.0f});
                                animation.setDuration(500);
                                animation.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        MapsActivity.getLoadingAnimation(MapsActivity.this).setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }
                                });
                                animation.start();
                            }

                            MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.GONE);
                            MapsActivity.callSetMenuVisibility(MapsActivity.this, 0);
                        } else {
                            // While the sheet is being dragged, the report FAB is visible again.
                            // Its alpha and scale are then driven by onSlide.
                            MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.VISIBLE);
                            MapsActivity.callSetMenuVisibility(MapsActivity.this, 0);
                        }
                    }
                }
        );

        LinearLayout newReportButton = (LinearLayout) findViewById(R.id.new_report_button);
        cardTypeLayout = (LinearLayout) findViewById(R.id.linear_layout22);
        final LinearLayout backLayout = (LinearLayout) findViewById(R.id.linear_layout42);
        final TextView textView = (TextView) findViewById(R.id.text_view);
        final TextView textView2 = (TextView) findViewById(R.id.text_view22);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        final View favoriteMenuView = findViewById(R.id.favorite_menu_view);
        transportTypesButton = (LinearLayout) findViewById(R.id.transport_types_button);
        transportTypesLabel = (TextView) findViewById(R.id.transport_types_label);
        transportTypesButton.setOnClickListener(v -> onTransportTypesClicked(v));
        cancelFab.setOnClickListener(v -> onSendFeedbackClicked(v));

        // The completion handler reads the flags whether or not the fetch succeeded. On failure,
        // the values already active or the in-app defaults are used.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                MapsActivity.this.showReviewDialog = FirebaseRemoteConfig.getInstance().getBoolean("show_review_dialog");
                MapsActivity.this.sendPmfNotification = FirebaseRemoteConfig.getInstance().getBoolean("send_PMF_notification");
            }
        });

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Favourite routes are reloaded only when the network is connected at the moment
                // the broadcast arrives.
                if (MapsActivity.this.isNetworkConnected()) {
                    UalabeeUser.getInstance().loadFavRoutes(MapsActivity.this);
                }
            }
        };

        providersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only provider-change broadcasts update the location status. Any other action is
                // ignored.
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    MapsActivity.this.updateLocationButton();
                }
            }
        };

        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        profileImage = (SimpleDraweeView) findViewById(R.id.profile_image);
        logoImage = (SimpleDraweeView) findViewById(R.id.logo_image);
        messageText = (TextView) findViewById(R.id.message_text);
        setupRoutineContainer = (FrameLayout) findViewById(R.id.setup_routine_container);
        headerText = (TextView) findViewById(R.id.header_text);
        menuIcon = (ImageView) findViewById(R.id.menu_icon2);
        FrameLayout frameLayout2 = (FrameLayout) bottomBar.findViewById(R.id.frame_layout22);
        loadingAnimation = (LottieAnimationView) findViewById(R.id.loading_animation);

        profileImage.setOnClickListener(v -> onRecenterClicked(v));
        setupRoutineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapsActivity.getMarkerIcon(MapsActivity.this).setVisibility(View.GONE);
                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("first-time-show-setup-routine", false).apply();
                ArrayList locatedFavPlaces = new ArrayList();
                Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                while (it.hasNext()) {
                    FavPlace favoritePlace = it.next();
                    if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                        locatedFavPlaces.add(favoritePlace);
                    }
                }
                Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
                intent.putExtra("extra-fav-places", locatedFavPlaces);
                MapsActivity.this.startActivity(intent);
            }
        });

        rootView = findViewById(R.id.main_layout);

        checkLocationEnabled();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        newReportButton.setOnClickListener(v -> onNewReportClick(v));
        backLayout.setOnClickListener(v -> onBackClick(v));
        textView.setOnClickListener(v -> onFavPlacesLabelClick(v));

        progressBar = (ProgressBar) findViewById(R.id.list_stats_times_loading);
        mapOverlay = (RelativeLayout) findViewById(R.id.map_overlay);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        destinationLabel = (TextView) findViewById(R.id.destination_label);
        centerPin = (ImageView) findViewById(R.id.fenrevo_search_navbar_icon);
        // The accessibility delegate replaces the announced text of the view with a fixed string
        // resource.
        View.AccessibilityDelegate deleg = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setText(getString(R.string.a11y_map_center_pin));
            }
        };
        centerPin.setOnClickListener(v -> openPlacePicker(v));
        destinationLabel.setOnClickListener(v -> onRefreshClick(v));
        destinationLabel.setAccessibilityDelegate(deleg);
        searchInput = (AutoCompleteTextView) findViewById(R.id.search_input);
        View.AccessibilityDelegate searchInputDelegate = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setText(getString(R.string.a11y_map_center_pin));
            }
        };
        searchInput.setAccessibilityDelegate(searchInputDelegate);
        AdapterView.OnItemClickListener clicked = (parent, view, position, id) -> onSearchItemClick(parent, view, position, id);
        searchInput.setOnItemClickListener(clicked);
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        searchAdapter = new PlaceAutocompleteAdapter(this, this.cityConfig);
        searchInput.setAdapter(searchAdapter);
        textView2.setOnClickListener(v -> onRefreshClick(v));
        favoriteMenuView.findViewById(R.id.text_view22).setOnClickListener(v -> onMyLocationClick(v));
        favoriteMenuView.findViewById(R.id.settings_button).setOnClickListener(v -> openSettings(v));
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
            favoriteMenuView.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
        } else {
            favoriteMenuView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
        }

        if (!notBackupPrefs.contains("pref-key-installed-at")) {
            Bundle firstOpenParams = new Bundle();
            firstOpenParams.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            firstOpenParams.putString("user_gender", UalabeeUser.getInstance().getGender());
            firstOpenParams.putString("user_id", UalabeeUser.getInstance().getUserId());
            firstOpenParams.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                firstOpenParams.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                firstOpenParams.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            AppUtils.logEvent(this, "app_first_open", firstOpenParams);
            // The first-open event is logged only while this key is absent, and writing it here
            // closes that branch for good. The stored time also starts the 7-day window of the GPS
            // badge on every later launch.
            notBackupPrefs.edit().putLong("pref-key-installed-at", System.currentTimeMillis()).apply();
        }

        // The home tooltip is shown only when the AI assistant is off both in remote config and
        // for this user, and the helper hint is enabled.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("ai_assistant_enabled") && !UalabeeUser.getInstance().isForceAiAssistantEnabled() &&
                FirebaseRemoteConfig.getInstance().getBoolean("show_home_menu_helper_hint")) {
            showHomeTooltip();
        }
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Bundle eventParams = new Bundle();
                switch (menuItem.getItemId()) {
                    case R.id.nav_chat:
                        if (!MapsActivity.getPrefs(MapsActivity.this).contains("pref-key-ai-assistant-hint-dismissed") && MapsActivity.getHintBubble(MapsActivity.this) != null) {
                            MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("pref-key-ai-assistant-hint-dismissed", true).apply();
                            if (MapsActivity.getTooltipLayout(MapsActivity.this) != null) {
                                MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();
                            }
                            Intent chatIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "transitly://chat/" + MapsActivity.getCityConfig(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId()));
                            MapsActivity.this.startActivity(chatIntent);
                        } else {
                            MapsActivity.this.openChat("button_chat_menu");
                        }
                        return true;
                    case R.id.action_about2:
                        // City info opens unless the city config enables the marketplace and the
                        // resource flag allows it. The marketplace itself also requires a
                        // logged-in user.
                        if (!MapsActivity.getCityConfig(MapsActivity.this).getConf().getMarketplaceEnabled() || !MapsActivity.this.getResources().getBoolean(R.bool.city_has_marketplace)) {
                            eventParams.putString("user_id", UalabeeUser.getInstance().getUserId());
                            eventParams.putString("os", "android");
                            eventParams.putString("from", "shortcut");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                eventParams.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                eventParams.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            eventParams.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            eventParams.putString("user_gender", UalabeeUser.getInstance().getGender());
                            eventParams.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                            AppUtils.logEvent(MapsActivity.this, "city_info_button", eventParams);
                            Intent cityInfoIntent = new Intent(MapsActivity.this, CityInfoActivity.class);
                            cityInfoIntent.putExtra("city-id", MapsActivity.getCityConfig(MapsActivity.this).getCityId());
                            cityInfoIntent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                            MapsActivity.this.startActivity(cityInfoIntent);
                        } else if (!AppUtils.isLoggedIn(MapsActivity.this)) {
                            AppUtils.showLoginInvite(MapsActivity.this, false, true);
                        } else {
                            AppUtils.openMarketplace(MapsActivity.this, MapsActivity.getCityConfig(MapsActivity.this));
                        }
                        return true;
                    case R.id.nav_mobilize:
                        eventParams.putString("user_id", UalabeeUser.getInstance().getUserId());
                        eventParams.putString("os", "android");
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            eventParams.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            eventParams.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        eventParams.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        eventParams.putString("user_gender", UalabeeUser.getInstance().getGender());
                        eventParams.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                        AppUtils.logEvent(MapsActivity.this, "mobilize_share_item_click", eventParams);
                        Intent webViewIntent = new Intent(MapsActivity.this, WebViewActivity.class);
                        String bookingUrl = FirebaseRemoteConfig.getInstance().getString("mobilize_share_booking_url");
                        webViewIntent.putExtra("title", MapsActivity.this.getString(R.string.mobilize_share_title));
                        webViewIntent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                        webViewIntent.putExtra("url", bookingUrl);
                        webViewIntent.putExtra("extra-hide-share-action", true);
                        MapsActivity.this.startActivity(webViewIntent);
                        return true;
                    case R.id.action_card:
                        // Card recharge opens only when the first card type of the city has a
                        // recharge URL. An empty list or a missing URL falls back to city info.
                        if (MapsActivity.getCityConfig(MapsActivity.this).getCardTypes().isEmpty() || ((CardType) MapsActivity.getCityConfig(MapsActivity.this).getCardTypes().get(0)).getRechargeUrl() == null) {
                            eventParams.putString("user_id", UalabeeUser.getInstance().getUserId());
                            eventParams.putString("os", "android");
                            eventParams.putString("from", "shortcut");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                eventParams.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                eventParams.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            eventParams.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            eventParams.putString("user_gender", UalabeeUser.getInstance().getGender());
                            eventParams.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                            AppUtils.logEvent(MapsActivity.this, "city_info_button", eventParams);
                            Intent cityInfoIntent = new Intent(MapsActivity.this, CityInfoActivity.class);
                            cityInfoIntent.putExtra("city-id", MapsActivity.getCityConfig(MapsActivity.this).getCityId());
                            cityInfoIntent.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                            MapsActivity.this.startActivity(cityInfoIntent);
                        } else {
                            MapsActivity.this.openCardRecharge();
                        }
                        return true;
                    case R.id.action_favorite_family:
                        MapsActivity.this.openLinesScreen("bottom_bar_menu");
                        return true;
                }
                // Returning false for other items leaves them unselected in the bottom navigation.
                return false;
            }
        });
        reportFab = findViewById(R.id.report_fab);
        reportFab.setOnClickListener(v -> onClearSelectionClick(v));

        locationFab = findViewById(R.id.location_fab);
        requestLastLocation();
        markerOverlayView = findViewById(R.id.marker_overlay_view);
        LinearLayout chevronIcon2 = (LinearLayout) bottomBar.findViewById(R.id.chevron_icon2);
        ImageView imageView = (ImageView) bottomBar.findViewById(R.id.image_view);
        notificationHintImage = (ImageView) bottomBar.findViewById(R.id.notification_hint_image);
        RelativeLayout relativeLayout = (RelativeLayout) searchBar.findViewById(R.id.relative_layout);
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")) {
            // Every key of chevron_config is required. A missing key or malformed JSON raises
            // JSONException, which is rethrown as an unchecked RuntimeException out of
            // initializeViews.
            try {
                JSONObject chevronConfig = new JSONObject(FirebaseRemoteConfig.getInstance().getString("chevron_config"));
                String chevronColor = chevronConfig.getString("chevron_icon_color");
                String chevronIconName = chevronConfig.getString("chevron_icon");
                int chevronWidthDp = chevronConfig.getInt("chevron_width_dp");
                int chevronHeightDp = chevronConfig.getInt("chevron_height_dp");
                int chevronMarginTopDp = chevronConfig.getInt("chevron_margin_top_dp");
                int chevronPaddingDp = chevronConfig.getInt("chevron_padding");
                int configPeekHeightDp = chevronConfig.getInt("bottomsheet_peek_height");
                // Config sizes are in dp and are converted to pixels by the screen density. For
                // example, 24 dp at density 3.0 gives 72 px.
                float density = getResources().getDisplayMetrics().density;
                chevronIcon.getLayoutParams().width = (int) (chevronWidthDp * density);
                chevronIcon.getLayoutParams().height = (int) (chevronHeightDp * density);
                chevronIcon.requestLayout();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParams.topMargin = (int) (chevronMarginTopDp * density);
                relativeLayout.setLayoutParams(layoutParams);
                // peekHeightDp starts at 0, so on a first run it always takes
                // bottomsheet_peek_height from the config. A value of 300 dp or more that is
                // already set is kept.
                if (this.peekHeightDp < 300) {
                    this.peekHeightDp = configPeekHeightDp;
                }
                // Short peeks shrink the chevron container to 65 dp less than the peek. For
                // example, a peek of 120 dp gives a container height of 55 dp. Peeks of 125 dp or
                // more keep the layout height.
                if (this.peekHeightDp < 125) {
                    relativeLayout.getLayoutParams().height = (int) AppUtils.dpToPx((float) (this.peekHeightDp - 65), this);
                }
                int chevronPaddingPx = (int) (chevronPaddingDp * density);
                relativeLayout.setPadding(chevronPaddingPx, chevronPaddingPx, chevronPaddingPx, chevronPaddingPx);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.surface_white));
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse, so chevron_icon_color must be a valid colour string.
                chevronIcon.setColorFilter(Color.parseColor(chevronColor));
                imageView.setColorFilter(Color.parseColor(chevronColor));
                // For a non-default icon, a bitmap is decoded from the file path stored under
                // chevron_icon_arrow. When no bitmap decodes, the built-in chevron image is used
                // instead.
                if (!chevronIconName.equals("default")) {
                    Bitmap decodeFile = BitmapFactory.decodeFile(defaultPrefs.getString("chevron_icon_arrow", null));
                    if (decodeFile == null) {
                        chevronIcon.setImageResource(R.drawable.ic_bottom_chevron);
                    } else {
                        chevronIcon.setImageBitmap(decodeFile);
                    }
                } else {
                    relativeLayout.setBackgroundColor(getResources().getColor(R.color.bottom_bar_background));
                    chevronIcon.setColorFilter(Color.parseColor(chevronColor));
                    chevronIcon.setImageResource(R.drawable.ic_bottom_chevron);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The peek height is the bottom navigation bar's current pixel height plus
            // peekHeightDp converted to pixels. Passing true animates the change.
            bottomSheetBehavior.setPeekHeight((int) (findViewById(R.id.bottom_nav).getHeight() + AppUtils.dpToPx((float) this.peekHeightDp, this)), true);
            // With the menu-changes experiment on, these views are taken from markerOverlayView
            // instead of bottomBar. The click listeners set below then attach to this set, not to
            // the bottomBar views.
            chevronIcon2 = (LinearLayout) markerOverlayView.findViewById(R.id.chevron_icon2);
            chevronIconView = (ImageView) markerOverlayView.findViewById(R.id.chevron_icon_view);
            ImageView imageView2 = (ImageView) markerOverlayView.findViewById(R.id.image_view);
            etaText2 = (TextView) markerOverlayView.findViewById(R.id.eta_text2);
            notificationHintImage = (ImageView) markerOverlayView.findViewById(R.id.notification_hint_image);
            ImageView imageView3 = (ImageView) markerOverlayView.findViewById(R.id.image_view32);
            frameLayout2 = (FrameLayout) markerOverlayView.findViewById(R.id.frame_layout22);
            imageView2.setImageResource(R.drawable.ic_chevron_overlay);
            chevronIconView.setColorFilter(getResources().getColor(R.color.chevron_tint));
            imageView3.setColorFilter(getResources().getColor(R.color.chevron_tint));
        } else {
            // Without the experiment, the chevron keeps its default look and is only dimmed.
            chevronIcon.setAlpha(0.4f);
        }
        chevronIcon2.setOnClickListener(v -> scrollToTopAndCollapse(v));
        chevronIconView.setOnClickListener(v -> onOpenInboxClick(v));
        frameLayout2.setOnClickListener(v -> expandBottomSheet(v));
        if (!prefs.contains("first-time-show-notification") || prefs.getBoolean("first-time-show-notification", true)) {
            notificationHintImage.setVisibility(View.VISIBLE);
        }

        appPrefs = getSharedPreferences("uma.sdk.core.shared.preferences", Context.MODE_PRIVATE);
        // onFirstLaunch runs only while pref-key-first-launch is absent from prefs.
        if (!prefs.contains("pref-key-first-launch")) {
            generateUserUuid();
        }

        selectedReportId = getIntent().getStringExtra("extra-user-report_id");
        boolean fromRoutes = getIntent().getBooleanExtra("is_from_activity_routes", false);
        boolean showReport = getIntent().getBooleanExtra("extra-show-user-report", false);
        // The report id from the intent is used only when arriving from the routes screen with the
        // show-report flag and a non-empty id. Otherwise onReturnFromRoutes runs.
        if (fromRoutes) {
            String stringExtra = getIntent().getStringExtra("extra-user-report_id");
            if (showReport && stringExtra != null && !stringExtra.isEmpty()) {
                selectedReportId = stringExtra;
                handlePendingUrlAction();
            } else {
                resetRouteFlag();
            }
        }
        // pendingTask is rebuilt on a source tied to cancellationSource's token, and the next line
        // cancels that token. The task therefore ends up cancelled instead of staying pending
        // forever like the field initializer's task. cancellationSource cannot be reused
        // afterwards, since its token is already cancelled.
        pendingTask = new TaskCompletionSource<Task<Void>>(cancellationSource.getToken()).getTask();
        cancellationSource.cancel();
        // The same pattern as pendingTask: destinationTask ends up cancelled, and
        // cancellationSource2 stays cancelled for any later use.
        destinationTask = new TaskCompletionSource<Task<Void>>(cancellationSource2.getToken()).getTask();
        cancellationSource2.cancel();
    }

    public static boolean countdownStarted;
    public static boolean mapInitialized;
    public static ArrayList sharedList = new ArrayList<>();
    public TextView statusText1;
    public AlertDialog mLoadingDialog;
    public String selectedCityName;
    public ArrayList allFavPlaces = new ArrayList<>();
    public ImageView secondaryIcon;
    public boolean dialogShown = false;
    public MaterialButton actionButton;
    public AppUtils2.UpdateCallback updateCallback;
    public AppUtils2.LoadCallback loadCallback;

    public static ImageView getReportImageView(MapsActivity activity) {
        return activity.reportImageView;
    }


    public static int setRetryCount(MapsActivity activity, int retryCount) {
        activity.retryCount = retryCount;
        return retryCount;
    }

    public static CardView getChatCard(MapsActivity activity) {
        return activity.chatCard;
    }


    public static LatLng setCurrentLatLng(MapsActivity activity, LatLng latLng) {
        activity.currentLatLng = latLng;
        return latLng;
    }

    public static CardView getApprovalCard(MapsActivity activity) {
        return activity.approvalCard;
    }

    public static boolean setCameraMoving(MapsActivity activity, boolean moving) {
        activity.isCameraMoving = moving;
        return moving;
    }

    public static SimpleDraweeView getLogoImage(MapsActivity activity) {
        return activity.logoImage;
    }


    public static String getSelectedReportId(MapsActivity activity) {
        return activity.selectedReportId;
    }

    public static TextView getCountText(MapsActivity activity) {
        return activity.countText;
    }

    public static Route getSelectedRoute(MapsActivity activity) {
        return activity.selectedRoute;
    }

    public static ArrayList getReportMarkers(MapsActivity activity) {
        return activity.reportMarkers;
    }

    // Returns the first place whose type matches, ignoring case
    public static FavPlace findFavPlaceByType(String type, ArrayList list) {
        for (FavPlace place : (ArrayList<FavPlace>) list) {
            if (place.getType() != null && place.getType().equalsIgnoreCase(type)) {
                return place;
            }
        }
        return null;
    }

    public static Task callMoveCameraTo(MapsActivity activity, MapAction action, LatLng latLng, float zoom, CameraUpdate update) {
        return activity.moveCameraTo(action, latLng, zoom, update);
    }


    public static SimpleDraweeView getProfileImage(MapsActivity activity) {
        return activity.profileImage;
    }

    public static void callDrawMarkers(MapsActivity activity, ArrayList list, float zoom) {
        activity.drawStopMarkers(list, zoom);
    }

    public static TextView getStatusText1(MapsActivity activity) {
        return activity.statusText1;
    }

    public static boolean setReportsLoaded(MapsActivity activity, boolean loaded) {
        activity.reportsLoaded = loaded;
        return loaded;
    }

    public static Route setSelectedRoute(MapsActivity activity, Route route) {
        activity.selectedRoute = route;
        return route;
    }

    public static ArrayList getPendingMarkers(MapsActivity activity) {
        return activity.pendingMarkers;
    }

    public static void callCloseReportPanel(MapsActivity activity) {
        activity.closeReportPanel();
    }

    public static JSONArray getRoutesJson(MapsActivity activity) {
        return activity.routesJson;
    }

    public static TextView getDestinationLabel(MapsActivity activity) {
        return activity.destinationLabel;
    }

    public static AlertDialog getAlertDialog(MapsActivity activity) {
        return activity.mLoadingDialog;
    }


    public static JSONArray setRoutesJson(MapsActivity activity, JSONArray array) {
        activity.routesJson = array;
        return array;
    }

    public static TextView getAddressLabel(MapsActivity activity) {
        return activity.addressLabel;
    }

    public static JSONArray getAffectedRoutesJson(MapsActivity activity) {
        return activity.affectedRoutesJson;
    }


    public static TextView getEtaText(MapsActivity activity) {
        return activity.etaText2;
    }

    public static JSONArray setAffectedRoutesJson(MapsActivity activity, JSONArray array) {
        activity.affectedRoutesJson = array;
        return array;
    }

    public static String getSelectedCityName(MapsActivity activity) {
        return activity.selectedCityName;
    }

    public static ImageView getIconView(MapsActivity activity) {
        return activity.iconView;
    }

    public static SharedPreferences getPrefs(MapsActivity activity) {
        return activity.prefs;
    }

    public static AlertDialog setAlertDialog(MapsActivity activity, AlertDialog dialog) {
        activity.mLoadingDialog = dialog;
        return dialog;
    }

    public static boolean setCityChanged(MapsActivity activity, boolean changed) {
        activity.cityChanged = changed;
        return changed;
    }

    public static ArrayList getAllFavPlaces(MapsActivity activity) {
        return activity.allFavPlaces;
    }

    public static void callDrawJsonMarkers(MapsActivity activity, JSONArray array, float zoom) {
        activity.drawHeartbeatMarkers(array, zoom);
    }

    public static ImageView getMenuIcon(MapsActivity activity) {
        return activity.menuIcon;
    }



    public static ArrayList getStopMarkers(MapsActivity activity) {
        return activity.stopMarkers;
    }

    public static ArrayList getRoutePolylines(MapsActivity activity) {
        return activity.routePolylines;
    }


    public static ExtendedFloatingActionButton getSendReportFab(MapsActivity activity) {
        return activity.sendReportFab;
    }

    public static RelativeLayout getReportHeader(MapsActivity activity) {
        return activity.headerPanel;
    }

    public static ImageView getCenterImage(MapsActivity activity) {
        return activity.profileRoutinesView;
    }

    public static LinearLayout getDialogPanel(MapsActivity activity) {
        return activity.bottomLayout;
    }

    public static ImageView getMarkerIcon2(MapsActivity activity) {
        return activity.notificationHintImage;
    }

    public static ImageView getMissionsHint(MapsActivity activity) {
        return activity.missionsHintImage;
    }

    public static TextView getLevelText(MapsActivity activity) {
        return activity.messageText;
    }

    public static TextView getScoreText(MapsActivity activity) {
        return activity.headerText;
    }

    public static FrameLayout getRoutinesBanner(MapsActivity activity) {
        return activity.setupRoutineContainer;
    }

    public static RelativeLayout getSearchBar(MapsActivity activity) {
        return activity.searchBar;
    }

    /** The main sheet, shown once the user is loaded (the report's details show only for a report). */
    public static RelativeLayout getSheetContainer(MapsActivity activity) {
        return activity.searchBar;
    }

    public static NestedScrollView getBottomScrollView(MapsActivity activity) {
        return activity.bottomScrollView;
    }

    public static LinearLayout getBottomSheet2(MapsActivity activity) {
        return activity.bottomSheet2;
    }

    public static LatLng getMapCenter(MapsActivity activity) {
        return activity.mapCenter;
    }

    public static FrameLayout getMapContainer(MapsActivity activity) {
        return activity.mapContainer;
    }

    public static ArrayList getMapShapes(MapsActivity activity) {
        return activity.mapShapes;
    }

    public static ToolTipView getHintBubble(MapsActivity activity) {
        return activity.toolTipView2;
    }

    public static ArrayList getAds(MapsActivity activity) {
        return activity.ads;
    }

    public static ArrayList getGpsRoutesMap(MapsActivity activity) {
        return activity.gpsRoutes;
    }

    public static ArrayList getBikeStationMarkers(MapsActivity activity) {
        return activity.bikeStationMarkers;
    }

    public static AlertDialog getActiveDialog(MapsActivity activity) {
        return activity.activeDialog;
    }

    public static String getCurrentQuery(MapsActivity activity) {
        return activity.currentQuery;
    }

    public static TextView getTitleText(MapsActivity activity) {
        return activity.titleText;
    }

    public static boolean isCityDataLoaded(MapsActivity activity) {
        return activity.routesLoaded;
    }

    public static AlertDialog setActiveDialog(MapsActivity activity, AlertDialog dialog) {
        activity.activeDialog = dialog;
        return dialog;
    }

    public static boolean setCityDataLoaded(MapsActivity activity, boolean loaded) {
        activity.routesLoaded = loaded;
        return loaded;
    }

    /** Recharge-spot mode: set by the recharge_spots link, the spots follow the camera. */
    public static boolean isPermissionDenied(MapsActivity activity) {
        return activity.cityLoaded;
    }

    public static boolean isNavigating(MapsActivity activity) {
        return activity.cameraMoved;
    }

    /** Set to send the next heartbeat without waiting for the interval. */
    public static boolean isRequestingLocation(MapsActivity activity) {
        return activity.showingHeartbeat;
    }

    public static boolean setRequestingLocation(MapsActivity activity, boolean value) {
        activity.showingHeartbeat = value;
        return value;
    }

    /** The city's chat message count as last read from its document. */
    public static long getLastUpdateTime(MapsActivity activity) {
        return activity.reportSubmittedAt;
    }

    public static long setLastUpdateTime(MapsActivity activity, long count) {
        activity.reportSubmittedAt = count;
        return count;
    }

    /** The next onboarding step: after the routes tab a stop at the map centre, then the trip button. */
    public static void continueShowcase(MapsActivity activity) {
        if (activity.stopShowcaseShown) {
            activity.showStartTripShowcase();
        } else {
            activity.stopShowcaseShown = true;
            activity.showStopShowcase(activity.googleMap.getCameraPosition().target);
        }
    }

    /** After the last onboarding step the map goes to the user, which the showcase held back. */
    public static void finishShowcase(MapsActivity activity) {
        activity.moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0, null);
    }

    /** The favourite lists show the places just loaded. */
    public static void updateMapView(MapsActivity activity) {
        activity.placesAdapter.notifyDataSetChanged();
        activity.favoritesAdapter.notifyDataSetChanged();
    }

    /** Closes the location wait dialog, if one is open. */
    public static void dismissDialog(MapsActivity activity) {
        if (activity.mLoadingDialog != null) activity.mLoadingDialog.dismiss();
    }

    public static int setSelectedIndex(MapsActivity activity, int index) {
        activity.selectedIndex = index;
        return index;
    }

    public static boolean setHeaderAnimating(MapsActivity activity, boolean animating) {
        activity.isHeaderAnimating = animating;
        return animating;
    }

    public static boolean setReportHeaderAnimating(MapsActivity activity, boolean animating) {
        activity.reportHeaderAnimating = animating;
        return animating;
    }

    public static boolean isFabDestinationEnabled(MapsActivity activity) {
        return activity.showReviewDialog;
    }

    public static boolean isRouteVisible(MapsActivity activity) {
        return activity.isRefreshing2;
    }

    public static ArrayList getCityRoutes(MapsActivity activity) {
        return activity.cityRoutes;
    }

    public static boolean setRouteVisible(MapsActivity activity, boolean visible) {
        activity.isRefreshing2 = visible;
        return visible;
    }

    public static boolean setSaving(MapsActivity activity, boolean saving) {
        activity.busy = saving;
        return saving;
    }

    public static ArrayList setCityRoutes(MapsActivity activity, ArrayList routes) {
        activity.cityRoutes = routes;
        return routes;
    }

    public static void centerCameraOn(MapsActivity activity, LatLng target) {
        activity.moveCameraTo(MapAction.SHOWCASE_STOP, target, activity.iconBaseSize, null);
    }

    public static Type getUserReportType(MapsActivity activity) {
        return activity.userReportType;
    }

    public final void onNewReportClick(View view) {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.place_settings_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        openAlertsScreen();
    }



    public static Task uploadReportImage(String imagePath) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String reportId = AppUtils2.getDatabase().getReference("user_reports").push().getKey();
                if (reportId != null) {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference imgRef = storage.getReference("maintenance/alerts").child(reportId + ".jpeg");

                    // Opciones para evitar cargar de más en RAM
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3; // Reduce un poco la memoria necesaria

                    // La subida se hace desde el hilo principal
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath, options);
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                            byte[] data = baos.toByteArray();

                            StorageTask uploadTask = imgRef.putBytes(data);
                            uploadTask.addOnCompleteListener(task -> {
                                imgRef.getDownloadUrl().addOnCompleteListener(task2 -> {
                                    if (task2.isSuccessful()) source.trySetResult(task2.getResult().toString());
                                    else source.trySetException(task2.getException());
                                });
                            });
                        }
                    });
                }
            }
        }).start();

        return source.getTask();
    }


    // Sends the report on a background thread and returns the task it completes
    public static Task saveReportAsync(final JSONObject report) {
        TaskCompletionSource<JSONObject> source = new TaskCompletionSource<>();

        new Thread(() -> sendUserReport(report, source)).start();

        return source.getTask();
    }


    // Submits the report; reports from verified staff accounts are saved as validated
    private void submitReport(JSONObject report) {
        FirebaseAuth user = FirebaseAuth.getInstance();
        UserInfo userInfo = user.getCurrentUser();


        if (null!=userInfo&& UalabeeUser.getInstance().getEmail()!=null&& UalabeeUser.getInstance().getEmail().split("@")[1].equals("company.example")&&userInfo.isEmailVerified()) {
            try {
                report.put("status_id", 1);
                report.put("status_name", "validated");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        saveReportAsync(report).addOnCompleteListener(task -> {
            this.onReportSent(report, task);
        });
    }

    public static void enableButton(Button button, int textColorRes, boolean ignored) {
        button.setEnabled(true);
    }

    public static void logError(Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void shareImageLink(ImageView whatsAppButton, final String hashtag, final Context context, ImageView twitterButton, ImageView facebookButton, JSONObject rep, ImageView grid, ShortDynamicLink dynamicLink) {
        setupShareButtons(whatsAppButton, hashtag, context, twitterButton, facebookButton, rep, grid, dynamicLink);
    }

    public static void shareToFacebook(ShortDynamicLink dynamicLink, String hashtag, Context context, View view) {
        if(dynamicLink.getShortLink() != null) {
            Uri shortLinkUri = dynamicLink.getShortLink();
            String shortLinkUrl = shortLinkUri.toString();

            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                    .setHashtag( hashtag)
                    .build();

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shortLinkUrl))
                    .setShareHashtag(shareHashtag)
                    .build();


            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog.show((Activity) context, content);

            } else {
                MessageDialog.show((Activity) context, content);
            }
        }
    }




    public static void shareToTwitter(Context context, String hashtag, ShortDynamicLink dynamicLink, View view) {
        String twitterPackage = "com.twitter.android";
        PackageManager manager = context.getPackageManager();
        Intent launchTwitter = manager.getLaunchIntentForPackage(twitterPackage);
        Intent shareIntent = new Intent();

        if (launchTwitter != null) {
            shareIntent.setPackage(twitterPackage);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT ,hashtag + "\n\n"+ dynamicLink.getShortLink().toString());
        } else {
            String query = "https://twitter.com/intent/tweet?text=¡Ayúdame a validar este reporte en #"+ context.getString(R.string.city_twitter_hashtag)+"!&hashtags=ExampleApp&url="+dynamicLink.getShortLink().toString();
            Uri shareUri = Uri.parse(query);
            shareIntent = new Intent(Intent.ACTION_VIEW, shareUri);

        }
        context.startActivity(shareIntent);
    }

    public static void shareToWhatsApp(Context context, JSONObject rep, ShortDynamicLink dynamicLink, View view) {
        String whatsAppPackage = "com.whatsapp";

        String shareMessage = context.getString(R.string.confirm_whatsapp_share_message,context.getString(R.string.city_twitter_hashtag));


        try {
            if(rep.getInt("status_id")>0){
                shareMessage = context.getString(R.string.confirm_whatsapp_share_message_2);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PackageManager manager = context.getPackageManager();
        Intent launchWhatsApp = manager.getLaunchIntentForPackage(whatsAppPackage);

        Intent sendIntent = new Intent();

        if (launchWhatsApp != null) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(whatsAppPackage);

            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + dynamicLink.getShortLink().toString());
            context.startActivity(sendIntent);

        } else {
            Toast.makeText(context, R.string.whatsapp_error_message, Toast.LENGTH_SHORT).show();
        }
    }




    public static void dismissDialog2(Dialog dialog, View v) {
        dialog.dismiss();

    }
    public final void onRefreshClick(View view) {
        openPlacesScreen();


    }

    // Builds the report JSON from the form inputs and the map position; returns null when the input is invalid.
    public final JSONObject buildReportJson() {
        JSONObject rep = null;
        if (reportTypeList.getAdapter() != null) {
            if(null == ((ReportTypeAdapter) reportTypeList.getAdapter()).getSelectedType()) {
                Toast.makeText(this, R.string.no_type_selected, Toast.LENGTH_SHORT).show();
                if (loadingDialog != null) loadingDialog.dismiss();
                return null;
            }
            if (selectedDuration == null) {
                Toast.makeText(this, R.string.no_duration_selected, Toast.LENGTH_SHORT).show();
                containerLayout.performClick();
                if (loadingDialog != null) loadingDialog.dismiss();

                return null;

            }
        }
        if (reportEditText.getText().toString().length() >= 150) {
            Toast.makeText(this, R.string.report_text_too_long, Toast.LENGTH_SHORT).show();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;

        }

        if (reportEditText.getText().toString().length() <= 0) {
            Toast.makeText(this, R.string.report_text_empty, Toast.LENGTH_SHORT).show();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;

        }


        loadingOverlay.setEnabled(false);

        LatLng pos = googleMap.getCameraPosition().target;

        // Extract currently selected type from RecyclerView
        ReportType selectedReportType = ((ReportTypeAdapter) reportTypeList.getAdapter()).getSelectedType();

        rep = new JSONObject();
        try {

            rep.put("user_nickname", UalabeeUser.getInstance().getNickname());

            rep.put("city_id", String.valueOf(cityConfig.getCityId()));
            rep.put("city_name", cityConfig.getCityName());
            rep.put("timestamp", FieldValue.serverTimestamp());
            rep.put("status_id", 0);
            rep.put("status_name", "pending");

            rep.put("duration", selectedDuration);
            rep.put("report_text", reportEditText.getText().toString());

            rep.put("report_type", selectedReportType.getId());
            rep.put("icon_url", selectedReportType.getIconUrl());

            rep.put("address", reportAddress);

            JSONObject location = new JSONObject();
            location.put("lat", pos.latitude);
            location.put("lng", pos.longitude);
            rep.put("report_location", location);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;
        }

        if (affectedRoutes != null) {
            try {
                JSONArray affectedRoutesArray = new JSONArray();

                for (int i = 0; i < affectedRoutes.size(); i++) {
                    AffectedRoute affectedRoute = affectedRoutes.get(i);

                    // Create a JSON object for each affected route
                    JSONObject affectedRouteObject = new JSONObject();
                    affectedRouteObject.put("route_id", affectedRoute.getRouteId());
                    affectedRouteObject.put("route_short_name", affectedRoute.getRouteShortName());
                    affectedRouteObject.put("color", affectedRoute.getRouteColor());
                    affectedRouteObject.put("trip_headsign", affectedRoute.getTripHeadSign());
                    affectedRouteObject.put("direction_id", affectedRoute.getDirectionId());
                    affectedRouteObject.put("shape_id", affectedRoute.getShapeId());
                    // Add the JSON object to the array
                    affectedRoutesArray.put(affectedRouteObject);

                }
                rep.put("affected_routes", affectedRoutesArray);
            } catch (Exception e) {


                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return rep;

    }

    public final void updateLocationButton() {
        final GoogleMap map = this.googleMap;
        if (map == null) return;

        boolean hasLocationPermissions = false;

        LocationManager locationManager = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);



        if (!isGpsEnabled || !isNetworkEnabled) {
            hasLocationPermissions = false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermissions = true;
        } else {
            hasLocationPermissions = false;
        }

        this.hasLocationPermission = hasLocationPermissions;


        if (hasLocationPermissions) {
            // --- Permiso concedido y GPS encendido ---

            locationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_save));


            locationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white)));

            // AGREGAR LISTENER: Ir a tu ubicación


            locationFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.Companion companion = AnalyticsHelper.Companion;
                    if( companion.isLocationActive()){
                        dismissDialog(MapsActivity.this);
                        moveCameraTo(MapAction.CENTER_IN_MY_LOCATION,null,0,null);

                    }else if(UalabeeUser.getInstance().getLocation()!=null&&AppUtils2.distanceBetween(getMap(MapsActivity.this).getCameraPosition().target, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()))<=5){
                        getLocationFab(MapsActivity.this).setIcon(ContextCompat.getDrawable(MapsActivity.this, R.drawable.ic_check));

                        companion.requestLocationUpdate();
                    }else {

                        Task<LocationSettingsResponse> task = AppUtils2.checkLocationSettings(MapsActivity.this);
                        task.addOnSuccessListener(response -> {
                            if(UalabeeUser.getInstance().getLocation()==null){
                                requestLocationUpdates();
                            }else {
                                if(!getCityBounds(MapsActivity.this).contains(new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()))){
                                    getLocationFab(MapsActivity.this).setVisibility(View.GONE);


                                }else {

                                    getLocationFab(MapsActivity.this).setVisibility(View.VISIBLE);

                                }
                                getLocationFab(MapsActivity.this).setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                                if (!(ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                                    return;
                                moveCameraTo(MapAction.CENTER_IN_MY_LOCATION,null,0,null);
                            }
                        });
                        task.addOnFailureListener(e -> handleResolutionError(e));


                    }
                }
                public final void handleResolutionError(Exception e) {
                    if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
                        try {
                            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                            rae.startResolutionForResult(MapsActivity.this, 27);
                        } catch (android.content.IntentSender.SendIntentException sendEx) {
                            // Ignore
                        }
                    }
                }
            });



        } else {
            // --- Faltan permisos o GPS apagado ---

            locationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_location));
            locationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            locationFab.setOnClickListener(v -> checkLocationAndPermissions(v));

        }
    }

    public ProgressBar idleLoaderAnimation;
    public TextView headerTextView;
    public BroadcastReceiver connectivityChangeReceiver;
    public Task configResultListener;
    public ToolTipView toolTipView2;
    public MapBottomBar favoritesAdapter;
    public TextView descriptionTextView;
    public TextView distanceTextView;
    public ArrayList ads = null;
    public final ArrayList busMarkers = new ArrayList<>();
    public boolean localActive = false;
    public long lastStopsLoad = 0L;
    public boolean isNearestBus = false;
    public boolean persistVisibleMarkers = true;
    public boolean isPangeaActive = false;
    public boolean pendingAfterLogin = false;

    /**
     * Tints every layer of the swipe-up animation with a remote config colour. Color.parseColor
     * throws IllegalArgumentException if the value is not a colour string such as "#RRGGBB".
     */
    public final void setupFloatingButton() {
        AppUtils2.adjustFabLayout(this, locationFab);

        // Tint the swipe-up animation with the remotely configured colour.
        String colorHex = FirebaseRemoteConfig.getInstance().getString("swipe_up_gesture_color");
        SimpleColorFilter colorFilter = new SimpleColorFilter(Color.parseColor(colorHex));
        KeyPath keyPath = new KeyPath("**");
        LottieValueCallback<android.graphics.ColorFilter> colorCallback = new LottieValueCallback<>(colorFilter);
        loadingAnimation.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, colorCallback);

        // Defaults to false. When true, the hints are skipped: the button is collapsed and shown,
        // and the animation is hidden.
        boolean skip = getIntent().getBooleanExtra("first-launch", false);

        if (skip) {
            locationFab.shrink();
            locationFab.show();
            loadingAnimation.setVisibility(View.GONE);
        } else {
            showAiAssistantHint();
            showReportTooltip();
        }
    }

    /**
     * Returns false when there is no active network as well as when the active one is not
     * connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Only a successful task is handled, and on failure the saving flag keeps its value. A null
     * result still resets the view and hides the overlay, but draws no routes.
     */
    public final void loadNearbyPlaces(final Double radius, final LatLng origin) {
        // Not before the city is known (a start that found none); the recharge-places action asks again
        if (cityConfig == null) return;
        RechargePointLoader.findRechargePoints(this, origin, cityConfig, radius).addOnCompleteListener(
                new OnCompleteListener() {
                    public final void applyResults(ArrayList resultList) {
                        MapsActivity.this.restoreDefaultView();
                        MapsActivity.getMapOverlay(MapsActivity.this).setVisibility(View.GONE);
                        if (resultList != null) {
                            MapsActivity.this.drawExpendioMarkers(resultList);
                        }
                    }

                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            final ArrayList resultList = (ArrayList) task.getResult();
                            MapsActivity.setSaving(MapsActivity.this, false);
                            runOnUiThread(() -> applyResults(resultList));
                        }
                    }
                });
    }

    public final void onBackClick(View v) {
        openPlacesScreen();
    }

    public final void showUserReport(UserReport userReport, Marker queriedMarker) {
        showUserReport2(userReport, queriedMarker);
    }

    /**
     * Reads the city's favourite routes on a fresh background executor and applies the views on
     * the UI thread.
     */
    public final void loadFavRoutes2() {
        Executors.newSingleThreadExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        List allRoutes = AppUtils2.getDatabase(MapsActivity.this).favRouteDao()
                                .getByCity(String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));

                        runOnUiThread(
                                new Runnable() {
                                    public final void onClick(View v) {
                                        MapsActivity.this.openLinesScreen("fav_routes_home");
                                    }

                                    @Override
                                    public void run() {
                                        MapsActivity.getMapContainer(MapsActivity.this).setOnClickListener(view -> onClick(view));
                                        // With no saved routes, the map container stays visible in
                                        // place of the results list.
                                        if (allRoutes == null || allRoutes.isEmpty()) {
                                            MapsActivity.getResultsList(MapsActivity.this).setVisibility(View.GONE);
                                            MapsActivity.getMapContainer(MapsActivity.this).setVisibility(View.VISIBLE);
                                        } else {
                                            RouteSummaryAdapter adapter = new RouteSummaryAdapter(allRoutes);
                                            MapsActivity.getResultsList(MapsActivity.this).setAdapter(adapter);
                                            MapsActivity.getResultsList(MapsActivity.this).setVisibility(View.VISIBLE);
                                            MapsActivity.getMapContainer(MapsActivity.this).setVisibility(View.GONE);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Builds the centred hint text for type 0, 1 or 2. The highlight must occur inside title +
     * "\n\n" + message, otherwise indexOf returns -1 and setSpan throws. When it occurs more than
     * once, the first occurrence is styled.
     */
    public final SpannableString buildHintText(int type) {
        String title = "";
        String message = "";
        String highlight = "";

        switch (type) {
            case 0:
                title = getString(R.string.map_hint_route_title);
                message = getString(R.string.map_hint_route_long);
                highlight = getString(R.string.map_hint_route_body);
                break;
            case 1:
                title = getString(R.string.map_hint_registered_title);
                message = getString(R.string.map_hint_registered_long);
                highlight = getString(R.string.map_hint_registered_body);
                break;
            case 2:
                title = getString(R.string.map_hint_anon_title);
                message = getString(R.string.map_hint_anon_body, getString(R.string.app_name));
                highlight = getString(R.string.map_hint_anon_body_long, getString(R.string.app_name));
                break;
        }

        String fullText = title + "\n\n" + message;
        SpannableString spannableString = new SpannableString(fullText);

        int titleStart = fullText.indexOf(title);
        int titleEnd = titleStart + title.length();
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), titleStart, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), titleStart, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Searches the whole text, so a highlight that also appears in the title is matched there
        // first.
        int highlightStart = fullText.indexOf(highlight);
        int highlightEnd = highlightStart + highlight.length();
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The 14sp span starts one past the title, so the first newline keeps the default size.
        // Example: a 5-char title gets bold 20sp on 0–5, and 14sp runs from 6 to the end.
        spannableString.setSpan(new AbsoluteSizeSpan(14, true), titleEnd + 1, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    public final void onSearchItemClick(AdapterView adapterView, View view, int position, long id) {
        searchAdapter.getItem(position).completePlaceDetails(this)
                .addOnCompleteListener(new PlaceDetailsListener(this));
    }

    /**
     * Tasks.await blocks the calling thread and throws when called on the main thread, so this
     * must run on a worker. Any failure is logged and reported, and the report is not shown.
     */
    public final void showUserReportDetails(UserReport userReport, Marker queriedMarker) {
        try {
            Tasks.await(fetchAlertTypes());
            runOnUiThread(() -> showUserReport(userReport, queriedMarker));
        } catch (Exception ex) {
            Log.e("MapsActivity", ex.toString(), ex);
            FirebaseCrashlytics.getInstance().log("E/MapsActivity.showUserReportDetails:Line: " + AppUtils2.getLineNumber());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Falls back to the report tooltip only when both the remote flag and the user override are
     * off. The hint shows until its dismissal key exists. The user property is set on every
     * enabled call, dismissed or not.
     */
    public final void showAiAssistantHint() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (!firebaseRemoteConfig.getBoolean("ai_assistant_enabled") && !UalabeeUser.getInstance().isForceAiAssistantEnabled()) {
            showReportTooltip();
        } else {
            if (!prefs.contains("pref-key-ai-assistant-hint-dismissed")) {
                if (loadingAnimation != null) {
                    loadingAnimation.setVisibility(View.GONE);
                }
                if (tooltipLayout != null) {
                    tooltipLayout.removeAllViews();
                }
                View view = getLayoutInflater().inflate(R.layout.tooltip_ai_assistant, null);
                ToolTip aiAssistantToolTip = new ToolTip().withColor(getResources().getColor(R.color.dynamic_main_color)).withContentView(view).withScreenMargin(20).withDelay(1000).withPosition(ToolTip.Position.RIGHT).withAnimationType(ToolTip.AnimationType.FROM_TOP);
                toolTipView2 = tooltipLayout.showToolTipForView(aiAssistantToolTip, bottomNav.findViewById(R.id.action_pangea_traveller));
                toolTipView2.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                    @Override
                    public void onToolTipViewClicked(ToolTipView toolTipView) {
                        MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();
                        MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("pref-key-ai-assistant-hint-dismissed", true).apply();
                        String chatUri = "exampleapp://chat/" + MapsActivity.getCityConfig(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId();
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(chatUri)));
                    }
                });
                tooltipLayout.addView(toolTipView2);
            }
            UalabeeUser.getInstance().setUserProperty(this, "ai_assistant_enabled", "true");
        }
    }

    /**
     * Falls back to AppUtils.getCityConfig while the city config field is still null. A failed
     * fetch is ignored, and the progress bar is left as it is.
     */
    public final void loadUserReports() {
        ConfigCiudad configCiudad = cityConfig;
        if (configCiudad == null) {
            configCiudad = AppUtils.getCityConfig(this);
        }
        configResultListener = UserReportsFetcher.fetchValidatedReports(configCiudad).addOnCompleteListener(new OnCompleteListener() {
            public final void applyResponse(JSONObject userReports) {
                if (userReports != null) {
                    try {
                        JSONArray results = userReports.optJSONArray("result");
                        if (results != null) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject reportJson = results.getJSONObject(i);
                                // Convert JSON to UserReport
                                Gson gson = new Gson();
                                UserReport report = gson.fromJson(reportJson.toString(), MapsActivity.getUserReportType(MapsActivity.this));
                                boolean exists = false;

                                // Only add reports that are not shown yet.
                                for (UserReport stopReport : (ArrayList<UserReport>) MapsActivity.getUserReports(MapsActivity.this)) {
                                    if (stopReport.getId().equals(report.getId())) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    MapsActivity.getUserReports(MapsActivity.this).add(report);
                                    MapsActivity.this.updateUserReportMarker(report, null);
                                }

                            }

                            if (MapsActivity.isRouteVisible(MapsActivity.this)) {
                                MapsActivity.setRouteVisible(MapsActivity.this, false);
                                MapsActivity.refreshMapView(MapsActivity.this);
                            }
                        } else {
                            MapsActivity.getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MapsActivity.refreshSelection(MapsActivity.this);
                } else {
                    MapsActivity.getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    final JSONObject userReports = (JSONObject) task.getResult();
                    runOnUiThread(() -> applyResponse(userReports));
                }
            }
        });
    }

    /**
     * actionId 3 is EditorInfo.IME_ACTION_SEARCH. Every path returns false, so the default editor
     * action handling still runs.
     */
    public final boolean onSearchEditorAction(TextView tv, int actionId, KeyEvent event) {
        if (actionId == 3) {

            boolean success = false;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            long coutRequest = 0;
            long coutLimit = 0;

            if (sharedPrefs.contains("here-maps-request-count")) {
                coutRequest = sharedPrefs.getLong("here-maps-request-count", 0);
            }

            if (sharedPrefs.contains("here-maps-request-limit")) {
                coutLimit = sharedPrefs.getLong("here-maps-request-limit", 0);
            }

            String query = tv.getText().toString();

            // The flag is true only while the stored request count is below the stored limit. When
            // both keys are missing, 0 < 0 leaves it false.
            if (coutRequest < coutLimit) {
                success = true;
            }

            PlaceSearch.searchPlaces(cityConfig, query, success, this).addOnCompleteListener(new PlaceSearchListener(this, success, query));
            // Setting the adapter to null and back again, then dismissing, closes the suggestion
            // popup once the query is submitted.
            searchInput.setAdapter(null);
            searchInput.setAdapter(searchAdapter);
            searchInput.dismissDropDown();
            return false;
        }
        return false;
    }

    public final void openUserProfile(UserReport userReport, View view) {
        Intent intent = new Intent(MapsActivity.this, UserProfileActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-user-id", userReport.getUserId());
        // The profile result comes back under request code 13.
        startActivityForResult(intent, 13);
    }

    /**
     * Both choosing a channel and cancelling store the answer timestamp, so either outcome counts
     * as answered.
     */
    public final void showAcquisitionSurvey(ArrayList channels) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_acquisition_survey);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RecyclerView recyclerView = dialog.findViewById(R.id.channels_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        AcquisitionChannelAdapter adapter = new AcquisitionChannelAdapter(channels, new AppUtils2.ItemClickListener2() {
            @Override
            public void onItemClick(HashMap item) {
                MapsActivity.getPrefs(MapsActivity.this).edit()
                        .putLong("acquisition_channel_answered_at", System.currentTimeMillis())
                        .apply();

                Bundle bundle = new Bundle();
                bundle.putString("channel_id", (String) item.get("id"));
                bundle.putString("channel_name", (String) item.get("name"));
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                // Coordinates are logged only when a user location is known.
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                AppUtils2.logEvent(MapsActivity.this, "acquisition_survey_answer", bundle);

                Toast.makeText(MapsActivity.this, R.string.acquisition_survey_thanks, Toast.LENGTH_SHORT).show();
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "acquisition_channel_id", (String) item.get("id"));
                dialog.dismiss();
            }
        });
        recyclerView.setAdapter(adapter);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MapsActivity.getPrefs(MapsActivity.this).edit()
                        .putLong("acquisition_channel_answered_at", System.currentTimeMillis())
                        .apply();
            }
        });

        // Avoids showing a dialog window for an activity that is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Only a config with a positive city id is accepted. onFirstCityConfig runs just once, while
     * the field is still null, and always before applyCityConfig.
     */
    public final void onConfigLoaded(Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            ConfigCiudad result = (ConfigCiudad) task.getResult();
            if (result != null && result.getCityId() > 0) {
                if (cityConfig == null) {
                    cityConfig = result;
                    loadBadgeCounts();
                }
                cityConfig = result;
                applyCityConfig(result, false);
            }
            // The flag is cleared before posting, so the delayed sign-in handling is scheduled at
            // most once, 3000 ms later.
            if (awaitingAppReview && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                awaitingAppReview = false;
                new Handler().postDelayed(() -> enterReportMode(), 3000L);
            }
        }
    }

    public final void onMyLocationClick(View view) {
        onFavPlacesClicked();
    }

    /**
     * Deletes from the database each place in favPlaces that is absent from the current list, with
     * membership decided by FavPlace.equals.
     */
    public final void deleteRemovedFavPlaces(ArrayList currentFavPlaces, TaskCompletionSource taskCompletionSource) {
        try {
            if (!(favPlaces.containsAll(currentFavPlaces))) {
                for (FavPlace favPlace : (ArrayList<FavPlace>) favPlaces) {
                    if (!(currentFavPlaces.contains(favPlace))) {
                        AppUtils2.getDatabase(MapsActivity.this).favPlaceDao().deleteById(favPlace.getId());
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        // Completes the source even after an exception, so anything waiting on it does not hang.
        taskCompletionSource.trySetResult("");
    }

    /**
     * Opens the first ad whose id matches the marker. With no match, nothing is shown.
     */
    public final void showAdDialog(AdMarker marker) {
        for (Ad ad : (ArrayList<Ad>) ads) {
            if (ad.getAd_id() == marker.getAd_id()) {
                Dialog adDialog = new Dialog(this);
                adDialog.setContentView(R.layout.dialog_ad_marker);
                adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.map_bg_black_overlay)));

                SimpleDraweeView draweeView = adDialog.findViewById(R.id.background_image);
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(ad.getBackground_picture_uri())).setAutoPlayAnimations(true).build();
                draweeView.setController(controller);

                ((TextView) adDialog.findViewById(R.id.title_text_view)).setText(marker.getName());
                ((TextView) adDialog.findViewById(R.id.subtitle_text_view)).setText(marker.getDescription());
                TextView addressTextView = adDialog.findViewById(R.id.address_text_view);
                addressTextView.setText(marker.getAddress());
                addressTextView.setContentDescription(getString(R.string.a11y_address_prefix) + marker.getAddress());
                Button actionButton = adDialog.findViewById(R.id.action_button);
                // Only "contest:" and "discount_coupon:" actions relabel the button. Any other
                // action keeps the layout's label.
                if (ad.getAction_uri().startsWith("contest:")) {
                    actionButton.setText(R.string.show_details);
                } else if (ad.getAction_uri().startsWith("discount_coupon:")) {
                    actionButton.setText(R.string.show_coupon);
                }

                actionButton.setOnClickListener(view -> trackAdMarkerClick(marker, ad, adDialog, view));

                adDialog.show();
                break;
            }
        }
    }

    public final void onFavPlacesLabelClick(View view) {
        onFavPlacesClicked();
    }

    /**
     * Every snapshot adds one task to the list, even a failed one, which completes with the
     * listener's exception. Waiters on the list therefore see each delivery.
     */
    public final void onFavPlacesSnapshot(ArrayList tasks, QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
        TaskCompletionSource taskSource = new TaskCompletionSource<>();
        tasks.add(taskSource.getTask());
        if (e != null) {
            Log.w("MapsActivity", "Listen failed.", e);
            FirebaseCrashlytics.getInstance().recordException(e);

            taskSource.setException(e);
            return;
        }

        // Saved places are dropped here and re-added from the snapshot.
        Iterator<FavPlace> allPlacesIterator = allFavPlaces.iterator();
        while (allPlacesIterator.hasNext()) {
            if (allPlacesIterator.next().getType().equals("saved_place")) {
                allPlacesIterator.remove();
            }
        }

        Iterator<FavPlace> favPlacesIterator = favPlaces.iterator();
        while (favPlacesIterator.hasNext()) {
            if (favPlacesIterator.next().getType().equals("saved_place")) {
                favPlacesIterator.remove();
            }
        }
        FavPlace favPlace;

        for (DocumentSnapshot document : querySnapshot) {
            favPlace = new FavPlace(document);
            allFavPlaces.add(favPlace);

        }

        taskSource.setResult("Ok");

        // The reload is skipped while the camera is moving. allFavPlaces is still updated, so the
        // next reload picks it up.
        if (!(isCameraMoving)) {
            loadDataThenRun(allFavPlaces, retryCount);
        }
    }

    /**
     * Fetches the pending news alert only while the map is not ready or no alerts are loaded, and
     * only when a news id is set.
     */
    public final void searchPendingAddress() {
        if (googleMap == null || (alerts.isEmpty())) {
            String pendingId = newsId;
            if (pendingId != null) {
                fetchAlert(pendingId);
            }
        }
    }

    /**
     * Home and work places are matched by type, any other place by id. The list scrolls to the
     * first match with a 200 px offset and animates it. With no match, nothing happens.
     */
    public final void scrollToFavPlace(FavPlace favPlace) {
        boolean isHomeOrWork = favPlace.getType() != null && (favPlace.getType().equals("home") || favPlace.getType().equals("work"));
        for (FavPlace place : (ArrayList<FavPlace>) favPlaces) {
            if (isHomeOrWork) {
                if (place.getType().equals(favPlace.getType())) {
                    ((LinearLayoutManager) favRecycler.getLayoutManager())
                            .scrollToPositionWithOffset(favPlaces.indexOf(place), 200);
                    place.setAnimate(true);
                    favoritesAdapter.notifyDataSetChanged();
                    return;
                }
            } else if (place.getId().equals(favPlace.getId())) {
                ((LinearLayoutManager) favRecycler.getLayoutManager())
                        .scrollToPositionWithOffset(favPlaces.indexOf(place), 200);
                place.setAnimate(true);
                favoritesAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Any exception while launching the picker, such as no matching activity, is printed and
     * otherwise ignored. The result comes back under request code 5.
     */
    public final void openPlacePicker(View view) {
        Intent i = new Intent(this, PlacePickerActivity.class);
        i.putExtra("extra-config-ciudad", cityConfig);
        i.putExtra("extra-from-places", false);
        i.putExtra("extra-place-type", "add_place_placeholder");
        try {
            this.startActivityForResult(i, 5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<Object> alertTypes = new ArrayList<>();

    public int iconBaseSize;
    public FavPlacesAdapter2 placesAdapter;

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

        // Adapters are refreshed here only on the first pass, once loadFavPlaces has built them
        // (the snapshot can come before it); refreshFavPlaces does the same work when retryCount
        // is above 0.
        if (retryCount == 0 && placesAdapter != null) {

            // Sorted before notifying so the adapter renders the final order; this relies on
            // FavPlace's natural ordering.
            Collections.sort(favPlaces);

            placesAdapter.notifyDataSetChanged();

            Collections.sort(tempList);

            favoritesAdapter.setFavPlaces(tempList);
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
                                activity.startRouteSearch(MapsActivity.getCityConfig(activity), origin, LocationRole.FROM, null);
                                if (MapsActivity.getSelectedReportId(MapsActivity.this) == null) {
                                    UalabeeUser.getInstance().setLocation(task.getResult());
                                    MapsActivity.this.moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0.0F, null);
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

            FavPlace foundPlace = findFavPlaceByType("home");
            if (foundPlace == null) {
                foundPlace = new FavPlace("", getString(R.string.place_type_home),
                        new GeoPoint(0.00, 0.00), -1, "home", null);
                favPlaces.add(foundPlace);
            } else {
                if (!foundPlace.getLocation().equals(new GeoPoint(0.00, 0.00))) {
                    prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
                }
            }

            foundPlace = findFavPlaceByType("work");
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

            favoritesAdapter.setFavPlaces(tempList);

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
	public BroadcastReceiver broadcastReceiver;
	public String currentQuery;
	public CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
	public final ArrayList markerList = new ArrayList<>();
	public boolean localizationDisabled = false;

	public final void applyCityConfig(ConfigCiudad config, boolean simulated) {
		// Pending handler work is cleared even when config is null, so a null config still stops
		// earlier refreshes before returning.
		uiHandler.removeCallbacksAndMessages(null);
		refreshHandler.removeCallbacksAndMessages(null);
		if (config == null) return;
		CityData.getInstance().initialize(config);
		// Firebase Remote Config
		boolean showFavRoutesOnMaps = FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home");
		if (showFavRoutesOnMaps) {
			loadFavRoutes2();
		}
		NavigationBarView navigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
		if (!getResources().getBoolean(R.bool.city_has_cards)) {
			navigationView.getMenu().removeItem(R.id.cards);
		}
		MenuItem cardItem = navigationView.getMenu().findItem(R.id.action_card);
		MenuItem action_about2 = navigationView.getMenu().findItem(R.id.action_about2);

		// The marketplace takes the card item's place only when both the remote config and the
		// build resource enable it.
		if (config.getConf().getMarketplaceEnabled() && getResources().getBoolean(R.bool.city_has_marketplace)) {
			cardItem.setVisible(false);
			action_about2.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_icon_marketplace));
			action_about2.setTitle(R.string.marketplace_title);
		} else {
			cardItem.setVisible(true);
			action_about2.setVisible(false);
		}

		if (config.getCardTypes().isEmpty()) {
			cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card));
			cardItem.setTitle(R.string.title_card_type_list);
		} else {
			// Only the first card type decides the icon: recharge if it has a recharge URL,
			// otherwise the plain card icon.
			CardType cardType = (CardType) config.getCardTypes().get(0);
			if (cardType.getRechargeUrl() != null) {
				cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card_recargas));
				cardItem.setTitle(R.string.cards_check_list_item);
			} else {
				cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card));
				cardItem.setTitle(R.string.title_card_type_list);
			}
		}
		Menu bottomNavigationMenu = bottomNav.getMenu();
		AppUtils.initialize();
		MenuItem bottom_navigation_lines_item = bottomNavigationMenu.findItem(R.id.action_favorite_family);
		String bottom_navigation_lines_item_string = "bottom_navigation_lines_botton_text";
		try {
			JSONObject linesItemConfig = new JSONObject(FirebaseRemoteConfig.getInstance().getString(bottom_navigation_lines_item_string));
			String name;
			String code = Locale.getDefault().getLanguage();
			// A locale-specific key is preferred, e.g. "name_es" when the device language is "es";
			// otherwise "name" is used. If neither exists, getString throws and the exception is
			// rethrown unchecked.
			if (linesItemConfig.has("name_" + code)) {
				name = linesItemConfig.getString("name_" + code);
			} else {
				name = linesItemConfig.getString("name");
			}
			bottom_navigation_lines_item.setTitle(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// -1 turns custom styling off. Only then are the colour and size keys read, and
		// Color.parseColor throws on a string it cannot parse.
		if (FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size") != -1) {
			bottomNav.setItemIconTintList(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance()
					.getString("bottom_navigation_icon_color"))));
			bottomNav.setItemIconSize((int) AppUtils.dpToPx(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_icon_size"), this));
			bottomNav.setItemTextColor(ColorStateList.valueOf((Color.parseColor(FirebaseRemoteConfig.getInstance()
					.getString("bottom_navigation_view_text_color")))));
			// This runs after the lines item was renamed, so the new title also gets the
			// configured text size.
			for (int i = 0; i < bottomNavigationMenu.size(); i++) {
				SpannableString styledString = new SpannableString(bottomNavigationMenu.getItem(i).getTitle());
				styledString.setSpan(new TextSizeSpan(AppUtils.dpToPx(FirebaseRemoteConfig.getInstance()
						.getLong("bottom_navigation_text_size"), this)), 0, styledString.length(), 0);
				bottomNavigationMenu.getItem(i).setTitle(styledString);
			}
		}


		UalabeeUser.getInstance().setUserProperty(this, "ex_bottom_navigation_group",
				FirebaseRemoteConfig.getInstance().getString("ex_bottom_navigation_group"));

		sendReferralInvite();
		SharedPreferences.Editor editor = cityPrefs.edit();
		Gson gson = new Gson();
		// The whole config is stored as JSON under a versioned key.
		String json = gson.toJson(config);
		editor.putString("last-city-config-v1", json);
		editor.apply();
		TextView cityNameInFrontText = findViewById(R.id.text_city_name);
		cityNameInFrontText.setText(getString(R.string.title_top_city_name,
				config.getCityName()));
		UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "current_city", config.getCityName());
		UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "current_city_id", String.valueOf(config.getCityId()));
		if (config.getCountry() != null) {
			UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "country_id", String.valueOf(config.getCountry().getId()));
			UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "country_name", config.getCountry().getName());
		}
		// Read before the overwrite below, so oldCity still holds the previous city for the task
		// calls and the city-change check at the end. It defaults to 1 when nothing is stored.
		int oldCity = cityPrefs.getInt("pref-current-city", 1);
		// city 8 is never stored as the current city
		if (config.getCityId() != 8) {
			cityPrefs.edit().putInt("pref-current-city", config.getCityId()).apply();
		}
		Tasks.whenAllComplete(AppUtils.loadCityTasks(this, oldCity))
				.addOnCompleteListener(task -> saveCityId(config, task));

		AppUtils.requestCityData(this, false, oldCity)
				.addOnCompleteListener(task -> saveCityIdAndFlag(config, task));

		LatLng northeast = new LatLng(config.getMapConf().getMapNortheastLat(), config.getMapConf().getMapNortheastLng());
		LatLng southwest = new LatLng(config.getMapConf().getMapSouthwestLat(), config.getMapConf().getMapSouthwestLng());

		System.out.println("southwest = " + southwest);
		System.out.println("northeast = " + northeast);
		// LatLngBounds throws IllegalArgumentException when the southwest latitude exceeds the
		// northeast one, so a retry swaps the corners; if both attempts throw, the previous
		// cityBounds stays in place.
		try {
			cityBounds = new LatLngBounds(southwest, northeast);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cityBounds = new LatLngBounds(northeast, southwest);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		iconBaseSize = config.getMapConf().getMapZoomLevel();
		mapCenter = new LatLng(config.getMapConf().getMapCenterLat(), config.getMapConf().getMapCenterLng());
		searchAdapter.setConfig(config);

		// The first call waits for onMapReady through getMapAsync; later calls redraw the already
		// loaded map directly.
		if (firstMapLoad) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			firstMapLoad = false;
		} else {
			refreshMap();
		}

		if (!simulated) {
			AppUtils.getFirestore().document("cities/" + config.getCityId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
				@Override
				public void onComplete(@NonNull Task<DocumentSnapshot> task) {
					if (task.isSuccessful()) {
						if (task.getResult() != null) {
							DocumentSnapshot result = task.getResult();
							// The contains check comes first, so an absent field never unboxes a
							// null Boolean.
							boolean flag = result.contains("acquisition_survey_enabled") && result.getBoolean("acquisition_survey_enabled");

							ArrayList<String> channels = new ArrayList<>();
							if (result.contains("acquisition_channels")) {
								channels = (ArrayList<String>) result.get("acquisition_channels");
							}
							// The survey list appears only when it is enabled, has channels, the
							// showcase was already shown and no answer time is stored (-1).
							if (flag && !channels.isEmpty() && getPrefs(MapsActivity.this).getBoolean("pref-key-showcase-shown", false) && getPrefs(MapsActivity.this).getLong("acquisition_channel_answered_at", -1) == -1) {
								updateList(MapsActivity.this, channels);
							}

							if (result.contains("share_app_params")) {
								Map<String, Object> data = (Map<String, Object>) result.get("share_app_params");
								if (data.containsKey("desc")) {
									getStatusText(MapsActivity.this).setText((CharSequence) data.get("desc"));
								} else {
									String string = UalabeeApplication.getInstance().getResources().getString(R.string.referral_heading, UalabeeApplication.getInstance().getResources().getString(R.string.app_name_clean));
									getStatusText(MapsActivity.this).setText(string);
								}

								if (data.containsKey("picture_uri")) {
									String picture_uri = data.get("picture_uri").toString();
									Target picture_uri_target = new Target() {
										@Override
										public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
											getBottomLayout(MapsActivity.this).setBackground(new BitmapDrawable(bitmap));
										}

										@Override
										public void onBitmapFailed(Exception e, Drawable drawable) {
											e.printStackTrace();
											System.out.println(drawable);
											getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
										}

										@Override
										public void onPrepareLoad(Drawable drawable) {
											getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
										}
									};
									Picasso.get().load(picture_uri).into(picture_uri_target);
									// Picasso keeps only a weak reference to a Target, so the view
									// tag holds the strong reference that stops the target being
									// collected before the bitmap arrives.
									getBottomLayout(MapsActivity.this).setTag(picture_uri_target);
								} else {
									getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
								}

							} else {
								String string = UalabeeApplication.getInstance().getResources().getString(R.string.referral_heading, UalabeeApplication.getInstance().getResources().getString(R.string.app_name_clean));
								getStatusText(MapsActivity.this).setText(string);
							}
							if (result.contains("streetview_enabled")) {
								config.getConf().setStreetViewEnabled(task.getResult().getBoolean("streetview_enabled"));
							}
							getBadge(MapsActivity.this).clearNumber();

							// When the key is absent, getBoolean returns its default of true, so
							// the blue badge shows exactly while first-time-show-chat has never
							// been written.
							if (!getPrefs(MapsActivity.this).contains("first-time-show-chat") && getPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
								getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.blue_iron));
								getBadge(MapsActivity.this).setVisible(true);
							} else {
								getBadge(MapsActivity.this).setVisible(false);
							}

							if (result.getData().containsKey("message_count")) {
								setLastUpdateTime(MapsActivity.this, result.getLong("message_count"));
								String key = "message_count_city_" + config.getCityId();
								long count = getPrefs(MapsActivity.this).getLong(key, -1);
								// A stored count below 1, including the -1 default, means no
								// baseline yet: the server count is saved as the baseline and no
								// unread number is shown.
								if (count < 1) {
									getPrefs(MapsActivity.this).edit().putLong(key, getLastUpdateTime(MapsActivity.this)).apply();
									getBadge(MapsActivity.this).clearNumber();
									if (!getPrefs(MapsActivity.this).contains("first-time-show-chat") && getPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
										getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.blue_iron));
										getBadge(MapsActivity.this).setVisible(true);
									} else {
										getBadge(MapsActivity.this).setVisible(false);
									}
								} else {
									// Unread is the server count minus the stored baseline, e.g.
									// 12 on the server and 9 stored gives a red badge of 3. The
									// baseline is left unchanged in this branch.
									setLastRefreshTime(MapsActivity.this, getLastUpdateTime(MapsActivity.this) - count);

									if (getLastRefreshTime(MapsActivity.this) > 0) {
										getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.red));
										getBadge(MapsActivity.this).setNumber((int) getLastRefreshTime(MapsActivity.this));
										getBadge(MapsActivity.this).setVisible(true);
										getPrefs(MapsActivity.this).edit().putLong("new_message_count_city_" + config.getCityId(), getLastRefreshTime(MapsActivity.this)).apply();
										MapsActivity.this.loadBadgeCounts();
									}
								}
							}
						}
					} else {
						Log.e("MapsActivity", task.getException().toString(), task.getException());
						FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils.getDebugInfo());
						FirebaseCrashlytics.getInstance().recordException(task.getException());
					}
				}
			});


			// Ads load once, while no ad markers exist yet.
			if (adMarkers == null) {
				loadAds();
			}

			TransportType TT = new TransportType(5, "", "", "", "", false, null, "");
			boolean hasBikes = config.getTransportTypes().contains(TT);
			if (hasBikes) {
				// The timer runs 30 minutes and ticks every minute, so 30 ticks. It starts only
				// when the city's transport types contain this probe value; otherwise bikeStations
				// is emptied.
				long millis = TimeUnit.MINUTES.toMillis(30);
				autoRefreshTimer = new AutoRefreshTimer(this, millis, TimeUnit.MINUTES.toMillis(1), config);
				autoRefreshTimer.start();
				countdownStarted = true;
			} else {
				bikeStations = new ArrayList<>();
			}
		}
		loadAlerts();
		clearBikeStationMarkers();
		destinationLabel.setText("");
		// The card button also follows the first card type: a URL opens the web view, otherwise
		// only a balance check is logged.
		if (getResources().getBoolean(R.bool.city_has_card_button) && config.getCardTypes().size() > 0) {
			CardType cardType = (CardType) config.getCardTypes().get(0);
			if (cardType.getUrl() != null) {
				cardTypeLayout.setOnClickListener(v -> openCardWebView(cardType, config, v));
			} else {
				cardTypeLayout.setOnClickListener(v -> logCardBalanceCheck(cardType, config, v));
			}
			cardTypeLayout.setVisibility(View.VISIBLE);
		} else {
			cardTypeLayout.setVisibility(View.GONE);
		}

		restoreDefaultView();
		// On a real city change, the saved routine search selection is cleared and alarms are
		// cancelled before routines reload for the new city.
		if (oldCity != config.getCityId()) {
			getSharedPreferences(getString(R.string.shared_pref_name2), 0).edit().putString("search-results-selected-in-routines", null).apply();
			RoutinesSetupViewModel.cancelAlarms(this, false);
			reloadRoutines();
		}
	}

	public final void scrollToTopAndCollapse(View v) {
		// Scrolling to the top first means the sheet reopens at its start after collapsing.
		bottomScrollView.scrollTo(0, 0);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	public final void loadAds() {
		// Each marker is taken off the map and out of the list together. Iterator.remove avoids a
		// ConcurrentModificationException during the loop.
		Iterator<Marker> iterator = pendingMarkers.iterator();
		while (iterator.hasNext()) {
			iterator.next().remove();
			iterator.remove();
		}
		requestDeviceLocation(this);
		// The flag is set before the request goes out, so repeated calls never start a second ads
		// request while one is in flight; the request's completion clears it.
		if (cityConfig != null && !adsRequested) {
			adsRequested = true;
			AdsByCityRequests.requestAdsByCity(cityConfig.getCityId()).addOnCompleteListener(new OnCompleteListener<Bundle>() {
				@Override
				public void onComplete(@NonNull Task<Bundle> task) {

					// The requested flag is cleared whether or not the ads request succeeded.
					setAdsRequested(MapsActivity.this, false);

					if (task.isSuccessful()) {
						Bundle adsBundle = task.getResult();
						// Any failure while reading the bundle or parsing ads_timing as a JSON
						// array is printed and the ads are skipped.
						try {
							setRoutes(MapsActivity.this, adsBundle.getParcelableArrayList("ads"));
							String adTimings = adsBundle.getString("ads_timing");
							setRoutesJson(MapsActivity.this, new JSONArray(adTimings));
							System.out.println("adsFull = " + getRoutes(MapsActivity.this));
							System.out.println("timingString = " + adTimings);
							System.out.println("adTimings = " + getRoutesJson(MapsActivity.this));
							Collections.shuffle(getRoutes(MapsActivity.this));
							if (getRoutes(MapsActivity.this) != null) {
								loadAds(getRoutes(MapsActivity.this), getRoutesJson(MapsActivity.this));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public final void showRatingDialog() {
		final Dialog shareAppDialog = new Dialog(this);
		shareAppDialog.setContentView(R.layout.dialog_ask_review);
		TextView textMessage = shareAppDialog.findViewById(R.id.text_message);
		textMessage.setText(getString(R.string.rate_message_text, getString(R.string.app_name_clean)));
		// The dialog cannot be dismissed by back or outside touch; it closes only through its
		// buttons.
		shareAppDialog.setCancelable(false);
		shareAppDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		final SmileRating smileRating = (SmileRating) shareAppDialog.findViewById(R.id.smile_rating);
		Button laterButton = (Button) shareAppDialog.findViewById(R.id.button_twitter);
		// Disabled until a smile level is picked, so a submit always carries a rating.
		laterButton.setEnabled(false);
		smileRating.setOnRatingSelectedListener((level, reselected) -> enableButton(laterButton, level, reselected));
		UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "false");
		long scoreingInviteSentAt = new Date().getTime();
		FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(scoreingInviteSentAt));
		UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", scoreingInviteSentAt);
		AnalyticsClient.getInstance().setUserProperties(AppUtils.toUserProperties(UalabeeUser.userPropsBundle));
		laterButton.setOnClickListener(v -> onRatingSubmitted(smileRating, shareAppDialog, v));
		Button closeButton = (Button) shareAppDialog.findViewById(R.id.button_close_dialog);
		closeButton.setOnClickListener(v -> dismissDialog(shareAppDialog, v));
		shareAppDialog.show();
		// Recorded as shown at display time, whatever the user does in the dialog.
		prefs.edit().putBoolean("app_review_dialog_shown", true).apply();
		if (FirebaseRemoteConfig.getInstance().getBoolean("enable_nps_notification")) {
			AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
			alarm.setAlarm(this, 2);
		}
	}

	public final void openSettings(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("extra-config-ciudad", cityConfig);
		intent.putExtra("extra-city-location", cityCenter);
		// The settings result comes back to onActivityResult with request code 22.
		startActivityForResult(intent, 22);
	}
    public boolean customIcons;
    public String iconName;
    public ArrayList reportTypes = new ArrayList<>();

    // Shows cached alerts first, then refreshes them from Firestore and stores them in SQLite
    public final void loadAlerts() {
        // Without a city config there is no city id to query or cache by, so nothing is loaded.
        if (cityConfig == null) {
            return;
        }
        try {
            // Cached alerts from SQLite are drawn first so the panel is filled before the network
            // answers; the Firestore results below then replace them.
            Alert.Companion.loadAlertsSQLite(UalabeeApplication.getAppContext(), String.valueOf(cityConfig.getCityId())).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // An empty cache draws nothing here and leaves the screen to the Firestore
                    // pass.
                    if (((List) task.getResult()).size() > 0) {
                        MapsActivity.this.showAlertsAndReports(new ArrayList<>((Collection) task.getResult()), getUserReports(MapsActivity.this));
                    }
                    Date now = new Date(System.currentTimeMillis());
                    // First query: enabled alerts for this city and variant whose date_to is still
                    // in the future.
                    AppUtils2.getFirestore().collection("alerts").whereEqualTo("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId())).whereEqualTo("variant_id", getResources().getInteger(R.integer.variant_id)).whereEqualTo("enabled", true).whereGreaterThan("date_to", now).get().addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task endDateTask) {
                            if (endDateTask.isSuccessful()) {
                                // Second query, run only if the first succeeded: enabled alerts
                                // with no date_to that have already started. Together the two
                                // queries cover both dated and open-ended alerts.
                                AppUtils2.getFirestore().collection("alerts").whereEqualTo("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId())).whereEqualTo("variant_id", getResources().getInteger(R.integer.variant_id)).whereEqualTo("enabled", true).whereEqualTo("date_to", null).whereLessThanOrEqualTo("date_from", now).get().addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task openEndedTask) {
                                        if (openEndedTask.isSuccessful()) {// If both queries and the markers are empty, hide the panel
                                            // The panel is hidden only when both queries return
                                            // nothing and no user reports are loaded. Cached alerts
                                            // alone do not keep it visible.
                                            if (((QuerySnapshot) endDateTask.getResult()).getDocuments().size() < 1 && ((QuerySnapshot) openEndedTask.getResult()).getDocuments().size() < 1 && getUserReports(MapsActivity.this).size() < 1) {
                                                getContentFrame(MapsActivity.this).setVisibility(View.GONE);
                                            } else {
                                                // The list is rebuilt from scratch, so cached
                                                // entries do not survive the refresh.
                                                getBusStops(MapsActivity.this).clear();
                                                // Loop through the documents that have an end date and convert each document to an Alert object
                                                for (DocumentSnapshot document : ((QuerySnapshot) endDateTask.getResult()).getDocuments()) {
                                                    // A date_from is optional. Documents without one, or
                                                    // with one stored as a String, are kept without a
                                                    // start check. Only date values are compared against
                                                    // the current time.
                                                    if (document.contains("date_from")) {
                                                        if (document.get("date_from") instanceof String) {
                                                            getBusStops(MapsActivity.this).add(new Alert(document));
                                                        } else {
                                                            if (document.getDate("date_from").before(new Date(System.currentTimeMillis()))) {// Add the Alert object to your list
                                                                getBusStops(MapsActivity.this).add(new Alert(document));
                                                            }
                                                        }
                                                    } else {
                                                        getBusStops(MapsActivity.this).add(new Alert(document)); // Add the Alert object to your list
                                                    }
                                                }
                                                // Loop through the "no end date" documents
                                                for (DocumentSnapshot document : ((QuerySnapshot) openEndedTask.getResult()).getDocuments()) {// Only add objects that are of the Timestamp type
                                                    // In this query only documents whose date_from is a
                                                    // Timestamp are kept. The contains check keeps an
                                                    // alert that matches both queries from being added
                                                    // twice.
                                                    if (document.get("date_from") instanceof Timestamp) {
                                                        // Convert the document to an Alert
                                                        Alert alert = new Alert(document);

                                                        // Check if the Alert is already in the list
                                                        if (!getBusStops(MapsActivity.this).contains(alert)) {
                                                            // Add the Alert object to your list
                                                            getBusStops(MapsActivity.this).add(alert);
                                                        }
                                                    }
                                                }
                                                // The cache is replaced only when the refresh
                                                // produced at least one alert. An empty refresh
                                                // leaves the old SQLite rows in place.
                                                if (getBusStops(MapsActivity.this).size() != 0) {// Save the Alert objects in your list to SQLite
                                                    // Delete runs before insert so stale alerts for this
                                                    // city are gone before the new set is written. A
                                                    // failed delete skips the insert.
                                                    Alert.Companion.deleteAlertsSQLite(UalabeeApplication.getAppContext(), String.valueOf(getCityConfig(MapsActivity.this).getCityId())).addOnCompleteListener(new OnCompleteListener() {
                                                        @Override
                                                        public void onComplete(Task deleteTask) {
                                                            if (deleteTask.isSuccessful()) {
                                                                Alert.Companion.insertAlertsSQLite(UalabeeApplication.getAppContext(), getBusStops(MapsActivity.this)).addOnCompleteListener(new OnCompleteListener() {
                                                                    @Override
                                                                    public void onComplete(Task insertTask) {
                                                                        // The map is reset after caching only if the insert
                                                                        // reported true, no user reports are loaded and there
                                                                        // is no pending task.
                                                                        if ((Boolean) insertTask.getResult() && getUserReports(MapsActivity.this).size() < 1 && getPendingTask(MapsActivity.this) == null) {
                                                                            invokeRefreshReports(MapsActivity.this);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                    // Sorts in place on this thread, right after the
                                                    // delete is started. The list passed to updateStops
                                                    // below is therefore sorted.
                                                    Collections.sort(getBusStops(MapsActivity.this));
                                                }
                                                // Runs even when the refreshed list is empty, so the
                                                // stop display follows the latest query results.
                                                MapsActivity.this.showAlertsAndReports(getBusStops(MapsActivity.this), getUserReports(MapsActivity.this));
                                                if (isRouteVisible(MapsActivity.this)) {
                                                    invokeRefreshReports(MapsActivity.this);
                                                }
                                            }
                                        } else { // The task failed, log the exception
                                            // Both query failures are logged locally and to
                                            // Crashlytics, and the current display is left
                                            // unchanged.
                                            Log.e("MapsActivity", openEndedTask.getException().toString(), openEndedTask.getException());
                                            FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLineInfo());
                                            FirebaseCrashlytics.getInstance().recordException(openEndedTask.getException());
                                        }
                                    }
                                });
                            } else {
                                Log.e("MapsActivity", endDateTask.getException().toString(), endDateTask.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLineInfo());
                                FirebaseCrashlytics.getInstance().recordException(endDateTask.getException());
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while the cache load and its listener are being set up.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    public final void showNpsSurvey() {
        // Net-promoter survey dialog. Score 0 to 10 is chosen with chips, and the answer goes to
        // analytics, the feedback collection and the user document.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.nps_dialog);
        ((TextView) dialog.findViewById(R.id.nps_title)).setText(getResources().getString(R.string.nps_body, getResources().getString(R.string.connect_contact_body)));
        // Not cancelable, so the dialog only closes through the next button.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        MaterialButton mButton = dialog.findViewById(R.id.nps_next);

        // A value of -1 means no chip is selected. Arrays let the anonymous listeners change these
        // values.
        final int[] score = {-1};// Create an array to hold the selected score
        // Guard flag used while the other chips are being unchecked below.
        final boolean[] isUpdating = {false};

        // Store all Chips in a list to make it easier to uncheck the others
        ArrayList<Chip> npsChips = new ArrayList<Chip>();
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_0));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_1));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_2));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_3));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_4));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_5));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_6));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_7));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_8));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_9));
        npsChips.add((Chip) dialog.findViewById(R.id.nps_score_10));

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the other chips calls this listener again with isChecked false.
                // Without this guard that call would reset the score to -1 and disable the button
                // right after a valid pick.
                if (isUpdating[0]) return;

                if (isChecked) {
                    // Get the score directly from the view
                    switch (buttonView.getId()) {
                        case R.id.nps_score_0:
                            score[0] = 0;
                            break;
                        case R.id.nps_score_1:
                            score[0] = 1;
                            break;
                        case R.id.nps_score_2:
                            score[0] = 2;
                            break;
                        case R.id.nps_score_3:
                            score[0] = 3;
                            break;
                        case R.id.nps_score_4:
                            score[0] = 4;
                            break;
                        case R.id.nps_score_5:
                            score[0] = 5;
                            break;
                        case R.id.nps_score_6:
                            score[0] = 6;
                            break;
                        case R.id.nps_score_7:
                            score[0] = 7;
                            break;
                        case R.id.nps_score_8:
                            score[0] = 8;
                            break;
                        case R.id.nps_score_9:
                            score[0] = 9;
                            break;
                        case R.id.nps_score_10:
                            score[0] = 10;
                            break;
                        default:
                            break;
                    }
                    // The flag is set only around the loop, so a real uncheck by the user still
                    // clears the score.
                    isUpdating[0] = true;
                    // Uncheck all other chips
                    for (Chip chip : npsChips) {
                        if (chip.getId() != buttonView.getId()) {
                            chip.setChecked(false);
                        }
                    }
                    isUpdating[0] = false;
                    // Enable the button
                    mButton.setEnabled(true);

                } else {
                    // If the chip is unchecked or no chip is checked, disable the button and reset the score to -1
                    score[0] = -1;
                    mButton.setEnabled(false);
                }
            }
        };
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "nps_score", String.valueOf(score[0]));
                String npsCategory;

                // Standard NPS bands: 0–6 detractor, 7–8 passive, 9–10 promoter. For example, a
                // score of 8 is passive and 9 is promoter.
                if (score[0] <= 6) {
                    npsCategory = "detractor";
                } else if (score[0] <= 8) {
                    npsCategory = "passive";
                } else {
                    npsCategory = "promoter";
                }
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "nps_category", npsCategory);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());

                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                bundle.putInt("nps_score", score[0]);
                AppUtils2.logEvent(MapsActivity.this, "nps_survey_answer", bundle);
                Map<String, Object> answer = new HashMap<>();
                answer.put("user_id", UalabeeUser.getInstance().getUserId());
                answer.put("os", "Android");
                answer.put("os_version", Build.VERSION.SDK_INT);
                answer.put("status", "pending");
                answer.put("os_version_name", Build.VERSION.RELEASE);
                answer.put("app_version", BuildConfig.VERSION_NAME);
                // The score field is left out when no valid choice was made.
                if (score[0] > -1) {
                    answer.put("score", score[0]);
                }
                answer.put("type", "app_nps_survey");
                answer.put("current_city_id", getCityConfig(MapsActivity.this).getCityId());
                answer.put("current_city", getCityConfig(MapsActivity.this).getCityName());
                answer.put("timestamp", FieldValue.serverTimestamp());
                answer.put("subtype", "app_nps_survey");
                AppUtils2.getFirestore().collection("feedback").document().set(answer);
                if (AppUtils2.isLoggedIn(MapsActivity.this)) {
                    Map<String, Object> userUpdate = new HashMap<>();
                    userUpdate.put("app_nps_answered_at", FieldValue.serverTimestamp());

                    // Merge keeps the other fields of the user document and only sets the answer
                    // time.
                    AppUtils2.getFirestore().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .set(userUpdate, SetOptions.merge())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        if (task.getException() != null) {
                                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                                            task.getException().printStackTrace();
                                            FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity" + userUpdate);
                                        }
                                    }
                                }
                            });
                }
                dialog.dismiss();
                Toast.makeText(MapsActivity.this, (getResources().getString(R.string.nps_thanks_answer)), Toast.LENGTH_SHORT).show();

            }
        });
        for (Chip chip : npsChips) {
            chip.setOnCheckedChangeListener(listener);
        }

        dialog.show();

        // The show time is stored when the dialog opens, not when it is answered.
        cityPrefs.edit().putLong("pref-key-nps-dialog-shown-at", System.currentTimeMillis()).apply();

        // Once the user refresh completes, its task is passed to scheduleAlarm.
        AppUtils.Companion.refreshUser(this).addOnCompleteListener(task -> {
            scheduleAlarm(task);
        });
    }

    public final void onOpenInboxClick(View view) {
        // Opening the inbox hides the badge and clears the first-time notification flag for later
        // launches.
        notificationHintImage.setVisibility(View.GONE);
        prefs.edit().putBoolean("first-time-show-notification", false).apply();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        AppUtils2.logEvent(this, "open_inbox_button", bundle);

        // Open MessagesActivity with the city configuration and the user reports
        Intent intent = new Intent(this, MessagesActivity.class);
        // MessagesActivity receives the current city config and the user reports held in this
        // activity.
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-user-reports", userReports);
        // Start the activity with the intent
        startActivity(intent);
    }

    public final void showAlertsAndReports(ArrayList alertsT, ArrayList reports) {
        // Both fields are replaced with the given lists, even when both are empty and nothing is
        // shown.
        this.alerts = alertsT;
        userReports = reports;
        if (alertsT.size() != 0 || userReports.size() != 0) {
            // Sorts the caller's list in place, because userReports now refers to that list.
            Collections.sort(userReports);
            searchPendingAddress();
            RecyclerView stopsReports = findViewById(R.id.private_activity_rview);
            stopsReports.setNestedScrollingEnabled(false);
            stopsReports.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // Alerts take precedence; user reports are only listed when there are no alerts
            if (this.alerts.size() != 0) {
                // With four or more items only the first three are shown. For example, five alerts
                // show items 0–2, while exactly three alerts show all three.
                if (this.alerts.size() >= 4) {
                    ((TextView) findViewById(R.id.private_action_button)).setText(getString(R.string.home_sub_title, cityConfig.getCityName()));
                    contentFrame.setVisibility(View.VISIBLE);
                    stopsReports.setAdapter(new AlertAdapter(this, new ArrayList<Alert>(this.alerts.subList(0, 3)), Integer.toString(cityConfig.getCityId())));
                } else {
                    ((TextView) findViewById(R.id.private_action_button)).setText(getString(R.string.home_sub_title, cityConfig.getCityName()));
                    contentFrame.setVisibility(View.VISIBLE);
                    stopsReports.setAdapter(new AlertAdapter(this, this.alerts, Integer.toString(cityConfig.getCityId())));
                }
            } else if (userReports.size() != 0) {
                // Tapping a report moves the map to that report's marker.
                AppUtils2.OnReportClickListener listener = new AppUtils2.OnReportClickListener() {
                    @Override
                    public void onReportClick(UserReport report) {
                        focusReport(report);
                    }
                };
                // Same three-item cap as for alerts.
                if (userReports.size() >= 4) {
                    ((TextView) findViewById(R.id.private_action_button)).setText(getString(R.string.private_header_text, cityConfig.getCityName()));
                    contentFrame.setVisibility(View.VISIBLE);
                    stopsReports.setAdapter(new ReportAdapter(new ArrayList<UserReport>(userReports.subList(0, 3)), reportTypes, listener));
                } else {
                    ((TextView) findViewById(R.id.private_action_button)).setText(getString(R.string.private_header_text, cityConfig.getCityName()));
                    contentFrame.setVisibility(View.VISIBLE);
                    stopsReports.setAdapter(new ReportAdapter(userReports, reportTypes, listener));
                }
            }
        }
    }

    /**
     * The tip is chosen from bearing. bearing must be set before this is called, since unboxing a
     * null Float throws.
     */
    public final void showRatingTooltip() {
        actionPanel.setBackground(getResources().getDrawable(R.drawable.private_header_background));
        final TextView reportTitle = actionPanel.findViewById(R.id.title_text);
        TextView reportSubTitle = actionPanel.findViewById(R.id.subtitle_text);
        reportSubTitle.setText(R.string.bonus_tip_tooltip_body);
        final ImageView reportIcon = actionPanel.findViewById(R.id.icon_image);
        reportIcon.setBackgroundResource(R.drawable.circle_layout_alt);
        // Example: a bearing of 2.6 gives round(10.4) = 10, and that value picks both the tip text
        // and the icon.
        final int distance = (int) Math.round(bearing * 4f);
        reportTitle.setText(AppUtils2.getTipText(distance));
        reportIcon.setImageResource(AppUtils2.getTipIcon(distance));
        // Show the tip details in a dialog on click
        actionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(MapsActivity.this);
                dialog.setContentView(R.layout.dialog_tip_box);
                dialog.getWindow().setBackgroundDrawableResource(R.color.nights_grey_background);
                TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
                ImageView dialogImage = dialog.findViewById(R.id.dialog_image);
                dialogTitle.setText(AppUtils2.getTipText(distance));
                dialogImage.setImageResource(AppUtils2.getTipIcon(distance));
                Button gotItButton = dialog.findViewById(R.id.got_it_button);
                gotItButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Fades the panel in over 3 seconds. The filter bar is shown when the fade starts, and
        // also if the fade is cancelled, so it is not left hidden.
        actionPanel.animate().alpha(1f).setDuration(3000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                getFilterPanel(MapsActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                getFilterPanel(MapsActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        Handler dismissHandler = new Handler(Looper.getMainLooper());
        // The hint fades after 16 seconds whether or not the user opened the tip dialog.
        dismissHandler.postDelayed(new Runnable() {
            public void run() {
                fadeHintLayout();
            }
        }, 16000L);
    }

    public final void handleQueuedUrl() {
        // Scrolls to the report whose id is held in selectedReportId.
        scrollToUserReport(selectedReportId);
    }

    /**
     * Appends to the static actionTypes list without clearing it. Repeated calls can add
     * duplicates, and these are persisted too.
     */
    public final void saveActionTypes(Task task) {
        // Nothing is stored when the query failed or returned no documents, so earlier saved types
        // stay.
        if (task.isSuccessful() && task.getResult() != null && ((QuerySnapshot) task.getResult()).size() > 0) {
            for (DocumentSnapshot snapshot : ((QuerySnapshot) task.getResult())) {
                actionTypes.add(new ActionType(snapshot));
            }
            // Saved as Gson JSON under pref-action-types in the city preferences.
            cityPrefs.edit().putString("pref-action-types", new Gson().toJson(actionTypes)).apply();
        }
    }

    public final void fetchAlert(String alertId) {
        // The result, whether successful or not, is handled in onAlertFetched.
        AppUtils2.getFirestore().document("/alerts/" + alertId).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                onAlertFetched(task);
            }
        });
    }

    public final void showHomeTooltip() {
        // The animation is shown until the tooltip-dismissed preference is set to true.
        if (!prefs.getBoolean("pref-key-home-tooltip-dismissed", false)) {
            loadingAnimation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocks until the config task finishes, so it must run off the main thread; Tasks.await
     * throws there. The URL action then runs on the UI thread.
     */
    public final void awaitAndHandleUrlAction() {
        try {
            Tasks.await(configResultListener);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleQueuedUrl();
                }
            });

        } catch (Exception e) {
            // A failed or interrupted config load drops the queued URL action after it is logged.
            Log.e("MapsActivity", e.toString(), e);
            FirebaseCrashlytics.getInstance().log("E/MapsActivity:HandleUrlAction:Line: " + AppUtils2.getLineInfo());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Markers are matched by exact latitude and longitude equality. Each matching marker collapses
     * the sheet and opens the report.
     */
    public final void focusReport(UserReport userReport) {
        for (Marker marker : (ArrayList<Marker>) reportMarkers) {
            if (marker.getPosition().latitude == userReport.getLat() && marker.getPosition().longitude == userReport.getLng()) {
                bottomScrollView.scrollTo(0, 0);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                showUserReport2(userReport, marker);
            }
        }
    }

    /**
     * On failure or a null location nothing changes, including the FAB visibility.
     */
    public final void onLocationResult(Task task) {
        LatLng myLatLng;
        if (task.isSuccessful() && task.getResult() != null) {
            Location location = (Location) task.getResult();
            UalabeeUser.getInstance().setLocation(location);
            myLatLng = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
            // Centers on the user and shows the FAB only when the user is inside cityBounds.
            // Otherwise the FAB is hidden.
            if (cityBounds.contains(myLatLng)) {
                moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0, null);
                locationFab.setVisibility(View.VISIBLE);
                return;
            }
            locationFab.setVisibility(View.GONE);
        }
    }

    public final void onAlertFetched(Task task) {
        if (task.isSuccessful() && task.getResult() != null && ((DocumentSnapshot) task.getResult()).exists()) {
            // An already started config load is reused, so a second alert does not start a new
            // load.
            if (routeTask == null) {
                // city_id must be stored as a numeric String. Another type fails the cast, and
                // non-numeric text fails parseInt.
                routeTask = CitiesKt.loadCityConfig(this, Integer.parseInt((String) ((DocumentSnapshot) task.getResult()).get("city_id")));
            }
            routeTask.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    onConfigLoaded(task);
                }
            });
        } else {
            // A missing or failed alert closes this activity.
            finish();
        }
    }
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
    public AppUtils2.AddPlaceListener favListener;
    public AppUtils2.DeleteStopListener deleteListener;
    public final ArrayList markers2 = new ArrayList<Marker>();

    public AppUtils2.DeletePlaceListener editListener;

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
        clearBikeStationMarkers();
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
                    int grayColor = getResources().getColor(R.color.black2);
                    // This overwrites min_size. It is harmless here because with zoom below 15 the
                    // scaling branch above never runs for any marker.
                    min_size = AppUtils.dpToPxFloat(EXPENDIO_ICON_SIZE_GRAY,this);
                    icon = AppUtils.scaleBitmap(AppUtils.createColoredBitmap(this,grayColor, 16, 16, 3),(int) min_size, (int) min_size);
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

        clearBikeStationMarkers();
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
                AppUtils2.levels.add(l);
            }
            // The whole AppUtils2.levels list is cached as JSON before initializeUser runs.
            cityPrefs.edit().putString("pref-levels", new Gson().toJson(AppUtils2.levels)).apply();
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

                    favoritesAdapter = new MapBottomBar(favPlaces, favListener, cachedStops, true, cityConfig, this, FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign"));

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
    public TextView txtDestination;
    public TextView txtOrigin;
    public ConstraintLayout mainLayout;
    public ExtendedFloatingActionButton extendedFab;
    public final MapState mapState = new MapState();
    public final ArrayList bottomBarButtons = new ArrayList<>();
    public boolean firstLaunch = true;
    public boolean loadingRoute = false;
    public boolean oneStopLeft = false;
    public boolean initialized;


    /**
     * Reads the global/promo document. From it, this stores request counters, refreshes or
     * restores the report, action, level and warning level lists based on their update timestamps,
     * sets the missions view visibility and applies the custom map icons and the tiled pattern.
     */
    public final void loadPromoConfig() {
            AppUtils.getFirestore().document("global/promo")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        // Keeps a single selection: every type is cleared, only the chosen one is
                        // marked, and then the list is pushed back into the adapter and redrawn.
                        public final void onReportTypeSelected(ReportType type) {
                            for (ReportType reportType : (ArrayList<ReportType>) getReportTypes(MapsActivity.this)) {
                                reportType.setSelected(false);
                            }
                            type.setSelected(true);
                            ((ReportTypeAdapter) getReportTypeList(MapsActivity.this).getAdapter()).setReportTypes(getReportTypes(MapsActivity.this));
                            ((ReportTypeAdapter) getReportTypeList(MapsActivity.this).getAdapter()).setReportTypes(getReportTypes(MapsActivity.this));
                            getReportTypeList(MapsActivity.this).getAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                final DocumentSnapshot document = task.getResult();
                                // The snapshot is posted before the existence check, so observers
                                // also receive a missing document.
                                SnapshotLiveData.Companion.postSnapshot(document);
                                if (document != null && document.exists()) {
                                    Log.d("MapsActivity", "DocumentSnapshot data: " + task.getResult().getData());
                                    try {
                                        // Remote values overwrite the stored count and limit every
                                        // time. The Firestore field names use underscores, and the
                                        // pref keys use hyphens.
                                        if (document.contains("here_maps_request_count")) {
                                            long hereMapsRequestCount = document.getLong("here_maps_request_count");
                                            getPrefs(MapsActivity.this).edit().putLong("here-maps-request-count", hereMapsRequestCount).apply();

                                        }
                                        if (document.contains("here_maps_request_limit")) {
                                            long hereMapsRequestLimit = document.getLong("here_maps_request_limit");
                                            getPrefs(MapsActivity.this).edit().putLong("here-maps-request-limit", hereMapsRequestLimit).apply();

                                        }

                                        if (document.contains("alert_types_updated_at")) {
                                            long remoteValue = document.getTimestamp("alert_types_updated_at").toDate().getTime();
                                            long localValue = getPrefs(MapsActivity.this).getLong("alert_types_updated_at", 0L);
                                            // The newer remote timestamp is stored before the
                                            // reload starts. A later launch then compares against
                                            // it and uses the cached JSON, as long as that is not
                                            // empty.
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("alert_types_updated_at", remoteValue).apply();
                                                MapsActivity.this.fetchAlertTypes();

                                            } else if (getPrefs(MapsActivity.this).contains("pref-report-types")
                                                    && !getPrefs(MapsActivity.this).getString("pref-report-types", "").equals("")) {
                                                Type listType = new TypeToken<ArrayList<ReportType>>() {}.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-report-types", "");
                                                setReportTypes(MapsActivity.this, new Gson().fromJson(rtString, listType));

                                                getReportTypeList(MapsActivity.this).setAdapter(new ReportTypeAdapter(getReportTypes(MapsActivity.this), reportType -> selectReportType(reportType), -2, true, 11.0F, AppUtils.dpToPx(42.0F, MapsActivity.this)));
                                                if (getReportTypes(MapsActivity.this) == null || getReportTypes(MapsActivity.this).size() < 1) {
                                                    MapsActivity.this.fetchAlertTypes();
                                                    // This return leaves the whole callback, so the
                                                    // missions, action types, levels, warning levels and
                                                    // custom icon steps are skipped for this run.
                                                    return;
                                                }
                                            }


                                        }

                                        if (document.contains("missions_updated_at")) {
                                            long remoteValue = document.getTimestamp("missions_updated_at").toDate().getTime();
                                            long localValue = getPrefs(MapsActivity.this).getLong("missions_updated_at", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("missions_updated_at", remoteValue).apply();
                                                MapsActivity.this.loadMissions();
                                            }

                                            // The missions view is shown only when the document
                                            // has a missions timestamp and the enable_missions
                                            // resource is true. In every other case it is hidden.
                                            if (getStatusText(MapsActivity.this) != null)
                                                if (getResources().getBoolean(R.bool.enable_missions)) {
                                                    getStatusText(MapsActivity.this).setVisibility(View.VISIBLE);
                                                } else {
                                                    getStatusText(MapsActivity.this).setVisibility(View.GONE);
                                                }
                                        } else {
                                            if (getStatusText(MapsActivity.this) != null)
                                                getStatusText(MapsActivity.this).setVisibility(View.GONE);
                                        }
                                        if (document.contains("action_types_updated_at")) {
                                            long remoteValue = document.getTimestamp("action_types_updated_at").toDate().getTime();
                                            long localValue = getPrefs(MapsActivity.this).getLong("action_types_updated_at", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("action_types_updated_at", remoteValue).apply();
                                                MapsActivity.this.loadActionTypes();

                                            } else if (getPrefs(MapsActivity.this).contains("pref-action-types")
                                                    && !getPrefs(MapsActivity.this).getString("pref-action-types", "").equals("")) {
                                                Type listType = new TypeToken<ArrayList<ActionType>>() {
                                                }.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-action-types", "");
                                                ArrayList list = new Gson().fromJson(rtString, listType);
                                                // This replaces the static list shared by all
                                                // MapsActivity instances.
                                                MapsActivity.actionTypes = list;

                                                if (list == null || list.size() < 1) {
                                                    MapsActivity.this.loadActionTypes();
                                                    // Returning here skips the levels, warning levels
                                                    // and custom icon steps for this run.
                                                    return;
                                                }
                                            }

                                        }

                                        if (document.contains("levels_updated_at")) {
                                            long remoteValue = document.getTimestamp("levels_updated_at").toDate().getTime();
                                            long localValue = getPrefs(MapsActivity.this).getLong("levels_updated_at", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("levels_updated_at", remoteValue).apply();
                                                MapsActivity.this.fetchLevels();

                                            } else if (getPrefs(MapsActivity.this).contains("pref-levels")
                                                    && !getPrefs(MapsActivity.this).getString("pref-levels", "").equals("")) {
                                                Type listType =
                                                        new TypeToken<ArrayList<Level>>() {}.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-levels", "");
                                                ArrayList list = new Gson().fromJson(rtString, listType);
                                                AppUtils2.levels = list;

                                                if (list == null || list.size() < 1) {
                                                    MapsActivity.this.fetchLevels();
                                                    // Returning here skips the warning levels and custom
                                                    // icon steps for this run.
                                                    return;
                                                }

                                                // refreshUserTask runs only when levels come from a
                                                // non-empty cache. A newer remote timestamp calls
                                                // loadLevels instead.
                                                MapsActivity.this.initializeUser();
                                            } else {
                                                MapsActivity.this.fetchLevels();

                                            }
                                            System.out.println("global levels: " + AppUtils2.levels.toString());

                                        }

                                        if (document.contains("chat_warning_levels_updated_at")) {
                                            long remoteValue = document.getTimestamp("chat_warning_levels_updated_at").toDate().getTime();
                                            // The pref key here differs from the remote field
                                            // name. Both names must stay as they are to keep the
                                            // stored timestamp.
                                            long localValue = getPrefs(MapsActivity.this).getLong("warningLevelsUpdatedTimestamp", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("warningLevelsUpdatedTimestamp", remoteValue).apply();
                                                MapsActivity.this.fetchChatWarningLevels();

                                            } else if (getPrefs(MapsActivity.this).contains("pref-warning-levels")
                                                    && !getPrefs(MapsActivity.this).getString("pref-warning-levels", "").equals("")) {
                                                Type listType = new TypeToken<ArrayList<WarningLevel>>() {
                                                }.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-warning-levels", "");
                                                ArrayList list = new Gson().fromJson(rtString, listType);
                                                AppUtils2.warningLevels = list;

                                                if (list == null || list.size() < 1) {
                                                    MapsActivity.this.fetchChatWarningLevels();
                                                    return;
                                                }

                                                MapsActivity.this.initializeUser();
                                            } else {
                                                MapsActivity.this.fetchChatWarningLevels();
                                            }
                                            System.out.println("warning levels: " + AppUtils2.warningLevels.toString());

                                        }


                                        // Custom icons are considered only when enabled, res_a and
                                        // res_b are all present and the promo_priority resource
                                        // equals 1. Otherwise the icon fields keep their previous
                                        // values.
                                        if (document.getData().containsKey("enabled") &&
                                                document.getData().containsKey("res_a") &&
                                                document.getData().containsKey("res_b") &&
                                                getResources().getInteger(R.integer.promo_priority) == 1) {
                                            setCustomIcons(MapsActivity.this, document.getBoolean("enabled"));
                                            if (isCustomIcons(MapsActivity.this)) {
                                                setIconA(MapsActivity.this, document.getString("res_a"));
                                                setIconB(MapsActivity.this, document.getString("res_b"));
                                                String url = document.getString("top_decor_pattern");
                                                // getLong returns a boxed Long, so a missing size
                                                // field throws on intValue. The outer catch then
                                                // handles it, with icons A and B already set and the
                                                // pattern not loaded.
                                                setIconAWidth(MapsActivity.this, document.getLong("dp_width_a").intValue());
                                                setIconAHeight(MapsActivity.this, document.getLong("dp_height_a").intValue());
                                                MapsActivity activity = MapsActivity.this;
                                                Long widthB = document.getLong("dp_width_b");
                                                Objects.requireNonNull(widthB);
                                                setIconBWidth(activity, widthB.intValue());
                                                setIconBHeight(MapsActivity.this, document.getLong("dp_height_b").intValue());
                                                // Anchors may be stored either as doubles or as whole numbers
                                                try {
                                                    setIconAAnchorX(MapsActivity.this, document.getDouble("anchor_a_x").floatValue());
                                                }catch (Exception e){
                                                    // Used only when getDouble throws. If the field is
                                                    // absent in both forms, this throws inside the catch
                                                    // and reaches the outer catch.
                                                    setIconAAnchorX(MapsActivity.this, document.getLong("anchor_a_x").longValue());

                                                }
                                                try {
                                                    setIconAAnchorY(MapsActivity.this, document.getDouble("anchor_a_y").floatValue());
                                                }catch (Exception e){
                                                    setIconAAnchorY(MapsActivity.this, document.getLong("anchor_a_y").longValue());

                                                }
                                                try {
                                                    setIconBAnchorX(MapsActivity.this, document.getDouble("anchor_b_x").floatValue());
                                                }catch (Exception e){
                                                    setIconBAnchorX(MapsActivity.this, document.getLong("anchor_b_x").longValue());

                                                }
                                                try {
                                                    setIconBAnchorY(MapsActivity.this, document.getDouble("anchor_b_y").floatValue());
                                                }catch (Exception e){
                                                    setIconBAnchorY(MapsActivity.this, document.getLong("anchor_b_y").longValue());

                                                }
                                                final ImageRequest request =
                                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
                                                DataSource<CloseableReference<CloseableImage>> dataSource =
                                                        Fresco.getImagePipeline().fetchDecodedImage(request, MapsActivity.this);
                                                // CallerThreadExecutor runs these callbacks on
                                                // whichever thread delivers the result, which need
                                                // not be the main thread, so view work is posted
                                                // through runOnUiThread.
                                                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                                    @Override
                                                    protected void onNewResultImpl(Bitmap bitmap) {

                                                        // Only a finished, non-null result is applied, and
                                                        // the data source is closed once the bitmap has been
                                                        // handed off.
                                                        if (dataSource.isFinished() && bitmap != null) {
                                                            Log.d("MapsActivity", "loadPromo / onNewResultImpl, URL: " + request.getSourceUri());
                                                            Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                                                            MapsActivity.this.runOnUiThread(() -> {

                                                                onBitmapReady(copy);
                                                            });

                                                            dataSource.close();

                                                        }
                                                    }

                                                    @Override
                                                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                                                        // Closing on failure releases the request, the same
                                                        // as on success.
                                                        if (dataSource != null) {

                                                            dataSource.close();

                                                        }
                                                    }

                                                    public final void onBitmapReady(Bitmap bitmap) {
                                                        try {
                                                            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                                                            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, null);
                                                            // Tile the pattern as the layout's background
                                                            MapsActivity.this.<LinearLayout>findViewById(R.id.bottom_layout).setBackgroundDrawable(bitmapDrawable);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            FirebaseCrashlytics.getInstance().recordException(e);
                                                        }
                                                    }
                                                }, CallerThreadExecutor.getInstance());
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Any exception in the steps above ends the rest of them.
                                        // Settings already written to prefs or to fields stay as
                                        // they are.
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }

                                } else {
                                    Log.d("MapsActivity", "No such document");
                                }
                            } else {
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils.getDebugInfo());
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                                Log.d("MapsActivity", "get failed with ", task.getException());
                            }
                        }
                    }).addOnFailureListener(e -> MapsActivity.this.logFailure(e));
    }

    /**
     * Opens the details screen for a search result. It passes the ads, the optional custom icons,
     * both addresses, both end positions, the city config and the result itself.
     */
    public final void openSearchResultDetails(CommonResult result) {
        Intent intent = new Intent(this, SearchResultDetailsActivity.class);
        intent.putExtra("ads-array",ads);

        // Icon extras are sent only when custom icons are on. Otherwise the details screen
        // receives none of them.
        if (customIcons) {
            intent.putExtra("extra-bitmap-icon-a", iconA);
            intent.putExtra("extra-bitmap-icon-b", iconB);
            intent.putExtra("extra-icon-a-width", iconAWidth);
            intent.putExtra("extra-icon-a-height", iconAHeight);
            intent.putExtra("extra-icon-b-anchor-x", iconBAnchorX);
            intent.putExtra("extra-icon-b-anchor-y", iconBAnchorY);
            intent.putExtra("extra-icon-a-anchor-x", iconAAnchorX);
            intent.putExtra("extra-icon-a-anchor-y", iconAAnchorY);
            intent.putExtra("extra-icon-b-width", iconBWidth);
            intent.putExtra("extra-icon-b-height", iconBHeight);

        }
        intent.putExtra("extra-start-location-address", fromAddress);
        // When the destination shows the "current position" label, the start address is sent as
        // the end address too.
        if (txtDestination.getText().toString().equals(getString(R.string.my_current_position))) {
            intent.putExtra("extra-end-location-address", fromAddress);

        } else {
            intent.putExtra("extra-end-location-address", txtDestination.getText().toString());

        }
        // Position A is the user's current location, not the address shown in the origin field.
        intent.putExtra("position-a", new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(),
                UalabeeUser.getInstance().getLocation().getLongitude()));
        // The destination is the end point of the last leg, so the result must have at least one
        // leg.
        Leg leg = (Leg) result.getLegs().get(result.getLegs().size()-1);
        LegPoint legPoint = leg.getTo();

        intent.putExtra("position-b", new LatLng(legPoint.getLat(),legPoint.getLon()));
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-result", (Parcelable) result);
        intent.putExtra("result-type", 0);
        startActivity(intent);

    }

    public final void openLocationSettings(View view) {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(myIntent);
    }

    /**
     * Removes the place from the list and refreshes both adapters at once. It then shows an undo
     * snackbar and schedules the confirmation for the same fp and flag.
     */
    public final void removeFavPlace(FavPlace fp){
        // A one-element array lets the undo action and the delayed confirmation share one mutable
        // flag, since lambdas can only capture effectively final locals.
        Boolean[] confirmedSaving=new Boolean[]{Boolean.TRUE};
        favPlaces.remove(fp);
        placesAdapter.notifyDataSetChanged();
        favoritesAdapter.notifyDataSetChanged();

        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),getString(R.string.alias_removed,fp.getName()),Snackbar.LENGTH_SHORT);
        MapsActivity activity = this;
        snackbar.setAction(getString(R.string.undo), view -> {
            activity.onFavPlaceAdded(confirmedSaving,fp,view);
        });
        // This matches the 3000 ms delay below, so the confirmation runs when the undo window
        // closes.
        snackbar.setDuration(3000);
        bottomSheetDialog.dismiss();
        snackbar.show();
        // Runs right after removal, before the undo window ends.
        checkRoutineMatch(fp.getName(),fp.getLatLng(),fp);
        // The removal is confirmed once the undo window has passed
        new Handler().postDelayed(() -> activity.deleteFavPlaceIfConfirmed(confirmedSaving,fp),3000L);
    }


/**
 * Records whether location permission is granted. When it is, the map moves to the last known
 * device position.
 */
public final void requestLastLocation(){
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Either fine or coarse permission is enough. The user property is set to "false" only
        // when both are denied, and in that case no location is requested.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted","false");
        } else {
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted","true");
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // getLastLocation can succeed with a null result when the device has no
                        // recent fix. The user is then told to check location services.
                        if (task.getResult() != null) {
                            LatLng myPos = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                            MapsActivity.requestDeviceLocation(MapsActivity.this);
                            MapsActivity.this.loadNearbyPlaces(1000.0,myPos);
                        } else {

                            Toast.makeText(MapsActivity.this,R.string.disable_location_services,Toast.LENGTH_SHORT).show();

                        }


                    } else {
                        Log.e("MapsActivity", task.getException().toString(), task.getException());
                        FirebaseCrashlytics.getInstance().log("E/"+this.getClass().getName()+"MapsActivity.onComplete:Route: " + AppUtils.getDebugInfo());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());


                    }
                    // The overlay is hidden after every completed request: with a location, with a
                    // null result or on failure. It is not reached when permission is missing.
                    MapsActivity.getMapOverlay(MapsActivity.this).setVisibility(View.GONE);
                }
            });
        }
}
/**
 * Builds a two-card onboarding dialog from a JSON array in Remote Config. The text, button label,
 * deep link and image come from entries 0 and 1.
 */
public final void showOnboardingDialog(){
        final Dialog dialog = new Dialog(MapsActivity.this);
        dialog.setContentView(R.layout.dialog_onboarding);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ArrayList<String>  textList = new ArrayList<>();
        ArrayList<String>  buttonTexts = new ArrayList<>();

    // The language code picks localized keys, for example "text_es" and "btn_text_es". Only the
    // first entry is checked, so every other entry must carry the same key or getString throws.
    final String texto = "text_" + Locale.getDefault().getLanguage();
    final String btnTexto = "btn_text_" + Locale.getDefault().getLanguage();
    try {
        final JSONArray config = new JSONArray(FirebaseRemoteConfig.getInstance().getString("onbording_search_and_lines_texts"));
        if (config.getJSONObject(0).has(texto)) {
            for (int i = 0; i < config.length(); i++) {
                textList.add(config.getJSONObject(i).getString(texto));
            }
        }else{
            for (int i = 0; i < config.length(); i++) {
                textList.add(config.getJSONObject(i).getString("text"));
            }
        }
        if (config.getJSONObject(0).has(btnTexto)) {
            for (int i = 0; i < config.length(); i++) {
                buttonTexts.add(config.getJSONObject(i).getString(btnTexto));
            }
        } else {
            for (int i = 0; i < config.length(); i++) {
                buttonTexts.add(config.getJSONObject(i).getString("btn_text"));
            }
        }
        // The config needs at least two entries, because indexes 0 and 1 are read. With fewer,
        // this throws and the dialog is never shown.
        final Button button1 = dialog.findViewById(R.id.btn_1);
        button1.setText(buttonTexts.get(0));
        final Button button2 = dialog.findViewById(R.id.btn_2);
        button2.setText(buttonTexts.get(1));
        final TextView textView1 = dialog.findViewById(R.id.text_1);
        textView1.setText(textList.get(0));
        final TextView textView2 = dialog.findViewById(R.id.text_2);
        textView2.setText(textList.get(1));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Button 1 opens the deep link of entry 0, and button 2 that of entry 1. A bad
                    // link is only printed, and the dialog is dismissed either way.
                    MapsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getJSONObject(0).getString("deep_link"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MapsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getJSONObject(1).getString("deep_link"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        final SimpleDraweeView img1 = dialog.findViewById(R.id.img_1);
        img1.setImageURI(Uri.parse(config.getJSONObject(0).getString("img_link")));
        final SimpleDraweeView img2 = dialog.findViewById(R.id.img_2);
        img2.setImageURI(Uri.parse(config.getJSONObject(1).getString("img_link")));


        dialog.show();
    } catch (Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }


}
  public boolean pendingUpdate = false;
  public boolean autoCenter2 = true;
  public BroadcastReceiver networkReceiver2;

  /**
   * Resolves the source with two counts: routines stored for the current city, and all stored
   * stops. Whatever count was not reached keeps its default of 0. For example, if reading the
   * stops throws, the result is [routine count, 0].
   */
  public final void loadCacheCounts(TaskCompletionSource source) {
    long[] result = new long[2];
    try {
      AppDatabase db = AppUtils2.getDatabase(getApplicationContext());

      List routines = db.routineDao().findByCity(false, String.valueOf(cityConfig.getCityId()));
      result[0] = routines.size();

      List stops = db.stopDao().getAll();
      result[1] = stops.size();
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }
    // This call sits outside the try so anyone waiting on the task always gets a result, even
    // after a database error. trySetResult does not throw if the task was already completed.
    source.trySetResult(result);
  }

  /**
   * A null location opens the plain preview with the flag set to true. Otherwise the location is
   * stored on the user, and a saved search result takes precedence over the preview.
   */
  public final void onLocationResult(FavPlace favPlace, CommonResult place, Location location) {
    if (location == null) {
      openSearchPreview(favPlace.getLatLng(), true, false);
    } else {
      UalabeeUser.getInstance().setLocation(location);
      if (place != null) {
        openSearchResultDetails(place);
      } else {
        openSearchPreview(favPlace.getLatLng(), false, false);
      }
    }
  }

  public final void moveToLocation() {
    ConfigCiudad config = cityConfig;
    LatLng center = new LatLng(config.getMapConf().getMapCenterLat(), config.getMapConf().getMapCenterLng());

    // This branch runs only when neither location permission is granted. It falls back to the city
    // centre from the config.
    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
        && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
      Double zoom = 1000.0;
      loadNearbyPlaces(zoom, center);
      Dialog dialog = progressDialog;
      if (dialog != null) {
        dialog.dismiss();
      }
    } else if (!checkLocationEnabled()) {
      // Location services are off, so the city centre is used with the same 1000.0 value as the
      // no-permission path.
      Double zoom = 1000.0;
      loadNearbyPlaces(zoom, center);
    } else {
      requestLastLocation();
    }
  }

  /**
   * Runs only when the task succeeded with true. Each routine calendar gets setArray before alarms
   * are scheduled from the same routine list.
   */
  public final void onRoutinesLoaded(Task task) {
    if (task.isSuccessful() && (Boolean) task.getResult()) {
      ArrayList<Routine> routines = UalabeeUser.getInstance().getRoutines();
      for (Routine r : routines) {
        r.getRoutineCalendar().setArray();
      }
      System.out.println("Transitly routines: results cargados");
      RoutinesSetupViewModel.scheduleRoutineAlarms(UalabeeUser.getInstance().getRoutines(), this, false);
    }
  }

  /**
   * A failed location lookup is handled like a null location.
   */
  public final void onLocationFailure(FavPlace favPlace, Exception exception) {
    openSearchPreview(favPlace.getLatLng(), true, false);
    System.out.println("La obtención de la posición falló");
  }

  /**
   * reportTypes is replaced with an empty list right away and stays empty until Firestore answers.
   * The returned task completes only when onReportTypesLoaded sets the source.
   */
  public final Task fetchAlertTypes() {
    TaskCompletionSource source = new TaskCompletionSource();
    reportTypes = new ArrayList();
    MapsActivity activity = this;
    AppUtils2.getFirestore().collection("/global/alert_types/data").get().addOnCompleteListener(new OnCompleteListener() {
      @Override
      public void onComplete(Task task) {
        activity.onReportTypesLoaded(source, task);
      }
    });
    return source.getTask();
  }

  public final void showSnackbar(String message, int duration) {
    Snackbar snackbar = AppUtils2.makeSnackbar(rootLayout, message, duration).setAction("Action", null);
    snackbar.show();
    rootLayout.setFitsSystemWindows(false);
  }

  public final void handleAdAction(final Ad ad, final String origin) {
    try {
      // The action URI prefix picks the action. "contest:<id>" and "discount_coupon:<id>" open
      // dialogs, "tel:" opens the dialer and "package:<name>" opens an app. Any other URI is
      // loaded in WebViewActivity. Every exception in this dispatch is only printed.
      if (ad.getAction_uri().startsWith("contest:")) {

        // Takes the text between the first and second colon, so "contest:abc" gives "abc".
        // "contest:" with nothing after it splits into a single element, so index 1 throws and the
        // outer catch takes over.
        final String contestId = ad.getAction_uri().split(":")[1];

        // This dialog cannot be cancelled, so it blocks input until the entry lookup answers. The
        // callback dismisses it first, before reading the result.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getText(R.string.loading_with_ellipsis));
        progress.show();

        // The path is /contests/<id>/entries/<userId>. If that document exists, the user has
        // already entered this contest.
        AppUtils2.getFirestore().document("/contests/" + contestId + "/entries" + "/" + UalabeeUser.getInstance().getUserId())
            .get().addOnCompleteListener(new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                progress.dismiss();
                try {
                  // getResult throws when the lookup failed. The catch below logs it and shows
                  // neither the toast nor the dialog.
                  DocumentSnapshot results = (DocumentSnapshot) task.getResult();
                  if (results.exists()) {
                    Toast.makeText(MapsActivity.this, R.string.already_entered_contest, Toast.LENGTH_SHORT).show();
                  } else {
                    (new ContestEntryDialog(MapsActivity.this, contestId, ad, origin,
                        String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()))).show();
                  }
                } catch (Exception exception) {
                  Log.e("MapsActivity", exception.toString(), exception);
                  FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                  firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                  firebaseCrashlytics.recordException(exception);
                }
              }
            });
      } else {
        if (ad.getAction_uri().startsWith("discount_coupon:")) {
          final String couponId = ad.getAction_uri().split(":")[1];

          boolean signedIn = AppUtils2.isUserSignedIn(MapsActivity.this);

          if (!signedIn) {
            AppUtils2.showLoginPrompt(this, false, true);
          } else {
            final DiscountCouponDialog dialog = new DiscountCouponDialog(MapsActivity.this, couponId, ad, origin,
                String.valueOf(cityConfig.getCityId()));
            // The coupon dialog is shown only while the activity is not finishing.
            if (!isFinishing()) {
              dialog.show();
            }
          }
        } else if (ad.getAction_uri().startsWith("tel:")) {
          // ACTION_DIAL only fills in the number in the dialer and places no call.
          Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(ad.getAction_uri()));
          startActivity(dialIntent);
        } else if (ad.getAction_uri().startsWith("package:")) {
          // substring(8) drops the 8-character "package:" prefix, so "package:com.example" gives
          // "com.example".
          String selectedPackge = ad.getAction_uri().substring(8);
          AppUtils2.openAppByPackage(selectedPackge, MapsActivity.this);
        } else {
          Intent intent = new Intent(MapsActivity.this, WebViewActivity.class);
          intent.putExtra("url", ad.getAction_uri());
          startActivity(intent);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void loadRoutinesIfNeeded(Task task) {
    if (task.isSuccessful() && (Boolean) task.getResult()) {
      // The user counts as new when the preference key is missing or when it is stored as true.
      boolean isNewUser = !this.cityPrefs.contains(this.getString(R.string.isNewUser))
          || this.cityPrefs.getBoolean(this.getString(R.string.isNewUser), false);

      // Verificar si el usuario tiene rutinas
      ArrayList routines = UalabeeUser.getInstance().getRoutines();

      // Routine alarms are scheduled only for new users who already have routines, and only after
      // the task of AppUtils.pendingSource completes.
      if (isNewUser && !routines.isEmpty()) {

        Task getRoutinesResults = AppUtils.pendingSource.getTask();

        MapsActivity activity = this;
        getRoutinesResults.addOnCompleteListener(new OnCompleteListener() {
          @Override
          public void onComplete(Task task) {
            activity.onRoutinesLoaded(task);
          }
        });
      }
    }
  }

  public final void openFavPlace(final FavPlace place, final CommonResult savedPlace) {
    // The first time home or work is opened, this flag is written once. Only the key's presence is
    // checked later, so the stored value false does not matter. The pending shortcut hint is
    // cleared at the same time.
    if (!prefs.contains("first-time-show-shortcuts-places")
        && (place.getType().equals("home") || place.getType().equals("work"))) {
      prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
      favoritesAdapter.clearPending();
    }
    // With no user or an anonymous user, only the login prompt is shown and the place is not
    // opened.
    if (FirebaseAuth.getInstance().getCurrentUser() == null
        || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
      AppUtils2.showLoginPrompt(this, false, true);
    } else {
      // GeoPoint(0, 0) marks a favourite whose location has not been chosen yet. The picker is
      // opened instead, with request code 5.
      if (place.getLocation().equals(new GeoPoint(0.0, 0.0))) {
        Intent intent = new Intent(this, PlacePickerActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-from-places", false);
        intent.putExtra("extra-place-type", place.getType());
        try {
          startActivityForResult(intent, 5);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        bottomScrollView.scrollTo(0, 0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        LatLng placeLatLng = new LatLng(place.getLocation().getLatitude(), place.getLocation().getLongitude());

        // A saved_place is labelled with its own name and home gets the home label. Every other
        // type falls through to the work label.
        if (place.getType().equals("saved_place")) {
          setAddress(place.getName());
        } else if (place.getType().equals("home")) {
          setAddress(getString(R.string.home_fav));
        } else {
          setAddress(getString(R.string.work_fav));
        }

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
        // A result of 0 means the permission is granted. This branch runs only when neither fine
        // nor coarse location is granted, and it opens the preview the same way as a null last
        // location.
        if (fineLocationPermission != 0 && coarseLocationPermission != 0) {
          openSearchPreview(place.getLatLng(), true, false);
        } else {
          MapsActivity activity = this;

          // Both listeners are scoped to this activity, so the Tasks API removes them when the
          // activity stops.
          fusedLocationClient.getLastLocation()
              .addOnSuccessListener(MapsActivity.this, location -> {
                activity.onLocationResult(place, savedPlace, location);
              })
              .addOnFailureListener(MapsActivity.this, e -> {
                activity.onLocationFailure(place, e);
              });
        }
      }
    }
  }

  public final void updateProfileHeader() {
    if (AppUtils2.isUserSignedIn(this)) {
      autoCenter2 = UalabeeUser.getInstance().isAppLastReview();
      profileImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
      logoImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());

      Level levelFound;
      ArrayList<Level> allLevels = AppUtils2.levels;
      Level match = null;
      // Linear search of AppUtils2.levels by id. If no level matches, the raw level id is shown as
      // text.
      for (Level l : allLevels) {
        if (l.getId().equals(UalabeeUser.getInstance().getLevel())) {
          match = l;
          break;
        }
      }
      levelFound = match;

      if (levelFound != null) {
        messageText.setText(levelFound.getName());
      } else {
        messageText.setText(UalabeeUser.getInstance().getLevel());
      }
      headerText.setText(String.valueOf(UalabeeUser.getInstance().getScore()));
      // The overlay is hidden and the sheet shown once initializeUser completes, whether it
      // succeeded or failed.
      initializeUser().addOnCompleteListener(new OnCompleteListener() {
        @Override
        public void onComplete(Task task) {
          MapsActivity.getOverlayView(MapsActivity.this).setVisibility(View.GONE);
          MapsActivity.getSheetContainer(MapsActivity.this).setVisibility(View.VISIBLE);

          if (UalabeeUser.getInstance().isInitProfileSetup()) {
            UalabeeUser user = UalabeeUser.getInstance();

            long birthdayTimestamp = user.getBirthdayTimestamp();

            // CompleteProfileActivity opens only when profile setup is flagged and the
            // milliseconds since the birthday timestamp are below this fixed threshold.
            if (System.currentTimeMillis() - birthdayTimestamp < Long.parseLong("504576000000")) {
              Intent intent = new Intent(MapsActivity.this, CompleteProfileActivity.class);
              intent.putExtra("city-id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
              startActivity(intent);
            }
          }
        }
      });
    } else {
      profileImage.setActualImageResource(R.drawable.profile_no_user);
    }
  }

  /**
   * Nothing is shown unless the remote config flag is true, and the config is initialized before
   * it is read. isMapLoaded stays true while the dialog is up, and both buttons set it back to
   * false.
   */
  public final void showRoutinesOnboarding(String title, SpannableString description, final FavPlace place, final boolean show_old_stop) {
    AppUtils2.ensureInitialized();
    if (FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding")) {
      final Dialog dialog = new Dialog(this);
      dialog.setContentView(R.layout.dialog_onboarding_routines);
      Window window = dialog.getWindow();
      window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

      TextView titleTextView = dialog.findViewById(R.id.dialogTitle);
      titleTextView.setText(title);

      TextView descriptionTextView = dialog.findViewById(R.id.description);
      descriptionTextView.setText(description);

      TextView agreeButton = dialog.findViewById(R.id.btn_agree);
      TextView notNowButton = dialog.findViewById(R.id.btn_not_now);
      agreeButton.setText(getString(R.string.setup_now));
      notNowButton.setText(getString(R.string.btn_not_now));
      notNowButton.setTextColor(ContextCompat.getColor(this, R.color.red_400));

      agreeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ArrayList favPlacesReceived = new ArrayList<>();
          // Favourites still at GeoPoint(0, 0) have no location, so they are left out of the list
          // sent to routine setup.
          for (FavPlace p : (ArrayList<FavPlace>) MapsActivity.getMarkers(MapsActivity.this)) {
            if (!p.getLocation().equals(new GeoPoint(0.0, 0.0))) {
              favPlacesReceived.add(p);
            }
          }
          Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
          intent.putExtra("extra-fav-places", favPlacesReceived);
          intent.putExtra("extra-place", place);
          // Carries the boolean under this key. When called from saveFavPlace, it is true only for
          // home.
          intent.putExtra("extra-place-type", show_old_stop);
          startActivity(intent);
          dialog.dismiss();
          setMapLoaded(MapsActivity.this, false);
        }
      });

      notNowButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          setMapLoaded(MapsActivity.this, false);
        }
      });
      isMapLoaded = true;
      dialog.show();
    }
  }

  /**
   * A place outside the city bounds is rejected with a snackbar. A non-null type is written
   * straight to the global saved_places collection. A null type first asks for a name, then writes
   * to users/<uid>/places.
   */
  public final void saveFavPlace(final String place, final LatLng latLng, final String type, String formattedAddress) {
    if (!cityBounds.contains(latLng)) {
      showSnackbar(getString(R.string.out_of_place, cityConfig.getCityName()), 0);
    } else if (cityConfig == null) {
      Toast.makeText(this, R.string.error_loading_city_settings, Toast.LENGTH_LONG).show();
    } else {
      System.out.println("place = [" + place + "]");
      if (type != null) {
        final Map map = new HashMap();
        map.put("city_id", cityConfig.getCityId());
        map.put("user_id", UalabeeUser.getInstance().getUserId());
        map.put("location", new GeoPoint(latLng.latitude, latLng.longitude));
        map.put("address", formattedAddress);
        map.put("type", type);
        // Built locally with an empty id and name. It is applied to the UI only after the write
        // succeeds.
        selectedFavPlace = new FavPlace("",
                "",
                (GeoPoint) map.get("location"),
                cityConfig.getCityId(),
                type,
                formattedAddress);

        System.out.println("favPlace = " + map);

        // Routine onboarding is offered when home or work is saved and the user has no routines.
        // It is shown before the Firestore write starts, not after it succeeds.
        if ((type.equals("home") || type.equals("work")) && UalabeeUser.getInstance().getRoutines().isEmpty()) {
          showRoutinesOnboarding(getString(R.string.routine_onboarding_title),
                  new SpannableString(getString(R.string.routine_onboarding_description)),
                  selectedFavPlace, type.equals("home"));
        }

        AppUtils2.getFirestore().collection("/global/users/saved_places")
            .add(map)
            .addOnCompleteListener(new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                if (task.isSuccessful()) {
                  if (MapsActivity.getSelectedFavPlace(MapsActivity.this) != null) {
                    MapsActivity.invokeOpenFavPlace(MapsActivity.this, MapsActivity.getSelectedFavPlace(MapsActivity.this));
                  }
                  MapsActivity.this.showSnackbar(MapsActivity.this.getString(R.string.saved), -1);
                  Bundle params = new Bundle();
                  if (UalabeeUser.getInstance().getLocation() != null) {
                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                  }
                  params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                  params.putString("user_gender", UalabeeUser.getInstance().getGender());
                  params.putString("user_id", UalabeeUser.getInstance().getUserId());
                  params.putString("place_type", "work");
                  AppUtils2.logAnalyticsEvent(MapsActivity.this, "add_fav_place", params);

                  MapsActivity.getFavRecycler(MapsActivity.this).getLayoutManager().scrollToPosition(0);
                } else {
                  Log.e("MapsActivity", task.getException().toString(), task.getException());
                  FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                  firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                  firebaseCrashlytics.recordException(task.getException());
                }
              }
            })
            .addOnFailureListener(e -> MapsActivity.logFirebaseFailure(e));
      } else {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choose_place_name);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        dialog.show();
        View saveButton = (MaterialButton) dialog.findViewById(R.id.save);
        View cancelButton = (MaterialButton) dialog.findViewById(R.id.cancel);
        final EditText input = (EditText) dialog.findViewById(R.id.place_name);

        input.setSelectAllOnFocus(true);
        input.setHint(place);

        saveButton.setOnClickListener(new View.OnClickListener() {
          private void logFailure(Exception e) {
            Log.e("MapsActivity", "onFailure: Firebase", e);
          }

          @Override
          public void onClick(View v) {
            // An empty input falls back to the original place text, which is also the hint. After
            // trimming, whitespace-only text becomes empty, and then nothing is saved.
            if (input.getText().toString().isEmpty()) {
              input.setText(place);
            }
            input.setText(input.getText().toString().trim());
            if (!input.getText().toString().equals("")) {
              LatLng favLatLng = latLng;
              FavPlace favPlace = new FavPlace("",
                  input.getText().toString(),
                  new GeoPoint(favLatLng.latitude, favLatLng.longitude),
                  MapsActivity.getCityConfig(MapsActivity.this).getCityId(),
                  null,
                  place);
              MapsActivity.setSelectedFavPlace(MapsActivity.this, favPlace);
              System.out.println("favPlace = " + MapsActivity.getSelectedFavPlace(MapsActivity.this));
              AppUtils2.getFirestore()
                  .collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places")
                  .add(MapsActivity.getSelectedFavPlace(MapsActivity.this).toMap())
                  .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                      if (task.isSuccessful()) {
                        // Stores the id of the new document on the selected place before it is
                        // applied.
                        MapsActivity.getSelectedFavPlace(MapsActivity.this).setId(((DocumentReference) task.getResult()).getId());
                        if (MapsActivity.getSelectedFavPlace(MapsActivity.this) != null) {
                          MapsActivity.invokeOpenFavPlace(MapsActivity.this, MapsActivity.getSelectedFavPlace(MapsActivity.this));
                        }
                        MapsActivity.this.showSnackbar(MapsActivity.this.getString(R.string.saved), -1);
                        Bundle params = new Bundle();
                        if (UalabeeUser.getInstance().getLocation() != null) {
                          params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                          params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        params.putLong("user_birthday_timestamp",
                                UalabeeUser.getInstance().getBirthdayTimestamp());
                        params.putString("user_gender", UalabeeUser.getInstance().getGender());
                        params.putString("user_id", UalabeeUser.getInstance().getUserId());
                        params.putString("place_type", "other");
                        AppUtils2.logAnalyticsEvent(MapsActivity.this, "add_fav_place", params);
                      } else {
                        Log.e("MapsActivity", task.getException().toString(), task.getException());
                        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                        firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                        firebaseCrashlytics.recordException(task.getException());
                      }
                    }
                  })
                  .addOnFailureListener(e -> logFailure(e));
            }
            // The dialog is dismissed whether or not a save was started.
            dialog.dismiss();
          }
        });

        cancelButton.setOnClickListener(view -> MapsActivity.dismissDialog(dialog, view));
      }
      // This runs on both branches, even while the naming dialog is still open.
      bottomScrollView.scrollTo(0, 0);
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }

  /**
   * Keeps a single selection: every entry is cleared, then the given one is marked. The mark shows
   * in the list only if report is one of the objects in reportTypes.
   */
  public final void selectReportType2(ReportType report) {
    Iterator it = this.reportTypes.iterator();
    while (it.hasNext()) {
      ((ReportType) it.next()).setSelected(false);
    }
    report.setSelected(true);
    ((ReportTypeAdapter) this.reportTypeList.getAdapter()).setReportTypes(this.reportTypes);
    this.reportTypeList.getAdapter().notifyDataSetChanged();
  }

  /**
   * Clears the flag in wasStopDeleted[0] and adds the stop. The list is then re-sorted with
   * Collections.sort, which uses the natural ordering of Stop, and both adapters are refreshed.
   */
  public final void addStop(Boolean[] wasStopDeleted, Stop stop, View view) {
    wasStopDeleted[0] = false;
    cachedStops.add(stop);
    Collections.sort(cachedStops);
    placesAdapter.notifyDataSetChanged();
    favoritesAdapter.notifyDataSetChanged();
  }

  /**
   * The task result is passed to cacheWarningLevels whether it succeeded or failed.
   */
  public final void fetchChatWarningLevels() {
    MapsActivity activity = this;
    AppUtils2.getFirestore().collection("/global/maintenance/chat_warning_levels")
      .get()
      .addOnCompleteListener(task -> activity.cacheWarningLevels(task));
  }
    public final ArrayList adMarkers2 = new ArrayList<>();

    /**
     * Static, so the flag is shared by every instance of this activity and outlives any one of
     * them.
     */
    public static boolean heartbeatRequestPending = false;


    /**
     * Opens the detail sheet for one report at its marker. It wires every button of the sheet to
     * this report, starts the Firestore reads for the counters, and logs a
     * "check_user_report_details" event. The showing flag is set before the type check, so it is
     * on in both the background path and the normal path.
     */
    public final void showUserReport2(UserReport report, Marker marker) {
        AppUtils.Companion.setShowingUserReport(true);
        // Without loaded report types the details are prepared in the background
        if (this.reportTypes == null || this.reportTypes.size() < 1) {
            new Thread(() -> {
                showUserReportDetails(report, marker);
            }).start();
            return;
        }
        if (this.adsLoaded) {
            this.cancelFab.setVisibility(View.GONE);
            this.fab.setVisibility(View.VISIBLE);
            this.reportFab.setVisibility(View.VISIBLE);
        }
        // Set on every normal opening of a report, whatever happens later in this method.
        heartbeatRequestPending = true;
        // The sheet rests at the top of the screen, so the map gets top padding of the sheet's
        // height. This keeps the camera move below from centring the marker under the sheet.
        googleMap.setPadding(0, bottomSheetContainer.getHeight(), 0, 0);
        reportPanel.setVisibility(View.GONE);
        View mapContainer = findViewById(R.id.map_container);
        ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
        params.height = bottomSheetContainer.getHeight();
        mapContainer.setLayoutParams(params);
        moveCameraTo(MapAction.SHOW_USER_REPORT, marker.getPosition(), 0, null);
        bottomSheetOverlay.animate().alpha(1f).setDuration(200).start();
        bottomSheetContainer.setVisibility(View.VISIBLE);
        // The sheet starts one full height above its resting place and slides down to 0 over 500
        // ms. The interpolator pulls it back slightly before the move and lets it overshoot before
        // it settles.
        bottomSheetContainer.setTranslationY(-1f * bottomSheetContainer.getHeight());
        bottomSheetContainer.animate().setInterpolator(new AnticipateOvershootInterpolator()).translationY(0).setDuration(500).start();
        fab.animate().scaleX(0).scaleY(0).alpha(0);
        bottomSheetBehavior.setPeekHeight(0, true);
        reporterLabel.setOnClickListener(v -> openUserProfile(report, v));
        String reportTitle = "";
        String iconUrl = "";
        // The loop has no break, so if several types share the report's id, the last one wins. If
        // none matches, the title and icon stay empty strings.
        for (ReportType reportType : (ArrayList<ReportType>) this.reportTypes) {
            if (reportType.getId().equals(report.getReportType())) {
                reportTitle = reportType.getName();
                iconUrl = reportType.getIconUrl();
            }
        }
        this.reportTitleView.setText(reportTitle);
        this.addressLabel.setText(report.getAddress());
        this.reporterLabel.setText(Html.fromHtml(getString(R.string.user_report_details_reporter, new DateFormatter().format(new Date(report.getCreatedAt())), Html.escapeHtml(String.valueOf(report.getUserNickname())))));
        // The text line is hidden for a null or empty text, so no blank gap is left in the sheet.
        if (report.getReportText() == null || report.getReportText().isEmpty() || report.getReportText().equals("")) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setText(report.getReportText());
            countText.setVisibility(View.VISIBLE);
        }
        reportPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A picture counts as missing when it is null, empty or the literal text "null".
                // In that case a tap on the photo does nothing.
                if (report.getReportPictureUrl() == null || report.getReportPictureUrl().isEmpty() || report.getReportPictureUrl().equals("null")) {
                    return;
                }
                ArrayList arrayList = new ArrayList();
                arrayList.add(report.getReportPictureUrl());
                View inflate = LayoutInflater.from(MapsActivity.this).inflate(R.layout.image_viewer_overlay, (ViewGroup) null);
                TextView textView = (TextView) inflate.findViewById(R.id.date);
                TextView textView2 = (TextView) inflate.findViewById(R.id.place_name);
                textView2.setText(report.getAddress());
                textView.setText(new DateFormatter().format(new Date(report.getCreatedAt())));
                final com.stfalcon.frescoimageviewer.ImageViewer imageViewer = new com.stfalcon.frescoimageviewer.ImageViewer.Builder(MapsActivity.this, arrayList).setStartPosition(0).hideStatusBar(false).allowZooming(true).setBackgroundColorRes(R.color.black_translucent_70).allowSwipeToDismiss(true).setOverlayView(inflate).show();
                inflate.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        imageViewer.onDismiss();
                    }
                });
            }
        });
        // Same missing-picture rule as the click handler. Without a photo, the type icon fills the
        // main image and the small corner icon is hidden so it is not shown twice.
        if (report.getReportPictureUrl() == null || report.getReportPictureUrl().isEmpty() || report.getReportPictureUrl().equals("null")) {
            this.reportPhoto.setImageURI(iconUrl);
            this.reportTypeIcon.setVisibility(View.GONE);
        } else {
            this.reportPhoto.setImageURI(report.getReportPictureUrl());
            this.reportTypeIcon.setImageURI(iconUrl);
            this.reportTypeIcon.setVisibility(View.VISIBLE);
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.places_container);
        report.getAffectedRoutesJsonArray();
        // The affected-routes block is hidden when the report lists no routes. Otherwise the
        // recycler gets a fresh adapter for this report.
        if (report.getAffectedRoutesJsonArray().isEmpty()) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            this.placesRecycler.setAdapter(new AffectedRouteAdapter(report.getAffectedRoutesJsonArray(), true));
        }
        // The action cards and the share button start collapsed to zero size and fully
        // transparent. They grow back only when the Firestore callbacks below animate them to full
        // scale.
        this.approvalCard.setEnabled(false);
        this.approvalCard.setScaleX(0.0f);
        this.approvalCard.setScaleY(0.0f);
        this.approvalCard.setAlpha(0.0f);
        this.chatCard.setScaleX(0.0f);
        this.chatCard.setScaleY(0.0f);
        this.chatCard.setAlpha(0.0f);
        this.confirmButton.setScaleX(0);
        this.confirmButton.setScaleY(0);
        this.confirmButton.setAlpha(0);
        // A resource flag decides whether sharing is offered. INVISIBLE keeps the button's layout
        // space, so the rest of the sheet does not shift between builds.
        if (!getResources().getBoolean(R.bool.select_single_report)) {
            this.confirmButton.setVisibility(View.INVISIBLE);
        } else {
            this.confirmButton.setVisibility(View.VISIBLE);
        }
        chatCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (AppUtils2.isUserSignedIn(MapsActivity.this)) {
                    Intent intent = new Intent(MapsActivity.this, ChatActivity.class);
                    intent.putExtra("city-id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                    intent.putExtra("extra-config-ciudad", getCityConfig(MapsActivity.this));
                    intent.putExtra("custom-title", report.getAddress());
                    // Chat messages for a report live under that report's alert document, so each
                    // report has its own thread.
                    intent.putExtra("custom-messages-path", "/global/maintenance/alerts/" + report.getId() + "/messages");
                    startActivity(intent);
                } else {
                    AppUtils2.showSignInDialog(MapsActivity.this, false, true);
                }
            }
        });
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // On an unsupported app version the flag button only asks for an update and
                // records nothing.
                if (!VersionUtils.Companion.isCurrentVersionSupported()) {
                    RateAppSheet.Companion.newInstance().show(getSupportFragmentManager(), "update_app_request");
                    return;
                }
                if (AppUtils2.isUserSignedIn(MapsActivity.this)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                    bundle.putString("os", "android");
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                    bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                    // This "bad_info" event is logged as soon as the dialog opens, before the user
                    // picks an option. The cancel button logs a second event with reason
                    // "inappropriate".
                    bundle.putString("reason", "bad_info");
                    bundle.putString("report_id", report.getId());
                    bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
                    bundle.putString("report_status_name", report.getStatusName());
                    bundle.putString("report_status_reason", report.getReason());
                    bundle.putString("report_address", report.getAddress());
                    bundle.putString("report_duration", report.getDuration());
                    bundle.putString("report_type", report.getReportType());
                    bundle.putString("report_user_nickname", report.getUserId());
                    bundle.putLong("report_creation_time", report.getCreatedAt());
                    bundle.putDouble("report_lat", report.getLat());
                    bundle.putDouble("report_lng", report.getLng());
                    AppUtils2.logEvent(MapsActivity.this, "flag_user_report", bundle);
                    final Dialog dialog = new Dialog(MapsActivity.this);
                    dialog.setContentView(R.layout.ask_reason_dialog);
                    dialog.show();
                    dialog.findViewById(R.id.opensettings).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.dismiss();
                            HashMap hashMap = new HashMap();
                            hashMap.put("timestamp", FieldValue.serverTimestamp());
                            hashMap.put("user_id", UalabeeUser.getInstance().getUserId());
                            hashMap.put("nickname", UalabeeUser.getInstance().getNickname());
                            hashMap.put("display_name", UalabeeUser.getInstance().getDisplayName());
                            hashMap.put("app_version", BuildConfig.appVersion);
                            if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                                hashMap.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                            }
                            // The document id is the user's id, so flagging the same report again
                            // overwrites one document instead of adding another. onComplete fires
                            // on failure as well as success, so the thanks message and the marker
                            // refresh follow either outcome.
                            AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId() + "/disapprovals/" + UalabeeUser.getInstance().getUserId()).set(hashMap).addOnCompleteListener(new OnCompleteListener() {
                                public void onComplete(Task task) {
                                    Toast.makeText(MapsActivity.this, (int) R.string.thanks_for_reporting_possible_bad_message, Toast.LENGTH_SHORT).show();
                                    invokeRefreshReports(MapsActivity.this);
                                }
                            });
                        }
                    });
                    dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle.putString("os", "android");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                            bundle.putString("reason", "inappropriate");
                            bundle.putString("report_id", report.getId());
                            bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
                            bundle.putString("report_status_name", report.getStatusName());
                            bundle.putString("report_status_reason", report.getReason());
                            bundle.putString("report_address", report.getAddress());
                            bundle.putString("report_duration", report.getDuration());
                            bundle.putString("report_type", report.getReportType());
                            bundle.putString("report_user_nickname", report.getUserId());
                            bundle.putLong("report_creation_time", report.getCreatedAt());
                            bundle.putDouble("report_lat", report.getLat());
                            bundle.putDouble("report_lng", report.getLng());
                            AppUtils2.logEvent(MapsActivity.this, "flag_user_report", bundle);
                            dialog.dismiss();
                            HashMap hashMap = new HashMap();
                            hashMap.put("timestamp", FieldValue.serverTimestamp());
                            hashMap.put("user_id", UalabeeUser.getInstance().getUserId());
                            hashMap.put("nickname", UalabeeUser.getInstance().getNickname());
                            hashMap.put("display_name", UalabeeUser.getInstance().getDisplayName());
                            hashMap.put("app_version", BuildConfig.appVersion);
                            if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                                hashMap.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                            }
                            // Same per-user document rule as the disapproval write, but stored
                            // under inappropriate_flags.
                            AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId() + "/inappropriate_flags/" + UalabeeUser.getInstance().getUserId()).set(hashMap).addOnCompleteListener(new OnCompleteListener() {
                                public void onComplete(Task task) {
                                    Toast.makeText(MapsActivity.this, (int) R.string.thanks_for_reporting_possible_bad_message, Toast.LENGTH_SHORT).show();
                                    invokeRefreshReports(MapsActivity.this);
                                }
                            });
                        }
                    });
                    return;
                }
                AppUtils2.showSignInDialog(MapsActivity.this, false, true);
            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing requires sign-in. The progress bar is shown only after that check
                // passes.
                if (!AppUtils2.isUserSignedIn(MapsActivity.this)) {
                    AppUtils2.showSignInDialog(MapsActivity.this, false, true);
                    return;
                }
                getProgressBar(MapsActivity.this).setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("report_id", report.getId());
                bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
                bundle.putString("report_status_name", report.getStatusName());
                bundle.putString("report_status_reason", report.getReason());
                bundle.putString("report_address", report.getAddress());
                bundle.putString("report_duration", report.getDuration());
                bundle.putString("report_type", report.getReportType());
                bundle.putString("report_user_nickname", report.getUserId());
                bundle.putLong("report_creation_time", report.getCreatedAt());
                bundle.putDouble("report_lat", report.getLat());
                bundle.putDouble("report_lng", report.getLng());
                bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                AppUtils2.logEvent(MapsActivity.this, "share_user_report", bundle);
                // Falls back to the app nickname when the account has no display name, so the
                // referrer name in the link is never taken from a null.
                String displayName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                if (displayName == null)
                    displayName = UalabeeUser.getInstance().getNickname();
                // A status id above 0 picks the "already solved" text for the share message. Any
                // other value picks the "can't solve" text.
                AppUtils2.shareLink("https://" + getString(R.string.app_domain) + "/user_reports/" + report.getId() + "?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + Uri.encode(displayName) + "&logEvent=share_user_report", getString(R.string.user_report_share_string_title, report.getReportText(), report.getAddress()), getString(R.string.user_report_share_string_title, report.getUserDisplayName(), new DateFormatter().format(new Date(report.getCreatedAt()))), getString(R.string.share_click_string), report.getStatusId() > 0 ? getString(R.string.already_solved) : getString(R.string.report_type_cant_solve, getString(R.string.impositor)), report.getIconUrl(), MapsActivity.this, true, true);
            }
        });
        // Reads the report's alert document for its counters. A missing document or missing field
        // leaves that counter at 0.
        AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId()).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                long messages;
                long approvals = 0;
                // When this read fails, the counters are not written and the per-user approval
                // lookup is skipped. The card animation and the click listener below are still set
                // up, with approvals at 0.
                if (task.isSuccessful()) {
                    messages = 0;
                    if (task.getResult() != null && ((DocumentSnapshot) task.getResult()).exists()) {
                        if (((DocumentSnapshot) task.getResult()).contains("message_count") && ((DocumentSnapshot) task.getResult()).getLong("message_count") != null) {
                            messages = ((DocumentSnapshot) task.getResult()).getLong("message_count").longValue();
                        }
                        if (((DocumentSnapshot) task.getResult()).contains("approval_count") && ((DocumentSnapshot) task.getResult()).getLong("approval_count") != null) {
                            approvals = ((DocumentSnapshot) task.getResult()).getLong("approval_count");
                        }
                        if (((DocumentSnapshot) task.getResult()).contains("disapproval_count") && ((DocumentSnapshot) task.getResult()).getLong("disapproval_count") != null) {
                            ((DocumentSnapshot) task.getResult()).getLong("disapproval_count").longValue();
                        }
                        if (((DocumentSnapshot) task.getResult()).contains("disapproval_count") && ((DocumentSnapshot) task.getResult()).getLong("inappropriate_flags_count") != null) {
                            ((DocumentSnapshot) task.getResult()).getLong("inappropriate_flags_count").longValue();
                        }
                    }
                    // the counts beside the sheet's chat and approval cards
                    distanceView.setText(String.valueOf(messages));
                    etaText.setText(String.valueOf(approvals));
                    // A second read checks whether the current user already approved this report.
                    // updateButtons uses the result to set the card's text, colour and enabled
                    // state.
                    AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(task2 -> updateButtons(report, task2));
                }
                getChatCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
                // Captured so the click handler can show the new total without reading the
                // document again. For example, 4 approvals become "5" after this user's approval
                // is written.
                final long approvalCount = approvals;
                getApprovalCard(MapsActivity.this).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // Same update check as the flag button. An outdated app version records no
                        // approval.
                        if (!VersionUtils.Companion.isCurrentVersionSupported()) {
                            RateAppSheet.Companion.newInstance().show(getSupportFragmentManager(), "update_app_request");
                            return;
                        }
                        if (AppUtils2.isUserSignedIn(MapsActivity.this)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle.putString("os", "android");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                            bundle.putString("report_id", report.getId());
                            bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
                            bundle.putString("report_status_name", report.getStatusName());
                            bundle.putString("report_status_reason", report.getReason());
                            bundle.putString("report_address", report.getAddress());
                            bundle.putString("report_duration", report.getDuration());
                            bundle.putString("report_type", report.getReportType());
                            bundle.putString("report_user_nickname", report.getUserId());
                            bundle.putLong("report_creation_time", report.getCreatedAt());
                            bundle.putDouble("report_lat", report.getLat());
                            bundle.putDouble("report_lng", report.getLng());
                            AppUtils2.logEvent(MapsActivity.this, "validate_user_report", bundle);
                            HashMap hashMap = new HashMap();
                            hashMap.put("timestamp", FieldValue.serverTimestamp());
                            hashMap.put("user_id", UalabeeUser.getInstance().getUserId());
                            hashMap.put("nickname", UalabeeUser.getInstance().getNickname());
                            hashMap.put("display_name", UalabeeUser.getInstance().getDisplayName());
                            hashMap.put("app_version", BuildConfig.appVersion);
                            if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                                hashMap.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                            } else {
                                // Unlike the flag writes, which leave the field out, an approval
                                // always stores profile_picture, as an empty string when the
                                // account has no photo.
                                hashMap.put("profile_picture", "");
                            }
                            // Keyed by user id like the flags, so approving twice rewrites one
                            // document. The count shown is still raised by one locally, whether or
                            // not the write succeeded.
                            AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId()).set(hashMap).addOnCompleteListener(new OnCompleteListener() {
                                public void onComplete(Task task) {
                                    getStatusText2(MapsActivity.this).setText((int) R.string.still_quieting);
                                    getIconImage(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.malo));
                                    etaText.setText(String.valueOf(approvalCount + 1));
                                }
                            });
                            return;
                        }
                        AppUtils2.showSignInDialog(MapsActivity.this, false, true);
                    }
                });
            }

            // Sets the approval card from the per-user lookup. On the user's own report the card
            // is disabled. If an approval already exists, the "still quieting" text is shown in
            // the malo colour. If there is no approval yet, or the lookup failed, the prompt is
            // shown and the card is enabled.
            public final void updateButtons(UserReport report, Task<DocumentSnapshot> task) {
                if (!report.getUserId().equals(UalabeeUser.getInstance().getUserId())) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        if (task.getResult().exists()) {
                            getStatusText2(MapsActivity.this).setText((int) R.string.still_quieting);
                            getIconImage(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.malo));
                        } else {
                            getStatusText2(MapsActivity.this).setText((int) R.string.you_can_still_quiet_this);
                            getIconImage(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black_translucent_70));
                            getApprovalCard(MapsActivity.this).setEnabled(true);
                        }
                    } else {
                        getStatusText2(MapsActivity.this).setText((int) R.string.you_can_still_quiet_this);
                        getIconImage(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black_translucent_70));
                        getApprovalCard(MapsActivity.this).setEnabled(true);
                    }
                } else {
                    getApprovalCard(MapsActivity.this).setEnabled(false);
                }
                // Both cards grow from the zero scale set when the sheet opened. This runs on
                // every branch, so the cards always appear once the lookup finishes.
                getApprovalCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
                getChatCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
            }
        });
        // This event is logged on every opening of the sheet. Unlike the click handlers, it reads
        // the city id from the cityConfig field.
        Bundle bundle = new Bundle();
        bundle.putString("report_id", report.getId());
        bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
        bundle.putString("report_status_name", report.getStatusName());
        bundle.putString("report_status_reason", report.getReason());
        bundle.putString("report_address", report.getAddress());
        bundle.putString("report_duration", report.getDuration());
        bundle.putString("report_type", report.getReportType());
        bundle.putString("report_user_nickname", report.getUserId());
        bundle.putLong("report_creation_time", report.getCreatedAt());
        bundle.putDouble("report_lat", report.getLat());
        bundle.putDouble("report_lng", report.getLng());
        bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        AppUtils2.logEvent(this, "check_user_report_details", bundle);
        // The floating buttons are hidden while the sheet is open. This comes after the earlier
        // visibility changes, so the report button ends hidden here.
        this.locationFab.setVisibility(View.GONE);
        this.reportFab.setVisibility(View.GONE);
        findViewById(R.id.regroup_fab).setVisibility(View.GONE);
        // Cleared once the sheet has been built, so a later call does not treat this report as
        // still selected.
        this.selectedReportId = null;
    }
    // Feedback dialog
    public Dialog feedbackDialog;
    public Task urlActionTask;
    public View menuContainer;
    public View showcaseAnchorView;
    public boolean stopShowcaseShown = false;
    public final ArrayList<Marker> adMapMarkers = new ArrayList<>();
    public final ArrayList cachedItems = new ArrayList<>();

    /**
     * The background thread waits for the user reports load (started here when none was started
     * yet) and then opens the report the link named.
     */
    public final void handlePendingUrlAction() {
        if (configResultListener == null) {
            loadUserReports();
        }
        new Thread(() -> awaitAndHandleUrlAction()).start();
    }

    public final void collapseBottomSheet() {
        bottomSheetOverlay.animate().alpha(0f).start();
        // A negative translation equal to the container's height moves it fully above its own
        // position.
        bottomSheetContainer.animate().translationY(bottomSheetContainer.getHeight() * -1).setListener(new BottomSheetHideListener(this));
        fab.animate().scaleX(1).scaleY(1).alpha(1);
        // The peek height is only adjusted while ads have not been loaded. It equals the bottom
        // navigation height plus bottomPaddingDp passed through dpToPxFloat.
        if(!adsLoaded) {
            bottomSheetBehavior.setPeekHeight((int) (findViewById(R.id.bottom_nav).getHeight() + CommonUtils.dpToPxFloat(bottomPaddingDp, this)), true);
        }

    }

    /**
     * Runs when the undo window ends. The favorite is removed persistently only if the shared flag
     * is still true.
     */
    public final void confirmFavoriteRemoval(Boolean[] wasPlaceDeleted, Stop place) {
        if (wasPlaceDeleted[0]) {
            AppUtils.Companion.removeFavoriteStop(cityConfig, place, MapsActivity.this);
        }
    }

    /**
     * Nothing is stored when the map is not ready yet. Each JSON entry is parsed on its own, so
     * one bad entry is skipped without losing the rest. If several entries match the rotation
     * type, the last one sets adRotationTime.
     */
    public void loadAds(ArrayList<Ad> adsFull, JSONArray jsonA) {
        if (googleMap == null) {
            return;
        }

        for (int i = 0; i < jsonA.length(); i++) {
            try {
                JSONObject jsonO = jsonA.getJSONObject(i);
                int type = jsonO.getInt("ad_type_id");

                if (type == getResources().getInteger(R.integer.ad_rotation_type)) {
                    adRotationTime = jsonO.getInt("rotation_time");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adMarkers = adsFull;

        System.out.println("adsFull = " + adsFull);
        for (Ad item : adsFull) {
            if (item.getMarkers() != null) {
                for (AdMarker adMarker : item.getMarkers()) {
                    // Only AdMarkers without a map marker get one, so calling this again for the
                    // same ads adds no duplicates.
                    if (adMarker.getMarker() == null) {

                        // Ad markers start hidden, centred on their position, at z-index 1. The
                        // showcase marker sits higher, at z-index 8.
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(adMarker.getPosition())
                                .title(adMarker.getName())
                                .snippet(adMarker.getDescription())
                                .zIndex(1f)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(CommonUtils.bitmapFromDrawable(MapsActivity.this, R.drawable.trusted_ride_logo)))
                                .visible(false));
                        // The tag links the map marker back to its AdMarker.
                        marker.setTag(adMarker);
                        adMarker.setMarker(marker);
                        adMapMarkers.add(marker);

                    }
                }
            }
        }
    }

    /**
     * Dismissing this step logs the event and hands over to continueShowcase.
     */
    public final void showRoutesShowcase() {
        MenuItem item = bottomNav.getMenu().findItem(R.id.action_favorite_family);
        // The bottom navigation gives each menu item's view the item's id, which lets the showcase
        // target that tab.
        final View view = bottomNav.findViewById(item.getItemId());
        SpannableString hintText = buildHintText(0);
        new MaterialShowcaseView.Builder(this)
                .setTarget(view)
                .setTitleText(getResources().getString(R.string.show_case_title))
                .setFadeDuration(1)
                .setDismissOnTargetTouch(false)
                .setContentMargins(0, 80, 0, 120)
                .setContentPadding(130, 40, 130, 40)
                .setContentTextSize(18)
                .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                .setContentBackgroundColor(getResources().getColor(R.color.cardview_dark_background))
                .setShapePadding(80)
                .setContentText(hintText)
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.colorAccent))
                .setDelay(2500)
                .withCircleShape()
                .setDismissOnTouch(true)
                .setTitleTextColor(getResources().getColor(R.color.white))
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {}

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_routes", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                        continueShowcase(MapsActivity.this);
                    }
                }).show();
    }


    /**
     * Cancels only the source whose task is still running. While either task is still its initial
     * placeholder, that counts as running, so its source is cancelled.
     */
    public final void cancelPendingTasks() {
        if (pendingTask != null && !pendingTask.isComplete()) {
            cancellationSource.cancel();
        }
        if (destinationTask != null && !destinationTask.isComplete()) {
            cancellationSource2.cancel();
        }
    }

    /**
     * cityConfig must be non-null. Two analytics events share one bundle. The Firestore document
     * records a score with empty feedback text. The dialog is dismissed after either store route
     * has been started.
     */
    public final void sendAppReview(int score, View dialog) {
        Bundle params = new Bundle();
        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));
        params.putInt("score", score);
        CommonUtils.logEvent(this, "app_review", params);
        CommonUtils.logEvent(this, "send_good_review", params);

        Map<String, Object> firestoreParams = new HashMap<>();
        firestoreParams.put("feedback", "");
        firestoreParams.put("user_id", UalabeeUser.getInstance().getUserId());
        firestoreParams.put("os", "Android");
        firestoreParams.put("os_version", Build.VERSION.SDK_INT);
        firestoreParams.put("os_version_name", Build.VERSION.RELEASE);
        firestoreParams.put("app_version", AppInfo.version);
        firestoreParams.put("score", score);
        firestoreParams.put("type", "app_review");
        firestoreParams.put("current_city_id", cityConfig.getCityId());
        firestoreParams.put("current_city", cityConfig.getCityName());
        // The server fills in the time when it applies the write, so the device clock is not used.
        firestoreParams.put("timestamp", FieldValue.serverTimestamp());
        firestoreParams.put("subtype", "app_review");

        // No listener is attached, so the method carries on without waiting for the write.
        CommonUtils.getFirestore()
                .collection("feedback")
                .document()
                .set(firestoreParams);

        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "true");
        // One timestamp feeds both the Firebase user property and the cached bundle, and then the
        // whole bundle is pushed to AnalyticsClient.
        long timestamp = new Date().getTime();
        FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(timestamp));
        UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", timestamp);
        AnalyticsClient.getInstance().setUserProperties(CommonUtils.bundleToMap(UalabeeUser.userPropsBundle));

        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            Intent webIntent = new Intent(MapsActivity.this, WebViewActivity.class);
            webIntent.putExtra("url", "https://play.google.com/store/apps/details?id=" + packageName);
            startActivity(webIntent);
        }
        reviewDialog.dismiss();
    }

    /**
     * The stop leaves the in-memory list and both adapters right away. The persistent removal
     * waits 3000 ms, matching the snackbar duration, so an undo within that window can still stop
     * it. Keep the two 3000 values equal. Nothing happens while cachedStops is null.
     */
    public final void removeFavoriteStop(Stop place) {
        if (cachedStops != null) {
            // A one-element array so the undo lambda and the delayed confirmation share one
            // mutable flag.
            final Boolean[] wasPlaceDeleted = {true};
            cachedStops.remove(place);
            placesAdapter.notifyDataSetChanged();
            favoritesAdapter.notifyDataSetChanged();
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Favorito (" + place.getStopName() + ") eliminado", Snackbar.LENGTH_SHORT);
            snackbar.setAction(getString(R.string.undo_label), view -> addStop(wasPlaceDeleted, place, view));
            snackbar.setDuration(3000);
            bottomSheetDialog.dismiss();
            snackbar.show();
            // A Handler created with no looper argument binds to the calling thread's looper, so
            // this method has to run on the main thread.
            new Handler().postDelayed(() -> confirmFavoriteRemoval(wasPlaceDeleted, place), 3000);
        }
    }

    /**
     * Returns a task that fails instead of moving in these cases: the map is not ready, the camera
     * already has this target and zoom, the onboarding check blocks the move, or the same action
     * repeats at the same target. A null newCenter or a zero newZoom means keep the current value,
     * so zoom 0 can never be requested explicitly.
     */
    public final Task<Void> moveCameraTo(MapAction action, LatLng newCenter, float newZoom, final CameraUpdate cameraUpdate) {
        final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        if (googleMap == null) {
            completion.trySetException(new Exception("Map is null"));
            return completion.getTask();
        }
        if (newCenter == null) {
            newCenter = googleMap.getCameraPosition().target;
        }
        if (newZoom == 0) {
            newZoom = googleMap.getCameraPosition().zoom;
        }
        // A non-null cameraUpdate or CENTER_IN_MY_LOCATION always gets past this check, since
        // neither one uses newCenter and newZoom to decide where the camera goes.
        if (googleMap.getCameraPosition().target.equals(newCenter) && googleMap.getCameraPosition().zoom == newZoom && cameraUpdate == null && action != MapAction.CENTER_IN_MY_LOCATION) {
            completion.trySetException(new Exception("Camera is already set to the given position and zoom"));
            return completion.getTask();
        }
        // Before pref-key-showcase-shown is saved, moves other than SHOWCASE_STOP are subject to
        // the show_onboarding_showcase remote-config check.
        if (!cityPrefs.getBoolean("pref-key-showcase-shown", false) && action != MapAction.SHOWCASE_STOP && FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase") == "C") {
            completion.trySetException(new Exception("Showcase is not shown"));
            return completion.getTask();
        }
        if (lastMapAction == action && googleMap.getCameraPosition().target == newCenter) {
            completion.trySetException(new Exception("Camera is already set to the given position and zoom"));
            return completion.getTask();
        }
        // Recorded before the switch, so the action counts as the last one even when its animation
        // is later cancelled.
        lastMapAction = action;
        switch (action) {
            case SHOW_USER_REPORT:
                // Zooms in to at least 16.5 but never zooms out. For example, zoom 14 becomes
                // 16.5, while zoom 18 stays at 18 and only pans.
                if (googleMap.getCameraPosition().zoom < 16.5f) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newCenter, 16.5f), 750, null);
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(newCenter), 750, null);
                }
                completion.trySetResult(null);
                break;
            case SEND_USER_REPORT:
                // Only the zoom changes here; newCenter is ignored.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
                completion.trySetResult(null);
                break;
            case RETURN_USER_TO_DEFAULT_MAP_CENTER:
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newCenter, newZoom));
                completion.trySetResult(null);
                break;
            case REFILL_SPOTS:
                // Only cameraUpdate is used here, so a REFILL_SPOTS caller has to pass a non-null
                // one.
                googleMap.animateCamera(cameraUpdate, 750, null);
                completion.trySetResult(null);
                break;
            case CENTER_IN_MY_LOCATION:
                // The given center and zoom are ignored. The task succeeds once the helper call
                // returns, not when the camera arrives.
                LocationHelper.Companion.centerOnMyLocation(this);
                completion.trySetResult(null);
                break;
            case SHOWCASE_STOP:
                // 1. Configuramos la posición y el zoom
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(newCenter)
                        .zoom(newZoom)
                        .build();

                // SHOWCASE_STOP is the only case whose task waits for the animation, finishing on
                // either completion or cancel. Every other case succeeds as soon as the move is
                // started, so only here can a caller rely on the camera having settled.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 750, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // Si la animación es cancelada, completamos la tarea.
                        completion.trySetResult(null);
                    }

                    @Override
                    public void onFinish() {
                        // Cuando la animación finaliza, completamos la tarea.
                        completion.trySetResult(null);
                    }
                });
                break;
            default:
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newCenter, newZoom), 750, null);
                completion.trySetResult(null);
                break;
        }
        return completion.getTask();
    }

    /**
     * The marker icon is built from iconBaseSize scaled by 0.8 and marked with the tag
     * "stop_showcase".
     */
    public final void showStopShowcase(LatLng position) {
        MarkerOptions options = new MarkerOptions();
        options.position(position);
        options.zIndex(2f);
        options.anchor(0.5f, 0.5f);
        Bitmap submiteduser = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_showcase);
        int size = CommonUtils.dpToPx(CommonUtils.dpToPxFloat(iconBaseSize * 0.8f, this), this);
        Bitmap markerBitmap = Bitmap.createScaledBitmap(submiteduser, size, size, false);

        options.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        Marker marker = googleMap.addMarker(options);
        marker.setTag("stop_showcase");
        marker.setZIndex(8f);
        marker.setVisible(true);
        LatLng pos = marker.getPosition();
        // Only a successful camera move shows the stop showcase. The temporary marker is removed
        // only in the dismissal callback, so if moveCameraTo rejects the move, the marker stays on
        // the map and no showcase appears.
        moveCameraTo(MapAction.SHOWCASE_STOP, pos, 17f, null).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    SpannableString hintText = invokeBuildBadgeText(MapsActivity.this, 2);

                    // Calculate center coordinates using the marker's current position in map projection
                    com.google.android.gms.maps.Projection projection = getMap(MapsActivity.this).getProjection();
                    Point screenPos = projection.toScreenLocation(marker.getPosition());
                    float centerX, centerY;
                    int anchorSizePx = CommonUtils.dpToPx(80f, MapsActivity.this);
                    centerX = screenPos.x;
                    // Puts the centre of the square anchor view on the marker's screen point. For
                    // example, a marker at (540, 900) with a 240 px anchor gives a top-left of
                    // (420, 780). The integer division drops half a pixel when the size is odd.
                    centerY = screenPos.y - (anchorSizePx / 2);
                    float finalCenterX = centerX - (anchorSizePx / 2);
                    getAnchorView(MapsActivity.this).setX(finalCenterX);
                    getAnchorView(MapsActivity.this).setY(centerY);
                    CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(anchorSizePx, anchorSizePx);
                    getAnchorView(MapsActivity.this).setLayoutParams(lp);
                    new MaterialShowcaseView.Builder(MapsActivity.this)
                            .setTarget(getAnchorView(MapsActivity.this))
                            .setTitleText(getResources().getString(R.string.show_case_title))
                            .setFadeDuration(1)
                            .setDismissOnTargetTouch(false)
                            .setContentMargins(0, 80, 0, 120)
                            .setContentPadding(130, 40, 130, 40)
                            .setContentTextSize(18)
                            .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                            .setContentBackgroundColor(getResources().getColor(R.color.cardview_dark_background))
                            .setShapePadding(80)
                            .setContentText(hintText)
                            .setContentTextColor(getResources().getColor(R.color.white))
                            .setMaskColour(getResources().getColor(R.color.colorAccent))
                            .setDelay(500)
                            .withCircleShape()
                            .setDismissOnTouch(true)
                            .setTitleTextColor(getResources().getColor(R.color.white))
                            .setListener(new IShowcaseListener() {
                                @Override
                                public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {}

                                @Override
                                public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                    marker.remove();
                                    CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_stop", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                                    continueShowcase(MapsActivity.this);
                                }
                            }).show();
                }
            }
        });
    }


    /**
     * The request is only made when both fine and coarse permission are granted. Any exception is
     * recorded in Crashlytics and goes no further.
     */
    public final void requestLastLocation2() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                CommonUtils
                        .getCurrentLocation(this)
                        .addOnCompleteListener(task -> onLocationResult(task));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Text that is empty or only whitespace shows a prompt and leaves the dialog open. A rating
     * below 0 marks plain feedback: the score is left out and type and subtype become
     * app_feedback.
     */
    public final void sendFeedback(EditText reviewEditText, int rating, View dialogView) {
        String reviewString = reviewEditText.getText().toString().trim();
        if (reviewString.length() > 0) {
            // The thank-you is shown before the write is even started.
            Toast.makeText(this, R.string.thanks_feedback, Toast.LENGTH_SHORT).show();
            Bundle params = new Bundle();
            params.putString("user_id", UalabeeUser.getInstance().getUserId());
            params.putString("os", "android");
            if(UalabeeUser.getInstance().getLocation() != null){
                params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            params.putString("user_gender", UalabeeUser.getInstance().getGender());
            params.putString("city_id",  String.valueOf(cityConfig.getCityId()));
            params.putInt("score", rating);
            CommonUtils.logEvent(this, "app_review", params);
            Map<String, Object> firestoreParams = new HashMap<>();
            firestoreParams.put("feedback", reviewString);
            firestoreParams.put("user_id", UalabeeUser.getInstance().getUserId());
            firestoreParams.put("os", "Android");
            firestoreParams.put("os_version", Build.VERSION.SDK_INT);
            firestoreParams.put("status", "pending");
            firestoreParams.put("os_version_name", Build.VERSION.RELEASE);
            firestoreParams.put("app_version", AppInfo.version);
            if(rating > -1) {
                firestoreParams.put("score", rating);
            }
            firestoreParams.put("type", rating > -1 ? "app_review" : "app_feedback");
            firestoreParams.put("current_city_id", cityConfig.getCityId());
            firestoreParams.put("current_city", cityConfig.getCityName());
            firestoreParams.put("timestamp", FieldValue.serverTimestamp());
            firestoreParams.put("subtype", rating > -1 ? "app_review" : "app_feedback");
            CommonUtils.getFirestore()
                    .collection("feedback")
                    .document()
                    .set(firestoreParams);
            contactDialog.dismiss();
        } else {
            Toast.makeText(this, "Por favor escriba una reseña", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a city configuration the cards screen is not opened, and a connection error is shown
     * instead.
     */
    public final void checkCityConfigAndOpen() {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.cannot_connect_server, Toast.LENGTH_LONG).show();
            return;
        }
        openCardsScreen();
    }

    /**
     * Dismissing this step saves pref-key-showcase-shown, the key moveCameraTo checks, and then
     * ends the showcase.
     */
    public final void showStartTripShowcase() {
        SpannableString hintText = buildHintText(1);
        new MaterialShowcaseView.Builder(this)
                .setTarget(reportFab)
                .setTitleText(getResources().getString(R.string.show_case_title))
                .setFadeDuration(1)
                .setDismissOnTargetTouch(false)
                .setContentMargins(0, 80, 0, 250)
                .setContentPadding(130, 40, 130, 40)
                .setContentTextSize(18)
                .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                .setContentBackgroundColor(getResources().getColor(R.color.cardview_dark_background))
                .setContentText(hintText)
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.colorAccent))
                .setDelay(1)
                .withCircleShape()
                .setShapePadding(80)
                .setDismissOnTouch(true)
                .setTitleTextColor(getResources().getColor(R.color.white))
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        // Persist showcase shown flag
                        getPrefs(MapsActivity.this).edit().putBoolean("pref-key-showcase-shown", true).apply();
                        CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_start_trip", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                        finishShowcase(MapsActivity.this);
                    }
                }).show();
    }

    /**
     * The ex_menu_changes remote-config flag picks which container is toggled; the other keeps its
     * current visibility.
     */
    public final void setMenuVisibility(int visibility) {
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")) {
            menuContainer.setVisibility(visibility);
        } else {
            bottomBar.setVisibility(visibility);
        }
    }


    /**
     * The 3000 ms fade passes isRequestingCity on to LoadingFadeListener, which runs when the fade
     * ends.
     */
    public final void fadeOutLoading(boolean isRequestingCity) {
        actionPanel.animate()                       // Obtiene el objeto de animación de la vista
                .alpha(0f)                        // Anima la propiedad alpha a 0f
                .setDuration(3000)                // Duración de 3000 ms
                .setListener(new LoadingFadeListener(this, isRequestingCity));
    }

    /**
     * A failed or empty query completes with false and keeps the current report types and the
     * cached JSON. Otherwise the list is replaced, cached in cityPrefs, and the adapter is
     * rebuilt.
     */
    public final void onReportTypesLoaded(TaskCompletionSource<Boolean> completion, Task<QuerySnapshot> createdTask) {
        if (createdTask.isSuccessful() && createdTask.getResult() != null && createdTask.getResult().size() > 0) {
            reportTypes.clear();
            for (DocumentSnapshot document : createdTask.getResult()) {
                reportTypes.add(new ReportType(document));
            }
            cityPrefs.edit().putString("pref-report-types", new Gson().toJson(reportTypes)).apply();
            reportTypeList.setAdapter(new ReportTypeAdapter(reportTypes, reportType -> {
                selectReportType(reportType);
            }, ViewGroup.LayoutParams.WRAP_CONTENT, true, 11f, CommonUtils.dpToPx(42f, this)));
            boolean fromRoutes = getIntent().getBooleanExtra("is_from_activity_routes", false);
            boolean isFromUrl = getIntent().getBooleanExtra("extra-show-user-report", false);
            // Report mode opens 2000 ms later, and only when coming from routes and not from a
            // user-report link. The completion is set before that delay runs out.
            if (fromRoutes && !isFromUrl) {
                new Handler().postDelayed(() -> enterReportMode(), 2000);
            }
            completion.trySetResult(true);
        } else {
            completion.trySetResult(false);
        }
    }

    public void resetRouteFlag(){
        awaitingAppReview = false;
    }
   public Dialog dialog;
   public RecyclerView placesList;
   public boolean isHeaderAnimating = false;
   public long reportSubmittedAt = 0L;
   public boolean allCitiesLoaded = false;

   /**
    * When remote config "show_onboarding_showcase" is "B", only the showcase runs and the camera
    * is never centered here.
    */
   public final void centerMapWhenLoaded() {
      if (FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase").equals("B")) {
         this.showRoutesShowcase();
      } else {
         this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            // Any failure or null location falls back to the default center. The 0.00075° offset
            // is about 83 m south (1° of latitude ≈ 111 km).
            public final void onLocationResult(Task task) {
               if (task.isSuccessful() && task.getResult() != null) {
                  // Slightly south of the user's position
                  MapsActivity.centerCameraOn(MapsActivity.this,
                          new LatLng(((Location) task.getResult()).getLatitude() - 0.00075,
                          ((Location) task.getResult()).getLongitude()));
               } else {
                  MapsActivity.centerCameraOn(MapsActivity.this, MapsActivity.getMapCenter(MapsActivity.this));
               }
            }

            @Override
            public void onMapLoaded() {
               // A value of 0 is PackageManager.PERMISSION_GRANTED. Both fine and coarse location
               // must be granted, otherwise the default city center is used.
               if (ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_FINE_LOCATION") == 0
                       && ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                  AppUtils2.getLastLocation(MapsActivity.this).addOnCompleteListener(locationTask -> onLocationResult(locationTask));
               } else {
                  MapsActivity.centerCameraOn(MapsActivity.this, MapsActivity.getMapCenter(MapsActivity.this));
               }
            }
         });
      }
   }

   public final void checkForAppUpdate() {
      this.appUpdateManager = AppUpdateManagerFactory.create(this);
      MapsActivity activity = this;
      this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
         activity.checkForAppUpdate(info);
      });
   }

   /**
    * applyBearing runs only for a positive bearing, and values under 0.25 are raised to 0.25.
    */
   public final void onZoomConfigLoaded(Task task) {
      if (task.getResult() != null) {
         this.bearing = (Float)task.getResult();
         // The loaded value is replaced by a fixed 0.5
         this.bearing = 0.5F;
         if (this.bearing <= 0.0F) {
            return;
         }

         if (this.bearing < 0.25F) {
            this.bearing = 0.25F;
         }

         this.showRatingTooltip();
      }
   }

   /**
    * Single selection: every type is cleared before the given one is marked, then the whole list
    * is pushed back to the adapter.
    */
   public final void selectReportType(ReportType reportType) {
      Iterator iterator = this.reportTypes.iterator();

      while(iterator.hasNext()) {
         ReportType type = (ReportType)iterator.next();
         type.setSelected(false);
      }

      reportType.setSelected(true);
      ((ReportTypeAdapter)this.reportTypeList.getAdapter()).setReportTypes(this.reportTypes);
      this.reportTypeList.getAdapter().notifyDataSetChanged();
   }

   /**
    * The badge and the first-time flag are cleared even when no city is loaded. In that case only
    * a toast is shown.
    */
   public final void openChat(String fromButtom) {
      if (this.badge != null) {
         this.badge.setVisible(false);
         this.badge.clearNumber();
      }

      this.prefs.edit().putBoolean("first-time-show-chat", false).apply();
      if (this.cityConfig != null) {
         cityPrefs.edit().putLong("message_count_city_" + this.cityConfig.getCityId(), reportSubmittedAt).apply();
         Intent intent = new Intent(this, ChatActivity.class);
         intent.putExtra("city-id", String.valueOf(this.cityConfig.getCityId()));
         intent.putExtra("extra-config-ciudad", this.cityConfig);
         intent.putExtra("from-buttom", fromButtom);
         long messageCount = this.cityPrefs.getLong("new_message_count_city_" + this.cityConfig.getCityId(), 0L);
         intent.putExtra("new-messages-count", messageCount);

         // The result comes back under request code 19. lastRefreshMillis is reset to 0 after the
         // launch.
         this.startActivityForResult(intent, 19);
         lastRefreshMillis = 0L;
      } else {
         Toast.makeText(this, R.string.chat_city_unavailable, Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Marker lists are cleared and adsLoaded reset, even when the map is missing or report mode is
    * on.
    */
   public final void restoreDefaultView() {
      this.adsLoaded = false;
      this.clearBikeStationMarkers();
      this.clearStopMarkers();
      if (this.googleMap != null && !this.busy2) {
         TransportType bike = new TransportType(5, "", "", "", "", false, null, "");
         // contains() relies on TransportType.equals matching this probe, built with id 5 and
         // empty fields. Bike stations are refreshed only for cities that list it.
         if (this.cityConfig.getTransportTypes().contains(bike)) {
            this.refreshMarkersBikeStations(this.googleMap.getCameraPosition().zoom, this.googleMap.getCameraPosition().target);
         }

         if (this.selectedReportId == null) {
            // The bottom padding is bottomPaddingDp plus 10%, so 100 dp becomes 110 dp before
            // conversion to pixels. It is skipped while a report is selected.
            this.googleMap.setPadding(0, this.filterPanel.getHeight(), 0, (int) AppUtils2.convertDpToPixel((float) ((double) bottomPaddingDp * 1.1), this));
         }
      }

      this.bottomSheetBehavior.setPeekHeight(this.findViewById(R.id.bottom_nav).getHeight() + AppUtils2.dpToPx(bottomPaddingDp, this), true);
      this.cancelFab.setVisibility(View.GONE);
      this.fab.setVisibility(View.VISIBLE);
      this.reportFab.setVisibility(View.VISIBLE);
   }

   public final void scheduleDelayedLoad() {
      AppUtils2.prepareOnboarding();
      // A delay of 0 or less means the refresh is never scheduled. Handler() binds to the calling
      // thread's looper, so this must be called from a looper thread.
      long delay = FirebaseRemoteConfig.getInstance().getLong("onboarding_search_and_lines_delay_ms");
      if (delay > 0L) {
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               MapsActivity.this.refreshMap();
            }
         }, delay);
      }
   }

   /**
    * The adapter is detached while the text is set, so setting the address does not filter the
    * suggestions or pop up the dropdown. It is attached again afterwards.
    */
   public final void refreshAddressAdapter() {
      this.searchInput.setAdapter(null);
      this.searchInput.setText(this.addressText);
      this.searchInput.setAdapter(this.searchAdapter);
   }

   /**
    * A failed or empty result changes nothing. Levels are appended to the shared list without
    * clearing it, and the whole list is then stored as JSON.
    */
   public final void cacheWarningLevels(Task warningTask) {
      if (warningTask.isSuccessful() && warningTask.getResult() != null && ((QuerySnapshot) warningTask.getResult()).size() > 0) {
         Iterator iterator = ((QuerySnapshot) warningTask.getResult()).iterator();

         while(iterator.hasNext()) {
            DocumentSnapshot doc = (DocumentSnapshot)iterator.next();
            AppUtils2.warningLevels.add(new WarningLevel(doc));
         }

         this.cityPrefs.edit().putString("pref-warning-levels", (new Gson()).toJson(AppUtils2.warningLevels)).apply();
         this.initializeUser();
      }

   }

   /**
    * Every setter runs before show(). cachedStops may still be null.
    */
   public final void showEditFavoritesSheet() {
      this.bottomSheetDialog = BottomSheetDialog2.Companion.newInstance();
      this.bottomSheetDialog.setFavPlaces(this.favPlaces);
      this.bottomSheetDialog.setConfigCiudad(this.cityConfig);
      this.bottomSheetDialog.setActivity(this);
      this.bottomSheetDialog.setFavoriteListener(this.favListener);
      this.bottomSheetDialog.setEditListener(this.editListener);
      this.bottomSheetDialog.setDeleteListener(this.deleteListener);
      this.bottomSheetDialog.setStops(this.cachedStops);
      this.bottomSheetDialog.show(this.getSupportFragmentManager(), "EditFavoritesSheetFragment");
   }

   /**
    * The load runs on a new thread. Attaching the listener after start() is still fine, because
    * Task listeners added after completion are called anyway.
    */
   public final void loadDataThenRun(ArrayList tasks, int action) {
      TaskCompletionSource cs = new TaskCompletionSource();
      MapsActivity activity = this;
      (new Thread(() -> {
         activity.deleteRemovedFavPlaces(tasks, cs);
      })).start();
      cs.getTask().addOnCompleteListener(new DataLoadedListener(this, tasks, action));
   }

   /**
    * Only runs before the map is loaded, and only for an exact match of both the name and the
    * double coordinates. The first matching routine wins, with its "from" end checked before its
    * "to" end. The last argument is true for a from match and false for a to match.
    */
   public final void checkRoutineMatch(String address, LatLng coords, FavPlace place) {
      if (!UalabeeUser.getInstance().getRoutines().isEmpty()) {
         Iterator iterator = UalabeeUser.getInstance().getRoutines().iterator();

         while(iterator.hasNext()) {
            Routine routine = (Routine)iterator.next();
            if (!this.isMapLoaded && routine.getFromName().equals(address) && routine.getLatFromPoint() == coords.latitude && routine.getLngFromPoint() == coords.longitude) {
               SpannableString onboardingText = new SpannableString(this.getString(R.string.routine_onboarding_place_text));
               Matcher m = Pattern.compile("\n").matcher(this.getString(R.string.routine_onboarding_place_text));
               if (m.find()) {
                  // Everything from the first newline to the end is styled 75% size and italic
                  // (style 2 is Typeface.ITALIC) and recolored. For example, in "Title\nhint" the
                  // styled span is "\nhint". Without a newline the text stays plain.
                  onboardingText.setSpan(new RelativeSizeSpan(0.75F), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
                  onboardingText.setSpan(new StyleSpan(2), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
                  onboardingText.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_secondary_hint)), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
               }

               this.showRoutinesOnboarding(this.getString(R.string.routine_onboarding_place_title), onboardingText, place, true);
               return;
            }

            if (!this.isMapLoaded && routine.getToName().equals(address) && routine.getLatToPoint() == coords.latitude && routine.getLngToPoint() == coords.longitude) {
               SpannableString onboardingText = new SpannableString(this.getString(R.string.routine_onboarding_place_text));
               Matcher m = Pattern.compile("\n").matcher(this.getString(R.string.routine_onboarding_place_text));
               if (m.find()) {
                  onboardingText.setSpan(new RelativeSizeSpan(0.75F), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
                  onboardingText.setSpan(new StyleSpan(2), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
                  onboardingText.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.text_secondary_hint)), m.start(), this.getString(R.string.routine_onboarding_place_text).length(), 0);
               }

               this.showRoutinesOnboarding(this.getString(R.string.routine_onboarding_place_title), onboardingText, place, false);
               return;
            }
         }
      }

   }

   /**
    * addressText is set first, so openSearchPreview and refreshAddressAdapter see the new address.
    * If the JSON has no "address", getString throws before any field changes and the error is only
    * printed.
    */
   public final void onAddressResolved(LocationRole addressType, LatLng coords, Task task) {
      if (task.isSuccessful() && task.getResult() != null) {
         try {
            String address = this.addressText = ((JSONObject) task.getResult()).getString("address");
            if (addressType == LocationRole.DESTINATION) {
               this.openSearchPreview(coords, true, false);
            } else if (addressType == LocationRole.REPORT) {
               MapsActivity activity = this;
               // refreshAddressAdapter changes a view, so it is posted to the UI thread.
               this.runOnUiThread(() -> {
                  activity.refreshAddressAdapter();
               });
            } else {
               this.fromAddress = address;
            }
            // reportAddress is updated for every address type, not just REPORT.
            this.reportAddress = this.addressText;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void refreshListViews() {
      this.loadCityData(0);
      RecyclerView.Adapter adapter = this.placesAdapter;
      // Both adapters are notified only when both exist.
      if (adapter != null && this.favoritesAdapter != null) {
         adapter.notifyDataSetChanged();
         this.favoritesAdapter.notifyDataSetChanged();
      }

   }

   /**
    * userReports is sorted in place, which needs Comparable elements. The analytics event is
    * logged even when alerts is null, and in that case only a snackbar is shown.
    */
   public final void openAlertsScreen() {
      Collections.sort(this.userReports);
      Bundle bundle = new Bundle();
      bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
      bundle.putString("os", "android");
      if (UalabeeUser.getInstance().getLocation() != null) {
         bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
         bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
      }

      bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
      bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
      bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));
      AppUtils2.logEvent(this, "alerts", bundle);
      if (this.alerts == null) {
         AppUtils2.makeSnackbar(this.rootView, R.string.no_alerts, -1).show();
      }

      if (this.alerts != null) {
         Intent intent = new Intent(this, AlertsActivity.class);
         intent.putExtra("extra-alerts", this.alerts);
         intent.putExtra("extra-user-reports", this.userReports);
         intent.putExtra("extra-report_types", this.reportTypes);
         intent.putExtra("extra-config-ciudad", this.cityConfig);
         intent.putExtra("city-id", String.valueOf(this.cityConfig.getCityId()));
         // 8 is View.GONE. The result comes back under request code 25.
         this.progressBar.setVisibility(8);
         this.startActivityForResult(intent, 25);
      }
   }

   public final void loadUserPlaces() {
      this.isCameraMoving = true;
      this.allFavPlaces = new ArrayList();
      ArrayList tasks = new ArrayList();
      MapsActivity activity = this;
      (AppUtils2.getFirestore().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places"))
              .whereIn("city_id", Arrays.asList(new Serializable[]{String.valueOf(this.cityConfig.getCityId()), this.cityConfig.getCityId()}))
              .addSnapshotListener((QuerySnapshot snapshot, FirebaseFirestoreException firebaseFirestoreException) -> {
                 activity.onFavPlacesSnapshot(tasks, snapshot, firebaseFirestoreException);
              });

      AppUtils2.getFirestore().collection("/global/users/saved_places").whereIn("city_id", Arrays.asList(new Serializable[]{String.valueOf(this.cityConfig.getCityId()), this.cityConfig.getCityId()})).whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener((QuerySnapshot snapshot, FirebaseFirestoreException firebaseFirestoreException) -> {
         activity.onFavPlacesChanged(tasks, snapshot, firebaseFirestoreException);
      });
      // whenAllComplete takes the tasks list as it is at this call. isCameraMoving stays true
      // until this callback runs.
      Tasks.whenAllComplete(tasks).addOnCompleteListener(new OnCompleteListener() {
         @Override
         public void onComplete(Task task) {
            MapsActivity.this.loadDataThenRun(MapsActivity.getAllFavPlaces(MapsActivity.this), MapsActivity.getRetryCount(MapsActivity.this));
            MapsActivity.setSelectedIndex(MapsActivity.this, 0);
            MapsActivity.setCameraMoving(MapsActivity.this, false);
         }
      });
   }

   /**
    * selectedCityName holds the referrer uid read from prefs. Nothing is sent when it is empty,
    * when the device is offline, or when the referrer is the current user.
    */
   public final void sendReferralInvite() {
      this.selectedCityName = this.prefs.getString("pref-key-referrer-uid", "");
      if (this.selectedCityName != null && !this.selectedCityName.isEmpty() && AppUtils2.isConnected(this) && !UalabeeUser.getInstance().getUserId().equals(this.selectedCityName)) {
         HashMap data = new HashMap();
         data.put("invited_user_id", UalabeeUser.getInstance().getUserId());
         data.put("city_id", String.valueOf(this.cityConfig.getCityId()));
         data.put("referrer_user_id", this.selectedCityName);
         data.put("timestamp", FieldValue.serverTimestamp());
         // The invite document is keyed by the invited user id, so set() overwrites any earlier
         // invite for this user.
         AppUtils2.getFirestore().document("/global/users/invites/" + UalabeeUser.getInstance().getUserId()).set(data).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
               // onComplete also runs when the write fails. The referrer name is read for the
               // toast before both prefs are cleared, and clearing them keeps the invite from
               // being sent again.
               String referralMessage = MapsActivity.this.getString(R.string.referral_accepted, new Object[]{MapsActivity.getPrefs(MapsActivity.this).getString("pref-key-referrer-name", "")});
               Toast.makeText(MapsActivity.this, referralMessage, 1).show();
               MapsActivity.getPrefs(MapsActivity.this).edit().putString("pref-key-referrer-uid", "").apply();
               MapsActivity.getPrefs(MapsActivity.this).edit().putString("pref-key-referrer-name", "").apply();
               Bundle analiticsBundle = new Bundle();
               analiticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId());
               analiticsBundle.putString("os", "android");
               if (UalabeeUser.getInstance().getLocation() != null) {
                  analiticsBundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                  analiticsBundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
               }

               analiticsBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
               analiticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender());
               analiticsBundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
               analiticsBundle.putString("invited_user_id", UalabeeUser.getInstance().getUserId());
               analiticsBundle.putString("referrer_user_id", MapsActivity.getCurrentQuery(MapsActivity.this));
               AppUtils2.logEvent(MapsActivity.this, "user_referred_by_link", analiticsBundle);
            }
         });
      }

   }

   /**
    * cityConfig is assigned before the reloads because each of them reads it. On a city change the
    * sheet is scrolled to the top and collapsed (state 4). geoIntent is reset and the preview
    * opens even when the city is unchanged.
    */
   public final void switchCity(ConfigCiudad newCity, LatLng targetPos) {
      if (newCity.getCityId() != this.cityConfig.getCityId()) {
         this.cityConfig = newCity;
         this.clearBikeStationMarkers();
         this.applyCityConfig(this.cityConfig, false);
         this.userReports.clear();
         this.refreshMap();
         this.loadUserReports();
         this.bottomScrollView.scrollTo(0, 0);
         this.bottomSheetBehavior.setState(4);
         this.loadCityData(0);
         this.loadFavPlaces();
         this.showAlertsAndReports(this.alerts, this.userReports);
         this.cityChanged = true;
      }

      this.geoIntent = false;
      this.openSearchPreview(targetPos, true, true);
   }

   public final void completeUpdateIfReady(AppUpdateManager manager, AppUpdateInfo info) {
      // 11 is InstallStatus.DOWNLOADED. A flexible update is only installed once its download has
      // finished.
      if (info.installStatus() == 11) {
         Toast.makeText(this, "Instalando actualizacion", 1).show();
         manager.completeUpdate();
      }

   }

   /**
    * This needs at least one card type, and it always uses the first. The web view opens only
    * after the custom token request completes.
    */
   public final void openCardRecharge() {
      String rechargeUrl = ((CardType)this.cityConfig.getCardTypes().get(0)).getRechargeUrl();
      Bundle bundle = new Bundle();
      bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
      bundle.putString("os", "android");
      if (UalabeeUser.getInstance().getLocation() != null) {
         bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
         bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
      }

      bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
      bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
      bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));
      bundle.putInt("card_type_id", ((CardType)this.cityConfig.getCardTypes().get(0)).getCardTypeId());
      bundle.putString("card_type_name", ((CardType)this.cityConfig.getCardTypes().get(0)).getName());
      AppUtils2.logEvent(this, "card_recharge_online", bundle);
      MapsActivity activity = this;
      ApiClient.post(ApiClient.getBaseUrl() + "auth/getCustomToken", "{}").addOnCompleteListener(tokenTask -> {
         activity.openWebViewWithToken(rechargeUrl, tokenTask);
      });
   }

   /**
    * busy2 being true means report mode is active.
    */
   public final void toggleReportMode() {
      if (this.busy2) {
         this.closeReportPanel();
      } else {
         this.enterReportMode();
      }
   }

   /**
    * A failed task or no city there (null, or an id not above 0) just reset geoIntent. switchCity touches views, so it runs
    * on the UI thread.
    */
   public final void onCityConfigLoaded(LatLng currentPos, Task task) {
      if (task.isSuccessful()) {
         ConfigCiudad newCity = (ConfigCiudad)task.getResult();
         if (newCity == null || newCity.getCityId() <= 0) {
            this.geoIntent = false;
         } else {
            MapsActivity activity = this;
            this.runOnUiThread(() -> {
               activity.switchCity(newCity, currentPos);
            });
         }
      } else {
         this.geoIntent = false;
      }

   }

   /**
    * Unless bounds checking is disabled, a target outside cityBounds sends the camera back to
    * mapCenter.
    */
   public final void onCameraMoved(CameraPosition position) {
      // Keeps the camera inside the city bounds
      if (!MapPreferences.Companion.isBoundsCheckDisabled() && !this.cityBounds.contains(position.target)) {
         moveCameraTo(MapsActivity.MapAction.OTHER, mapCenter, this.iconBaseSize, null);
      }
   }

   /**
    * Report mode opens only when the app version is supported and at least one report type is
    * loaded. With an empty or null list it only fetches the types, and the user has to trigger it
    * again. The busy2 check keeps a second call from restarting the animations while the mode is
    * already active.
    */
   public final void enterReportMode() {
      if (!AppUtils.Companion.isAppVersionSupported()) {
         RateAppSheet.Companion.newInstance().show(getSupportFragmentManager(), "update_app_request");
      } else {
         if (this.reportTypes != null && this.reportTypes.size() >= 1) {
            if (this.busy2) {
               return;
            }

            this.busy2 = true;
            this.updateLocationButton();
            this.dimOverlay.setVisibility(View.VISIBLE);

            this.bottomSheet.setPeekHeight(AppUtils2.dpToPx(450.0F, this), true);
            this.loadingOverlay.setEnabled(true);
            // State 3 is BottomSheetBehavior.STATE_EXPANDED.
            this.bottomSheet.setState(3);
            this.filterPanel.animate().translationY((float)(this.filterPanel.getHeight() * -1));
            if (!this.isHeaderAnimating) {
               this.isHeaderAnimating = true;
               this.headerPanel.setVisibility(View.VISIBLE);
               this.headerPanel.setTranslationY((float)(this.headerPanel.getHeight() * -1));
               // isHeaderAnimating blocks a second slide while one is running. The header starts
               // one full height above its place and settles at 0 over 500 ms. The flag is cleared
               // only in onAnimationEnd.
               this.headerPanel.animate().translationY(0.0F).setDuration(500L).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                  @Override
                  public void onAnimationCancel(Animator animator) {
                  }

                  @Override
                  public void onAnimationEnd(Animator animator) {
                     MapsActivity.setHeaderAnimating(MapsActivity.this, false);
                  }

                  @Override
                  public void onAnimationRepeat(Animator animator) {
                  }

                  @Override
                  public void onAnimationStart(Animator animator) {
                  }
               });
            }

            // Zooms to 19 around the current target, so the reported spot is picked at street
            // level.
            this.moveCameraTo(MapsActivity.MapAction.SEND_USER_REPORT, this.googleMap.getCameraPosition().target, 19.0F, null);
            this.useMyLocation(16, this.bottomSheet2);
            this.clearBikeStationMarkers();
            this.clearStopMarkers();
            this.adsLoaded = false;
            // The bottom padding keeps the camera target above the expanded sheet. The map
            // subtracts 40 dp and the frame 30 dp, so they differ by 10 dp.
            this.googleMap.setPadding(0, this.headerPanel.getHeight(), 0, this.bottomSheet2.getHeight() - AppUtils2.dpToPx(40.0F, this));
            bottomPadFrame.setPadding(0, this.headerPanel.getHeight(), 0, this.bottomSheet2.getHeight() - AppUtils2.dpToPx(30.0F, this));
            this.bottomNav.clearAnimation();
            this.bottomNav.animate().translationY((float)this.bottomNav.getHeight()).setDuration(500L);
            this.rootLayout.setVisibility(View.GONE);
         } else {
            this.fetchAlertTypes();
         }
      }
   }
    public final ArrayList<Ad> highlightedAds = new ArrayList<>();
    public boolean pendingRefresh = false;

    /**
     * Nothing is drawn until both the city config and the map exist.
     */
    public final void updateAdsMarkers(float currentZoom) {
        if (cityConfig == null || googleMap == null) {
            return;
        }

        // The first call only starts loading the ads and draws nothing. A later call draws the
        // markers once adMarkers is set.
        if (adMarkers == null) {
            loadAds();
            return;
        }
        boolean near = false;
        // Location.distanceBetween gives metres, so this remote config value is compared as a
        // distance in metres.
        long closerDistance = FirebaseRemoteConfig.getInstance().getLong("ad_marker_closer_distance");
        System.out.println("closerDistance = " + closerDistance);
        for (Ad ad : adMarkers) {
            for (AdMarker adMarker : ad.getMarkers()) {
                if (UalabeeUser.getInstance().getLocation() != null) {
                    float[] results = new float[1];
                    Location.distanceBetween(adMarker.getPosition().latitude, adMarker.getPosition().longitude, UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude(), results);
                    if (results[0] < closerDistance) {
                        if (adMarker.isHighlighted()) {
                            highlightedAds.add(ad);
                            // The event flag is raised only the first time, or once the user is at
                            // least 350 from the last recorded closerLocation. Staying near the
                            // same ads therefore does not log user_closer_to_ad_marker again on
                            // every refresh.
                            if (closerLocation == null || AppUtils2.distanceBetween(closerLocation, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) >= 350) {
                                closerLocation = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
                                near = true;
                            }
                        }
                    }
                }

                // This runs for every marker of the ad, even without a user location, so an ad
                // stays highlighted if it was added to highlightedAds on any earlier call.
                ad.setHighlighted(highlightedAds.contains(ad));
            }
        }
        for (Ad ad : adMarkers) {

            if (highlightedAds.contains(ad)) {
                for (AdMarker adMarker : ad.getMarkers()) {


                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri()))
                            .build();


                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, MapsActivity.this);

                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(@Nullable Bitmap bitmap) {
                            // Only a final result that carries a bitmap is used. Intermediate
                            // results are ignored.
                            if (dataSource.isFinished() && bitmap != null) {
                                Log.d("MapsActivity", "updateAdsStatus / ad.getMarker_icon_uri (adsCercanos.contains(ad)): " + imageRequest.getSourceUri());
                                Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                                // The subscriber runs on the pipeline's thread because of
                                // CallerThreadExecutor, so the marker and map calls are posted to
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The ad icon is drawn over a 36 by 40 hexagon
                                            // background with a white border.
                                            Bitmap cloneBitmap = AppUtils2.drawableToBitmap(MapsActivity.this, R.drawable.hexagon_background, 36, 40);
                                            Bitmap adIcon = copy;
                                            int adIconBorderColor = R.color.white;

                                            Bitmap marketIcon = AppUtils2.mergeMarkerIcon(cloneBitmap, adIcon, MapsActivity.this, adIconBorderColor);
                                            adMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(marketIcon));

                                            // The marker is shown, and the impression is
                                            // considered, only on the change from invisible to
                                            // visible. Markers flagged hidden stay invisible.
                                            if (!adMarker.getMarker().isVisible() && !adMarker.isHidden()) {
                                                adMarker.getMarker().setVisible(true);

                                                // getMapShapes holds the ids of markers already
                                                // counted. An impression is logged once per marker
                                                // id, and only while the marker lies inside the
                                                // visible map region.
                                                if (!MapsActivity.getMapShapes(MapsActivity.this).contains(adMarker.getId())) {
                                                    if (MapsActivity.getMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                                                        MapsActivity.getMapShapes(MapsActivity.this).add(adMarker.getId());
                                                        Bundle params = new Bundle();
                                                        params.putInt("ad_id", ad.getAd_id());
                                                        params.putInt("marker_id", adMarker.getId());
                                                        params.putDouble("marker_lat", adMarker.getMarker().getPosition().latitude);
                                                        params.putDouble("marker_lng", adMarker.getMarker().getPosition().longitude);
                                                        params.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                                                        params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                                        params.putString("os", "android");

                                                        if (UalabeeUser.getInstance().getLocation() != null) {
                                                            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                                            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                                        }
                                                        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                                        params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                                        params.putString("from", getClass().getName());

                                                        AppUtils2.logEvent(MapsActivity.this, "ad_marker_impression", params);

                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                                dataSource.close();
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            // On failure the source is closed and the marker keeps its current
                            // icon.
                            if (dataSource != null) {
                                dataSource.close();
                            }
                        }
                    }, CallerThreadExecutor.getInstance());


                }
            } else {
                for (AdMarker adMarker : ad.getMarkers()) {
                    if (ad.getMarker_icon_uri() != null && adMarker.getMarker() != null) {
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri()))
                                .build();


                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
                        // Non-highlighted markers are handled by AdIconSubscriber, which receives
                        // the current zoom. Ads without an icon uri or without a map marker are
                        // skipped.
                        dataSource.subscribe(new AdIconSubscriber(this, dataSource, imageRequest, adMarker, currentZoom, ad), CallerThreadExecutor.getInstance());
                    }
                }
            }

        }
        // Near highlighted ads go first in shuffled order, then the rest of adMarkers in shuffled
        // order. contains() skips any ad already added, so each ad appears once and the ones near
        // the user lead the list given to showAds and the other screens.
        ads = new ArrayList<>();
        Collections.shuffle(highlightedAds);
        for (Ad ad : highlightedAds) {
            if (!ads.contains(ad)) {
                ads.add(ad);
            }
        }
        // This shuffles the adMarkers field itself, so the next call walks the ads in this new
        // order.
        Collections.shuffle(adMarkers);

        for (Ad ad : adMarkers) {
            if (!ads.contains(ad)) {
                ads.add(ad);
            }
        }

        if (ads.isEmpty()) {
            loadAds(adMarkers, routesJson);
        } else {
            loadAds(ads, routesJson);
        }


        // The near event is logged at most once per call, however many ads are close.
        if (near) {
            Bundle params = new Bundle();
            params.putString("user_id", UalabeeUser.getInstance().getUserId());
            params.putString("os", "android");

            if (UalabeeUser.getInstance().getLocation() != null) {
                params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            params.putString("user_gender", UalabeeUser.getInstance().getGender());
            params.putString("city_id", String.valueOf(cityConfig.getCityId()));

            AppUtils2.logEvent(this, "user_closer_to_ad_marker", params);
        }
    }

    /**
     * Either the GPS or the network provider is enough. When both are off, a snackbar offers to
     * open the location settings and false is returned.
     */
    public final boolean checkLocationEnabled() {


        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final Snackbar snackbar = AppUtils2.makeSnackbar(rootView, R.string.binding_error_message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.btn_activate, this::openLocationSettings);
            snackbar.show();
            return false;
        } else {

            return true;
        }
    }

    public final void onStateChanged2(int newState) {
        if (dimOverlay.getVisibility() == View.VISIBLE) {
            // The dim overlay is only faded and scaled while it is visible.
            dimOverlay.setAlpha(0.6f);
            dimOverlay.animate().scaleX(1.5f).start();
            dimOverlay.animate().scaleY(1.5f).start();
        }

        if (newState == 1) {

            AnalyticsHelper.Companion.setSheetDragged(true);
            if (AnalyticsHelper.Companion.isSheetDragged() && hasLocationPermission) {
                updateLocationButton();
            }
        }
    }

    /**
     * Returns true only when cityConfig is missing and the error toast was shown. Returns false
     * once the lines screen has been started.
     */
    public final boolean openLinesScreen(String place) {
        Bundle params = new Bundle();
        // The lines button is marked as learned before the config check, so it counts as learned
        // even when the screen fails to open.
        prefs.edit().putBoolean("pref-key-lines-button-learned", true).apply();

        if (cityConfig == null) {
            Toast.makeText(this, R.string.map_data_error_message, Toast.LENGTH_LONG).show();
            return true;
        }

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));
        params.putString("from", place);

        AppUtils2.logEvent(this, "lines", params);

        Intent intent = new Intent(this, RoutesActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-alerts", alerts);
        intent.putExtra("gps-routes-map", gpsRoutes);
        intent.putExtra("ads-array", ads);
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);
        intent.putExtra("extra-user-reports", userReports);
        // Request code 14 identifies this screen's result in onActivityResult.
        startActivityForResult(intent, 14);
        return false;
    }


    /**
     * setDestination and setAddress are synchronized on the activity, so one cannot run while the
     * other is redrawing the ad markers. Station markers are cleared even when the method then
     * returns early.
     */
    public final synchronized void setDestination(@NonNull LatLng destinationLatLong) {
        clearBikeStationMarkers();
        if (cityConfig == null || googleMap == null) {
            return;
        }

        updateAdsMarkers(googleMap.getCameraPosition().zoom);
        restoreDefaultView();

        // getCityBounds receives cityBounds along with the city config. A destination outside the
        // result is rejected with a message.
        if (!AppUtils.Companion.getCityBounds(cityConfig, cityBounds).contains(destinationLatLong)) {
            showSnackbar("El destino debe estar dentro de " + cityConfig.getCityName() + "!", 0);
        } else if (destinationTask.isComplete() && cityConfig.getCityId() != 8) {
            if (destinationTask.isComplete()) {
                // A fresh token source is made for each new search, so cancelling it affects only
                // this search.
                cancellationSource2 = new CancellationTokenSource();
            }

            destinationTask = startRouteSearch(cityConfig, destinationLatLong, LocationRole.DESTINATION, cancellationSource2.getToken());
        }

        // The label is cleared on every path past the null check, including when the destination
        // is rejected for lying outside the city.
        destinationLabel.setText("");

    }

    public final void loadBadgeCounts() {
        final TaskCompletionSource<long[]> tcs = new TaskCompletionSource<>();
        // The counts are read on a separate thread, and the UI update is posted back through
        // runOnUiThread.
        new Thread(() -> loadCacheCounts(tcs)).start();

        tcs.getTask().addOnCompleteListener(new OnCompleteListener<long[]>() {

            private void updateCounts(long[] counts) {
                MapsActivity.getEtaText(MapsActivity.this).setVisibility(View.GONE);

                MapsActivity.getMarkerIcon2(MapsActivity.this).setVisibility(View.GONE);

                // Both views are hidden first so old counts do not stay on screen. The icon comes
                // back if either count is positive or a refresh time is recorded. Only counts[0]
                // is shown as a "+n" number.
                if (counts[0] > 0 || counts[1] > 0 || MapsActivity.getLastRefreshTime(MapsActivity.this) > 0) {

                    MapsActivity.getMarkerIcon2(MapsActivity.this).setVisibility(View.VISIBLE);

                    if (counts[0] > 0) {
                        MapsActivity.getEtaText(MapsActivity.this).setText("+" + counts[0]);
                        MapsActivity.getEtaText(MapsActivity.this).setVisibility(View.VISIBLE);
                    }

                }

            }

            @Override
            public void onComplete(@NonNull Task<long[]> task) {
                long[] result = task.getResult();

                runOnUiThread(() -> updateCounts(result));
            }
        });

    }

    /**
     * The survey opens only on a successful, non-null result. The JSON array is passed on as a
     * string.
     */
    public final void openSurveyScreen(Task<JSONArray> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Intent agradecimientoDialog = new Intent(MapsActivity.this, SurveyTransportType.class);
            agradecimientoDialog.putExtra("extra-config-ciudad", cityConfig);
            agradecimientoDialog.putExtra("extra-survey-items", task.getResult().toString());
            startActivity(agradecimientoDialog);
        }
    }

    public final ArrayList gpsRoutes = new ArrayList<>();

    public final void openSearchPreview(LatLng position, boolean forceSendAsEndLocation, boolean geoDeeplink) {

        Intent intent = new Intent(this, SearchPreviewActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-geo-deeplink", geoDeeplink);
        intent.putExtra("extra-force-send-as-end-location", forceSendAsEndLocation);
        ArrayList<FavPlace> tempFavPlaces = new ArrayList<>();
        for (FavPlace favPlace : favPlaces) {
            // A favourite whose location is exactly (0, 0) is treated as unset and is not offered
            // in the preview.
            if (!favPlace.getLocation().equals(new GeoPoint(0, 0))) {
                tempFavPlaces.add(favPlace);
            }
        }
        intent.putExtra("extra-fav-places", tempFavPlaces);
        // A point within 50 of the user's current location is sent as the start (position-a),
        // unless the caller forces it to be the end. Otherwise it goes as the destination
        // (position-b). addressText follows whichever role the point gets.
        if (UalabeeUser.getInstance().getLocation() != null && position != null && AppUtils2.distanceBetween(position, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) <= 50 && !forceSendAsEndLocation) {

            intent.putExtra("extra-start-location-address", addressText);
            intent.putExtra("position-a", position);
        } else {
            intent.putExtra("extra-end-location-address", addressText);
            intent.putExtra("position-b", position);
        }
        intent.putExtra("bike-stations", bikeStations);
        if (customIcons) {
            intent.putExtra("extra-bitmap-icon-a", iconA);
            intent.putExtra("extra-bitmap-icon-b", iconB);
            intent.putExtra("extra-icon-a-width", iconAWidth);
            intent.putExtra("extra-icon-a-height", iconAHeight);
            intent.putExtra("extra-icon-b-anchor-x", iconBAnchorX);
            intent.putExtra("extra-icon-b-anchor-y", iconBAnchorY);
            intent.putExtra("extra-icon-a-anchor-x", iconAAnchorX);
            intent.putExtra("extra-icon-a-anchor-y", iconAAnchorY);
            intent.putExtra("extra-icon-b-width", iconBWidth);
            intent.putExtra("extra-icon-b-height", iconBHeight);
        }
        intent.putExtra("ads-array", ads);
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);
        startActivity(intent);
    }


    /**
     * The address is stored before the ad markers are redrawn.
     */
    public final synchronized void setAddress(String addressText) {
        if (cityConfig == null || googleMap == null) {
            return;
        }
        restoreDefaultView();
        this.addressText = addressText;
        updateAdsMarkers(googleMap.getCameraPosition().zoom);
    }


    public void checkReferralLink() {
        System.out.println("PREF_KEY_REFERRER_UID = " + prefs.getString("pref-key-referrer-uid", ""));
        System.out.println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " + prefs.getBoolean("pref-key-install-referred-by-link", false));

        // The link is checked only when no referrer uid is stored and the install is not already
        // marked as referred, so a saved referrer is never overwritten here.
        if (prefs.getString("pref-key-referrer-uid", "").isEmpty() && !prefs.getBoolean("pref-key-install-referred-by-link", false)) {


            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            // getBooleanQueryParameter is false when the parameter is absent or is
                            // "false" or "0". Both invitedby and referrerName must be present with
                            // another value before the link counts as a referral.
                            if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false) && deepLink.getBooleanQueryParameter("referrerName", false)) {
                                String referrerUid = deepLink.getQueryParameter("invitedby");
                                String referrerName = deepLink.getQueryParameter("referrerName");
                                // logEvent is optional and falls back to an empty string.
                                String logEvent = deepLink.getBooleanQueryParameter("logEvent", false) ? deepLink.getQueryParameter("logEvent") : "";

                                AppUtils2.saveReferrer(MapsActivity.this, referrerUid, referrerName, logEvent);

                            }
                        }
                    });
        }
    }

    /**
     * The cityConfig and rootView parameters shadow the fields, and the parameter config is the
     * one sent and logged. The screen is started before the event is logged.
     */
    public final void openCardWebView(CardType cardType, ConfigCiudad cityConfig, View rootView) {

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.balance_title, cardType.getName()));
        intent.putExtra("url", cardType.getUrl());
        intent.putExtra("extra-config-ciudad", cityConfig);
        startActivity(intent);
        Bundle params = new Bundle();

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        params.putInt("card_type_id", cardType.getCardTypeId());
        params.putString("card_type_name", cardType.getName());

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));

        AppUtils2.logEvent(this, "check_cards_balance", params);
    }

    public final void openWebViewWithToken(String url, Task<JSONObject> getCustomToken) {
        if (getCustomToken.isSuccessful()) {

            try {
                Intent intent = new Intent(this, WebViewActivity.class);

                // The token is appended with "&", so url must already have a query string. A
                // missing customToken key throws, and the exception is caught below without
                // opening the page.
                String galeryUrl = url + "&custom_token=" + getCustomToken.getResult().getString("customToken");

                intent.putExtra("title", getString(R.string.rewards_button));
                intent.putExtra("extra-config-ciudad", cityConfig);
                intent.putExtra("url", galeryUrl);
                intent.putExtra("open-by", 0);
                intent.putExtra("extra-hide-share-action", true);

                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {


            // On failure only the token error is logged and reported. No screen opens.
            getCustomToken.getException().printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(getCustomToken.getException());
        }
    }

    /**
     * Routines are emptied before the reload, so old entries are not shown while the new ones
     * load.
     */
    public final void reloadRoutines() {
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());
        UalabeeUser.loadRoutines(this).addOnCompleteListener(this::loadRoutinesIfNeeded);
    }

    /**
     * This logs the same check_cards_balance event as openCardWebView, but first goes through
     * checkCityConfigAndOpen.
     */
    public final void logCardBalanceCheck(CardType cardType, ConfigCiudad cityConfig, View view) {
        checkCityConfigAndOpen();

        Bundle params = new Bundle();

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        params.putInt("card_type_id", cardType.getCardTypeId());
        params.putString("card_type_name", cardType.getName());

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));

        AppUtils2.logEvent(this, "check_cards_balance", params);

    }

    /**
     * Initialisation continues only when the save succeeds. A failure is reported and stops there.
     */
    public final void onSaveComplete(Integer cityId, Task<Void> task) {
        if (task.isSuccessful()) {
            loadCityData(cityId);
        } else {
            FirebaseCrashlytics.getInstance().recordException(task.getException());

        }
    }

    /**
     * Shows the alert whose id matches newsId and clears newsId, so later entries do not match. An
     * empty list does nothing.
     */
    public void showPendingAlert() {
        for (Alert alert : alerts) {
            if (alert.getAlertId().equals(newsId)) {
                new AlertDetailsDialog(this, alert, getClass().getName(), String.valueOf(cityConfig.getCityId())).show();
                // A latitude of exactly 0.0 is taken as "no location", and the camera is left
                // where it is.
                if (alert.getLocation().getLatitude() != 0.0) {
                    moveCameraTo(MapAction.ALERT, new LatLng(alert.getLocation().getLatitude(), alert.getLocation().getLongitude()), 0, null);
                }
                newsId = null;
            } else if (newsId != null) {
                // The alert is not in the loaded list: fetch it once the last one has been checked
                if (alerts.get(alerts.size() - 1).equals(alert)) {
                    fetchAlert(newsId);
                }
            }
        }
    }
    /**
     * Static, so the flag is shared by every instance of this activity.
     */
    public static boolean pinSelectionMode;
    public String currentAddress;
    public Dialog messageDialog;
    public JSONArray reportsArray;
    public TextView infoText;
    public ExtendedFloatingActionButton trackingFab;
    public ExtendedFloatingActionButton sendReportFab;
    public String originAddress;
    public float currentZoom;
    public String destinationAddress;
    public float previousZoom;
    public RecyclerView affectedRoutesList;
    public TextView affectedRoutesHint;
    public LinearLayoutCompat userInfoLayout;
    public final ArrayList bikeStationMarkers = new ArrayList<>();
    public boolean reportHeaderAnimating = false;
    public boolean markersVisible = false;
    public boolean showSendReportFab = false;

    // Stores the enabled missions from Firestore that are not yet in the local database
    public final void loadMissions() {
        AppUtils2.getFirestore().collection("/global/maintenance/missions").whereEqualTo("enabled", Boolean.TRUE).get()
                .addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    ArrayList missions = new ArrayList<>();
                    for (QueryDocumentSnapshot snapshot : (QuerySnapshot) task.getResult()) {
                        missions.add(new Mission(snapshot));
                    }
                    // Database access runs on its own thread, off the main thread that delivers
                    // the Firestore result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MissionDao missionDao = AppUtils2.getDatabase(MapsActivity.this).missionDao();
                            List storedMissions = missionDao.getAll();
                            for (Mission mission : (ArrayList<Mission>) missions) {
                                // Relies on Mission equality for contains; if getAll returns null
                                // nothing is inserted.
                                if (storedMissions != null && !storedMissions.contains(mission)) {
                                    missionDao.insert(mission);
                                }
                            }
                        }
                    }).start();
                }
            }
        });
    }

    public final void clearBikeStationMarkers() {
        // Removing through the iterator empties the list while looping, with no
        // ConcurrentModificationException.
        Iterator iterator = bikeStationMarkers.iterator();
        while (iterator.hasNext()) {
            ((Marker) iterator.next()).remove();
            iterator.remove();
        }
    }

    public final boolean onMapOverlayTouch(View view, MotionEvent event) {
        // Consumes the touch only while picking a pin; otherwise the map receives it.
        if (pinSelectionMode) {
            exitPinSelection();
            return true;
        }
        return false;
    }

    public final void onAddressDialogConfirm(LatLng lng, Dialog dialog, View view) {
        setDestination(lng);
        dialog.dismiss();
    }

    // Redraws the bike station markers near the camera center when zoomed in far enough
    public final void refreshMarkersBikeStations(float zoom, LatLng center) {
        // Markers are cleared before the zoom check, so at zoom 15 or less, or with no stations,
        // none remain on the map.
        Iterator iterator = bikeStationMarkers.iterator();
        while (iterator.hasNext()) {
            ((Marker) iterator.next()).remove();
            iterator.remove();
        }
        if (zoom > 15.0F && bikeStations.size() != 0) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(getBikeTransportType(this).getIcon())).build();
            DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                public final void addStationMarkers(LatLng lng, float markerZoom, Bitmap bitmap) {
                    try {
                        MapsActivity activity = MapsActivity.this;
                        Bitmap circleBitmap = AppUtils2.createCircleBitmap(activity,
                                Color.parseColor(MapsActivity.getBikeTransportType(activity).getColor()), 16, 16, 3);
                        int iconSize = AppUtils2.dpToPx(25.0F, MapsActivity.this);
                        for (CityBikesStation station : (ArrayList<CityBikesStation>) MapsActivity.getBikeStations(MapsActivity.this)) {
                            // Only stations within distance 800 of the center, as computed by
                            // distanceBetween, get a marker.
                            if (AppUtils2.distanceBetween(lng, new LatLng(station.getLat(), station.getLng())) <= 800) {
                                Marker marker = MapsActivity.getMap(MapsActivity.this)
                                        .addMarker(new MarkerOptions()
                                        .position(new LatLng(station.getLat(), station.getLng()))
                                        .icon(BitmapDescriptorFactory.fromBitmap(AppUtils2.resizeBitmap(circleBitmap, iconSize, iconSize)))
                                        .zIndex(5.0F)
                                        .visible(false));
                                MapsActivity.getBikeStationMarkers(MapsActivity.this).add(marker);
                                // From zoom 19 up the icon size becomes 35 dp instead of 25 dp.
                                if (markerZoom >= 19.0F) {
                                    iconSize = AppUtils2.dpToPx(35.0F, MapsActivity.this);
                                }
                                marker.setIcon(AppUtils2.createCountMarkerIcon(MapsActivity.this, bitmap,
                                        station.getBikesAvailable(), iconSize));
                                marker.setTag(station);
                                marker.setVisible(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onFailureImpl(DataSource source) {
                    if (source != null) {
                        source.close();
                    }
                }

                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    // Acts only on the final result; map markers must be added on the main thread,
                    // so the work is posted there.
                    if (dataSource.isFinished() && bitmap != null) {
                        Log.d("MapsActivity", "refreshMarkersBikeStations / onNewResultImpl, URL: " + request.getSourceUri());
                        // Uses the zoom and center passed to this call, not the camera's position
                        // when the icon arrives.
                        Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                        MapsActivity.this.runOnUiThread(() -> addStationMarkers(center, zoom, copy));
                        // Closing releases the decoded image held by the data source.
                        dataSource.close();
                    }
                }
            }, CallerThreadExecutor.getInstance());
        }
    }

    public final Task initializeUser() {
        // The returned task always succeeds with an empty string, even when anonymous sign-in
        // fails, so callers cannot tell the outcomes apart.
        TaskCompletionSource completionSource = new TaskCompletionSource<>();
        UalabeeUser.getInstance().initialize(this, Boolean.FALSE, false)
                .addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    UalabeeUser.getInstance().setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    AdvertisingIdReporter.report(MapsActivity.this.getApplicationContext());
                    if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                        MapsActivity.getProfileImage(MapsActivity.this)
                                .setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
                        MapsActivity.getLogoImage(MapsActivity.this)
                                .setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
                        // Look up the level that matches the user's level id
                        Iterator iterator = AppUtils2.levels.iterator();
                        Level level;
                        // Ends with level null when no entry's id equals the user's level id.
                        do {
                            if (!iterator.hasNext()) {
                                level = null;
                                break;
                            }
                            level = (Level) iterator.next();
                        } while (!level.getId().equals(UalabeeUser.getInstance().getLevel()));
                        // Fallback order: matched level name, then the raw level id, then
                        // "level_1" when no levels are loaded, else the first level's name.
                        if (level != null) {
                            MapsActivity.getLevelText(MapsActivity.this).setText(level.getName());
                        } else if (UalabeeUser.getInstance().getLevel() != null) {
                            MapsActivity.getLevelText(MapsActivity.this).setText(UalabeeUser.getInstance().getLevel());
                        } else if (AppUtils2.levels.isEmpty()) {
                            MapsActivity.getLevelText(MapsActivity.this).setText("level_1");
                        } else {
                            MapsActivity.getLevelText(MapsActivity.this).setText(((Level) AppUtils2.levels.get(0)).getName());
                        }
                        MapsActivity.getScoreText(MapsActivity.this).setText(String.valueOf(UalabeeUser.getInstance().getScore()));
                        AppUtils2.syncUserProgress();
                        // Read before loadRoutines starts, so the flag value at this moment
                        // decides the banner.
                        boolean showRoutinesOnboarding = FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding");
                        UalabeeUser.loadRoutines(MapsActivity.this).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task routinesTask) {
                                if (showRoutinesOnboarding) {
                                    // The banner is shown (0) only when online and the user has no
                                    // routines, else hidden (8).
                                    MapsActivity.getRoutinesBanner(MapsActivity.this)
                                            .setVisibility(AppUtils2.isOnline(MapsActivity.this)
                                            && UalabeeUser.getInstance().getRoutines().isEmpty() ? 0 : 8);
                                }
                            }
                        });
                    }
                    // This runs right away, while the routines callback above runs later and sets
                    // the banner visibility again.
                    if (MapsActivity.getPrefs(MapsActivity.this).contains("show-routines-on-profile")
                            && MapsActivity.getPrefs(MapsActivity.this).getBoolean("show-routines-on-profile", false)) {
                        MapsActivity.getRoutinesBanner(MapsActivity.this).setVisibility(8);
                    }
                    completionSource.trySetResult("");
                } else {
                    AppUtils2.signInAnonymously(MapsActivity.this).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task signInTask) {
                            // On failure the error is logged and the task still completes below.
                            if (!signInTask.isSuccessful()) {
                                Log.e("MapsActivity", signInTask.getException().toString(), signInTask.getException());
                                FirebaseCrashlytics.getInstance()
                                        .log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getCurrentRoute());
                                FirebaseCrashlytics.getInstance().recordException(signInTask.getException());
                            } else {
                                UalabeeUser.getInstance().updateIdToken();
                                UalabeeUser.getInstance()
                                        .setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                                System.out.println("task.toString() = " + signInTask);
                            }
                            completionSource.trySetResult("");
                        }
                    });
                }
            }
        });
        return completionSource.getTask();
    }

    public final void clearStopMarkers() {
        for (Marker marker : (ArrayList<Marker>) stopMarkers) {
            marker.remove();
        }
        stopMarkers.clear();
    }

    public final void onReportCloseClick(View view) {
        // Peek height 0 with state 4 (collapsed) hides the sheet fully before the panel is reset.
        bottomSheet.setPeekHeight(0, true);
        bottomSheet.setState(4);
        closeReportPanel();
    }

    // Retries up to four times while the user has no Firebase id token
    public void loadCityData(Integer attempt) {
        // Once attempt reaches 4 without a token the activity finishes.
        if (UalabeeUser.getInstance().getFirebaseIdToken() == null) {
            if (attempt.intValue() < 4) {
                UalabeeUser.getInstance().ensureValidToken(this)
                        .addOnCompleteListener(task -> onSaveComplete(attempt, (Task) task));
            } else {
                finish();
            }
        } else {
            // Offline, the favourites adapter is dropped and offline mode is shown instead of
            // loading routes.
            if (!AppUtils2.isOnline(this)) {
                favPlacesAdapter = null;
                showOfflineMode();
                return;
            }
            // Below API 24, or with no city config, no route data is fetched.
            if (Build.VERSION.SDK_INT >= 24) {
                ConfigCiudad config = cityConfig;
                if (config != null) {
                    AppUtils.Companion.fetchRoutes(config).addOnCompleteListener(new OnCompleteListener() {
                        public final void onRoutesLoaded(Task task) {
                            if (task.isSuccessful()) {
                                AppUtils2.loadRoutes(UalabeeApplication.getAppContext(), true,
                                        MapsActivity.getCityConfig(MapsActivity.this),
                                        MapsActivity.getCityRoutes(MapsActivity.this));
                                MapsActivity.setCityDataLoaded(MapsActivity.this, true);
                            }
                        }

                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                ArrayList result = (ArrayList) task.getResult();
                                if (task.getException() == null && result != null) {
                                    MapsActivity.setCityRoutes(MapsActivity.this, result);
                                    // Routes are first loaded with false; once that completes,
                                    // onRoutesLoaded loads them with true and marks the city data
                                    // as loaded.
                                    if (!MapsActivity.isCityDataLoaded(MapsActivity.this)) {
                                        Tasks.whenAllComplete(AppUtils2.loadRoutes(UalabeeApplication.getAppContext(), false,
                                                MapsActivity.getCityConfig(MapsActivity.this),
                                                MapsActivity.getCityRoutes(MapsActivity.this)))
                                                .addOnCompleteListener(allTask -> onRoutesLoaded(allTask));
                                    }
                                    // onCityDataReady runs without waiting for the route loading
                                    // above.
                                    MapsActivity activity = MapsActivity.this;
                                    activity.favPlacesAdapter = null;
                                    MapsActivity.invokeLoadFavorites(activity);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public final synchronized void centerOnDestination(LatLng destination) {
        if (cityConfig != null && googleMap != null) {
            LatLngBounds bounds = cityBounds;
            try {
                LatLng southwest = new LatLng(cityConfig.getMapConf().getMapSouthwestLat(), cityConfig.getMapConf().getMapSouthwestLng());
                LatLng northeast = new LatLng(cityConfig.getMapConf().getMapNortheastLat(), cityConfig.getMapConf().getMapNortheastLng());
                bounds = new LatLngBounds(southwest, northeast);
            } catch (Exception e) {
                // Retry with the corners swapped
                try {
                    LatLng southwest = new LatLng(cityConfig.getMapConf().getMapSouthwestLat(), cityConfig.getMapConf().getMapSouthwestLng());
                    LatLng northeast = new LatLng(cityConfig.getMapConf().getMapNortheastLat(), cityConfig.getMapConf().getMapNortheastLng());
                    bounds = new LatLngBounds(northeast, southwest);
                    e.printStackTrace();
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
            if (bounds.contains(destination)) {
                moveCameraTo(MapAction.CENTER_ON_ADDRESS, destination, 0.0F, null);
                ConfigCiudad config = cityConfig;
                // City id 8 is centered on but gets no address lookup.
                if (config != null && config.getCityId() != 8) {
                    // A new token source is made only once the previous lookup has completed;
                    // while one is still running, the new lookup shares its token.
                    if (pendingTask.isComplete()) {
                        cancellationSource = new CancellationTokenSource();
                    }
                    pendingTask = startRouteSearch(cityConfig, destination, LocationRole.REPORT, cancellationSource.getToken());
                }
            } else {
                showSnackbar("El destino debe estar dentro de " + cityConfig.getCityName() + "!", 0);
            }
            // The adapter is detached while the text changes so setText does not run the
            // autocomplete filter and open suggestions.
            searchInput.setAdapter(null);
            searchInput.setText("");
            searchInput.setAdapter(searchAdapter);
        }
    }

    // Leaves report mode and resets the report form
    public final void closeReportPanel() {
        // The guard makes a second call a no-op while report mode is off.
        if (!busy2) {
            return;
        }
        busy2 = false;
        dimOverlay.setVisibility(8);
        filterPanel.animate().translationY(0.0F).setDuration(500L).setInterpolator(new AnticipateOvershootInterpolator());
        // The flag keeps a second hide animation from starting while one is running; only
        // onAnimationEnd clears it.
        if (!reportHeaderAnimating) {
            reportHeaderAnimating = true;
            headerPanel.animate().translationY(headerPanel.getHeight() * -1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    MapsActivity.getReportHeader(MapsActivity.this).setVisibility(8);
                    animator.removeAllListeners();
                    MapsActivity.setReportHeaderAnimating(MapsActivity.this, false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
        }
        pinBitmap = null;
        photoImage.setImageBitmap(null);
        photoHint.setVisibility(0);
        cameraIcon.setImageResource(R.drawable.ic_add_a_photo_darkgrey_24dp);
        for (ReportType reportType : (ArrayList<ReportType>) reportTypes) {
            reportType.setSelected(false);
        }
        reportTypeList.setAdapter(new ReportTypeAdapter(reportTypes, type -> selectReportType(type), -2, true, 11.0F,
                AppUtils2.dpToPx(42.0F, this)));
        reportEditText.setText("");
        hintText.setText(getString(R.string.report_duration_label));
        selectedDuration = null;
        clearBikeStationMarkers();
        showSendReportFab = false;
        // Bottom padding treats bottomPaddingDp as dp and adds 10%: 56 gives 61.6 dp, converted to
        // pixels.
        googleMap.setPadding(0, filterPanel.getHeight() - AppUtils2.dpToPx(40.0F, this), 0,
                (int) AppUtils2.dpToPxFloat((float) (bottomPaddingDp * 1.1), this));
        // The overlay adds 8 before scaling: 56 gives (56 + 8) * 1.1 = 70.4 dp.
        mapOverlay.setPadding(0, filterPanel.getHeight() - AppUtils2.dpToPx(40.0F, this), 0,
                (int) AppUtils2.dpToPxFloat((float) ((bottomPaddingDp + 8) * 1.1), this));
        bottomNav.clearAnimation();
        bottomNav.animate().translationY(0.0F).setDuration(500L);
        rootLayout.setVisibility(0);
    }

    public final void onReportCancelClick(View view) {
        bottomSheet.setPeekHeight(0, true);
        bottomSheet.setState(4);
        closeReportPanel();
    }

    public final void onReportSent(JSONObject report, Task task) {
        if (task.isSuccessful()) {
            JSONObject result = (JSONObject) task.getResult();
            System.out.println("jsonObject = " + result);
            // The sending dialog is dismissed on both success and failure.
            Dialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (result != null) {
                try {
                    // "429": too many reports sent
                    if (result.getString("result").equals("429")) {
                        Dialog rateLimitDialog = createInfoDialog(this);
                        loadingOverlay.setEnabled(true);
                        rateLimitDialog.show();
                    } else {
                        // The panel is closed before sharing and moving the camera; if a key read
                        // below fails, the exception is printed and the panel stays closed.
                        bottomSheet.setPeekHeight(0, true);
                        bottomSheet.setState(4);
                        // The chosen type's title is read before closing the panel clears the choice.
                        String reportTypeTitle = ((ReportTypeAdapter) reportTypeList.getAdapter()).getSelectedType().getName();
                        closeReportPanel();
                        // The display name is URL-encoded for the referrerName query parameter.
                        String displayName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        showReportToast("https://reports.example/user_reports/" + result.getString("report_id") + "?invitedby="
                                + UalabeeUser.getInstance().getUserId() + "&referrerName=" + Uri.encode(displayName)
                                + "&logEvent=share_user_report",
                                "Reporte de " + reportTypeTitle + " - " + report.getString("address"),
                                "Reportado por " + UalabeeUser.getInstance().getDisplayName() + ", "
                                + new DateFormatter().format(new Date()), report, this);
                        googleMap.setPadding(0, headerPanel.getHeight(), 0,
                                (int) AppUtils2.dpToPxFloat((float) (this.bottomPaddingDp * 1.1), this));
                        // Reads lat and lng from the report's own "report_location", not from the
                        // server result.
                        double lat = report.getJSONObject("report_location").getDouble("lat");
                        double lng = report.getJSONObject("report_location").getDouble("lng");
                        LatLng reportLocation = new LatLng(lat, lng);
                        moveCameraTo(MapAction.SHOW_USER_REPORT_AFTER_OF_SAVE, reportLocation, 0.0F, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.report_save_error, 0).show();
            }
        } else {
            Dialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            Toast.makeText(this, R.string.report_save_error, 0).show();
        }
    }

    /**
     * Unlike clearStopMarkers, this takes the markers off the map but leaves them in stopMarkers.
     */
    public void removeStopMarkers() {
        for (Marker marker : (ArrayList<Marker>) stopMarkers) {
            marker.remove();
        }
    }

    public final synchronized void showAddress(String address, LatLng lng) {
        // Same detach and reattach as in centerOnDestination, so showing an address opens no
        // suggestion list.
        searchInput.setAdapter(null);
        searchInput.setText(address);
        searchInput.setAdapter(searchAdapter);
        moveCameraTo(MapAction.CENTER_ON_ADDRESS, lng, 0.0F, null);
    }

    public final void exitPinSelection() {
        // The send FAB is shown extended only when it was pending and hidden, then shrinks after
        // 16 seconds.
        if (showSendReportFab && !sendReportFab.isShown()) {
            sendReportFab.extend();
            sendReportFab.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.getSendReportFab(MapsActivity.this).shrink();
                }
            }, 16000L);
            reportFab.setVisibility(8);
            // locationFab ends visible anyway, because it is set visible further down in this
            // method.
            locationFab.setVisibility(4);
        }
        pinSelectionMode = false;
        actionPanel.setVisibility(0);
        confirmButton.setVisibility(4);
        // Posted so the padding is computed after the layout has updated its sizes.
        mapContainer.post(() -> updateMapPadding());
        restoreMapControls();
        locationFab.setVisibility(0);
        findViewById(R.id.bottom_nav).setVisibility(0);
    }

    public final void onAffectedRoutesLoaded(int code, Object data, ArrayList routes) {
        if (affectedRoutesList.getAdapter() != null) {
            // Copy first, since routes may be the same list as affectedRoutes, and clearing that
            // list would also empty the source.
            ArrayList routesCopy = new ArrayList<>(routes);
            affectedRoutes.clear();
            affectedRoutes.addAll(routesCopy);
            affectedRoutesList.setAdapter(null);
            affectedRoutesList.setAdapter(new AffectedRouteAdapter(affectedRoutes, true));
        }
        // The hint fades in when there is at most one affected route, even if the list has no
        // adapter.
        if (affectedRoutes.size() <= 1) {
            affectedRoutesHint.animate().setDuration(200L).alpha(1.0F).start();
        }
    }

    public final void onLocationSettingsFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            // Request code 27 identifies this resolution in the result callback; send failures and
            // non-resolvable errors are ignored.
            try {
                ((ResolvableApiException) e).startResolutionForResult(this, 27);
            } catch (IntentSender.SendIntentException e1) {}
        }
    }

    public final void stopTracking() {
        trackingFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_tracking_off));
        // Turns off the analytics helper along with resetting the tracking icon.
        AnalyticsHelper.Companion.setEnabled(false);
    }
    public boolean isDebugMode;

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
                                    MapsActivity.this.getResources().getColor(R.color.alert_red), 6, 6, 2);
                            alpha = 0.5F;
                        } else {
                            icon = AppUtils2.createCircleBitmap(MapsActivity.this,
                                    MapsActivity.this.getResources().getColor(R.color.report_solved), 6, 6, 2);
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
        cityPrefs = prefs;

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
            collapseBottomSheet();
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
                closeReportPanel();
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
                locationSettingsResponseTask.addOnFailureListener(this, e -> onLocationSettingsFailure(e));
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
        dialog.setListener((id, name, tag) -> onAffectedRoutesLoaded(id, name, tag));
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
                        centerCameraOn(MapsActivity.this, position);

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
                        bundle.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                        AppUtils2.logEvent(MapsActivity.this, "use_my_location",bundle);

                    } else {
                        AppUtils2.makeSnackbar(view, R.string.resource_not_available, Snackbar.LENGTH_LONG)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        useMyLocation(id, view);
                                    }
                                });
                    }
                } else {
                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getDebugInfo());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                    AppUtils2.makeTextSnackbar(view, "No hay ubicación disponible. Reintente nuevamente...", Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    useMyLocation(id, view);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        appPrefs.getBoolean("core.uma.shared.preferences.initialized", false);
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
                            clearBikeStationMarkers();
                            applyCityConfig(cityConfig,false);
                            userReports.clear();
                            requestLastLocation2();
                            loadUserReports();
                            bottomScrollView.scrollTo(0, 0);
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            loadCityData(0);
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
                    checkRoutineMatch(locationName, locationPosition, place);
                }
                // fall through
            case 26:
                if (data != null && data.getBooleanExtra("stop_fav_changed_complete", false)) {
                    loadCityData(0);
                    if (placesAdapter != null && favoritesAdapter != null) {
                        placesAdapter.notifyDataSetChanged();
                        favoritesAdapter.notifyDataSetChanged();
                    }
                } else if (data != null && data.getBooleanExtra("stop_fav_changed", false)) {
                    // The list refresh is deferred by three seconds rather than run immediately
                    // like the complete case above.
                    new Handler().postDelayed(new Runnable() {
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
                    FavPlace homePlace = new FavPlace("", "", new com.google.firebase.firestore.GeoPoint(0, 0), cityConfig.getCityId(), "home", null);
                    favPlaces.add(homePlace);
                    FavPlace workPlace = new FavPlace("", "", new com.google.firebase.firestore.GeoPoint(0, 0), cityConfig.getCityId(), "work", null);
                    favPlaces.add(workPlace);
                    // The copy is taken before the placeholder is added, so favoritesAdapter
                    // receives only the blank home and work entries, while placesAdapter's list
                    // may also hold the placeholder.
                    ArrayList favPlacesCopy =  (ArrayList<FavPlace>) favPlaces.clone();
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
                    favoritesAdapter.setFavPlaces(favPlacesCopy);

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
                loadCityData(0);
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
                        updateProfileHeader();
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
    public PermissionRequester dataHolder;

    /**
     * Configures map padding, experiment groups, marker and camera listeners, UI settings and
     * permissions once the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;
        // Top padding follows the filter panel height and bottom padding is 1.1 times
        // bottomPaddingDp. With 56 dp that is 61.6 dp, converted to pixels and truncated to int.
        googleMap.setPadding(0, filterPanel.getHeight(), 0, (int) AppUtils2.dpToPx((float) (1.1 * bottomPaddingDp), MapsActivity.this));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) rootLayout.getLayoutParams();
        // The root margin uses 1.13 times bottomPaddingDp. With 56 dp that is about 63.3 dp,
        // slightly more than the map padding.
        params.setMargins(0, 0, 0, (int) (AppUtils2.dpToPx((float) (1.13 * bottomPaddingDp), MapsActivity.this)));
        rootLayout.setLayoutParams(params);
        // The frame adds 8 dp before scaling. With 56 dp that gives (56 + 8) * 1.1 = 70.4 dp.
        bottomPadFrame.setPadding(0, filterPanel.getHeight(), 0, (int) (AppUtils2.dpToPx((float) (1.1 * (bottomPaddingDp + 8)), MapsActivity.this)));

        if (googleMap == null) {
            return;
        }

        // Both variants are recorded as user properties before branching, so each user's group is
        // logged whichever path runs.
        String showCaseVariant = FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase");
        UalabeeUser.getInstance().setUserProperty(MapsActivity.this, "ex_onboarding_showcase_group", showCaseVariant);

        String aiAssistantVariant = FirebaseRemoteConfig.getInstance().getString("ex_hints_group");
        UalabeeUser.getInstance().setUserProperty(MapsActivity.this, "ex_hints_group", aiAssistantVariant);

        // Only the exact value "A" takes this path; any other value uses setupFloatingButton.
        if (showCaseVariant.equals("A")) {
            showAiAssistantHint();
            showReportTooltip();

            fab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_routes, null));
            fab.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(MapsActivity.this, R.color.material_dynamic_neutral20)));
        } else {

            setupFloatingButton();

            // The camera centers on the user only until pref-key-showcase-shown is set. With the
            // false default, a first run centers.
            if (!cityPrefs.getBoolean("pref-key-showcase-shown", false)) {
                centerMapWhenLoaded();
            }
        }

        applyMapStyle(googleMap, MapsActivity.this);
        refreshMap();
        loadPromoConfig();

        updateLocationButton();

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Markers are dispatched by the type of their tag. AdMarker, Alert, Stop and
                // CityBikesStation return early, so they never reach showInfoWindow at the end.
                if (marker.getTag() instanceof AdMarker) {
                    AdMarker adMarker = (AdMarker) marker.getTag();

                    if (getRoutes(MapsActivity.this) != null) {
                        for (Ad ad: (ArrayList<Ad>) getRoutes(MapsActivity.this)) {
                        // Every entry with a matching id logs and opens the marker. Repeated ids
                        // would do both more than once.
                        if (ad.getAd_id() == adMarker.getAd_id()) {

                            Bundle eventData = new Bundle();
                            eventData.putInt("ad_marker_id", adMarker.getId());
                            eventData.putInt("ad_id", adMarker.getAd_id());
                            eventData.putString("ad_category", ad.getCategories_key());
                            eventData.putString("ad_subcategory", ad.getSubcategories_key());

                            if (UalabeeUser.getInstance().getLocation() != null) {
                                eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }

                            eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                            eventData.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                            eventData.putString("user_id", UalabeeUser.getInstance().getUserId());

                            AppUtils2.logFirebaseEvent(MapsActivity.this, "custom_ad_marker_clicked", eventData);

                            callShowAdDialog(MapsActivity.this, adMarker);
                        }
                        }
                    }

                    // true is returned even when no ad matches or the ad list is null. Nothing
                    // then opens, and the map's default click handling stays suppressed.
                    return true;
                }

                if (marker.getTag() instanceof Alert) {
                    Alert alert = (Alert) marker.getTag();

                    Bundle eventData = new Bundle();
                    eventData.putString("alert_id", alert.getAlertId());

                    if (UalabeeUser.getInstance().getLocation() != null) {
                        eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }

                    eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                    eventData.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                    eventData.putString("user_id", UalabeeUser.getInstance().getUserId());

                    AppUtils2.logFirebaseEvent(MapsActivity.this, "alert_marker_clicked", eventData);

                    AlertDetailsDialog alertDetailsDialog = new AlertDetailsDialog(MapsActivity.this, alert, getClass().getName(), String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                    alertDetailsDialog.show();

                    return true;
                }

                if (marker.getTag() instanceof Stop) {

                    callOnMarkerSelected(MapsActivity.this, marker);

                    return true;
                }

                if (marker.getTag() instanceof UserReport) {

                    // While isBusy holds, a tap on a report is ignored, but its info window still
                    // shows below.
                    if (!isBusy(MapsActivity.this)) {
                        callShowUserReport(MapsActivity.this, (UserReport) marker.getTag(), marker);
                    }

                } else {

                    if (marker.getTag() instanceof CityBikesStation) {
                        CityBikesStation bikesStation = (CityBikesStation) marker.getTag();

                        Bundle eventData = new Bundle();
                        eventData.putString("id", bikesStation.getStationId());
                        eventData.putDouble("station_lat", bikesStation.getLat());
                        eventData.putDouble("station_lng", bikesStation.getLng());
                        eventData.putString("name", bikesStation.getName());
                        eventData.putString("address", bikesStation.getAddress());
                        eventData.putInt("bikes_available", bikesStation.getBikesAvailable());
                        eventData.putInt("docks_available", bikesStation.getDocksAvailable());
                        eventData.putLong("last_reported", bikesStation.getLastReported());

                        if (UalabeeUser.getInstance().getLocation() != null) {
                            eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }

                        eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                        eventData.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                        eventData.putString("user_id", UalabeeUser.getInstance().getUserId());

                        AppUtils2.logFirebaseEvent(MapsActivity.this, "custom_bike_station_clicked", eventData);

                        showBikeStationDetails(bikesStation, getCityConfig(MapsActivity.this), MapsActivity.this);
                        return true;
                    }

                    // A GpsArrival tag gets no extra handling; only the info window opens.
                    if (marker.getTag() instanceof GpsArrival) {

                    } else if (marker.getTag() instanceof BocaExpendio) {

                        BocaExpendio bocaExpendio = (BocaExpendio) marker.getTag();

                        Bundle eventData = new Bundle();
                        eventData.putString("user_id", UalabeeUser.getInstance().getUserId());
                        eventData.putString("os", "android");

                        if (UalabeeUser.getInstance().getLocation() != null) {
                            eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }

                        eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                        eventData.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                        eventData.putString("address", bocaExpendio.getAddress());
                        eventData.putDouble("refill_spot_lat", bocaExpendio.getLatitude());
                        eventData.putDouble("refill_spot_lng", bocaExpendio.getLongitude());

                        AppUtils2.logFirebaseEvent(MapsActivity.this, "recharge_kiosk_marker_click", eventData);

                    } else if (marker.getTag() instanceof ConnectionHeartbeat) {

                        Dialog heartbeatDialog = new Dialog(MapsActivity.this);
                        heartbeatDialog.setContentView(R.layout.dialog_version_upgrade);
                        heartbeatDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                        heartbeatDialog.getWindow().getAttributes().windowAnimations = R.style.SlideUpDialog;

                        TextView levelLabel = heartbeatDialog.findViewById(R.id.user_level);
                        TextView userScore = heartbeatDialog.findViewById(R.id.user_score);
                        TextView userSince = heartbeatDialog.findViewById(R.id.user_since);
                        LottieAnimationView chipLoading = heartbeatDialog.findViewById(R.id.chipLoading);

                        SimpleDraweeView markerImage = heartbeatDialog.findViewById(R.id.avatar);
                        Button okayAction = heartbeatDialog.findViewById(R.id.ok);

                        okayAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                heartbeatDialog.dismiss();
                            }
                        });

                        ConnectionHeartbeat heartbeat = (ConnectionHeartbeat) marker.getTag();
                        markerImage.setImageURI(heartbeat.getCustom_marker_url());

                        // The quoted 'Z' is matched as a literal, not as a zone, so the
                        // formatter is set to UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        AppUtils2.getFirestore().document("/users/" + heartbeat.getUser_id()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@androidx.annotation.NonNull Task<DocumentSnapshot> task) {

                                // The loader is hidden whatever the outcome of the read.
                                chipLoading.setVisibility(View.GONE);

                                DateFormatter dateFormatter = new DateFormatter();
                                // 30L * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, which is above
                                // the int maximum of 2,147,483,647. The L suffix keeps the
                                // arithmetic in long. Without it the product would overflow to a
                                // negative offset.
                                Date pastDate = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                String since = dateFormatter.format(pastDate);
                                long creationTime = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
                                int score = 0;

                                Level selectedLevel;
                                if (task.isSuccessful()) {

                                    DocumentSnapshot doc = task.getResult();
                                    if (doc.exists()) {

                                        // Without this field the userSince label keeps its
                                        // inflated text, and creationTime stays at the 30-day
                                        // fallback.
                                        if (doc.contains("creation_time")) {
                                            try {
                                                // A missing or malformed creation_time makes parse
                                                // throw. The catch then reports it and shows the
                                                // 30-day fallback. creationTime keeps its fallback
                                                // unless both parses succeed.
                                                Date joinDate = sdf.parse(doc.getString("creation_time"));
                                                DateFormatter dateFormatter1 = new DateFormatter();
                                                since = dateFormatter1.format(joinDate);
                                                creationTime = sdf.parse(doc.getString("creation_time")).getTime();
                                                userSince.setText(Html.fromHtml(getString(R.string.user_since, since)));

                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                DateFormatter dateFormatter1 = new DateFormatter();
                                                Date monthAgo = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                                since = dateFormatter1.format(monthAgo);
                                                userSince.setText(Html.fromHtml(getString(R.string.user_since, since)));
                                            }
                                        }

                                        if (doc.contains("score")) {
                                            // intValue keeps only the low 32 bits, so a score
                                            // beyond the int range would be shown wrapped.
                                            Integer value = doc.getLong("score").intValue();
                                            score = value;
                                            userScore.setText(Html.fromHtml(getString(R.string.user_score, value)));
                                        }

                                        Level level = null;
                                        if (doc.contains("level")) {
                                            String levelId = doc.getString("level");
                                            // The first level whose id matches wins. Every
                                            // fallback path reads index 0, so AppUtils2.levels
                                            // must hold at least one entry.
                                            for (Level curLevel : AppUtils2.levels) {
                                                if (curLevel.getId().equals(levelId)) {
                                                    level  = curLevel;
                                                    break;
                                                }
                                            }

                                            if (level != null) {
                                                levelLabel.setText(Html.fromHtml(getString(R.string.user_level, level.getName())));
                                                selectedLevel = level;
                                            } else {
                                                selectedLevel = AppUtils2.levels.get(0);
                                                levelLabel.setText(Html.fromHtml(getString(R.string.user_level, AppUtils2.levels.get(0).getName())));
                                            }
                                        } else {
                                            selectedLevel = AppUtils2.levels.get(0);
                                            levelLabel.setText(Html.fromHtml(getString(R.string.user_level, AppUtils2.levels.get(0).getName())));
                                        }
                                    } else {

                                        selectedLevel = AppUtils2.levels.get(0);
                                        levelLabel.setText(Html.fromHtml(getString(R.string.user_level, AppUtils2.levels.get(0).getName())));

                                        userScore.setText(Html.fromHtml(getString(R.string.user_score, 0)));

                                        DateFormatter dateFormatter1 = new DateFormatter();
                                        Date monthAgo = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                        since = dateFormatter1.format(monthAgo);
                                        userSince.setText(Html.fromHtml(getString(R.string.user_since, since)));
                                    }
                                } else {
                                    selectedLevel = AppUtils2.levels.get(0);
                                    levelLabel.setText(Html.fromHtml(getString(R.string.user_level, AppUtils2.levels.get(0).getName())));

                                    userScore.setText(Html.fromHtml(getString(R.string.user_score, 0)));

                                    DateFormatter dateFormatter1 = new DateFormatter();
                                    Date monthAgo = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                    since = dateFormatter1.format(monthAgo);
                                    userSince.setText(Html.fromHtml(getString(R.string.user_since, since)));
                                }

                                // The event is logged after the Firestore read, so it carries the
                                // resolved level, score and creation time. If the read failed or
                                // the document is absent, it carries the fallbacks instead.
                                Bundle eventData = new Bundle();
                                eventData.putString("user_id", UalabeeUser.getInstance().getUserId());
                                eventData.putString("os", "android");

                                if (UalabeeUser.getInstance().getLocation() != null) {
                                    eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                    eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                }

                                eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                                eventData.putString("city_id", Integer.toString(getCityConfig(MapsActivity.this).getCityId()));
                                eventData.putString("hb_user_id", heartbeat.getUser_id());
                                eventData.putString("hb_user_level", selectedLevel.getName());
                                eventData.putString("hb_user_level_id", selectedLevel.getId());
                                eventData.putInt("hb_user_score", score);
                                eventData.putLong("hb_user_creation_time", creationTime);

                                if (heartbeat.getLat() != null) {
                                    eventData.putDouble("hb_lat", heartbeat.getLat());
                                }

                                if (heartbeat.getLng() != null) {
                                    eventData.putDouble("hb_lng", heartbeat.getLng());
                                }

                                AppUtils2.logFirebaseEvent(MapsActivity.this, "heartbeat_marker_click", eventData);
                            }
                        });
                        // The dialog opens at once. chipLoading stays visible until the Firestore
                        // callback hides it, on success or failure.
                        heartbeatDialog.show();
                    }
                }

                marker.showInfoWindow();
                // Returning true consumes the click, so the map does not center on the marker. The
                // info window is opened explicitly above.
                return true;
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            LatLng lastCameraTarget;

            @Override
            public void onCameraIdle() {
                // lastCameraTarget is set on the first idle and on every skipped idle, but not
                // after a move of 10 or more. Each later move is therefore measured against the
                // target of the last skipped or first idle.
                if (lastCameraTarget != null) {
                    if (AppUtils2.distanceBetween(lastCameraTarget, getMap(MapsActivity.this).getCameraPosition().target) < 10) {
                        lastCameraTarget = getMap(MapsActivity.this).getCameraPosition().target;
                        return;
                    }
                } else {
                    lastCameraTarget = getMap(MapsActivity.this).getCameraPosition().target;
                }

                if (getEmptyView(MapsActivity.this).getVisibility() == View.VISIBLE) {
                    getEmptyView(MapsActivity.this).setAlpha(1.0f);
                    getEmptyView(MapsActivity.this).animate().scaleX(1.0f).start();
                    getEmptyView(MapsActivity.this).animate().scaleY(1.0f).start();
                }

                // All fetching happens only while the camera target is inside getMapBounds.
                // Outside it, only the work below this block runs.
                if (getCityBounds(MapsActivity.this).contains(getMap(MapsActivity.this).getCameraPosition().target)) {
                    if (!isPermissionDenied(MapsActivity.this)) {
                        // Reports are fetched only when no fetch is in flight and the camera has
                        // moved at least 40 from the last fetched point, or nothing has been
                        // fetched yet.
                        if (!AnalyticsHelper.Companion.isDisabled() && !getSearching(MapsActivity.this) && (getDestinationLatLng(MapsActivity.this) == null || AppUtils2.distanceBetween(getDestinationLatLng(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40)) {
                            // setSearching(true) blocks another reports fetch until
                            // showNearbyReports clears it. That happens whether the task succeeds
                            // or fails.
                            setSearching(MapsActivity.this, true);
                            Task<JSONArray> task = UserReportsFetcher.fetchNearbyReports(getMap(MapsActivity.this).getCameraPosition().target,getMap(MapsActivity.this).getCameraPosition().zoom, getCityConfig(MapsActivity.this));
                            task.addOnCompleteListener(task2 -> showNearbyReports(task2));
                        }

                        if (!isBusy(MapsActivity.this)) {

                            if (!AnalyticsHelper.Companion.isDisabled()) {

                                // The zoom is captured when the request starts and passed through
                                // to drawing. Results are drawn for the zoom they were fetched at,
                                // not the zoom when they arrive.
                                final float zoomLevel = getMap(MapsActivity.this).getCameraPosition().zoom;
                                // Stops are fetched only when no stops fetch is in flight and the
                                // camera is at least 40 from the target of the last successful
                                // load.
                                if (!getSheetExpanded(MapsActivity.this) && (getCameraTarget(MapsActivity.this) == null || AppUtils2.distanceBetween(getCameraTarget(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40)) {

                                    // setSheetExpanded(true) blocks another stops fetch until
                                    // onStopsLoaded resets it. The reset runs on success and on
                                    // failure.
                                    setSheetExpanded(MapsActivity.this, true);

                                    Task<Object[]> task = NearbyStopsLoader.findNearbyStops(getMap(MapsActivity.this).getCameraPosition().target, zoomLevel, getCityConfig(MapsActivity.this), getPrefs(MapsActivity.this).getBoolean(getString(R.string.last_startup), false));
                                    task.addOnCompleteListener(task2 -> onStopsLoaded(zoomLevel, task2));
                                }

                                // contains relies on TransportType.equals, so the match depends on
                                // what that method compares against this probe.
                                if (getCityConfig(MapsActivity.this).getTransportTypes().contains(new TransportType(5, "", "", "", "", false, null, ""))) {
                                    MapsActivity.this.refreshMarkersBikeStations(getMap(MapsActivity.this).getCameraPosition().zoom, getMap(MapsActivity.this).getCameraPosition().target);
                                }
                            }

                        } else {

                            // A new CancellationTokenSource is created only once the previous
                            // location task has finished. While that task is still running, the
                            // new request reuses its token, so one cancel stops both.
                            if (getPendingTask(MapsActivity.this).isComplete()) {
                                cancellationSource = new CancellationTokenSource();
                            }
                            setPendingTask(MapsActivity.this, invokeResolveAddress(MapsActivity.this, getCityConfig(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target, LocationRole.REPORT, cancellationSource.getToken()));

                            // The toolbar is made visible before it fades in. The distance text is
                            // hidden only after it has faded out.
                            getToolbarLayout(MapsActivity.this).animate().setDuration(200).alpha(1.0f).withStartAction(() -> showLoadingIndicator()).start();

                            getDistanceText(MapsActivity.this).animate().setDuration(200).alpha(0.0f).withEndAction(() -> hideLoadingIndicator()).start();

                            Task<ArrayList> task = (Task) AffectedRoutesFetcher.fetchAffectedRoutes(getMap(MapsActivity.this).getCameraPosition().target, getCityConfig(MapsActivity.this), MapsActivity.this);
                            task.addOnCompleteListener(new OnCompleteListener<ArrayList>() {
                                @Override
                                public void onComplete(@androidx.annotation.NonNull Task<ArrayList> task) {
                                    if (task.isSuccessful()) {

                                        ArrayList list = task.getResult();
                                        runOnUiThread(() -> showAffectedRoutes(list));
                                    }
                                }

                                private void showAffectedRoutes(ArrayList affectedRoutes) {
                                    getNearbyStops(MapsActivity.this).clear();
                                    if (affectedRoutes != null) {
                                        getNearbyStops(MapsActivity.this).addAll(affectedRoutes);
                                    }

                                    if (!getNearbyStops(MapsActivity.this).isEmpty()) {

                                        // Keep only the first entry of each run of the same route
                                        ArrayList<AffectedRoute> filtered = new ArrayList<>();
                                        // Only adjacent repeats are dropped. Route ids 7, 7, 3, 7
                                        // become 7, 3, 7, so a route can still appear twice when
                                        // other routes sit between its entries.
                                        for (int i = 0; i < getNearbyStops(MapsActivity.this).size(); i++) {
                                            if (i > 0) {
                                                AffectedRoute previousRoute = (AffectedRoute) getNearbyStops(MapsActivity.this).get(i - 1);
                                                AffectedRoute currentRoute = (AffectedRoute) getNearbyStops(MapsActivity.this).get(i);

                                                if (!currentRoute.getRouteId().equals(previousRoute.getRouteId())) {
                                                    filtered.add((AffectedRoute) getNearbyStops(MapsActivity.this).get(i));
                                                }
                                            } else {
                                                filtered.add((AffectedRoute) getNearbyStops(MapsActivity.this).get(i));
                                            }
                                        }

                                        getNearbyStops(MapsActivity.this).clear();
                                        setNearbyStops(MapsActivity.this, filtered);

                                        AffectedRouteAdapter routeAdapter = new AffectedRouteAdapter(getNearbyStops(MapsActivity.this), true);
                                        getStopList(MapsActivity.this).setAdapter(routeAdapter);
                                    } else {

                                        // With no affected routes, the distance text is made
                                        // visible again and faded back in.
                                        getDistanceText(MapsActivity.this).animate().setDuration(200).alpha(1.0f).withStartAction(() -> {
                                            getDistanceText(MapsActivity.this).setVisibility(View.VISIBLE);
                                        }).start();
                                    }
                                    // The toolbar fades out whether routes were found or not.
                                    getToolbarLayout(MapsActivity.this).animate().setDuration(200).alpha(0.0f).start();
                                }
                            });
                        }
                    } else {

                        // In recharge-spot mode (cityLoaded, set by the recharge_spots link) the
                        // spots around the camera are loaded unless the camera was moved by the
                        // app (cameraMoved). In that case only the flag is cleared.
                        if (!isNavigating(MapsActivity.this)) {
                            invokeShowDistanceTo(MapsActivity.this, 1000.0, getMap(MapsActivity.this).getCameraPosition().target);
                        } else {
                            setCameraMoved(MapsActivity.this, false);
                        }
                    }
                }

                if (!AnalyticsHelper.Companion.isDisabled()) {
                    showPendingAlert();
                    // Every marker in getMarkers2 must carry a UserReport tag or null. Any other
                    // tag type throws ClassCastException at this cast.
                    for (Marker marker : (ArrayList<Marker>) getMarkers2(MapsActivity.this)) {
                        updateUserReportMarker((UserReport) marker.getTag(), marker);
                    }

                    // The ad markers are updated only after the camera has moved at least 40 from the last
                    // applied point, or when none is stored yet.
                    if (getCurrentLatLng(MapsActivity.this) == null || AppUtils2.distanceBetween(getCurrentLatLng(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40) {
                        setCurrentLatLng(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().target);
                        MapsActivity.this.updateAdsMarkers(getMap(MapsActivity.this).getCameraPosition().zoom);
                    }
                }

                // Log an impression for each ad marker that becomes visible for the first time
                if (getRoutes(MapsActivity.this) != null && !getRoutes(MapsActivity.this).isEmpty()) {
                    for (Ad ad : (ArrayList<Ad>) getRoutes(MapsActivity.this)) {
                      for (AdMarker adMarker : ad.getMarkers()) {
                          // An ad marker logs an impression only when it is visible, not hidden,
                          // inside the current visible region, and its id is not yet in
                          // getMapShapes. The id is added before logging, so each id logs at most
                          // once while it stays there.
                          if (adMarker.getMarker().isVisible() && !adMarker.isHidden() && !getMapShapes(MapsActivity.this).contains(adMarker.getId()) && getMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                              getMapShapes(MapsActivity.this).add(Integer.valueOf(adMarker.getId()));

                              Bundle eventData = new Bundle();
                              eventData.putInt("ad_id", ad.getAd_id());
                              eventData.putInt("marker_id", adMarker.getId());

                              LatLng latLng = adMarker.getMarker().getPosition();
                              eventData.putDouble("marker_lat", latLng.latitude);
                              eventData.putDouble("marker_lng", latLng.longitude);

                              eventData.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                              eventData.putString("user_id", UalabeeUser.getInstance().getUserId());
                              eventData.putString("os", "android");

                              if (UalabeeUser.getInstance().getLocation() != null) {
                                  eventData.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                  eventData.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                              }

                              eventData.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                              eventData.putString("user_gender", UalabeeUser.getInstance().getGender());
                              eventData.putString("from", getClass().getName());

                              AppUtils2.logFirebaseEvent(MapsActivity.this, "ad_marker_impression", eventData);
                          }
                      }
                    }
                }
            }

            private void showLoadingIndicator() {
                getToolbarLayout(MapsActivity.this).setVisibility(View.VISIBLE);
            }

            private void hideLoadingIndicator() {
                getDistanceText(MapsActivity.this).setVisibility(View.GONE);
            }

            // The in-flight flag is reset first so a failed load does not block later fetches. The
            // camera target is stored only on success.
            private void onStopsLoaded(float initialZoom, Task<Object[]> task) {
                setSheetExpanded(MapsActivity.this, false);

                if (task.isSuccessful()) {
                    setCameraTarget(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().target);
                    Object[] stops = (Object[]) task.getResult();

                    runOnUiThread(() -> showNearbyStops(stops, initialZoom));
                }
            }

            private void showNearbyReports(Task<JSONArray> task) {
                setSearching(MapsActivity.this, false);
                if (task.isSuccessful()) {
                    // The stored point is the camera target when the task completes, not when it
                    // started. The next 40-unit check compares against this point. On failure
                    // nothing is stored, so the next idle fetches again.
                    setDestinationLatLng(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().target);
                    JSONArray reports = task.getResult();

                    if (reports != null) {
                        try {
                            // The catch wraps the whole loop. A report that fails to parse stops
                            // the remaining ones, but reports already added stay in the list and
                            // on the map.
                            for (int i = 0; i < reports.length(); i++) {

                                UserReport report = new Gson().fromJson(reports.getJSONObject(i).toString(), getUserReportType(MapsActivity.this));

                                boolean add = true;
                                // Duplicates are found by id through a linear scan of the stored
                                // reports. Only reports with new ids are stored and drawn.
                                for (UserReport currentReport : (ArrayList<UserReport>) getUserReports(MapsActivity.this)) {
                                    if (currentReport.getId().equals(report.getId())) {
                                        add = false;
                                    }
                                }

                                if (add) {
                                    getUserReports(MapsActivity.this).add(report);
                                    runOnUiThread(() -> addReportMarker(report));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private void addReportMarker(UserReport report) {
                // A null marker argument lets updateUserReportMarker create the marker rather than
                // update an existing one.
                updateUserReportMarker(report, null);
                MapsActivity.this.showAlertsAndReports(getBusStops(MapsActivity.this), getUserReports(MapsActivity.this));
            }

            private void showNearbyStops(Object[] result, float initialZoom) {
                try {
                    ArrayList<Stop> stopList = (ArrayList<Stop>) result[0];
                    if (stopList != null) {
                        callDrawMarkers(MapsActivity.this, stopList, initialZoom);
                    } else {
                        // A null stop list removes every marker in getRoutePolylines, both from
                        // the map and from the collection. The iterator's remove avoids a
                        // concurrent modification error.
                        Iterator<Marker> iterator = getRoutePolylines(MapsActivity.this).iterator();
                        while (iterator.hasNext()) {
                            Marker marker = iterator.next();
                            marker.remove();
                            iterator.remove();
                        }
                    }

                    JSONArray affectedRoutes = (JSONArray) result[1];
                    if (affectedRoutes != null) {
                        // Affected routes are redrawn only when their JSON text differs from the
                        // cached copy. An identical response leaves the drawn shapes untouched.
                        if (getAffectedRoutesJson(MapsActivity.this) == null || !getAffectedRoutesJson(MapsActivity.this).toString().equals(affectedRoutes.toString())) {
                            setAffectedRoutesJson(MapsActivity.this, affectedRoutes);
                            callDrawJsonMarkers(MapsActivity.this, affectedRoutes, initialZoom);
                        }
                    } else {
                        // A null heartbeat array clears the heartbeat markers the same way. The
                        // cached JSON is kept.
                        Iterator<Marker> iterator = getPendingMarkers(MapsActivity.this).iterator();
                        while (iterator.hasNext()) {
                            Marker marker = iterator.next();
                            marker.remove();
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        googleMap.setOnCameraChangeListener(position -> MapsActivity.this.onCameraMoved(position));
        googleMap.setOnCameraMoveStartedListener(reason -> MapsActivity.this.onStateChanged2(reason));
        // Short and long clicks both open showPlaceDialog for the tapped point.
        googleMap.setOnMapClickListener(latLng -> showPlaceDialog(latLng));
        googleMap.setOnMapLongClickListener(latLng -> showPlaceDialog(latLng));

        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter(MapsActivity.this));

        // On API 29+ also request activity recognition and background location
        if (ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        }

        AnalyticsHelper.Companion.setupMapAnalytics(googleMap, MapsActivity.this);

        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Location updates are not requested for an intent carrying first-launch, or when
        // enable_location_updates is false.
        if (!getIntent().getBooleanExtra("first-launch", false) && getResources().getBoolean(R.bool.enable_location_updates)) {
            requestLocationUpdates();
        }

        // showPendingAlert also runs on each camera idle unless analytics is disabled.
        showPendingAlert();
    }
    public boolean reviewPromptEligible;
    public View offlineLayout;
    public long messageCount = 0L;
    public boolean permissionResultReceived = false;
    public boolean autoRefreshPaused = false;
    public boolean trackingActive;
    public Handler fabShrinkHandler;
    public boolean skipCenterOnLocation;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
        handleDeepLink();
    }

    @Override
    public void onPause() {
        super.onPause();
        CountDownTimer timer = autoRefreshTimer;
        if (timer != null) {
            timer.cancel();
            countdownStarted = false;
        }
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The review alarm (type 0) is scheduled only when the user is eligible, no review time is
        // stored, no alarm flag is set, and the welcome notification has a timestamp above zero.
        // The preference key for the review time comes from remote config.
        boolean reviewTimeSet = defaultPrefs.getLong(
                FirebaseRemoteConfig.getInstance().getString("pref_name_review_time"), -1L) > 0L;
        boolean reviewAlarmSet = defaultPrefs.getBoolean("app_review_notification_alarm_set", false);
        boolean welcomeShown = defaultPrefs.getLong("welcome_notification_shown_at", -1L) > 0L;
        if (reviewPromptEligible && !reviewTimeSet && !reviewAlarmSet && welcomeShown) {
            new AlarmManagerBroadcastReceiver().setAlarm(this, 0);
        }
        // Only the presence of the key marks the first-launch alarm as done. The stored value,
        // false, is never read here, so alarm type 1 is scheduled once per install.
        if (!prefs.contains("pref-key-first-launch")) {
            new AlarmManagerBroadcastReceiver().setAlarm(this, 1);
            prefs.edit().putBoolean("pref-key-first-launch", false).apply();
        }
        // Both the remote flag and the resource boolean must be true. The saved flag is written
        // before scheduling alarm type 3, so it fires at most once.
        boolean dataCollectionEnabled = FirebaseRemoteConfig.getInstance().getBoolean("goascendal_enabled")
                && getResources().getBoolean(R.bool.data_collection_enabled);
        boolean dataCollectionAlertSaved = prefs.getBoolean("data_collection_alert_saved", false);
        if (dataCollectionEnabled && !dataCollectionAlertSaved) {
            prefs.edit().putBoolean("data_collection_alert_saved", true).apply();
            new AlarmManagerBroadcastReceiver().setAlarm(this, 3);
        }
        // Clearing the data keeps a deep link from being handled again after the activity comes
        // back.
        if (getIntent() != null) {
            getIntent().setData(null);
        }
        // These unregistrations pair with the registrations in onResume and must stay in step with
        // them.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(connectivityReceiver);
        AnalyticsHelper.Companion companion = AnalyticsHelper.Companion;
        companion.onScreenPaused("MapsActivity");
        companion.detach(this);
        if (trackingActive) {
            stopTracking();
        }
        // unregisterReceiver throws when the receiver is not currently registered. Here that error
        // is only logged.
        try {
            unregisterReceiver(providersReceiver);
        } catch (Exception e) {
            Log.e("MapsActivity", e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 6 and 7 pass their own request code to onPermissionGranted and then refresh the
        // location button.
        if (requestCode == 6) {
            hidePermissionRationale();
            useMyLocation(6, rootView);
            permissionResultReceived = true;
            updateLocationButton();
        } else if (requestCode == 7) {
            hidePermissionRationale();
            useMyLocation(7, rootView);
            permissionResultReceived = true;
            updateLocationButton();
        } else if (requestCode == 10) {
            hidePermissionRationale();
            // Access counts as denied only when both fine and coarse location are missing. Either
            // grant is enough to continue.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                    != PackageManager.PERMISSION_GRANTED) {
                // The user property is stored as the string "false" or "true", not as a boolean.
                UalabeeUser.getInstance()
                        .setUserProperty(getApplicationContext(), "location_perm_granted", "false");
                if (centerOnLocationPending) {
                    // Without location access, fall back to the city's default map center
                    LatLng center = new LatLng(cityConfig.getMapConf().getMapCenterLat(),
                            cityConfig.getMapConf().getMapCenterLng());
                    loadNearbyPlaces(1000.0, center);
                    centerOnLocationPending = false;
                }
                return;
            }
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted", "true");
            // With no map yet, this returns before centering, leaves centerOnLocationPending set,
            // and skips the super call below.
            if (googleMap == null) {
                return;
            }
            if (centerOnLocationPending) {
                centerMapWhenLoaded();
                centerOnLocationPending = false;
            }
            permissionResultReceived = true;
            updateLocationButton();
            requestLocationUpdates();
        } else if (requestCode == 11) {
            hidePermissionRationale();
            onNotificationPermissionResult();
        }
        // Reached for every request code except the two early returns in the location branch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseInAppMessaging.getInstance().addClickListener(
                (inAppMessage, action) -> Log.i("MapsActivity", "In-app message clicked"));
        if (getIntent().getStringExtra("type") != null
                && getIntent().getStringExtra("type").equals("welcome_notif_click")) {
            AppUtils2.logEvent(this, "welcome_notif_click", getIntent().getExtras());
        }
        AppUtils2.handleNotificationIntent(this, getIntent());
        // The flag must both exist and be true before the routines view replaces the ad container.
        if (prefs.contains("show-routines-on-profile") && prefs.getBoolean("show-routines-on-profile", false)) {
            profileRoutinesView.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        }
        refreshRemoteConfig();
        GoogleMap map = googleMap;
        if (map != null) {
            map.setTrafficEnabled(PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.traffic_layer_enabled), false));
        }
        actionPanel.setVisibility(View.GONE);
        // This TransportType acts as a probe for contains(), so the match depends on TransportType
        // equality. The auto-refresh timer starts only for cities that have this type, when
        // refresh is not paused, and when no countdown is already running.
        TransportType transportType = new TransportType(5, "", "", "", "", false, null, "");
        ConfigCiudad config = cityConfig;
        if (config != null && config.getTransportTypes().contains(transportType) && !autoRefreshPaused) {
            CountDownTimer timer = autoRefreshTimer;
            if (timer != null && !countdownStarted) {
                timer.start();
                countdownStarted = true;
            }
        }
        // Each flag is reset inside the intent so its dialog shows once per intent, not on every
        // later resume.
        if (getIntent().getBooleanExtra("feedback", false)) {
            getIntent().putExtra("feedback", false);
            startFeedback();
        }
        if (getIntent().getBooleanExtra("nps_request", false)) {
            getIntent().putExtra("nps_request", false);
            showNpsSurvey();
        }
        if (!AppUtils2.isOnline(this)) {
            profileImage.setActualImageResource(R.drawable.profile_no_user);
            offlineLayout.setVisibility(View.VISIBLE);
            onlineLayout.setVisibility(View.GONE);
        } else {
            updateProfileHeader();
            offlineLayout.setVisibility(View.GONE);
            onlineLayout.setVisibility(View.VISIBLE);
        }
        syncPreferences(this);
        Log.i("MapsActivity", "Setting screen name: MapsActivity");
        // With no city config yet, any open dialog is dismissed before the config is loaded again.
        if (cityConfig == null) {
            Dialog dialog = activeDialog;
            if (dialog != null && dialog.isShowing()) {
                activeDialog.dismiss();
                activeDialog = null;
            }
            loadLastCityConfig();
        }
        updateLocationButton();
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        AppUtils2.onActivityResumed(this);
        if (cityConfig != null) {
            // Badge shows chat messages received since the last stored count for this city
            long savedCount = cityPrefs.getLong("message_count_city_" + cityConfig.getCityId(), -1L);
            // A stored count below 1, meaning none or zero, becomes the baseline and no number is
            // shown. Otherwise the badge shows the difference: stored 40 and current 43 gives 3.
            if (savedCount < 1L) {
                cityPrefs.edit().putLong("message_count_city_" + cityConfig.getCityId(), messageCount).apply();
            } else {
                long unreadCount = messageCount - savedCount;
                if (unreadCount > 0L) {
                    badge.setBackgroundColor(getResources().getColor(R.color.alert_red));
                    badge.setNumber((int) unreadCount);
                    badge.setVisible(true);
                } else {
                    badge.clearNumber();
                    // When the key is absent, getBoolean returns its default of true. The check
                    // therefore reduces to "never written", and the dot stays until the key is
                    // saved.
                    if (!prefs.contains("first-time-show-chat") && prefs.getBoolean("first-time-show-chat", true)) {
                        badge.setBackgroundColor(getResources().getColor(R.color.badge_background));
                        badge.setVisible(true);
                    } else {
                        badge.setVisible(false);
                    }
                }
            }
            if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
                loadFavRoutes2();
            }
        }
        applyMapStyle(googleMap, this);
        // As in loadFavPlaces: with no city or user yet, the places load once the config comes.
        if (cityConfig != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            refreshFavPlaces();
        }
        FavPlace home = findFavPlaceByType("home", allFavPlaces);
        FavPlace work = findFavPlaceByType("work", allFavPlaces);
        // A GeoPoint of (0, 0) marks a home or work place that is not set. The shortcuts refresh
        // only when at least one of them is set.
        if (home != null && !home.getLocation().equals(new GeoPoint(0.0, 0.0))
                || work != null && !work.getLocation().equals(new GeoPoint(0.0, 0.0))) {
            this.favoritesAdapter.refresh();
        }
        // The extended FAB shrinks after 16000 ms (16 s) only on a collapsed sheet outside first
        // launch. Otherwise it is shown already shrunk, unless the showcase variant is "A".
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED
                && !getIntent().getBooleanExtra("first-launch", false)) {
            fab.extend();
            fab.show();
            (fabShrinkHandler = new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapsActivity.getFab(MapsActivity.this).shrink();
                }
            }, 16000L);
        } else if (!FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase").equals("A")) {
            fab.shrink();
            fab.show();
        }
        AnalyticsHelper.Companion companion = AnalyticsHelper.Companion;
        companion.attach(this, googleMap, "MapsActivity");
        // Centering on the user runs only when no camera was restored and no one-shot skip is
        // pending. scrollToUserReport sets that skip, and it is cleared here.
        if (!companion.isCameraRestored() && !skipCenterOnLocation) {
            moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0.0F, null);
        } else {
            companion.setCameraRestored(true);
            skipCenterOnLocation = false;
        }
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        // The overload that takes the export flag exists from API 33. With it, the receiver is not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(providersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(providersReceiver, filter);
        }
        long surveyTimestamp = prefs.getLong("transport-type-survey-timestamp", -1L);
        long surveyDelay = FirebaseRemoteConfig.getInstance().getLong("survey_transport_type_delay_ms");
        boolean showSurvey = FirebaseRemoteConfig.getInstance().getBoolean("show_transport_type_survey");
        boolean surveyCompleted = prefs.getBoolean("was-transport-type-survey-completed", false);
        // The survey is shown while it is enabled and not completed, and either no timestamp is
        // stored or the delay has passed. For example, with timestamp t and a delay of 86400000,
        // it appears from t + 86400000 on.
        if (showSurvey && !surveyCompleted
                && (surveyTimestamp == -1L || System.currentTimeMillis() - surveyTimestamp >= surveyDelay)) {
            ConfigCiudad surveyCity = cityConfig;
            if (surveyCity != null) {
                SurveyTransportTypes.fetch(surveyCity.getCityId())
                        .addOnCompleteListener(task -> openSurveyScreen(task));
            }
        }
        boolean showIncentive = FirebaseRemoteConfig.getInstance().getBoolean("show_incentive_notification");
        boolean incentiveEnabled = FirebaseRemoteConfig.getInstance().getBoolean("enable_incentive_notification");
        boolean incentiveAlarmSet = prefs.getBoolean("incentive_notification_alarm_set", false);
        // Incentive alarm type 5 requires both remote flags and no stored alarm flag.
        if (showIncentive && incentiveEnabled && !incentiveAlarmSet) {
            new AlarmManagerBroadcastReceiver().setAlarm(this, 5);
        }
    }

    public static ArrayList getReportTypes(MapsActivity activity) {
        return activity.reportTypes;
    }

    public static ArrayList setReportTypes(MapsActivity activity, Object types) {
        activity.reportTypes = (ArrayList) types;
        return activity.reportTypes;
    }

    public static ArrayList getNearbyStops(MapsActivity activity) {
        return activity.nearbyStops;
    }

    public static ArrayList setNearbyStops(MapsActivity activity, ArrayList stops) {
        activity.nearbyStops = stops;
        return stops;
    }

    public static boolean setMapLoaded(MapsActivity activity, boolean loaded) {
        activity.isMapLoaded = loaded;
        return loaded;
    }

    public static boolean isCustomIcons(MapsActivity activity) {
        return activity.customIcons;
    }

    public static boolean setCustomIcons(MapsActivity activity, Boolean custom) {
        activity.customIcons = custom;
        return custom;
    }

    public static boolean isBusy(MapsActivity activity) {
        return activity.busy;
    }

    /** The camera the map showed when the activity last stopped. */
    public static class MapState {
        public CameraPosition camera;
    }

    public final void saveMapState() {
        if (googleMap != null) {
            mapState.camera = googleMap.getCameraPosition();
        }
    }

    /** The no-internet dialog's retry: the activity starts over, so the link is handled again. */
    public static void callResetState(MapsActivity activity) {
        activity.recreate();
    }

    /** Bike station markers take the icon and colour of the city's bike transport type (id 5). */
    public static TransportType getBikeTransportType(MapsActivity activity) {
        for (TransportType type : activity.cityConfig.getTransportTypes()) {
            if (type.getTransportTypeId() == 5) {
                return type;
            }
        }
        return null;
    }

    /** Once reports are loaded, a report waiting in selectedReportId (from a link) is opened. */
    public static void refreshSelection(MapsActivity activity) {
        if (activity.selectedReportId != null) {
            activity.scrollToUserReport(activity.selectedReportId);
        }
    }

    /** Marks the signed-in user's data as synced for the current city. */
    public static void syncPreferences(MapsActivity activity) {
        if (activity.cityConfig != null) {
            AppUtils2.syncUserData(activity, false, activity.cityConfig.getCityId());
        }
    }

    public final void refreshRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    public final void showOfflineMode() {
        offlineLayout.setVisibility(View.VISIBLE);
        onlineLayout.setVisibility(View.GONE);
    }

    public final void updateMapPadding() {
        googleMap.setPadding(0, filterPanel.getHeight(), 0, (int) AppUtils2.dpToPx((float) (1.1 * bottomPaddingDp), MapsActivity.this));
    }

    public final void restoreMapControls() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    /** This screen shows no rationale of its own; the notification prompt closes through its own buttons. */
    public final void hidePermissionRationale() {
    }

    /** The answer to the notification prompt (request code 11) is kept as a user property, as for location. */
    public final void onNotificationPermissionResult() {
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "notification_perm_granted", String.valueOf(granted));
    }

    @Override
    public void onStop() {
        // Map state is saved before super.onStop runs.
        saveMapState();
        super.onStop();
    }

    /**
     * Returns the first place whose type matches case-insensitively. Places with a null type are
     * skipped, and the result is null when nothing matches.
     */
    public FavPlace findFavPlaceByType(String type) {
        for (FavPlace favPlace : (ArrayList<FavPlace>) favPlaces) {
            if (favPlace.getType() != null && favPlace.getType().equalsIgnoreCase(type)) {
                return favPlace;
            }
        }
        return null;
    }

    /**
     * The loading dialog cannot be cancelled. The message dialog is posted, so it runs after the
     * current message queue pass and not inside this call.
     */
    public final void showLoadingDialog(final View view) {
        loadingDialog = new Dialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        loadingDialog.show();

        new Handler()
                .post(
                        () -> {
                            AppUtils2.showMessageDialog(
                                    MapsActivity.this,
                                    view,
                                    "Gracias por ser parte de la comunidad de " +
                                            selectedCityName +
                                            "!",
                                    "Ahora que ya completaste tu perfil solo debes esperar a que te toque alguna de las rutas diarias. Los usuarios con mayor puntaje pueden obtener su ruta más rápido y aquellos con perfil incompleto no participan en el sorteo.\n\n¿Quieres conocer más acerca de los puntos?",
                                    () -> startActivity(new Intent(MapsActivity.this, RulesActivity.class)));
                        });
    }

    /**
     * Latitude and longitude are added only when the user location is known. cityConfig must be
     * non-null here. The dialog is dismissed after the ad action is handled.
     */
    public final void trackAdMarkerClick(final AdMarker adMarker, final Ad ad, Dialog dialog, View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ad_marker_id", adMarker.getId());
        bundle.putInt("ad_id", adMarker.getAd_id());
        bundle.putString("ad_category", ad.getCategories_key());
        bundle.putString("ad_subcategory", ad.getSubcategories_key());
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }

        bundle.putDouble("marker_lat", adMarker.getPosition().latitude);
        bundle.putDouble("marker_lng", adMarker.getPosition().longitude);
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        AppUtils2.logEvent(this, "ad_marker_button_clicked", bundle);
        this.handleAdAction(ad, "map");
        dialog.dismiss();
    }

    /**
     * The skip flag is set even when no report matches, so the next onResume will not recenter.
     * Every marker in markers must carry a UserReport tag, and the loop does not stop at the first
     * match.
     */
    public final void scrollToUserReport(String reportId) {
        skipCenterOnLocation = true;
        if (userReports.size() > 0) {
            for (final Marker marker : (ArrayList<Marker>) reportMarkers) {
                UserReport report = (UserReport) marker.getTag();
                if (report.getId().equals(reportId)) {
                    bottomScrollView.scrollTo(0, 0);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    selectedReportId = null;
                    showUserReport(report, marker);
                }
            }
        }
    }

    /**
     * This toggles between two actions. With no photo it launches the camera, which writes into a
     * fixed file through the FileProvider, with result code 17. With a photo already taken it
     * clears the photo and restores the hint.
     */
    public final void onReportPhotoClicked(View view) {
        if (pinBitmap == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    File file = new File(getFilesDir().getPath() + "/images/reports");
                    file.mkdirs();
                    File picture = new File(file, "tmp_report_pic.webp");
                    picture.createNewFile();
                    // The authority must match the provider declared for this app, or
                    // getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this, "com.fenrevo.fenrevo.fileprovider",
                            picture);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    this.startActivityForResult(intent, 17);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            pinBitmap = null;
            photoImage.setImageBitmap(null);
            photoHint.setVisibility(View.VISIBLE);
            cameraIcon.setImageResource(R.drawable.ic_add_a_photo_darkgrey_24dp);
        }
    }

    public final void openPlacesScreen() {
        Intent intent = new Intent(this, PlacesActivity.class);
        ArrayList favPlacesForSearch = new ArrayList<>();
        // Places still at (0, 0) are left out of the search list.
        for (FavPlace place : (ArrayList<FavPlace>) this.favPlaces) {
            GeoPoint loc = place.getLocation();
            GeoPoint endPoint = new GeoPoint(0, 0);
            if (!loc.equals(endPoint)) {
                favPlacesForSearch.add(place);
            }
        }

        intent.putExtra("bike-stations", this.bikeStations);
        intent.putParcelableArrayListExtra("extra-fav-places", favPlacesForSearch);
        // cachedStops is null until stops are loaded, so this extra may carry null.
        intent.putParcelableArrayListExtra("extra-favorite_stops", this.cachedStops);
        intent.putExtra("extra-config-ciudad", cityConfig);
        // The icon extras are sent only when customIcons is set, so PlacesActivity must tolerate
        // them being missing.
        if (this.customIcons) {
            intent.putExtra("extra-bitmap-icon-a", this.iconA);
            intent.putExtra("extra-bitmap-icon-b", this.iconB);
            intent.putExtra("extra-icon-a-width", this.iconAWidth);
            intent.putExtra("extra-icon-a-height", this.iconAHeight);
            intent.putExtra("extra-icon-b-anchor-x", this.iconBAnchorX);
            intent.putExtra("extra-icon-b-anchor-y", this.iconBAnchorY);
            intent.putExtra("extra-icon-a-anchor-x", this.iconAAnchorX);
            intent.putExtra("extra-icon-a-anchor-y", this.iconAAnchorY);
            intent.putExtra("extra-icon-b-width", this.iconBWidth);
            intent.putExtra("extra-icon-b-height", this.iconBHeight);
        }

        intent.putExtra("ads-array", this.ads);
        // The rotation time is taken from the shared static field, not from this instance.
        intent.putExtra("ads-rotation-time-stop-details", MapsActivity.adRotationTime);
        this.startActivity(intent);
    }

    /**
     * Without a city config only a toast is shown. When offline, the location dialog is shown and
     * no link is built.
     */
    public final void shareApp() {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.unknown_error_toast, Toast.LENGTH_LONG).show();
        } else if (!AppUtils2.isOnline(this)) {
            AppUtils2.showLocationDialog(this, false, true);
            return;
        } else {
            this.progressBar.setVisibility(View.VISIBLE);

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            // This requires a signed-in user. The display name falls back to the nickname and is
            // URI-encoded into the link.
            String displayName = currentUser.getDisplayName();
            if (displayName == null) {
                displayName = UalabeeUser.getInstance().getNickname();
            }

            StringBuilder linkBuilder = new StringBuilder();
            linkBuilder.append("https://");
            linkBuilder.append(getString(R.string.app_domain_uri_prefix));
            linkBuilder.append("/invite/?invitedby=");
            linkBuilder.append(UalabeeUser.getInstance().getUserId());
            linkBuilder.append("&referrerName=");
            linkBuilder.append(Uri.encode(displayName));
            linkBuilder.append("&logEvent=app_share");
            String link = linkBuilder.toString();
            String domainUriPrefix = getString(R.string.invitation_deep_link);
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(link)).setDomainUriPrefix(domainUriPrefix)
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder("com.example.transitapp")
                                    .setAppStoreId("YOUR_APP_STORE_ID").build())
                    .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                            .setTitle("¡" + displayName + " te ha invitado a " + getString(R.string.app_name) + "!")
                            .setDescription("La app colaborativa para moverte en la ciudad").build())
                    .buildShortDynamicLink().addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception exception) {
                    exception.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }).addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                // The analytics event is logged before the chooser opens. The progress bar is
                // hidden only when the chooser starts.
                public void onSuccess(ShortDynamicLink shortDynamicLink) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                    bundle.putString("os", "android");
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }

                    bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                    bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                    bundle.putString("share_from", "maps_activity_menu");
                    AppUtils2.logEvent(MapsActivity.this, "app_share", bundle);
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT",
                            "Toda la información del transporte en tiempo real. *¡Descarga la app gratis ahora!*\ud83d\udc4c " +
                                    shortDynamicLink.getShortLink().toString());
                    try {
                        MapsActivity.this.startActivity(Intent.createChooser(shareIntent, "¡Comparte la app con tus amig@s!"));
                        MapsActivity.getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                    } catch (ActivityNotFoundException e) {
                        MapsActivity.this.showSnackbar("No tienes una app para compartir", -1);
                    }
                }
            });
        }
    }

    /**
     * The map must hold a String under "key" and a CharSequence under "name". Any other types fail
     * the casts.
     */
    public final void applyTitleFromMap(HashMap values) {
        System.out.println("duration = " + values);
        this.selectedDuration = (String) values.get("key");
        this.hintText.setText((CharSequence) values.get("name"));
    }
    public static ArrayList sharedItems = new ArrayList<>();
    public int iconDiameter;
    public Dialog contactDialog;
    public boolean toolbarVisible;
    public String markerIconUrl;
    public final ArrayList selectedTransportTypes = new ArrayList<>();
    public long latestRequestTime = 0L;
    public boolean interactionsDisabled = false;
    public boolean showingHeartbeat = false;

    public final void onRatingSubmitted(SmileRating smileRating, Dialog reviewDialog, View view) {
        autoCenter = true;
        if (CommonUtils.isLoggedIn(this)) {

            Map<String, Object> ret = new HashMap<>();
            ret.put("app_last_review", FieldValue.serverTimestamp());
            // getCurrentUser() is dereferenced here, so this must stay inside the isLoggedIn
            // check. Merge keeps the other fields of the user document.
            DocumentReference ratingDoc = CommonUtils.getFirestore().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            ratingDoc.set(ret, SetOptions.merge()).addOnCompleteListener(new ReviewUpdateListener(this, ret));
        }
        int rating = smileRating.getRating();
        // Ratings of 4 and 5 get the thanks dialog. Lower ratings open the contact dialog carrying
        // the rating.
        if (rating >= 4) {
            showThanksDialog(rating);
        } else {
            showContactDialog(rating);
        }
        reviewDialog.dismiss();
    }

    public final void onFavPlacesClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        CommonUtils.logEvent(this, "select_fav_places_button", bundle);
        // Anonymous users are treated as signed out. The event above is logged first, so attempts
        // by signed-out users are counted too.
        if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            CommonUtils.openSignIn(this, false, true);
            return;
        }
        showEditFavoritesSheet();
    }


    public final void drawStopMarkers(ArrayList<Stop> stops, float currentZoom) {
        // Old stop markers are removed from the map and from the list, so a redraw never stacks
        // markers on top of earlier ones.
        for (Iterator<Marker> iterator = stopMarkers.iterator(); iterator.hasNext(); ) {
            Marker oldMarker = iterator.next();
            oldMarker.remove();
            iterator.remove();
        }
        for (Stop stop : stops) {
            // Each stop is wrapped on its own, so a bad color string or unparsable coordinate
            // drops only that stop and is reported to Crashlytics.
            try {
                float dotSize = CommonUtils.dpToPx(8.0F, this);
                Bitmap markerDot = CommonUtils.createDotBitmap(this, Color.parseColor(stop.getTransportType().getColor()), 16, 16, 3);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double.parseDouble(stop.getStopLat()), Double.parseDouble(stop.getStopLon())));
                markerOptions.anchor(0.5f, 0.5f);
                // The marker is created hidden. The dot branch below shows it at once; the other
                // branch leaves that to the icon loader.
                markerOptions.visible(false);
                markerOptions.zIndex(2);
                Marker marker = googleMap.addMarker(markerOptions);
                // Stops of transport type 1 or 2 below zoom 16 are drawn as 8 dp dots. All other
                // stops get an icon scaled by zoom * 0.6, so zoom 15 gives 9.0.
                if (currentZoom < 16 && (stop.getTransportType().getTransportTypeId() == 1
                        || stop.getTransportType().getTransportTypeId() == 2)) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(CommonUtils.scaleBitmap(markerDot, (int) dotSize, (int) dotSize)));
                    marker.setVisible(true);
                } else {
                    loadStopMarkerIcon(stop, marker, currentZoom * 0.6f);
                }
                marker.setTag(stop);
                marker.setZIndex(3);
                stopMarkers.add(marker);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void showReportDurationDialog2(View view) {
        DurationDialogFragment durationDialog = DurationDialogFragment.createInstance();
        durationDialog.show(this.getSupportFragmentManager(), "report_set_duration");
        durationDialog.setCallback(map -> applyTitleFromMap(map));
    }

    public final void showPlaceDialog(LatLng latLng) {
        // Without a map there is nothing to place, so no dialog opens. While busy is set, taps are
        // ignored.
        if (googleMap == null) {
            return;
        }
        if (!busy) {
            final Dialog placeDialog = new Dialog(this);
            placeDialog.setContentView(R.layout.place_dialog);
            placeDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_window_background);
            placeDialog.show();
            placeDialog.findViewById(R.id.confirm_button).setOnClickListener((v) -> {
                onAddressDialogConfirm(latLng, placeDialog, v);
            });
        }
    }



    public final void drawHeartbeatMarkers(JSONArray heartbeatPoints, float currentZoom) {
        final Type type = new TypeToken<ConnectionHeartbeat>() {
        }.getType();
        // Heartbeat markers already on the map fade out over 300 ms and are removed from the map
        // when the fade ends.
        for (Iterator<Marker> iterator = pendingMarkers.iterator(); iterator.hasNext(); ) {
            Marker marker = iterator.next();
            ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", 1.0F, 0).setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        marker.remove();
                        iterator.remove();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
        for (int i = 0; i < heartbeatPoints.length(); i++) {
            try {
                JSONObject point = heartbeatPoints.getJSONObject(i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(false);
                markerOptions.zIndex(0);
                Marker marker = googleMap.addMarker(markerOptions);
                // Marker icon scale depends on the zoom level
                float multiplier = 4;
                // Zoom below 18 gives 5, 18 up to 19 gives 7, and 19 or more gives 8. The starting
                // 4 stays only when currentZoom is NaN, since every comparison with NaN is false.
                if (currentZoom >= 18 && currentZoom < 19) {
                    multiplier = 7f;
                } else if (currentZoom >= 19) {
                    multiplier = 8;
                } else if (currentZoom < 18) {
                    multiplier = 5;
                }
                loadHeartbeatMarkerIcon(point.getString("custom_marker_url"), marker, multiplier);
                ConnectionHeartbeat conn = new Gson().fromJson(point.toString(), type);
                conn.setCustom_marker_url(point.getString("custom_marker_url"));
                marker.setTag(conn);
                pendingMarkers.add(marker);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void onReportClicked(View view) {
        tooltipLayout.removeAllViews();
        // The report tooltip is turned off for good on the first click.
        prefs.edit().putBoolean("show-report-tooltip", false).apply();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundle.putString("from", "MapsActivity");
        CommonUtils.logEvent(this, "map_report_button_clicked", bundle);
        // The panel opens only for a signed-in user with a finished profile. Signed-out users go
        // to sign-in, and signed-in users without a profile go to profile setup.
        if (CommonUtils.isLoggedIn(this) && UalabeeUser.getInstance().isInitProfileSetup()) {
            toggleReportMode();
        } else if (!CommonUtils.isLoggedIn(this)) {
            CommonUtils.openSignIn(this, false, true);
        } else {
            AppUtils.Companion.openProfileSetup(cityConfig.getCityId(), this);
        }
    }


    public final void scheduleAlarm(Task<?> task) {
        // The alarm is set only when the task succeeded and returned true.
        if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())) {
            AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
            alarm.setAlarm(this, 4);
        }
    }

    public final void startFeedback() {
        // The city id is needed for the event below, so nothing is logged without a city config.
        if (cityConfig == null) {
            Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        CommonUtils.logEvent(this, "send_feedback", bundle);
        // -1 marks feedback that did not come from a star rating.
        showContactDialog(-1);
    }

    public final void showThanksDialog(int rating) {
        reviewDialog = new Dialog(this);
        reviewDialog.setContentView(R.layout.review_thanks_dialog);
        TextView message = reviewDialog.findViewById(R.id.rating_dialog_title);
        String appName = getString(R.string.app_name);
        String baseRatingMessageToUser = getString(R.string.yourRatingIsImportant, appName);
        message.setText(baseRatingMessageToUser);
        // Throws NullPointerException if the dialog has no window.
        Objects.requireNonNull(reviewDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        Button ratingDialogContinue = reviewDialog.findViewById(R.id.rating_thanks_dialog_continue);
        ratingDialogContinue.setOnClickListener(v -> sendAppReview(rating, v));
        reviewDialog.show();
    }

    public final void onSendFeedbackClicked(View v) {
        startFeedback();
    }

    public final void fadeHintLayout() {
        // The hint panel fades to fully transparent over 3000 ms. HintFadeListener receives the
        // animation events.
        actionPanel.animate().alpha(0f).setDuration(3000).setListener(new HintFadeListener(this));
    }

    public final void sendHeartbeat() {
        if (cityConfig == null) {
            return;
        }
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Activation runs whether or not the fetch succeeded, so the values read below may
                // come from an earlier fetch or from defaults.
                FirebaseRemoteConfig.getInstance().activate();
                long interval = FirebaseRemoteConfig.getInstance().getLong("connection_heartbeat_interval");
                long minCount = FirebaseRemoteConfig.getInstance().getLong("connection_heartbeat_min_count");
                long latestHbSentAt = getPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-time", 0);
                System.out.println("latestHbSentAt = " + latestHbSentAt);
                System.out.println("interval = " + interval);
                // Unless forced, a heartbeat is sent at most once per configured interval
                if (!isRequestingLocation(MapsActivity.this)) {
                    // Interval is in milliseconds, as it is compared with currentTimeMillis. For
                    // example, with an interval of 60000 and a last send 30000 ms ago, nothing is
                    // sent.
                    if (latestHbSentAt >= (System.currentTimeMillis() - interval)) {
                        System.out.println("hb: interval has not passed yet: interval: " + interval + ", sent at: " + latestHbSentAt + ". diff: " + (System.currentTimeMillis() - interval));
                        // With no stored count this defaults to 1. A refresh is scheduled only
                        // while the count is above the remote minimum; otherwise the filter bar is
                        // hidden.
                        long count = getPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1);
                        if (count > minCount) {
                            MapsActivity.this.showActiveUsersBanner(count);
                        } else {
                            getFilterPanel(MapsActivity.this).setVisibility(View.GONE);
                        }
                        return;
                    }
                } else {
                    // A pending location request bypasses the interval once. The flag is cleared
                    // here so the next call respects the interval again.
                    setRequestingLocation(MapsActivity.this, false);
                }
                try {
                    System.out.println("Trying to send heartbeat...");
                    JSONObject params = new JSONObject();
                    params.put("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                    // Icon id 1 is sent when the user never picked a heartbeat icon.
                    params.put("custom_heartbeat_marker_id", PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).getInt("pref-key-heartbeat-icon-id", 1));
                    // The photo is sent only for a signed-in user who has one. Latitude and
                    // longitude are left out when the location is unknown.
                    if (CommonUtils.isLoggedIn(MapsActivity.this) && FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                        params.put("user_photo_url", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                    }
                    params.put("user_nickname", UalabeeUser.getInstance().getNickname());
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        params.put("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        params.put("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    HeartbeatApi.sendHeartbeat(params).addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                        @Override
                        public void onComplete(@NonNull Task<JSONObject> task) {
                            if (task.isSuccessful()) {
                                JSONObject result = task.getResult();
                                getFilterPanel(MapsActivity.this).setVisibility(View.GONE);
                                if (result != null) {
                                    try {
                                        long count = result.getLong("result");
                                        // The count is stored so that calls skipped by the
                                        // interval can still decide whether to schedule a refresh.
                                        getPrefs(MapsActivity.this).edit().putLong("pref-key-latest-heartbeat-count", count).apply();
                                        if (count > minCount) {
                                            MapsActivity.this.showActiveUsersBanner(count);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The send time is stored only after a successful call. A failed
                                // send does not start a new interval, so the next call tries
                                // again.
                                getPrefs(MapsActivity.this).edit().putLong("pref-key-latest-heartbeat-time", System.currentTimeMillis()).apply();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    public final void showContactDialog(int rating) {
        contactDialog = new Dialog(this);
        contactDialog.setContentView(R.layout.contact_dialog);
        TextView message = contactDialog.findViewById(R.id.rating_dialog_title);
        // The title is shown only to signed-out users.
        if (!CommonUtils.isLoggedIn(getApplicationContext())) {
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
        contactDialog.setCancelable(true);
        contactDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText feedbackYourOpinion = contactDialog.findViewById(R.id.feedback_your_opinion);
        Button contactDialogCcontinue = contactDialog.findViewById(R.id.contact_dialog_continue);
        Button contactDialogCall = contactDialog.findViewById(R.id.contact_dialog_call);
        FirebaseRemoteConfig.getInstance().getBoolean("contact_call_enabled");
        contactDialogCall.setVisibility(FirebaseRemoteConfig.getInstance().getBoolean("contact_call_enabled") ? View.VISIBLE : View.GONE);
        contactDialogCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = FirebaseRemoteConfig.getInstance().getString("contact_call_url");
                Intent intent = new Intent(MapsActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", MapsActivity.this.getString(R.string.action_call_support));
                startActivity(intent);
                getProgressDialog(MapsActivity.this).dismiss();
            }
        });
        contactDialogCcontinue.setOnClickListener(v -> sendFeedback(feedbackYourOpinion, rating, v));
        contactDialog.show();
    }

    public final void onTransportTypesClicked(View v) {
        CommonUtils.showTransportTypesFilter(this, selectedTransportTypes, cityConfig.getTransportTypes());
    }

    public final void onReportDialogButton(Dialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.bConfirm) {
            openCardRecharge();
            dialog.dismiss();
        } else if (id == R.id.bCancel) {
            moveToLocation();
            // The guard keeps repeated taps from queuing several hide runnables. The cancel button
            // hides itself after 16000 ms, which is 16 s.
            if (!cancelFab.isShown()) {
                cancelFab.extend();
                cancelFab.show();

                new Handler().postDelayed(new CancelFabHideRunnable(this), 16000);

                fab.setVisibility(View.GONE);
                reportFab.setVisibility(View.INVISIBLE);
            }
            dialog.dismiss();
        }
    }

    public final void generateUserUuid() {
        if (appPrefs.getBoolean("core.uma.shared.preferences.initialized", false)) {
            UUID.nameUUIDFromBytes(UalabeeUser.getInstance().getUserId().getBytes()).toString();
        }
    }

    public final void onClearBottomBarClicked(View v) {
        // Markers are cleared and the view restored before the event is logged. This method needs
        // cityConfig to be set.
        clearBikeStationMarkers();
        restoreDefaultView();
        Bundle bundle = new Bundle();
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        CommonUtils.logEvent(this, "clear_bottom_bar", bundle);
    }

    public final void showActiveUsersBanner(long activeUserCount) {
        final boolean showActiveUsers = FirebaseRemoteConfig.getInstance().getBoolean("show_active_users");
        final boolean showOccupancyLevel = FirebaseRemoteConfig.getInstance().getBoolean("show_occupancy_level");
        // The banner appears only when no ads are loaded and remote config enables it. Otherwise
        // city info is loaded directly if the occupancy flag is on.
        if (!adsLoaded && showActiveUsers) {

            actionPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when levels exist, because the branches below read the
                    // first and the last level directly.
                    if (!AppUtils2.levels.isEmpty()) {
                        final Dialog dialog = new Dialog(MapsActivity.this);
                        dialog.setContentView(R.layout.dialog);
                        dialog.getWindow().setBackgroundDrawableResource(R.color.indicatorLayoutBg);
                        TextView heartbeatCountText = dialog.findViewById(R.id.reports);
                        heartbeatCountText.setText(String.valueOf(getPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1L)));
                        TextView captionText = dialog.findViewById(R.id.caption);
                        captionText.setText(UalabeeApplication.getInstance().getResources().getString(R.string.caption2,
                                UalabeeApplication.getInstance().getResources().getString(R.string.users_cant)));
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        RelativeLayout relativeLayout = dialog.findViewById(R.id.user_level);
                        TextView levelTitleText = dialog.findViewById(R.id.user_level_title);

                        if (AppUtils2.isUserLoggedIn(MapsActivity.this)) {
                            final ImageRequest photoRequest = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl())))
                                    .build();
                            final DataSource<CloseableReference<CloseableImage>> dataSource;
                            dataSource = Fresco.getImagePipeline().fetchDecodedImage(photoRequest, MapsActivity.this);
                            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                @Override
                                public void onNewResultImpl(Bitmap bitmap) {
                                    // Acts only on the final result, then closes the data source
                                    // to release the decoded image.
                                    if (dataSource.isFinished() && bitmap != null) {
                                        Log.d("MapsActivity", "fadeInfadeOutActiveUsers / onNewResultImpl, URL: " + photoRequest.getSourceUri());
                                        // With CallerThreadExecutor the callback runs on whatever
                                        // thread delivered the image, so the view change is posted
                                        // to the UI thread.
                                        Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                                        runOnUiThread(() -> setThumb(copy, seekBar));
                                        dataSource.close();
                                    }
                                }

                                @Override
                                public void onFailureImpl(DataSource dataSource) {
                                    if (dataSource != null) {
                                        dataSource.close();
                                    }
                                }

                                private void setThumb(Bitmap bitmap, SeekBar seekBar) {
                                    try {
                                        int thumbSize = AppUtils2.dpToPx(35, MapsActivity.this);
                                        int borderSize = AppUtils2.dpToPx(3, MapsActivity.this);
                                        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
                                        Bitmap circleBitmap = CropImage.toOvalBitmap(thumbBitmap);
                                        circleBitmap = AppUtils2.addBorder(circleBitmap, borderSize, getResources().getColor(R.color.ualabeePrimary));
                                        // Cropped to an oval a second time to trim the square
                                        // corners the border adds around the first oval.
                                        circleBitmap = CropImage.toOvalBitmap(circleBitmap);
                                        seekBar.setThumb(new BitmapDrawable(getResources(), circleBitmap));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }, CallerThreadExecutor.getInstance());

                            // Sorts levels by ascending score in place. The search below depends
                            // on this order to take the first higher level as the next one.
                            Collections.sort(AppUtils2.levels, new Comparator<Level>() {
                                @Override
                                public int compare(Level first, Level second) {
                                    return (int) (first.getScore() - second.getScore());
                                }
                            });

                            if (UalabeeUser.getInstance().getScore() != 0) {
                                Level nextLevel = null;
                                List<Level> sortedList = AppUtils2.levels;
                                for (int i = 0; i < sortedList.size(); i++) {
                                    Level level = sortedList.get(i);
                                    // Strictly greater, so a score equal to a level's score counts
                                    // as having reached it and points at the following level.
                                    if (level.getScore() > UalabeeUser.getInstance().getScore()) {
                                        nextLevel = level;
                                        break;
                                    }
                                }
                                // No level scores above the user, so the user is at or past the
                                // top level. The bar spans zero to the highest score, and a score
                                // above it is clamped to the maximum by SeekBar.
                                if (nextLevel == null) {
                                    seekBar.setMax(AppUtils2.levels.get(AppUtils2.levels.size() - 1).getScore().intValue());
                                    seekBar.setProgress((int) UalabeeUser.getInstance().getScore());
                                } else {
                                    // below the first level the progress starts from zero
                                    int nextLevelIndex = AppUtils2.levels.indexOf(nextLevel);
                                    // Worked example: with level scores 100, 250 and 500 and a
                                    // user score of 300, the next level is 500 at index 2 and the
                                    // lower bound is 250. The bar then gets max 250 and progress
                                    // 50. When the next level is the first one, the lower bound is
                                    // zero.
                                    Long lowerLevelScore = nextLevelIndex > 0 ? AppUtils2.levels.get(nextLevelIndex - 1).getScore() : Long.valueOf(0L);
                                    seekBar.setMax((int) (nextLevel.getScore() - lowerLevelScore));
                                    seekBar.setProgress((int) (UalabeeUser.getInstance().getScore() - lowerLevelScore));
                                }
                            } else {
                                // A zero score measures progress toward the first, lowest level,
                                // so the bar starts empty.
                                seekBar.setMax(AppUtils2.levels.get(0).getScore().intValue());
                                seekBar.setProgress(0);
                            }
                        } else {
                            relativeLayout.setVisibility(View.GONE);
                            levelTitleText.setVisibility(View.GONE);
                            //setear default para caption
                            RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams)
                                    captionText.getLayoutParams();
                            // With the level views hidden, the caption gets a fixed 5dp bottom
                            // margin instead.
                            captionLayoutParams.bottomMargin = (int) AppUtils2.convertDpToPixel(5, MapsActivity.this);
                            captionText.setLayoutParams(captionLayoutParams);
                        }

                        // the seek bar only displays the level progress
                        seekBar.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                        Button okButton = dialog.findViewById(R.id.okBtn);
                        okButton.setOnClickListener(okView -> {
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                }
            });


            actionPanel.setBackground(getResources().getDrawable(R.drawable.city_info_banner_background));
            TextView titleView = actionPanel.findViewById(R.id.home_banner_title);
            // The integer resource selects which users string fills the banner title.
            if (getResources().getInteger(R.integer.is_low_ram) == 1) {
                String description = getString(R.string.heartbeat_banner_title2,
                        activeUserCount, getString(R.string.users2));
                titleView.setText(description);
            } else {
                String description = getString(R.string.heartbeat_banner_title2,
                        activeUserCount, getString(R.string.users));
                titleView.setText(description);
            }

            TextView descriptionView = actionPanel.findViewById(R.id.home_banner_description);
            descriptionView.setText(R.string.info_help_btn);
            ImageView button = actionPanel.findViewById(R.id.home_banner_CtaBtnView);
            button.setImageDrawable(getResources().getDrawable(R.drawable.baseline_navigate_next_white_36));
            button.setBackground(null);

            // Fades the banner in over 3 seconds. The filter bar is made visible when the fade
            // starts, and also if it is cancelled, so it is not left hidden.
            actionPanel.animate()

                    .alpha(1.0f)
                    .setDuration(3000)
                    .setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    getFilterPanel(MapsActivity.this).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    getFilterPanel(MapsActivity.this).setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });

            // After 6 seconds the loading view fades out, whether or not the banner's fade has
            // finished.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fadeOutLoading(showOccupancyLevel);

            }, 6000);
        } else if (showOccupancyLevel) {
            loadCityInfo();
        }

    }

    /**
     * The bottom sheet stays as it is while ads are loaded.
     */
    public final void expandBottomSheet(View View) {
        if (!adsLoaded) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public final void showReportTooltip() {
        // Shown when the flag was never written or is still true. Clicking it or letting the 10
        // second timer run sets it to false, so it appears at most once.
        if (!prefs.contains("show-report-tooltip") || prefs.getBoolean("show-report-tooltip", false)) {
            ToolTip tooltip = new ToolTip()
                    .withText(getString(R.string.click_btm))
                    .withColor(getResources().getColor(R.color.ToolTipBackground))
                    .withShadow()
                    .withScreenMargin(20)
                    .withTextColor(getResources().getColor(R.color.ToolTip))
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
            final ToolTipView toolTipView = tooltipLayout.showToolTipForView(tooltip,
                    fab);

            toolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    getTooltipLayout(MapsActivity.this).removeAllViews();
                    getPrefs(MapsActivity.this).edit().putBoolean("show-report-tooltip", false).apply();
                }
            });


            tooltipLayout.addView(toolTipView);

            // Replaces any earlier handler held in this field.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tooltip is removed after 10 seconds even without a click, and it is
                    // still marked as shown.
                    toolTipView.removeAllViews();
                    getPrefs(MapsActivity.this).edit().putBoolean("show-report-tooltip", false).apply();
                }
            }, 10000);
        }

    }

    /**
     * Skipped when ads are loaded or a bearing is already set. The zoom config is fetched only
     * when both are absent.
     */
    public final void loadCityInfo() {
        if (adsLoaded) {
            return;
        }
        if (bearing != null) {
            return;
        }
        Task task = CitiesKt.fetchCityData(cityConfig);
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                onZoomConfigLoaded(task);
            }
        });
    }

    public final void openCityInfo(View view) {
        //intent para ciudad_info
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        bundle.putString("from", "menu");
        bundle.putString("from", "menu");
        // Coordinates are added only when the user has a known location.
        if (UalabeeUser.getInstance().getLocation() != null) {

            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        AppUtils2.logEvent(MapsActivity.this, "city_info_button", bundle);

        Intent intent = new Intent(MapsActivity.this, CityInfoActivity.class);
        intent.putExtra("city-id", cityConfig.getCityId());
        intent.putExtra("extra-config-ciudad", cityConfig);
        startActivity(intent);

    }

    public final void loadHeartbeatMarkerIcon(String url, final Marker marker, float size) {
        final ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .build();
        final DataSource<CloseableReference<CloseableImage>> dataSource;
        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {

                    Log.d("MapsActivity", "setHeartbeatMarkerIcon / getImagePipeline: " + imageRequest.getSourceUri());
                    Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                    MapsActivity.this.runOnUiThread(() -> setMarkerIcon(size, copy, marker));
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }

            // Only called on the UI thread, where map markers may be changed.
            private void setMarkerIcon(float size, Bitmap bitmap, Marker marker) {
                try {
                    float iconSize = AppUtils2.convertDpToPixel(size, MapsActivity.this);
                    int w = AppUtils2.dpToPx(iconSize, MapsActivity.this);
                    int h = AppUtils2.dpToPx(iconSize, MapsActivity.this);
                    Bitmap b = Bitmap.createScaledBitmap(bitmap, w, h, true);

                    // The marker becomes visible and fades in from fully transparent over 300 ms.
                    // The fade works through the marker's alpha property.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                    // Anchoring at 0.5, 0.5 centers the icon on the marker position rather than at
                    // its bottom.
                    marker.setAnchor(0.50f, 0.50f);
                    marker.setVisible(true);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f);
                    animation.setDuration(300);
                    animation.start();

                } catch (
                        Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, CallerThreadExecutor.getInstance());

    }

    public final Task startRouteSearch(ConfigCiudad cityConfig, LatLng location, LocationRole role, CancellationToken token) {
        // Shows a loading placeholder in the field matching the role. FROM gets no placeholder.
        if (role == LocationRole.REPORT) {

            // Detaching the adapter while setting the placeholder keeps the text from triggering
            // autocomplete filtering and a dropdown. The adapter is reattached right after.
            searchInput.setAdapter(null);
            searchInput.setText(R.string.loading);
            searchInput.setAdapter(searchAdapter);
        } else if (role == LocationRole.DESTINATION) {
            destinationLabel.setText(R.string.loading);
        }

        // With a geo intent the placeholder is set but no lookup runs. Callers get null instead of
        // a task.
        if (geoIntent) {
            return null;
        }
        // The completion handler receives the same role and location, so the resolved address goes
        // to the field that requested it.
        Task task = ReverseGeocoder.reverseGeocode(cityConfig, location, this, token);
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                onAddressResolved(role, location, task);
            }
        });
        return task;
    }

    public final void onRecenterClicked(View view) {
        showRechargePrompt();
    }


    public final void loadStopMarkerIcon(Stop stop, Marker marker, float size) {
        final ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(stop.getTransportType().getIcon()))
                .build();
        final DataSource<CloseableReference<CloseableImage>> dataSource;
        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {
                    Log.d("MapsActivity", "setStopMarkerIcon / stop.getTransportType().getIcon(): " + imageRequest.getSourceUri());
                    Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                    MapsActivity.this.runOnUiThread(() -> setStopIcon(size, copy, stop, marker));
                    dataSource.close();

                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }

            private void setStopIcon(float size, Bitmap bitmap, Stop stop, Marker marker) {
                try {
                    float iconSize = AppUtils2.convertDpToPixel(size, MapsActivity.this);
                    int w = AppUtils2.dpToPx(iconSize, MapsActivity.this);
                    int h = AppUtils2.dpToPx(iconSize, MapsActivity.this);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    // Affected stops get an icon built by createAffectedMarkerIcon. Other stops
                    // use the scaled bitmap as it is.
                    marker.setIcon(stop.getAffected() ? AppUtils2.createAffectedMarkerIcon(scaledBitmap, MapsActivity.this, 2) : BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                    marker.setAnchor(0.50f, 0.50f);
                    marker.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, CallerThreadExecutor.getInstance());

    }

    /** An autocomplete pick, once its position is known, goes to the trip preview as the destination. */
    static class PlaceDetailsListener implements OnCompleteListener<com.fenrevo.fenrevo.objects.PlaceAutocomplete> {
        final MapsActivity activity;

        PlaceDetailsListener(MapsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(@NonNull Task<com.fenrevo.fenrevo.objects.PlaceAutocomplete> task) {
            com.fenrevo.fenrevo.objects.PlaceAutocomplete place = task.isSuccessful() ? task.getResult() : null;
            if (place == null || place.getLocation() == null) {
                Toast.makeText(activity, "Error al buscar direccion. Por favor, reintente nuevamente", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.addressText = place.toString();
            activity.openSearchPreview(place.getLocation(), true, false);
        }
    }

    /**
     * The first suggestion of a typed search goes to the trip preview as the destination. With no
     * request made (limit reached) or no result there is nothing to open; PlaceSearch already told
     * the user when nothing was found.
     */
    static class PlaceSearchListener implements OnCompleteListener<JSONObject> {
        final MapsActivity activity;
        final boolean requested;
        final String query;

        PlaceSearchListener(MapsActivity activity, boolean requested, String query) {
            this.activity = activity;
            this.requested = requested;
            this.query = query;
        }

        @Override
        public void onComplete(@NonNull Task<JSONObject> task) {
            if (!requested || !task.isSuccessful() || task.getResult() == null) {
                return;
            }
            com.fenrevo.fenrevo.objects.PlaceAutocomplete place = new com.fenrevo.fenrevo.objects.PlaceAutocomplete(task.getResult(), false, "here");
            if (place.getLocation() == null) {
                return;
            }
            Bundle params = new Bundle();
            params.putString("query", query);
            AppUtils2.logEvent(activity, "here_maps_request_single", params);
            activity.addressText = place.toString();
            activity.openSearchPreview(place.getLocation(), true, false);
        }
    }

    /** Reloads the city's bike stations on every tick and redraws them around the camera. */
    static class AutoRefreshTimer extends CountDownTimer {
        final MapsActivity activity;
        final ConfigCiudad config;

        AutoRefreshTimer(MapsActivity activity, long millisInFuture, long interval, ConfigCiudad config) {
            super(millisInFuture, interval);
            this.activity = activity;
            this.config = config;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            app.geo.BikeStationsFetcher.INSTANCE.fetchBikeStations(config).addOnCompleteListener(task -> {
                if (task.getResult() != null) {
                    setBikeStations(activity, (ArrayList) task.getResult());
                    setBikeStationsLoaded(activity, true);
                    if (activity.googleMap != null) {
                        activity.refreshMarkersBikeStations(activity.googleMap.getCameraPosition().zoom,
                                activity.googleMap.getCameraPosition().target);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            countdownStarted = false;
        }
    }

    /** The city found at the user's position is applied; with none, the city picker opens when no city is stored. */
    static class CityResultListener implements OnCompleteListener {
        final MapsActivity activity;

        CityResultListener(MapsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(@NonNull Task task) {
            if (task.isSuccessful() && task.getResult() != null) {
                activity.onConfigLoaded(task);
            } else {
                activity.onLocationReceived(null);
            }
        }
    }

    /** End of the report sheet's slide out: the sheet is gone and the map is back to its normal state. */
    static class BottomSheetHideListener extends android.animation.AnimatorListenerAdapter {
        final MapsActivity activity;

        BottomSheetHideListener(MapsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The container's animator keeps its listener, so it is dropped before the next showing.
            activity.bottomSheetContainer.animate().setListener(null);
            activity.bottomSheetContainer.setVisibility(View.GONE);
            activity.reportPanel.setVisibility(View.VISIBLE);
            heartbeatRequestPending = false;
            AppUtils.Companion.setShowingUserReport(false);
            if (activity.googleMap != null) {
                activity.updateMapPadding();
            }
        }
    }

    /** End of the active-users banner's fade: the banner goes, then the city info follows when asked for. */
    static class LoadingFadeListener extends android.animation.AnimatorListenerAdapter {
        final MapsActivity activity;
        final boolean showCityInfo;

        LoadingFadeListener(MapsActivity activity, boolean showCityInfo) {
            this.activity = activity;
            this.showCityInfo = showCityInfo;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.actionPanel.animate().setListener(null);
            activity.actionPanel.setVisibility(View.GONE);
            if (showCityInfo) {
                activity.loadCityInfo();
            }
        }
    }

    /** End of the tip's fade: the tip panel goes. */
    static class HintFadeListener extends android.animation.AnimatorListenerAdapter {
        final MapsActivity activity;

        HintFadeListener(MapsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.actionPanel.animate().setListener(null);
            activity.actionPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Once removed places are gone from the device, favPlaces shows every loaded place beside the
     * home/work entries, and later loads take the retry path (refreshFavPlaces).
     */
    static class DataLoadedListener implements OnCompleteListener {
        final MapsActivity activity;
        final ArrayList places;
        final int pass;

        DataLoadedListener(MapsActivity activity, ArrayList places, int pass) {
            this.activity = activity;
            this.places = places;
            this.pass = pass;
        }

        @Override
        public void onComplete(@NonNull Task task) {
            for (FavPlace place : new ArrayList<FavPlace>(places)) {
                if (!activity.favPlaces.contains(place)) {
                    activity.favPlaces.add(place);
                }
            }
            Collections.sort(activity.favPlaces);
            ArrayList<FavPlace> shown = new ArrayList<>();
            for (FavPlace place : (ArrayList<FavPlace>) activity.favPlaces) {
                if (!"add_place_placeholder".equals(place.getType())) {
                    shown.add(place);
                }
            }
            if (activity.placesAdapter != null) {
                activity.placesAdapter.notifyDataSetChanged();
            }
            if (activity.favoritesAdapter != null) {
                activity.favoritesAdapter.setFavPlaces(shown);
            }
            setRetryCount(activity, pass + 1);
        }
    }

    /** Icon of an ad marker that is not highlighted: the ad's icon, sized by the zoom like stop icons. */
    static class AdIconSubscriber extends BaseBitmapDataSubscriber {
        final MapsActivity activity;
        final DataSource dataSource;
        final ImageRequest request;
        final AdMarker adMarker;
        final float zoom;
        final Ad ad;

        AdIconSubscriber(MapsActivity activity, DataSource dataSource, ImageRequest request, AdMarker adMarker, float zoom, Ad ad) {
            this.activity = activity;
            this.dataSource = dataSource;
            this.request = request;
            this.adMarker = adMarker;
            this.zoom = zoom;
            this.ad = ad;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            if (!dataSource.isFinished() || bitmap == null) {
                return;
            }
            Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
            activity.runOnUiThread(() -> {
                if (copy == null) return;
                int side = AppUtils2.dpToPx(AppUtils2.convertDpToPixel(zoom * 0.6f, activity), activity);
                adMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(copy, side, side, true)));
                if (!adMarker.isHidden()) {
                    adMarker.getMarker().setVisible(true);
                }
            });
            dataSource.close();
        }

        @Override
        protected void onFailureImpl(DataSource dataSource) {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /** A stored review mark is also kept on the user in memory. */
    static class ReviewUpdateListener implements OnCompleteListener<Void> {
        final MapsActivity activity;
        final Map<String, Object> values;

        ReviewUpdateListener(MapsActivity activity, Map<String, Object> values) {
            this.activity = activity;
            this.values = values;
        }

        @Override
        public void onComplete(@NonNull Task<Void> task) {
            if (task.isSuccessful()) {
                UalabeeUser.getInstance().setAppLastReview(true);
            } else if (task.getException() != null) {
                FirebaseCrashlytics.getInstance().recordException(task.getException());
            }
        }
    }

    /** The cancel button hides itself and the main buttons come back. */
    static class CancelFabHideRunnable implements Runnable {
        final MapsActivity activity;

        CancelFabHideRunnable(MapsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.cancelFab.setVisibility(View.GONE);
            activity.fab.setVisibility(View.VISIBLE);
            activity.reportFab.setVisibility(View.VISIBLE);
        }
    }
}
