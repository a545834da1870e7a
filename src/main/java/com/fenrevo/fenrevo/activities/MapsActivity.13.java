package com.fenrevo.fenrevo.activities;

import app.adapters.ReportTypeAdapter;
import app.adapters.BottomSheetController;
import app.adapters.FavPlacesAdapter2;

import base.BaseActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.ContestEntryDialog;
import app.dialog.DiscountCouponDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;

import util.AppUtils;
import app.util.AppUtils2;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.routines.RoutinesSetupViewModel;

import org.json.JSONArray;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

  public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
  public final ArrayList pendingMarkers = new ArrayList<>();
  public ArrayList reportTypes = new ArrayList<>();
  public final ArrayList stopMarkers = new ArrayList<>();
  public CountDownTimer autoRefreshTimer;
  public boolean busy = false;
  public boolean adsLoaded = false;
  public boolean pendingUpdate = false;
  public ArrayList cachedStops = null;
  public boolean isMapLoaded = false;
  public FavPlace selectedFavPlace;
  public JSONArray affectedRoutesJson;
  public SharedPreferences cityPrefs;
  public SharedPreferences prefs;
  public BottomSheetController favoritesAdapter;
  public BottomSheetBehavior bottomSheetBehavior;
  public View rootLayout;
  public NestedScrollView bottomScrollView;
  public Dialog activeDialog;
  public LottieAnimationView loadingAnimation;
  public FavPlacesAdapter2 placesAdapter;
  public RecyclerView reportTypeList;
  public SharedPreferences appPrefs;
  public ProgressDialog progressDialog;
  public SimpleDraweeView profileImage;
  public SimpleDraweeView logoImage;
  public TextView messageText;
  public TextView headerText;
  public TextView countText;
  public TextView statusText;
  public ConstraintLayout headerLayout;
  public File cacheFile;

  public final NetworkReceiver networkReceiver = new NetworkReceiver();
  public boolean autoCenter2 = true;
  public BroadcastReceiver networkReceiver2;
  public String selectedCityName;
  public ConfigCiudad cityConfig;
  public boolean cityLoaded = false;
  public boolean isRefreshing2 = false;
  public int retryCount = 0;

  /**
   * Resolves the source with two counts: routines stored for the current city, and all stored
   * stops. Whatever count was not reached keeps its default of 0. For example, if reading the
   * stops throws, the result is [routine count, 0].
   */
  public final void loadCacheCounts(TaskCompletionSource source) {
    long[] result = new long[2];
    try {
      AppDatabase db = AppUtils2.getDatabase(getApplicationContext());

      List routines = db.routineDao().findByCity(false, String.valueOf(cityConfig.getCityId()));
      result[0] = routines.size();

      List stops = db.stopDao().getAll();
      result[1] = stops.size();
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }
    // This call sits outside the try so anyone waiting on the task always gets a result, even
    // after a database error. trySetResult does not throw if the task was already completed.
    source.trySetResult(result);
  }

  /**
   * A null location opens the plain preview with the flag set to true. Otherwise the location is
   * stored on the user, and a saved search result takes precedence over the preview.
   */
  public final void onLocationResult(FavPlace favPlace, CommonResult place, Location location) {
    if (location == null) {
      openSearchPreview(favPlace.getLatLng(), true, false);
    } else {
      UalabeeUser.getInstance().setLocation(location);
      if (place != null) {
        openSearchResultDetails(place);
      } else {
        openSearchPreview(favPlace.getLatLng(), false, false);
      }
    }
  }

  public final void moveToLocation() {
    ConfigCiudad config = cityConfig;
    LatLng center = new LatLng(config.getMapConf().getMapCenterLat(), config.getMapConf().getMapCenterLng());

    // This branch runs only when neither location permission is granted. It falls back to the city
    // centre from the config.
    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
        && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
      Double zoom = 1000.0;
      loadNearbyPlaces(zoom, center);
      Dialog dialog = progressDialog;
      if (dialog != null) {
        dialog.dismiss();
      }
    } else if (!checkLocationEnabled()) {
      // Location services are off, so the city centre is used with the same 1000.0 value as the
      // no-permission path.
      Double zoom = 1000.0;
      loadNearbyPlaces(zoom, center);
    } else {
      requestLastLocation();
    }
  }

  /**
   * Runs only when the task succeeded with true. Each routine calendar gets setArray before alarms
   * are scheduled from the same routine list.
   */
  public final void onRoutinesLoaded(Task task) {
    if (task.isSuccessful() && (Boolean) task.getResult()) {
      ArrayList<Routine> routines = UalabeeUser.getInstance().getRoutines();
      for (Routine r : routines) {
        r.getRoutineCalendar().setArray();
      }
      System.out.println("Transitly routines: results cargados");
      RoutinesSetupViewModel.scheduleRoutineAlarms(UalabeeUser.getInstance().getRoutines(), this, false);
    }
  }

  /**
   * A failed location lookup is handled like a null location.
   */
  public final void onLocationFailure(FavPlace favPlace, Exception exception) {
    openSearchPreview(favPlace.getLatLng(), true, false);
    System.out.println("La obtención de la posición falló");
  }

  /**
   * reportTypes is replaced with an empty list right away and stays empty until Firestore answers.
   * The returned task completes only when onReportTypesLoaded sets the source.
   */
  public final Task fetchAlertTypes() {
    TaskCompletionSource source = new TaskCompletionSource();
    reportTypes = new ArrayList();
    MapsActivity activity = this;
    AppUtils2.getFirestore().collection("/global/alert_types/data").get().addOnCompleteListener(new OnCompleteListener() {
      @Override
      public void onComplete(Task task) {
        activity.onReportTypesLoaded(source, task);
      }
    });
    return source.getTask();
  }

  public final void showSnackbar(String message, int duration) {
    Snackbar snackbar = AppUtils2.makeSnackbar(rootLayout, message, duration).setAction("Action", null);
    snackbar.show();
    rootLayout.setFitsSystemWindows(false);
  }

  public final void handleAdAction(final Ad ad, final String origin) {
    try {
      // The action URI prefix picks the action. "contest:<id>" and "discount_coupon:<id>" open
      // dialogs, "tel:" opens the dialer and "package:<name>" opens an app. Any other URI is
      // loaded in WebViewActivity. Every exception in this dispatch is only printed.
      if (ad.getAction_uri().startsWith("contest:")) {

        // Takes the text between the first and second colon, so "contest:abc" gives "abc".
        // "contest:" with nothing after it splits into a single element, so index 1 throws and the
        // outer catch takes over.
        final String contestId = ad.getAction_uri().split(":")[1];

        // This dialog cannot be cancelled, so it blocks input until the entry lookup answers. The
        // callback dismisses it first, before reading the result.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getText(R.string.loading_with_ellipsis));
        progress.show();

        // The path is /contests/<id>/entries/<userId>. If that document exists, the user has
        // already entered this contest.
        AppUtils2.getFirestore().document("/contests/" + contestId + "/entries" + "/" + UalabeeUser.getInstance().getUserId())
            .get().addOnCompleteListener(new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                progress.dismiss();
                try {
                  // getResult throws when the lookup failed. The catch below logs it and shows
                  // neither the toast nor the dialog.
                  DocumentSnapshot results = (DocumentSnapshot) task.getResult();
                  if (results.exists()) {
                    Toast.makeText(MapsActivity.this, R.string.already_entered_contest, Toast.LENGTH_SHORT).show();
                  } else {
                    (new ContestEntryDialog(MapsActivity.this, contestId, ad, origin,
                        String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()))).show();
                  }
                } catch (Exception exception) {
                  Log.e("MapsActivity", exception.toString(), exception);
                  FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                  firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                  firebaseCrashlytics.recordException(exception);
                }
              }
            });
      } else {
        if (ad.getAction_uri().startsWith("discount_coupon:")) {
          final String couponId = ad.getAction_uri().split(":")[1];

          boolean signedIn = AppUtils2.isUserSignedIn(MapsActivity.this);

          if (!signedIn) {
            AppUtils2.showLoginPrompt(this, false, true);
          } else {
            final DiscountCouponDialog dialog = new DiscountCouponDialog(MapsActivity.this, couponId, ad, origin,
                String.valueOf(cityConfig.getCityId()));
            // The coupon dialog is shown only while the activity is not finishing.
            if (!isFinishing()) {
              dialog.show();
            }
          }
        } else if (ad.getAction_uri().startsWith("tel:")) {
          // ACTION_DIAL only fills in the number in the dialer and places no call.
          Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(ad.getAction_uri()));
          startActivity(dialIntent);
        } else if (ad.getAction_uri().startsWith("package:")) {
          // substring(8) drops the 8-character "package:" prefix, so "package:com.example" gives
          // "com.example".
          String selectedPackge = ad.getAction_uri().substring(8);
          AppUtils2.openAppByPackage(selectedPackge, MapsActivity.this);
        } else {
          Intent intent = new Intent(MapsActivity.this, WebViewActivity.class);
          intent.putExtra("url", ad.getAction_uri());
          startActivity(intent);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void loadRoutinesIfNeeded(Task task) {
    if (task.isSuccessful() && (Boolean) task.getResult()) {
      // The user counts as new when the preference key is missing or when it is stored as true.
      boolean isNewUser = !this.cityPrefs.contains(this.getString(R.string.isNewUser))
          || this.cityPrefs.getBoolean(this.getString(R.string.isNewUser), false);

      // Verificar si el usuario tiene rutinas
      ArrayList routines = UalabeeUser.getInstance().getRoutines();

      // Routine alarms are scheduled only for new users who already have routines, and only after
      // the task of AppUtils.pendingSource completes.
      if (isNewUser && !routines.isEmpty()) {

        Task getRoutinesResults = AppUtils.pendingSource.getTask();

        MapsActivity activity = this;
        getRoutinesResults.addOnCompleteListener(new OnCompleteListener() {
          @Override
          public void onComplete(Task task) {
            activity.onRoutinesLoaded(task);
          }
        });
      }
    }
  }

  public final void openFavPlace(final FavPlace place, final CommonResult savedPlace) {
    // The first time home or work is opened, this flag is written once. Only the key's presence is
    // checked later, so the stored value false does not matter. The pending shortcut hint is
    // cleared at the same time.
    if (!prefs.contains("first-time-show-shortcuts-places")
        && (place.getType().equals("home") || place.getType().equals("work"))) {
      prefs.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
      favoritesAdapter.clearPending();
    }
    // With no user or an anonymous user, only the login prompt is shown and the place is not
    // opened.
    if (FirebaseAuth.getInstance().getCurrentUser() == null
        || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
      AppUtils2.showLoginPrompt(this, false, true);
    } else {
      // GeoPoint(0, 0) marks a favourite whose location has not been chosen yet. The picker is
      // opened instead, with request code 5.
      if (place.getLocation().equals(new GeoPoint(0.0, 0.0))) {
        Intent intent = new Intent(this, PlacePickerActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-from-places", false);
        intent.putExtra("extra-place-type", place.getType());
        try {
          startActivityForResult(intent, 5);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        bottomScrollView.scrollTo(0, 0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        LatLng placeLatLng = new LatLng(place.getLocation().getLatitude(), place.getLocation().getLongitude());

        // A saved_place is labelled with its own name and home gets the home label. Every other
        // type falls through to the work label.
        if (place.getType().equals("saved_place")) {
          setAddress(place.getName());
        } else if (place.getType().equals("home")) {
          setAddress(getString(R.string.home_fav));
        } else {
          setAddress(getString(R.string.work_fav));
        }

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
        // A result of 0 means the permission is granted. This branch runs only when neither fine
        // nor coarse location is granted, and it opens the preview the same way as a null last
        // location.
        if (fineLocationPermission != 0 && coarseLocationPermission != 0) {
          openSearchPreview(place.getLatLng(), true, false);
        } else {
          MapsActivity activity = this;

          // Both listeners are scoped to this activity, so the Tasks API removes them when the
          // activity stops.
          fusedLocationClient.getLastLocation()
              .addOnSuccessListener(MapsActivity.this, location -> {
                activity.onLocationResult(place, savedPlace, location);
              })
              .addOnFailureListener(MapsActivity.this, e -> {
                activity.onLocationFailure(place, e);
              });
        }
      }
    }
  }

  public final void updateProfileHeader() {
    if (AppUtils2.isUserSignedIn(this)) {
      autoCenter2 = UalabeeUser.getInstance().isAppLastReview();
      profileImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
      logoImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());

      Level levelFound;
      ArrayList<Level> allLevels = AppUtils2.levels;
      Level match = null;
      // Linear search of AppUtils2.levels by id. If no level matches, the raw level id is shown as
      // text.
      for (Level l : allLevels) {
        if (l.getId().equals(UalabeeUser.getInstance().getLevel())) {
          match = l;
          break;
        }
      }
      levelFound = match;

      if (levelFound != null) {
        messageText.setText(levelFound.getName());
      } else {
        messageText.setText(UalabeeUser.getInstance().getLevel());
      }
      headerText.setText(String.valueOf(UalabeeUser.getInstance().getScore()));
      // The overlay is hidden and the sheet shown once initializeUser completes, whether it
      // succeeded or failed.
      initializeUser().addOnCompleteListener(new OnCompleteListener() {
        @Override
        public void onComplete(Task task) {
          MapsActivity.getOverlayView(MapsActivity.this).setVisibility(View.GONE);
          MapsActivity.getSheetContainer(MapsActivity.this).setVisibility(View.VISIBLE);

          if (UalabeeUser.getInstance().isInitProfileSetup()) {
            UalabeeUser user = UalabeeUser.getInstance();

            long birthdayTimestamp = user.getBirthdayTimestamp();

            // CompleteProfileActivity opens only when profile setup is flagged and the
            // milliseconds since the birthday timestamp are below this fixed threshold.
            if (System.currentTimeMillis() - birthdayTimestamp < Long.parseLong("504576000000")) {
              Intent intent = new Intent(MapsActivity.this, CompleteProfileActivity.class);
              intent.putExtra("city-id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
              startActivity(intent);
            }
          }
        }
      });
    } else {
      profileImage.setActualImageResource(R.drawable.profile_no_user);
    }
  }

  /**
   * Nothing is shown unless the remote config flag is true, and the config is initialized before
   * it is read. isMapLoaded stays true while the dialog is up, and both buttons set it back to
   * false.
   */
  public final void showRoutinesOnboarding(String title, SpannableString description, final FavPlace place, final boolean show_old_stop) {
    AppUtils2.ensureInitialized();
    if (FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding")) {
      final Dialog dialog = new Dialog(this);
      dialog.setContentView(R.layout.dialog_onboarding_routines);
      Window window = dialog.getWindow();
      window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

      TextView titleTextView = dialog.findViewById(R.id.dialogTitle);
      titleTextView.setText(title);

      TextView descriptionTextView = dialog.findViewById(R.id.description);
      descriptionTextView.setText(description);

      TextView agreeButton = dialog.findViewById(R.id.btn_agree);
      TextView notNowButton = dialog.findViewById(R.id.btn_not_now);
      agreeButton.setText(getString(R.string.setup_now));
      notNowButton.setText(getString(R.string.btn_not_now));
      notNowButton.setTextColor(ContextCompat.getColor(this, R.color.red_400));

      agreeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ArrayList favPlacesReceived = new ArrayList<>();
          // Favourites still at GeoPoint(0, 0) have no location, so they are left out of the list
          // sent to routine setup.
          for (FavPlace p : (ArrayList<FavPlace>) MapsActivity.getMarkers(MapsActivity.this)) {
            if (!p.getLocation().equals(new GeoPoint(0.0, 0.0))) {
              favPlacesReceived.add(p);
            }
          }
          Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
          intent.putExtra("extra-fav-places", favPlacesReceived);
          intent.putExtra("extra-place", place);
          // Carries the boolean under this key. When called from saveFavPlace, it is true only for
          // home.
          intent.putExtra("extra-place-type", show_old_stop);
          startActivity(intent);
          dialog.dismiss();
          setMapLoaded(MapsActivity.this, false);
        }
      });

      notNowButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          setMapLoaded(MapsActivity.this, false);
        }
      });
      isMapLoaded = true;
      dialog.show();
    }
  }

  /**
   * A place outside the city bounds is rejected with a snackbar. A non-null type is written
   * straight to the global saved_places collection. A null type first asks for a name, then writes
   * to users/<uid>/places.
   */
  public final void saveFavPlace(final String place, final LatLng latLng, final String type, String formattedAddress) {
    if (!cityBounds.contains(latLng)) {
      showSnackbar(getString(R.string.out_of_place, cityConfig.getCityName()), 0);
    } else if (cityConfig == null) {
      Toast.makeText(this, R.string.error_loading_city_settings, Toast.LENGTH_LONG).show();
    } else {
      System.out.println("place = [" + place + "]");
      if (type != null) {
        final Map map = new HashMap();
        map.put("city_id", cityConfig.getCityId());
        map.put("user_id", UalabeeUser.getInstance().getUserId());
        map.put("location", new GeoPoint(latLng.latitude, latLng.longitude));
        map.put("address", formattedAddress);
        map.put("type", type);
        // Built locally with an empty id and name. It is applied to the UI only after the write
        // succeeds.
        selectedFavPlace = new FavPlace("",
                "",
                (GeoPoint) map.get("location"),
                cityConfig.getCityId(),
                type,
                formattedAddress);

        System.out.println("favPlace = " + map);

        // Routine onboarding is offered when home or work is saved and the user has no routines.
        // It is shown before the Firestore write starts, not after it succeeds.
        if ((type.equals("home") || type.equals("work")) && UalabeeUser.getInstance().getRoutines().isEmpty()) {
          showRoutinesOnboarding(getString(R.string.routine_onboarding_title),
                  new SpannableString(getString(R.string.routine_onboarding_description)),
                  selectedFavPlace, type.equals("home"));
        }

        AppUtils2.getFirestore().collection("/global/users/saved_places")
            .add(map)
            .addOnCompleteListener(new OnCompleteListener() {
              @Override
              public void onComplete(Task task) {
                if (task.isSuccessful()) {
                  if (MapsActivity.getSelectedFavPlace(MapsActivity.this) != null) {
                    MapsActivity.applyFavPlace(MapsActivity.this, MapsActivity.getSelectedFavPlace(MapsActivity.this));
                  }
                  MapsActivity.showStatus(MapsActivity.this, MapsActivity.this.getString(R.string.saved), -1);
                  Bundle params = new Bundle();
                  if (UalabeeUser.getInstance().getLocation() != null) {
                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                  }
                  params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                  params.putString("user_gender", UalabeeUser.getInstance().getGender());
                  params.putString("user_id", UalabeeUser.getInstance().getUserId());
                  params.putString("place_type", "work");
                  AppUtils2.logAnalyticsEvent(MapsActivity.this, "add_fav_place", params);

                  MapsActivity.getFavoritesList(MapsActivity.this).getLayoutManager().scrollToPosition(0);
                } else {
                  Log.e("MapsActivity", task.getException().toString(), task.getException());
                  FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                  firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                  firebaseCrashlytics.recordException(task.getException());
                }
              }
            })
            .addOnFailureListener(e -> MapsActivity.logFirebaseFailure(e));
      } else {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choose_place_name);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        dialog.show();
        View saveButton = (MaterialButton) dialog.findViewById(R.id.save);
        View cancelButton = (MaterialButton) dialog.findViewById(R.id.cancel);
        final EditText input = (EditText) dialog.findViewById(R.id.place_name);

        input.setSelectAllOnFocus(true);
        input.setHint(place);

        saveButton.setOnClickListener(new View.OnClickListener() {
          private void logFailure(Exception e) {
            Log.e("MapsActivity", "onFailure: Firebase", e);
          }

          @Override
          public void onClick(View v) {
            // An empty input falls back to the original place text, which is also the hint. After
            // trimming, whitespace-only text becomes empty, and then nothing is saved.
            if (input.getText().toString().isEmpty()) {
              input.setText(place);
            }
            input.setText(input.getText().toString().trim());
            if (!input.getText().toString().equals("")) {
              LatLng favLatLng = latLng;
              FavPlace favPlace = new FavPlace("",
                  input.getText().toString(),
                  new GeoPoint(favLatLng.latitude, favLatLng.longitude),
                  MapsActivity.getCityConfig2(MapsActivity.this).getCityId(),
                  null,
                  place);
              MapsActivity.setSelectedFavPlace(MapsActivity.this, favPlace);
              System.out.println("favPlace = " + MapsActivity.getSelectedFavPlace(MapsActivity.this));
              AppUtils2.getFirestore()
                  .collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places")
                  .add(MapsActivity.getSelectedFavPlace(MapsActivity.this).toMap())
                  .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                      if (task.isSuccessful()) {
                        // Stores the id of the new document on the selected place before it is
                        // applied.
                        MapsActivity.getSelectedFavPlace(MapsActivity.this).setId(((DocumentReference) task.getResult()).getId());
                        if (MapsActivity.getSelectedFavPlace(MapsActivity.this) != null) {
                          MapsActivity.applyFavPlace(MapsActivity.this, MapsActivity.getSelectedFavPlace(MapsActivity.this));
                        }
                        MapsActivity.showStatus(MapsActivity.this, MapsActivity.this.getString(R.string.saved), -1);
                        Bundle params = new Bundle();
                        if (UalabeeUser.getInstance().getLocation() != null) {
                          params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                          params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        params.putLong("user_birthday_timestamp",
                                UalabeeUser.getInstance().getBirthdayTimestamp());
                        params.putString("user_gender", UalabeeUser.getInstance().getGender());
                        params.putString("user_id", UalabeeUser.getInstance().getUserId());
                        params.putString("place_type", "other");
                        AppUtils2.logAnalyticsEvent(MapsActivity.this, "add_fav_place", params);
                      } else {
                        Log.e("MapsActivity", task.getException().toString(), task.getException());
                        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                        firebaseCrashlytics.log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils2.getLogContext());
                        firebaseCrashlytics.recordException(task.getException());
                      }
                    }
                  })
                  .addOnFailureListener(e -> logFailure(e));
            }
            // The dialog is dismissed whether or not a save was started.
            dialog.dismiss();
          }
        });

        cancelButton.setOnClickListener(view -> MapsActivity.dismissDialog(dialog, view));
      }
      // This runs on both branches, even while the naming dialog is still open.
      bottomScrollView.scrollTo(0, 0);
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }

  /**
   * Keeps a single selection: every entry is cleared, then the given one is marked. The mark shows
   * in the list only if report is one of the objects in reportTypes.
   */
  public final void selectReportType2(ReportType report) {
    ArrayList reportTypeList2 = this.reportTypes;
    Iterator it = reportTypeList2.iterator();
    while (it.hasNext()) {
      ((ReportType) it.next()).setSelected(false);
    }
    report.setSelected(true);
    ((ReportTypeAdapter) this.reportTypeList.getAdapter()).setReportTypes(this.reportTypes);
    this.reportTypeList.getAdapter().notifyDataSetChanged();
  }

  /**
   * Clears the flag in map1[0] and adds the stop. The list is then re-sorted with
   * Collections.sort, which uses the natural ordering of Stop, and both adapters are refreshed.
   */
  public final void addStop(Boolean[] map1, Stop stop, View map2) {
    map1[0] = false;
    cachedStops.add(stop);
    Collections.sort(cachedStops);
    placesAdapter.notifyDataSetChanged();
    favoritesAdapter.notifyDataSetChanged();
  }

  /**
   * The task result is passed to cacheWarningLevels whether it succeeded or failed.
   */
  public final void fetchChatWarningLevels() {
    MapsActivity activity = this;
    AppUtils2.getFirestore().collection("/global/maintenance/chat_warning_levels")
      .get()
      .addOnCompleteListener(task -> activity.cacheWarningLevels(task));
  }
}
