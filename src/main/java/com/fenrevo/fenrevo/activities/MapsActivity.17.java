package com.fenrevo.fenrevo.activities;

import base.BaseActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.dialog.AlertDetailsDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import util.AppUtils;
import app.util.AnalyticsHelper;
import app.util.AppUtils2;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

// Part of MapsActivity: refreshing the ad markers, the location check, and the screens that
// open from the map: search preview, lines, survey and card balance.
public class MapsActivity extends BaseActivity implements OnMapReadyCallback{
    /**
     * This rotation time is passed to the lines and search preview screens.
     */
    public static long adRotationTime = 8000L;
    public LocationManager locationManager;
    public SimpleDraweeView profileImage;
    public View rootView;
    public View dimOverlay;
    public TextView destinationLabel;
    public GoogleMap googleMap;
    public ConfigCiudad cityConfig;
    public ImageView iconView;

    public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
    public boolean customIcons;
    public boolean hasLocationPermission;
    public ArrayList<Alert> alerts = new ArrayList<>();
    public JSONArray routesJson;

    public String addressText;
    public String newsId;

    public String iconA;
    public String iconB;
    public int iconAWidth;
    public int iconAHeight;
    public int iconBWidth;
    public int iconBHeight;
    public float iconAAnchorX;
    public float iconAAnchorY;
    public float iconBAnchorX;
    public float iconBAnchorY;

    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();

    public ArrayList<Ad> adMarkers = null;
    public ArrayList bikeStations = new ArrayList<>();
    public final ArrayList<Ad> highlightedAds = new ArrayList<>();
    public ArrayList<Ad> ads = new ArrayList<>();
    public Task destinationTask = new TaskCompletionSource<>().getTask();
    public final ArrayList stopMarkers = new ArrayList<>();
    public boolean initialized = false;
    public boolean pendingRefresh = false;

    public SharedPreferences prefs;
    public SharedPreferences appPrefs;

    /**
     * Nothing is drawn until both the city config and the map exist.
     */
    public final void updateAdsMarkers(float currentZoom) {
        if (cityConfig == null || googleMap == null) {
            return;
        }

        // The first call only starts loading the ads and draws nothing. A later call draws the
        // markers once adMarkers is set.
        if (adMarkers == null) {
            loadAds();
            return;
        }
        boolean near = false;
        // Location.distanceBetween gives metres, so this remote config value is compared as a
        // distance in metres.
        long closerDistance = FirebaseRemoteConfig.getInstance().getLong("ad_marker_closer_distance");
        System.out.println("closerDistance = " + closerDistance);
        for (Ad ad : adMarkers) {
            for (AdMarker adMarker : ad.getMarkers()) {
                if (UalabeeUser.getInstance().getLocation() != null) {
                    float[] results = new float[1];
                    Location.distanceBetween(adMarker.getPosition().latitude, adMarker.getPosition().longitude, UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude(), results);
                    if (results[0] < closerDistance) {
                        if (adMarker.isHighlighted()) {
                            highlightedAds.add(ad);
                            // The event flag is raised only the first time, or once the user is at
                            // least 350 from the last recorded closerLocation. Staying near the
                            // same ads therefore does not log user_closer_to_ad_marker again on
                            // every refresh.
                            if (closerLocation == null || AppUtils2.distanceBetween(closerLocation, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) >= 350) {
                                closerLocation = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
                                near = true;
                            }
                        }
                    }
                }

                // This runs for every marker of the ad, even without a user location, so an ad
                // stays highlighted if it was added to highlightedAds on any earlier call.
                ad.setHighlighted(highlightedAds.contains(ad));
            }
        }
        for (Ad ad : adMarkers) {

            if (highlightedAds.contains(ad)) {
                for (AdMarker adMarker : ad.getMarkers()) {


                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri()))
                            .build();


                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, MapsActivity.this);

                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(@Nullable Bitmap bitmap) {
                            // Only a final result that carries a bitmap is used. Intermediate
                            // results are ignored.
                            if (dataSource.isFinished() && bitmap != null) {
                                Log.d("MapsActivity", "updateAdsStatus / ad.getMarker_icon_uri (adsCercanos.contains(ad)): " + imageRequest.getSourceUri());
                                // The subscriber runs on the pipeline's thread because of
                                // CallerThreadExecutor, so the marker and map calls are posted to
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The ad icon is drawn over a 36 by 40 hexagon
                                            // background with a white border.
                                            Bitmap cloneBitmap = AppUtils2.drawableToBitmap(MapsActivity.this, R.drawable.hexagon_background, 36, 40);
                                            Bitmap adIcon = bitmap;
                                            int adIconBorderColor = R.color.white;

                                            Bitmap marketIcon = AppUtils2.mergeMarkerIcon(cloneBitmap, adIcon, MapsActivity.this, adIconBorderColor);
                                            adMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(marketIcon));

                                            // The marker is shown, and the impression is
                                            // considered, only on the change from invisible to
                                            // visible. Markers flagged hidden stay invisible.
                                            if (!adMarker.getMarker().isVisible() && !adMarker.isHidden()) {
                                                adMarker.getMarker().setVisible(true);

                                                // getMapShapes holds the ids of markers already
                                                // counted. An impression is logged once per marker
                                                // id, and only while the marker lies inside the
                                                // visible map region.
                                                if (!MapsActivity.getMapShapes(MapsActivity.this).contains(adMarker.getId())) {
                                                    if (MapsActivity.getMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                                                        MapsActivity.getMapShapes(MapsActivity.this).add(adMarker.getId());
                                                        Bundle params = new Bundle();
                                                        params.putInt("ad_id", ad.getAd_id());
                                                        params.putInt("marker_id", adMarker.getId());
                                                        params.putDouble("marker_lat", adMarker.getMarker().getPosition().latitude);
                                                        params.putDouble("marker_lng", adMarker.getMarker().getPosition().longitude);
                                                        params.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
                                                        params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                                        params.putString("os", "android");

                                                        if (UalabeeUser.getInstance().getLocation() != null) {
                                                            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                                            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                                        }
                                                        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                                        params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                                        params.putString("from", getClass().getName());

                                                        AppUtils2.logEvent(MapsActivity.this, "ad_marker_impression", params);

                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                                dataSource.close();
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            // On failure the source is closed and the marker keeps its current
                            // icon.
                            if (dataSource != null) {
                                dataSource.close();
                            }
                        }
                    }, CallerThreadExecutor.getInstance());


                }
            } else {
                for (AdMarker adMarker : ad.getMarkers()) {
                    if (ad.getMarker_icon_uri() != null && adMarker.getMarker() != null) {
                        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri()))
                                .build();


                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
                        // Non-highlighted markers are handled by AdIconSubscriber, which receives
                        // the current zoom. Ads without an icon uri or without a map marker are
                        // skipped.
                        dataSource.subscribe(new AdIconSubscriber(this, dataSource, imageRequest, adMarker, currentZoom, ad), CallerThreadExecutor.getInstance());
                    }
                }
            }

        }
        // Near highlighted ads go first in shuffled order, then the rest of adMarkers in shuffled
        // order. contains() skips any ad already added, so each ad appears once and the ones near
        // the user lead the list given to showAds and the other screens.
        ads = new ArrayList<>();
        Collections.shuffle(highlightedAds);
        for (Ad ad : highlightedAds) {
            if (!ads.contains(ad)) {
                ads.add(ad);
            }
        }
        // This shuffles the adMarkers field itself, so the next call walks the ads in this new
        // order.
        Collections.shuffle(adMarkers);

        for (Ad ad : adMarkers) {
            if (!ads.contains(ad)) {
                ads.add(ad);
            }
        }

        if (ads.isEmpty()) {
            showAds(adMarkers, routesJson);
        } else {
            showAds(ads, routesJson);
        }


        // The near event is logged at most once per call, however many ads are close.
        if (near) {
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

            AppUtils2.logEvent(this, "user_closer_to_ad_marker", params);
        }
    }

    public LatLng closerLocation;

    /**
     * Either the GPS or the network provider is enough. When both are off, a snackbar offers to
     * open the location settings and false is returned.
     */
    public final boolean checkLocationEnabled() {


        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final Snackbar snackbar = AppUtils2.makeSnackbar(rootView, R.string.binding_error_message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.btn_activate, this::openLocationSettings);
            snackbar.show();
            return false;
        } else {

            return true;
        }
    }

    public final void onStateChanged2(int newState) {
        if (dimOverlay.getVisibility() == View.VISIBLE) {
            // The dim overlay is only faded and scaled while it is visible.
            dimOverlay.setAlpha(0.6f);
            dimOverlay.animate().scaleX(1.5f).start();
            dimOverlay.animate().scaleY(1.5f).start();
        }

        if (newState == 1) {

            AnalyticsHelper.Companion.setSheetDragged(true);
            if (AnalyticsHelper.Companion.isSheetDragged() && hasLocationPermission) {
                resetLocationFab();
            }
        }
    }

    /**
     * Returns true only when cityConfig is missing and the error toast was shown. Returns false
     * once the lines screen has been started.
     */
    public final boolean openLinesScreen(String place) {
        Bundle params = new Bundle();
        // The lines button is marked as learned before the config check, so it counts as learned
        // even when the screen fails to open.
        prefs.edit().putBoolean("pref-key-lines-button-learned", true).apply();

        if (cityConfig == null) {
            Toast.makeText(this, R.string.map_data_error_message, Toast.LENGTH_LONG).show();
            return true;
        }

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));
        params.putString("from", place);

        AppUtils2.logEvent(this, "lines", params);

        Intent intent = new Intent(this, RoutesActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-alerts", alerts);
        intent.putExtra("gps-routes-map", gpsRoutes);
        intent.putExtra("ads-array", ads);
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);
        intent.putExtra("extra-user-reports", userReports);
        // Request code 14 identifies this screen's result in onActivityResult.
        startActivityForResult(intent, 14);
        return false;
    }
    public ArrayList userReports = new ArrayList<>();


    /**
     * setDestination and setAddress are synchronized on the activity, so one cannot run while the
     * other is redrawing the ad markers. Station markers are cleared even when the method then
     * returns early.
     */
    public final synchronized void setDestination(@NonNull LatLng destinationLatLong) {
        clearStationMarkers();
        if (cityConfig == null || googleMap == null) {
            return;
        }

        updateAdsMarkers(googleMap.getCameraPosition().zoom);
        restoreDefaultView();

        // getCityBounds receives cityBounds along with the city config. A destination outside the
        // result is rejected with a message.
        if (!AppUtils.Companion.getCityBounds(cityConfig, cityBounds).contains(destinationLatLong)) {
            showSnackbar("El destino debe estar dentro de " + cityConfig.getCityName() + "!", 0);
        } else if (destinationTask.isComplete() && cityConfig.getCityId() != 8) {
            if (destinationTask.isComplete()) {
                // A fresh token source is made for each new search, so cancelling it affects only
                // this search.
                cancellationSource2 = new CancellationTokenSource();
            }

            destinationTask = startRouteSearch(cityConfig, destinationLatLong, LocationRole.DESTINATION, cancellationSource2.getToken());
        }

        // The label is cleared on every path past the null check, including when the destination
        // is rejected for lying outside the city.
        destinationLabel.setText("");

    }

    public long lastRefreshTime = 0;

    public final void loadBadgeCounts() {
        final TaskCompletionSource<long[]> tcs = new TaskCompletionSource<>();
        // The counts are read on a separate thread, and the UI update is posted back through
        // runOnUiThread.
        new Thread(() -> loadCacheCounts(tcs)).start();

        tcs.getTask().addOnCompleteListener(new OnCompleteListener<long[]>() {

            private void updateCounts(long[] counts) {
                MapsActivity.getEtaText2(MapsActivity.this).setVisibility(View.GONE);

                MapsActivity.getMarkerIcon2(MapsActivity.this).setVisibility(View.GONE);

                // Both views are hidden first so old counts do not stay on screen. The icon comes
                // back if either count is positive or a refresh time is recorded. Only counts[0]
                // is shown as a "+n" number.
                if (counts[0] > 0 || counts[1] > 0 || MapsActivity.getLastRefreshTime(MapsActivity.this) > 0) {

                    MapsActivity.getMarkerIcon2(MapsActivity.this).setVisibility(View.VISIBLE);

                    if (counts[0] > 0) {
                        MapsActivity.getEtaText2(MapsActivity.this).setText("+" + counts[0]);
                        MapsActivity.getEtaText2(MapsActivity.this).setVisibility(View.VISIBLE);
                    }

                }

            }

            @Override
            public void onComplete(@NonNull Task<long[]> task) {
                long[] result = task.getResult();

                runOnUiThread(() -> updateCounts(result));
            }
        });

    }

    /**
     * The survey opens only on a successful, non-null result. The JSON array is passed on as a
     * string.
     */
    public final void openSurveyScreen(Task<JSONArray> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Intent agradecimientoDialog = new Intent(MapsActivity.this, SurveyTransportType.class);
            agradecimientoDialog.putExtra("extra-config-ciudad", cityConfig);
            agradecimientoDialog.putExtra("extra-survey-items", task.getResult().toString());
            startActivity(agradecimientoDialog);
        }
    }

    public final ArrayList gpsRoutes = new ArrayList<>();

    public final void openSearchPreview(LatLng position, boolean forceSendAsEndLocation, boolean geoDeeplink) {

        Intent intent = new Intent(this, SearchPreviewActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-geo-deeplink", geoDeeplink);
        intent.putExtra("extra-force-send-as-end-location", forceSendAsEndLocation);
        ArrayList<FavPlace> tempFavPlaces = new ArrayList<>();
        for (FavPlace favPlace : favPlaces) {
            // A favourite whose location is exactly (0, 0) is treated as unset and is not offered
            // in the preview.
            if (!favPlace.getLocation().equals(new GeoPoint(0, 0))) {
                tempFavPlaces.add(favPlace);
            }
        }
        intent.putExtra("extra-fav-places", tempFavPlaces);
        // A point within 50 of the user's current location is sent as the start (position-a),
        // unless the caller forces it to be the end. Otherwise it goes as the destination
        // (position-b). addressText follows whichever role the point gets.
        if (UalabeeUser.getInstance().getLocation() != null && position != null && AppUtils2.distanceBetween(position, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) <= 50 && !forceSendAsEndLocation) {

            intent.putExtra("extra-start-location-address", addressText);
            intent.putExtra("position-a", position);
        } else {
            intent.putExtra("extra-end-location-address", addressText);
            intent.putExtra("position-b", position);
        }
        intent.putExtra("bike-stations", bikeStations);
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
        intent.putExtra("ads-array", ads);
        intent.putExtra("ads-rotation-time-stop-details", adRotationTime);
        startActivity(intent);
    }


    /**
     * The address is stored before the ad markers are redrawn.
     */
    public final synchronized void setAddress(String addressText) {
        if (cityConfig == null || googleMap == null) {
            return;
        }
        restoreDefaultView();
        this.addressText = addressText;
        updateAdsMarkers(googleMap.getCameraPosition().zoom);
    }


    public void checkReferralLink() {
        System.out.println("PREF_KEY_REFERRER_UID = " + prefs.getString("pref-key-referrer-uid", ""));
        System.out.println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " + prefs.getBoolean("pref-key-install-referred-by-link", false));

        // The link is checked only when no referrer uid is stored and the install is not already
        // marked as referred, so a saved referrer is never overwritten here.
        if (prefs.getString("pref-key-referrer-uid", "").isEmpty() && !prefs.getBoolean("pref-key-install-referred-by-link", false)) {


            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            // getBooleanQueryParameter is false when the parameter is absent or is
                            // "false" or "0". Both invitedby and referrerName must be present with
                            // another value before the link counts as a referral.
                            if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false) && deepLink.getBooleanQueryParameter("referrerName", false)) {
                                String referrerUid = deepLink.getQueryParameter("invitedby");
                                String referrerName = deepLink.getQueryParameter("referrerName");
                                // logEvent is optional and falls back to an empty string.
                                String logEvent = deepLink.getBooleanQueryParameter("logEvent", false) ? deepLink.getQueryParameter("logEvent") : "";

                                AppUtils2.saveReferrer(MapsActivity.this, referrerUid, referrerName, logEvent);

                            }
                        }
                    });
        }
    }

    /**
     * The cityConfig and rootView parameters shadow the fields, and the parameter config is the
     * one sent and logged. The screen is started before the event is logged.
     */
    public final void openCardWebView(CardType cardType, ConfigCiudad cityConfig, View rootView) {

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.balance_title, cardType.getName()));
        intent.putExtra("url", cardType.getUrl());
        intent.putExtra("extra-config-ciudad", cityConfig);
        startActivity(intent);
        Bundle params = new Bundle();

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        params.putInt("card_type_id", cardType.getCardTypeId());
        params.putString("card_type_name", cardType.getName());

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));

        AppUtils2.logEvent(this, "check_cards_balance", params);
    }

    public final void openWebViewWithToken(String url, Task<JSONObject> getCustomToken) {
        if (getCustomToken.isSuccessful()) {

            try {
                Intent intent = new Intent(this, WebViewActivity.class);

                // The token is appended with "&", so url must already have a query string. A
                // missing customToken key throws, and the exception is caught below without
                // opening the page.
                String galeryUrl = url + "&custom_token=" + getCustomToken.getResult().getString("customToken");

                intent.putExtra("title", getString(R.string.rewards_button));
                intent.putExtra("extra-config-ciudad", cityConfig);
                intent.putExtra("url", galeryUrl);
                intent.putExtra("open-by", 0);
                intent.putExtra("extra-hide-share-action", true);

                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {


            // On failure only the token error is logged and reported. No screen opens.
            getCustomToken.getException().printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(getCustomToken.getException());
        }
    }

    /**
     * Routines are emptied before the reload, so old entries are not shown while the new ones
     * load.
     */
    public final void reloadRoutines() {
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());
        UalabeeUser.loadRoutines(this).addOnCompleteListener(this::loadRoutinesIfNeeded);
    }

    /**
     * This logs the same check_cards_balance event as openCardWebView, but first goes through
     * checkCityConfigAndOpen.
     */
    public final void logCardBalanceCheck(CardType cardType, ConfigCiudad cityConfig, View view) {
        checkCityConfigAndOpen();

        Bundle params = new Bundle();

        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        params.putInt("card_type_id", cardType.getCardTypeId());
        params.putString("card_type_name", cardType.getName());

        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));

        AppUtils2.logEvent(this, "check_cards_balance", params);

    }

    /**
     * Initialisation continues only when the save succeeds. A failure is reported and stops there.
     */
    public final void onSaveComplete(Integer cityId, Task<Void> task) {
        if (task.isSuccessful()) {
            continueInit(cityId);
        } else {
            FirebaseCrashlytics.getInstance().recordException(task.getException());

        }
    }

    public enum MapAction {
        SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT,

        RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE,
    }

    public enum LocationRole {
        FROM, DESTINATION, REPORT
    }

    /**
     * Shows the alert whose id matches newsId and clears newsId, so later entries do not match. An
     * empty list does nothing.
     */
    public void showPendingAlert() {
        for (Alert alert : alerts) {
            if (alert.getAlertId().equals(newsId)) {
                new AlertDetailsDialog(this, alert, getClass().getName(), String.valueOf(cityConfig.getCityId())).show();
                // A latitude of exactly 0.0 is taken as "no location", and the camera is left
                // where it is.
                if (alert.getLocation().getLatitude() != 0.0) {
                    moveCameraTo(MapAction.ALERT, new LatLng(alert.getLocation().getLatitude(), alert.getLocation().getLongitude()), 0, null);
                }
                newsId = null;
            } else if (newsId != null) {
                // The alert is not in the loaded list: fetch it once the last one has been checked
                if (alerts.get(alerts.size() - 1).equals(alert)) {
                    fetchAlert(newsId);
                }
            }
        }
    }

}
