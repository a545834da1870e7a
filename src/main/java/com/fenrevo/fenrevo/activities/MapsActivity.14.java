package com.fenrevo.fenrevo.activities;

import app.adapters.BottomSheetController;
import app.adapters.AffectedRouteAdapter;

import app.base.BaseActivity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.RateAppSheet;
import app.format.DateFormatter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.VersionUtils;
import app.styles.BuildConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Map screen that shows user reports as markers and opens a detail sheet for the one tapped.
 * googleMap is used without a null check in showUserReport2, so that method must only run after
 * the map has been assigned.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    public boolean autoCenter2 = true;
    public boolean firstLocation = true;
    /**
     * Java finishes superclass initialisation before running this initialiser, so the inherited
     * corner fields are already set when the bounds are built here.
     */
    public LatLngBounds cityBounds = new LatLngBounds(this.cordobaSouthWest, this.cordobaNorthEast);
    public GoogleMap googleMap;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public LinearLayout reportPanel;
    public MaterialButton confirmButton;
    public TextView reportTitleView;
    public TextView distanceView;
    public SimpleDraweeView reportPhoto;
    public SimpleDraweeView reportTypeIcon;
    public TextView addressLabel;
    public TextView reporterLabel;
    public TextView countText;
    public RecyclerView placesRecycler;
    public LinearLayout flagButton;
    public BadgeDrawable badge;
    public View bottomSheetOverlay;
    public ExtendedFloatingActionButton cancelFab;
    public ExtendedFloatingActionButton fab;
    public FrameLayout bottomSheetContainer;
    public BottomSheetBehavior bottomSheetBehavior;
    public String selectedReportId;
    public TextView subtitleText;
    public CardView approvalCard;
    public CardView chatCard;
    public ImageView iconView;
    public ExtendedFloatingActionButton reportFab;
    public ExtendedFloatingActionButton locationFab;
    public RelativeLayout bottomBar;
    public final ArrayList adMarkers2 = new ArrayList<>();
    public ConfigCiudad cityConfig;
    public final ArrayList pendingMarkers = new ArrayList();
    public String selectedCityName;
    public ArrayList reportTypes = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public BottomSheetController favoritesAdapter;
    public boolean favLinesAllowed = false;
    public SharedPreferences defaultPrefs;
    public SharedPreferences appPrefs;
    public long lastRefreshTime = 0;

    public String iconA;

    public String iconB;
    public boolean cityLoaded = false;
    public boolean adsLoaded = false;
    public float iconAAnchorY;

    public int iconBWidth;

    public ImageView iconImage;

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
        this.reporterLabel.setText(Html.fromHtml(getString(R.string.user_report_details_reporter, new DateFormatter().format(new Date(report.getCreatedAt())), report.getUserNickname())));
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
                final com.stfalcon.frescoimageviewer.ImageViewer imageViewer = new com.stfalcon.frescoimageviewer.ImageViewer.Builder(MapsActivity.this, arrayList).x(0).r(false).p(true).t(R.color.black_translucent_70).o(true).setOverlayView(inflate).y();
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
                    intent.putExtra("city-id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                    intent.putExtra("extra-config-ciudad", getCityConfig2(MapsActivity.this));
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
                    bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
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
                                    refreshMarkers(MapsActivity.this);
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
                            bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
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
                                    refreshMarkers(MapsActivity.this);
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
                bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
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
                AppUtils2.shareLink("https://" + getString(R.string.app_domain) + "/user_reports/" + report.getId() + "?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + displayName + "&logEvent=share_user_report", getString(R.string.user_report_share_string_title, report.getReportText(), report.getAddress()), getString(R.string.user_report_share_string_title, report.getUserDisplayName(), new DateFormatter().format(new Date(report.getCreatedAt()))), getString(R.string.share_click_string), report.getStatusId() > 0 ? getString(R.string.already_solved) : getString(R.string.report_type_cant_solve, getString(R.string.impositor)), report.getIconUrl(), MapsActivity.this, true, true);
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
                    getTitleText(MapsActivity.this).setText(String.valueOf(messages));
                    getEtaText(MapsActivity.this).setText(String.valueOf(approvals));
                    // A second read checks whether the current user already approved this report.
                    // updateButtons uses the result to set the card's text, colour and enabled
                    // state.
                    AppUtils2.getFirestore().document("global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(task2 -> updateButtons(report, task2));
                }
                getRouteAdapter(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
                // Captured so the click handler can show the new total without reading the
                // document again. For example, 4 approvals become "5" after this user's approval
                // is written.
                final long approvalCount = approvals;
                getInfoCard(MapsActivity.this).setOnClickListener(new View.OnClickListener() {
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
                            bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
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
                                    TextView etaText = MapsActivity.getEtaText(MapsActivity.this);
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
                            getInfoCard(MapsActivity.this).setEnabled(true);
                        }
                    } else {
                        getStatusText2(MapsActivity.this).setText((int) R.string.you_can_still_quiet_this);
                        getIconImage(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black_translucent_70));
                        getInfoCard(MapsActivity.this).setEnabled(true);
                    }
                } else {
                    getInfoCard(MapsActivity.this).setEnabled(false);
                }
                // Both cards grow from the zero scale set when the sheet opened. This runs on
                // every branch, so the cards always appear once the lookup finishes.
                getInfoCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
                getRouteCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).start();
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

    /**
     * Each constant names the reason for a camera move passed to moveCameraTo. This method passes
     * SHOW_USER_REPORT.
     */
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

}
