/*
 * Runs the FirebaseUI sign-in flow as soon as the activity is created and turns its outcome into
 * an activity result plus follow-up work on the signed-in user. onCreate builds the provider list
 * from a string resource, the guest-login extra and a remote-config value, then launches the
 * sign-in intent through signInLauncher. The launcher's callback, onSignInResult, branches on
 * success, cancellation, error codes and an anonymous-upgrade merge conflict. On success,
 * handleSignedIn logs a login event and refreshes the ID token, whose listeners send email
 * verification, may post provider tokens and check a server status before finishing. One Intent,
 * carrying extra-request-code 3, is passed through these callbacks and returned as the result.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.databinding.FrameContainerBinding
import app.geo.EmailVerificationApi
import app.styles.ApiClient
import app.styles.BuildConfig
import util.AppUtils
import app.util.AppUtils2
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import base.BaseActivity
import java.net.HttpURLConnection

class LoginActivity : BaseActivity() {

    /**
     * Inflated in onCreate; its content view stays as laid out until onIdTokenUpdated makes it
     * visible for users with a display name or profile.
     */
    private lateinit var binding: FrameContainerBinding
    /**
     * Assigned in onCreate before the sign-in launch, so every later callback that edits
     * preferences can rely on it being initialised.
     */
    private lateinit var sharedPreferences:SharedPreferences
    /**
     * Read from the launching intent; the anonymous provider is offered only when this is true and
     * the remote-config value is "c".
     */
    private var showGuestLoginButton = false

    private val logTag = "LoginActivity"

    companion object {}

    /**
     * Registered in a property initialiser so the contract is in place before the activity starts,
     * which registerForActivityResult requires.
     */
    private val signInLauncher = registerForActivityResult(FirebaseAuthUIActivityResultContract()) { onSignInResult(it) }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FrameContainerBinding.inflate(layoutInflater)

        setContentView(binding.root)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Saves whichever user id the singleton holds at creation time, before any sign-in in this
        // activity can change it.
        sharedPreferences.edit().putString("pref-key-previous-user-id", UalabeeUser.getInstance().userId).apply()
        showGuestLoginButton = intent.getBooleanExtra("extra-show-guest-login-button", false)
        AppUtils2.initialize()

        // Each provider check below is a substring test on one resource string, so a value such as
        // "google,email" enables both Google and email, added in the fixed order Facebook, Google,
        // email, phone.
        val providers:MutableList<AuthUI.IdpConfig> = ArrayList()

        // Check if facebook is in the list of auth providers
        if (resources.getString(R.string.ualabee_auth_providers).contains("facebook")) {
            providers.add(
                AuthUI.IdpConfig.FacebookBuilder()
                    .setPermissions(listOf("email", "public_profile"))
                    .build()
            )
        }
        // Check if google is in the list of auth providers
        if (resources.getString(R.string.ualabee_auth_providers).contains("google")) {
            providers.add(
                AuthUI.IdpConfig.GoogleBuilder()
                    .setScopes(listOf("email", "profile", "https://www.googleapis.com/auth/plus.me"))
                    .build()
            )
        }
        // Check if email is in the list of auth providers
        if (resources.getString(R.string.ualabee_auth_providers).contains("email")) {
            providers.add(
                AuthUI.IdpConfig.EmailBuilder()
                    .build()
            )
        }
        // Check if phone is in the list of auth providers
        if (resources.getString(R.string.ualabee_auth_providers).contains("phone")) {
            providers.add(
                AuthUI.IdpConfig.PhoneBuilder().build()
            )
        }

        val exClean = FirebaseRemoteConfig.getInstance().getString("exp_onboarding_clean")

        // Three outcomes: "c" with the guest flag adds the anonymous provider; the guest flag with
        // any other value adds nothing and records a non-fatal exception tagged with the
        // experiment value and current anonymity; no guest flag does neither.
        when {
            ("c" == exClean && showGuestLoginButton) -> providers.add(AuthUI.IdpConfig.AnonymousBuilder().build())
            (showGuestLoginButton) -> {
                AppUtils.prepareCrashReport()
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("exp_onboarding_clean", exClean)
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("user_has_logged_in_anonymously", FirebaseAuth.getInstance().currentUser?.isAnonymous ?: false)

                // Fire exception and send to Crashlytics
                FirebaseCrashlytics.getInstance().recordException(Exception("(⊙_⊙) Onboarding clean error -> \"c\" case without anonymous login option"))
            }
        }

        // Recorded whichever branch above was taken, so the experiment group is stored even when
        // no anonymous option is shown.
        UalabeeUser.getInstance().setUserProperty(this, "ex_onboarding_clean_group", exClean)
        // The client token is set before sdkInitialize so the SDK starts with it.
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token))
        FacebookSdk.sdkInitialize(this)

        // With anonymous auto-upgrade enabled, signing in while anonymous tries to link the new
        // credential to that user, which is what produces the ANONYMOUS_UPGRADE_MERGE_CONFLICT
        // case handled in onSignInResult.
        val signInIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setTheme(R.style.LoginTheme)
            .setAvailableProviders(providers)
            .setIsSmartLockEnabled(false)
            .setLogo(R.drawable.ualabee_logo)
            .setTheme(R.style.LoginTheme)
            .setTosAndPrivacyPolicyUrls(getString(R.string.ualabee_tos_and_pp), getString(R.string.ualabee_pp))
            .enableAnonymousUsersAutoUpgrade()
            .build()
        signInLauncher.launch(signInIntent)
    }

    /**
     * Sets a provisional result first and overwrites it per branch. The success and merge-conflict
     * branches return early and leave finishing to their async listeners; every other branch falls
     * through to the reload and finish at the end.
     */
    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult?) {
        val intent = Intent()
        intent.putExtra("extra-request-code", 3)
        // A null result gives code 0, the same value as RESULT_CANCELED.
        setResult(result?.resultCode ?: 0, intent)
        val response = result?.idpResponse
        if (result?.resultCode == RESULT_OK) {
            // The listener is added to the task that handleSignedIn returns, so onSaveComplete
            // runs after onIdTokenUpdated has been queued on the same token refresh.
            handleSignedIn(response).addOnCompleteListener {
                onSaveComplete(intent, it)
            }
            return
        }
        else {
            UalabeeUser.getInstance().setUserProperty(this, "logged", "false")
            // A null response with a non-OK code means the flow ended without an error, such as
            // the user backing out.
            if (response == null) {
                Toast.makeText(this, R.string.ualabee_signin_cancelled, Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED, intent)
            } else {
                when {
                    response.error?.errorCode == ErrorCodes.NO_NETWORK -> {
                        Toast.makeText(this, R.string.ualabee_no_internet, Toast.LENGTH_SHORT).show()
                        setResult(RESULT_CANCELED, intent)
                        AppUtils.prepareCrashReport()
                        FirebaseCrashlytics.getInstance().setCustomKey("error_code", ErrorCodes.NO_NETWORK)
                        FirebaseCrashlytics.getInstance().setCustomKey("error_name", "NO_NETWORK")
                        FirebaseCrashlytics.getInstance().recordException(response.error ?: Exception("No network while user try login"))
                    }
                    response.error?.errorCode == ErrorCodes.UNKNOWN_ERROR -> {
                        Toast.makeText(this, R.string.ualabee_error_unknown, Toast.LENGTH_SHORT)
                            .show()
                        setResult(RESULT_CANCELED, intent)
                        AppUtils.prepareCrashReport()
                        FirebaseCrashlytics.getInstance().setCustomKey("error_code", ErrorCodes.UNKNOWN_ERROR)
                        FirebaseCrashlytics.getInstance().setCustomKey("error_name", "UNKNOWN_ERROR")
                        FirebaseCrashlytics.getInstance().recordException(response.error ?: Exception("Unknown error while user try login"))
                    }
                    response.error?.errorCode == ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT -> {
                        // Captured before signing in with the conflicting credential, because
                        // afterwards the current user changes and the anonymous user's token is no
                        // longer the one returned. If credentialForLinking is null, the method
                        // returns without signing in or finishing.
                        val anonUserToken = UalabeeUser.getInstance().getFirebaseIdToken()

                        response.credentialForLinking?.let { cred ->
                            FirebaseAuth.getInstance()
                                .signInWithCredential(cred)
                                .addOnCompleteListener { onFirebaseSignInComplete(response, intent, anonUserToken, it) }
                        }
                        return
                    }
                    else -> {
                        // The result set at the top, the raw code from the flow, is kept here.
                        AppUtils.prepareCrashReport()
                        FirebaseCrashlytics.getInstance().recordException(response.error ?: Exception("Error not caught while user try login"))
                    }
                }
            }
        }

        // The reload runs in the background while the activity finishes at once; when it
        // completes, onCleanupComplete refreshes the ID token.
        AppUtils2.reloadUser(this).addOnCompleteListener { onCleanupComplete(it) }
        finish()
    }

    /**
     * Reached after switching to the existing account in a merge conflict. On success the user
     * singleton is re-initialised before handleSignedIn, so the login event and token refresh see
     * the new account.
     */
    private fun onFirebaseSignInComplete(response: IdpResponse?, intent: Intent, anonUserToken: String?, task: Task<*>) {
        if (task.isSuccessful) {
            UalabeeUser.getInstance().initialize(this, true, true)
            handleSignedIn(response).addOnCompleteListener { onTokenSaved(anonUserToken, it) }
        } else {
            Toast.makeText(this, R.string.ualabee_error_login, Toast.LENGTH_SHORT).show()
        }
        // RESULT_OK is returned only when the sign-in succeeded; a failed sign-in shows a toast.
        setResult(if (task.isSuccessful) RESULT_OK else RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Ignores whether the token task succeeded and always hands the anonymous user's earlier token
     * to loadUser on a background coroutine.
     */
    private fun onTokenSaved(anonUserToken: String?, task: Task<*>) {
        GlobalScope.launch {
            UserDetailsActivity.loadUser(anonUserToken)
        }
    }

    /**
     * A server check decides the outcome. For example, a response result of 0 maps to 200 and
     * re-initialises the user, while 503 or a network exception (500) shows an error toast and
     * logs the user out.
     */
    private fun onSaveComplete(intent: Intent, task: Task<*>) {
        if (task.isSuccessful && task.result != null) {
            // Starts at 500, so if the coroutine never assigns a value the error branch is taken.
            var statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR
            val statusJob = GlobalScope.launch {
                statusCode = fetchHttpStatus()
            }
            // Runs when the status job ends; only the toast and user setup are posted to the UI
            // thread, while RESULT_OK, the property transfer and finish run in the completion
            // handler itself for both status outcomes.
            statusJob.invokeOnCompletion {
                runOnUiThread {
                    if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        Toast.makeText(this, R.string.ualabee_error_login, Toast.LENGTH_SHORT).show()
                        // Now clean user data
                        UserDetailsActivity.logout(this)
                    } else
                        UalabeeUser.getInstance().initialize(this, true, true)
                }
                setResult(RESULT_OK, intent)
                UalabeeUser.getInstance().transferUserProperties(this)
                finish()
            }
        } else {
            Toast.makeText(this, R.string.ualabee_error_login, Toast.LENGTH_SHORT).show()
            // Now clean user data
            UserDetailsActivity.logout(this)
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    /**
     * The task argument is not read. Email verification is sent every time, and provider tokens
     * are posted and the content shown only when the user has a display name or AppUtils reports a
     * profile.
     */
    private fun onIdTokenUpdated(response:IdpResponse?,task:Task<*>) {
        EmailVerificationApi.sendEmailVerification().addOnCompleteListener {
            onSignInSetupComplete(response, it)
        }
        val currentUser = FirebaseAuth.getInstance().currentUser

        if (currentUser?.displayName != null || AppUtils.hasUserProfile()) {
            fetchAccessToken()
            binding.content.visibility = View.VISIBLE
        }
    }

    private fun onSignInSetupComplete(
        response:IdpResponse?,
        task:Task<*>
    ) {
        // Failures are only logged and reported; the steps below run whether or not verification
        // was sent.
        if (!task.isSuccessful) {
            Log.e("LoginActivity", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log("E/${javaClass.name}" + "LoginActivity.onComplete" + ":" + "Line: ${AppUtils2.currentLineNumber()}")
            task.exception?.let {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }

        // Cleared on every completion, including failed verification.
        sharedPreferences.edit().remove("initial-profile-setup").apply()

        // Show a toast unless the user signed in by phone or is still anonymous
        val user = FirebaseAuth.getInstance().currentUser
        // No current user counts as anonymous, so with no user the completion toast is not shown.
        val isAnonymous = user?.isAnonymous ?: true
        if (response?.providerType != "phone" && !isAnonymous) Toast.makeText(
            this, R.string.ualabee_signin_complete, Toast.LENGTH_LONG
        ).show()
    }

    /**
     * For each linked provider, Facebook and Google entries post their provider token, provider id
     * and the Firebase ID token; all other providers are skipped by continue. Each profile has its
     * own try block, so one failure is reported and the loop moves on.
     */
    private fun fetchAccessToken() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        GlobalScope.launch(Dispatchers.Default) {
            // GoogleAuthUtil.getToken blocks on a network call, which is why the loop runs on the
            // IO dispatcher.
            val token = withContext(Dispatchers.IO) {
                if (currentUser != null) {
                    for (profile in currentUser.providerData) {
                        try {
                            val json = JSONObject()

                            val authAccessToken: String?
                            val authProviderId:String?

                            when (profile.providerId) {
                                "facebook.com" -> {
                                    // May be null when no Facebook session exists; putting a null
                                    // value into a JSONObject removes the key instead of storing
                                    // null.
                                    authAccessToken = AccessToken.getCurrentAccessToken()?.token
                                    authProviderId = profile.providerId
                                }
                                "google.com" -> {
                                    val account = GoogleSignIn.getLastSignedInAccount(this@LoginActivity)?.account
                                    authAccessToken = if (account != null) GoogleAuthUtil.getToken(
                                        applicationContext,
                                        account,
                                        "oauth2:email profile https://www.googleapis.com/auth/plus.me",
                                        Bundle()
                                    ) else null
                                    authProviderId = profile.providerId
                                }
                                else -> continue
                            }

                            val firebaseToken = UalabeeUser.getInstance().getFirebaseIdToken()

                            json.put("tokenProvider", authAccessToken)
                            json.put("providerId", authProviderId)
                            json.put("token", firebaseToken)

                            ApiClient.post("https://user-data.example", json)

                        } catch (e:Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                }

                return@withContext ""
            }

            Log.i(logTag, "Access token retrieved:$token")
        }
    }

    /**
     * Posts an empty JSON body to the users endpoint. optInt returns 0 when "result" is missing or
     * not a number, and that 0 is mapped to 200. Any nonzero value is returned as is, and any
     * exception yields 500.
     */
    private suspend fun fetchHttpStatus() = withContext(Dispatchers.IO) {
        val tag = javaClass.name
        val url = ApiClient.baseUrl() + "users/"
        try {
            val jsonObject = JSONObject()
            val saveUserResponse =
                ApiClient.request(url, jsonObject, "POST", BuildConfig.VERSION_CODE, null)
            val resultCode = saveUserResponse.optInt("result")
            if (resultCode != 0)
                resultCode
            else
                HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e(tag, e.toString())
            HttpURLConnection.HTTP_INTERNAL_ERROR
        }
    }

    /**
     * Returns the token-refresh task with onIdTokenUpdated already attached, so callers' own
     * listeners are added after it on the same task.
     */
    private fun handleSignedIn(response:IdpResponse?):Task<Boolean> {
        logLoginEvent(response?.providerType)

        return UalabeeUser.getInstance().updateIdToken().addOnCompleteListener { onIdTokenUpdated(response, it) }
    }

    private fun logLoginEvent(method:String?) {
        // Clears the user singleton before setting logged and variant_id, so those properties are
        // not removed by the clean.
        UalabeeUser.getInstance().clean(this)
        UalabeeUser.getInstance().setUserProperty(this, "logged", "true")
        UalabeeUser.getInstance().setUserProperty(this, "variant_id", resources.getInteger(R.integer.ualabee_variant_id).toString())

        val bundle = Bundle()
        bundle.putString("login_method", method)
        // Latitude and longitude are added only when a location exists; without one the event has
        // no lat or lng keys.
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        bundle.putString("from", LoginActivity::class.java.name)
        AppUtils2.logEvent(this, "login", bundle)
    }

    /**
     * Refreshes the ID token whatever the reload result was.
     */
    private fun onCleanupComplete(task: Task<*>) {
        UalabeeUser.getInstance().updateIdToken()
    }
}
