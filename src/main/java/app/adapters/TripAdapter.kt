/*
 * Lists trips by their head sign and colors the trips whose shape matches the selected shape. The
 * constructor writes the trip list, selected shape id, color and route id into companion fields,
 * which the most recently built adapter overwrites. Binding reads the instance's own trips but
 * takes the selected shape id and color from those companion fields. Taps go through the companion
 * function onTripClick to the optional listener, along with the position from bind time.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.TextItemBinding
import app.util.AppUtils2.ItemClickListener
import com.fenrevo.fenrevo.objects.Trip

class TripAdapter(
    private val trips: ArrayList<Trip>, selectedShapeId: String?, selectedColor: String?, routeId: String?,
    private val onTripClicked: ItemClickListener?
) : RecyclerView.Adapter<TripAdapter.TripViewHolder?>() {
    class TripViewHolder(val binding: TextItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Taken when the holder is created, so rows that are not highlighted can go back to the
         * layout's original text colors.
         */
        val defaultTextColors = binding.name.textColors
    }

    init {
        Companion.trips = trips
        Companion.selectedShapeId = selectedShapeId
        Companion.selectedColor = selectedColor
        Companion.routeId = routeId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val binding = TextItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TripViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        bindTrip(holder, position)
    }

    fun bindTrip(holder: TripViewHolder, position: Int) {
        val trip = trips[position]
        // selectedShapeId and selectedColor here come from the companion, while trips is this
        // instance's list. When the shape matches, Color.parseColor must be able to read
        // selectedColor or it throws.
        if (trip.shapeId == selectedShapeId) {
            holder.binding.name.setTextColor(Color.parseColor(selectedColor))
        } else {
            holder.binding.name.setTextColor(holder.defaultTextColors)
        }
        holder.binding.name.text = trip.tripHeadSign
        // Sets the text to 12 sp on every bind.
        holder.binding.name.textSize = 12f
        holder.binding.root.setOnClickListener { v: View? ->
            onTripClick(
                this@TripAdapter,
                position,
                trip,
                v!!
            )
        }
    }

    override fun getItemCount(): Int {
        return trips.size
    }

    companion object {
        private var trips = ArrayList<Trip>()

        /**
         * JvmField exposes these as plain static fields to Java callers.
         */
        @JvmField
        var selectedShapeId: String? = null

        @JvmField
        var selectedColor: String? = null

        @JvmField
        var routeId: String? = null
        fun onTripClick(adapter: TripAdapter, position: Int, trip: Trip, v: View) {
            println("v = $v")
            // When no listener was given, the tap is only printed.
            adapter.onTripClicked?.onItemClick(position, trip)
        }
    }
}
