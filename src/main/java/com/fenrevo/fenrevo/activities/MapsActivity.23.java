package com.fenrevo.fenrevo.activities;

import tooltip.ToolTipBuilder;
import tooltip.ToolTipView;

import app.adapters.PlaceAutocompleteAdapter;
import app.dialog.BottomSheetDialog2;
import app.geo.ReverseGeocoder;
import app.util.AppUtils2;

import base.BaseActivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapsActivity extends BaseActivity implements
        OnMapReadyCallback {

    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public final ArrayList markers3 = new ArrayList<>();
    public boolean cameraMoved = false;
    public boolean cityLoaded = false;
    public ConfigCiudad cityConfig;
    public ArrayList cachedStops = null;
    public String selectedCityName;
    public boolean autoCenter = true;
    public boolean customIcons;
    public int retryCount = 0;
    public boolean geoIntent = false;
    public boolean adsLoaded = false;
    public float iconAAnchorX, iconBAnchorX;
    public float iconAAnchorY;
    public AutoCompleteTextView searchInput;
    public TextView destinationLabel;
    public PlaceAutocompleteAdapter searchAdapter;
    public ExtendedFloatingActionButton fab;
    public Dialog loadingDialog;
    public ToolTipRelativeLayout tooltipLayout;
    public LottieAnimationView loadingAnimation;
    public boolean isLoading;
    public LinearLayoutCompat actionPanel;
    public ImageView iconView;
    public SharedPreferences prefs;
    public BottomSheetDialog2 bottomSheetDialog;
    public Float bearing;
    public RelativeLayout bottomBar;
    public BottomSheetBehavior bottomSheetBehavior;
    public Handler handler, refreshHandler;
    public AppUpdateManager appUpdateManager;
    public GoogleMap googleMap;

    public final void showActiveUsersBanner(long activeUserCount) {
        final boolean showActiveUsers = FirebaseRemoteConfig.getInstance().getBoolean("show_active_users");
        final boolean showOccupancyLevel = FirebaseRemoteConfig.getInstance().getBoolean("show_occupancy_level");
        // The banner appears only when no ads are loaded and remote config enables it. Otherwise
        // city info is loaded directly if the occupancy flag is on.
        if (!adsLoaded && showActiveUsers) {

            actionPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when levels exist, because the branches below read the
                    // first and the last level directly.
                    if (!AppUtils2.levels.isEmpty()) {
                        final Dialog dialog = new Dialog(MapsActivity.this);
                        dialog.setContentView(R.layout.dialog);
                        dialog.getWindow().setBackgroundDrawableResource(R.color.indicatorLayoutBg);
                        TextView map = dialog.findViewById(R.id.reports);
                        map.setText(String.valueOf(getPrefs2(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1L)));
                        TextView map3 = dialog.findViewById(R.id.caption);
                        map3.setText(UalabeeApplication.getInstance().getResources().getString(R.string.caption2,
                                UalabeeApplication.getInstance().getResources().getString(R.string.users_cant)));
                        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
                        RelativeLayout relativeLayout = dialog.findViewById(R.id.user_level);
                        TextView textView2 = dialog.findViewById(R.id.user_level_title);

                        if (AppUtils2.isUserLoggedIn(MapsActivity.this)) {
                            final ImageRequest imageRequest2 = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl())))
                                    .build();
                            final DataSource<CloseableReference<CloseableImage>> dataSource;
                            dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest2, MapsActivity.this);
                            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                @Override
                                public void onNewResultImpl(Bitmap bitmap) {
                                    // Acts only on the final result, then closes the data source
                                    // to release the decoded image.
                                    if (dataSource.isFinished() && bitmap != null) {
                                        Log.d("MapsActivity", "fadeInfadeOutActiveUsers / onNewResultImpl, URL: " + imageRequest2.getSourceUri());
                                        // With CallerThreadExecutor the callback runs on whatever
                                        // thread delivered the image, so the view change is posted
                                        // to the UI thread.
                                        runOnUiThread(() -> setThumb(bitmap, seekBar));
                                        dataSource.close();
                                    }
                                }

                                @Override
                                public void onFailureImpl(DataSource dataSource) {
                                    if (dataSource != null) {
                                        dataSource.close();
                                    }
                                }

                                private void setThumb(Bitmap bitmap, SeekBar seekBar) {
                                    try {
                                        int thumbSize = AppUtils2.dpToPx(35, MapsActivity.this);
                                        int borderSize = AppUtils2.dpToPx(3, MapsActivity.this);
                                        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, true);
                                        Bitmap circleBitmap = CropImage.toOvalBitmap(thumbBitmap);
                                        circleBitmap = AppUtils2.addBorder(circleBitmap, borderSize, getResources().getColor(R.color.ualabeePrimary));
                                        // Cropped to an oval a second time to trim the square
                                        // corners the border adds around the first oval.
                                        circleBitmap = CropImage.toOvalBitmap(circleBitmap);
                                        seekBar.setThumb(new BitmapDrawable(getResources(), circleBitmap));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }, CallerThreadExecutor.getInstance());

                            // Sorts levels by ascending score in place. The search below depends
                            // on this order to take the first higher level as the next one.
                            Collections.sort(AppUtils2.levels, new Comparator<Level>() {
                                @Override
                                public int compare(Level i1, Level i2) {
                                    return (int) (i1.getScore() - i2.getScore());
                                }
                            });

                            if (UalabeeUser.getInstance().getScore() != 0) {
                                Level nextLevel = null;
                                List<Level> sortedList = AppUtils2.levels;
                                for (int i = 0; i < sortedList.size(); i++) {
                                    Level level = sortedList.get(i);
                                    // Strictly greater, so a score equal to a level's score counts
                                    // as having reached it and points at the following level.
                                    if (level.getScore() > UalabeeUser.getInstance().getScore()) {
                                        nextLevel = level;
                                        break;
                                    }
                                }
                                // No level scores above the user, so the user is at or past the
                                // top level. The bar spans zero to the highest score, and a score
                                // above it is clamped to the maximum by SeekBar.
                                if (nextLevel == null) {
                                    seekBar.setMax(AppUtils2.levels.get(AppUtils2.levels.size() - 1).getScore().intValue());
                                    seekBar.setProgress((int) UalabeeUser.getInstance().getScore());
                                } else {
                                    // below the first level the progress starts from zero
                                    int nextLevelIndex = AppUtils2.levels.indexOf(nextLevel);
                                    // Worked example: with level scores 100, 250 and 500 and a
                                    // user score of 300, the next level is 500 at index 2 and the
                                    // lower bound is 250. The bar then gets max 250 and progress
                                    // 50. When the next level is the first one, the lower bound is
                                    // zero.
                                    Long lowerLevelScore = nextLevelIndex > 0 ? AppUtils2.levels.get(nextLevelIndex - 1).getScore() : Long.valueOf(0L);
                                    seekBar.setMax((int) (nextLevel.getScore() - lowerLevelScore));
                                    seekBar.setProgress((int) (UalabeeUser.getInstance().getScore() - lowerLevelScore));
                                }
                            } else {
                                // A zero score measures progress toward the first, lowest level,
                                // so the bar starts empty.
                                seekBar.setMax(AppUtils2.levels.get(0).getScore().intValue());
                                seekBar.setProgress(0);
                            }
                        } else {
                            relativeLayout.setVisibility(View.GONE);
                            textView2.setVisibility(View.GONE);
                            //setear default para caption
                            RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams)
                                    map3.getLayoutParams();
                            // With the level views hidden, the caption gets a fixed 5dp bottom
                            // margin instead.
                            captionLayoutParams.bottomMargin = (int) AppUtils2.convertDpToPixel(5, MapsActivity.this);
                            map3.setLayoutParams(captionLayoutParams);
                        }

                        // the seek bar only displays the level progress
                        seekBar.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                        Button okButton = dialog.findViewById(R.id.okBtn);
                        okButton.setOnClickListener(okView -> {
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                }
            });


            actionPanel.setBackground(getResources().getDrawable(R.drawable.city_info_banner_background));
            TextView titleView = actionPanel.findViewById(R.id.home_banner_title);
            // The integer resource selects which users string fills the banner title.
            if (getResources().getInteger(R.integer.is_low_ram) == 1) {
                String description = getString(R.string.heartbeat_banner_title2,
                        activeUserCount, getString(R.string.users2));
                titleView.setText(description);
            } else {
                String description = getString(R.string.heartbeat_banner_title2,
                        activeUserCount, getString(R.string.users));
                titleView.setText(description);
            }

            TextView descriptionView = actionPanel.findViewById(R.id.home_banner_description);
            descriptionView.setText(R.string.info_help_btn);
            ImageView button = actionPanel.findViewById(R.id.home_banner_CtaBtnView);
            button.setImageDrawable(getResources().getDrawable(R.drawable.baseline_navigate_next_white_36));
            button.setBackground(null);

            // Fades the banner in over 3 seconds. The filter bar is made visible when the fade
            // starts, and also if it is cancelled, so it is not left hidden.
            actionPanel.animate()

                    .alpha(1.0f)
                    .setDuration(3000)
                    .setListener(
                            new Animator.AnimatorListener() {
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

            // After 6 seconds the loading view fades out, whether or not the banner's fade has
            // finished.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fadeOutLoading(showOccupancyLevel);

            }, 6000);
        } else if (showOccupancyLevel) {
            loadCityInfo();
        }

    }

    /**
     * The bottom sheet stays as it is while ads are loaded.
     */
    public final void expandBottomSheet(View View) {
        if (!adsLoaded) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public final void showReportTooltip() {
        // Shown when the flag was never written or is still true. Clicking it or letting the 10
        // second timer run sets it to false, so it appears at most once.
        if (!prefs.contains("show-report-tooltip") || prefs.getBoolean("show-report-tooltip", false)) {
            ToolTipBuilder tooltip = new ToolTipBuilder()
                    .withText(getString(R.string.click_btm))
                    .withColor(getResources().getColor(R.color.ToolTipBackground))
                    .withShadow()
                    .withTextSize(20)
                    .withTextColor(getResources().getColor(R.color.ToolTip))
                    .withAnimationType(ToolTipBuilder.Position.FROM_TOP);
            final ToolTipView toolTipView = tooltipLayout.b(tooltip,
                    fab);

            toolTipView.setOnToolTipViewClickedListener(new ToolTipView.ToolTipClickListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    getTooltipLayout(MapsActivity.this).removeAllViews();
                    getPrefs2(MapsActivity.this).edit().putBoolean("show-report-tooltip", false).apply();
                }
            });


            tooltipLayout.addView(toolTipView);

            // Replaces any earlier handler held in this field.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The tooltip is removed after 10 seconds even without a click, and it is
                    // still marked as shown.
                    toolTipView.removeAllViews();
                    getPrefs2(MapsActivity.this).edit().putBoolean("show-report-tooltip", false).apply();
                }
            }, 10000);
        }

    }

    /**
     * Skipped when ads are loaded or a bearing is already set. The zoom config is fetched only
     * when both are absent.
     */
    public final void loadCityInfo() {
        if (adsLoaded) {
            return;
        }
        if (bearing != null) {
            return;
        }
        Task task = CitiesKt.fetchCityData(cityConfig);
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                onZoomConfigLoaded(task);
            }
        });
    }

    public final void openCityInfo(View view) {
        //intent para ciudad_info
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        bundle.putString("from", "menu");
        bundle.putString("from", "menu");
        // Coordinates are added only when the user has a known location.
        if (UalabeeUser.getInstance().getLocation() != null) {

            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        AppUtils2.logEvent(MapsActivity.this, "city_info_button", bundle);

        Intent intent = new Intent(MapsActivity.this, CityInfoActivity.class);
        intent.putExtra("city-id", cityConfig.getCityId());
        intent.putExtra("extra-config-ciudad", cityConfig);
        startActivity(intent);

    }

    public final void loadHeartbeatMarkerIcon(String url, final Marker marker4, float size) {
        final ImageRequest imageRequest2 = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .build();
        final DataSource<CloseableReference<CloseableImage>> dataSource;
        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest2, this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {

                    Log.d("MapsActivity", "setHeartbeatMarkerIcon / getImagePipeline: " + imageRequest2.getSourceUri());
                    MapsActivity.this.runOnUiThread(() -> setMarkerIcon(size, bitmap, marker4));
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }

            // Only called on the UI thread, where map markers may be changed.
            private void setMarkerIcon(float size, Bitmap bitmap, Marker marker4) {
                try {
                    float width2 = AppUtils2.convertDpToPixel(size, MapsActivity.this);
                    int w = AppUtils2.dpToPx(width2, MapsActivity.this);
                    int h = AppUtils2.dpToPx(width2, MapsActivity.this);
                    Bitmap b = Bitmap.createScaledBitmap(bitmap, w, h, true);

                    // The marker becomes visible and fades in from fully transparent over 300 ms.
                    // The fade works through the marker's alpha property.
                    marker4.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                    // Anchoring at 0.5, 0.5 centers the icon on the marker position rather than at
                    // its bottom.
                    marker4.setAnchor(0.50f, 0.50f);
                    marker4.setVisible(true);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(marker4, "alpha", 0f, 1f);
                    animation.setDuration(300);
                    animation.start();

                } catch (
                        Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, CallerThreadExecutor.getInstance());

    }

    public final Task startRouteSearch(ConfigCiudad cityConfig, LatLng location, LocationRole role, CancellationToken token) {
        // Shows a loading placeholder in the field matching the role. FROM gets no placeholder.
        if (role == LocationRole.REPORT) {

            // Detaching the adapter while setting the placeholder keeps the text from triggering
            // autocomplete filtering and a dropdown. The adapter is reattached right after.
            searchInput.setAdapter(null);
            searchInput.setText(R.string.loading);
            searchInput.setAdapter(searchAdapter);
        } else if (role == LocationRole.DESTINATION) {
            destinationLabel.setText(R.string.loading);
        }

        // With a geo intent the placeholder is set but no lookup runs. Callers get null instead of
        // a task.
        if (geoIntent) {
            return null;
        }
        // The completion handler receives the same role and location, so the resolved address goes
        // to the field that requested it.
        Task task = ReverseGeocoder.reverseGeocode(cityConfig, location, this, token);
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                onAddressResolved(role, location, task);
            }
        });
        return task;
    }

    public final void onRecenterClicked(View view) {
        showRechargePrompt();
    }


    public final void loadStopMarkerIcon(Stop stop, Marker marker3, float size) {
        final ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(stop.getTransportType().getIcon()))
                .build();
        final DataSource<CloseableReference<CloseableImage>> dataSource;
        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {
                    Log.d("MapsActivity", "setStopMarkerIcon / stop.getTransportType().getIcon(): " + imageRequest.getSourceUri());
                    MapsActivity.this.runOnUiThread(() -> setStopIcon(size, bitmap, stop, marker3));
                    dataSource.close();

                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }

            private void setStopIcon(float size, Bitmap bitmap, Stop stop, Marker marker3) {
                try {
                    float width2 = AppUtils2.convertDpToPixel(size, MapsActivity.this);
                    int w = AppUtils2.dpToPx(width2, MapsActivity.this);
                    int h = AppUtils2.dpToPx(width2, MapsActivity.this);
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    // Affected stops get an icon built by createAffectedMarkerIcon. Other stops
                    // use the scaled bitmap as it is.
                    marker3.setIcon(stop.getAffected() ? AppUtils2.createAffectedMarkerIcon(bitmap2, MapsActivity.this, 2) : BitmapDescriptorFactory.fromBitmap(bitmap2));
                    marker3.setAnchor(0.50f, 0.50f);
                    marker3.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, CallerThreadExecutor.getInstance());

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
        SHOW_USER_REPORT_AFTER_OF_SAVE,
    }


    public enum LocationRole {
        FROM,
        DESTINATION,
        REPORT,
    }

    /**
     * Reacts to connectivity broadcasts by reloading stops that a previous offline attempt left
     * missing.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle2 = intent.getExtras();
            if (bundle2 != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // Counts as empty when no stops are held, or when the stop list is empty while a
                // city config is present.
                boolean empty = getBusStops(MapsActivity.this) == null || (getBusStops(MapsActivity.this).isEmpty() && getCityConfig2(MapsActivity.this) != null);
                // Markers are rebuilt only when there is an active, connected network. A broadcast
                // while offline leaves the map unchanged.
                if (empty && activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    resetMapState3(MapsActivity.this);
                    refreshMarkers2(MapsActivity.this);

                }
            }
            // Runs for every broadcast, including those without extras or without a network.
            refreshSelection(MapsActivity.this);
        }
    }
}
