package com.fenrevo.fenrevo.activities;

import app.permissions.PermissionRequester;

import app.adapters.AffectedRouteAdapter;
import app.adapters.MarkerInfoAdapter;

import app.base.BaseActivity;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import app.dialog.AlertDetailsDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.GpsArrival;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;

import app.geo.UserReportsFetcher;
import app.geo.NearbyStopsLoader;
import app.geo.AffectedRoutesFetcher;
import app.util.AnalyticsHelper;
import app.util.AppUtils2;
import app.text.DateFormatter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    public GoogleMap googleMap;

    public RelativeLayout bottomBar;

    public ConstraintLayout rootLayout;

    public TextView distanceView;

    public ImageView iconView;

    public LinearLayoutCompat actionPanel;

    public View anchorView;

    public RelativeLayout filterPanel;

    public ExtendedFloatingActionButton fab;

    public FrameLayout bottomPadFrame;

    public SimpleDraweeView profileImage;

    public ConfigCiudad cityConfig;
    public PermissionRequester dataHolder;

    public SharedPreferences cityPrefs;
    public SharedPreferences appPrefs;
    public File cacheFile;

    public BroadcastReceiver networkReceiver2;

    public String iconA;

    public final NetworkReceiver networkReceiver = new NetworkReceiver();

    public boolean autoCenter2 = true;

    public CancellationTokenSource cancellationSource = new CancellationTokenSource();

    public final ArrayList pendingMarkers = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();

    public boolean cameraMoved = false;
    public long lastRefreshTime = 0L;
    public boolean cityLoaded = false;
    public boolean autoCenter = true;
    public boolean adsLoaded = false;

    public int bottomPaddingDp;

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
                centerOnUserLocation();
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

                            showAdMarker(MapsActivity.this, adMarker);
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

                    forwardMarkerClick(MapsActivity.this, marker);

                    return true;
                }

                if (marker.getTag() instanceof UserReport) {

                    // While isBusy holds, a tap on a report is ignored, but its info window still
                    // shows below.
                    if (!isBusy(MapsActivity.this)) {
                        handleUserReport(MapsActivity.this, (UserReport) marker.getTag(), marker);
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

                        // The quoted 'Z' is matched as a literal, not as a zone. The time is
                        // therefore read in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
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
                                                Date pastDate2 = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                                since = dateFormatter1.format(pastDate2);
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
                                        Date pastDate2 = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                        since = dateFormatter1.format(pastDate2);
                                        userSince.setText(Html.fromHtml(getString(R.string.user_since, since)));
                                    }
                                } else {
                                    selectedLevel = AppUtils2.levels.get(0);
                                    levelLabel.setText(Html.fromHtml(getString(R.string.user_level, AppUtils2.levels.get(0).getName())));

                                    userScore.setText(Html.fromHtml(getString(R.string.user_score, 0)));

                                    DateFormatter dateFormatter1 = new DateFormatter();
                                    Date pastDate2 = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
                                    since = dateFormatter1.format(pastDate2);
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
                if (getMapBounds(MapsActivity.this).contains(getMap(MapsActivity.this).getCameraPosition().target)) {
                    if (!isPermissionDenied(MapsActivity.this)) {
                        // Reports are fetched only when no fetch is in flight and the camera has
                        // moved at least 40 from the last fetched point, or nothing has been
                        // fetched yet.
                        if (!AnalyticsHelper.Companion.isDisabled() && !isSearching(MapsActivity.this) && (getDestinationLatLng(MapsActivity.this) == null || AppUtils2.distanceBetween(getDestinationLatLng(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40)) {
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
                                if (!isSheetExpanded(MapsActivity.this) && (getCameraTarget(MapsActivity.this) == null || AppUtils2.distanceBetween(getCameraTarget(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40)) {

                                    // setSheetExpanded(true) blocks another stops fetch until
                                    // onStopsLoaded resets it. The reset runs on success and on
                                    // failure.
                                    setSheetExpanded(MapsActivity.this, true);

                                    Task<Object[]> task = NearbyStopsLoader.findNearbyStops(getMap(MapsActivity.this).getCameraPosition().target, zoomLevel, getCityConfig(MapsActivity.this), getPrefs2(MapsActivity.this).getBoolean(getString(R.string.last_startup), false));
                                    task.addOnCompleteListener(task2 -> onStopsLoaded(zoomLevel, task2));
                                }

                                // contains relies on TransportType.equals, so the match depends on
                                // what that method compares against this probe.
                                if (getCityConfig(MapsActivity.this).getTransportTypes().contains(new TransportType(5, "", "", "", "", false, null, ""))) {
                                    moveCamera(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().zoom, getMap(MapsActivity.this).getCameraPosition().target);
                                }
                            }

                        } else {

                            // A new CancellationTokenSource is created only once the previous
                            // location task has finished. While that task is still running, the
                            // new request reuses its token, so one cancel stops both.
                            if (getLocationTask(MapsActivity.this).isComplete()) {
                                cancellationSource = new CancellationTokenSource();
                            }
                            setLocationTask(MapsActivity.this, requestRoutes(MapsActivity.this, getCityConfig(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target, LocationRole.REPORT, cancellationSource.getToken()));

                            // The toolbar is made visible before it fades in. The distance text is
                            // hidden only after it has faded out.
                            getToolbarLayout(MapsActivity.this).animate().setDuration(200).alpha(1.0f).withStartAction(() -> showLoadingIndicator()).start();

                            getDistanceText(MapsActivity.this).animate().setDuration(200).alpha(0.0f).withEndAction(() -> hideLoadingIndicator()).start();

                            Task<ArrayList> task = AffectedRoutesFetcher.fetchAffectedRoutes(getMap(MapsActivity.this).getCameraPosition().target, getCityConfig(MapsActivity.this), MapsActivity.this);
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

                        // When isPermissionDenied holds, the camera goes to moveToCoordinates
                        // unless isNavigating is set. In that case only the flag is cleared.
                        if (!isNavigating(MapsActivity.this)) {
                            moveToCoordinates(MapsActivity.this, 1000.0, getMap(MapsActivity.this).getCameraPosition().target);
                        } else {
                            setNavigating(MapsActivity.this, false);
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

                    // applyZoom runs only after the camera has moved at least 40 from the last
                    // applied point, or when none is stored yet.
                    if (getCurrentLatLng2(MapsActivity.this) == null || AppUtils2.distanceBetween(getCurrentLatLng2(MapsActivity.this), getMap(MapsActivity.this).getCameraPosition().target) >= 40) {
                        setCurrentLatLng(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().target);
                        applyZoom(MapsActivity.this, getMap(MapsActivity.this).getCameraPosition().zoom);
                    }
                }

                // Log an impression for each ad marker that becomes visible for the first time
                if (getRoutes(MapsActivity.this) != null && !getRoutes(MapsActivity.this).isEmpty()) {
                    for (Ad ad2 : (ArrayList<Ad>) getRoutes(MapsActivity.this)) {
                      for (AdMarker adMarker : ad2.getMarkers()) {
                          // An ad marker logs an impression only when it is visible, not hidden,
                          // inside the current visible region, and its id is not yet in
                          // getMapShapes. The id is added before logging, so each id logs at most
                          // once while it stays there.
                          if (adMarker.getMarker().isVisible() && !adMarker.isHidden() && !getMapShapes(MapsActivity.this).contains(adMarker.getId()) && getMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                              getMapShapes(MapsActivity.this).add(Integer.valueOf(adMarker.getId()));

                              Bundle eventData = new Bundle();
                              eventData.putInt("ad_id", ad2.getAd_id());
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
                                for (UserReport currentReport : (ArrayList<UserReport>) getStopMarkers(MapsActivity.this)) {
                                    if (currentReport.getId().equals(report.getId())) {
                                        add = false;
                                    }
                                }

                                if (add) {
                                    getStopMarkers(MapsActivity.this).add(report);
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
                updateStops(MapsActivity.this, getBusStops(MapsActivity.this), getStopMarkers(MapsActivity.this));
            }

            private void showNearbyStops(Object[] result, float initialZoom) {
                try {
                    ArrayList<Stop> stopList = (ArrayList<Stop>) result[0];
                    if (stopList != null) {
                        drawRoutes(MapsActivity.this, stopList, initialZoom);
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
                            drawAffectedRoutes(MapsActivity.this, affectedRoutes, initialZoom);
                        }
                    } else {
                        // A null affected-routes array clears getStopMarkers2 the same way. The
                        // cached JSON is kept.
                        Iterator<Marker> iterator = getStopMarkers2(MapsActivity.this).iterator();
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

    /**
     * Passed to requestRoutes; within this class only REPORT is used.
     */
    public enum LocationRole {
        FROM, DESTINATION, REPORT
    }
}
