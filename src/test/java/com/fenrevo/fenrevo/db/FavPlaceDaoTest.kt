package com.fenrevo.fenrevo.db

import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.jobs.await
import com.fenrevo.fenrevo.jobs.openMap
import com.fenrevo.fenrevo.jobs.startedApp
import com.fenrevo.fenrevo.jobs.waitFor
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The places a guest keeps on the device: read per city through AppDatabase, and shown on the guest's map. */
@RunWith(RobolectricTestRunner::class)
class FavPlaceDaoTest {
    @Test
    fun guestMapShowsTheCitysPlacesKeptOnDevice() {
        val config = startedApp(null)
        val app = RuntimeEnvironment.getApplication()
        await(FirebaseAuth.getInstance().signInAnonymously())
        CityData.instance.initialize(config)
        await(FavPlace.saveFavPlace("Bv. Artigas 1", LatLng(-34.9011, -56.1645), "home", "Casa", app))
        CityData.instance.initialize(ConfigCiudad(cityId = 99))
        await(FavPlace.saveFavPlace("Elsewhere 2", LatLng(1.0, 1.0), null, "Gym", app))
        CityData.instance.initialize(config)

        val kept = AppDatabase.getDatabase(app).favPlaceDao().getById(config.cityId)
        // (the database lives as long as the JVM: earlier tests' places of this city may be there too)
        assertTrue(kept.any { it.type == "home" && it.latitude == -34.9011 })
        assertTrue(kept.none { it.latitude == 1.0 })

        val map = openMap()
        assertTrue(waitFor { (MapsActivity.getMarkers(map) as List<*>).any { (it as FavPlace).type == "home" && it.location.latitude == -34.9011 } })
        assertTrue((MapsActivity.getMarkers(map) as List<*>).none { (it as FavPlace).name == "Gym" })
    }
}
