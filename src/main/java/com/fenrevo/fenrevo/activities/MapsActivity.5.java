package com.fenrevo.fenrevo.activities;

import ui.HintBubble;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.HomeActionAdapter;

import base.BaseActivity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.smartlook.android.core.api.Smartlook;

import util.AppUtils;
import util.NotificationPermissionHelper;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Rotation interval for ads on the stop-details screens, in milliseconds (8000 ms = 8 s). It
     * is passed on to other screens as an extra.
     */
    public static long adsRotationTimeStopDetails = 8000L;
    public ImageView cameraIcon;
    public View onlineLayout;
    public ImageView missionsHintImage;
    public LocationManager locationManager;
    public View profileRoutinesView;
    public ImageView notificationHintImage;
    public ProgressBar progressBar;
    public FrameLayout loadingOverlay;
    public ImageView setupRoutineHintImage;
    public RelativeLayout mapOverlay;
    public ImageView chatHintImage;
    public TextView destinationLabel;
    public EditText reportEditText;
    public ToolTipRelativeLayout tooltipLayout;
    public GoogleMap googleMap;
    public LinearLayout transportTypesButton;
    public PlaceAutocompleteAdapter searchAdapter;
    public TextView transportTypesLabel;
    public FavPlace selectedFavPlace;
    public LinearLayout bottomLayout;
    public SharedPreferences defaultPrefs;
    public TextView hintText;
    public FrameLayout setupRoutineContainer;
    public ProgressDialog progressDialog;
    public View rootView;
    public View dimOverlay;
    public String reportAddress;
    public String cityLabel;
    public LatLng originLatLng;
    public SimpleDraweeView profileImage;
    public LatLng destinationLatLng;
    public LatLng cameraTarget;
    public View bottomSheetOverlay;
    public LatLng selectedLatLng;
    public FrameLayout bottomSheetContainer;
    public TextView reportTitleView;
    public int selectedPosition;
    public CardView approvalCard;
    public CardView chatCard;
    public TextView distanceView;
    public BroadcastReceiver connectivityReceiver;
    public TextView addressLabel;
    public Task locationTask;
    public TextView countText;
    public TextView reporterLabel;
    public SimpleDraweeView reportPhoto;
    public TextView statusText;
    public SimpleDraweeView reportTypeIcon;
    public Handler handler;
    public RecyclerView placesRecycler;
    public HintBubble hintBubble;
    public TextView etaText;
    public View overlayView;
    public TextView statusText2;
    public View markerOverlayView;
    public ImageView iconImage;
    public LinearLayout flagButton;
    public ConstraintLayout rootLayout;
    public RelativeLayout searchBar;
    public LottieAnimationView loadingAnimation;
    public ImageView centerPin;
    public BottomSheetBehavior bottomSheetBehavior;
    public RecyclerView favRecycler;
    public SharedPreferences prefs;
    public LinearLayout cardTypeLayout;
    public SharedPreferences notBackupPrefs;
    public RecyclerView resultsList;
    public String cityIdText;
    public View anchorView;
    public FrameLayout contentFrame;
    public ExtendedFloatingActionButton fab;
    public NestedScrollView bottomScrollView;
    public AppUpdateManager appUpdateManager;
    public BroadcastReceiver providersReceiver;
    public BottomSheetBehavior bottomSheet;
    public LinearLayout bottomSheet2;
    public ExtendedFloatingActionButton locationFab;
    public boolean showReviewDialog;
    public TextView etaText2;
    public ExtendedFloatingActionButton reportFab;
    public RelativeLayout filterPanel;
    public ImageView menuIcon;
    public RelativeLayout bottomBar;
    public BadgeDrawable badge;
    public RelativeLayout headerPanel;
    public String selectedReportId;
    public ExtendedFloatingActionButton cancelFab;
    public ConfigCiudad cityConfig;
    public RecyclerView reportTypeList;
    public BottomNavigationView bottomNav;
    public FrameLayout bottomPadFrame;
    public TextView titleView;
    public SharedPreferences appPrefs;
    public AutoCompleteTextView searchInput;
    public String reportTitleText;
    public LinearLayout toolbarLayout;
    public ImageView chevronIcon;
    public RecyclerView stopList;
    public MaterialButton confirmButton;
    public TextView distanceText;
    public LinearLayoutCompat actionPanel;
    public LinearLayout containerLayout;
    public SimpleDraweeView logoImage;
    public AppUtils.ResultCallback resultCallback;
    public ImageView photoImage;
    public TextView messageText;
    public TextView photoHint;
    public TextView headerText;
    public String reportTypeValue;
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public boolean sendPmfNotification = true;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();
    /**
     * Until initializeViews ends, these two tasks come from sources that are never completed, so
     * listeners attached to them do not fire. At the end of initializeViews both are replaced by
     * cancelled tasks.
     */
    public Task pendingTask = new TaskCompletionSource<Task<Void>>().getTask();
    public Task destinationTask = new TaskCompletionSource<Task<Void>>().getTask();
    public final ArrayList stopMarkers = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public boolean cameraMoved = false;
    public boolean favLinesAllowed = false;
    public long lastRefreshTime = 0L;
    public boolean cityLoaded = false;
    public boolean firstRunFlag = true;
    public boolean adsLoaded = false;
    /**
     * Gson type token used to read a single UserReport.
     */
    public final Type userReportType = new TypeToken<UserReport>() {}.getType();
    public boolean homeTooltipVisible = false;
    public boolean bottomSheetFlag = false;
    public boolean routineHintFlag = false;
    public boolean mapOverlayFlag = false;
    public final boolean compactLayout;
    public boolean isLocationEnabled;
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
        anchorView = findViewById(2131361899);

        favRecycler = findViewById(2131362481);
        resultsList = findViewById(2131362482);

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
            Smartlook.getInstance().getPreferences().setProjectKey(getString(2132018577));
            Smartlook.getInstance().start();
        }

        loadMissions();
        if (this.getIntent().getBooleanExtra("extra-show-login-invite", false)) {
            AppUtils.showLoginInvite(this, false, true);
        }
        bottomSheetOverlay = findViewById(2131362849);
        bottomSheetOverlay.setOnTouchListener((v, event) -> onPanelTouch(v, event));

        reportAddress = getString(2132018729);
        overlayView = findViewById(2131363463);
        rootLayout = findViewById(2131362470);

        bottomPadFrame = findViewById(2131362187);
        dimOverlay = bottomPadFrame.findViewById(2131362651);
        filterPanel = findViewById(2131362843);

        bottomSheetContainer = findViewById(2131361923);
        reportTitleView = bottomSheetContainer.findViewById(2131363817);
        addressLabel = bottomSheetContainer.findViewById(2131363812);
        countText = bottomSheetContainer.findViewById(2131363816);
        reporterLabel = bottomSheetContainer.findViewById(2131363814);
        reportPhoto = bottomSheetContainer.findViewById(2131363815);
        reportTypeIcon = bottomSheetContainer.findViewById(2131363818);
        placesRecycler = bottomSheetContainer.findViewById(2131363813);
        approvalCard = bottomSheetContainer.findViewById(2131363824);
        chatCard = bottomSheetContainer.findViewById(2131362153);
        distanceView = bottomSheetContainer.findViewById(2131362155);
        etaText = bottomSheetContainer.findViewById(2131363827);
        statusText2 = approvalCard.findViewById(2131363826);
        iconImage = approvalCard.findViewById(2131363825);
        flagButton = bottomSheetContainer.findViewById(2131362016);
        confirmButton = findViewById(2131363446);
        actionPanel = findViewById(2131362975);

        // The action panel is hidden only when neither fine nor coarse location permission is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            actionPanel.setVisibility(View.GONE);
        }

        headerPanel = findViewById(2131361932);
        headerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.focusOnView(MapsActivity.this, 16, MapsActivity.getBottomSheet2(MapsActivity.this));
            }
        });
        // Ignoring the bottom gesture inset keeps the system gesture area from being added to
        // these sheets' peek heights.
        BottomSheetBehavior bottomSheetBehavior3 = BottomSheetBehavior.from((LinearLayout) findViewById(2131362050));
        bottomSheetBehavior3.setGestureInsetBottomIgnored(true);
        bottomSheet2 = (LinearLayout) findViewById(2131361927);
        bottomSheet = BottomSheetBehavior.from(bottomSheet2);
        bottomSheet.setGestureInsetBottomIgnored(true);
        ((FloatingActionButton) findViewById(2131362008)).setOnClickListener(v -> collapseSheet(v));
        bottomSheet2.findViewById(2131362203).setOnClickListener(v -> closeReportPanel(v));
        FrameLayout bottomSheetContainer2 = bottomSheet2.findViewById(2131363245);
        containerLayout = bottomSheet2.findViewById(2131363242);
        photoImage = bottomSheet2.findViewById(2131361926);
        photoHint = bottomSheet2.findViewById(2131363593);
        cameraIcon = bottomSheet2.findViewById(2131363252);
        loadingOverlay = bottomSheet2.findViewById(2131363028);
        reportEditText = bottomSheet2.findViewById(2131362454);
        ImageView triangleIcon = bottomSheet2.findViewById(2131362697);
        hintText = bottomSheet2.findViewById(2131362395);
        // Text wraps to at most 4 lines, while the raw input type has no multi-line flag. The
        // Enter key therefore gives the Done action instead of a new line.
        reportEditText.setHorizontallyScrolling(false);
        reportEditText.setMaxLines(4);
        reportEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        reportEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        reportEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i2, KeyEvent keyEvent) {
                // Returning false leaves the default Done handling of the text view in place.
                return false;
            }
        });
        triangleIcon.setOnClickListener(v -> showReportDurationDialog(v));
        loadingOverlay.setOnClickListener(v -> showLoadingDialog(v));
        bottomSheetContainer2.setOnClickListener(v -> onReportPhotoClicked(v));
        containerLayout.setOnClickListener(v -> showReportDurationDialog2(v));
        toolbarLayout = bottomSheet2.findViewById(2131361915);
        distanceText = bottomSheet2.findViewById(2131362432);
        stopList = (RecyclerView) bottomSheet2.findViewById(2131363335);
        reportTypeList = (RecyclerView) bottomSheet2.findViewById(2131363336);
        FeedbackButtonView feedbackButton = findViewById(2131363241);
        // Only one report FAB is used: either the one inside the feedback button or the standalone
        // one, chosen by ex_new_report_fab. The other is hidden.
        if (prefs.getBoolean("ex_new_report_fab", false)) {
            feedbackButton.setVisibility(View.VISIBLE);
            fab = feedbackButton.findViewById(2131362981);
            fab.setVisibility(View.VISIBLE);
            findViewById(2131361928).setVisibility(View.GONE);
        } else {
            fab = (ExtendedFloatingActionButton) findViewById(2131361928);
            fab.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.GONE);
        }
        // The FAB starts shrunk to its icon.
        fab.shrink();
        fab.setOnClickListener(v -> onClearBottomBarClicked(v));
        // stopMarkers always holds this string as its first element after initializeViews.
        stopMarkers.add("Transitly");
        searchBar = findViewById(2131362051);
        statusText = searchBar.findViewById(2131363517);
        if (this.getResources().getBoolean(2131034131)) {
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        RecyclerView recyclerView = (RecyclerView) searchBar.findViewById(2131362293);
        ArrayList arrayList2 = new ArrayList<>();
        recyclerView.setAdapter(new HomeActionAdapter(this, arrayList2, cityConfig));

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
        bottomLayout = searchBar.findViewById(2131363435);
        titleView = bottomLayout.findViewById(2131363436);
        LinearLayout linearLayout = (LinearLayout) searchBar.findViewById(2131363437);
        if (!this.getResources().getBoolean(2131034133)) {
            linearLayout.setVisibility(View.GONE);
        }
        chevronIcon = (ImageView) searchBar.findViewById(2131362168);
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
                MapsActivity.refreshRoutes(MapsActivity.this);
            }
        });
        bottomScrollView = searchBar.findViewById(2131362976);
        bottomNav = findViewById(2131362601);
        badge = bottomNav.getOrCreateBadge(2131362157);
        badge.setBadgeTextColor(getResources().getColor(2131100978));
        badge.setBackgroundColor(getResources().getColor(2131100936));
        notBackupPrefs = getSharedPreferences("not_backup_preferences", 0);
        // the GPS badge is shown during the first week after install
        if (FirebaseRemoteConfig.getInstance().getBoolean("route_badge_enabled") &&
                notBackupPrefs.getLong("pref-key-installed-at", System.currentTimeMillis()) + 604800000L > System.currentTimeMillis()) {
            BadgeDrawable badgeDrawable = bottomNav.getOrCreateBadge(2131363318);
            badgeDrawable.setBadgeTextColor(getResources().getColor(2131099697));
            badgeDrawable.setTextAppearance(2132082699);
            badgeDrawable.setBackgroundColor(getResources().getColor(2131100911));
            badgeDrawable.setText("GPS");
        }
        bottomBar = findViewById(2131363024);
        etaText2 = bottomBar.findViewById(2131362987);
        cancelFab = findViewById(2131362192);
        ImageView chevronIconView = bottomBar.findViewById(2131362232);
        contentFrame = findViewById(2131361931);
        // An absent key counts as true, so this hint shows on a first run until the key is saved
        // as false.
        if (!prefs.contains("first-time-show-chat") || prefs.getBoolean("first-time-show-chat", true)) {
           badge.setVisible(true);
        }

        setupRoutineHintImage = findViewById(2131363327);
        chatHintImage = findViewById(2131363155);
        if (!prefs.contains("first-time-show-setup-routine") || prefs.getBoolean("first-time-show-setup-routine", true)) {
            setupRoutineHintImage.setVisibility(View.VISIBLE);
        }

        missionsHintImage = findViewById(2131362913);
        if (!prefs.contains("first-time-show-mission") || prefs.getBoolean("first-time-show-mission", true)) {
            missionsHintImage.setVisibility(View.VISIBLE);
        }

        // This resource flag overrides the missions hint saved in prefs. The same flag controls
        // the missions button at statusText, so the hint never shows without that button.
        if (!this.getResources().getBoolean(2131034131)) {
            missionsHintImage.setVisibility(View.GONE);
        }

        tooltipLayout = findViewById(2131363248);
        ((LinearLayout) findViewById(2131362229)).setOnClickListener(v -> openCityInfo(v));
        onlineLayout = findViewById(2131363803);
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
                    Toast.makeText(MapsActivity.this, MapsActivity.this.getString(2132018257), Toast.LENGTH_SHORT).show();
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
                    ArrayList arrayList5 = new ArrayList();
                    Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                    while (it.hasNext()) {
                        FavPlace favoritePlace = (FavPlace) it.next();
                        // Favourite places located exactly at latitude 0, longitude 0 are left out
                        // of the list passed on.
                        if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                            arrayList5.add((FavPlace) favoritePlace);
                        }
                    }
                    intent.putExtra("extra-fav-places", arrayList5);
                    // The profile screen is started with request code 13, so its result returns
                    // through that code.
                    MapsActivity.this.startActivityForResult(intent, 13);
                }
            }
        });
        profileRoutinesView = findViewById(2131362790);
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
                ArrayList arrayList5 = new ArrayList();
                Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                while (it.hasNext()) {
                    FavPlace favoritePlace = (FavPlace) it.next();
                    if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                        arrayList5.add((FavPlace) favoritePlace);
                    }
                }
                intent.putExtra("extra-fav-places", arrayList5);
                MapsActivity.this.startActivityForResult(intent, 13);
            }
        });
        bottomSheetBehavior = BottomSheetBehavior.from(searchBar);
        bottomSheetBehavior.setGestureInsetBottomIgnored(true);
        bottomSheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View view, float f3) {
                        MapsActivity.getFabReport(MapsActivity.this).setAlpha(1 - f3);
                        MapsActivity.getFabReport(MapsActivity.this).setScaleX(1 - f3);
                        MapsActivity.getFabReport(MapsActivity.this).setScaleY(1 - f3);
                        MapsActivity.getMenuIcon(MapsActivity.this).setScaleX(1 - f3);
                        MapsActivity.getMenuIcon(MapsActivity.this).setScaleY(1 - f3);
                        MapsActivity.getInfoPanel(MapsActivity.this).setAlpha(1 - f3);
                        MapsActivity.getInfoPanel(MapsActivity.this).setTranslationY(MapsActivity.getInfoPanel(MapsActivity.this).getHeight() * (-1 * f3));
                        MapsActivity.getDialogPanel(MapsActivity.this).setAlpha(f3);
                        MapsActivity.getDialogPanel(MapsActivity.this).setScaleY(f3);
                        MapsActivity.getLoadingView(MapsActivity.this).setScaleY(f3);
                        if (MapsActivity.isActive()) {
                            MapsActivity.getMapFrame(MapsActivity.this).setAlpha(1 - f3);
                        }
                        if (MapsActivity.getMap(MapsActivity.this) != null) {
                            // The map's top padding equals the info panel height. Its bottom
                            // padding is 1.1 × the sheet height in dp, plus the search bar height
                            // scaled by f3. For example, a 100 dp sheet gives 110 dp when
                            // collapsed and 110 dp plus the full search bar height when expanded.
                            MapsActivity.getMap(MapsActivity.this).setPadding(0, MapsActivity.getInfoPanel(MapsActivity.this).getHeight(), 0, (int) ((int) AppUtils.dpToPx((float) (MapsActivity.getSheetHeight(MapsActivity.this) * 1.1), MapsActivity.this) + MapsActivity.getSearchBar(MapsActivity.this).getHeight() * f3));
                        }
                        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) MapsActivity.getRootLayout(MapsActivity.this).getLayoutParams();
                        // The bottom margin of the root layout uses a factor of 1.13 on the sheet
                        // height and does not depend on the slide offset.
                        layoutParams.setMargins(0, 0, 0, (int) AppUtils.dpToPx((float) (MapsActivity.getSheetHeight(MapsActivity.this) * 1.13), MapsActivity.this));
                        MapsActivity.getRootLayout(MapsActivity.this).setLayoutParams(layoutParams);
                        // The status container uses (sheet height + 8 dp) × 1.1 plus the scaled
                        // search bar height. For example, a 100 dp sheet gives about 118.8 dp
                        // before the search bar part is added.
                        MapsActivity.getStatusContainer(MapsActivity.this).setPadding(0, MapsActivity.getInfoPanel(MapsActivity.this).getHeight(), 0, (int) (AppUtils.dpToPx((float) ((MapsActivity.getSheetHeight(MapsActivity.this) + 8) * 1.1), MapsActivity.this) + MapsActivity.getSearchBar(MapsActivity.this).getHeight() * f3));
                    }
                    @Override
                    public void onStateChanged(View view, int i3) {
                        // The state constants of BottomSheetBehavior are 1 = dragging, 3 =
                        // expanded and 4 = collapsed. The settling, hidden and half-expanded
                        // states fall through without any change.
                        if (i3 != 1) {
                            if (i3 != 3) {
                                if (i3 == 4) {
                                    // The scroll view is reset to the top both before and after
                                    // the FAB changes, so a collapsed sheet always shows its first
                                    // content.
                                    MapsActivity.getBottomScrollView(MapsActivity.this).scrollTo(0, 0);
                                    if (MapsActivity.isActive()) {
                                        MapsActivity.getMapFrame(MapsActivity.this).setAlpha(1.0f);
                                    }
                                    MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.VISIBLE);
                                    MapsActivity.applyIndex(MapsActivity.this, 8);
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
                                        MapsActivity.getFabFrom(MapsActivity.this).setVisibility(View.INVISIBLE);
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
                            MapsActivity.applyIndex(MapsActivity.this, 0);
                        } else {
                            // While the sheet is being dragged, the report FAB is visible again.
                            // Its alpha and scale are then driven by onSlide.
                            MapsActivity.getFabReport(MapsActivity.this).setVisibility(View.VISIBLE);
                            MapsActivity.applyIndex(MapsActivity.this, 0);
                        }
                    }
                }
        );

        LinearLayout newReportButton = (LinearLayout) findViewById(2131362662);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(2131362275);
        cardTypeLayout = linearLayout2;
        final LinearLayout linearLayout4 = (LinearLayout) findViewById(2131363501);
        final TextView textView = (TextView) findViewById(2131363864);
        final TextView textView2 = (TextView) findViewById(2131362409);
        final FrameLayout frameLayout = (FrameLayout) findViewById(2131362233);
        final View favoriteMenuView = findViewById(2131362234);
        transportTypesButton = (LinearLayout) findViewById(2131362847);
        transportTypesLabel = (TextView) findViewById(2131362846);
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
                    MapsActivity.updateLocationStatus(MapsActivity.this);
                }
            }
        };

        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        profileImage = (SimpleDraweeView) findViewById(2131362688);
        logoImage = (SimpleDraweeView) findViewById(2131363805);
        messageText = (TextView) findViewById(2131363804);
        setupRoutineContainer = (FrameLayout) findViewById(2131363434);
        headerText = (TextView) findViewById(2131363806);
        menuIcon = (ImageView) findViewById(2131362983);
        FrameLayout frameLayout2 = (FrameLayout) bottomBar.findViewById(2131363018);
        loadingAnimation = (LottieAnimationView) findViewById(2131363570);

        profileImage.setOnClickListener(v -> onRecenterClicked(v));
        setupRoutineContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapsActivity.getMarkerIcon(MapsActivity.this).setVisibility(View.GONE);
                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("first-time-show-setup-routine", false).apply();
                ArrayList arrayList5 = new ArrayList();
                Iterator<FavPlace> it = ((ArrayList<FavPlace>) MapsActivity.getFavPlaces(MapsActivity.this)).iterator();
                while (it.hasNext()) {
                    FavPlace favoritePlace = (FavPlace) it.next();
                    if (!favoritePlace.getLocation().equals(new GeoPoint(0.0d, 0.0d))) {
                        arrayList5.add((FavPlace) favoritePlace);
                    }
                }
                Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
                intent.putExtra("extra-fav-places", arrayList5);
                MapsActivity.this.startActivity(intent);
            }
        });

        rootView = findViewById(2131362839);

        checkLocationEnabled();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        newReportButton.setOnClickListener(v -> onNewReportClick(v));
        linearLayout4.setOnClickListener(v -> onBackClick(v));
        textView.setOnClickListener(v -> onItemClicked(v));

        progressBar = (ProgressBar) findViewById(2131363157);
        mapOverlay = (RelativeLayout) findViewById(2131363167);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        destinationLabel = (TextView) findViewById(2131362451);
        centerPin = (ImageView) findViewById(2131363381);
        // The accessibility delegate replaces the announced text of the view with a fixed string
        // resource.
        View.AccessibilityDelegate deleg = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setText(getString(2132017538));
            }
        };
        centerPin.setOnClickListener(v -> openPlacePicker(v));
        destinationLabel.setOnClickListener(v -> onRefreshClick(v));
        destinationLabel.setAccessibilityDelegate(deleg);
        searchInput = (AutoCompleteTextView) findViewById(2131361929);
        View.AccessibilityDelegate deleg2 = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setText(getString(2132017538));
            }
        };
        searchInput.setAccessibilityDelegate(deleg2);
        AdapterView.OnItemClickListener clicked = (parent, view, position, id) -> onSearchItemClick(parent, view, position, id);
        searchInput.setOnItemClickListener(clicked);
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        searchAdapter = new PlaceAutocompleteAdapter(this, this.cityConfig);
        textView2.setOnClickListener(v -> onRefreshClick2(v));
        favoriteMenuView.findViewById(2131362409).setOnClickListener(v -> onMyLocationClick(v));
        favoriteMenuView.findViewById(2131361898).setOnClickListener(v -> openSettings(v));
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
            favoriteMenuView.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
        } else {
            favoriteMenuView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
        }

        if (!notBackupPrefs.contains("pref-key-installed-at")) {
            Bundle bundle2 = new Bundle();
            bundle2.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            bundle2.putString("user_gender", UalabeeUser.getInstance().getGender());
            bundle2.putString("user_id", UalabeeUser.getInstance().getUserId());
            bundle2.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle2.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                bundle2.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            AppUtils.logEvent(this, "app_first_open", bundle2);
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
                Bundle bundle2 = new Bundle();
                switch (menuItem.getItemId()) {
                    case 2131362157:
                        if (!MapsActivity.getPrefs(MapsActivity.this).contains("pref-key-ai-assistant-hint-dismissed") && MapsActivity.getHintBubble(MapsActivity.this) != null) {
                            MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("pref-key-ai-assistant-hint-dismissed", true).apply();
                            if (MapsActivity.getTooltipLayout(MapsActivity.this) != null) {
                                MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();
                            }
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "transitly://chat/" + MapsActivity.getCityConfig(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId()));
                            MapsActivity.this.startActivity(intent2);
                        } else {
                            MapsActivity.openChat(MapsActivity.this, "button_chat_menu");
                        }
                        return true;
                    case 2131362850:
                        // City info opens unless the city config enables the marketplace and the
                        // resource flag allows it. The marketplace itself also requires a
                        // logged-in user.
                        if (!MapsActivity.getCityConfig(MapsActivity.this).getConf().getMarketplaceEnabled() || !MapsActivity.this.getResources().getBoolean(2131034126)) {
                            bundle2.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle2.putString("os", "android");
                            bundle2.putString("from", "shortcut");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle2.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle2.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle2.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle2.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle2.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                            AppUtils.logEvent(MapsActivity.this, "city_info_button", bundle2);
                            Intent intent3 = new Intent(MapsActivity.this, CityInfoActivity.class);
                            intent3.putExtra("city-id", MapsActivity.getCityConfig(MapsActivity.this).getCityId());
                            intent3.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                            MapsActivity.this.startActivity(intent3);
                        } else if (!AppUtils.isLoggedIn(MapsActivity.this)) {
                            AppUtils.showLoginInvite(MapsActivity.this, false, true);
                        } else {
                            AppUtils.openMarketplace(MapsActivity.this, MapsActivity.getCityConfig(MapsActivity.this));
                        }
                        return true;
                    case 2131362915:
                        bundle2.putString("user_id", UalabeeUser.getInstance().getUserId());
                        bundle2.putString("os", "android");
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            bundle2.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundle2.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        bundle2.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundle2.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundle2.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                        AppUtils.logEvent(MapsActivity.this, "mobilize_share_item_click", bundle2);
                        Intent intent4 = new Intent(MapsActivity.this, WebViewActivity.class);
                        String string = FirebaseRemoteConfig.getInstance().getString("mobilize_share_booking_url");
                        intent4.putExtra("title", MapsActivity.this.getString(2132018023));
                        intent4.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                        intent4.putExtra("url", string);
                        intent4.putExtra("extra-hide-share-action", true);
                        MapsActivity.this.startActivity(intent4);
                        return true;
                    case 2131363205:
                        // Card recharge opens only when the first card type of the city has a
                        // recharge URL. An empty list or a missing URL falls back to city info.
                        if (MapsActivity.getCityConfig(MapsActivity.this).getCardTypes().isEmpty() || ((CardType) MapsActivity.getCityConfig(MapsActivity.this).getCardTypes().get(0)).getRechargeUrl() == null) {
                            bundle2.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle2.putString("os", "android");
                            bundle2.putString("from", "shortcut");
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle2.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle2.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle2.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle2.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle2.putString("city_id", String.valueOf(MapsActivity.getCityConfig(MapsActivity.this).getCityId()));
                            AppUtils.logEvent(MapsActivity.this, "city_info_button", bundle2);
                            Intent intent5 = new Intent(MapsActivity.this, CityInfoActivity.class);
                            intent5.putExtra("city-id", MapsActivity.getCityConfig(MapsActivity.this).getCityId());
                            intent5.putExtra("extra-config-ciudad", MapsActivity.getCityConfig(MapsActivity.this));
                            MapsActivity.this.startActivity(intent5);
                        } else {
                            MapsActivity.openCardRecharge(MapsActivity.this);
                        }
                        return true;
                    case 2131363318:
                        MapsActivity.openRoutes(MapsActivity.this, "bottom_bar_menu");
                        return true;
                }
                // Returning false for other items leaves them unselected in the bottom navigation.
                return false;
            }
        });
        reportFab = findViewById(2131362574);
        reportFab.setOnClickListener(v -> onClearSelectionClick(v));

        locationFab = findViewById(2131362142);
        requestLastLocation();
        markerOverlayView = findViewById(2131362982);
        LinearLayout chevronIcon2 = (LinearLayout) bottomBar.findViewById(2131362596);
        ImageView imageView = (ImageView) bottomBar.findViewById(2131362597);
        notificationHintImage = (ImageView) bottomBar.findViewById(2131363023);
        RelativeLayout relativeLayout = (RelativeLayout) searchBar.findViewById(2131362167);
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")) {
            // Every key of chevron_config is required. A missing key or malformed JSON raises
            // JSONException, which is rethrown as an unchecked RuntimeException out of
            // initializeViews.
            try {
                JSONObject jSONObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("chevron_config"));
                String string2 = jSONObject.getString("chevron_icon_color");
                String string3 = jSONObject.getString("chevron_icon");
                int i3 = jSONObject.getInt("chevron_width_dp");
                int i4 = jSONObject.getInt("chevron_height_dp");
                int i5 = jSONObject.getInt("chevron_margin_top_dp");
                int i6 = jSONObject.getInt("chevron_padding");
                int i7 = jSONObject.getInt("bottomsheet_peek_height");
                // Config sizes are in dp and are converted to pixels by the screen density. For
                // example, 24 dp at density 3.0 gives 72 px.
                float f3 = getResources().getDisplayMetrics().density;
                chevronIcon.getLayoutParams().width = (int) (i3 * f3);
                chevronIcon.getLayoutParams().height = (int) (i4 * f3);
                chevronIcon.requestLayout();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                layoutParams.topMargin = (int) (i5 * f3);
                relativeLayout.setLayoutParams(layoutParams);
                // peekHeightDp starts at 0, so on a first run it always takes
                // bottomsheet_peek_height from the config. A value of 300 dp or more that is
                // already set is kept.
                if (this.peekHeightDp < 300) {
                    this.peekHeightDp = i7;
                }
                // Short peeks shrink the chevron container to 65 dp less than the peek. For
                // example, a peek of 120 dp gives a container height of 55 dp. Peeks of 125 dp or
                // more keep the layout height.
                if (this.peekHeightDp < 125) {
                    relativeLayout.getLayoutParams().height = (int) AppUtils.dpToPx((float) (this.peekHeightDp - 65), this);
                }
                int i9 = (int) (i6 * f3);
                relativeLayout.setPadding(i9, i9, i9, i9);
                relativeLayout.setBackgroundColor(getResources().getColor(2131100978));
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse, so chevron_icon_color must be a valid colour string.
                chevronIcon.setColorFilter(Color.parseColor(string2));
                imageView.setColorFilter(Color.parseColor(string2));
                // For a non-default icon, a bitmap is decoded from the file path stored under
                // chevron_icon_arrow. When no bitmap decodes, the built-in chevron image is used
                // instead.
                if (!string3.equals("default")) {
                    Bitmap decodeFile = BitmapFactory.decodeFile(defaultPrefs.getString("chevron_icon_arrow", null));
                    if (decodeFile == null) {
                        chevronIcon.setImageResource(2131231212);
                    } else {
                        chevronIcon.setImageBitmap(decodeFile);
                    }
                } else {
                    relativeLayout.setBackgroundColor(getResources().getColor(2131099736));
                    chevronIcon.setColorFilter(Color.parseColor(string2));
                    chevronIcon.setImageResource(2131231212);
                }
            } catch (JSONException e2) {
                throw new RuntimeException(e2);
            }
            // The peek height is the bottom navigation bar's current pixel height plus
            // peekHeightDp converted to pixels. Passing true animates the change.
            bottomSheetBehavior.setPeekHeight((int) (findViewById(2131362601).getHeight() + AppUtils.dpToPx((float) this.peekHeightDp, this)), true);
            // With the menu-changes experiment on, these views are taken from markerOverlayView
            // instead of bottomBar. The click listeners set below then attach to this set, not to
            // the bottomBar views.
            chevronIcon2 = (LinearLayout) markerOverlayView.findViewById(2131362596);
            chevronIconView = (ImageView) markerOverlayView.findViewById(2131362232);
            ImageView imageView2 = (ImageView) markerOverlayView.findViewById(2131362597);
            etaText2 = (TextView) markerOverlayView.findViewById(2131362987);
            notificationHintImage = (ImageView) markerOverlayView.findViewById(2131363023);
            ImageView imageView3 = (ImageView) markerOverlayView.findViewById(2131363020);
            frameLayout2 = (FrameLayout) markerOverlayView.findViewById(2131363018);
            imageView2.setImageResource(2131230916);
            chevronIconView.setColorFilter(getResources().getColor(2131100931));
            imageView3.setColorFilter(getResources().getColor(2131100931));
        } else {
            // Without the experiment, the chevron keeps its default look and is only dimmed.
            chevronIcon.setAlpha(0.4f);
        }
        chevronIcon2.setOnClickListener(v -> scrollToTopAndCollapse(v));
        chevronIconView.setOnClickListener(v -> onBottomBarIconClick(v));
        frameLayout2.setOnClickListener(v -> expandBottomSheet(v));
        if (!prefs.contains("first-time-show-notification") || prefs.getBoolean("first-time-show-notification", true)) {
            notificationHintImage.setVisibility(View.VISIBLE);
        }

        appPrefs = getSharedPreferences("uma.sdk.core.shared.preferences", Context.MODE_PRIVATE);
        // onFirstLaunch runs only while pref-key-first-launch is absent from prefs.
        if (!prefs.contains("pref-key-first-launch")) {
            onFirstLaunch();
        }

        selectedReportId = getIntent().getStringExtra("extra-user-report_id");
        boolean booleanExtra = getIntent().getBooleanExtra("is_from_activity_routes", false);
        boolean booleanExtra2 = getIntent().getBooleanExtra("extra-show-user-report", false);
        // The report id from the intent is used only when arriving from the routes screen with the
        // show-report flag and a non-empty id. Otherwise onReturnFromRoutes runs.
        if (booleanExtra) {
            String stringExtra = getIntent().getStringExtra("extra-user-report_id");
            if (booleanExtra2 && stringExtra != null && !stringExtra.isEmpty()) {
                selectedReportId = stringExtra;
                showUserReport();
            } else {
                onReturnFromRoutes();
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

}
