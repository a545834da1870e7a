package com.fenrevo.fenrevo.activities;

import app.adapters.AlertAdapter;
import app.adapters.ReportAdapter;

import base.BaseActivity;

import app.styles.BuildConfig;

import android.animation.Animator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.tasks.CitiesKt;

import util.AppUtils;
import app.util.AppUtils2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    public static ArrayList actionTypes = new ArrayList<>();
    public ImageView notificationBadge;
    public SharedPreferences cityPrefs;
    public Dialog activeDialog;
    public boolean customIcons;
    public String selectedCityName;
    public BroadcastReceiver connectivityReceiver;
    public Task configTask;
    public Handler refreshHandler;
    public LottieAnimationView loadingAnimation;
    public BottomSheetBehavior bottomSheetBehavior;
    public SharedPreferences prefs;
    public String fromAddress;
    public View anchorView;
    public FrameLayout contentFrame;
    public NestedScrollView bottomScrollView;
    public ExtendedFloatingActionButton locationFab;
    public String selectedReportId;
    public ConfigCiudad cityConfig;
    public TextView headerText;
    public String iconName;
    public LinearLayoutCompat actionPanel;
    public TextView subtitleText;
    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public ArrayList alerts = new ArrayList<>();
    public final ArrayList pendingMarkers = new ArrayList<>();
    public ArrayList reportTypes = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public final ArrayList markers = new ArrayList<>();
    public Task routeTask = null;
    public boolean cityLoaded = false;
    public ArrayList allFavPlaces = new ArrayList<>();
    public boolean autoCenter = true;
    public boolean adsLoaded = false;
    public Float bearing;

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
                        updateStops(MapsActivity.this, new ArrayList<>((Collection) task.getResult()), getStopMarkers(MapsActivity.this));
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
                                            // nothing and no stop markers are shown. Cached alerts
                                            // alone do not keep it visible.
                                            if (((QuerySnapshot) endDateTask.getResult()).getDocuments().size() < 1 && ((QuerySnapshot) openEndedTask.getResult()).getDocuments().size() < 1 && getStopMarkers(MapsActivity.this).size() < 1) {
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
                                                                        // reported true, no stop markers are shown and there
                                                                        // is no pending task.
                                                                        if ((Boolean) insertTask.getResult() && getStopMarkers(MapsActivity.this).size() < 1 && getPendingTask(MapsActivity.this) == null) {
                                                                            resetMapState(MapsActivity.this);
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
                                                updateStops(MapsActivity.this, getBusStops(MapsActivity.this), getStopMarkers(MapsActivity.this));
                                                if (isRouteVisible(MapsActivity.this)) {
                                                    resetMapState(MapsActivity.this);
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
        notificationBadge.setVisibility(View.GONE);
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
                getFilterBar(MapsActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                getFilterBar(MapsActivity.this).setVisibility(View.VISIBLE);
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
            Tasks.await(configTask);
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
        for (Marker marker : (ArrayList<Marker>) markers) {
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
}
