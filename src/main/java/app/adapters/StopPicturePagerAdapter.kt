/*
 * Pages through up to three of a stop's pictures and ends with one add-picture page. Picture pages
 * show the photo, uploader and like count, and open the full pictures screen. The add page offers
 * the same screen through its button and starts a camera capture through its picture, after an
 * app-version check and several gates. Both actions log an analytics event first, and both expect
 * the context to be an Activity, since they start screens for a result.
 */
package app.adapters

import app.databinding.AddPictureItemBinding
import app.databinding.StopPictureItemBinding
import app.dialog.RateAppSheet
import app.util.AppUtils
import app.util.UiHelpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter

import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.StopPicturesActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopPicture
import com.fenrevo.fenrevo.objects.UalabeeUser

class StopPicturePagerAdapter(private val pictures: ArrayList<StopPicture>, private val context: Context, private val stop: Stop, private val config: ConfigCiudad): PagerAdapter() {

    /**
     * Copies the whole list first; init narrows it to the first three when there are more.
     */
    var visiblePictures = ArrayList(pictures.subList(0, pictures.size))

    init {
        // 5 pictures give 3 picture pages plus the add page, 4 in all; no pictures give just the
        // add page.
        if (pictures.size > 3) {
            visiblePictures = ArrayList(pictures.subList(0, 3))
        }

        // Empty entry rendered as the "add picture" page
        visiblePictures.add(StopPicture())
    }

    override fun getCount(): Int {
        return visiblePictures.size
    }

    /**
     * The object is the view returned by instantiateItem, so removing it undoes that call.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Logs a view_more_pictures event with user, stop and city data, plus location when known,
     * tagged by from ("picture" or "button"). It then opens the pictures screen with request code
     * 2; the cast fails unless the context is an AppCompatActivity.
     */
    private fun viewMorePictures(from: String) {
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        bundle.putString("stop_id", stop.stopId)
        bundle.putString("stop_lat", stop.stopLat)
        bundle.putString("stop_lng", stop.stopLon)
        bundle.putString("stop_address", stop.stopName)
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putInt("city_id", config.cityId)
        bundle.putString("city_name", config.cityName)
        bundle.putString("from", from)
        AppUtils.logEventFA(context, "view_more_pictures", bundle)
        val intent = Intent(context, StopPicturesActivity::class.java)
        intent.putExtra("extra-stop", stop)
        intent.putExtra("extra-config-ciudad", config)
        ActivityCompat.startActivityForResult(context as AppCompatActivity, intent, 2, null)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(context)
        val view: View
        // Entries whose id is -1 get the add layout; every other entry is a real picture page.
        if (visiblePictures[position].id != -1) {
            val binding = StopPictureItemBinding.inflate(layoutInflater)
            view = binding.root
            binding.picture.isEnabled = false
            val picture = visiblePictures[position]
            binding.img.setImageURI(picture.uri)
            binding.userProfileImg.setImageURI(picture.userPhotoUrl)
            binding.nickname.text = picture.userNickname.toString()
            binding.likesCount.text = picture.likesCount.toString()
            view.setOnClickListener {
                viewMorePictures("picture")
            }
        } else {
            val binding = AddPictureItemBinding.inflate(layoutInflater)
            view = binding.root
            // Checks the full list, not the visible one, so the see-more button hides only when
            // the stop has no pictures at all.
            if (pictures.size == 0)
                binding.button.visibility = View.GONE
            binding.button.setOnClickListener {
                viewMorePictures("button")
            }
            binding.picture.setOnClickListener {
                // An outdated app gets an update request sheet and nothing else happens, not even
                // the event below.
                if(!UiHelpers.isAppVersionUpToDate()) {
                    val fragment = RateAppSheet.newInstance()
                    fragment.show((context as AppCompatActivity).supportFragmentManager, "update_app_request")
                    return@setOnClickListener
                }
                val bundle = Bundle()
                bundle.putString("user_id", UalabeeUser.getInstance().userId)
                bundle.putString("os", "android")
                bundle.putString("stop_id", stop.stopId)
                bundle.putString("user_display_name", UalabeeUser.getInstance().displayName)
                bundle.putString("user_nickname", UalabeeUser.getInstance().nickname)
                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                bundle.putInt("city_id", config.cityId)
                bundle.putString("city_name", config.cityName)
                bundle.putString("touchedFrom", "thumbnail")
                AppUtils.logEventFA(context, "click_upload_stop_pic", bundle)
                // The gates run in order and the first failing one wins: network, then profile
                // setup, then the upload block count, which stops uploads at 3 or more.
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.openNetworkSettings(context, false, true)
                } else if (!UalabeeUser.getInstance().isInitProfileSetup) {
                    UiHelpers.showCompleteProfileDialog(config.cityId, context)
                } else if (UalabeeUser.getInstance().disableStopPictureUploads >= 3) {
                    Toast.makeText(context, R.string.you_cant_upload_more_pictures, Toast.LENGTH_LONG).show()
                } else {
                    // The capture intent is built twice with the same temp file name; a null means
                    // no intent could be made, and a toast shows instead. The photo comes back to
                    // the Activity with request code 1.
                    if (AppUtils.getTakePictureIntent(context, "tmp_stop_pic.webp") != null)
                        ActivityCompat.startActivityForResult(context as Activity, AppUtils.getTakePictureIntent(context, "tmp_stop_pic.webp")!!, 1, null)
                    else
                        Toast.makeText(context, "Fail", Toast.LENGTH_LONG).show()
                }
            }
        }

        // The page view itself is the key object, which isViewFromObject matches by equality.
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
