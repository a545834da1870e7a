/*
 * Shows a list of Stop objects as timeline rows in one of two layouts, chosen once by the
 * tripDescription flag. Each holder styles its timeline marker and lines with the given color
 * string, and the line shape comes from the row's view type, which depends on its position in the
 * list. In the plain list layout a row shows deduplicated transfer routes, nearby and affected
 * indicators, a one-time entrance animation and a scrolling name. Taps go to the
 * OnStopClickListener, and the preview button opens SearchPreviewActivity. In the trip-description
 * layout a row only gets its name, a text color and a tap handler.
 */
package app.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.databinding.ItemStopBinding
import app.databinding.ItemTripDescStopBinding
import app.util.AppUtils2
import com.github.vipulasri.timelineview.TimelineView
import com.google.gson.JsonArray
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.MapsActivity
import com.fenrevo.fenrevo.activities.SearchPreviewActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop

class StopAdapter(
    private var stops: ArrayList<Stop>,
    private val color: String,
    private val context: Context,
    private val onItemClicked: AppUtils2.OnStopClickListener,
    private val tripDescription: Boolean,
    private val defaultTextColor: Int?,
    private val animatedTextColor: Int?,
    private val cityConfig: ConfigCiudad?
) : RecyclerView.Adapter<StopAdapter.StopViewHolder>() {

    /**
     * Highest adapter position that has played the entrance animation. Starting at -1 lets
     * position 0 animate. A row animates only the first time scrolling forward reaches it; going
     * back to lower positions does not replay it.
     */
    private var lastAnimatedPosition = -1

    /* ---------------- ViewHolder ---------------- */

    inner class StopViewHolder(val binding: ViewBinding, viewType: Int) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Runs once per holder, so the timeline style is fixed at creation; RecyclerView reuses a
         * holder only for rows of the same view type, so the line shape stays valid.
         */
        init {
            // The lookup returns null when the inflated layout has no timeline view, and then all
            // styling is skipped.
            val timeline = itemView.findViewById<TimelineView>(R.id.timeline)

            if (timeline != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so a bad color fails holder creation.
                timeline.marker = BitmapDrawable(
                    context.resources,
                    AppUtils2.createMarkerBitmap(context, Color.parseColor(color), 16f)
                )
                timeline.alpha = 0.5f
                timeline.setStartLineColor(Color.parseColor(color), 0)
                timeline.setEndLineColor(Color.parseColor(color), 0)
                // initLine uses the view type from getItemViewType to draw the start, middle or
                // end line shape.
                timeline.initLine(viewType)
            }
        }
    }

    /* ---------------- Setters ---------------- */

    fun setStops(stops: ArrayList<Stop>) {
        this.stops = stops
    }

    /* ---------------- Adapter methods ---------------- */

    override fun getItemCount(): Int = stops.size

    override fun getItemViewType(position: Int): Int {
        // The type depends on both position and count, so the first and last rows get types
        // different from middle rows; a one-stop list gets its own type.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StopViewHolder {
        // bindStop casts holder.binding to the class picked here, which works because
        // tripDescription is a val and cannot change between create and bind.
        val binding: ViewBinding = if (tripDescription)
            ItemTripDescStopBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        else
            ItemStopBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return StopViewHolder(binding, viewType)
    }

    override fun onBindViewHolder(holder: StopViewHolder, position: Int) {
        bindStop(holder, position)
    }

    /* ---------------- Main binding ---------------- */

    private fun bindStop(holder: StopViewHolder, position: Int) {
        // The row reads its stop through holder.adapterPosition, not the position argument; the
        // click handlers below do the same.
        val stop = stops[holder.adapterPosition]

        if (tripDescription) {
            val binding = holder.binding as ItemTripDescStopBinding
            binding.stopNameText.setOnClickListener {
                onTripStopClicked(holder, stop, it)
            }

            // When the matching color is null, the text color is not set and the view keeps
            // whatever color it already had.
            if (stop.isAnimate) {
                animatedTextColor?.let { binding.stopNameText.setTextColor(it) }
            } else {
                defaultTextColor?.let { binding.stopNameText.setTextColor(it) }
            }
        } else {

            val binding = holder.binding as ItemStopBinding
            if (stop.transfers.isNotEmpty()) {
                binding.transfersRecycler.visibility = View.VISIBLE

                // Each transfer contributes its routes_to_transfer array, and a missing key adds
                // nothing. Transfers holding [r1, r2] and [r2, r3] give [r1, r2, r2, r3].
                val allRoutes = stop.transfers
                    .flatMap { it["routes_to_transfer"]?.asJsonArray ?: JsonArray() }

                // distinctBy keeps the first element for each route_id, so the example becomes
                // [r1, r2, r3]; elements without a route_id all share the null key and collapse to
                // one.
                val uniqueRoutes = allRoutes
                    .distinctBy { it.asJsonObject["route_id"] }

                // A new RouteListAdapter is built on every bind, from a copy of the deduplicated
                // list.
                binding.transfersRecycler.adapter = RouteListAdapter(ArrayList(uniqueRoutes))
            } else {
                binding.transfersRecycler.visibility = View.GONE
            }
            binding.previewButton.setOnClickListener {
                openStopPreview(stop, it)
            }


            // The preview button is offered only for nearby stops, so openStopPreview is reachable
            // only from those rows.
            if (stop.isNearby) {
                binding.nearbyIndicator.visibility = View.VISIBLE
                binding.previewButton.visibility = View.VISIBLE
            } else {
                binding.nearbyIndicator.visibility = View.GONE
                binding.previewButton.visibility = View.GONE
            }

            binding.affectedIndicator.visibility = if (stop.affected) View.VISIBLE else View.GONE

            // Only list-layout rows animate; trip-description rows never touch
            // lastAnimatedPosition.
            animateItemEntrance(holder.binding.root, holder.adapterPosition)

            binding.stopNameText.ellipsize = TextUtils.TruncateAt.MARQUEE
            binding.stopNameText.isSingleLine = true
            binding.stopNameText.marqueeRepeatLimit = 2
            // The marquee scrolls only while the view is selected, and it stops after two passes.
            binding.stopNameText.isSelected = true

            binding.stopContainer.setOnClickListener {
                onStopTapped(holder, stop, it)
            }

            // The options button reports through the long-press callback, not the tap callback.
            binding.stopOptionsButton.setOnClickListener {
                onStopLongClicked(holder, stop, it)
            }
        }

        // The name is set after the layout-specific part. A null or empty name falls back to the
        // stop_name_null string for both the text and the accessibility description.
        if (!stop.stopName.isNullOrEmpty()) {
            if (tripDescription) {
                val binding = holder.binding as ItemTripDescStopBinding
                binding.stopNameText.text = stop.stopName
                binding.stopNameText.contentDescription = "Parada de la calle ${stop.stopName}"
            } else {
                val binding = holder.binding as ItemStopBinding
                binding.stopNameText.text = stop.stopName
                binding.stopNameText.contentDescription = "Parada de la calle ${stop.stopName}"
            }
        } else {
            if (tripDescription) {
                val binding = holder.binding as ItemTripDescStopBinding
                binding.stopNameText.setText(R.string.stop_name_null)
                binding.stopNameText.contentDescription = "Parada de la calle ${context.getString(R.string.stop_name_null)}"
            } else {
                val binding = holder.binding as ItemStopBinding
                binding.stopNameText.setText(R.string.stop_name_null)
                binding.stopNameText.contentDescription = "Parada de la calle ${context.getString(R.string.stop_name_null)}"
            }
        }
    }

    private fun animateItemEntrance(view: View, position: Int) {
        // Only positions beyond the last animated one start the animation, so the value only
        // grows.
        if (position > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_up))
            lastAnimatedPosition = position
        }
    }

    /* ---------------- Click handlers ---------------- */

    private fun onStopTapped(holder: StopViewHolder, stop: Stop, view: View) {
        onItemClicked.onStopTap(holder.adapterPosition, stop)
    }

    private fun onStopLongClicked(holder: StopViewHolder, stop: Stop, view: View) {
        onItemClicked.onStopLongPress(holder.adapterPosition, stop)
    }

    private fun openStopPreview(stop: Stop, view: View) {
        // The started screen gets the stop name, its latLng as "position-a", the city config
        // (which may be null) and the ad rotation time.
        val searchPreviewIntent = Intent(context, SearchPreviewActivity::class.java)
        searchPreviewIntent.putExtra("extra-start-location-address", stop.stopName)
        searchPreviewIntent.putExtra("position-a", stop.latLng)
        searchPreviewIntent.putExtra("extra-config-ciudad", cityConfig)
        // The value is read from a MapsActivity static at click time, not when the row is bound.
        searchPreviewIntent.putExtra("ads-rotation-time-stop-details", MapsActivity.adsRotationTimeStopDetails)
        context.startActivity(searchPreviewIntent)
    }

    /**
     * Trip-description rows use the same onStopTap callback as list rows.
     */
    private fun onTripStopClicked(holder: StopViewHolder, stop: Stop, view: View) {
        onItemClicked.onStopTap(holder.adapterPosition, stop)
    }
}
