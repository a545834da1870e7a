/*
 * Shows a stop's pictures as a list of thumbnails. Tapping one opens a full-screen, swipeable
 * viewer over the same pictures list, with an overlay showing the author, the picture's age and
 * its likes, plus buttons to like, flag, close or open the author's profile. Each page change logs
 * an analytics event and refills the overlay from the StopPicture at that index; the like state is
 * taken from the object, assumed false when there are no likes, or read by checkLikeStatus. Likes
 * update the object and overlay first, then write or delete a Firestore like document, and revert
 * on failure. Flagging loads reasons into a list shared in AppUtils2, shows a dialog and writes a
 * report document.
 */
package app.adapters

import app.databinding.ReportDetailBinding
import app.databinding.StopPictureItemBinding
import app.dialog.FlagReasonDialogFragment
import app.dialog.RateAppSheet
import app.styles.BuildConfig
import app.util.AppUtils
import app.util.AppUtils2
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.UserProfileActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopPicture
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.stfalcon.frescoimageviewer.ImageViewer

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * The list element type is Any? so the same list can be handed to ImageViewer.Builder. Every
 * element is cast to StopPicture when read, so any other type in the list throws
 * ClassCastException at bind time or on a page change.
 */
class StopPictureAdapter(
    val context: Context,
    val pictures: ArrayList<Any?>,
    private val stop: Stop,
    val config: ConfigCiudad
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Used only by the Log.d calls in the flag-reason loading path; the like methods log under
     * their own literal tag.
     */
    private val tag = "StopPictureAdapter"
    /**
     * Loads the thumbnail and attaches the click listener that builds the viewer. The listener
     * captures the bound position, which becomes the viewer's start page. A null element in the
     * list fails at the !! on the next line.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pictureViewHolder = holder as PictureViewHolder
        val stopPicture = pictures[position] as StopPicture?
        pictureViewHolder.picture.setImageURI(stopPicture!!.uri)

        // Pictures whose uri is empty or the literal text "null" open nothing when clicked.
        pictureViewHolder.itemView.setOnClickListener { v: View? ->
            if (stopPicture.uri.isEmpty() || stopPicture.uri == "null") {
                return@setOnClickListener
            }

            // One overlay binding serves every page of the viewer. Each page change re-tints the
            // icon, resets the text and replaces the click listeners below. The like button's tag
            // holds the shown picture, so a late like check only updates its own page.
            val reportBinding = ReportDetailBinding.inflate(
                LayoutInflater.from(context),
                pictureViewHolder.itemView.parent as ViewGroup,
                false
            )
            // Stays disabled until the first page-change callback has set up the like state and
            // listeners for the shown picture.
            reportBinding.likeButton.isEnabled = false

            // The lambda's position parameter shadows the bound position. Everything inside,
            // including the click listeners it installs, refers to the page currently shown, not
            // to the thumbnail that was tapped.
            val onImageChangeListener =
                ImageViewer.OnImageChangeListener { position: Int ->
                    val fbAnalyticsBundle = Bundle()
                    // Builds one stop_picture_view event per page shown. It combines the viewing
                    // user, the stop, the picture's author and the city config.
                    fbAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
                    fbAnalyticsBundle.putString("os", "android")
                    fbAnalyticsBundle.putString("stop_id", stop.stopId)
                    fbAnalyticsBundle.putString("stop_address", stop.stopName)
                    fbAnalyticsBundle.putString("stop_lat", stop.stopLat)
                    fbAnalyticsBundle.putString("stop_lng", stop.stopLon)
                    fbAnalyticsBundle.putInt("pic_id", (pictures[position] as StopPicture).id)
                    fbAnalyticsBundle.putString("author_user_id",
                        (pictures[position] as StopPicture).userId)
                    fbAnalyticsBundle.putString("author_display_name",
                        (pictures[position] as StopPicture).userDisplayName)
                    fbAnalyticsBundle.putString("author_nickname",
                        (pictures[position] as StopPicture).userNickname)
                    fbAnalyticsBundle.putString("user_display_name",
                        UalabeeUser.getInstance().getDisplayName())
                    fbAnalyticsBundle.putString("user_nickname",
                        UalabeeUser.getInstance().getNickname())
                    // Location keys are added only when a location is known. getLocation is called
                    // again for each coordinate.
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        fbAnalyticsBundle.putDouble("lat",
                            UalabeeUser.getInstance().getLocation()!!.latitude)
                        fbAnalyticsBundle.putDouble("lng",
                            UalabeeUser.getInstance().getLocation()!!.longitude)
                    }
                    val transportType = stop.transportType
                    // The transport type keys are left out when the stop has no transport type.
                    if (transportType != null) {
                        fbAnalyticsBundle.putInt("stop_transportation_type_id",
                            transportType.transportTypeId)
                        fbAnalyticsBundle.putString("stop_transportation_type_name",
                            transportType.name)
                    }
                    fbAnalyticsBundle.putLong("user_birthday_timestamp",
                        UalabeeUser.getInstance().getBirthdayTimestamp())
                    fbAnalyticsBundle.putString("user_gender",
                        UalabeeUser.getInstance().getGender())
                    fbAnalyticsBundle.putInt("city_id", config.cityId)
                    fbAnalyticsBundle.putString("city_name", config.cityName)
                    AppUtils2.logEvent(context, "stop_picture_view", fbAnalyticsBundle)
                    // checkLikeStatus compares this tag by identity, so it must be the very
                    // StopPicture object passed to that call.
                    reportBinding.likeButton.tag = pictures[position]

                    // Resets the tint to white first, so an accent tint left by a previously shown
                    // liked page does not carry over.
                    ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite)))

                    // A null liked means the state is unknown. For example, with likesCount 0
                    // nobody can have liked the picture, so liked becomes false without a read.
                    // With likesCount 3, the button stays disabled while checkLikeStatus reads the
                    // current user's like document.
                    if ((pictures[position] as StopPicture).liked == null) {
                        if ((pictures[position] as StopPicture).likesCount != 0) {
                            reportBinding.likeButton.isEnabled = false
                            checkLikeStatus(pictures[position] as StopPicture, reportBinding)
                        } else {
                            (pictures[position] as StopPicture).liked = false
                            reportBinding.likeButton.isEnabled = true
                        }
                    } else if ((pictures[position] as StopPicture).liked == false) {
                        reportBinding.likeButton.isEnabled = true
                    } else if ((pictures[position] as StopPicture).liked == true) {
                        ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                        reportBinding.likeButton.isEnabled = true
                    }
                    reportBinding.stopName.text = stop.stopName

                    // createdAt holds either epoch millis or an ISO-8601 timestamp
                    var createdAt: String
                    // A value that does not parse as a Long is read with the pattern below. The
                    // quoted 'Z' is matched as a literal, so the formatter is set to UTC.
                    // SimpleDateFormat.parse throws on text that does not
                    // match. If it returns null, the calendar keeps the current time and the label
                    // reads as just now.
                    if ((pictures[position] as StopPicture).createdAt.toLongOrNull() == null) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            Locale.getDefault())
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        val date = sdf.parse((pictures[position] as StopPicture).createdAt)
                        val calendar = Calendar.getInstance()
                        if (date != null) {
                            calendar.time = date
                        }
                        // Both branches leave createdAt as a millisecond string, so the toLong
                        // below receives a number. For example, "1700000000000" passes straight
                        // through the else branch.
                        createdAt = calendar.timeInMillis.toString()
                    } else {
                        createdAt = (pictures[position] as StopPicture).createdAt
                    }
                    // Shows the age relative to now, in abbreviated form, with minute resolution,
                    // so spans are never shown in seconds.
                    reportBinding.timeText.text = DateUtils.getRelativeTimeSpanString(
                        createdAt.toLong(),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE)

                    reportBinding.nickname.text = (pictures[position] as StopPicture).userNickname
                    reportBinding.userPhoto.setImageURI((pictures[position] as StopPicture).userPhotoUrl)
                    reportBinding.likesCount.text = (pictures[position] as StopPicture).likesCount.toString()

                    // Flag click: when offline it shows RateAppSheet, when logged out it asks for
                    // login, and otherwise it shows the reasons dialog for the current page.
                    reportBinding.flagButton.setOnClickListener { view: View? ->
                        if (!AppUtils.isConnected()) {
                            RateAppSheet.newInstance()
                                .show((context as AppCompatActivity).supportFragmentManager,
                                    "update_app_request")
                        } else if (!AppUtils2.isLoggedIn(context)) {
                            AppUtils2.requestLogin(context, false, true)
                        } else {
                            // Reasons are cached in AppUtils2.stopPictureFlagReasons. While that
                            // list is empty, every click reads the survey document again until a
                            // flag_reasons array is stored.
                            if (AppUtils2.stopPictureFlagReasons.size == 0) {
                                AppUtils2.getFirestore()
                                    .document("/global/maintenance/surveys/stop_pictures")
                                    .get()
                                    .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                                        override fun onComplete(task: Task<DocumentSnapshot>) {
                                            if (task.isSuccessful) {
                                                val document =
                                                    task.result
                                                if (document != null && document.exists()) {
                                                    // If the document exists but has no flag_reasons
                                                    // field, no dialog is shown and nothing is logged.
                                                    if (document.contains("flag_reasons")) {
                                                        AppUtils2.stopPictureFlagReasons =
                                                            document["flag_reasons"] as ArrayList<HashMap<String, Any>>

                                                        // position here is the page captured when this
                                                        // listener was installed, which is the page being
                                                        // shown because each page change replaces the
                                                        // listener.
                                                        val picture = pictures[position] as StopPicture
                                                        showFlagDialog(picture)
                                                    }
                                                } else {
                                                    Log.d(tag, "No such document")
                                                }
                                            } else {
                                                // An unsuccessful task carries an exception, which
                                                // is recorded to Crashlytics after a breadcrumb log.
                                                FirebaseCrashlytics.getInstance()
                                                    .log("E/" + javaClass.name + ": StopDetailsActivity.onComplete:Route: " + AppUtils2.getLineNumber())
                                                FirebaseCrashlytics.getInstance()
                                                    .recordException(task.exception!!)
                                                Log.d(tag, "get failed with ", task.exception)
                                            }
                                        }
                                    })
                            } else {
                                val picture = pictures[position] as StopPicture
                                showFlagDialog(picture)
                            }
                        }
                    }

                    // Like click updates the UI before writing. For example, a picture with 4
                    // likes that is not liked becomes 5, turns accent and gets liked set to true,
                    // and then likePicture writes the document. Unliking does the reverse and
                    // calls unlikePicture.
                    reportBinding.likeButton.setOnClickListener { view: View? ->
                        if (!AppUtils.isConnected()) {
                            RateAppSheet.newInstance()
                                .show((context as AppCompatActivity).supportFragmentManager,
                                    "update_app_request")
                        } else if (!AppUtils2.isLoggedIn(context)) {
                            AppUtils2.requestLogin(context, false, true)
                        } else {
                            // Disabling means a second tap cannot start another write until the
                            // completion listener in likePicture or unlikePicture re-enables the
                            // button.
                            reportBinding.likeButton.isEnabled = false
                            if ((pictures[position] as StopPicture).liked == true) {
                                ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                                    ColorStateList.valueOf(ContextCompat.getColor(context,
                                        R.color.colorWhite)))
                                val picture = pictures[position] as StopPicture
                                picture.likesCount = picture.likesCount - 1
                                (pictures[position] as StopPicture).liked = false
                                reportBinding.likesCount.text = (pictures[position] as StopPicture).likesCount.toString()
                                unlikePicture(pictures[position] as StopPicture, reportBinding)
                            } else {
                                ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                                    ColorStateList.valueOf(ContextCompat.getColor(context,
                                        R.color.colorAccent)))
                                val picture = pictures[position] as StopPicture
                                picture.likesCount = picture.likesCount + 1
                                (pictures[position] as StopPicture).liked = true
                                reportBinding.likesCount.text = (pictures[position] as StopPicture).likesCount.toString()
                                likePicture(pictures[position] as StopPicture, reportBinding)
                            }
                        }
                    }

                    // Opens the author's profile with the city config. Request code 13 comes back
                    // to the hosting activity's onActivityResult. The cast requires the adapter to
                    // be built with an AppCompatActivity context.
                    reportBinding.profileButton.setOnClickListener { view: View? ->
                        val intent = Intent(context, UserProfileActivity::class.java)
                        intent.putExtra("extra-config-ciudad", config)
                        intent.putExtra("extra-user-id",
                            (pictures[position] as StopPicture).userId)
                        ActivityCompat.startActivityForResult((context as AppCompatActivity),
                            intent,
                            13,
                            null)
                    }
                }
            // The viewer pages over the same pictures list, starting at the tapped position. The
            // formatter maps each element to its uri through uri(). Because the overlay is the
            // binding's root, the page-change listener's updates appear over every page.
            val imageViewer = ImageViewer.Builder(context, pictures)
                .setStartPosition(position)
                .hideStatusBar(false)
                .allowZooming(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setImageChangeListener(onImageChangeListener)
                .allowSwipeToDismiss(true)
                .setFormatter { picture: Any? -> uri(picture) }
                .setOverlayView(reportBinding.root)
                .show()

            // Set after show(), because the listener needs the viewer instance that show()
            // returns.
            reportBinding.closeButton.setOnClickListener { view: View? -> imageViewer.onDismiss() }
        }
    }

    /**
     * Only one view type exists, so viewType is ignored and every row is a PictureViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = StopPictureItemBinding.inflate(LayoutInflater.from(parent.context),
            parent,
            false)
        return PictureViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return pictures.size
    }

    /**
     * Serves as the viewer's formatter, turning a list element into the image address it loads.
     */
    protected fun uri(picture: Any?): String {
        return (picture as StopPicture).uri
    }

    /**
     * The caller has already decremented the count and cleared liked. This method logs
     * like_stop_picture with value false and deletes the user's like document. On failure it
     * restores the state: the count goes back up by one, liked is set to true, the tint turns
     * accent, and an error toast is shown.
     */
    private fun unlikePicture(stopPicture: StopPicture, reportBinding: ReportDetailBinding) {
        val fbAnalyticsBundle = Bundle()
        fbAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        fbAnalyticsBundle.putString("os", "android")
        fbAnalyticsBundle.putString("stop_id", stop.stopId)
        fbAnalyticsBundle.putInt("pic_id", stopPicture.id)
        fbAnalyticsBundle.putString("author_user_id", stopPicture.userId)
        fbAnalyticsBundle.putString("author_display_name", stopPicture.userDisplayName)
        fbAnalyticsBundle.putString("author_nickname", stopPicture.userNickname)
        fbAnalyticsBundle.putString("user_display_name",
            UalabeeUser.getInstance().getDisplayName())
        fbAnalyticsBundle.putString("user_nickname", UalabeeUser.getInstance().getNickname())
        if (UalabeeUser.getInstance().getLocation() != null) {
            fbAnalyticsBundle.putDouble("lat",
                UalabeeUser.getInstance().getLocation()!!.latitude)
            fbAnalyticsBundle.putDouble("lng",
                UalabeeUser.getInstance().getLocation()!!.longitude)
        }
        fbAnalyticsBundle.putLong("user_birthday_timestamp",
            UalabeeUser.getInstance().getBirthdayTimestamp())
        fbAnalyticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        fbAnalyticsBundle.putInt("city_id", config.cityId)
        fbAnalyticsBundle.putString("city_name", config.cityName)
        fbAnalyticsBundle.putBoolean("value", false)
        AppUtils2.logEvent(context, "like_stop_picture", fbAnalyticsBundle)

        // The like document id is the current user's id, so each user has at most one like
        // document per picture, under stops/{stopFirestoreId}/pictures/{id}/likes/.
        val docId =
            "/global/transportation/stops/" + stopPicture.stopFirestoreId + "/pictures/" + stopPicture.id + "/likes/" + UalabeeUser.getInstance().getUserId()
        // The completion listener runs on success and on failure, so the button is re-enabled
        // either way.
        AppUtils2.getFirestore()
            .document(docId)
            .delete()
            .addOnCompleteListener { task: Task<Void> ->
                reportBinding.likeButton.isEnabled = true
            }
            .addOnFailureListener { e: Exception ->
                reportBinding.likeButton.isEnabled = true // Re-enable button on failure
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)

                Toast.makeText(context,
                    R.string.error_something_went_wrong,
                    Toast.LENGTH_SHORT).show()
                ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)))
                stopPicture.likesCount = stopPicture.likesCount + 1
                stopPicture.liked = true
                reportBinding.likesCount.text = stopPicture.likesCount.toString()
            }
    }

    /**
     * The caller has already incremented the count and set liked. This method logs
     * like_stop_picture with value true and writes the like document. This event uses pic_user_*
     * keys and takes the city from the picture rather than from config.
     */
    private fun likePicture(stopPicture: StopPicture, reportBinding: ReportDetailBinding) {
        val fbAnalyticsBundle = Bundle()
        fbAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        fbAnalyticsBundle.putString("os", "android")
        fbAnalyticsBundle.putString("stop_id", stop.stopId)
        fbAnalyticsBundle.putInt("pic_id", stopPicture.id)
        fbAnalyticsBundle.putString("pic_user_id", stopPicture.userId)
        fbAnalyticsBundle.putString("pic_user_name", stopPicture.userDisplayName)
        fbAnalyticsBundle.putString("pic_user_nick", stopPicture.userNickname)
        if (UalabeeUser.getInstance().getLocation() != null) {
            fbAnalyticsBundle.putDouble("lat",
                UalabeeUser.getInstance().getLocation()!!.latitude)
            fbAnalyticsBundle.putDouble("lng",
                UalabeeUser.getInstance().getLocation()!!.longitude)
        }
        fbAnalyticsBundle.putLong("user_birthday_timestamp",
            UalabeeUser.getInstance().getBirthdayTimestamp())
        fbAnalyticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        fbAnalyticsBundle.putString("city_id", stopPicture.cityId.toString())
        fbAnalyticsBundle.putString("city_name", stopPicture.cityName)
        fbAnalyticsBundle.putBoolean("value", true)
        AppUtils2.logEvent(context, "like_stop_picture", fbAnalyticsBundle)

        val docId =
            "/global/transportation/stops/" + stopPicture.stopFirestoreId + "/pictures/" + stopPicture.id + "/likes/" + UalabeeUser.getInstance().getUserId()

        // The timestamp is filled in by the server. When there is no signed-in user or no photo,
        // the safe call yields null and toString stores the text "null".
        val likeData = hashMapOf(
            "user_id" to UalabeeUser.getInstance().getUserId(),
            "timestamp" to FieldValue.serverTimestamp(),
            "user_nickname" to UalabeeUser.getInstance().getNickname(),
            "user_display_name" to
                UalabeeUser.getInstance().getDisplayName(),
            "user_photo_url" to
                FirebaseAuth.getInstance().currentUser?.photoUrl.toString(),
            "app_version" to BuildConfig.appVersion
        )

        // The merge write creates the document or updates its fields, so repeated likes overwrite
        // the same fields.
        AppUtils2.getFirestore()
            .document(docId)
            .set(likeData, SetOptions.merge())
            .addOnCompleteListener { task: Task<Void> ->
                reportBinding.likeButton.isEnabled = true
            }
            .addOnFailureListener { e: Exception ->
                ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite)))
                // Undoes the optimistic increment and liked flag, and shows the restored count.
                stopPicture.likesCount = stopPicture.likesCount - 1
                stopPicture.liked = false
                reportBinding.likesCount.text = stopPicture.likesCount.toString()
                reportBinding.likeButton.isEnabled = true
                Log.e("StoppicturesPagerAdap", e.toString(), e)
                FirebaseCrashlytics.getInstance()
                    .log("E/" + StopPictureAdapter::class.java.name + ": Line: " + AppUtils2.getLineNumber())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
    }

    /**
     * Resolves an unknown like state by checking whether the user's like document exists. The
     * identity check against the button tag stops a reply that arrives after a swipe from tinting
     * or enabling another page's button, while the liked flag on the object is still stored.
     */
    private fun checkLikeStatus(stopPicture: StopPicture, reportBinding: ReportDetailBinding) {
        val docId =
            "/global/transportation/stops/" + stopPicture.stopFirestoreId + "/pictures/" + stopPicture.id + "/likes/" + UalabeeUser.getInstance().getUserId()
        AppUtils2.getFirestore()
            .document(docId)
            .get()
            .addOnCompleteListener { task: Task<DocumentSnapshot> ->
                if (task.isSuccessful) {
                    val document = task.result
                    if (document != null && document.exists()) {
                        stopPicture.liked = true
                        if (reportBinding.likeButton.tag === stopPicture) {
                            ImageViewCompat.setImageTintList(reportBinding.likeIcon,
                                ColorStateList.valueOf(ContextCompat.getColor(context,
                                    R.color.colorAccent)))
                        }
                    } else {
                        // A missing document records liked as false, so later visits to this page
                        // skip the read.
                        stopPicture.liked = false
                    }
                    if (reportBinding.likeButton.tag === stopPicture) {
                        reportBinding.likeButton.isEnabled = true
                    }
                } else {
                    // On failure liked stays null, so the read runs again the next time this page
                    // is shown.
                    reportBinding.likeButton.isEnabled = true
                    Log.e("StoppicturesPagerAdap",
                        task.exception.toString(),
                        task.exception)
                    FirebaseCrashlytics.getInstance()
                        .log("E/" + javaClass.name + ": Line: " + AppUtils2.getLineNumber())
                    FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                }
            }
            .addOnFailureListener { e: Exception ->
                reportBinding.likeButton.isEnabled = true
                Log.e("StoppicturesPagerAdap", e.toString(), e)
                FirebaseCrashlytics.getInstance()
                    .log("E/" + javaClass.name + ":Line: " + AppUtils2.getLineNumber())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
    }

    /**
     * Writes a report document keyed by the user's id, so repeat reports by the same user on one
     * picture merge into one document. The reason id and name come from the map's "id" and
     * "name_es" entries; a missing entry is stored as the text "null".
     */
    private fun reportPicture(stopPicture: StopPicture, flagReason: HashMap<String, Any?>) {
        val docId =
            "/global/transportation/stops/" + stopPicture.stopFirestoreId + "/pictures/" + stopPicture.id + "/reports/" + UalabeeUser.getInstance().getUserId()

        val reportData = hashMapOf<String, Any?>(
            "user_id" to UalabeeUser.getInstance().getUserId(),
            "timestamp" to FieldValue.serverTimestamp(),
            "reason_id" to flagReason.get("id").toString(),
            "reason_name" to flagReason.get("name_es").toString(),
            "app_version" to BuildConfig.appVersion
        )

        // Profile fields are added only for a logged-in user. The flag listener reaches this
        // method only after its own login check.
        if (AppUtils2.isLoggedIn(context)) {
            reportData["user_nickname"] = UalabeeUser.getInstance().getNickname()
            reportData["user_display_name"] = UalabeeUser.getInstance().getDisplayName()
            reportData["user_photo_url"] =
                java.lang.String.valueOf(FirebaseAuth.getInstance().currentUser?.photoUrl)
        }

        // No completion listener is attached, so the thanks toast below is shown as soon as the
        // write is started, whatever its outcome.
        AppUtils2.getFirestore()
            .document(docId)
            .set(reportData, SetOptions.merge())

        Toast.makeText(context,
            R.string.label_thanks_for_report,
            Toast.LENGTH_SHORT).show()

        // Logs report_stop_picture with the chosen reason, the picture's author and the picture's
        // city.
        val fbAnalyticsBundle = Bundle()
        fbAnalyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        fbAnalyticsBundle.putString("os", "android")
        fbAnalyticsBundle.putString("flag_reason_id", flagReason["id"].toString())
        fbAnalyticsBundle.putString("flag_reason_name", flagReason["name_es"].toString())
        fbAnalyticsBundle.putString("stop_id", stop.stopId)
        fbAnalyticsBundle.putInt("pic_id", stopPicture.id)
        fbAnalyticsBundle.putString("author_user_id", stopPicture.userId)
        fbAnalyticsBundle.putString("author_user_name", stopPicture.userDisplayName)
        fbAnalyticsBundle.putString("author_user_nick", stopPicture.userNickname)
        if (UalabeeUser.getInstance().getLocation() != null) {
            fbAnalyticsBundle.putDouble("lat",
                UalabeeUser.getInstance().getLocation()!!.latitude)
            fbAnalyticsBundle.putDouble("lng",
                UalabeeUser.getInstance().getLocation()!!.longitude)
        }
        fbAnalyticsBundle.putLong("user_birthday_timestamp",
            UalabeeUser.getInstance().getBirthdayTimestamp())
        fbAnalyticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        fbAnalyticsBundle.putString("city_id", stopPicture.cityId.toString())
        fbAnalyticsBundle.putString("city_name", stopPicture.cityName)
        AppUtils2.logEvent(context, "report_stop_picture", fbAnalyticsBundle)
    }

    /**
     * Passes the cached reasons to the dialog; choosing one reports the given picture. The cast
     * requires the adapter's context to be an AppCompatActivity.
     */
    private fun showFlagDialog(stopPicture: StopPicture) {
        val dialog = FlagReasonDialogFragment.newInstance(R.string.title_flag_reasons,
            AppUtils2.stopPictureFlagReasons as ArrayList<Any>,
            object : FlagReasonDialogFragment.OnReasonSelectedListener {
                override fun onReasonSelected(flagReasonRes: HashMap<*, *>?) {
                    reportPicture(stopPicture, flagReasonRes as HashMap<String, Any?>)
                }
            })
        dialog.show((context as AppCompatActivity).supportFragmentManager, "user_set_flag_reason")
    }

    /**
     * Holds only the thumbnail view; all overlay views live in the ReportDetailBinding made on
     * each click.
     */
    class PictureViewHolder(private val binding: StopPictureItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val picture: SimpleDraweeView

        init {
            picture = binding.picture
        }
    }

}
