package com.fenrevo.fenrevo.activities;

import app.styles.ApiClient;
import app.adapters.PlaceAutocompleteAdapter;
import app.adapters.ReportTypeAdapter;
import app.adapters.BottomSheetController;
import app.adapters.FavPlacesAdapter2;

import base.BaseActivity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.RateAppSheet;
import app.dialog.BottomSheetDialog2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.WarningLevel;

import util.AppUtils;
import app.util.AppUtils2;
import util.MapPreferences;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
   /**
    * 8000 ms, that is 8 seconds.
    */
   public static long adsRotationTimeStopDetails = 8000L;
   public ProgressBar progressBar;
   public FrameLayout loadingOverlay;
   public GoogleMap googleMap;
   public PlaceAutocompleteAdapter searchAdapter;
   public SharedPreferences cityPrefs;
   public View rootView;
   public View dimOverlay;
   public String reportAddress;
   public int iconBaseSize;
   public LatLng mapCenter;
   public Dialog dialog;
   public String fromAddress;
   public TextView countText;
   public ConstraintLayout rootLayout;
   public RelativeLayout searchBar;
   public ImageView centerPin;
   public File cacheFile;
   public BottomSheetBehavior bottomSheetBehavior;
   public RecyclerView placesList;
   public SharedPreferences prefs;
   public FavPlacesAdapter2 placesAdapter;
   public ExtendedFloatingActionButton fab;
   public NestedScrollView bottomScrollView;
   public AppUpdateManager appUpdateManager;
   public BottomSheetBehavior bottomSheet;
   public BottomSheetController favoritesAdapter;
   public LinearLayout bottomSheet2;
   public ExtendedFloatingActionButton reportFab;
   public RelativeLayout filterPanel;
   public boolean busy2;
   public BadgeDrawable badge;
   public RelativeLayout headerPanel;
   public String selectedReportId;
   public ExtendedFloatingActionButton cancelFab;
   public ConfigCiudad cityConfig;
   public RecyclerView reportTypeList;
   public String newsId;
   public BottomNavigationView bottomNav;
   public float iconAAnchorX;
   public FrameLayout bottomPadFrame;
   public TextView subtitleText;
   public AutoCompleteTextView searchInput;
   public String selectedCityName;
   public BottomSheetDialog2 bottomSheetDialog;
   public AppUtils2.OnFavoriteListener favListener;
   public AppUtils2.OnDeleteListener deleteListener;
   public AppUtils2.OnEditListener editListener;
   public String addressText;
   public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
   public ArrayList alerts = new ArrayList();
   public final ArrayList favPlaces = new ArrayList();
   public final ArrayList adMarkers2 = new ArrayList();
   public final ArrayList pendingMarkers = new ArrayList();
   public ArrayList reportTypes = new ArrayList();
   public final ArrayList stopMarkers = new ArrayList();
   public ArrayList userReports = new ArrayList();
   public boolean isHeaderAnimating = false;
   public long reportSubmittedAt = 0L;
   public long lastRefreshMillis = 0L;
   public boolean cityChanged = false;
   public boolean allCitiesLoaded = false;
   public ArrayList allFavPlaces = new ArrayList();
   public boolean isCameraMoving = false;
   public boolean adsLoaded = false;
   public ArrayList cachedStops = null;
   public boolean geoIntent = false;
   public boolean isMapLoaded = false;
   public Float bearing;
   public int bottomPaddingDp;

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

   public enum AddressType {
      FROM,
      DESTINATION,
      REPORT
   }

   /**
    * When remote config "show_onboarding_showcase" is "B", only the showcase runs and the camera
    * is never centered here.
    */
   public final void centerMapWhenLoaded() {
      if (FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase").equals("B")) {
         this.startOnboardingShowcase();
      } else {
         this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            // Any failure or null location falls back to the default center. The 0.00075° offset
            // is about 83 m south (1° of latitude ≈ 111 km).
            public final void onLocationResult(Task task) {
               if (task.isSuccessful() && task.getResult() != null) {
                  // Slightly south of the user's position
                  MapsActivity.centerCameraOn(MapsActivity.this,
                          new LatLng(((Location) task.getResult()).getLatitude() - 0.00075,
                          ((Location) task.getResult()).getLongitude()));
               } else {
                  MapsActivity.centerCameraOn(MapsActivity.this, MapsActivity.getMapCenter(MapsActivity.this));
               }
            }

            @Override
            public void onMapLoaded() {
               // A value of 0 is PackageManager.PERMISSION_GRANTED. Both fine and coarse location
               // must be granted, otherwise the default city center is used.
               if (ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_FINE_LOCATION") == 0
                       && ContextCompat.checkSelfPermission(MapsActivity.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                  AppUtils2.getLastLocation(MapsActivity.this).addOnCompleteListener(locationTask -> onLocationResult(locationTask));
               } else {
                  MapsActivity.centerCameraOn(MapsActivity.this, MapsActivity.getMapCenter(MapsActivity.this));
               }
            }
         });
      }
   }

   public final void checkForAppUpdate() {
      this.appUpdateManager = AppUpdateManagerFactory.create(this);
      MapsActivity event1 = this;
      this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
         event1.onAppUpdateInfo(info);
      });
   }

   /**
    * applyBearing runs only for a positive bearing, and values under 0.25 are raised to 0.25.
    */
   public final void onZoomConfigLoaded(Task task) {
      if (task.getResult() != null) {
         this.bearing = (Float)task.getResult();
         // The loaded value is replaced by a fixed 0.5
         this.bearing = 0.5F;
         if (this.bearing <= 0.0F) {
            return;
         }

         if (this.bearing < 0.25F) {
            this.bearing = 0.25F;
         }

         this.applyBearing();
      }
   }

   /**
    * Single selection: every type is cleared before the given one is marked, then the whole list
    * is pushed back to the adapter.
    */
   public final void selectReportType(ReportType reportType) {
      Iterator iterator = this.reportTypes.iterator();

      while(iterator.hasNext()) {
         ReportType event2 = (ReportType)iterator.next();
         event2.setSelected(false);
      }

      reportType.setSelected(true);
      ((ReportTypeAdapter)this.reportTypeList.getAdapter()).setReportTypes(this.reportTypes);
      this.reportTypeList.getAdapter().notifyDataSetChanged();
   }

   /**
    * The badge and the first-time flag are cleared even when no city is loaded. In that case only
    * a toast is shown.
    */
   public final void openChat(String fromButtom) {
      if (this.badge != null) {
         this.badge.setVisible(false);
         this.badge.clearNumber();
      }

      this.prefs.edit().putBoolean("first-time-show-chat", false).apply();
      if (this.cityConfig != null) {
         cityPrefs.edit().putLong("message_count_city_" + this.cityConfig.getCityId(), reportSubmittedAt).apply();
         Intent intent = new Intent(this, ChatActivity.class);
         intent.putExtra("city-id", String.valueOf(this.cityConfig.getCityId()));
         intent.putExtra("extra-config-ciudad", this.cityConfig);
         intent.putExtra("from-buttom", fromButtom);
         long messageCount = this.cityPrefs.getLong("new_message_count_city_" + this.cityConfig.getCityId(), 0L);
         intent.putExtra("new-messages-count", messageCount);

         // The result comes back under request code 19. lastRefreshMillis is reset to 0 after the
         // launch.
         this.startActivityForResult(intent, 19);
         lastRefreshMillis = 0L;
      } else {
         Toast.makeText(this, 2132018772, Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Marker lists are cleared and adsLoaded reset, even when the map is missing or report mode is
    * on.
    */
   public final void restoreDefaultView() {
      this.adsLoaded = false;
      this.clearStationMarkers();
      this.clearMarkers();
      if (this.googleMap != null && !this.busy2) {
         TransportType bike = new TransportType(5, "", "", "", "", false, null, "");
         // contains() relies on TransportType.equals matching this probe, built with id 5 and
         // empty fields. Bike stations are refreshed only for cities that list it.
         if (this.cityConfig.getTransportTypes().contains(bike)) {
            this.refreshBikeStations(this.googleMap.getCameraPosition().zoom, this.googleMap.getCameraPosition().target);
         }

         if (this.selectedReportId == null) {
            // The bottom padding is bottomPaddingDp plus 10%, so 100 dp becomes 110 dp before
            // conversion to pixels. It is skipped while a report is selected.
            this.googleMap.setPadding(0, this.filterPanel.getHeight(), 0, (int) AppUtils2.convertDpToPixel((float) ((double) bottomPaddingDp * 1.1), this));
         }
      }

      this.bottomSheetBehavior.setPeekHeight(this.findViewById(2131362601).getHeight() + AppUtils2.dpToPx(bottomPaddingDp, this), true);
      this.cancelFab.setVisibility(View.GONE);
      this.fab.setVisibility(View.VISIBLE);
      this.reportFab.setVisibility(View.VISIBLE);
   }

   public final void scheduleDelayedLoad() {
      AppUtils2.prepareOnboarding();
      // A delay of 0 or less means the refresh is never scheduled. Handler() binds to the calling
      // thread's looper, so this must be called from a looper thread.
      long delay = FirebaseRemoteConfig.getInstance().getLong("onboarding_search_and_lines_delay_ms");
      if (delay > 0L) {
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               MapsActivity.refreshMap(MapsActivity.this);
            }
         }, delay);
      }
   }

   /**
    * The adapter is detached while the text is set, so setting the address does not filter the
    * suggestions or pop up the dropdown. It is attached again afterwards.
    */
   public final void refreshAddressAdapter() {
      this.searchInput.setAdapter(null);
      this.searchInput.setText(this.addressText);
      this.searchInput.setAdapter(this.searchAdapter);
   }

   /**
    * A failed or empty result changes nothing. Levels are appended to the shared list without
    * clearing it, and the whole list is then stored as JSON.
    */
   public final void cacheWarningLevels(Task warningTask) {
      if (warningTask.isSuccessful() && warningTask.getResult() != null && ((QuerySnapshot) warningTask.getResult()).size() > 0) {
         Iterator iterator = ((QuerySnapshot) warningTask.getResult()).iterator();

         while(iterator.hasNext()) {
            DocumentSnapshot doc = (DocumentSnapshot)iterator.next();
            AppUtils2.warningLevels.add(new WarningLevel(doc));
         }

         this.cityPrefs.edit().putString("pref-warning-levels", (new Gson()).toJson(AppUtils2.warningLevels)).apply();
         this.applyWarningLevels();
      }

   }

   /**
    * Every setter runs before show(). cachedStops may still be null.
    */
   public final void showEditFavoritesSheet() {
      this.bottomSheetDialog = BottomSheetDialog2.Companion.newInstance();
      this.bottomSheetDialog.setFavPlaces(this.favPlaces);
      this.bottomSheetDialog.setConfigCiudad(this.cityConfig);
      this.bottomSheetDialog.setActivity(this);
      this.bottomSheetDialog.setFavoriteListener(this.favListener);
      this.bottomSheetDialog.setEditListener(this.editListener);
      this.bottomSheetDialog.setDeleteListener(this.deleteListener);
      this.bottomSheetDialog.setStops(this.cachedStops);
      this.bottomSheetDialog.show(this.getSupportFragmentManager(), "EditFavoritesSheetFragment");
   }

   /**
    * The load runs on a new thread. Attaching the listener after start() is still fine, because
    * Task listeners added after completion are called anyway.
    */
   public final void loadDataThenRun(ArrayList tasks, int action) {
      TaskCompletionSource cs = new TaskCompletionSource();
      MapsActivity event2 = this;
      (new Thread(() -> {
         event2.loadDataInBackground(tasks, cs);
      })).start();
      cs.getTask().addOnCompleteListener(new DataLoadedListener(this, tasks, action));
   }

   /**
    * Only runs before the map is loaded, and only for an exact match of both the name and the
    * double coordinates. The first matching routine wins, with its "from" end checked before its
    * "to" end. The last argument is true for a from match and false for a to match.
    */
   public final void checkRoutineMatch(String address, LatLng coords, FavPlace place) {
      if (!UalabeeUser.getInstance().getRoutines().isEmpty()) {
         Iterator iterator = UalabeeUser.getInstance().getRoutines().iterator();

         while(iterator.hasNext()) {
            Routine event2 = (Routine)iterator.next();
            if (!this.isMapLoaded && event2.getFromName().equals(address) && event2.getLatFromPoint() == coords.latitude && event2.getLngFromPoint() == coords.longitude) {
               SpannableString str = new SpannableString(this.getString(2132017584));
               Matcher m = Pattern.compile("\n").matcher(this.getString(2132017584));
               if (m.find()) {
                  // Everything from the first newline to the end is styled 75% size and italic
                  // (style 2 is Typeface.ITALIC) and recolored. For example, in "Title\nhint" the
                  // styled span is "\nhint". Without a newline the text stays plain.
                  str.setSpan(new RelativeSizeSpan(0.75F), m.start(), this.getString(2132017584).length(), 0);
                  str.setSpan(new StyleSpan(2), m.start(), this.getString(2132017584).length(), 0);
                  str.setSpan(new ForegroundColorSpan(this.getResources().getColor(2131099848)), m.start(), this.getString(2132017584).length(), 0);
               }

               this.showRoutinesOnboarding(this.getString(2132017586), str, place, true);
               return;
            }

            if (!this.isMapLoaded && event2.getToName().equals(address) && event2.getLatToPoint() == coords.latitude && event2.getLngToPoint() == coords.longitude) {
               SpannableString str = new SpannableString(this.getString(2132017584));
               Matcher m = Pattern.compile("\n").matcher(this.getString(2132017584));
               if (m.find()) {
                  str.setSpan(new RelativeSizeSpan(0.75F), m.start(), this.getString(2132017584).length(), 0);
                  str.setSpan(new StyleSpan(2), m.start(), this.getString(2132017584).length(), 0);
                  str.setSpan(new ForegroundColorSpan(this.getResources().getColor(2131099848)), m.start(), this.getString(2132017584).length(), 0);
               }

               this.showRoutinesOnboarding(this.getString(2132017586), str, place, false);
               return;
            }
         }
      }

   }

   /**
    * addressText is set first, so openSearchPreview and refreshAddressAdapter see the new address.
    * If the JSON has no "address", getString throws before any field changes and the error is only
    * printed.
    */
   public final void onAddressResolved(AddressType addressType, LatLng coords, Task task) {
      if (task.isSuccessful() && task.getResult() != null) {
         try {
            String address = this.addressText = ((JSONObject) task.getResult()).getString("address");
            if (addressType == AddressType.DESTINATION) {
               this.openSearchPreview(coords, true, false);
            } else if (addressType == AddressType.REPORT) {
               MapsActivity event2 = this;
               // refreshAddressAdapter changes a view, so it is posted to the UI thread.
               this.runOnUiThread(() -> {
                  event2.refreshAddressAdapter();
               });
            } else {
               this.fromAddress = address;
            }
            // reportAddress is updated for every address type, not just REPORT.
            this.reportAddress = this.addressText;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void refreshListViews() {
      this.continueInit(0);
      RecyclerView.Adapter adapter = this.placesAdapter;
      // Both adapters are notified only when both exist.
      if (adapter != null && this.favoritesAdapter != null) {
         adapter.notifyDataSetChanged();
         this.favoritesAdapter.notifyDataSetChanged();
      }

   }

   /**
    * userReports is sorted in place, which needs Comparable elements. The analytics event is
    * logged even when alerts is null, and in that case only a snackbar is shown.
    */
   public final void openAlertsScreen() {
      Collections.sort(this.userReports);
      Bundle bundle = new Bundle();
      bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
      bundle.putString("os", "android");
      if (UalabeeUser.getInstance().getLocation() != null) {
         bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
         bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
      }

      bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
      bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
      bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));
      AppUtils2.logEvent(this, "alerts", bundle);
      if (this.alerts == null) {
         AppUtils2.makeSnackbar(this.rootView, 2132018140, -1).show();
      }

      if (this.alerts != null) {
         Intent intent = new Intent(this, AlertsActivity.class);
         intent.putExtra("extra-alerts", this.alerts);
         intent.putExtra("extra-user-reports", this.userReports);
         intent.putExtra("extra-report_types", this.reportTypes);
         intent.putExtra("extra-config-ciudad", this.cityConfig);
         intent.putExtra("city-id", String.valueOf(this.cityConfig.getCityId()));
         // 8 is View.GONE. The result comes back under request code 25.
         this.progressBar.setVisibility(8);
         this.startActivityForResult(intent, 25);
      }
   }

   public final void loadUserPlaces() {
      this.isCameraMoving = true;
      this.allFavPlaces = new ArrayList();
      ArrayList tasks = new ArrayList();
      MapsActivity event2 = this;
      (AppUtils2.getFirestore().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places"))
              .whereIn("city_id", Arrays.asList(new Serializable[]{String.valueOf(this.cityConfig.getCityId()), this.cityConfig.getCityId()}))
              .addSnapshotListener((QuerySnapshot snapshot, FirebaseFirestoreException firebaseFirestoreException) -> {
                 event2.onFavPlacesSnapshot(tasks, snapshot, firebaseFirestoreException);
              });

      AppUtils2.getFirestore().collection("/global/users/saved_places").whereIn("city_id", Arrays.asList(new Serializable[]{String.valueOf(this.cityConfig.getCityId()), this.cityConfig.getCityId()})).whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener((QuerySnapshot snapshot, FirebaseFirestoreException firebaseFirestoreException) -> {
         event2.onFavPlacesChanged(tasks, snapshot, firebaseFirestoreException);
      });
      // whenAllComplete takes the tasks list as it is at this call. isCameraMoving stays true
      // until this callback runs.
      Tasks.whenAllComplete(tasks).addOnCompleteListener(new OnCompleteListener() {
         @Override
         public void onComplete(Task task) {
            MapsActivity.updateRouteCount(MapsActivity.this, MapsActivity.getSelectedStops(MapsActivity.this), MapsActivity.getRetryCount(MapsActivity.this));
            MapsActivity.setSelectedIndex(MapsActivity.this, 0);
            MapsActivity.setCameraMoving(MapsActivity.this, false);
         }
      });
   }

   /**
    * selectedCityName holds the referrer uid read from prefs. Nothing is sent when it is empty,
    * when the device is offline, or when the referrer is the current user.
    */
   public final void sendReferralInvite() {
      this.selectedCityName = this.prefs.getString("pref-key-referrer-uid", "");
      if (this.selectedCityName != null && !this.selectedCityName.isEmpty() && AppUtils2.isConnected(this) && !UalabeeUser.getInstance().getUserId().equals(this.selectedCityName)) {
         HashMap data = new HashMap();
         data.put("invited_user_id", UalabeeUser.getInstance().getUserId());
         data.put("city_id", String.valueOf(this.cityConfig.getCityId()));
         data.put("referrer_user_id", this.selectedCityName);
         data.put("timestamp", FieldValue.serverTimestamp());
         // The invite document is keyed by the invited user id, so set() overwrites any earlier
         // invite for this user.
         AppUtils2.getFirestore().document("/global/users/invites/" + UalabeeUser.getInstance().getUserId()).set(data).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
               // onComplete also runs when the write fails. The referrer name is read for the
               // toast before both prefs are cleared, and clearing them keeps the invite from
               // being sent again.
               String event2 = MapsActivity.this.getString(2132017879, new Object[]{MapsActivity.getPrefs2(MapsActivity.this).getString("pref-key-referrer-name", "")});
               Toast.makeText(MapsActivity.this, (CharSequence)event2, 1).show();
               MapsActivity.getPrefs2(MapsActivity.this).edit().putString("pref-key-referrer-uid", "").apply();
               MapsActivity.getPrefs2(MapsActivity.this).edit().putString("pref-key-referrer-name", "").apply();
               Bundle analiticsBundle = new Bundle();
               analiticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId());
               analiticsBundle.putString("os", "android");
               if (UalabeeUser.getInstance().getLocation() != null) {
                  analiticsBundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                  analiticsBundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
               }

               analiticsBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
               analiticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender());
               analiticsBundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
               analiticsBundle.putString("invited_user_id", UalabeeUser.getInstance().getUserId());
               analiticsBundle.putString("referrer_user_id", MapsActivity.getCurrentQuery(MapsActivity.this));
               AppUtils2.logEvent(MapsActivity.this, "user_referred_by_link", analiticsBundle);
            }
         });
      }

   }

   /**
    * cityConfig is assigned before the reloads because each of them reads it. On a city change the
    * sheet is scrolled to the top and collapsed (state 4). geoIntent is reset and the preview
    * opens even when the city is unchanged.
    */
   public final void switchCity(ConfigCiudad newCity, LatLng targetPos) {
      if (newCity.getCityId() != this.cityConfig.getCityId()) {
         this.cityConfig = newCity;
         this.clearStationMarkers();
         this.applyCityConfig(this.cityConfig, false);
         this.userReports.clear();
         this.refreshMap2();
         this.loadUserReports();
         this.bottomScrollView.scrollTo(0, 0);
         this.bottomSheetBehavior.setState(4);
         this.continueInit(0);
         this.loadFavPlaces();
         this.showAlertsAndReports(this.alerts, this.userReports);
         this.cityChanged = true;
      }

      this.geoIntent = false;
      this.openSearchPreview(targetPos, true, true);
   }

   public final void completeUpdateIfReady(AppUpdateManager manager, AppUpdateInfo info) {
      // 11 is InstallStatus.DOWNLOADED. A flexible update is only installed once its download has
      // finished.
      if (info.installStatus() == 11) {
         Toast.makeText(this, "Instalando actualizacion", 1).show();
         manager.completeUpdate();
      }

   }

   /**
    * This needs at least one card type, and it always uses the first. The web view opens only
    * after the custom token request completes.
    */
   public final void openCardRecharge() {
      String rechargeUrl = ((CardType)this.cityConfig.getCardTypes().get(0)).getRechargeUrl();
      Bundle bundle = new Bundle();
      bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
      bundle.putString("os", "android");
      if (UalabeeUser.getInstance().getLocation() != null) {
         bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
         bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
      }

      bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
      bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
      bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));
      bundle.putInt("card_type_id", ((CardType)this.cityConfig.getCardTypes().get(0)).getCardTypeId());
      bundle.putString("card_type_name", ((CardType)this.cityConfig.getCardTypes().get(0)).getName());
      AppUtils2.logEvent(this, "card_recharge_online", bundle);
      MapsActivity event2 = this;
      ApiClient.post(ApiClient.getBaseUrl() + "auth/getCustomToken", "{}").addOnCompleteListener(tokenTask -> {
         event2.openWebViewWithToken(rechargeUrl, tokenTask);
      });
   }

   /**
    * busy2 being true means report mode is active.
    */
   public final void toggleReportMode() {
      if (this.busy2) {
         this.exitReportMode();
      } else {
         this.enterReportMode();
      }
   }

   /**
    * A failed task or a null city both just reset geoIntent. switchCity touches views, so it runs
    * on the UI thread.
    */
   public final void onCityConfigLoaded(LatLng currentPos, Task task) {
      if (task.isSuccessful()) {
         ConfigCiudad newCity = (ConfigCiudad)task.getResult();
         if (newCity == null) {
            this.geoIntent = false;
         } else {
            MapsActivity event2 = this;
            this.runOnUiThread(() -> {
               event2.switchCity(newCity, currentPos);
            });
         }
      } else {
         this.geoIntent = false;
      }

   }

   /**
    * Unless bounds checking is disabled, a target outside cityBounds sends the camera back to
    * mapCenter.
    */
   public final void onCameraMoved(CameraPosition position) {
      // Keeps the camera inside the city bounds
      if (!MapPreferences.Companion.isBoundsCheckDisabled() && !this.cityBounds.contains(position.target)) {
         moveCameraTo(MapsActivity.MapAction.OTHER, mapCenter, this.iconBaseSize, null);
      }
   }

   /**
    * Report mode opens only when the app version is supported and at least one report type is
    * loaded. With an empty or null list it only fetches the types, and the user has to trigger it
    * again. The busy2 check keeps a second call from restarting the animations while the mode is
    * already active.
    */
   public final void enterReportMode() {
      if (!AppUtils.Companion.isAppVersionSupported()) {
         RateAppSheet.Companion.newInstance().show(getSupportFragmentManager(), "update_app_request");
      } else {
         if (this.reportTypes != null && this.reportTypes.size() >= 1) {
            if (this.busy2) {
               return;
            }

            this.busy2 = true;
            this.resetLocationFab();
            this.dimOverlay.setVisibility(View.VISIBLE);

            this.bottomSheet.setPeekHeight(AppUtils2.dpToPx(450.0F, this), true);
            this.loadingOverlay.setEnabled(true);
            // State 3 is BottomSheetBehavior.STATE_EXPANDED.
            this.bottomSheet.setState(3);
            this.filterPanel.animate().translationY((float)(this.filterPanel.getHeight() * -1));
            if (!this.isHeaderAnimating) {
               this.isHeaderAnimating = true;
               this.headerPanel.setVisibility(View.VISIBLE);
               this.headerPanel.setTranslationY((float)(this.headerPanel.getHeight() * -1));
               // isHeaderAnimating blocks a second slide while one is running. The header starts
               // one full height above its place and settles at 0 over 500 ms. The flag is cleared
               // only in onAnimationEnd.
               this.headerPanel.animate().translationY(0.0F).setDuration(500L).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                  @Override
                  public void onAnimationCancel(Animator animator) {
                  }

                  @Override
                  public void onAnimationEnd(Animator animator) {
                     MapsActivity.setHeaderAnimating(MapsActivity.this, false);
                  }

                  @Override
                  public void onAnimationRepeat(Animator animator) {
                  }

                  @Override
                  public void onAnimationStart(Animator animator) {
                  }
               });
            }

            // Zooms to 19 around the current target, so the reported spot is picked at street
            // level.
            this.moveCameraTo(MapsActivity.MapAction.SEND_USER_REPORT, this.googleMap.getCameraPosition().target, 19.0F, null);
            this.useMyLocation(16, this.bottomSheet2);
            this.clearStationMarkers();
            this.clearMarkers();
            this.adsLoaded = false;
            // The bottom padding keeps the camera target above the expanded sheet. The map
            // subtracts 40 dp and the frame 30 dp, so they differ by 10 dp.
            this.googleMap.setPadding(0, this.headerPanel.getHeight(), 0, this.bottomSheet2.getHeight() - AppUtils2.dpToPx(40.0F, this));
            bottomPadFrame.setPadding(0, this.headerPanel.getHeight(), 0, this.bottomSheet2.getHeight() - AppUtils2.dpToPx(30.0F, this));
            this.bottomNav.clearAnimation();
            this.bottomNav.animate().translationY((float)this.bottomNav.getHeight()).setDuration(500L);
            this.rootLayout.setVisibility(View.GONE);
         } else {
            this.fetchAlertTypes();
         }
      }
   }
}
