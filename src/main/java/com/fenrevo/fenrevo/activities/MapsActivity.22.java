package com.fenrevo.fenrevo.activities;

import app.adapters.BottomSheetController;

import base.BaseActivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import app.dialog.DurationSelectDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hsalf.smilerating.SmileRating;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;

import app.geo.HeartbeatApi;

import util.AppUtils;
import util.CommonUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public static boolean heartbeatRequestPending;
    public static ArrayList sharedItems = new ArrayList<>();
    public ToolTipRelativeLayout tooltipLayout;
    public GoogleMap googleMap;
    public int iconDiameter;
    public Dialog contactDialog;
    public Dialog reviewDialog;
    public boolean toolbarVisible;
    public ConstraintLayout rootLayout;
    public LottieAnimationView loadingAnimation;
    public SharedPreferences prefs;
    public String selectedCityName;
    public ExtendedFloatingActionButton fab;
    public BottomSheetController bottomSheetController;
    public ExtendedFloatingActionButton reportFab;
    public boolean busy;
    public ExtendedFloatingActionButton cancelFab;
    public ConfigCiudad cityConfig;
    public SharedPreferences appPrefs;
    public String markerIconUrl;
    public LinearLayoutCompat actionPanel;
    public boolean autoCenter = true;
    public final ArrayList<Marker> stopMarkers = new ArrayList<>();
    /**
     * Holds the heartbeat markers currently drawn, so the next drawHeartbeatMarkers call can fade
     * them out.
     */
    public final ArrayList<Marker> pendingMarkers = new ArrayList<>();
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

    public final void showReportDurationDialog(View view) {
        DurationSelectDialog durationDialog = DurationSelectDialog.createInstance();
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
            placeDialog.getWindow().setBackgroundDrawableResource(2131100957);
            placeDialog.show();
            placeDialog.findViewById(R.id.confirm_button).setOnClickListener((v) -> {
                confirmLocation(latLng, placeDialog, v);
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
        for (int i = 0; i < heartbeatPoints.length() - 1; i++) {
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
            togglePanel();
        } else if (!CommonUtils.isLoggedIn(this)) {
            CommonUtils.openSignIn(this, false, true);
        } else {
            AppUtils.Companion.openProfileSetup(cityConfig.getCityId(), this);
        }
    }


    public final void scheduleAlarm(Task<Boolean> task) {
        // The alarm is set only when the task succeeded and returned true.
        if (task.isSuccessful() && task.getResult()) {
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
                long latestHbSentAt = getActivityPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-time", 0);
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
                        long count = getActivityPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1);
                        if (count > minCount) {
                            scheduleRefresh(MapsActivity.this, count);
                        } else {
                            getFilterBar(MapsActivity.this).setVisibility(View.GONE);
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
                                getFilterBar(MapsActivity.this).setVisibility(View.GONE);
                                if (result != null) {
                                    try {
                                        long count = result.getLong("result");
                                        // The count is stored so that calls skipped by the
                                        // interval can still decide whether to schedule a refresh.
                                        getActivityPrefs(MapsActivity.this).edit().putLong("pref-key-latest-heartbeat-count", count).apply();
                                        if (count > minCount) {
                                            scheduleRefresh(MapsActivity.this, count);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The send time is stored only after a successful call. A failed
                                // send does not start a new interval, so the next call tries
                                // again.
                                getActivityPrefs(MapsActivity.this).edit().putLong("pref-key-latest-heartbeat-time", System.currentTimeMillis()).apply();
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
        if (id == R.id.charge_card) {
            openCardRecharge();
            dialog.dismiss();
        } else if (id == R.id.record_route) {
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
        clearStationMarkers();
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
}
