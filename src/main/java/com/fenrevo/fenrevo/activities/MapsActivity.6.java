package com.fenrevo.fenrevo.activities;
import app.adapters.ReportTypeAdapter;

import base.BaseActivity;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.BottomSheetDialog2;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;

import app.util.AnalyticsHelper;
import app.util.AppUtils2;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    public static boolean countdownStarted;
    public static boolean mapInitialized;
    public static ArrayList sharedList = new ArrayList<>();

    public String addressText;
    public TextView statusText1;
    public BottomNavigationView bottomNav;

    public Route selectedRoute;
    public ArrayList<AffectedRoute> affectedRoutes = new ArrayList<>();

    public ExtendedFloatingActionButton reportFab;
    public JSONArray routesJson;
    public AlertDialog mLoadingDialog;
    public SharedPreferences prefs;
    public boolean cityChanged = false;
    public ConfigCiudad cityConfig;
    public GoogleMap googleMap;

    public String reportAddress;
    public String selectedCityName;
    public JSONArray affectedRoutesJson;

    public RelativeLayout bottomBar;

    public boolean adsRequested = false;
    public EditText reportEditText;
    public CardView chatCard;
    public ArrayList allFavPlaces = new ArrayList<>();
    public TextView messageText;
    public ExtendedFloatingActionButton cancelFab;
    public BottomSheetDialog2 bottomSheetDialog;
    public ExtendedFloatingActionButton locationFab;

    public ImageView menuIcon;


    public ImageView reportImageView;
    public TextView countText;


    public TextView etaText2;
    public TextView destinationLabel;
    public TextView addressLabel;

    public boolean hasLocationPermission;
    public String selectedReportId;
    public CardView approvalCard;
    public SharedPreferences appPrefs;
    public ImageView iconView;
    public ImageView secondaryIcon;
    public SimpleDraweeView logoImage;
    public SimpleDraweeView profileImage;
    public BadgeDrawable badge;
    public int retryCount = 0;
    public boolean dialogShown = false;
    public boolean reportsLoaded;

    public ArrayList cachedStops = null;

    public FrameLayout sendReportLayout;
    public LinearLayout headerLayout;
    public LinearLayout containerLayout;
    public RecyclerView reportTypeList;
    public MaterialButton actionButton;
    public AppUtils2.ResultCallback resultCallback;
    public AppUtils2.UpdateCallback updateCallback;
    public AppUtils2.LoadCallback loadCallback;


    public final NetworkReceiver networkReceiver = new NetworkReceiver();
    public final ArrayList routePolylines = new ArrayList<>();


    public final ArrayList pendingMarkers = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public final ArrayList reportMarkers = new ArrayList<>();

    public static ImageView getReportImageView(MapsActivity activity) {
        return activity.reportImageView;
    }

    public static void callUpdateViews(MapsActivity activity) {
        activity.updateViews();
    }

    public static int setRetryCount(MapsActivity activity, int retryCount) {
        activity.retryCount = retryCount;
        return retryCount;
    }

    public static LatLng getCurrentLatLng(MapsActivity activity) {
        return activity.currentLatLng;
    }

    public static CardView getChatCard(MapsActivity activity) {
        return activity.chatCard;
    }

    public static boolean getCameraMoving(MapsActivity activity) {
        return activity.isCameraMoving;
    }

    public static void callRefreshReportPanel(MapsActivity activity) {
        activity.refreshReportPanel();
    }

    public static LatLng setCurrentLatLng(MapsActivity activity, LatLng latLng) {
        activity.currentLatLng = latLng;
        return latLng;
    }

    public static CardView getApprovalCard(MapsActivity activity) {
        return activity.approvalCard;
    }

    public static boolean setCameraMoving(MapsActivity activity, boolean moving) {
        activity.isCameraMoving = moving;
        return moving;
    }

    public static SimpleDraweeView getLogoImage(MapsActivity activity) {
        return activity.logoImage;
    }

    public static void callOnZoomChanged(MapsActivity activity, float zoom) {
        activity.onZoomChanged(zoom);
    }

    public static String getSelectedReportId(MapsActivity activity) {
        return activity.selectedReportId;
    }

    public static TextView getCountText(MapsActivity activity) {
        return activity.countText;
    }

    public static Route getSelectedRoute(MapsActivity activity) {
        return activity.selectedRoute;
    }

    public static ArrayList getReportMarkers(MapsActivity activity) {
        return activity.reportMarkers;
    }

    // Returns the first place whose type matches, ignoring case
    public static FavPlace findFavPlaceByType(String type, ArrayList list) {
        for (FavPlace place : (ArrayList<FavPlace>) list) {
            if (place.getType() != null && place.getType().equalsIgnoreCase(type)) {
                return place;
            }
        }
        return null;
    }

    public static Task callMoveCameraTo(MapsActivity activity, MapAction action, LatLng latLng, float zoom, CameraUpdate update) {
        return activity.moveCameraTo(action, latLng, zoom, update);
    }

    public static void callScheduleRefresh(MapsActivity activity, long delay) {
        activity.scheduleRefresh(delay);
    }

    public static SimpleDraweeView getProfileImage(MapsActivity activity) {
        return activity.profileImage;
    }

    public static void callDrawMarkers(MapsActivity activity, ArrayList list, float zoom) {
        activity.drawMarkers(list, zoom);
    }

    public static TextView getStatusText(MapsActivity activity) {
        return activity.statusText1;
    }

    public static boolean setReportsLoaded(MapsActivity activity, boolean loaded) {
        activity.reportsLoaded = loaded;
        return loaded;
    }

    public static Route setSelectedRoute(MapsActivity activity, Route route) {
        activity.selectedRoute = route;
        return route;
    }

    public static ArrayList getPendingMarkers(MapsActivity activity) {
        return activity.pendingMarkers;
    }

    public static void callCloseReportPanel(MapsActivity activity) {
        activity.closeReportPanel();
    }

    public static JSONArray getRoutesJson(MapsActivity activity) {
        return activity.routesJson;
    }

    public static TextView getDestinationLabel(MapsActivity activity) {
        return activity.destinationLabel;
    }

    public static AlertDialog getAlertDialog(MapsActivity activity) {
        return activity.mLoadingDialog;
    }

    public static void callReloadMap(MapsActivity activity) {
        activity.reloadMap();
    }

    public static JSONArray setRoutesJson(MapsActivity activity, JSONArray array) {
        activity.routesJson = array;
        return array;
    }

    public static TextView getAddressLabel(MapsActivity activity) {
        return activity.addressLabel;
    }

    public static JSONArray getAffectedRoutesJson(MapsActivity activity) {
        return activity.affectedRoutesJson;
    }

    public static Task callLoadReports(MapsActivity activity) {
        return activity.loadReports();
    }

    public static TextView getEtaText(MapsActivity activity) {
        return activity.etaText2;
    }

    public static FrameLayout getAdContainer(MapsActivity activity) {
        return activity.adContainer;
    }

    public static JSONArray setAffectedRoutesJson(MapsActivity activity, JSONArray array) {
        activity.affectedRoutesJson = array;
        return array;
    }

    public static String getSelectedCityName(MapsActivity activity) {
        return activity.selectedCityName;
    }

    public static ImageView getIconView(MapsActivity activity) {
        return activity.iconView;
    }

    public static SharedPreferences getPrefs(MapsActivity activity) {
        return activity.prefs;
    }

    public static AlertDialog setAlertDialog(MapsActivity activity, AlertDialog dialog) {
        activity.mLoadingDialog = dialog;
        return dialog;
    }

    public static LinearLayout getHeaderLayout(MapsActivity activity) {
        return activity.headerLayout;
    }

    public static boolean setCityChanged(MapsActivity activity, boolean changed) {
        activity.cityChanged = changed;
        return changed;
    }

    public static ArrayList getAllFavPlaces(MapsActivity activity) {
        return activity.allFavPlaces;
    }

    public static void callDrawJsonMarkers(MapsActivity activity, JSONArray array, float zoom) {
        activity.drawJsonMarkers(array, zoom);
    }

    public static ImageView getMenuIcon(MapsActivity activity) {
        return activity.menuIcon;
    }

    public static void callClearMap(MapsActivity activity) {
        activity.clearMap();
    }

    public static void callShowRoutes(MapsActivity activity, ArrayList list, int index) {
        activity.showRoutes(list, index);
    }

    public static ArrayList getStopMarkers(MapsActivity activity) {
        return activity.stopMarkers;
    }

    public static ArrayList getRoutePolylines(MapsActivity activity) {
        return activity.routePolylines;
    }

    public static void callShowItems(MapsActivity activity, ArrayList list) {
        activity.showItems(list);
    }

    public static boolean setAdsRequested(MapsActivity activity, boolean requested) {
        activity.adsRequested = requested;
        return requested;
    }

    public static Type getUserReportType(MapsActivity activity) {
        return activity.userReportType;
    }

    public final void onNewReportClick(View view) {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.place_settings_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        openAlertsScreen();
    }


    public boolean isCameraMoving = false;


    public LatLng currentLatLng;



    public static Task uploadReportImage(String imagePath) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String reportId = AppUtils2.getDatabase().getReference("user_reports").push().getKey();
                if (reportId != null) {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference imgRef = storage.getReference("maintenance/alerts").child(reportId + ".jpeg");

                    // Opciones para evitar cargar de más en RAM
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3; // Reduce un poco la memoria necesaria

                    // La subida se hace desde el hilo principal
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath, options);
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                            byte[] data = baos.toByteArray();

                            StorageTask uploadTask = imgRef.putBytes(data);
                            uploadTask.addOnCompleteListener(task -> {
                                imgRef.getDownloadUrl().addOnCompleteListener(task2 -> {
                                    source.trySetResult(task2.getResult().toString());
                                });
                            });
                        }
                    });
                }
            }
        }).start();

        return source.getTask();
    }


    // Sends the report on a background thread and returns the task it completes
    public static Task saveReportAsync(final JSONObject report) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();

        new Thread(() -> sendUserReport(report, source)).start();

        return source.getTask();
    }


    // Submits the report; reports from verified staff accounts are saved as validated
    private void submitReport(JSONObject report) {
        FirebaseAuth user = FirebaseAuth.getInstance();
        UserInfo userInfo = user.getCurrentUser();


        if (null!=userInfo&& UalabeeUser.getInstance().getEmail()!=null&& UalabeeUser.getInstance().getEmail().split("@")[1].equals("company.example")&&userInfo.isEmailVerified()) {
            try {
                report.put("status_id", 1);
                report.put("status_name", "validated");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        saveReportAsync(report).addOnCompleteListener(task -> {
            this.onReportShared(report, task);
        });
    }

    public static void enableButton(Button button, int textColorRes, boolean ignored) {
        button.setEnabled(true);
    }

    public static void logError(Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics o =
                FirebaseCrashlytics.getInstance();
        o.recordException(e);
    }

    public static void shareImageLink(ImageView whatsAppButton, final String hashtag, final Context context, ImageView twitterButton, ImageView facebookButton, JSONObject rep, ImageView grid, ShortDynamicLink dynamicLink) {
        setupShareButtons(whatsAppButton, hashtag, context, twitterButton, facebookButton, rep, grid, dynamicLink);
    }

    public static void shareToFacebook(ShortDynamicLink dynamicLink, String hashtag, Context context, View view) {
        if(dynamicLink.getShortLink() != null) {
            Uri shortLinkUri = dynamicLink.getShortLink();
            String shortLinkUrl = shortLinkUri.toString();

            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                    .setHashtag( hashtag)
                    .build();

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shortLinkUrl))
                    .setShareHashtag(shareHashtag)
                    .build();


            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog.show((Activity) context, content);

            } else {
                MessageDialog.show((Activity) context, content);
            }
        }
    }




    public static void shareToTwitter(Context context, String hashtag, ShortDynamicLink dynamicLink, View view) {
        String twitterPackage = "com.twitter.android";
        PackageManager manager = context.getPackageManager();
        Intent launchTwitter = manager.getLaunchIntentForPackage(twitterPackage);
        Intent shareIntent = new Intent();

        if (launchTwitter != null) {
            shareIntent.setPackage(twitterPackage);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT ,hashtag + "\n\n"+ dynamicLink.getShortLink().toString());
        } else {
            String query = "https://twitter.com/intent/tweet?text=¡Ayúdame a validar este reporte en #"+ context.getString(R.string.city_twitter_hashtag)+"!&hashtags=ExampleApp&url="+dynamicLink.getShortLink().toString();
            Uri shareUri = Uri.parse(query);
            shareIntent = new Intent(Intent.ACTION_VIEW, shareUri);

        }
        context.startActivity(shareIntent);
    }

    public static void shareToWhatsApp(Context context, JSONObject rep, ShortDynamicLink dynamicLink, View view) {
        String whatsAppPackage = "com.whatsapp";

        String x1 = context.getString(R.string.confirm_whatsapp_share_message,context.getString(R.string.city_twitter_hashtag));


        try {
            if(rep.getInt("status_id")>0){
                x1 = context.getString(R.string.confirm_whatsapp_share_message_2);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        PackageManager manager = context.getPackageManager();
        Intent launchWhatsApp = manager.getLaunchIntentForPackage(whatsAppPackage);

        Intent sendIntent = new Intent();

        if (launchWhatsApp != null) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(whatsAppPackage);

            sendIntent.putExtra(Intent.EXTRA_TEXT, x1 + " " + dynamicLink.getShortLink().toString());
            context.startActivity(sendIntent);

        } else {
            Toast.makeText(context, R.string.whatsapp_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    public final Type userReportType = new TypeToken<UserReport>(){}.getType();




    public static void dismissDialog2(Dialog dialog, View v) {
        dialog.dismiss();

    }
    public final void onRefreshClick(View view) {
        openPlacesScreen();


    }

    // Builds the report JSON from the form inputs and the map position; returns null when the input is invalid.
    public final JSONObject buildReportJson() {
        JSONObject rep = null;
        if (reportTypeList.getAdapter() != null) {
            if(null == ((ReportTypeAdapter) reportTypeList.getAdapter()).getSelectedType()) {
                Toast.makeText(this, R.string.no_type_selected, Toast.LENGTH_SHORT).show();
                if (loadingDialog != null) loadingDialog.dismiss();
                return null;
            }
            if (selectedDuration == null) {
                Toast.makeText(this, R.string.no_duration_selected, Toast.LENGTH_SHORT).show();
                containerLayout.performClick();
                if (loadingDialog != null) loadingDialog.dismiss();

                return null;

            }
        }
        if (reportEditText.getText().toString().length() >= 150) {
            Toast.makeText(this, R.string.report_text_too_long, Toast.LENGTH_SHORT).show();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;

        }

        if (reportEditText.getText().toString().length() <= 0) {
            Toast.makeText(this, R.string.report_text_empty, Toast.LENGTH_SHORT).show();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;

        }


        sendReportLayout.setEnabled(false);

        LatLng pos = googleMap.getCameraPosition().target;

        // Extract currently selected type from RecyclerView
        ReportType selectedReportType = ((ReportTypeAdapter) reportTypeList.getAdapter()).getSelectedType();

        rep = new JSONObject();
        try {

            rep.put("user_nickname", UalabeeUser.getInstance().getNickname());

            rep.put("city_id", String.valueOf(cityConfig.getCityId()));
            rep.put("city_name", cityConfig.getCityName());
            rep.put("timestamp", FieldValue.serverTimestamp());
            rep.put("status_id", 0);
            rep.put("status_name", "pending");

            rep.put("duration", selectedDuration);
            rep.put("report_text", reportEditText.getText().toString());

            rep.put("report_type", selectedReportType.getId());
            rep.put("icon_url", selectedReportType.getIconUrl());

            rep.put("address", reportAddress);

            JSONObject location = new JSONObject();
            location.put("lat", pos.latitude);
            location.put("lng", pos.longitude);
            rep.put("report_location", location);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (loadingDialog != null) loadingDialog.dismiss();
            return null;
        }

        if (affectedRoutes != null) {
            try {
                JSONArray affectedRoutesArray = new JSONArray();

                for (int i = 0; i < affectedRoutes.size(); i++) {
                    AffectedRoute affectedRoute = affectedRoutes.get(i);

                    // Create a JSON object for each affected route
                    JSONObject affectedRouteObject = new JSONObject();
                    affectedRouteObject.put("route_id", affectedRoute.getRouteId());
                    affectedRouteObject.put("route_short_name", affectedRoute.getRouteShortName());
                    affectedRouteObject.put("color", affectedRoute.getRouteColor());
                    affectedRouteObject.put("trip_headsign", affectedRoute.getTripHeadSign());
                    affectedRouteObject.put("direction_id", affectedRoute.getDirectionId());
                    affectedRouteObject.put("shape_id", affectedRoute.getShapeId());
                    // Add the JSON object to the array
                    affectedRoutesArray.put(affectedRouteObject);

                }
                rep.put("affected_routes", affectedRoutesArray);
            } catch (Exception e) {


                FirebaseCrashlytics o =

                        FirebaseCrashlytics.getInstance();
                o.recordException(e);
                e.printStackTrace();
            }
        }
        return rep;

    }

    public String selectedDuration;

    public FrameLayout adContainer;
    public static long adRotationTime = 1000 * 8;
    public Dialog loadingDialog;

    public static String lastDestinationPrefKey = "pref-last-used-destination";

    public final void updateLocationButton() {
        final GoogleMap map = this.googleMap;
        if (map == null) return;

        boolean hasLocationPermissions = false;

        LocationManager locationManager = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);



        if (!isGpsEnabled || !isNetworkEnabled) {
            hasLocationPermissions = false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermissions = true;
        } else {
            hasLocationPermissions = false;
        }

        this.hasLocationPermission = hasLocationPermissions;


        if (hasLocationPermissions) {
            // --- Permiso concedido y GPS encendido ---

            locationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_save));


            locationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white)));

            // AGREGAR LISTENER: Ir a tu ubicación


            locationFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.Companion companion = AnalyticsHelper.Companion;
                    if( companion.isLocationActive()){
                        dismissDialog(MapsActivity.this);
                        moveCameraTo(MapAction.CENTER_IN_MY_LOCATION,null,0,null);

                    }else if(UalabeeUser.getInstance().getLocation()!=null&&AppUtils2.distanceBetween(getMap(MapsActivity.this).getCameraPosition().target, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()))<=5){
                        getReportFab(MapsActivity.this).setIcon(ContextCompat.getDrawable(MapsActivity.this, R.drawable.ic_check));

                        companion.requestLocationUpdate();
                    }else {

                        Task<LocationSettingsResponse> task = AppUtils2.checkLocationSettings(MapsActivity.this);
                        task.addOnSuccessListener(response -> {
                            if(UalabeeUser.getInstance().getLocation()==null){
                                resetRouteState(MapsActivity.this);
                            }else {
                                if(!getMapBounds(MapsActivity.this).contains(new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()))){
                                    getReportFab(MapsActivity.this).setVisibility(View.GONE);


                                }else {

                                    getReportFab(MapsActivity.this).setVisibility(View.VISIBLE);

                                }
                                getReportFab(MapsActivity.this).setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                                if (!(ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MapsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                                    return;
                                moveCameraTo(MapAction.CENTER_IN_MY_LOCATION,null,0,null);
                            }
                        });
                        task.addOnFailureListener(e -> handleResolutionError(e));


                    }
                }
                public final void handleResolutionError(Exception e) {
                    if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
                        try {
                            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                            rae.startResolutionForResult(MapsActivity.this, 27);
                        } catch (android.content.IntentSender.SendIntentException sendEx) {
                            // Ignore
                        }
                    }
                }
            });



        } else {
            // --- Faltan permisos o GPS apagado ---

            locationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_location));
            locationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.black)));
            locationFab.setOnClickListener(v -> checkLocationAndPermissions(v));

        }
    }



    public enum MapAction {
        SHOWCASE_STOP,ALERT,OTHER,SEND_USER_REPORT,RETURN_USER_TO_DEFAULT_MAP_CENTER,STATELESS,CENTER_ON_ADDRESS,SHOW_USER_REPORT, REFILL_SPOTS,CENTER_IN_MY_LOCATION,SHOW_USER_REPORT_AFTER_OF_SAVE;

    }

}
