package com.fenrevo.fenrevo.activities;
import app.adapters.BottomSheetController;

import app.base.BaseActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;

import app.geo.SurveyTransportTypes;
import app.util.AnalyticsHelper;
import app.util.AppUtils2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MapsActivity extends BaseActivity
        implements OnMapReadyCallback {
    public static long adRotationTime = 8000L;
    /**
     * Static, so it is shared across instances. It is cleared whenever onPause cancels the timer,
     * which lets the next onResume restart the countdown exactly once.
     */
    public static boolean countdownStarted;
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public ImageView iconView;
    public GoogleMap googleMap;
    public ProgressBar progressBar;
    public String iconA;
    public String iconB;
    public int iconAWidth;
    public int iconAHeight;
    public int iconBWidth;
    public int iconBHeight;
    public float iconAAnchorX;
    public float iconAAnchorY;
    public float iconBAnchorX;
    public float iconBAnchorY;
    public boolean customIcons;
    public CountDownTimer autoRefreshTimer;
    public SharedPreferences prefs;
    public String selectedCityName;
    public BadgeDrawable badge;
    public View rootView;
    public Dialog loadingDialog;
    public AlertDialog activeDialog;
    public FrameLayout adContainer;
    public boolean reviewPromptEligible;
    public Bitmap pinBitmap;
    public View onlineLayout;
    public View offlineLayout;
    public SimpleDraweeView profileImage;
    public ExtendedFloatingActionButton fab;
    public BottomSheetBehavior bottomSheetBehavior;
    public NestedScrollView bottomScrollView;
    public LinearLayoutCompat actionPanel;
    public TextView hintText;
    public String selectedDuration;
    public SharedPreferences cityPrefs;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    /**
     * The TaskCompletionSource is not kept, so this placeholder task never completes. It only
     * keeps the field non-null until a real task is assigned.
     */
    public Task pendingTask =
            new TaskCompletionSource<>().getTask();
    public final ArrayList favPlaces = new ArrayList<>();
    public ArrayList bikeStations = new ArrayList<>();
    public ArrayList ads = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public final ArrayList markers = new ArrayList<>();
    public boolean favLinesAllowed = false;
    public long messageCount = 0L;
    public boolean permissionResultReceived = false;
    public boolean centerOnLocationPending = false;
    public boolean cityLoaded = false;
    public ConfigCiudad cityConfig;
    public ArrayList allFavPlaces = new ArrayList<>();
    public ImageView profileRoutinesView;
    public ImageView photoImage;
    public TextView photoHint;
    public ImageView cameraIcon;
    public BottomNavigationView bottomNav;
    public boolean adsLoaded = false;
    public boolean autoRefreshPaused = false;
    public boolean trackingActive;
    public ArrayList cachedStops = null;
    public String selectedReportId;
    public Handler fabShrinkHandler;
    public BroadcastReceiver locationProviderReceiver;
    public BroadcastReceiver connectivityReceiver;
    public BottomSheetController favoritesAdapter;
    public boolean skipCenterOnLocation;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        }
        handleIntent();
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
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 0);
        }
        // Only the presence of the key marks the first-launch alarm as done. The stored value,
        // false, is never read here, so alarm type 1 is scheduled once per install.
        if (!prefs.contains("pref-key-first-launch")) {
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 1);
            prefs.edit().putBoolean("pref-key-first-launch", false).apply();
        }
        // Both the remote flag and the resource boolean must be true. The saved flag is written
        // before scheduling alarm type 3, so it fires at most once.
        boolean dataCollectionEnabled = FirebaseRemoteConfig.getInstance().getBoolean("goascendal_enabled")
                && getResources().getBoolean(2131034117);
        boolean dataCollectionAlertSaved = prefs.getBoolean("data_collection_alert_saved", false);
        if (dataCollectionEnabled && !dataCollectionAlertSaved) {
            prefs.edit().putBoolean("data_collection_alert_saved", true).apply();
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 3);
        }
        // Clearing the data keeps a deep link from being handled again after the activity comes
        // back.
        if (getIntent() != null) {
            getIntent().setData(null);
        }
        // These unregistrations pair with the registrations in onResume and must stay in step with
        // them.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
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
            unregisterReceiver(locationProviderReceiver);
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
            onPermissionGranted(6, rootView);
            permissionResultReceived = true;
            updateLocationButton();
        } else if (requestCode == 7) {
            hidePermissionRationale();
            onPermissionGranted(7, rootView);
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
                    centerMap(1000.0, center);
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
                centerOnUserLocation();
                centerOnLocationPending = false;
            }
            permissionResultReceived = true;
            updateLocationButton();
            startLocationUpdates();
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
                    .getBoolean(getString(2132018280), false));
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
            showFeedbackDialog();
        }
        if (getIntent().getBooleanExtra("nps_request", false)) {
            getIntent().putExtra("nps_request", false);
            showNpsDialog();
        }
        if (!AppUtils2.isOnline(this)) {
            profileImage.setActualImageResource(2131231522);
            offlineLayout.setVisibility(View.VISIBLE);
            onlineLayout.setVisibility(View.GONE);
        } else {
            loadUserProfile();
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
            loadCityConfig();
        }
        updateLocationButton();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(locationProviderReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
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
                    badge.setBackgroundColor(getResources().getColor(2131099676));
                    badge.setNumber((int) unreadCount);
                    badge.setVisible(true);
                } else {
                    badge.clearNumber();
                    // When the key is absent, getBoolean returns its default of true. The check
                    // therefore reduces to "never written", and the dot stays until the key is
                    // saved.
                    if (!prefs.contains("first-time-show-chat") && prefs.getBoolean("first-time-show-chat", true)) {
                        badge.setBackgroundColor(getResources().getColor(2131100936));
                        badge.setVisible(true);
                    } else {
                        badge.setVisible(false);
                    }
                }
            }
            if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
                loadFavoriteRoutes();
            }
        }
        configureMap(googleMap, this);
        refreshHomeShortcuts();
        FavPlace home = findFavPlace("home", allFavPlaces);
        FavPlace work = findFavPlace("work", allFavPlaces);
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
            performMapAction(MapAction.CENTER_IN_MY_LOCATION, null, 0.0F, null);
        } else {
            companion.setCameraRestored(true);
            skipCenterOnLocation = false;
        }
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        // The overload that takes the export flag exists from API 33. With it, the receiver is not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(locationProviderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationProviderReceiver, filter);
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
                        .addOnCompleteListener(task -> onTransportTypeSurveyLoaded(task));
            }
        }
        boolean showIncentive = FirebaseRemoteConfig.getInstance().getBoolean("show_incentive_notification");
        boolean incentiveEnabled = FirebaseRemoteConfig.getInstance().getBoolean("enable_incentive_notification");
        boolean incentiveAlarmSet = prefs.getBoolean("incentive_notification_alarm_set", false);
        // Incentive alarm type 5 requires both remote flags and no stored alarm flag.
        if (showIncentive && incentiveEnabled && !incentiveAlarmSet) {
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 5);
        }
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
            for (final Marker marker : (ArrayList<Marker>) markers) {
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
                    bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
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
                        MapsActivity.showStatus(MapsActivity.this, "No tienes una app para compartir", -1);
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

}
