package com.fenrevo.fenrevo.activities;

import app.adapters.BottomSheetController;
import app.adapters.PlaceAutocompleteAdapter;
import app.analytics.AnalyticsClient;
import app.base.BaseActivity;
import app.geo.AdsByCityRequests;
import app.routines.RoutinesSetupViewModel;
import app.spans.TextSizeSpan;
import app.util.AppUtils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.hsalf.smilerating.SmileRating;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
	public static boolean countdownStarted;
	public TextView destinationLabel;
	public GoogleMap googleMap;
	public PlaceAutocompleteAdapter searchAdapter;
	public SharedPreferences cityPrefs;
	public CountDownTimer autoRefreshTimer;
	public int iconBaseSize;
	public LatLng mapCenter;
	public Dialog activeDialog;
	public Handler uiHandler;
	public Handler refreshHandler;
	public ConstraintLayout rootLayout;
	public BottomSheetBehavior bottomSheetBehavior;
	public SharedPreferences prefs;
	public LinearLayout cardTypeLayout;
	public String selectedReportId;
	public View anchorView;
	public NestedScrollView bottomScrollView;
	public AppUpdateManager appUpdateManager;
	public BroadcastReceiver broadcastReceiver;
	public BottomSheetController favoritesAdapter;
	public String currentQuery;
	public ConfigCiudad cityConfig;
	public BottomNavigationView bottomNav;
	public TextView subtitleText;
	public SharedPreferences appPrefs;
	public TextView headerText;
	public final NetworkReceiver networkReceiver = new NetworkReceiver();
	public LatLngBounds cityBounds = new LatLngBounds(cordobaSouthWest, cordobaNorthEast);
	public CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
	public ArrayList adMarkers = null;
	public ArrayList bikeStations = new ArrayList<>();
	public boolean firstMapLoad = true;
	public final ArrayList<Marker> pendingMarkers = new ArrayList<>();
	public final ArrayList markerList = new ArrayList<>();
	public ConfigCiudad cityCenter = null;
	public boolean autoCenter = true;
	public boolean localizationDisabled = false;
	public boolean adsRequested;

	public final void applyCityConfig(ConfigCiudad config, boolean simulated) {
		// Pending handler work is cleared even when config is null, so a null config still stops
		// earlier refreshes before returning.
		uiHandler.removeCallbacksAndMessages(null);
		refreshHandler.removeCallbacksAndMessages(null);
		if (config == null) return;
		CityData.getInstance().initialize(config);
		// Firebase Remote Config
		boolean showFavRoutesOnMaps = FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home");
		if (showFavRoutesOnMaps) {
			loadFavoriteRoutes();
		}
		NavigationBarView navigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
		if (!getResources().getBoolean(R.bool.city_has_cards)) {
			navigationView.getMenu().removeItem(R.id.cards);
		}
		MenuItem cardItem = navigationView.getMenu().findItem(R.id.action_card);
		MenuItem action_about2 = navigationView.getMenu().findItem(R.id.action_about2);

		// The marketplace takes the card item's place only when both the remote config and the
		// build resource enable it.
		if (config.getConf().getMarketplaceEnabled() && getResources().getBoolean(R.bool.city_has_marketplace)) {
			cardItem.setVisible(false);
			action_about2.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_icon_marketplace));
			action_about2.setTitle(R.string.marketplace_title);
		} else {
			cardItem.setVisible(true);
			action_about2.setVisible(false);
		}

		if (config.getCardTypes().isEmpty()) {
			cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card));
			cardItem.setTitle(R.string.title_card_type_list);
		} else {
			// Only the first card type decides the icon: recharge if it has a recharge URL,
			// otherwise the plain card icon.
			CardType cardType = (CardType) config.getCardTypes().get(0);
			if (cardType.getRechargeUrl() != null) {
				cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card_recargas));
				cardItem.setTitle(R.string.cards_check_list_item);
			} else {
				cardItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_card));
				cardItem.setTitle(R.string.title_card_type_list);
			}
		}
		Menu bottomNavigationMenu = bottomNav.getMenu();
		AppUtils.initialize();
		MenuItem bottom_navigation_lines_item = bottomNavigationMenu.findItem(R.id.action_favorite_family);
		String bottom_navigation_lines_item_string = "bottom_navigation_lines_botton_text";
		try {
			JSONObject obj = new JSONObject(FirebaseRemoteConfig.getInstance().getString(bottom_navigation_lines_item_string));
			String name;
			String code = Locale.getDefault().getLanguage();
			// A locale-specific key is preferred, e.g. "name_es" when the device language is "es";
			// otherwise "name" is used. If neither exists, getString throws and the exception is
			// rethrown unchecked.
			if (obj.has("name_" + code)) {
				name = obj.getString("name_" + code);
			} else {
				name = obj.getString("name");
			}
			bottom_navigation_lines_item.setTitle(name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// -1 turns custom styling off. Only then are the colour and size keys read, and
		// Color.parseColor throws on a string it cannot parse.
		if (FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size") != -1) {
			bottomNav.setItemIconTintList(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance()
					.getString("bottom_navigation_icon_color"))));
			bottomNav.setItemIconSize((int) AppUtils.dpToPx(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_icon_size"), this));
			bottomNav.setItemTextColor(ColorStateList.valueOf((Color.parseColor(FirebaseRemoteConfig.getInstance()
					.getString("bottom_navigation_view_text_color")))));
			// This runs after the lines item was renamed, so the new title also gets the
			// configured text size.
			for (int i = 0; i < bottomNavigationMenu.size(); i++) {
				SpannableString styledString = new SpannableString(bottomNavigationMenu.getItem(i).getTitle());
				styledString.setSpan(new TextSizeSpan(AppUtils.dpToPx(FirebaseRemoteConfig.getInstance()
						.getLong("bottom_navigation_text_size"), this)), 0, styledString.length(), 0);
				bottomNavigationMenu.getItem(i).setTitle(styledString);
			}
		}


		UalabeeUser.getInstance().setUserProperty(this, "ex_bottom_navigation_group",
				FirebaseRemoteConfig.getInstance().getString("ex_bottom_navigation_group"));

		sendReferralInvite();
		SharedPreferences.Editor editor = cityPrefs.edit();
		Gson gson = new Gson();
		// The whole config is stored as JSON under a versioned key.
		String json = gson.toJson(config);
		editor.putString("last-city-config-v1", json);
		editor.apply();
		TextView cityNameInFrontText = findViewById(R.id.text_city_name);
		cityNameInFrontText.setText(getString(R.string.title_top_city_name,
				config.getCityName()));
		UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "current_city", config.getCityName());
		UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "current_city_id", String.valueOf(config.getCityId()));
		if (config.getCountry() != null) {
			UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "country_id", String.valueOf(config.getCountry().getId()));
			UalabeeUser.getInstance().setUserProperty(this.getApplicationContext(), "country_name", config.getCountry().getName());
		}
		// Read before the overwrite below, so oldCity still holds the previous city for the task
		// calls and the city-change check at the end. It defaults to 1 when nothing is stored.
		int oldCity = cityPrefs.getInt("pref-current-city", 1);
		// city 8 is never stored as the current city
		if (config.getCityId() != 8) {
			cityPrefs.edit().putInt("pref-current-city", config.getCityId()).apply();
		}
		Tasks.whenAllComplete(AppUtils.loadCityTasks(this, oldCity))
				.addOnCompleteListener(task -> saveCityId(config, task));

		AppUtils.requestCityData(this, false, oldCity)
				.addOnCompleteListener(task -> saveCityIdAndFlag(config, task));

		LatLng northeast1 = new LatLng(config.getMapConf().getMapNortheastLat(), config.getMapConf().getMapNortheastLng());
		LatLng southwest1 = new LatLng(config.getMapConf().getMapSouthwestLat(), config.getMapConf().getMapSouthwestLng());

		System.out.println("southwest = " + southwest1);
		System.out.println("northeast = " + northeast1);
		// LatLngBounds throws IllegalArgumentException when the southwest latitude exceeds the
		// northeast one, so a retry swaps the corners; if both attempts throw, the previous
		// cityBounds stays in place.
		try {
			cityBounds = new LatLngBounds(southwest1, northeast1);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cityBounds = new LatLngBounds(northeast1, southwest1);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		iconBaseSize = config.getMapConf().getMapZoomLevel();
		mapCenter = new LatLng(config.getMapConf().getMapCenterLat(), config.getMapConf().getMapCenterLng());
		searchAdapter.setConfig(config);

		// The first call waits for onMapReady through getMapAsync; later calls redraw the already
		// loaded map directly.
		if (firstMapLoad) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			firstMapLoad = false;
		} else {
			refreshMap();
		}

		if (!simulated) {
			AppUtils.getFirestore().document("cities/" + config.getCityId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
				@Override
				public void onComplete(@NonNull Task<DocumentSnapshot> task) {
					if (task.isSuccessful()) {
						if (task.getResult() != null) {
							DocumentSnapshot result = task.getResult();
							// The contains check comes first, so an absent field never unboxes a
							// null Boolean.
							boolean flag = result.contains("acquisition_survey_enabled") && result.getBoolean("acquisition_survey_enabled");

							ArrayList<String> channels = new ArrayList<>();
							if (result.contains("acquisition_channels")) {
								channels = (ArrayList<String>) result.get("acquisition_channels");
							}
							// The survey list appears only when it is enabled, has channels, the
							// showcase was already shown and no answer time is stored (-1).
							if (flag && !channels.isEmpty() && getPrefs(MapsActivity.this).getBoolean("pref-key-showcase-shown", false) && getPrefs(MapsActivity.this).getLong("acquisition_channel_answered_at", -1) == -1) {
								updateList(MapsActivity.this, channels);
							}

							if (result.contains("share_app_params")) {
								Map<String, Object> data = (Map<String, Object>) result.get("share_app_params");
								if (data.containsKey("desc")) {
									getStatusText(MapsActivity.this).setText((CharSequence) data.get("desc"));
								} else {
									String string = UalabeeApplication.getInstance().getResources().getString(R.string.referral_heading, UalabeeApplication.getInstance().getResources().getString(R.string.app_name_clean));
									getStatusText(MapsActivity.this).setText(string);
								}

								if (data.containsKey("picture_uri")) {
									String picture_uri = data.get("picture_uri").toString();
									Target picture_uri_target = new Target() {
										@Override
										public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
											getBottomLayout(MapsActivity.this).setBackground(new BitmapDrawable(bitmap));
										}

										@Override
										public void onBitmapFailed(Exception e, Drawable drawable) {
											e.printStackTrace();
											System.out.println(drawable);
											getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
										}

										@Override
										public void onPrepareLoad(Drawable drawable) {
											getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
										}
									};
									Picasso.get().load(picture_uri).into(picture_uri_target);
									// Picasso keeps only a weak reference to a Target, so the view
									// tag holds the strong reference that stops the target being
									// collected before the bitmap arrives.
									getBottomLayout(MapsActivity.this).setTag(picture_uri_target);
								} else {
									getBottomLayout(MapsActivity.this).setBackgroundResource(R.drawable.heavensbg);
								}

							} else {
								String string = UalabeeApplication.getInstance().getResources().getString(R.string.referral_heading, UalabeeApplication.getInstance().getResources().getString(R.string.app_name_clean));
								getStatusText(MapsActivity.this).setText(string);
							}
							if (result.contains("streetview_enabled")) {
								config.getConf().setStreetViewEnabled(task.getResult().getBoolean("streetview_enabled"));
							}
							getBadge(MapsActivity.this).clearNumber();

							// When the key is absent, getBoolean returns its default of true, so
							// the blue badge shows exactly while first-time-show-chat has never
							// been written.
							if (!getUserPrefs(MapsActivity.this).contains("first-time-show-chat") && getUserPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
								getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.blue_iron));
								getBadge(MapsActivity.this).setVisible(true);
							} else {
								getBadge(MapsActivity.this).setVisible(false);
							}

							if (result.getData().containsKey("message_count")) {
								setLastUpdateTime(MapsActivity.this, result.getLong("message_count"));
								String key = "message_count_city_" + config.getCityId();
								long count = getPrefs(MapsActivity.this).getLong(key, -1);
								// A stored count below 1, including the -1 default, means no
								// baseline yet: the server count is saved as the baseline and no
								// unread number is shown.
								if (count < 1) {
									getPrefs(MapsActivity.this).edit().putLong(key, getLastUpdateTime(MapsActivity.this)).apply();
									getBadge(MapsActivity.this).clearNumber();
									if (!getUserPrefs(MapsActivity.this).contains("first-time-show-chat") && getUserPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
										getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.blue_iron));
										getBadge(MapsActivity.this).setVisible(true);
									} else {
										getBadge(MapsActivity.this).setVisible(false);
									}
								} else {
									// Unread is the server count minus the stored baseline, e.g.
									// 12 on the server and 9 stored gives a red badge of 3. The
									// baseline is left unchanged in this branch.
									setLastRefreshTime(MapsActivity.this, getLastUpdateTime(MapsActivity.this) - count);

									if (getLastRefreshTime(MapsActivity.this) > 0) {
										getBadge(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.red));
										getBadge(MapsActivity.this).setNumber((int) getLastRefreshTime(MapsActivity.this));
										getBadge(MapsActivity.this).setVisible(true);
										getPrefs(MapsActivity.this).edit().putLong("new_message_count_city_" + config.getCityId(), getLastRefreshTime(MapsActivity.this)).apply();
										refreshData(MapsActivity.this);
									}
								}
							}
						}
					} else {
						Log.e("MapsActivity", task.getException().toString(), task.getException());
						FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + AppUtils.getDebugInfo());
						FirebaseCrashlytics.getInstance().recordException(task.getException());
					}
				}
			});


			// Ads load once, while no ad markers exist yet.
			if (adMarkers == null) {
				loadAds();
			}

			TransportType TT = new TransportType(5, "", "", "", "", false, null, "");
			boolean hasBikes = config.getTransportTypes().contains(TT);
			if (hasBikes) {
				// The timer runs 30 minutes and ticks every minute, so 30 ticks. It starts only
				// when the city's transport types contain this probe value; otherwise bikeStations
				// is emptied.
				long millis = TimeUnit.MINUTES.toMillis(30);
				autoRefreshTimer = new AutoRefreshTimer(this, millis, TimeUnit.MINUTES.toMillis(1), config);
				autoRefreshTimer.start();
				countdownStarted = true;
			} else {
				bikeStations = new ArrayList<>();
			}
		}
		loadAlerts();
		removeStationMarkers();
		destinationLabel.setText("");
		// The card button also follows the first card type: a URL opens the web view, otherwise
		// only a balance check is logged.
		if (getResources().getBoolean(R.bool.city_has_card_button) && config.getCardTypes().size() > 0) {
			CardType cardType = (CardType) config.getCardTypes().get(0);
			if (cardType.getUrl() != null) {
				cardTypeLayout.setOnClickListener(v -> openCardWebView(cardType, config, v));
			} else {
				cardTypeLayout.setOnClickListener(v -> logCardBalanceCheck(cardType, config, v));
			}
			cardTypeLayout.setVisibility(View.VISIBLE);
		} else {
			cardTypeLayout.setVisibility(View.GONE);
		}

		refreshDefaultView();
		// On a real city change, the saved routine search selection is cleared and alarms are
		// cancelled before routines reload for the new city.
		if (oldCity != config.getCityId()) {
			getSharedPreferences(getString(R.string.shared_pref_name2), 0).edit().putString("search-results-selected-in-routines", null).apply();
			RoutinesSetupViewModel.cancelAlarms(this, false);
			reloadRoutines();
		}
	}

	public final void scrollToTopAndCollapse(View v) {
		// Scrolling to the top first means the sheet reopens at its start after collapsing.
		bottomScrollView.scrollTo(0, 0);
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	public final void loadAds() {
		// Each marker is taken off the map and out of the list together. Iterator.remove avoids a
		// ConcurrentModificationException during the loop.
		Iterator<Marker> iterator = pendingMarkers.iterator();
		while (iterator.hasNext()) {
			iterator.next().remove();
			iterator.remove();
		}
		requestDeviceLocation(this);
		// The flag is set before the request goes out, so repeated calls never start a second ads
		// request. Nothing here resets it.
		if (cityConfig != null && !adsRequested) {
			adsRequested = true;
			AdsByCityRequests.requestAdsByCity(cityConfig.getCityId()).addOnCompleteListener(new OnCompleteListener<Bundle>() {
				@Override
				public void onComplete(@NonNull Task<Bundle> task) {

					// The showing-route flag is cleared whether or not the ads request succeeded.
					setShowingRoute(MapsActivity.this, false);

					if (task.isSuccessful()) {
						Bundle obj = task.getResult();
						// Any failure while reading the bundle or parsing ads_timing as a JSON
						// array is printed and the ads are skipped.
						try {
							setRoutes(MapsActivity.this, obj.getParcelableArrayList("ads"));
							String adTimings = obj.getString("ads_timing");
							setRoutesJson(MapsActivity.this, new JSONArray(adTimings));
							System.out.println("adsFull = " + getRoutes(MapsActivity.this));
							System.out.println("timingString = " + adTimings);
							System.out.println("adTimings = " + getRoutesJson(MapsActivity.this));
							Collections.shuffle(getRoutes(MapsActivity.this));
							if (getRoutes(MapsActivity.this) != null) {
								loadAds(getRoutes(MapsActivity.this), getRoutesJson(MapsActivity.this));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public final void showRatingDialog() {
		final Dialog shareAppDialog = new Dialog(this);
		shareAppDialog.setContentView(R.layout.dialog_ask_review);
		TextView textMessage = shareAppDialog.findViewById(R.id.text_message);
		textMessage.setText(getString(R.string.rate_message_text, getString(R.string.app_name_clean)));
		// The dialog cannot be dismissed by back or outside touch; it closes only through its
		// buttons.
		shareAppDialog.setCancelable(false);
		shareAppDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		final SmileRating smileRating = (SmileRating) shareAppDialog.findViewById(R.id.smile_rating);
		Button laterButton = (Button) shareAppDialog.findViewById(R.id.button_twitter);
		// Disabled until a smile level is picked, so a submit always carries a rating.
		laterButton.setEnabled(false);
		smileRating.setOnRatingSelectedListener((level, reselected) -> enableButton(laterButton, level, reselected));
		UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "false");
		long scoreingInviteSentAt = new Date().getTime();
		FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(scoreingInviteSentAt));
		UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", scoreingInviteSentAt);
		AnalyticsClient.getInstance().setUserProperties(AppUtils.toUserProperties(UalabeeUser.userPropsBundle));
		laterButton.setOnClickListener(v -> onRatingSubmitted(smileRating, shareAppDialog, v));
		Button closeButton = (Button) shareAppDialog.findViewById(R.id.button_close_dialog);
		closeButton.setOnClickListener(v -> closeRatingDialog(shareAppDialog, v));
		shareAppDialog.show();
		// Recorded as shown at display time, whatever the user does in the dialog.
		prefs.edit().putBoolean("app_review_dialog_shown", true).apply();
		if (FirebaseRemoteConfig.getInstance().getBoolean("enable_nps_notification")) {
			AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
			alarm.setAlarm(this, 2);
		}
	}

	public final void openSettings(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("extra-config-ciudad", cityConfig);
		intent.putExtra("extra-city-location", cityCenter);
		// The settings result comes back to onActivityResult with request code 22.
		startActivityForResult(intent, 22);
	}

}
