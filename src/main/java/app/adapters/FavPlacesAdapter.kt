/*
 * Shows favourite places followed by favourite stops in one RecyclerView, mapping each position to
 * one of the two lists. Place rows offer edit or add through their main button and delete through
 * the second button. Stop rows open the stop's detail screen on tap and offer delete. Constructor
 * arguments are copied into the companion, so the lists, city config, context and listeners are
 * shared by all instances and replaced by each new one. Any exception while binding is printed and
 * recorded to Crashlytics rather than thrown.
 */
package app.adapters

import app.databinding.MediaCardBinding
import app.util.AppUtils2
import app.util.UiHelpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.activities.EditPlaceActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop

class FavPlacesAdapter(myDatasetPlaces: ArrayList<FavPlace>, myDatasetStops: ArrayList<Stop>?,
                       configCiudad: ConfigCiudad, context: Context?, addPlaceListener: AppUtils2.AddPlaceListener,
                       deletePlaceListener: AppUtils2.DeletePlaceListener,
                       deleteStopClickListener: AppUtils2.DeleteStopListener,
                       private val editable: Boolean) :
    RecyclerView.Adapter<FavPlacesAdapter.FavPlaceViewHolder>() {

    companion object {
        private var myDatasetPlaces = ArrayList<FavPlace>()
        private var myDatasetStops = ArrayList<Stop>()
        private lateinit var confCiudad: ConfigCiudad
        private var context: Context? = null
        private var addPlaceListener: AppUtils2.AddPlaceListener? = null
        private var deletePlaceListener: AppUtils2.DeletePlaceListener? = null
        private var deleteStopClickListener: AppUtils2.DeleteStopListener? = null
    }


    init {
        FavPlacesAdapter.myDatasetPlaces = myDatasetPlaces
        // A null stop list becomes an empty list, so the counts and indexing below never see null.
        FavPlacesAdapter.myDatasetStops = myDatasetStops?: ArrayList()
        FavPlacesAdapter.confCiudad = configCiudad
        FavPlacesAdapter.context = context
        FavPlacesAdapter.addPlaceListener = addPlaceListener
        FavPlacesAdapter.deletePlaceListener = deletePlaceListener
        FavPlacesAdapter.deleteStopClickListener = deleteStopClickListener
    }


    /**
     * Hands the two button icons and the caption to the shared stop view holder; its other four
     * slots are null for this layout.
     */
    class FavPlaceViewHolder(val binding: MediaCardBinding) :
        UiHelpers.Companion.StopViewHolder(binding.root, binding.mediaButtonIcon, binding.mediaButtonIcon1, binding.mediaCaption, null, null, null, null)

    override fun getItemCount(): Int {
        /**
         * Places occupy the first positions and stops the rest, so 2 places and 3 stops give 5
         * rows.
         */
        return myDatasetPlaces.size + myDatasetStops.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavPlaceViewHolder {
        val binding = MediaCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FavPlaceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FavPlaceViewHolder, position: Int) {
        // Shadows the companion context; this one comes from the view and is used to build the
        // intents.
        val context: Context = holder.binding.mediaButtonIcon.context
        // Rows start unclickable; only the stop branch's setOnClickListener makes the row
        // clickable again.
        holder.itemView.isClickable = false
        holder.itemView.isFocusable = false
        try {
            if (position < myDatasetPlaces.size) {
                val place = myDatasetPlaces[position]
                holder.binding.mediaButtonFrame.visibility = View.VISIBLE
                holder.binding.mediaButtonFrame1.visibility = View.VISIBLE
                UiHelpers.bindStopOrPlace(holder, place, editable)
                holder.binding.mediaButtonFrame.setOnClickListener {
                    // Only a non-null empty id goes to the add listener; a null id falls to the
                    // edit branch.
                    if (place.id?.isEmpty() == true) {
                        addPlaceListener?.onPlaceSelected(place, null)
                    } else {
                        // The edit screen is started from the stored companion context, which must
                        // be an Activity or the cast throws. Its result comes back to that
                        // Activity's onActivityResult with request code 20.
                        val intent = Intent(context, EditPlaceActivity::class.java)
                        intent.putExtra("extra-config-ciudad", confCiudad)
                        intent.putExtra("extra-place", place)
                        (FavPlacesAdapter.context as Activity).startActivityForResult(intent, 20)
                    }
                }
                holder.binding.mediaButtonFrame1.setOnClickListener {
                    deletePlaceListener?.onDeletePlace(place)
                }
                // A place still at the 0,0 point has no delete button.
                if (place.location == GeoPoint(0.0,0.0)) {
                    holder.binding.mediaButtonFrame1.visibility = View.GONE
                }
            } else if (position < myDatasetPlaces.size + myDatasetStops.size) {
                holder.binding.mediaButtonIcon1.visibility = View.GONE
                holder.binding.mediaIcon.visibility = View.GONE
                // With the redesign flag off, the icon is fixed at 19 dp (for example 38 px at
                // density 2.0) and the extra icon is shown.
                if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")){
                    holder.binding.mediaButtonIcon.layoutParams.height = Math.round(19 * context.resources.displayMetrics.density)
                    holder.binding.mediaButtonIcon.layoutParams.width = Math.round(19 * context.resources.displayMetrics.density)
                    holder.binding.mediaButtonIcon.requestLayout()
                    holder.binding.mediaIcon.visibility = View.VISIBLE
                }
                holder.binding.mediaButtonFrame1.visibility = View.VISIBLE
                holder.binding.mediaButtonFrame1.isFocusable = true
                holder.binding.mediaButtonFrame1.isClickable = true
                holder.binding.mediaButtonFrame1.isEnabled = true
                holder.binding.mediaButtonFrame1.isEnabled = true
                // Stops follow the places, so with 2 places, position 3 reads stop index 1.
                val stop = myDatasetStops[position - myDatasetPlaces.size]
                UiHelpers.bindStopOrPlace(holder, stop, editable)
                holder.binding.mediaButtonFrame1.setOnClickListener {
                    deleteStopClickListener?.onDeleteStop(stop)
                }
                holder.itemView.setOnClickListener {
                    val intent = Intent(context, StopDetailsActivity::class.java)
                    intent.putExtra("extra-stop", stop)
                    intent.putExtra("extra-config-ciudad", confCiudad)
                    ContextCompat.startActivity(context, intent, null)
                }
                // The edit/add button is hidden for stops, leaving delete as the only button.
                holder.binding.mediaButtonFrame.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Binding errors are swallowed here, so a failing row stays partly bound instead of
            // crashing the list.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }


}
