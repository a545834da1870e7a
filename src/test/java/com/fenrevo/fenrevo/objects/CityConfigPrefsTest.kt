package com.fenrevo.fenrevo.objects

import android.app.Activity
import android.content.Intent
import app.util.AppUtils
import com.fenrevo.fenrevo.activities.CountriesActivity
import com.fenrevo.fenrevo.jobs.await
import com.fenrevo.fenrevo.tasks.fetchCityConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The city the start flow picks (CountriesActivity) is kept in prefs and read back as the same config. */
@RunWith(RobolectricTestRunner::class)
class CityConfigPrefsTest {
    @Test
    fun pickedCityConfigReadsBackFromPrefs() {
        val app = RuntimeEnvironment.getApplication()
        val config = await(fetchCityConfig(app, 1))!!
        val countries = Robolectric.buildActivity(CountriesActivity::class.java, Intent(app, CountriesActivity::class.java)).setup().get()
        // The test relies on CountriesActivity taking request code 18 with the
        // "extra-config-ciudad" extra as a picked city.
        shadowOf(countries).callOnActivityResult(18, Activity.RESULT_OK, Intent().putExtra("extra-config-ciudad", config))

        val read = AppUtils.loadSavedCityConfig(app)!!
        assertEquals(config.cityId, read.cityId)
        assertEquals(config.cityName, read.cityName)
        assertEquals(config.mapConf.mapCenterLat, read.mapConf.mapCenterLat, 0.0)
        assertEquals(config.conf.marketplaceEnabled, read.conf.marketplaceEnabled)
    }
}
