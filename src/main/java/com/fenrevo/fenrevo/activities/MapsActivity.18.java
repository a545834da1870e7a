package com.fenrevo.fenrevo.activities;

import adapters.AffectedRoutesAdapter;
import app.adapters.FavPlacesAdapter2;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.ReportTypeAdapter;

import base.BaseActivity;

import database.MissionDao;

import formatting.DateFormatter;

import android.animation.Animator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Mission;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import app.geo.AdvertisingIdReporter;

import app.util.AnalyticsHelper;
import utils.AppUtils;
import app.util.AppUtils2;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Static, so the flag is shared by every instance of this activity.
     */
    public static boolean pinSelectionMode;
    public ImageView cameraIcon;
    public Bitmap reportPhoto;
    public FrameLayout sendReportButton;
    public EditText reportEditText;
    public GoogleMap googleMap;
    public LinearLayout actionPanel;
    public PlaceAutocompleteAdapter searchAdapter;
    public TextView durationLabel;
    public ProgressDialog progressDialog;
    public String selectedDuration;
    public View dimOverlay;
    public String bikeStationIconUrl;
    public SimpleDraweeView profileImage;
    public String currentAddress;
    public FrameLayout mapContainer;
    public Dialog messageDialog;
    public TextView reportTypeTitle;
    public JSONArray reportsArray;
    public TextView infoText;
    public TextView statusText;
    public ConstraintLayout bottomControls;
    public BottomSheetBehavior bottomSheetBehavior;
    public FavPlacesAdapter2 favPlacesAdapter;
    public ExtendedFloatingActionButton reportFab;
    public BottomSheetBehavior reportSheetBehavior;
    public LinearLayout headerLayout;
    public ExtendedFloatingActionButton trackingFab;
    public ExtendedFloatingActionButton locationFab;
    public RelativeLayout headerPanel;
    public boolean reportModeActive;
    public Dialog sendingDialog;
    public RelativeLayout reportHeader;
    public ExtendedFloatingActionButton sendReportFab;
    public ConfigCiudad cityConfig;
    public RecyclerView reportTypesList;
    public String originAddress;
    public BottomNavigationView bottomNav;
    public FrameLayout mapOverlay;
    public float currentZoom;
    public AutoCompleteTextView searchInput;
    public String destinationAddress;
    public float previousZoom;
    public RecyclerView affectedRoutesList;
    public MaterialButton confirmButton;
    public TextView affectedRoutesHint;
    public LinearLayoutCompat userInfoLayout;
    public ImageView photoImage;
    public TextView photoHint;
    public TextView countText;
    public final ArrayList stopMarkers = new ArrayList<>();
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public final ArrayList bikeStationMarkers = new ArrayList<>();
    /**
     * Default bounds, used by centerOnDestination when the city config corners cannot form valid
     * bounds.
     */
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    /**
     * Starts as the task of a fresh TaskCompletionSource, which never completes, so the first
     * lookup in centerOnDestination keeps the initial cancellationSource.
     */
    public Task pendingTask = new TaskCompletionSource<>().getTask();
    public ArrayList bikeStations = new ArrayList<>();
    public final ArrayList pendingMarkers = new ArrayList<>();
    public ArrayList reportTypes = new ArrayList<>();
    public ArrayList affectedRoutes = new ArrayList<>();
    public boolean reportHeaderAnimating = false;
    public long lastRefreshMillis = 0L;
    public boolean cityLoaded = false;
    public boolean firstRunFlag = true;
    public boolean cameraMoved = false;
    public boolean markersVisible = false;
    public boolean showSendReportFab = false;
    public int bottomNavHeight;

    public enum CameraMoveReason {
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

    public enum AddressTarget {
        FROM,
        DESTINATION,
        REPORT
    }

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
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(bikeStationIconUrl)).build();
            DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                public final void addStationMarkers(LatLng lng, float markerZoom, Bitmap bitmap) {
                    try {
                        MapsActivity activity = MapsActivity.this;
                        Bitmap circleBitmap = AppUtils2.createCircleBitmap(activity,
                                Color.parseColor(MapsActivity.getBikeStationColor(activity)), 16, 16, 3);
                        int iconSize = AppUtils2.dpToPx(25.0F, MapsActivity.this);
                        for (CityBikesStation station : (ArrayList<CityBikesStation>) MapsActivity.getBikeStations(MapsActivity.this)) {
                            // Only stations within distance 800 of the center, as computed by
                            // distanceBetween, get a marker.
                            if (AppUtils2.distanceBetween(lng, new LatLng(station.getLat(), station.getLng())) <= 800) {
                                Marker marker = MapsActivity.getGoogleMap(MapsActivity.this)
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
                        MapsActivity.this.runOnUiThread(() -> addStationMarkers(center, zoom, bitmap));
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
                        MapsActivity.getDrawerProfileImage(MapsActivity.this)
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
                    if (MapsActivity.getSettings(MapsActivity.this).contains("show-routines-on-profile")
                            && MapsActivity.getSettings(MapsActivity.this).getBoolean("show-routines-on-profile", false)) {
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
        reportSheetBehavior.setPeekHeight(0, true);
        reportSheetBehavior.setState(4);
        closeReportPanel();
    }

    // Retries up to four times while the user has no Firebase id token
    public void loadCityData(Integer attempt) {
        // Once attempt reaches 4 without a token the activity finishes.
        if (UalabeeUser.getInstance().getFirebaseIdToken() == null) {
            if (attempt.intValue() < 4) {
                UalabeeUser.getInstance().ensureValidToken(this)
                        .addOnCompleteListener(task -> onTokenEnsured(attempt, task));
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
                                    MapsActivity.onCityDataReady(activity);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public final synchronized void centerOnDestination(LatLng lng) {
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
            if (bounds.contains(lng)) {
                moveCameraTo(CameraMoveReason.CENTER_ON_ADDRESS, lng, 0.0F, null);
                ConfigCiudad config = cityConfig;
                // City id 8 is centered on but gets no address lookup.
                if (config != null && config.getCityId() != 8) {
                    // A new token source is made only once the previous lookup has completed;
                    // while one is still running, the new lookup shares its token.
                    if (pendingTask.isComplete()) {
                        cancellationSource = new CancellationTokenSource();
                    }
                    pendingTask = resolveAddress(cityConfig, lng, AddressTarget.REPORT, cancellationSource.getToken());
                }
            } else {
                showMessage("El destino debe estar dentro de " + cityConfig.getCityName() + "!", 0);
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
        if (!reportModeActive) {
            return;
        }
        reportModeActive = false;
        dimOverlay.setVisibility(8);
        headerPanel.animate().translationY(0.0F).setDuration(500L).setInterpolator(new AnticipateOvershootInterpolator());
        // The flag keeps a second hide animation from starting while one is running; only
        // onAnimationEnd clears it.
        if (!reportHeaderAnimating) {
            reportHeaderAnimating = true;
            reportHeader.animate().translationY(reportHeader.getHeight() * -1).setListener(new Animator.AnimatorListener() {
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
        reportPhoto = null;
        photoImage.setImageBitmap(null);
        photoHint.setVisibility(0);
        cameraIcon.setImageResource(2131231186);
        for (ReportType reportType : (ArrayList<ReportType>) reportTypes) {
            reportType.setSelected(false);
        }
        reportTypesList.setAdapter(new ReportTypeAdapter(reportTypes, type -> onReportTypeSelected(type), -2, true, 11.0F,
                AppUtils2.dpToPx(42.0F, this)));
        reportEditText.setText("");
        durationLabel.setText(getString(2132017579));
        selectedDuration = null;
        clearBikeStationMarkers();
        showSendReportFab = false;
        // Bottom padding treats bottomNavHeight as dp and adds 10%: 56 gives 61.6 dp, converted to
        // pixels.
        googleMap.setPadding(0, headerLayout.getHeight() - AppUtils2.dpToPx(40.0F, this), 0,
                (int) AppUtils2.dpToPxFloat((float) (bottomNavHeight * 1.1), this));
        // The overlay adds 8 before scaling: 56 gives (56 + 8) * 1.1 = 70.4 dp.
        mapOverlay.setPadding(0, headerLayout.getHeight() - AppUtils2.dpToPx(40.0F, this), 0,
                (int) AppUtils2.dpToPxFloat((float) ((bottomNavHeight + 8) * 1.1), this));
        bottomNav.clearAnimation();
        bottomNav.animate().translationY(0.0F).setDuration(500L);
        bottomControls.setVisibility(0);
    }

    public final void onReportCancelClick(View view) {
        reportSheetBehavior.setPeekHeight(0, true);
        reportSheetBehavior.setState(4);
        closeReportPanel();
    }

    public final void onReportSent(JSONObject report, Task task) {
        if (task.isSuccessful()) {
            JSONObject result = (JSONObject) task.getResult();
            System.out.println("jsonObject = " + result);
            // The sending dialog is dismissed on both success and failure.
            Dialog dialog = sendingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (result != null) {
                try {
                    // "429": too many reports sent
                    if (result.getString("result").equals("429")) {
                        Dialog rateLimitDialog = createRateLimitDialog(this);
                        sendReportButton.setEnabled(true);
                        rateLimitDialog.show();
                    } else {
                        // The panel is closed before sharing and moving the camera; if a key read
                        // below fails, the exception is printed and the panel stays closed.
                        reportSheetBehavior.setPeekHeight(0, true);
                        reportSheetBehavior.setState(4);
                        closeReportPanel();
                        // The display name is URL-encoded for the referrerName query parameter.
                        String displayName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        shareReport("https://reports.example/user_reports/" + result.getString("report_id") + "?invitedby="
                                + UalabeeUser.getInstance().getUserId() + "&referrerName=" + Uri.encode(displayName)
                                + "&logEvent=share_user_report",
                                "Reporte de " + reportTypeTitle.getText().toString() + " - " + report.getString("address"),
                                "Reportado por " + UalabeeUser.getInstance().getDisplayName() + ", "
                                + new DateFormatter().format(new Date()), report, this);
                        googleMap.setPadding(0, headerPanel.getHeight(), 0,
                                (int) AppUtils2.dpToPxFloat((float) (this.bottomNavHeight * 1.1), this));
                        // Reads lat and lng from the report's own "report_location", not from the
                        // server result.
                        double lat = report.getJSONObject("report_location").getDouble("lat");
                        double lng = report.getJSONObject("report_location").getDouble("lng");
                        LatLng reportLocation = new LatLng(lat, lng);
                        moveCameraTo(CameraMoveReason.SHOW_USER_REPORT_AFTER_OF_SAVE, reportLocation, 0.0F, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, 2132018502, 0).show();
            }
        } else {
            Dialog dialog = sendingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            Toast.makeText(this, 2132018502, 0).show();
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
        moveCameraTo(CameraMoveReason.CENTER_ON_ADDRESS, lng, 0.0F, null);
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
        findViewById(2131362601).setVisibility(0);
    }

    public final void onAffectedRoutesLoaded(int code, Object data, ArrayList routes) {
        if (affectedRoutesList.getAdapter() != null) {
            // Copy first, since routes may be the same list as affectedRoutes, and clearing that
            // list would also empty the source.
            ArrayList routesCopy = new ArrayList<>(routes);
            affectedRoutes.clear();
            affectedRoutes.addAll(routesCopy);
            affectedRoutesList.setAdapter(null);
            affectedRoutesList.setAdapter(new AffectedRoutesAdapter(affectedRoutes, true));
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
        trackingFab.setIcon(ContextCompat.getDrawable(this, 2131231224));
        // Turns off the analytics helper along with resetting the tracking icon.
        AnalyticsHelper.Companion.setEnabled(false);
    }
}
