package com.fenrevo.fenrevo.activities;
import app.adapters.ReportTypeAdapter;
import adapters.FavoritesAdapter;
import adapters.FavPlacesAdapter;

import base.BaseActivity;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import dialogs.OptionsDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.LegPoint;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.WarningLevel;

import j$.util.Objects;

import util.AppUtils;
import app.util.SnapshotLiveData;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static long adRotationTime = 8000L;
    public static ArrayList actionTypes = new ArrayList<>();
    public TextView txtDestination;
    public LinearLayout containerLayout;
    public int iconAWidth;
    public int iconAHeight;
    public int iconBWidth;
    public Dialog progressDialog;
    public int iconBHeight;
    public boolean customIcons;
    public String fromAddress;
    public TextView txtOrigin;
    public ConstraintLayout mainLayout;
    public BottomSheetBehavior bottomSheetBehavior;
    public FavPlacesAdapter placesAdapter;
    public String iconA;
    public String iconB;
    public ExtendedFloatingActionButton extendedFab;
    public AppUpdateManager appUpdateManager;
    public BroadcastReceiver broadcastReceiver;
    public FavoritesAdapter favoritesAdapter;
    public ImageView iconView;
    public ConfigCiudad cityConfig;
    public float iconAAnchorX;
    public float iconAAnchorY;
    public float iconBAnchorX;
    public OptionsDialog bottomSheetDialog;
    public float iconBAnchorY;
    public AppUtils.Listener listener;
    public final MapState mapState = new MapState();
    public final ArrayList favPlaces = new ArrayList<>();
    public final ArrayList bottomBarButtons = new ArrayList<>();
    public ArrayList ads = new ArrayList<>();
    public long lastRefreshTime = 0L;
    public boolean isCameraMoving = false;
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
                            ((ReportTypeAdapter) getReportTypesList(MapsActivity.this).getAdapter()).setItems(getReportTypes(MapsActivity.this));
                            ((ReportTypeAdapter) getReportTypesList(MapsActivity.this).getAdapter()).setItems(getReportTypes(MapsActivity.this));
                            getReportTypesList(MapsActivity.this).getAdapter().notifyDataSetChanged();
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
                                                loadReportTypes(MapsActivity.this);

                                            } else if (getPrefs(MapsActivity.this).contains("pref-report-types")
                                                    && !getPrefs(MapsActivity.this).getString("pref-report-types", "").equals("")) {
                                                Type listType = new TypeToken<ArrayList<ReportType>>() {}.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-report-types", "");
                                                setReportTypes(MapsActivity.this, new Gson().fromJson(rtString, listType));

                                                getReportTypesList(MapsActivity.this).setAdapter(new ReportTypeAdapter(getReportTypes(MapsActivity.this), reportType -> onReportTypeSelected(reportType), -2, true, 11.0F, AppUtils.dpToPx(42.0F, MapsActivity.this)));
                                                if (getReportTypes(MapsActivity.this) == null || getReportTypes(MapsActivity.this).size() < 1) {
                                                    loadReportTypes(MapsActivity.this);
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
                                                loadMissions(MapsActivity.this);
                                            }

                                            // The missions view is shown only when the document
                                            // has a missions timestamp and the enable_missions
                                            // resource is true. In every other case it is hidden.
                                            if (getMissionsView(MapsActivity.this) != null)
                                                if (getResources().getBoolean(R.bool.enable_missions)) {
                                                    getMissionsView(MapsActivity.this).setVisibility(View.VISIBLE);
                                                } else {
                                                    getMissionsView(MapsActivity.this).setVisibility(View.GONE);
                                                }
                                        } else {
                                            if (getMissionsView(MapsActivity.this) != null)
                                                getMissionsView(MapsActivity.this).setVisibility(View.GONE);
                                        }
                                        if (document.contains("action_types_updated_at")) {
                                            long remoteValue = document.getTimestamp("action_types_updated_at").toDate().getTime();
                                            long localValue = getPrefs(MapsActivity.this).getLong("action_types_updated_at", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("action_types_updated_at", remoteValue).apply();
                                                loadActionTypes(MapsActivity.this);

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
                                                    loadActionTypes(MapsActivity.this);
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
                                                loadLevels(MapsActivity.this);

                                            } else if (getPrefs(MapsActivity.this).contains("pref-levels")
                                                    && !getPrefs(MapsActivity.this).getString("pref-levels", "").equals("")) {
                                                Type listType =
                                                        new TypeToken<ArrayList<Level>>() {}.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-levels", "");
                                                ArrayList list = new Gson().fromJson(rtString, listType);
                                                AppUtils.levels = list;

                                                if (list == null || list.size() < 1) {
                                                    loadLevels(MapsActivity.this);
                                                    // Returning here skips the warning levels and custom
                                                    // icon steps for this run.
                                                    return;
                                                }

                                                // refreshUserTask runs only when levels come from a
                                                // non-empty cache. A newer remote timestamp calls
                                                // loadLevels instead.
                                                refreshUserTask(MapsActivity.this);
                                            } else {
                                                loadLevels(MapsActivity.this);

                                            }
                                            System.out.println("global levels: " + AppUtils.levels.toString());

                                        }

                                        if (document.contains("chat_warning_levels_updated_at")) {
                                            long remoteValue = document.getTimestamp("chat_warning_levels_updated_at").toDate().getTime();
                                            // The pref key here differs from the remote field
                                            // name. Both names must stay as they are to keep the
                                            // stored timestamp.
                                            long localValue = getPrefs(MapsActivity.this).getLong("warningLevelsUpdatedTimestamp", 0L);
                                            if (remoteValue > localValue) {
                                                getPrefs(MapsActivity.this).edit().putLong("warningLevelsUpdatedTimestamp", remoteValue).apply();
                                                loadWarningLevels(MapsActivity.this);

                                            } else if (getPrefs(MapsActivity.this).contains("pref-warning-levels")
                                                    && !getPrefs(MapsActivity.this).getString("pref-warning-levels", "").equals("")) {
                                                Type listType = new TypeToken<ArrayList<WarningLevel>>() {
                                                }.getType();
                                                String rtString = getPrefs(MapsActivity.this).getString("pref-warning-levels", "");
                                                ArrayList list = new Gson().fromJson(rtString, listType);
                                                AppUtils.warningLevels = list;

                                                if (list == null || list.size() < 1) {
                                                    loadWarningLevels(MapsActivity.this);
                                                    return;
                                                }

                                                refreshUserTask(MapsActivity.this);
                                            } else {
                                                loadWarningLevels(MapsActivity.this);
                                            }
                                            System.out.println("warning levels: " + AppUtils.warningLevels.toString());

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
                                                            MapsActivity.this.runOnUiThread(() -> {

                                                                onBitmapReady(bitmap);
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
        intent.putExtra("extra-result", result);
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
            activity.onUndoRemoveFavPlace(confirmedSaving,fp,view);
        });
        // This matches the 3000 ms delay below, so the confirmation runs when the undo window
        // closes.
        snackbar.setDuration(3000);
        bottomSheetDialog.dismiss();
        snackbar.show();
        // Runs right after removal, before the undo window ends.
        checkRoutineMatch(fp.getName(),fp.getLatLng(),fp);
        // The removal is confirmed once the undo window has passed
        new Handler().postDelayed(() -> activity.confirmRemoveFavPlace(confirmedSaving,fp),3000L);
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
                            MapsActivity.moveToCoordinates(MapsActivity.this,1000.0,myPos);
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
}
