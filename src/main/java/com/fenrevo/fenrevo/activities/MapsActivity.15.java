package com.fenrevo.fenrevo.activities;

import adapters.FavoritePlacesAdapter;
import adapters.FavoritesAdapter;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.ReportTypeAdapter;

import analytics.AnalyticsManager;
import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import config.AppInfo;
import dialogs.StopBottomSheet;
import showcase.ShowcaseListener;

import utils.AppUtils;
import utils.CommonUtils;
import utils.LocationHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static boolean countdownStarted;
    /**
     * Shared by all instances. It keeps this default until loadAds reads a rotation_time from the
     * ad configuration.
     */
    public static long adRotationTime = 8000L;

    public GoogleMap googleMap;
    public PlaceAutocompleteAdapter searchAdapter;
    public SharedPreferences cityPrefs;
    public int iconBaseSize;
    public View bottomSheetOverlay;
    public FrameLayout bottomSheetContainer;
    // Feedback dialog
    public Dialog feedbackDialog;
    // Review dialog
    public Dialog reviewDialog;
    public Task urlActionTask;
    public TextView countText;
    public View menuContainer;
    public RelativeLayout searchBar;
    public File cacheFile;
    public BottomSheetBehavior bottomSheetBehavior;
    public RecyclerView resultsList;
    public FavoritePlacesAdapter placesAdapter;
    public String iconA;
    public View showcaseAnchorView;
    public ExtendedFloatingActionButton fab;
    public AppUpdateManager appUpdateManager;
    public BroadcastReceiver broadcastReceiver;
    public FavoritesAdapter favoritesAdapter;
    public boolean isLoading;
    public ExtendedFloatingActionButton reportFab;
    public RelativeLayout bottomBar;
    public ConfigCiudad cityConfig;
    public RecyclerView reportTypeList;
    public BottomNavigationView bottomNav;
    public float iconAAnchorX;
    public SharedPreferences appPrefs;
    public float iconAAnchorY;
    public StopBottomSheet bottomSheetDialog;
    public LinearLayoutCompat actionPanel;
    public SimpleDraweeView logoImage;
    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public final ArrayList markers = new ArrayList<>();
    public boolean autoCenter = true;
    public boolean firstLocation = true;
    public Location lastLocation = null;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public CancellationTokenSource destinationCancellationSource = new CancellationTokenSource();
    /**
     * Starts as the task of a source that is never completed, so it is non-null and never complete
     * until a real request replaces it.
     */
    public Task pendingTask = new TaskCompletionSource<>().getTask();
    public ArrayList<Ad> adMarkers = null;
    public final ArrayList<Marker> adMapMarkers = new ArrayList<>();
    public Task destinationTask = new TaskCompletionSource<>().getTask();
    public ArrayList<ReportType> reportTypes = new ArrayList<>();
    public final ArrayList cachedItems = new ArrayList<>();
    public boolean cityLoaded = false;
    public boolean adsLoaded = false;
    public ArrayList<Stop> cachedStops = null;
    public boolean awaitingAppReview = false;
    public int bottomPaddingDp;
    public MapAction lastCameraAction;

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
        SHOW_USER_REPORT_AFTER_OF_SAVE,
    }

    /**
     * The background thread is started in both cases, including when there is no URL action task
     * and user reports are loaded instead.
     */
    public final void handlePendingUrlAction() {
        if (urlActionTask == null) {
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
        MenuItem item = bottomNav.getMenu().findItem(R.id.routesFragment);
        // The bottom navigation gives each menu item's view the item's id, which lets the showcase
        // target that tab.
        final View view = bottomNav.findViewById(item.getItemId());
        SpannableString hintText = buildHintText(0);
        new MaterialShowcaseView.Builder(this)
                .r(view)
                .m(getResources().getString(R.string.show_case_title))
                .h(1)
                .e(false)
                .i(0, 80, 0, 120)
                .j(130, 40, 130, 40)
                .k(18)
                .f(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                .g(getResources().getColor(R.color.cardview_dark_background))
                .o(80)
                .b(hintText)
                .c(getResources().getColor(R.color.white))
                .q(getResources().getColor(R.color.colorAccent))
                .d(2500)
                .t()
                .l(true)
                .n(getResources().getColor(R.color.white))
                .p(new ShowcaseListener() {
                    @Override
                    public void onShowcaseShown(MaterialShowcaseView materialShowcaseView) {}

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_routes", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                        continueShowcase(MapsActivity.this);
                    }
                }).s();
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
            destinationCancellationSource.cancel();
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
        // whole bundle is pushed to AnalyticsManager.
        long timestamp = new Date().getTime();
        FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(timestamp));
        UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", timestamp);
        AnalyticsManager.getInstance().setUserProperties(CommonUtils.bundleToMap(UalabeeUser.userPropsBundle));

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
        if (lastCameraAction == action && googleMap.getCameraPosition().target == newCenter) {
            completion.trySetException(new Exception("Camera is already set to the given position and zoom"));
            return completion.getTask();
        }
        // Recorded before the switch, so the action counts as the last one even when its animation
        // is later cancelled.
        lastCameraAction = action;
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
                    SpannableString hintText = getHintText(MapsActivity.this, 2);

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
                    getShowcaseAnchor(MapsActivity.this).setX(finalCenterX);
                    getShowcaseAnchor(MapsActivity.this).setY(centerY);
                    CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(anchorSizePx, anchorSizePx);
                    getShowcaseAnchor(MapsActivity.this).setLayoutParams(lp);
                    new MaterialShowcaseView.Builder(MapsActivity.this)
                            .r(getShowcaseAnchor(MapsActivity.this))
                            .m(getResources().getString(R.string.show_case_title))
                            .h(1)
                            .e(false)
                            .i(0, 80, 0, 120)
                            .j(130, 40, 130, 40)
                            .k(18)
                            .f(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                            .g(getResources().getColor(R.color.cardview_dark_background))
                            .o(80)
                            .b(hintText)
                            .c(getResources().getColor(R.color.white))
                            .q(getResources().getColor(R.color.colorAccent))
                            .d(500)
                            .t()
                            .l(true)
                            .n(getResources().getColor(R.color.white))
                            .p(new ShowcaseListener() {
                                @Override
                                public void onShowcaseShown(MaterialShowcaseView materialShowcaseView) {}

                                @Override
                                public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                    marker.remove();
                                    CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_stop", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                                    continueShowcase(MapsActivity.this);
                                }
                            }).s();
                }
            }
        });
    }


    /**
     * The request is only made when both fine and coarse permission are granted. Any exception is
     * recorded in Crashlytics and goes no further.
     */
    public final void requestLastLocation() {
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
            feedbackDialog.dismiss();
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
                .r(reportFab)
                .m(getResources().getString(R.string.show_case_title))
                .h(1)
                .e(false)
                .i(0, 80, 0, 250)
                .j(130, 40, 130, 40)
                .k(18)
                .f(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_opciones, null))
                .g(getResources().getColor(R.color.cardview_dark_background))
                .b(hintText)
                .c(getResources().getColor(R.color.white))
                .q(getResources().getColor(R.color.colorAccent))
                .d(1)
                .t()
                .o(80)
                .l(true)
                .n(getResources().getColor(R.color.white))
                .p(new ShowcaseListener() {
                    @Override
                    public void onShowcaseShown(MaterialShowcaseView materialShowcaseView) {
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        // Persist showcase shown flag
                        getPrefs(MapsActivity.this).edit().putBoolean("pref-key-showcase-shown", true).apply();
                        CommonUtils.logEvent(MapsActivity.this, "showcase_shown_step_start_trip", AppUtils.Companion.getCityParams(getCityConfig(MapsActivity.this)));
                        finishShowcase(MapsActivity.this);
                    }
                }).s();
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
            boolean showReport = getIntent().getBooleanExtra("is_from_activity_routes", false);
            boolean isFromUrl = getIntent().getBooleanExtra("extra-show-user-report", false);
            // Report mode opens 2000 ms later, and only when coming from routes and not from a
            // user-report link. The completion is set before that delay runs out.
            if (showReport && !isFromUrl) {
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
}
