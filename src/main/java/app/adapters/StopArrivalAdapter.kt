/*
 * Shows a stop's arrivals as a vertical timeline, one row per StopArrival, with its route name, a
 * scrolling description and a rounded swatch in the route colour. Delete taps are handed to the
 * StopArrivalDeleteListener, and setArrivals can swap in a new list.
 */
package app.adapters

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.databinding.StopArrivalItemBinding
import app.util.AppUtils2
import com.facebook.drawee.drawable.RoundedColorDrawable
import com.github.vipulasri.timelineview.TimelineView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.StopArrival

class StopArrivalAdapter(
    var stopEditArrivals: ArrayList<StopArrival>,
    val context: Context,
    val onDeleteClicked: AppUtils2.StopArrivalDeleteListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    inner class ArrivalViewHolder(var binding: StopArrivalItemBinding) : ViewHolder(binding.root)


    /**
     * Asks the timeline library to classify the row from its position and itemCount, so rows of
     * each kind get their own view pool even though onCreateViewHolder inflates one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArrivalViewHolder {
        val binding =
            StopArrivalItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ArrivalViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindArrival(holder as ArrivalViewHolder, position)
    }

    fun bindArrival(holder: ArrivalViewHolder, position: Int) {

        // Uses adapterPosition rather than the position argument. route is dereferenced with !!,
        // so an arrival without a route throws here.
        val arrival = stopEditArrivals[holder.adapterPosition]


        holder.binding.routeNameText.text = arrival.trip.route!!.routeName
        holder.binding.routeDescText.text = arrival.trip.route!!.routeDesc
        // Marquee scrolling runs only while the view is selected, hence isSelected, and it repeats
        // twice before stopping.
        holder.binding.routeDescText.ellipsize = TextUtils.TruncateAt.MARQUEE
        holder.binding.routeDescText.isSingleLine = true
        holder.binding.routeDescText.marqueeRepeatLimit = 2
        holder.binding.routeDescText.isSelected = true


        var color = 0
        try {
            // A leading # is added when it is missing, e.g. "1E88E5" becomes "#1E88E5". A null or
            // unparsable colour leaves 0, a transparent swatch, and the exception is sent to
            // Crashlytics.
            color = Color.parseColor(
                if (arrival.trip.route!!.routeColor!!.contains("#")) arrival.trip.route!!.routeColor else "#" + arrival.trip.route!!.routeColor
            )
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        val roundedColorDrawable = RoundedColorDrawable(color)
        roundedColorDrawable.setRadius(AppUtils2.dpToPxFloat(12f, context))
        holder.binding.routeColorView.background = roundedColorDrawable

        holder.binding.deleteButton.setOnClickListener {
            // The position is read at click time, so removals made after binding are taken into
            // account. NO_POSITION means the row is leaving the list, and the tap is dropped.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            onDeleteClicked.onDelete(stopEditArrivals[pos])
        }
    }

    override fun getItemCount(): Int {
        return stopEditArrivals.size
    }

    fun setArrivals(stopEditArrivals: ArrayList<StopArrival>) {
        // Only the reference is swapped and no notify call is made here, so the caller must notify
        // the adapter.
        this.stopEditArrivals = stopEditArrivals
    }
}
