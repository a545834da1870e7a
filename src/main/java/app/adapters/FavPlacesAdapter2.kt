/*
 * Feeds a RecyclerView with favourite places followed by saved stops, in one of two layouts chosen
 * by compactMode. The places, stops and city config are held in the companion object, so every
 * adapter instance shares them and building a new adapter replaces what earlier ones bind.
 * onBindViewHolder sends each row to bindItem or bindCompactItem, which map the position to a
 * place, a stop or, in the full layout only, the closing add-a-favourite row. Tapping a place
 * calls the AddPlaceListener; tapping a stop logs an analytics event and opens the stop details
 * screen.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.CardItemBinding
import app.util.UiHelpers.Companion.bindStopOrPlace
import app.util.UiHelpers.Companion.StopViewHolder
import app.util.AppUtils2.AddPlaceListener
import app.util.AppUtils2.dpToPx
import app.util.AppUtils2.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser

/**
 * The myDataset, stops and configCiudad arguments are not kept per instance; init copies them into
 * the shared companion fields.
 */
class FavPlacesAdapter2(
    myDataset: ArrayList<FavPlace>,
    stops: ArrayList<Stop>?,
    configCiudad: ConfigCiudad,
    private val clickListener: AddPlaceListener,
    private val compactMode: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Passes the card's root, icon, icon background and title to StopViewHolder and null for its
     * other four view slots; the fields below expose the same card views, plus the subtitle and
     * frame, to this adapter.
     */
    class FavPlaceViewHolder(private val binding: CardItemBinding) : StopViewHolder(
        binding.root,
        binding.cardItemTitleIcon,
        binding.cardItemTitleThumb,
        binding.cardItemTitle,
        null,
        null,
        null,
        null
    ) {
        val nameText: TextView = binding.cardItemTitle
        val iconView: ImageView = binding.cardItemTitleIcon
        val iconBgView: ImageView = binding.cardItemTitleThumb
        /**
         * Hidden on every bind by onBindViewHolder.
         */
        val addressView: TextView = binding.cardItemSubtitle
        val goToFavContainer: FrameLayout = binding.cardItemFrame

    }

    // The last fav place is the "add a favourite" entry, shown after the stops
    private fun bindItem(holder: FavPlaceViewHolder, position: Int, context: Context) {
        // Positions 0 to favPlaces.size - 2 are ordinary places, because the last element is held
        // back for the final row; with 3 places and 2 stops, positions 0 and 1 are places 0 and 1.
        if (position < favPlaces.size - 1) {
            val favPlace = favPlaces[position]
            bindStopOrPlace(holder, favPlace, compactMode)
            holder.itemView.setOnClickListener {
                clickListener.onPlaceSelected(
                    favPlace,
                    null
                )
            }
        } else {
            // Stops take the positions from favPlaces.size - 1 up to this bound, which is one
            // below getItemCount; with 3 places and 2 stops it is 4, so positions 2 and 3 are
            // stops. A null stops list gives 0 and sends the remaining position straight to the
            // add row.
            val stopNumber = if (stops == null) 0 else favPlaces.size + stops!!.size - 1
            if(position < stopNumber) {
                if (stops != null) {
                    // Subtracting favPlaces.size - 1 rebases the position onto the stop list: in
                    // the example, position 2 becomes stop 0 and position 3 becomes stop 1.
                    val stop = stops!![position - (favPlaces.size - 1)]
                    bindStopOrPlace(holder, stop, compactMode)
                    holder.itemView.setOnClickListener {
                        val params = Bundle()
                        // The event identifies user, city and stop; latitude and longitude are
                        // added only when the stop has a latLng.
                        params.putString("user_id", UalabeeUser.getInstance().userId)
                        params.putString("os", "android")
                        params.putString("city_id", confCiudad.cityId.toString())
                        params.putString("stop_id", stop.stopId)
                        params.putString("stop_name", stop.stopName)
                        stop.latLng?.latitude?.let { params.putDouble("stop_lat", it) }
                        stop.latLng?.longitude?.let { params.putDouble("stop_lon", it) }
                        params.putString("from", "menu")
                        logEvent(context, "fav_stop_click", params)
                        // The launch casts the row's context to Activity, so the list must be
                        // hosted directly by an Activity or the tap throws ClassCastException
                        // outside onBindViewHolder's catch.
                        val intent = Intent(context, StopDetailsActivity::class.java)
                        intent.putExtra("extra-stop", stop)
                        intent.putExtra("extra-config-ciudad", confCiudad)
                        (holder.itemView.context as Activity).startActivityForResult(intent, 26)
                    }
                }
            } else {
                // Only the last position reaches here; subtracting the stop count maps it to the
                // final fav place, e.g. position 4 minus 2 stops gives favPlaces[2]. With an empty
                // favPlaces the index goes negative and the bind ends in onBindViewHolder's catch.
                val favPlace = favPlaces[position - (stops?.size?:0)]
                with(holder as FavPlaceViewHolder) {

                    // The place's own name is not shown; the row gets the add-a-favourite label in
                    // the accent colour.
                    nameText.text = context.getString(R.string.add_a_fav)
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.secondaryDarkColor))
                    itemView.setOnClickListener {
                        clickListener.onPlaceSelected(favPlace, null)
                    }
                    // The "favourite_icon" preference, false when unset, picks the style: a map
                    // icon with both views tinted primaryColor, or a home icon tinted grey_100 on
                    // a colorPrimary600 background.
                    if (PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("favourite_icon", false)
                    ) {
                        iconView.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_map
                            )
                        )
                        iconBgView.imageTintList =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primaryColor))
                        iconView.imageTintList =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primaryColor))
                    } else {
                        iconView.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_home_black_24dp
                            )
                        )
                        iconBgView.imageTintList =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary600))
                        iconView.imageTintList =
                            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey_100))
                    }
                }
            }
        }
    }

    /**
     * Counts every fav place, the add entry included, plus the stops; a null stops list counts as
     * none.
     */
    override fun getItemCount(): Int {
        return favPlaces.size + (stops?.size?:0)
    }

    /**
     * Unlike bindItem, the compact layout has no add row: all fav places come first, the last one
     * bound like any other, then all stops.
     */
    private fun bindCompactItem(holder: FavPlaceViewHolder, position: Int, context: Context) {
        val params: ViewGroup.MarginLayoutParams = holder.goToFavContainer.getLayoutParams() as ViewGroup.MarginLayoutParams
        // Sets a 2dp left margin on the frame; bindItem never sets this margin.
        params.setMargins(dpToPx(2f, context), 0, 0, 0)
        holder.goToFavContainer.setLayoutParams(params)
        if (position < favPlaces.size) {
            val favPlace = favPlaces[position]
            bindStopOrPlace(holder, favPlace, compactMode)
            holder.itemView.setOnClickListener {
                clickListener.onPlaceSelected(
                    favPlace,
                    null
                )
            }
        } else {
            // Here the bound equals getItemCount, so each position past the places is a stop; with
            // 3 places and 2 stops, positions 3 and 4 map to stops 0 and 1.
            val stopNumber = if (stops == null) 0 else favPlaces.size + stops!!.size
            if(position < stopNumber) {
                if (stops != null) {
                    val stop = stops!![position - favPlaces.size]
                    bindStopOrPlace(holder, stop, compactMode)
                    holder.itemView.setOnClickListener {
                        // Logs the same event and opens the same details screen as the full
                        // layout's stop rows.
                        val params = Bundle()
                        params.putString("user_id", UalabeeUser.getInstance().userId)
                        params.putString("os", "android")
                        params.putString("city_id", confCiudad.cityId.toString())
                        params.putString("stop_id", stop.stopId)
                        params.putString("stop_name", stop.stopName)
                        stop.latLng?.latitude?.let { params.putDouble("stop_lat", it) }
                        stop.latLng?.longitude?.let { params.putDouble("stop_lon", it) }
                        params.putString("from", "menu")
                        logEvent(context, "fav_stop_click", params)
                        val intent = Intent(context, StopDetailsActivity::class.java)
                        intent.putExtra("extra-stop", stop)
                        intent.putExtra("extra-config-ciudad", confCiudad)
                        (holder.itemView.context as Activity).startActivityForResult(intent, 26)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Any exception while binding, such as an index outside the lists, is printed and sent to
        // Crashlytics instead of crashing, leaving the row partly bound.
        try {
            with(holder as FavPlaceViewHolder) {

                val context = this.iconView.context
                if(compactMode) {
                    bindCompactItem(this, position, context)
                } else {
                    bindItem(this, position, context)
                }
                // Runs after either bind path, so no row ever shows the subtitle.
                addressView.visibility = View.GONE


            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // create a new view
        val binding: CardItemBinding = CardItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Every row is full width and 50dp tall, with 10dp left and bottom margins.
        val params = GridLayoutManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(50f, parent.context))
        params.setMargins(dpToPx(10f, parent.context), 0, 0, dpToPx(10f, parent.context))


        // set the view's size, margins, paddings and layout parameters

        binding.root.layoutParams = params
        // There is a single view type, so places, stops and the add row all share this holder.
        return FavPlaceViewHolder(binding)
    }



    /**
     * Runs on each construction and overwrites the shared companion fields, so the most recently
     * created adapter's data is what every instance binds.
     */
    init {
        favPlaces = myDataset
        Companion.stops = stops
        confCiudad = configCiudad
    }


    /**
     * Read by getItemCount and both bind methods; confCiudad is lateinit and is read only inside
     * stop click listeners, after init has set it.
     */
    companion object {
        var favPlaces: ArrayList<FavPlace> = ArrayList()
        var stops: ArrayList<Stop>? = ArrayList()
        lateinit var confCiudad: ConfigCiudad
    }
}
