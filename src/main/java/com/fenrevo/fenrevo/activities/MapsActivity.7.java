package com.fenrevo.fenrevo.activities;

import D.e_2;
import D.f;
import app.adapters.AcquisitionChannelAdapter;
import app.adapters.BottomSheetController;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.RouteSummaryAdapter;
import base.BaseActivity;
import app.dialog.BottomSheetDialog2;
import app.geo.PlaceSearch;
import app.geo.RechargePointLoader;
import app.geo.UserReportsFetcher;
import util.AppUtils;
import app.util.AppUtils2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;

import j.I_2;
import j.Q_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    public ProgressBar idleLoaderAnimation;
    public ToolTipRelativeLayout tooltipLayout;
    public GoogleMap mMap;
    public PlaceAutocompleteAdapter searchAutoCompleteAdapter;
    public String iconA;
    public int iconAWidth;
    public Dialog activeDialog;
    public JSONArray routesJson;
    public TextView headerTextView;
    public BroadcastReceiver connectivityChangeReceiver;
    public Handler handler;
    public Task configResultListener;
    public f toolTipView2;
    public LottieAnimationView loadingAnimation;
    public BottomSheetBehavior bottomSheetBehavior;
    public RecyclerView favRecycler;
    public SharedPreferences prefs;
    public String iconB;
    public View mapContainer;
    public ExtendedFloatingActionButton fabMyLocation;
    public AppUpdateManager appUpdateManager;
    public BottomSheetController favoritesAdapter;
    public boolean isLoading;
    public ConfigCiudad cityConfig;
    public String newsId;
    public BottomNavigationView bottomNavigationView;
    public TextView descriptionTextView;
    public AutoCompleteTextView searchAutoCompleteTextView;
    public BottomSheetDialog2 bottomSheetDialog;
    public TextView distanceTextView;
    public final ArrayList stopMarkers = new ArrayList<>();
    public boolean autoCenter = true;
    public boolean firstLocation = true;
    public Location lastLocation = null;
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public ArrayList alerts = new ArrayList<>();
    public final ArrayList favPlaces = new ArrayList<>();
    public ArrayList ads = null;
    public final ArrayList busMarkers = new ArrayList<>();
    public boolean favLinesAllowed = false;
    public boolean localActive = false;
    public long lastStopsLoad = 0L;
    public boolean isNearestBus = false;
    public ArrayList allFavPlaces = new ArrayList<>();
    public boolean cameraMoving = false;
    public boolean persistVisibleMarkers = true;
    public int loadingRetry = 0;
    public boolean isPangeaActive = false;
    public boolean pendingAfterLogin = false;

    /**
     * Tints every layer of the swipe-up animation with a remote config colour. Color.parseColor
     * throws IllegalArgumentException if the value is not a colour string such as "#RRGGBB".
     */
    public final void setupFloatingButton() {
        AppUtils2.adjustFabLayout(this, fabMyLocation);

        // Tint the swipe-up animation with the remotely configured colour.
        String colorHex = FirebaseRemoteConfig.getInstance().getString("swipe_up_gesture_color");
        Q_2 colorFilter = new Q_2(Color.parseColor(colorHex));
        o.e_2 keyPath = new o.e_2("**");
        w.c_2 colorCallback = new w.c_2(colorFilter);
        loadingAnimation.g(keyPath, I_2.K, colorCallback);

        // Defaults to false. When true, the hints are skipped: the button is collapsed and shown,
        // and the animation is hidden.
        boolean skip = getIntent().getBooleanExtra("first-launch", false);

        if (skip) {
            fabMyLocation.shrink();
            fabMyLocation.show();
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
    public final void loadNearbyPlaces(final Double radius1, final LatLng origin) {
        RechargePointLoader.findRechargePoints(this, origin, cityConfig, radius1).addOnCompleteListener(
                new OnCompleteListener() {
                    public final void applyResults(ArrayList resultList) {
                        MapsActivity.resetView(MapsActivity.this);
                        MapsActivity.getMapOverlay(MapsActivity.this).setVisibility(View.GONE);
                        if (resultList != null) {
                            MapsActivity.showRoutes(MapsActivity.this, resultList);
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
                                .getByCity(String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));

                        runOnUiThread(
                                new Runnable() {
                                    public final void onClick(View v) {
                                        MapsActivity.matchesQuery(MapsActivity.this, "fav_routes_home");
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

    public final void onSearchItemClick(AdapterView adapterView, View view, int i, long l) {
        searchAutoCompleteAdapter.getItem(i).completePlaceDetails(this)
                .addOnCompleteListener(new MapsActivity$PlaceDetailsListener(this));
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
                e_2 toolTipBuilder2 = new e_2().n(getResources().getColor(R.color.dynamic_main_color)).o(view).r(20).p(1000).q(e_2.b_2.RIGHT).m(e_2.a_2.FROM_TOP);
                toolTipView2 = tooltipLayout.b(toolTipBuilder2, bottomNavigationView.findViewById(R.id.action_pangea_traveller));
                toolTipView2.setOnToolTipViewClickedListener(new f.c_2() {
                    @Override
                    public void a(f toolTipView) {
                        MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();
                        MapsActivity.getPrefs2(MapsActivity.this).edit().putBoolean("pref-key-ai-assistant-hint-dismissed", true).apply();
                        String chatUri = "exampleapp://chat/" + MapsActivity.getCityConfig2(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId();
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
                                for (UserReport stopReport : (ArrayList<UserReport>) MapsActivity.getStopMarkers(MapsActivity.this)) {
                                    if (stopReport.getId().equals(report.getId())) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    MapsActivity.getStopMarkers(MapsActivity.this).add(report);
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
            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(this);
            long coutRequest = 0;
            long coutLimit = 0;

            if (pref2.contains("here-maps-request-count")) {
                coutRequest = pref2.getLong("here-maps-request-count", 0);
            }

            if (pref2.contains("here-maps-request-limit")) {
                coutLimit = pref2.getLong("here-maps-request-limit", 0);
            }

            String query = tv.getText().toString();

            // The flag is true only while the stored request count is below the stored limit. When
            // both keys are missing, 0 < 0 leaves it false.
            if (coutRequest < coutLimit) {
                success = true;
            }

            PlaceSearch.searchPlaces(cityConfig, query, success, this).addOnCompleteListener(new MapsActivity$PlaceSearchListener(this, success, query));
            // Setting the adapter to null and back again, then dismissing, closes the suggestion
            // popup once the query is submitted.
            searchAutoCompleteTextView.setAdapter(null);
            searchAutoCompleteTextView.setAdapter(searchAutoCompleteAdapter);
            searchAutoCompleteTextView.dismissDropDown();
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
                bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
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
    public final void onCityConfigResult(Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            ConfigCiudad result = (ConfigCiudad) task.getResult();
            if (result != null && result.getCityId() > 0) {
                if (cityConfig == null) {
                    cityConfig = result;
                    onFirstCityConfig();
                }
                cityConfig = result;
                applyCityConfig(result, false);
            }
            // The flag is cleared before posting, so the delayed sign-in handling is scheduled at
            // most once, 3000 ms later.
            if (pendingAfterLogin && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                pendingAfterLogin = false;
                new Handler().postDelayed(() -> onSignedInUserReady(), 3000L);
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
        Iterator<FavPlace> place = allFavPlaces.iterator();
        while (place.hasNext()) {
            if (place.next().getType().equals("saved_place")) {
                place.remove();
            }
        }

        Iterator<FavPlace> favPlace3 = favPlaces.iterator();
        while (favPlace3.hasNext()) {
            if (favPlace3.next().getType().equals("saved_place")) {
                favPlace3.remove();
            }
        }
        FavPlace favPlace2;

        for (DocumentSnapshot document : querySnapshot) {
            favPlace2 = new FavPlace(document);
            allFavPlaces.add(favPlace2);

        }

        taskSource.setResult("Ok");

        // The reload is skipped while the camera is moving. allFavPlaces is still updated, so the
        // next reload picks it up.
        if (!(cameraMoving)) {
            loadDataThenRun(allFavPlaces, loadingRetry);
        }
    }

    /**
     * Fetches the pending news alert only while the map is not ready or no alerts are loaded, and
     * only when a news id is set.
     */
    public final void searchPendingAddress() {
        if (mMap == null || (alerts.isEmpty())) {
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

}
