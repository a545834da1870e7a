/*
 * Shows a form, built in code, for a favourite place passed in as a parcel, and on save writes the
 * edited fields back into that same object before storing it. onCreate reads the place and the
 * optional city config, then fills a name field, a radio group with one button per entry of
 * `types`, an address field and a save button. The click handler changes `place` and calls `save`.
 * It sets the result and finishes only when the returned task succeeds. `save` stores the place
 * either in the local SQLite table or in Firestore; in Firestore it writes the new document before
 * deleting the old one.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import app.util.AppUtils
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.ModelsSQLite
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson

/**
 * Edits a favourite place (extra-place, of the city extra-config-ciudad): its name, its type (home,
 * work or another saved place) and its address. Saved where the place is kept, it returns RESULT_OK
 * with location-name, location-position and the edited extra-place (FavPlacesAdapter, request 20).
 */
class EditPlaceActivity : BaseActivity() {
    /**
     * Assigned from the intent at the start of onCreate. When that extra is missing, the activity
     * finishes before any view or listener can read this field.
     */
    private lateinit var place: FavPlace
    private var cityConfig: ConfigCiudad? = null
    /**
     * Radio button ids are each entry's index + 1, and both the initial check and the save read
     * them that way. Reordering this array changes which type each button stands for.
     */
    private val types = arrayOf("home", "work", "saved_place")

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `return` leaves onCreate, so a screen opened without a place builds nothing and closes.
        place = intent.getParcelableExtra("extra-place") ?: run { finish(); return }
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        setTitle(R.string.edit_place_title)

        val pad = AppUtils2.dpToPx(16f, this)
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        val nameInput = EditText(this).apply { setHint(R.string.place_name_hint); setText(place.name) }
        val typeGroup = RadioGroup(this)
        types.forEachIndexed { i, type ->
            typeGroup.addView(RadioButton(this).apply {
                // Ids 1, 2, 3 keep `id - 1` equal to the array index; for example "work" is index
                // 1 and id 2.
                id = i + 1
                setText(when (type) { "home" -> R.string.home; "work" -> R.string.work; else -> R.string.saved_place })
            })
        }
        // A type outside the array, null included, is shown as saved_place. For example, "gym"
        // gives index 2, which is id 3.
        typeGroup.check(types.indexOf(if (place.type in types) place.type else "saved_place") + 1)
        val addressInput = EditText(this).apply { setHint(R.string.address); setText(place.address) }
        val saveButton = Button(this).apply { setText(R.string.profile_save) }
        for (view in listOf(nameInput, typeGroup, addressInput, saveButton)) {
            form.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(form)

        saveButton.setOnClickListener {
            // Captured before `place.type` is overwritten, so `save` can still work out the path
            // where the document used to live.
            val oldType = place.type
            place.name = nameInput.text.toString().trim()
            // The group is checked in onCreate, so the id is one of 1 to 3 and maps back to a type
            // here.
            place.type = types[typeGroup.checkedRadioButtonId - 1]
            place.address = addressInput.text.toString().trim()
            // Without a city config, the place keeps the cityId it came with.
            cityConfig?.let { place.cityId = it.cityId }
            // Stops further taps from starting a second save while one is running. The button is
            // enabled again only on failure.
            saveButton.isEnabled = false
            save(oldType).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // `place` already holds every edit, so the caller gets the updated object
                    // together with its name and position.
                    setResult(RESULT_OK, Intent()
                        .putExtra("location-name", place.name)
                        .putExtra("location-position", place.latLng)
                        .putExtra("extra-place", place))
                    finish()
                } else {
                    // Nothing was stored, but `place` in memory keeps the edited values. A new tap
                    // reads the fields again.
                    saveButton.isEnabled = true
                    Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On this device the place is kept in fav_places under its id. Signed in, home and work are
     * documents of global/users/saved_places and other places of users/{uid}/places, each read from
     * there by the map screen; a change of type moves the document.
     */
    private fun save(oldType: String?): Task<*> {
        // On the local path no signed-in user is needed.
        if (AppUtils.useLocalFavPlaces(this)) {
            // The insert runs on ModelsSQLite's executor instead of the main thread. The task
            // completes when insertJson returns, with the whole place as JSON, keyed by its id and
            // tagged with its cityId as text.
            return Tasks.call(ModelsSQLite.executor) {
                ModelsSQLite.get(this).insertJson("fav_places", place.id, Gson().toJson(place), place.cityId.toString())
            }
        }
        // The remote path takes the signed-in user's id with `!!`, so it throws when nobody is
        // signed in.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // For example, "work" maps to global/users/saved_places/{id}, and "saved_place" or any
        // other type maps to users/{uid}/places/{id}.
        fun path(type: String?) = if (type == "home" || type == "work") "global/users/saved_places/${place.id}" else "users/$uid/places/${place.id}"
        val data = place.toMap().apply { put("user_id", uid) }
        val firestore = AppUtils2.getFirestore()
        // With merge, fields missing from `data` stay in the document. The old path is deleted
        // only after the write succeeds, so a failed write leaves the original where it was. For
        // example, home to saved_place writes under users/{uid}/places and then deletes the global
        // document, while home to work shares one path and deletes nothing.
        return firestore.document(path(place.type)).set(data, SetOptions.merge()).onSuccessTask {
            if (path(oldType) != path(place.type)) firestore.document(path(oldType)).delete() else Tasks.forResult(null)
        }
    }
}
