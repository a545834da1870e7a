/*
 * Holds the app's user profile as a process-wide singleton that is also a Room row and a
 * Parcelable. initialize merges the locally stored row, the Firebase user and the Firestore user
 * document into the singleton, pushes selected fields to several analytics SDKs through
 * setUserProperty, and writes the merged state back to SQLite. Routines and favourite lines are
 * fetched into in-memory lists, and routine itineraries get search results either from a JSON
 * cache in shared preferences or by building placeholder results from route lookups. Progress of
 * the routine load is signalled through AppUtils.routinesLoadedSource, which is replaced whenever
 * a new load starts after the previous one finished.
 */
package com.fenrevo.fenrevo.objects;

import app.styles.ApiClient;

import users.BlockedUser;

import analytics.AnalyticsClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.activities.SearchPreviewActivity;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.smartlook.android.core.api.Smartlook;

import app.geo.RoutinesApi;
import app.geo.TransportSurveyApi;

import io.heap.core.Heap;

import app.util.AppUtils;
import util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.routines.RoutinesSetupViewModel;
import app.routines.RoutineViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "users")
public class UalabeeUser implements Parcelable {

    @ColumnInfo(name = "display_name")
    private String displayName;
    @ColumnInfo(name = "user_id")
    private String userId;
    /**
     * Defaults to "undefined", the same value clean restores; setGender forwards only "male" or
     * "female" to analytics, so this default never reaches them.
     */
    @ColumnInfo(name = "gender")
    private String gender = "undefined";
    @Ignore
    private String currentActivity;
    /**
     * -1 marks an unknown birthday; initialize overwrites it only when the Firestore document has
     * a birthday map with a long_value entry.
     */
    @ColumnInfo(name = "birthday_timestamp")
    private long birthdayTimestamp = -1;
    /**
     * Starts at 0 in a new instance, while clean sets it to -1.
     */
    @ColumnInfo(name = "last_search_timestamp")
    private long lastSearchTimestamp;
    @ColumnInfo(name = "level")
    private String level;
    /**
     * Copied from the score field of the Firestore document when present; clean resets it to 0.
     */
    @ColumnInfo(name = "score")
    private long score;
    @ColumnInfo(name = "nickname")
    private String nickname;
    /**
     * Not stored in Room but written to and read from the parcel; clean resets it to null.
     */
    @Ignore
    private Location location;
    private static final String TAG = "UalabeeUser";
    /**
     * Keyed by line id, each Bundle carrying documentId and cityId strings. The LinkedHashMap
     * keeps insertion order, and entries for several cities can coexist, which is why
     * getFavRoutesByCity filters them.
     */
    @Ignore
    private Map<String, Bundle> favRoutes;
    @Ignore
    private ArrayList<FavPlace> favPlaces;
    @Ignore
    private List<BlockedUser> blockedUsers;
    /**
     * Empty string in every new instance; only setAdvertisingId changes it, and it is neither
     * stored in Room nor parcelled.
     */
    @Ignore
    private String advertisingId;
    /**
     * Set only from the force_ai_assistant_enabled field of the Firestore document; it is neither
     * parcelled nor stored in Room, so each new instance starts false.
     */
    @Ignore
    private boolean forceAiAssistantEnabled;
    /**
     * Restored from SQLite in initialize; the Firestore path writes the messaging token to the
     * user document but does not assign it to this field.
     */
    @ColumnInfo(name = "fcm_token")
    private String fcmToken;
    /**
     * Cached ID token, refreshed asynchronously by getFirebaseIdToken, ensureValidToken and
     * updateIdToken; clean sets it to null.
     */
    @ColumnInfo(name = "firebase_id_token")
    private String firebaseIdToken;
    @ColumnInfo(name = "email")
    private String email;
    /**
     * True whenever the Firestore document contains app_last_review, whatever value that field
     * holds.
     */
    @ColumnInfo(name = "app_last_review")
    private boolean appLastReview;
    @ColumnInfo(name = "special_user_details")
    private SpecialUserDetails specialUserDetails;
    /**
     * Copied from the Firestore document; initialize sets it to 0 first, so a document without the
     * field clears an earlier value.
     */
    @ColumnInfo(name = "disable_stop_picture_uploads")
    private long disableStopPictureUploads;
    @ColumnInfo(name = "newsletter_subscribed")
    private boolean newsletterSubscribed;
    /**
     * Also mirrored into default shared preferences under initial-profile-setup when initialize
     * reads it from Firestore.
     */
    @ColumnInfo(name = "init_profile_setup")
    private boolean initProfileSetup = false;
    /**
     * loadRoutines fetches only while this list is empty; clean empties it so the next load
     * fetches again.
     */
    @Ignore
    private ArrayList<Routine> routines;
    /**
     * Room row key, generated on insert. insertUserSQLite copies the stored row's id before
     * updating so the existing row is replaced rather than a second one added; clean sets it to
     * -1.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    /**
     * Created when the class is first loaded, so the no-arg constructor, and with it a possible
     * anonymous sign-in, runs at that moment. Every static method here works on this instance.
     */
    private static final UalabeeUser ualabeeUser = new UalabeeUser();
    /**
     * Accumulates user properties across calls: each setter adds its key and sends the whole
     * bundle through AnalyticsClient.identify, so earlier properties are resent every time. Only
     * ex_ properties are removed again after sending.
     */
    public static Bundle userPropsBundle = new Bundle();

    /**
     * Rebuilds instances through the Parcel constructor; such instances are separate objects from
     * the singleton returned by getInstance.
     */
    public static final Creator<UalabeeUser> CREATOR = new Creator<UalabeeUser>() {
        @Override
        public UalabeeUser createFromParcel(Parcel in) {
            return new UalabeeUser(in);
        }

        @Override
        public UalabeeUser[] newArray(int size) {
            return new UalabeeUser[size];
        }
    };

    /**
     * Starts every in-memory collection empty so callers can iterate without null checks. A
     * signed-in, non-anonymous Firebase user supplies the id at once; otherwise an anonymous
     * sign-in is started and the id is filled in when it completes.
     */
    public UalabeeUser(){

        advertisingId = "";
        favRoutes = new LinkedHashMap<>();
        routines = new ArrayList<>();
        favPlaces = new ArrayList<>();
        blockedUsers = new ArrayList<>();
        forceAiAssistantEnabled = false;

        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        } else {
            // Runs asynchronously: the constructor returns before userId is set, so for a while
            // after construction the field can still be null.
            Utils.signInAnonymously(UalabeeApplication.getContext())
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {

                            // A failed sign-in is only logged and reported; execution continues,
                            // and the uid lookup below then throws and falls back to "-1".
                            if (!task.isSuccessful()) {
                                Log.e(TAG, task.getException().toString(), task.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "UalabeeUser.onComplete:" +
                                        "Route: "+ Utils.getLogInfo());
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }

                            // Refreshes the token on the singleton, which is not necessarily the
                            // instance being constructed.
                            UalabeeUser.getInstance().updateIdToken();

                            // getCurrentUser returns null when sign-in failed, so the dereference
                            // throws and the catch stores "-1", the same value getUserId returns
                            // without a user.
                            try {
                                setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                            } catch (Exception e) {
                                userId = "-1";
                                System.out.println("e = " + e);
                            }

                        }
                    });
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field. Collections start empty as in the no-arg constructor, but no
     * sign-in is started.
     */
    public UalabeeUser(Parcel in) {
        advertisingId = "";
        favRoutes = new LinkedHashMap<>();
        routines = new ArrayList<>();
        favPlaces = new ArrayList<>();
        blockedUsers = new ArrayList<>();
        forceAiAssistantEnabled = false;
        displayName = in.readString();
        userId = in.readString();
        gender = in.readString();
        nickname = in.readString();
        // setEmail is used instead of a plain assignment, so a non-null email is also passed to
        // the session recorder when the remote flag allows it.
        setEmail(in.readString());
        currentActivity = in.readString();
        location = in.readParcelable(Location.class.getClassLoader());
        birthdayTimestamp = in.readLong();
        lastSearchTimestamp = in.readLong();
        level = in.readString();
        score = in.readLong();
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        appLastReview = in.readByte() != 0;
        initProfileSetup = in.readByte() != 0;
        specialUserDetails = in.readParcelable(SpecialUserDetails.class.getClassLoader());
        disableStopPictureUploads = in.readLong();
        newsletterSubscribed = in.readByte() != 0;
    }

    /**
     * Returns the one instance created at class load. The static field is final, so references
     * obtained earlier always point to the current state.
     */
    public static UalabeeUser getInstance() {
        return ualabeeUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(userId);
        dest.writeString(gender);
        dest.writeString(nickname);
        dest.writeString(email);
        dest.writeString(currentActivity);
        dest.writeParcelable(location, flags);
        dest.writeLong(birthdayTimestamp);
        dest.writeLong(lastSearchTimestamp);
        dest.writeString(level);
        dest.writeLong(score);
        dest.writeByte(appLastReview ? (byte) 1 : 0);
        dest.writeByte(initProfileSetup ? (byte) 1 : 0);
        dest.writeParcelable(specialUserDetails, flags);
        dest.writeLong(disableStopPictureUploads);
        dest.writeByte(newsletterSubscribed ? (byte) 1 : 0);
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public long getBirthdayTimestamp() {
        return birthdayTimestamp;
    }

    /**
     * Can be null after initialize if reading the blocked-user table threw, because that load
     * resolves with null in that case.
     */
    public List<BlockedUser> getBlockedUsers() {
        return blockedUsers;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public long getDisableStopPictureUploads() {
        return disableStopPictureUploads;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers change the singleton.
     */
    public ArrayList<FavPlace> getFavPlaces() {
        return favPlaces;
    }

    public Map<String, Bundle> getFavRoutes() {
        return favRoutes;
    }

    /**
     * Compares each route's cityId string with the decimal form of cityId, e.g. 12 matches only
     * "12". A missing bundle becomes an exception through requireNonNull. The result keeps the
     * original insertion order.
     */
    private Map<String, Bundle> getFavRoutesByCity(int cityId) {
        Map<String, Bundle> favRoutesByCity = new LinkedHashMap<>();
        for (String s : favRoutes.keySet()) {
            Bundle routeBundle = Objects.requireNonNull(favRoutes.get(s));
            if (Objects.equals(routeBundle.getString("cityId"), String.valueOf(cityId))) {
                favRoutesByCity.put(s, favRoutes.get(s));
            }
        }
        return favRoutesByCity;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    /**
     * Returns the cached token immediately and starts a refresh whose result only reaches later
     * calls, so the first call after startup can return null. With no current user nothing is
     * refreshed and the cached value is returned.
     */
    public String getFirebaseIdToken() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                firebaseIdToken = task.getResult().getToken();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    });
        }
        return firebaseIdToken;
    }

    public String getGender() {
        return gender;
    }

    public Long getId() {
        return id;
    }

    public long getLastSearchTimestamp() {
        return lastSearchTimestamp;
    }

    public String getLevel() {
        return level;
    }

    public Location getLocation() {
        return location;
    }

    public String getNickname() {
        return nickname;
    }

    public ArrayList<Routine> getRoutines() {
        return routines;
    }

    public long getScore() {
        return score;
    }

    public SpecialUserDetails getSpecialUserDetails() {
        return specialUserDetails;
    }

    /**
     * Ignores the userId field and reads the uid from FirebaseAuth on each call, returning "-1"
     * when nobody is signed in; anonymous users get their anonymous uid. insertUserSQLite uses
     * this as its lookup key.
     */
    public String getUserId() {

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            return "-1";
        }
    }

    /**
     * Resolves with a status string: "" after a full load, "excecution limit reached" when
     * throttled, "User document does not exist" or "User is not signed in" otherwise. It fails
     * only when the Firestore read fails. Anonymous users take the not-signed-in branch.
     */
    public Task<String> initialize(Context context,
                                   Boolean calculateRoute,
                                   boolean ignoreExcecutionLimit) {

        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();

        // Calls within 10,000 ms of the previous run are skipped unless ignoreExcecutionLimit is
        // set; e.g. a call 4,000 ms after the last run returns at once, one 12,000 ms after runs.
        // The timestamp lives in Utils and is shared by every instance.
        if (System.currentTimeMillis() - Utils.lastInitializeTime < 10000 && !ignoreExcecutionLimit) {
            tcs.trySetResult("excecution limit reached");
        } else {

            // A finished routinesLoadedSource is replaced so waiters registered from now on
            // observe this load, not the previous one; an unfinished one is kept so its existing
            // waiters are still served.
            if (AppUtils.routinesLoadedSource.getTask().isComplete()) {
                AppUtils.routinesLoadedSource = new TaskCompletionSource<>();
            }

            // Stamped before any network work, so a second call arriving while this load is in
            // flight is throttled too.
            Utils.lastInitializeTime = System.currentTimeMillis();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null && !user.isAnonymous()) {

                // Starts routine loading at once, in parallel with the profile load. The repeated
                // call after the Firestore read returns immediately if this one is still running
                // or has already filled the routines, because of the guard inside loadRoutines.
                if (calculateRoute) {
                    AppUtils.loadRoutinesTask = loadRoutines(context);
                }

                // The stored row is read first so that the Firebase and Firestore values applied
                // afterwards override it.
                loadUserSQLite(context, user.getUid())
                        .addOnCompleteListener(new OnCompleteListener<UalabeeUser>() {
                            @Override
                            public void onComplete(@NonNull Task<UalabeeUser> task) {

                                // A null result means either no stored row or a failed read; in
                                // both cases the in-memory values stay as they were. Unqualified
                                // fields are written on the instance initialize was called on,
                                // while setDisplayName and setUserId target the singleton; the two
                                // coincide when callers use getInstance().
                                if (task.getResult() != null) {
                                    ualabeeUser.setDisplayName(task.getResult().displayName);
                                    ualabeeUser.setUserId(task.getResult().userId);
                                    initProfileSetup = task.getResult().initProfileSetup;
                                    gender = task.getResult().gender;
                                    birthdayTimestamp = task.getResult().birthdayTimestamp;
                                    level = task.getResult().level;
                                    nickname = task.getResult().nickname;
                                    setEmail(task.getResult().email);
                                    appLastReview = task.getResult().appLastReview;
                                    score = task.getResult().score;
                                    specialUserDetails = task.getResult().specialUserDetails;
                                    disableStopPictureUploads = task.getResult().disableStopPictureUploads;
                                    newsletterSubscribed = task.getResult().newsletterSubscribed;
                                    fcmToken = task.getResult().fcmToken;
                                }

                                // Values from the Firebase user take precedence over the stored
                                // display name and id.
                                ualabeeUser.setDisplayName(user.getDisplayName());
                                ualabeeUser.setUserId(user.getUid());

                                // The document path is built from the uid, e.g. uid abc gives
                                // /users/abc.
                                String userDocPath = "/users/" + user.getUid();
                                Utils.getFirestore().document(userDocPath)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                if (task.isSuccessful()) {
                                                    if (task.getResult() != null && task.getResult().exists()) {

                                                        if (calculateRoute) {
                                                            AppUtils.loadRoutinesTask = loadRoutines(context);
                                                        }

                                                        // Each field is read only when the key is present,
                                                        // so values already restored from SQLite survive for
                                                        // keys the document lacks. Boolean.TRUE.equals turns
                                                        // a null value into false.
                                                        if (task.getResult().contains("force_ai_assistant_enabled")) {
                                                            forceAiAssistantEnabled = Boolean.TRUE.equals(task.getResult().getBoolean("force_ai_assistant_enabled"));
                                                        }

                                                        if (task.getResult().contains("initial_profile_setup")) {
                                                            initProfileSetup = Boolean.TRUE.equals(task.getResult().getBoolean("initial_profile_setup"));
                                                            // Mirrored into default shared preferences under
                                                            // initial-profile-setup so other code can read it
                                                            // without this object.
                                                            PreferenceManager.getDefaultSharedPreferences(context)
                                                                    .edit()
                                                                    .putBoolean("initial-profile-setup", initProfileSetup)
                                                                    .apply();
                                                        }

                                                        if (task.getResult().contains("gender")) {
                                                            gender = task.getResult().getString("gender");
                                                            getInstance().setUserProperty(context, "user_gender", gender);
                                                        }

                                                        if (task.getResult().contains("birthday")) {
                                                            // Firestore delivers whole numbers as Long and
                                                            // fractional numbers as Double, so both are narrowed
                                                            // to a long; e.g. a stored 9.5E11 becomes
                                                            // 950000000000. Without a long_value entry the
                                                            // birthday is left unchanged.
                                                            HashMap<String, Object> hashMap = (HashMap<String, Object>) task.getResult().get("birthday");
                                                            if (hashMap.containsKey("long_value")) {
                                                                birthdayTimestamp = (hashMap.get("long_value") instanceof Long) ? (long) hashMap.get("long_value") : (long) (double) hashMap.get("long_value");
                                                                getInstance().setUserProperty(context, "user_birthday_timestamp", String.valueOf(birthdayTimestamp));
                                                            }
                                                        }

                                                        if (task.getResult().contains("level")) {
                                                            level = task.getResult().getString("level");
                                                            // The level reaches analytics in several ways here,
                                                            // and setUserProperty sends it again to every
                                                            // backend.
                                                            FirebaseAnalytics.getInstance(context).setUserProperty("user_level", level);
                                                            userPropsBundle.putString("user_level", level);
                                                            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
                                                            getInstance().setUserProperty(context, "user_level", level);
                                                        }

                                                        if (task.getResult().contains("nickname")) {
                                                            nickname = task.getResult().getString("nickname");
                                                        }

                                                        // A null email in the document leaves the current
                                                        // email unchanged.
                                                        if (task.getResult().contains("email")) {
                                                            if (task.getResult().getString("email") != null) {
                                                                setEmail(task.getResult().getString("email"));

                                                                try {
                                                                    // Also copies the email onto the Firebase account.
                                                                    // Failures, thrown or reported by the task, are only
                                                                    // logged and do not affect the result of initialize.
                                                                    user.updateEmail(task.getResult().getString("email"))
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                                    if (!task.isSuccessful()) {
                                                                                        Log.e(TAG, task.getException().toString(), task.getException());
                                                                                        FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "UalabeeUser.onComplete:" +
                                                                                                "Route: "+ Utils.getLogInfo());
                                                                                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                                                                                    }

                                                                                    Log.i(TAG, "onComplete: Task:" + task);
                                                                                }
                                                                            });

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        // Fetches the messaging token and writes it back to
                                                        // the user document only when the stored one is
                                                        // missing or differs, using merge so other fields
                                                        // stay untouched. This runs independently of tcs, so
                                                        // initialize can resolve before the write starts.
                                                        FirebaseMessaging.getInstance()
                                                                .getToken()
                                                                .addOnCompleteListener(
                                                                        tokenTask -> {
                                                                            if (tokenTask.isSuccessful()) {
                                                                                String token = tokenTask.getResult();
                                                                                getInstance().setUserProperty(context, "fcm_token", token);
                                                                                Map<String, Object> docData = new HashMap<>();

                                                                                // task here is the outer Firestore document read
                                                                                // captured from the enclosing listener, not
                                                                                // tokenTask.
                                                                                if (task.getResult().contains("fcm_token") && task.getResult().getString("fcm_token") != null) {
                                                                                    if (!token.equals(task.getResult().getString("fcm_token"))) {
                                                                                        docData.put("fcm_token", token);
                                                                                    }
                                                                                } else {
                                                                                    docData.put("fcm_token", token);
                                                                                }

                                                                                if (!docData.isEmpty()) {
                                                                                    Utils.getFirestore().document("users/" + user.getUid()).set(docData, SetOptions.merge());
                                                                                }
                                                                            }
                                                                        }
                                                                );

                                                        // Presence of the key alone decides the flag;
                                                        // exists() is already known to be true at this
                                                        // point.
                                                        appLastReview = task.getResult().exists() && task.getResult().contains("app_last_review");

                                                        // Repeats the level read above with the same
                                                        // document, so the value ends up identical.
                                                        if (task.getResult().contains("level")) {
                                                            level = task.getResult().getString("level");
                                                            getInstance().setUserProperty(context, "user_level", level);
                                                        }

                                                        // Score and the three fields below are reported
                                                        // through setUserProperty as strings, e.g. a score
                                                        // of 42 becomes "42".
                                                        if (task.getResult().contains("score")) {
                                                            score = task.getResult().getLong("score");
                                                            getInstance().setUserProperty(context, "user_score", String.valueOf(score));
                                                        }

                                                        // This field and the two below are reset before
                                                        // reading, so an absent key clears a value restored
                                                        // from SQLite, unlike the fields above.
                                                        specialUserDetails = null;
                                                        if (task.getResult().contains("special_user_details")) {
                                                            HashMap<String, Object> hashMap = (HashMap<String, Object>) task.getResult().get("special_user_details");
                                                            // Built from the name and picture_uri entries of the
                                                            // map; a missing entry becomes a null string.
                                                            specialUserDetails = new SpecialUserDetails((String) hashMap.get("name"), (String) hashMap.get("picture_uri"));
                                                            getInstance().setUserProperty(context, "special_user_details", specialUserDetails.toString());
                                                        }

                                                        disableStopPictureUploads = 0;
                                                        if (task.getResult().contains("disable_stop_picture_uploads")) {
                                                            disableStopPictureUploads = task.getResult().getLong("disable_stop_picture_uploads");
                                                            getInstance().setUserProperty(context, "disable_stop_pics_upload", String.valueOf(disableStopPictureUploads));
                                                        }

                                                        newsletterSubscribed = false;
                                                        if (task.getResult().contains("newsletter_subscribed")) {
                                                            newsletterSubscribed = task.getResult().getBoolean("newsletter_subscribed");
                                                            getInstance().setUserProperty(context, "newsletter_subscribed", String.valueOf(newsletterSubscribed));
                                                        }

                                                        ualabeeUser.setNewsletterSubscribed(newsletterSubscribed);

                                                        // Collects the work that must finish before
                                                        // initialize resolves. whenAllComplete waits for
                                                        // successes and failures alike, so a failed SQLite
                                                        // write still lets tcs resolve with "".
                                                        ArrayList<Task<?>> tasks = new ArrayList<>();

                                                        // Fav routes are only fetched when none are loaded for the current city.
                                                        if (CityData.getInstance().getConfig() != null &&
                                                                (favRoutes.isEmpty() || getFavRoutesByCity(CityData.getInstance().getConfig().getCityId()).isEmpty())) {
                                                            // getFavRoutesByCity only runs when the map is
                                                            // non-empty, thanks to the short-circuit ||.
                                                            tasks.add(loadFavRoutes(context));
                                                        }

                                                        // Persists the merged singleton, including the
                                                        // values just read from Firestore.
                                                        tasks.add(insertUserSQLite(context, ualabeeUser));

                                                        Tasks.whenAllComplete(tasks)
                                                                .addOnCompleteListener(
                                                                        new OnCompleteListener<List<Task<?>>>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<List<Task<?>>> task) {
                                                                                tcs.trySetResult("");
                                                                            }
                                                                        }
                                                                );
                                                    } else {
                                                        // Reached when the read succeeded but the document
                                                        // is absent; fields keep their SQLite values and
                                                        // nothing is written back.
                                                        Log.e(TAG, "User document exist? " + task.getResult().exists());
                                                        tcs.trySetResult("User document does not exist");
                                                    }
                                                } else {
                                                    Log.e(TAG, task.getException().toString(), task.getException());
                                                    FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "UalabeeUser.onComplete:" +
                                                            "Route: "+ Utils.getLogInfo());
                                                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                                                    // The only path on which the returned task fails
                                                    // instead of resolving with a string.
                                                    tcs.trySetException(task.getException());
                                                }
                                            }
                                        });
                            }
                        });

                // Runs in parallel with the profile load and is not awaited by tcs. The list is
                // replaced whole, and becomes null if the query threw.
                loadBlockedUsersSQLite(context)
                        .addOnCompleteListener(
                                new OnCompleteListener<List<BlockedUser>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<List<BlockedUser>> task) {
                                        blockedUsers = task.getResult();
                                    }
                                }
                        );

            } else {
                tcs.trySetResult("User is not signed in");
            }

            // Started on every non-throttled call, signed in or not; its result is not awaited.
            updateIdToken();

        }

        return tcs.getTask();
    }

    public boolean isAppLastReview() {
        return appLastReview;
    }

    public boolean isForceAiAssistantEnabled() {
        return forceAiAssistantEnabled;
    }

    public boolean isInitProfileSetup() {
        return initProfileSetup;
    }

    public boolean isNewsletterSubscribed() {
        return newsletterSubscribed;
    }

    /**
     * Static flag preventing overlapping routine fetches. It is set before the request and cleared
     * first thing in its callback, so success and failure both clear it.
     */
    private static boolean isGetRoutinesByUserInProgress = false;

    /**
     * Fetches routines only when no fetch is running, a city config exists and the singleton has
     * none yet. The returned task resolves true whenever that branch is skipped and false only
     * when the fetch fails. Completion of the routines together with their search results is
     * signalled separately through AppUtils.routinesLoadedSource.
     */
    public static Task<Boolean> loadRoutines(Context context) {

        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        // Replaces a finished source so this run can settle it again; an unfinished one keeps its
        // current waiters.
        if (AppUtils.routinesLoadedSource.getTask().isComplete() || AppUtils.routinesLoadedSource.getTask().isCanceled()) {
            AppUtils.routinesLoadedSource = new TaskCompletionSource<>();
        }

        if (!isGetRoutinesByUserInProgress && CityData.getInstance().getConfig() != null && getInstance().routines.isEmpty()) {

            isGetRoutinesByUserInProgress = true;
            RoutinesApi.getRoutinesByUser(CityData.getInstance()
                    .getConfig().getCityId(), context).addOnCompleteListener(
                    task -> {
                        isGetRoutinesByUserInProgress = false;

                        if (task.isSuccessful() && task.getResult() != null) {

                            // Each itinerary is sorted in place through a subList view spanning
                            // the whole list, then copied into a new list, so the routine ends up
                            // with fresh lists in the order given by ItinerarySteps' compareTo.
                            for (Routine r : task.getResult()) {
                                ArrayList<ArrayList<ItinerarySteps>> routines = new ArrayList<>();
                                for (ArrayList<ItinerarySteps> itinerarySteps : r.getRoutineItineraries()) {
                                    ArrayList<ItinerarySteps> newItinerarySteps = new ArrayList<>();
                                    List<ItinerarySteps> steps = itinerarySteps.subList(0, itinerarySteps.size());
                                    Collections.sort(steps);
                                    newItinerarySteps.addAll(steps);
                                    routines.add(newItinerarySteps);
                                }

                                r.setRoutineItineraries(routines);
                            }

                            // The returned task resolves as soon as routines are stored; attaching
                            // search results continues afterwards and is reported only through
                            // routinesLoadedSource.
                            getInstance().routines = task.getResult();
                            tcs.trySetResult(true);

                            if (getInstance().routines.size() != 0) {
                                setResultToItineraries(context);
                            } else {
                                // With no routines there is nothing to attach results to, so the
                                // load counts as finished.
                                AppUtils.routinesLoadedSource.trySetResult(true);
                            }

                        } else {
                            tcs.trySetResult(false);
                            AppUtils.routinesLoadedSource.trySetResult(false);
                        }
                    });
        } else {
            tcs.trySetResult(true);
            // Settled only when no fetch is running; if one is, its callback settles the source
            // instead.
            if (!isGetRoutinesByUserInProgress) AppUtils.routinesLoadedSource.trySetResult(true);
        }

        return tcs.getTask();
    }

    /**
     * Runs a trip search for each routine at today's date and its stored time, attaches the
     * filtered results to the itinerary steps, then plans trips and saves and schedules the
     * routines. Resolves true only if every routine search and the planning succeed.
     */
    private static Task<Boolean> searchAndSaveRoutinesSharedPref(Context context) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        if (CityData.getInstance().getConfig() != null) {

            ArrayList<TransportType> transportTypesList = CityData.getInstance().getConfig().getTransportTypes();
            ArrayList<TransportType> transportTypeArrayList = new ArrayList<>();

            // Transport types flagged for third-party search are left out of the routine searches.
            for (TransportType t : transportTypesList) {
                if (!t.getThirdPartySearch()) {
                    transportTypeArrayList.add(t);
                }
            }

            ArrayList<Task<?>> tasks = new ArrayList<>();
            ArrayList<String> allShapes = new ArrayList<>();

            for (Routine r : getInstance().getRoutines()) {
                // The time is parsed as "HH:mm"; e.g. "07:45" sets today at 07:45:00.000. A value
                // without a colon would throw here.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(r.getTime().split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(r.getTime().split(":")[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // One completion source per routine lets whenAllComplete below wait for every
                // search regardless of the order they finish in.
                TaskCompletionSource<Routine> tcsRoutine = new TaskCompletionSource<>();
                tasks.add(tcsRoutine.getTask());

                // Apart from the endpoints, city, time and arriveBy flag, the search arguments are
                // the same for every routine.
                TripPlanner.Companion.searchRoutes(context, 1000, new LatLng(r.getLatFromPoint(), r.getLngFromPoint()),
                        new LatLng(r.getLatToPoint(), r.getLngToPoint()),
                        transportTypeArrayList, true, 0, "-1f", r.getCityId(),
                        -1, null, null,
                        calendar.getTimeInMillis(),
                        r.getArriveBy(), SearchPreviewActivity.OpenFromType.ACTIVITY_BUTTON.toString()).addOnCompleteListener(
                        new OnCompleteListener<Bundle>() {
                            @Override
                            public void onComplete(@NonNull Task<Bundle> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    ArrayList<CommonResult> commonResults = task.getResult().getParcelableArrayList("from_to_routes");
                                    ArrayList<CommonResult> commonResultsFiltered;

                                    if (commonResults != null && commonResults.size() != 0) {
                                        ArrayList<CommonResult> commonResultsList = new ArrayList<>(commonResults);

                                        Bundle routinesBundle =
                                                RoutineViewModel.buildResultsBundle(r.getRoutineItineraries(), commonResultsList);

                                        commonResultsFiltered =
                                                routinesBundle.getParcelableArrayList("search_results_filtered");

                                        // Result i is assigned to every step of itinerary i, so
                                        // the filtered list has to follow itinerary order and be
                                        // at least as long. Shape ids of all non-walking secondary
                                        // legs are collected for trip planning.
                                        if (commonResultsFiltered != null) {
                                            for (int i = 0; i < r.getRoutineItineraries().size(); i++) {
                                                for (ItinerarySteps itinerarySteps : r.getRoutineItineraries().get(i)) {
                                                    itinerarySteps.setResult(commonResultsFiltered.get(i));
                                                    for (Leg leg : commonResultsFiltered.get(i).getSecondaryLegs()) {
                                                        if (!leg.getMode().equals("WALK")) {
                                                            allShapes.add(leg.getShapeId());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // An empty result list clears the routine's itineraries
                                        // rather than failing its task.
                                        r.setRoutineItineraries(new ArrayList<>());
                                    }

                                    tcsRoutine.trySetResult(r);
                                } else {
                                    // A search that failed with an exception fails this routine's
                                    // task; one that failed without an exception clears its
                                    // itineraries and still succeeds.
                                    if (task.getException() != null) {
                                        tcsRoutine.trySetException(task.getException());
                                    } else {
                                        r.setRoutineItineraries(new ArrayList<>());
                                        tcsRoutine.trySetResult(r);
                                    }
                                }
                            }
                        });
            }

            Tasks.whenAllComplete(tasks)
                    .addOnCompleteListener(
                            new OnCompleteListener<List<Task<?>>>() {
                                @Override
                                public void onComplete(@NonNull Task<List<Task<?>>> task) {
                                    if (task.isSuccessful() && task.getResult() != null) {

                                        ArrayList<Routine> routineArrayList = new ArrayList<>();
                                        for (Task<?> t : task.getResult()) {
                                            // The first failed routine makes the whole run resolve
                                            // false, and the stored routines are left untouched.
                                            if (!t.isSuccessful()) {
                                                tcs.trySetResult(false);
                                                return;
                                            }
                                            Routine r = (Routine) t.getResult();
                                            // setArray runs on each routine calendar before the
                                            // routines are stored on the singleton.
                                            r.getRoutineCalendar().setArray();
                                            routineArrayList.add(r);
                                        }

                                        getInstance().setRoutines(routineArrayList);

                                        // Planning receives the shapes collected from every
                                        // routine; on success the routines are saved and then
                                        // their alarms scheduled.
                                        RoutinesSetupViewModel.planTrips(context,
                                                        getInstance().getRoutines(),
                                                        allShapes)
                                                .addOnCompleteListener(
                                                        planTask -> {
                                                            if (planTask.isSuccessful()) {
                                                                RoutinesSetupViewModel.saveRoutines(getInstance().getRoutines(), context);
                                                                RoutinesSetupViewModel.scheduleRoutineAlarms(getInstance().getRoutines(), context, false);

                                                                tcs.trySetResult(true);

                                                            } else {
                                                                tcs.trySetResult(false);
                                                            }
                                                        });


                                    }
                                }
                            }
                    );
        }

        return tcs.getTask();
    }

    /**
     * Attaches search results to each routine's itineraries and settles
     * AppUtils.routinesLoadedSource. The JSON cached under search-results-selected-in-routines is
     * tried first; when the key is absent the full search runs and the key is read again
     * afterwards. If cached JSON is present but does not match every itinerary, or parsing throws,
     * it falls through to build placeholder results from route lookups.
     */
    public static void setResultToItineraries(Context context) {

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.com_fenrevo_gtfs_shared_preferences), Context.MODE_PRIVATE);

        try {
            String savedResults = sharedPreferences.getString("search-results-selected-in-routines", null);

            if (savedResults == null) {
                searchAndSaveRoutinesSharedPref(context)
                        .addOnCompleteListener(

                                task -> {
                                    try {
                                        String storedResults =
                                                sharedPreferences.getString("search-results-selected-in-routines", null);
                                        if (associateSearchResultsWithItineraries(storedResults)) {
                                            AppUtils.routinesLoadedSource.trySetResult(true);
                                        } else {
                                            AppUtils.routinesLoadedSource.trySetResult(false);
                                        }
                                    } catch (Exception e) {
                                        AppUtils.routinesLoadedSource.trySetException(e);
                                        e.printStackTrace();
                                    }
                                }
                        );
                // Returning here keeps the search path from also running the route-lookup fallback
                // below.
                return;
            } else {
                // A partial match is not accepted: on false the unmatched itineraries have already
                // been removed, and the fallback below runs on those that remain.
                if (associateSearchResultsWithItineraries(savedResults)) {
                    AppUtils.routinesLoadedSource.trySetResult(true);
                    return;
                }
            }
        } catch (Exception e) {
            // The source is failed here, yet execution continues into the fallback; its later
            // trySetResult calls have no effect because a completion source can only be settled
            // once.
            AppUtils.routinesLoadedSource.trySetException(e);
            e.printStackTrace();
        }

        ArrayList<Task<?>> routeTasks = new ArrayList<>();

        for (Routine r : getInstance().getRoutines()) {

            for (ArrayList<ItinerarySteps> itinerarySteps : r.getRoutineItineraries()) {

                ArrayList<Task<Route>> routeTasksItinerary = new ArrayList<>();
                for (ItinerarySteps step : itinerarySteps) {

                    // One route lookup per step, grouped per itinerary so each group's routes can
                    // be combined into a single result.
                    routeTasksItinerary.add(RoutesKt.getRoute(r.getCityId(), step.getRouteId()));
                }

                routeTasks.add(Tasks.whenAllComplete(routeTasksItinerary).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful() && task.getResult() != null) {

                            ArrayList<Task<Route>> routesResult = (ArrayList<Task<Route>>) task.getResult();

                            for (Task<Route> rTask : routesResult) {

                                if (rTask.getResult() != null) {
                                    Route route = rTask.getResult();
                                    Leg leg = new Leg();
                                    leg.setRoute(route.getRouteName());
                                    leg.setHeadsign(route.getRouteDesc());
                                    leg.setRouteColor(route.getRouteColor());

                                    // The first route of the itinerary creates a new result with
                                    // one leg on the first step; later routes append their legs to
                                    // that same result and rebuild its secondary legs. The
                                    // position comes from indexOf on the result list.
                                    if (routesResult.indexOf(rTask) == 0) {
                                        ArrayList<Leg> legs = new ArrayList<>();
                                        legs.add(leg);

                                        // Placeholder result: the numeric fields are -1 and the
                                        // fare is empty; the integer after the second legs list is
                                        // 1 when the itinerary has more than one step, otherwise
                                        // 0.
                                        CommonResult commonResult = new CommonResult((long) -1, (long) -1, (long) -1, -1d, (long) -1, (long) -1, (long) -1, new SearchResult.Fare(), legs, 1, legs, itinerarySteps.size() > 1 ? 1 : 0, false);
                                        commonResult.setSecondaryLegs(Utils.buildSecondaryLegs(commonResult));
                                        itinerarySteps.get(0).setResult(commonResult);
                                    } else {
                                        // If the first route lookup returned nothing, later legs
                                        // are skipped because there is no result to extend.
                                        if (itinerarySteps.get(0).getResult() != null) {
                                            itinerarySteps.get(0).getResult().getSecondaryLegs().add(leg);
                                            itinerarySteps.get(0).getResult().getLegs().add(leg);
                                            itinerarySteps.get(0).getResult().setSecondaryLegs(
                                                    Utils.buildSecondaryLegs(itinerarySteps.get(0).getResult())
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }));

            }

        }

        // Settles the source once every itinerary group has completed, whether or not individual
        // route lookups succeeded.
        Tasks.whenAllComplete(routeTasks)
                .addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<Task<?>>> task) {

                        if (task.isSuccessful()) {
                            AppUtils.routinesLoadedSource.trySetResult(true);
                        } else {
                            AppUtils.routinesLoadedSource.trySetResult(false);
                        }

                    }
                });
    }

    /**
     * Parses cached JSON that must contain departure_search_results and return_search_results
     * arrays. Each result becomes a step key from its secondary legs at positions 1 and 3, the
     * second only when more than three legs exist, and the key is looked up among the itineraries
     * of routine 0 for departures and routine 1 for returns. Matching itineraries get the result
     * on every step; any unmatched result makes the method return false. At least two routines
     * must be loaded.
     */
    private static boolean associateSearchResultsWithItineraries(String value) throws JSONException {
        boolean allItinerariesStepsHaveResults = true;
        Type type = new TypeToken<ArrayList<CommonResult>>() {
        }.getType();
        JSONObject jsonObject = new JSONObject(value);

        ArrayList<CommonResult> nearbyDepartureRoutes = new Gson().fromJson(
                jsonObject.getJSONArray("departure_search_results").toString(), type);
        for (int i = 0; i < nearbyDepartureRoutes.size(); i++) {
            ArrayList<ItinerarySteps> itinerarySteps = new ArrayList<>();

            // A result with fewer than two secondary legs throws here, which callers catch.
            itinerarySteps.add(new ItinerarySteps(nearbyDepartureRoutes.get(i).getSecondaryLegs().get(1).getRouteId(),
                    nearbyDepartureRoutes.get(i).getSecondaryLegs().get(1).getShapeId(), null, null, 0, null));

            if (nearbyDepartureRoutes.get(i).getSecondaryLegs().size() > 3) {
                itinerarySteps.add(new ItinerarySteps(nearbyDepartureRoutes.get(i).getSecondaryLegs().get(3).getRouteId(),
                        nearbyDepartureRoutes.get(i).getSecondaryLegs().get(3).getShapeId(), null, null, 1, null));
            }

            // indexOf relies on list equality, so matching depends on how ItinerarySteps compares
            // two steps; the null fields and the order values 0 and 1 are part of the key.
            int routineItineraryIndex =
                    getInstance().getRoutines().get(0).getRoutineItineraries().indexOf(itinerarySteps);

            if (routineItineraryIndex != -1) {
                for (ItinerarySteps steps : getInstance().getRoutines().get(0).getRoutineItineraries().get(routineItineraryIndex)) {
                    steps.setResult(nearbyDepartureRoutes.get(i));
                }
            } else {
                allItinerariesStepsHaveResults = false;
                continue;
            }
        }

        // Same matching as above, applied to return results against the second routine.
        ArrayList<CommonResult> nearbyReturnRoutes = new Gson().fromJson(
                jsonObject.getJSONArray("return_search_results").toString(), type);

        for (int i = 0; i < nearbyReturnRoutes.size(); i++) {
            ArrayList<ItinerarySteps> itinerarySteps = new ArrayList<>();

            itinerarySteps.add(new ItinerarySteps(nearbyReturnRoutes.get(i).getSecondaryLegs().get(1).getRouteId(),
                    nearbyReturnRoutes.get(i).getSecondaryLegs().get(1).getShapeId(), null, null, 0, null));

            if (nearbyReturnRoutes.get(i).getSecondaryLegs().size() > 3) {
                itinerarySteps.add(new ItinerarySteps(nearbyReturnRoutes.get(i).getSecondaryLegs().get(3).getRouteId(),
                        nearbyReturnRoutes.get(i).getSecondaryLegs().get(3).getShapeId(), null, null, 1, null));
            }

            int routineItineraryIndex =
                    getInstance().getRoutines().get(1).getRoutineItineraries().indexOf(itinerarySteps);

            if (routineItineraryIndex != -1) {
                for (ItinerarySteps steps : getInstance().getRoutines().get(1).getRoutineItineraries().get(routineItineraryIndex)) {
                    steps.setResult(nearbyReturnRoutes.get(i));
                }
            } else {
                allItinerariesStepsHaveResults = false;
                continue;
            }
        }

        // Every itinerary whose first step still has no result is then dropped from every routine,
        // so even a false return leaves only matched itineraries behind.
        for (Routine r : getInstance().getRoutines()) {
            Iterator<ArrayList<ItinerarySteps>> iterator = r.getRoutineItineraries().iterator();
            while (iterator.hasNext()) {
                ArrayList<ItinerarySteps> itinerary = iterator.next();
                if (itinerary.get(0).getResult() == null) {
                    iterator.remove();
                }
            }
        }

        return allItinerariesStepsHaveResults;
    }

    /**
     * Resets profile fields to their defaults, clears the cached routine search results and
     * cancels routine alarms, then calls initialize with the throttle on, so within 10 s of the
     * previous initialize the reload is skipped. favRoutes, favPlaces, blockedUsers, fcmToken and
     * advertisingId keep their values.
     */
    public void clean(Context context) {
        id = (long) -1;
        displayName = null;
        userId = null;
        gender = "undefined";
        nickname = null;
        email = null;
        currentActivity = null;
        birthdayTimestamp = -1;
        lastSearchTimestamp = -1;
        level = null;
        score = 0;
        firebaseIdToken = null;
        appLastReview = false;
        initProfileSetup = false;
        disableStopPictureUploads = 0;
        specialUserDetails = null;
        newsletterSubscribed = false;
        location = null;
        routines = new ArrayList<>();

        // Writing null removes the key, so setResultToItineraries runs the full search the next
        // time.
        context.getSharedPreferences(context.getString(R.string.com_fenrevo_gtfs_shared_preferences), Context.MODE_PRIVATE)
                .edit()
                .putString("search-results-selected-in-routines", null)
                .apply();

        RoutinesSetupViewModel.cancelAlarms(context, false);

        // calculateRoute is true, and since routines was just emptied, a reload that gets past the
        // throttle fetches routines again.
        initialize(context, true, false);
    }

    /**
     * Runs the delete on a new thread because Room rejects queries on the main thread by default;
     * resolves false instead of failing when the delete throws.
     */
    public Task<Boolean> deleteAllUserSQLite(Context context) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase appDatabase = Utils.getDatabase(context);
                    appDatabase.userDao().deleteAll();
                    tcs.trySetResult(true);
                } catch (Exception e) {
                    tcs.trySetResult(false);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        return tcs.getTask();
    }

    /**
     * Resolves with an ID token, signing in anonymously first when nobody is signed in.
     * getIdToken(false) reuses the cached token unless it has expired. The token is cached on the
     * singleton, not on this instance.
     */
    public Task<String> ensureValidToken(Context context) {
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            getInstance().setFirebaseIdToken(task.getResult().getToken());
                            tcs.trySetResult(task.getResult().getToken());
                        } else {
                            tcs.trySetException(task.getException());
                        }
                    });
        } else {
            Utils.signInAnonymously(context)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                                    .addOnCompleteListener(tokenTask -> {
                                        if (tokenTask.isSuccessful()) {
                                            getInstance().setFirebaseIdToken(tokenTask.getResult().getToken());
                                            tcs.trySetResult(tokenTask.getResult().getToken());
                                        } else {
                                            tcs.trySetException(tokenTask.getException());
                                        }
                                    });
                        } else {
                            tcs.trySetException(task.getException());
                        }
                    });
        }

        return tcs.getTask();
    }

    /**
     * Looks the row up by getUserId(), which reads the Firebase uid rather than the passed
     * object's field, then inserts or updates. Always resolves: true on success, false if any
     * database call threw.
     */
    public Task<Boolean> insertUserSQLite(Context context, UalabeeUser ualabeeUser) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase appDatabase = Utils.getDatabase(context);

                    UalabeeUser storedUser = appDatabase.userDao().getUser(ualabeeUser.getUserId());

                    if (storedUser == null) {
                        appDatabase.userDao().insert(ualabeeUser);
                    } else {
                        // Copying the stored id makes Room's update hit the existing row, since
                        // update matches on the primary key.
                        ualabeeUser.setId(storedUser.id);
                        appDatabase.userDao().update(ualabeeUser);
                    }

                    tcs.trySetResult(true);
                } catch (Exception e) {
                    tcs.trySetResult(false);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        return tcs.getTask();
    }

    /**
     * String.matches must cover the whole name, so ".*has_.*" accepts any name containing has_,
     * e.g. user_has_routine or has_seen; other names must appear exactly in
     * Utils.transferableProperties.
     */
    private boolean isUserPropertyTransferable(String name) {

        if (name.matches(".*has_.*")) {
            return true;
        }

        for (String s : Utils.transferableProperties) {
            if (s.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queries the user's lines subcollection for the current city and adds each document to
     * favRoutes keyed by line_id, replacing entries with the same key and keeping the rest. Each
     * line is also flagged as favourite in SQLite, and the task resolves true once those updates
     * finish. It also resolves true when the query fails or when no user or city config exists.
     */
    public Task<Boolean> loadFavRoutes(Context context) {
        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        if (FirebaseAuth.getInstance().getCurrentUser() != null && CityData.getInstance().getConfig() != null) {
            Utils.getFirestore().collection("users/" + Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getUid() + "/lines")
                    .whereEqualTo("city_id", String.valueOf(CityData.getInstance().getConfig().getCityId()))
                    .get()
                    .addOnCompleteListener(
                            new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    ArrayList<Task<?>> tasks = new ArrayList<>();
                                    if (task.isSuccessful()) {
                                        for (QueryDocumentSnapshot document : Objects.requireNonNull(task.getResult())) {
                                            Bundle routeBundle = new Bundle();
                                            routeBundle.putString("documentId", document.getId());
                                            routeBundle.putString("cityId", document.getString("city_id"));
                                            // Stores the document id and city id so the line can
                                            // later be found again and filtered by city.
                                            favRoutes.put((String) Objects.requireNonNull(document.get("line_id")), routeBundle);
                                            tasks.add(
                                                    Route.updateFavRouteSQLite(
                                                            context,
                                                            document.getString("city_id"),
                                                            (String) document.get("line_id"),
                                                            true
                                                    )
                                            );
                                        }
                                    } else {
                                        FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "RoutesActivity.onComplete:" +
                                                "Route: "+ Utils.getLogInfo());
                                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                                        Log.d(TAG, "Error getting documents: ", task.getException());
                                    }

                                    // After a failed query the list is empty, and whenAllComplete
                                    // on an empty list completes at once.
                                    Tasks.whenAllComplete(tasks)
                                            .addOnCompleteListener(
                                                    updatesTask -> {
                                                        tcs.trySetResult(true);
                                                    }
                                            );

                                }
                            }
                    );
        } else {
            tcs.trySetResult(true);
        }

        return tcs.getTask();
    }

    /**
     * Resolves with null rather than failing when the query throws, and initialize stores that
     * null as is.
     */
    private Task<List<BlockedUser>> loadBlockedUsersSQLite(Context context) {
        TaskCompletionSource<List<BlockedUser>> tcs = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase appDatabase = Utils.getDatabase(context);

                    tcs.trySetResult(appDatabase.blockedUserDao().getAll());

                } catch (Exception e) {
                    tcs.trySetResult(null);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        return tcs.getTask();
    }

    /**
     * Resolves with null both when no row exists for userId and when the query throws, so callers
     * handle the two cases alike.
     */
    public Task<UalabeeUser> loadUserSQLite(Context context, String userId) {
        TaskCompletionSource<UalabeeUser> tcs = new TaskCompletionSource<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase appDatabase = Utils.getDatabase(context);

                    tcs.trySetResult(appDatabase.userDao().getUser(userId));

                } catch (Exception e) {
                    tcs.trySetResult(null);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        return tcs.getTask();
    }

    /**
     * Reports the id as a user property before storing it on this instance.
     */
    public void setAdvertisingId(Context context, String advertisingId) {
        getInstance().setUserProperty(context, "advertising_id", advertisingId);
        this.advertisingId = advertisingId;
    }

    public void setAppLastReview(boolean appLastReview) {
        this.appLastReview = appLastReview;
    }

    /**
     * Age in whole years is the elapsed milliseconds divided by 31,536,000,000, the length of a
     * 365-day year; e.g. a birthday 9,500 days ago gives 9,500 / 365 = 26. If the identify call
     * throws, the method returns before Flurry receives an age.
     */
    public void setBirthdayTimestamp(long birthdayTimestamp) {
        this.birthdayTimestamp = birthdayTimestamp;
        try {
            userPropsBundle.putLong("user_birthday_timestamp", birthdayTimestamp);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            FlurryAgent.setAge((int) ((System.currentTimeMillis() - birthdayTimestamp) / 31536000000L));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setCurrentActivity(String currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setDisableStopPictureUploads(long disableStopPictureUploads) {
        this.disableStopPictureUploads = disableStopPictureUploads;
    }

    /**
     * The field is assigned before reporting, so a failure while reporting is printed and
     * swallowed without losing the new name. The session recorder gets the name only when the
     * remote flag session_recording_enabled is true.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        try {
            userPropsBundle.putString("display_name", displayName);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
            if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")
            ) {
                Smartlook.getInstance().getUser().setName(displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The session recorder is told only about non-null emails and only when the remote flag
     * session_recording_enabled is true; the field is set in every case, including null.
     */
    public void setEmail(String email) {

        if (email != null && FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
            try {
                Smartlook.getInstance().getUser().setEmail(email);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        this.email = email;

    }

    /**
     * Copies experiment values from Firebase Remote Config into user properties whose names all
     * start with ex_, so setExternalUserProperty sends them only through AnalyticsClient without
     * keeping them in the bundle. Boolean flags are sent as "true" or "false".
     */
    public void setExperimentGroup(Context context) {
        String showOnboardingShowcaseGroup = FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase");
        getInstance().setUserProperty(context, "ex_onboarding_showcase_group", showOnboardingShowcaseGroup);

        String exHintsGroup = FirebaseRemoteConfig.getInstance().getString("ex_hints_group");
        getInstance().setUserProperty(context, "ex_hints_group", exHintsGroup);

        String exFavouriteIcon = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("favourite_icon"));
        getInstance().setUserProperty(context, "ex_favourite_icon_group", exFavouriteIcon);

        String exShowArrivalsNewInterface = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface"));
        getInstance().setUserProperty(context, "ex_show_arrivals_new_interface_group", exShowArrivalsNewInterface);

        String exExMenuChanges = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes"));
        getInstance().setUserProperty(context, "ex_menu_changes", exExMenuChanges);

        String exFavoriteMenuRedesign = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign"));
        getInstance().setUserProperty(context, "ex_favorite_menu_redesign", exFavoriteMenuRedesign);

        String exLinesRedesign = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_lines_redesign"));
        getInstance().setUserProperty(context, "ex_lines_redesign", exLinesRedesign);

        String exNewReportFab = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_new_report_fab"));
        getInstance().setUserProperty(context, "ex_new_report_fab", exNewReportFab);

        String exCityNotAvailable = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available"));
        getInstance().setUserProperty(context, "ex_city_not_available", exCityNotAvailable);

        String exLinesImprovements = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_lines_improvements"));
        getInstance().setUserProperty(context, "ex_lines_improvements", exLinesImprovements);

        String exLineNotFound = String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_line_not_found"));
        getInstance().setUserProperty(context, "ex_line_not_found", exLineNotFound);
    }

    /**
     * Names starting with ex_ go only to AnalyticsClient.identify and are removed from the bundle
     * afterwards, so later identify calls do not resend them. Every other name goes to Firebase
     * Analytics (except fcm_token), stays in the shared bundle, and is also set in Flurry and
     * Smartlook. synchronized locks this instance, so bundle updates are serialised only among
     * callers using the same object.
     */
    public synchronized void setExternalUserProperty(Context context, String name, String value) {
        if (name.matches("^ex_.*")) {
            userPropsBundle.putString(name, value);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
            userPropsBundle.remove(name);
        } else {

            if (!name.equals("fcm_token")) {
                FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
            }
            userPropsBundle.putString(name, value);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
            FlurryAgent.UserProperties.set(name, value);
            Smartlook.getInstance().getUser().getProperties().putString(name,value);
        }
    }

    public void setFavPlaces(ArrayList<FavPlace> favPlaces) {
        this.favPlaces = favPlaces;
    }

    /**
     * Before replacing the map it unmarks every currently held route in SQLite; the routes in the
     * new map are not marked here. The update tasks are started but not awaited.
     */
    public void setFavRoutes(Map<String, Bundle> favRoutes, Context context) {

        for (String routeId : getFavRoutes().keySet()) {
            Route.updateFavRouteSQLite(
                    context,
                    Objects.requireNonNull(this.favRoutes.get(routeId)).getString("cityId"),
                    routeId,
                    false);
        }
        this.favRoutes = favRoutes;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setFirebaseIdToken(String firebaseIdToken) {
        this.firebaseIdToken = firebaseIdToken;
    }

    /**
     * Only "male" and "female" are forwarded, as "$gender" "m" or "f" and as Flurry code 1 or 0;
     * any other value, such as the default "undefined", only updates the field and leaves earlier
     * analytics values in place.
     */
    public void setGender(String gender) {
        this.gender = gender;
        try {
            if (gender.equals("male") || gender.equals("female")) {
                userPropsBundle.putString("$gender", gender.equals("male") ? "m" : "f");
                AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));

                switch (gender) {
                    case "female":
                        FlurryAgent.setGender((byte) 0);
                        break;
                    case "male":
                        FlurryAgent.setGender((byte) 1);
                        break;
                    default:
                        FlurryAgent.setGender((byte) -1);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInitProfileSetup(boolean initProfileSetup) {
        this.initProfileSetup = initProfileSetup;
    }

    public void setLastSearchTimestamp(long lastSearchTimestamp) {
        this.lastSearchTimestamp = lastSearchTimestamp;
    }

    /**
     * Uses the bundle key level, while initialize reports user_level, so both keys can end up in
     * the bundle.
     */
    public void setLevel(String level) {
        this.level = level;

        try {
            userPropsBundle.putString("level", level);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNewsletterSubscribed(boolean newsletterSubscribed) {
        this.newsletterSubscribed = newsletterSubscribed;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        try {
            userPropsBundle.putString("nickname", nickname);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setRoutines(ArrayList<Routine> routines) {
        this.routines = routines;
    }

    /**
     * The field is assigned before reporting, so a failing identify call does not lose the new
     * score.
     */
    public void setScore(long score) {
        this.score = score;
        try {
            userPropsBundle.putLong("user_score", score);
            AnalyticsClient.getInstance().identify(Utils.bundleToIdentify(userPropsBundle));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void setSpecialUserDetails(SpecialUserDetails specialUserDetails) {
        this.specialUserDetails = specialUserDetails;
    }

    /**
     * Non-anonymous users are identified by userId in AnalyticsClient and Heap; anonymous ones
     * have the AnalyticsClient id cleared. The Firebase Analytics id always comes from the current
     * Firebase user, not the argument. With no signed-in user requireNonNull throws, none of the
     * later calls run, and the error is logged and reported; the field is still set.
     */
    public void setUserId(String userId) {
        this.userId = userId;

        try {
            if (!Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).isAnonymous()) {
                AnalyticsClient.getInstance().setUserId(userId);
                Heap.identify(userId);
            } else {
                AnalyticsClient.getInstance().setUserId(null);
            }

            // Also records the AnalyticsClient device id as a Firebase Analytics user property.
            FirebaseAnalytics.getInstance(UalabeeApplication.getContext()).setUserProperty("amplitude_device_id", AnalyticsClient.getInstance().getDeviceId());
            FlurryAgent.setUserId(userId);
            FirebaseCrashlytics.getInstance().setUserId(userId);
            FirebaseAnalytics.getInstance(UalabeeApplication.getContext()).setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
            if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
                Smartlook.getInstance().getUser().setIdentifier(userId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the property to every analytics backend and, when the name is transferable, merges it
     * into a JSON object kept in shared preferences under pref-key-user-properties, which
     * transferUserProperties later replays. A null context falls back to the application context.
     * On any exception the whole call is retried on a new thread after a random delay, and a retry
     * that fails again schedules another.
     */
    public synchronized void setUserProperty(Context context, String name, String value) {

        if (context == null) {
            context = UalabeeApplication.getContext();
        }

        try {
            setExternalUserProperty(context, name, value);
            String prefKeyUserProperties = "pref-key-user-properties";
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(context.getString(R.string.com_fenrevo_shared_preferences_key), Context.MODE_PRIVATE);
            String userPropertiesJSONString = sharedPreferences.getString(prefKeyUserProperties, null);

            if (userPropertiesJSONString != null) {
                if (isUserPropertyTransferable(name)) {

                    JSONObject jsonObject = new JSONObject(userPropertiesJSONString);

                    // Existing keys are overwritten, so the stored object keeps only the latest
                    // value per name; e.g. storing has_x "1" then "2" leaves {"has_x":"2"}.
                    if (jsonObject.has(name)) {
                        jsonObject.remove(name);
                        jsonObject.put(name, value);
                    } else {
                        jsonObject.put(name, value);
                    }

                    sharedPreferences.edit()
                            .putString(prefKeyUserProperties, jsonObject.toString())
                            .apply();
                }
            } else {

                // The first transferable property creates the JSON object; non-transferable
                // properties are never stored.
                if (isUserPropertyTransferable(name)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(name, value);
                    sharedPreferences.edit()
                            .putString(prefKeyUserProperties, jsonObject.toString())
                            .apply();
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // Copied to an effectively final local so the retry thread can capture it, since
            // context may have been reassigned above.
            Context finalContext = context;

            // Retry after a random delay between 300 and 3000 ms.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Random random = new Random();

                    try {
                        Thread.sleep(300 + random.nextInt(3001 - 300));
                        // The retry goes through this synchronized method again, so it waits for
                        // any call already in progress on the same instance.
                        setUserProperty(finalContext, name, value);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep ends the retry thread with an unchecked exception
                        // instead of retrying.
                        throw new RuntimeException(ex);
                    }
                }
            }).start();

        }
    }

    /**
     * Replays every stored property through setExternalUserProperty, which does not store
     * anything, so the saved JSON stays unchanged. When the transport survey has been completed it
     * also submits the saved answers with the stored current_city_id and previous user id. A
     * missing current_city_id or malformed JSON is rethrown as an unchecked exception.
     */
    public synchronized void transferUserProperties(Context context) {

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.com_fenrevo_shared_preferences_key), Context.MODE_PRIVATE);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String userPropertiesJSONString = sharedPreferences.getString("pref-key-user-properties", null);

        boolean transportTypesSet = defaultSharedPreferences.getBoolean("was-transport-type-survey-completed", false);

        if (userPropertiesJSONString != null) {
            try {
                JSONObject jsonObject = new JSONObject(userPropertiesJSONString);
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Values are cast to String; setUserProperty only ever stores string values
                    // under these keys.
                    setExternalUserProperty(context, key, (String) jsonObject.get(key));
                }

                if (transportTypesSet) {
                    JSONArray jsonArray = new JSONArray(
                            defaultSharedPreferences.getString("transport-type-survey-answers", null)
                    );
                    JSONObject requestBodyJSONObject = new JSONObject();
                    requestBodyJSONObject.put("city_id", jsonObject.get("current_city_id"));
                    requestBodyJSONObject.put("transport_types", jsonArray);
                    requestBodyJSONObject.put("previous_user_id", defaultSharedPreferences.getString("pref-key-previous-user-id", null));
                    TransportSurveyApi.submitTransportSurvey(requestBodyJSONObject);
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Stores a fresh token on this instance and sets ApiClient.tokenExpirationTime to 15 minutes
     * before the token expires. The expiration timestamp is in seconds, hence the factor 1000;
     * e.g. 3,600 s gives 3,600,000 ms minus 900,000, so 2,700,000. Fails with an exception when
     * nobody is signed in.
     */
    public Task<Boolean> updateIdToken() {

        TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Captured so the listener updates the instance updateIdToken was called on.
            UalabeeUser user = this;

            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                user.setFirebaseIdToken(task.getResult().getToken());
                                ApiClient.tokenExpirationTime = (task.getResult().getExpirationTimestamp() * 1000l) -
                                        TimeUnit.MINUTES.toMillis(15);
                                tcs.trySetResult(true);
                            } else {
                                tcs.trySetException(task.getException());
                            }
                        }
                    });
        } else {
            tcs.trySetException(new Exception("Current user is null"));
        }

        return tcs.getTask();
    }
}
