/*
 * Shows a stop's pictures in a three-column grid and holds the Firestore and Storage code the stop
 * screen also calls. loadPictures matches the stop documents, with the city id accepted both as
 * text and as a number. It then fetches each matched document's pictures subcollection in parallel
 * and turns every picture document into a StopPicture. uploadPicture puts the bytes in Storage,
 * gets the download URL, finds or creates the stop document and writes the picture under it. Both
 * return chained Tasks that read each step's result, so a failed query or upload fails the
 * returned Task, and callers check isSuccessful.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.adapters.StopPictureAdapter
import app.databinding.ScreenListBinding
import app.util.AppUtils2
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopPicture
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/**
 * All the pictures users sent of a stop (extra-stop, of the city extra-config-ciudad), in a grid
 * (StopPictureAdapter: a tap opens the viewer with like, flag and profile). The pictures are the
 * documents of global/transportation/stops/{stop document}/pictures, the stop document being the
 * one of the city with the stop's stop_id.
 */
class StopPicturesActivity : BaseActivity() {
    private lateinit var binding: ScreenListBinding

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The screen closes at once when either extra is missing.
        val stop: Stop = intent.getParcelableExtra("extra-stop") ?: run { finish(); return }
        val config: ConfigCiudad = intent.getParcelableExtra("extra-config-ciudad") ?: run { finish(); return }
        setSupportActionBar(binding.toolbarLayout.toolbar)
        setTitle(R.string.stop_pictures_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding.progressBar.visibility = View.VISIBLE

        loadPictures(stop, config)
            .addOnCompleteListener { task ->
                binding.progressBar.visibility = View.GONE
                // A failed load is shown the same way as no pictures, with the empty text.
                val pictures = ArrayList<Any?>(if (task.isSuccessful) task.result else emptyList())
                binding.recyclerView.adapter = StopPictureAdapter(this, pictures, stop, config)
                if (pictures.isEmpty()) {
                    binding.emptyText.setText(R.string.stop_pictures_empty)
                    binding.emptyText.visibility = View.VISIBLE
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** The pictures of [stop]: those of every stop document of the city with the stop's stop_id. */
        fun loadPictures(stop: Stop, config: ConfigCiudad): Task<List<StopPicture>> =
            AppUtils2.getFirestore().collection("global/transportation/stops")
                .whereIn("city_id", listOf(config.cityId.toString(), config.cityId))
                .whereEqualTo("stop_id", stop.stopId)
                .get()
                .continueWithTask { task ->
                    val stopDocs = task.result.documents
                    // whenAllSuccess keeps the order of the tasks it is given, so zip pairs each
                    // stop document with its own pictures. A single failed subcollection query
                    // fails the whole load.
                    Tasks.whenAllSuccess<Any>(stopDocs.map { it.reference.collection("pictures").get() })
                        .continueWith { pictureTask ->
                            stopDocs.zip(pictureTask.result).flatMap { (stopDoc, pictures) ->
                                (pictures as QuerySnapshot).documents.map { toPicture(it, stopDoc.id, config) }
                            }
                        }
                }

        /** Stores the signed-in user's picture [bytes] of [stop] and adds it to the stop document's pictures. */
        fun uploadPicture(stop: Stop, config: ConfigCiudad, bytes: ByteArray): Task<*> {
            val user = UalabeeUser.getInstance()
            val stops = AppUtils2.getFirestore().collection("global/transportation/stops")
            // The picture's document id is its id (StopPictureAdapter's likes and flags go under it).
            val id = (System.currentTimeMillis() / 1000).toInt()
            // For example, city 5, stop S1 and id 123 give the file 5_S1_123.webp.
            val ref = FirebaseStorage.getInstance().getReference("stops/pictures").child("${config.cityId}_${stop.stopId}_$id.webp")
            // upload.result is read so that a failed upload fails the chain before the download
            // URL is requested.
            return ref.putBytes(bytes).continueWithTask { upload ->
                upload.result
                ref.downloadUrl
            }.continueWithTask { url ->
                stops.whereEqualTo("city_id", config.cityId).whereEqualTo("stop_id", stop.stopId).get().continueWithTask { found ->
                    val stopDoc = found.result.documents.firstOrNull()?.reference
                        ?: stops.document().also { it.set(mapOf("city_id" to config.cityId, "stop_id" to stop.stopId)) }
                    // The stop document is the first one found with the numeric city id and the
                    // stop id, or else a new one created with just those two fields. The picture
                    // is written under it with likes_count starting at 0.
                    stopDoc.collection("pictures").document(id.toString()).set(mapOf(
                        "id" to id, "uri" to url.result.toString(), "created_at" to Timestamp.now(), "likes_count" to 0,
                        "user_id" to user.userId, "user_nickname" to user.nickname, "user_display_name" to user.displayName,
                        "user_photo_url" to FirebaseAuth.getInstance().currentUser?.photoUrl?.toString()
                    ))
                }
            }
        }

        /**
         * Missing fields get defaults. The id falls back to the document id when that is numeric,
         * then to 0. created_at becomes epoch milliseconds as text when it is a Timestamp, else
         * the stored value's text, else an empty string.
         */
        private fun toPicture(doc: DocumentSnapshot, stopDocId: String, config: ConfigCiudad) = StopPicture(
            id = doc.getLong("id")?.toInt() ?: doc.id.toIntOrNull() ?: 0,
            uri = doc.getString("uri") ?: "",
            createdAt = (doc.get("created_at") as? Timestamp)?.toDate()?.time?.toString() ?: doc.get("created_at")?.toString() ?: "",
            likesCount = doc.getLong("likes_count")?.toInt() ?: 0,
            stopFirestoreId = stopDocId,
            userId = doc.getString("user_id"),
            userNickname = doc.getString("user_nickname"),
            userDisplayName = doc.getString("user_display_name"),
            userPhotoUrl = doc.getString("user_photo_url"),
            cityId = config.cityId.toString(),
            cityName = config.cityName
        )
    }
}
