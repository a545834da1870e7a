package com.fenrevo.fenrevo.jobs

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.EditPlaceActivity
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.PlacesActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.objects.FavPlace
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Places from the map screen: add home and a named place, edit the place, remove it; search from where the rider is. */
@RunWith(RobolectricTestRunner::class)
class PlacesJobsTest {
    @Test
    fun currentLocationIsNamedByItsAddress() {
        startedApp("here-i-am@fenrevo.test")
        val map = openMap()
        map.findViewById<android.view.View>(R.id.linear_layout42).performClick()
        val search = next<PlacesActivity>(map)
        search.findViewById<android.view.View>(R.id.current_location_button).performClick()
        // the geocoder names the rider's location (the street before the first comma), and the trip search opens on it
        assertTrue(waitFor { shadowOf(search).peekNextStartedActivityForResult() != null })
        val preview = shadowOf(search).nextStartedActivityForResult.intent
        assertEquals(SearchPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("Buenos Aires s/n", preview.getStringExtra("extra-end-location-address"))
    }

    @Test
    fun addEditRemovePlaces() {
        startedApp("places@fenrevo.test") // an account of its own: the auth stand-in keeps accounts across tests
        val map = openMap()
        val places = MapsActivity.getMarkers(map) as ArrayList<FavPlace>
        val grid = map.findViewById<RecyclerView>(R.id.favRecycler)

        // home: its entry opens the picker; the point picked is saved as home
        grid.clickRow(R.id.card_item_title, map.getString(R.string.home_fav))
        pick(map, LatLng(-34.9011, -56.1645))
        assertTrue(waitFor { places.any { it.type == "home" && it.location.latitude == -34.9011 } })

        // a place of its own: the "add" entry, a point, then its name
        grid.clickRow(R.id.card_item_title, map.getString(R.string.add_a_fav))
        pick(map, LatLng(-34.9100, -56.1800))
        val naming = ShadowDialog.getLatestDialog()
        naming.findViewById<EditText>(R.id.place_name).setText("Gym")
        naming.findViewById<Button>(R.id.save).performClick()
        assertTrue(waitFor { places.any { it.type == "saved_place" && it.name == "Gym" } })
        val placesPath = "users/${FirebaseAuth.getInstance().currentUser!!.uid}/places"

        // edit: the favourites sheet, a tap on the place, a new name
        map.onFavPlacesLabelClick(null)
        sheetRow(map, "Gym").findViewById<android.view.View>(R.id.media_button_frame).performClick()
        val editReq = shadowOf(map).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditPlaceActivity::class.java, editReq.intent).setup().get()
        val form = (edit.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout)
        (form.getChildAt(0) as EditText).setText("Gym club")
        (form.getChildAt(3) as Button).performClick()
        assertTrue(waitFor { edit.isFinishing })
        shadowOf(map).receiveResult(editReq.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue(waitFor { places.any { it.name == "Gym club" } && places.none { it.name == "Gym" } })

        // remove: the sheet's bin, and once the undo time is over the place is gone from the account
        map.onFavPlacesLabelClick(null)
        sheetRow(map, "Gym club").findViewById<android.view.View>(R.id.media_button_frame1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(waitFor { await(AppUtils2.getFirestore().collection(placesPath).get()).isEmpty })
        assertTrue(places.none { it.name == "Gym club" })
        assertTrue(places.any { it.type == "home" && it.location.latitude == -34.9011 })

        // the map turned with the sheet open: the sheet the system restored has nothing to list and closes
        val turned = Robolectric.buildActivity(MapsActivity::class.java, map.intent).setup()
        waitFor { MapsActivity.getMap(turned.get())?.markers?.any { it.tag is com.fenrevo.fenrevo.objects.Stop } == true }
        turned.get().onFavPlacesLabelClick(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(turned.get().supportFragmentManager.findFragmentByTag("EditFavoritesSheetFragment")?.view != null)
        val again = turned.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, again.supportFragmentManager.findFragmentByTag("EditFavoritesSheetFragment"))
    }

    /** The picker the map screen started: the camera moved to [at], then the confirm button. */
    private fun pick(map: MapsActivity, at: LatLng) {
        val req = shadowOf(map).nextStartedActivityForResult
        assertEquals(PlacePickerActivity::class.java.name, req.intent.component!!.className)
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, req.intent).setup().get()
        (picker.supportFragmentManager.fragments[0] as SupportMapFragment).getMapAsync {
            it.moveCamera(CameraUpdateFactory.newLatLng(at))
        }
        val form = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        waitFor(5_000) { (form.getChildAt(1) as android.widget.TextView).text != picker.getString(R.string.fetching_address) }
        form.getChildAt(2).performClick()
        shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    /** The row of the favourites sheet that shows [name]. */
    private fun sheetRow(map: MapsActivity, name: String): android.view.View {
        shadowOf(Looper.getMainLooper()).idle()
        val list = map.supportFragmentManager.findFragmentByTag("EditFavoritesSheetFragment")!!.view as RecyclerView
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.media_caption).text == name }
    }
}
