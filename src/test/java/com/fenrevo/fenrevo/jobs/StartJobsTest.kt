/*
 * Drives the app's first-launch and city-picking screens under Robolectric, checking the intents,
 * results, saved preferences and Firebase state they leave behind. throughTheStart walks the terms
 * screen, the optional notification permission request and the sign-in screen, then returns
 * whatever the terms screen started next; the first test calls it once for an e-mail user and once
 * for a guest. The second test chains settings, countries and cities, handing each finished
 * screen's result back to its caller with receiveResult. inAppDefaults runs after each test and
 * reloads the remote config defaults that the tests change.
 */
package com.fenrevo.fenrevo.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.CitiesActivity
import com.fenrevo.fenrevo.activities.CountriesActivity
import com.fenrevo.fenrevo.activities.LoginActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SettingsActivity
import com.fenrevo.fenrevo.activities.TosActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start jobs, run the way a user runs them, against the backend and Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * The launcher as a new user runs it: terms accepted, the city found by the IP's location (ip-api), the
     * sign-in screen opened (with the guest option) and its answer handed back; returns what the launcher opened next.
     */
    private fun throughTheStart(): Intent {
        // A fresh terms screen is built on each call, so the sign-in and guest passes each start
        // from an accepted-terms click.
        val tos = Robolectric.buildActivity(TosActivity::class.java).setup().get()
        tos.findViewById<View>(R.id.accept_button).performClick()
        // the system asks for the notification permission once; the user answers
        if (shadowOf(tos).lastRequestedPermission?.requestedPermissions?.get(0) == Manifest.permission.POST_NOTIFICATIONS) {
            // The permission request shows up as a started activity, so it is taken off the queue
            // here; otherwise the next nextStartedActivity below would return it instead of the
            // sign-in screen.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tos).nextStartedActivity.action)
            tos.onRequestPermissionsResult(7, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The sign-in screen is opened only after asynchronous work, so this polls until some
        // activity has been started.
        waitFor { shadowOf(tos).peekNextStartedActivity() != null }
        val toLogin = shadowOf(tos).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        assertTrue(toLogin.getBooleanExtra("extra-show-guest-login-button", false))
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // Nothing is tapped on the sign-in screen: the test relies on it finishing by itself with
        // RESULT_OK, which the next line checks.
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Robolectric does not deliver a finished activity's result to the activity that started
        // it, so the result is passed back by hand; this makes the terms screen start the next
        // screen and finish.
        shadowOf(tos).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).resultIntent)
        assertTrue(tos.isFinishing)
        return shadowOf(tos).nextStartedActivity
    }

    @Test
    fun launcherDetectsTheCityAndSignsInByEmailOrAsAGuest() {
        val auth = FirebaseAuth.getInstance()
        // Signing out first makes the e-mail sign-in below the one that counts. If creating the
        // account does not succeed, the same credentials are used to sign in instead.
        auth.signOut()
        val created = auth.createUserWithEmailAndPassword("ana@example.com", "secret1")
        waitFor(10_000) { created.isComplete }
        if (!created.isSuccessful) await(auth.signInWithEmailAndPassword("ana@example.com", "secret1"))
        // the links of the terms text open the in-app browser on their page, under its own title
        val tos = Robolectric.buildActivity(TosActivity::class.java).setup().get()
        val label = tos.findViewById<TextView>(R.id.tos_label)
        // Each clickable span in the terms label is clicked in turn, and the intent it started is
        // collected; the list must hold the terms page and then the privacy page, each with its
        // title.
        val opened = (label.text as Spanned).getSpans(0, label.text.length, ClickableSpan::class.java)
            .map { it.onClick(label); shadowOf(tos).nextStartedActivity }
        assertEquals(listOf("https://fenrevo.test:8089/terms" to tos.getString(R.string.tosTitle),
            "https://fenrevo.test:8089/privacy" to tos.getString(R.string.privacyPolicy)),
            opened.map { it.getStringExtra("url") to it.getStringExtra("title") })
        val page = Robolectric.buildActivity(WebViewActivity::class.java, opened[0]).setup().get()
        // The web view loads the tosLink string resource, which is checked separately from the url
        // extra asserted above.
        assertEquals(tos.getString(R.string.tosLink), shadowOf(page.findViewById<WebView>(R.id.browser_webview)).lastLoadedUrl)
        assertEquals(tos.getString(R.string.tosTitle), page.title)

        // the rider signed in by e-mail: the sign-in returns, the map opens on the city, the rider has the e-mail
        val map = throughTheStart()
        assertEquals(MapsActivity::class.java.name, map.component!!.className)
        assertTrue(map.getBooleanExtra("first-launch", false))
        // Default shared preferences are shared across the whole application, so reading them
        // through the terms screen's context sees what the launcher saved.
        val prefs = PreferenceManager.getDefaultSharedPreferences(tos)
        assertEquals(1, prefs.getInt("pref-current-city", -1))
        assertTrue(prefs.getString("last-city-config-v1", "")!!.contains("Montevideo"))
        assertEquals("ana@example.com", auth.currentUser!!.email)
        // The app's user object is filled asynchronously after sign-in, so its e-mail is polled.
        assertTrue(waitFor { UalabeeUser.getInstance().email == "ana@example.com" })

        // as a guest (the onboarding group "c" offers it): an anonymous user, then the map
        remoteConfig("exp_onboarding_clean" to "c")
        // The e-mail user's token is kept so the guest pass can tell when the app's user object
        // has switched to the anonymous user.
        val anaToken = UalabeeUser.getInstance().firebaseIdToken
        auth.signOut()
        assertEquals(MapsActivity::class.java.name, throughTheStart().component!!.className)
        assertTrue(auth.currentUser!!.isAnonymous)
        waitFor { UalabeeUser.getInstance().firebaseIdToken != anaToken }
        // getIdToken(false) returns the current token without forcing a refresh, so it should
        // match what the app stored.
        assertEquals(await(auth.currentUser!!.getIdToken(false)).token, UalabeeUser.getInstance().firebaseIdToken)
    }

    @Test
    fun countryAndCityPickedFromTheSettingsAreSavedAndOpenTheMapOnThem() {
        // the city is chosen from the map's settings (the button shows in the favourites menu)
        remoteConfig("ex_favorite_menu_redesign" to true)
        startedApp(null)
        val map = openMap()
        val prefs = PreferenceManager.getDefaultSharedPreferences(map)
        // commit writes synchronously, so the cleared city is already gone before settings and the
        // pickers read it.
        prefs.edit().remove("pref-current-city").remove("last-city-config-v1").commit()
        map.findViewById<View>(R.id.settings_button).performClick()
        // The started record keeps the request made for a result, which receiveResult needs later
        // to return the pick to the map.
        val toSettings = shadowOf(map).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings.intent).setup().get()
        (settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat)
            .findPreference<Preference>("pref-settings-city")!!.performClick()
        val start = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(CountriesActivity::class.java.name, start.component!!.className)
        // back leaves the list without a new pick (the city's country is the current one)
        assertTrue(Robolectric.buildActivity(CountriesActivity::class.java, start).setup().get().apply { onBackPressed() }.isFinishing)
        val countries = Robolectric.buildActivity(CountriesActivity::class.java, start).setup().get()
        val list = countries.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // no banner: no action button
        assertEquals(View.GONE, countries.findViewById<View>(R.id.action_button).visibility)
        // the search ignores accents: "urúguay" finds Uruguay, "chile" finds nothing
        val search = countries.findViewById<EditText>(R.id.search_input)
        search.setText("urúguay")
        // waitFor's answer is not asserted here; the assertEquals that follows does the check once
        // the filter has run.
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(1, list.adapter!!.itemCount)
        search.setText("chile")
        waitFor { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        // Clearing the search brings the full list back, so the Uruguay row can be clicked.
        search.setText("")
        waitFor { list.adapter!!.itemCount > 0 }
        list.clickRow(R.id.name, "Uruguay")
        val toCities = shadowOf(countries).nextStartedActivityForResult
        assertEquals(CitiesActivity::class.java.name, toCities.intent.component!!.className)

        val cities = Robolectric.buildActivity(CitiesActivity::class.java, toCities.intent).setup().get()
        val cityList = cities.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { cityList.adapter != null }
        // the search ignores accents both ways: "montevidéo" finds Montevideo
        val cityRows = { (0 until cityList.childCount).mapNotNull { cityList.getChildAt(it).findViewById<TextView>(R.id.city_name)?.text } }
        val citySearch = cities.findViewById<EditText>(R.id.search_input)
        citySearch.setText("lima")
        assertTrue(waitFor { cityRows().isEmpty() })
        citySearch.setText("montevidéo")
        assertTrue(waitFor { cityRows() == listOf("Montevideo") })
        cityList.clickRow(R.id.city_name, "Montevideo")
        waitFor { cities.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cities).resultCode)
        // Once the cities screen returns RESULT_OK, the countries screen finishes with the chosen
        // city config as its own result.
        shadowOf(countries).receiveResult(toCities.intent, Activity.RESULT_OK, shadowOf(cities).resultIntent)

        assertTrue(countries.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(countries).resultCode)
        val config = shadowOf(countries).resultIntent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")!!
        assertEquals("Montevideo", config.cityName)
        // the settings hand the pick back to the map, which opens on the city
        shadowOf(settings).receiveResult(start, Activity.RESULT_OK, shadowOf(countries).resultIntent)
        assertTrue(settings.isFinishing)
        // cityChanged stays false until the map receives the settings result, which shows that the
        // map switches city only on that result.
        assertFalse(map.cityChanged)
        shadowOf(map).receiveResult(toSettings.intent, Activity.RESULT_OK, shadowOf(settings).resultIntent)
        assertTrue(map.cityChanged)
        assertEquals("Montevideo", MapsActivity.getCityConfig(map).cityName)
        assertEquals(1, prefs.getInt("pref-current-city", -1))
        assertEquals(1, prefs.getInt("pref-current-country", -1))
        assertTrue(prefs.getString("last-city-config-v1", "")!!.contains("Montevideo"))

        // detect by location: the banner's button (shown for this banner text) finds the city around the rider
        prefs.edit().clear().commit()
        // Copies the countries intent and adds the banner text; the action button shows only when
        // that extra is present.
        val detect = Robolectric.buildActivity(CountriesActivity::class.java, Intent(start)
            .putExtra("show-banner-text", R.string.txt_banner_new_location_available)).setup().get()
        waitFor { (detect.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) > 0 }
        val button = detect.findViewById<TextView>(R.id.action_button)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(detect.getString(R.string.txt_banner_detect_location_action), button.text.toString())
        button.performClick()
        waitFor { detect.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(detect).resultCode)
        // Detection finishes with first-launch set, as the launcher's own map intent had it.
        assertTrue(shadowOf(detect).resultIntent.getBooleanExtra("first-launch", false))
        assertEquals(1, prefs.getInt("pref-current-city", -1))
        assertTrue(prefs.getString("last-city-config-v1", "")!!.contains("Montevideo"))

        // where no city is served (Buenos Aires), the banner says so and the search stops
        setLocation(-34.6037, -58.3816)
        val nowhere = Robolectric.buildActivity(CountriesActivity::class.java, Intent(start)
            .putExtra("show-banner-text", R.string.txt_banner_new_location_available)).setup().get()
        waitFor { (nowhere.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) > 0 }
        nowhere.findViewById<View>(R.id.action_button).performClick()
        val banner = nowhere.findViewById<TextView>(R.id.bannerText)
        assertTrue(waitFor { banner.text.toString() == nowhere.getString(R.string.txt_banner_ex_city_not_available) })
        // On failure the progress bar and the button are hidden, and the screen stays open rather
        // than returning a result.
        assertEquals(View.GONE, nowhere.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, nowhere.findViewById<View>(R.id.action_button).visibility)
        assertFalse(nowhere.isFinishing)
    }

    @After
    fun inAppDefaults() {
        // Waits for the in-app defaults to be set again from remote_config_defaults, so the next
        // test starts from them.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults))
    }
}
