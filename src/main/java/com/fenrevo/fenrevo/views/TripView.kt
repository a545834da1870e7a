/*
 * A ConstraintLayout that shows one leg of a trip: origin and destination, route name and
 * transport icon, departure time with realtime data, a reports button and a collapsible list of
 * stops. The setters only store their values and then call invalidate and requestLayout. The data
 * is bound to views in onDraw, once per drawn flag, and only after both setTrip and
 * setConfigCiudad have run. Each later setTrip raises tripChanged, so the next draw pushes the new
 * stops into the existing adapter and refreshes the times. The reports button opens stop or route
 * details, and the stops row toggles the list and reports the pager position.
 */
package com.fenrevo.fenrevo.views

import app.adapters.StopAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UserReport
import app.databinding.TripViewBinding
import styles.TripViewStyleable
import app.util.AppUtils2
import app.util.ImageUtils
import util.TimeFormatter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SetTextI18n")
class TripView : ConstraintLayout {
    private lateinit var binding: TripViewBinding
    /**
     * The property initializer runs before the constructor body, so the inflater is ready when the
     * binding is inflated there.
     */
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    @ColorInt private var accentColor: Int = 0
    @ColorInt private var textColor: Int = 0

    private lateinit var trip: Leg

    /**
     * In onDraw, 0 selects the primary marker and box icons and any other value selects the
     * alternate ones.
     */
    private var order: Int = 0

    /**
     * Set by setTrip and cleared by onDraw once the stop list and times have been refreshed.
     */
    private var tripChanged: Boolean = false

    private lateinit var configCiudad: ConfigCiudad

    private var stopClickListener: AppUtils2.StopClickListener? = null

    @SuppressLint("ClickableViewAccessibility")
    private var seeAllStopsListener: AppUtils2.SeeAllStopsListener? = null

    /**
     * When true, the full header is shown. When false, onMeasure caps the height and the stops row
     * reads as the see-all-stops text.
     */
    private var wrapContent: Boolean = true

    /**
     * -1 means no pager position was set, and then toggling the stops notifies no listener.
     */
    private var positionOnViewPager = -1

    /**
     * Guards the one-time binding in onDraw. resetDrawn clears it so the next draw binds
     * everything again.
     */
    private var drawn = false

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs) {
        binding = TripViewBinding.inflate(inflater, this, true)
        // ViewGroups skip onDraw by default, and all data binding happens in onDraw, so drawing
        // must be enabled.
        setWillNotDraw(false)

        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            TripViewStyleable.tripViewAttrs,
            0, 0)

        try {
            // Indices 0, 1 and 2 are positions in TripViewStyleable.tripViewAttrs. Both colors
            // fall back to purple_200.
            wrapContent = styledAttributes.getBoolean(0, true)
            accentColor = styledAttributes.getColor(1, ContextCompat.getColor(context, R.color.purple_200))
            textColor = styledAttributes.getColor(2, ContextCompat.getColor(context, R.color.purple_200))
            
            // This only forces the views visible. When wrapContent is false, they keep the
            // visibility set in the layout.
            if (wrapContent) {
                binding.tripCont.visibility = View.VISIBLE
                binding.tvTime.visibility = View.VISIBLE
                binding.ivRealtime.visibility = View.VISIBLE
                binding.reportsButton.visibility = View.VISIBLE
                binding.vehicleIconBox.visibility = View.VISIBLE
            }
        } finally {
            // In finally, so the TypedArray is recycled even if reading an attribute throws.
            styledAttributes.recycle()
        }
    }

    private fun onReportsClick(view: View) {
        val leg = trip
        // Only the first report is checked. With no reports at all, the stop screen opens.
        if (leg.reportsAffected.isEmpty() || leg.reportsAffected[0].entityTypeId.equals("stop")) {
            // The second argument is the negation of the origin's affected flag, and the transport
            // type is looked up by the leg's id.
            val stop = Stop(
                leg,
                !leg.from.affected,
                AppUtils2.getTransportationTypeById(configCiudad.transportTypes, leg.transportTypeId)
            )
            val stopReportTypes = ArrayList<UserReport>()
            val intent = Intent(
                context,
                StopDetailsActivity::class.java
            )
            intent.putExtra("extra-stop", stop)
            intent.putExtra("extra-config-ciudad", configCiudad)
            intent.putExtra("extra-stop-report-types", stopReportTypes)
            intent.putExtra("extra-open-reports", true)
            ContextCompat.startActivity(context, intent, bundleOf())
        } else if (this::route.isInitialized) {
            val intent = Intent(context, RouteDetailsActivity::class.java)
            intent.putExtra("extra-config-ciudad", configCiudad)
            intent.putExtra("extra-shape-id", leg.shapeId)
            // The cast selects the Parcelable overload of putExtra.
            intent.putExtra("extra-route", route as Parcelable)
            intent.putExtra("extra-open-status", true)
            ContextCompat.startActivity(context, intent, bundleOf())
        }
    }

    /**
     * Flips the stop list between shown and gone, swaps the chevron to match, then passes this
     * view's pager position to the see-all listener.
     */
    private fun onToggleStopsClick(view: View) {
        if (binding.rvStops.visibility == View.VISIBLE) {
            binding.ivToggle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron))
            binding.rvStops.visibility = GONE
        } else {
            binding.ivToggle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_up))
            binding.rvStops.visibility = VISIBLE
        }
        if(positionOnViewPager!=-1)
            seeAllStopsListener?.onSeeAllStopsClicked(positionOnViewPager)
    }

    /**
     * Opens the list without notifying the see-all listener, unlike a tap on the stops row.
     */
    fun expandStops() {
        binding.ivToggle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_up))
        binding.rvStops.visibility = VISIBLE
    }

    val tripCont: ConstraintLayout
        get() = binding.tripCont

    fun resetDrawn() {
        drawn = false
    }

    private lateinit var route: Route

    /**
     * The time shown is chosen by precedence: the scheduled start, then realStartTime if present,
     * then the realtime arrival string if the leg is realtime. Realtime text such as "5 min." is
     * shown as "5'".
     */
    fun updateTimes() {
        val locale: Locale = Locale.getDefault()

        // 24-hour pattern, so a start at 2:05 PM shows as 14:05.
        val simpleDateFormat: DateFormat = SimpleDateFormat("HH:mm", locale)
        val leg = trip
        // startTime is treated as epoch milliseconds through Date(long).
        binding.tvTime.text = simpleDateFormat.format(Date(leg.startTime))
        if (leg.realStartTime != null) binding.tvTime.text =
            simpleDateFormat.format(Date(leg.realStartTime!!))
        if (leg.isRealtime) {
            binding.ivRealtime.visibility = VISIBLE
            val realtimeArrival: String? = leg.realtimeArrival
            if (realtimeArrival != null && !realtimeArrival.equals("")) {
                binding.tvRealtime.text =
                    TimeFormatter.formatTime(realtimeArrival, true, true)
                // This overwrites the formatted start with the arrival string exactly as received.
                binding.tvTime.text = realtimeArrival
            } else {
                val realtimeText: String? = leg.realtimeText
                //if not null, must contain minutes
                if (realtimeText != null && !realtimeText.equals("")) {
                    binding.tvRealtime.text = realtimeText.replace(" min.", "'")
                    leg.realStartTime?.let { binding.tvTime.text =
                        simpleDateFormat.format(Date(it)) }
                }
            }
        } else {
            // Without realtime, only the icon is hidden. tvRealtime keeps whatever text it had
            // before.
            binding.ivRealtime.visibility = GONE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Both lateinit fields must be set before binding. drawn limits this block to one run
        // until resetDrawn is called.
        if (this::trip.isInitialized && this::configCiudad.isInitialized && !drawn) {
            val leg = trip
            val configCiudad = configCiudad

            binding.tvFrom.text = leg.from.name
            binding.tvTo.text = leg.to.name

            val transportationType = AppUtils2.getTransportationTypeById(configCiudad.transportTypes, leg.transportTypeId)

            if (wrapContent) {
                binding.tvRoute.text = leg.route

                val controller =
                    Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(transportationType?.icon))
                        .setAutoPlayAnimations(true)
                        .build()
                binding.ivTransport.setController(controller)

                // only cities 21 and 22 show the headsign
                if (configCiudad.cityId == 21 || configCiudad.cityId == 22) {
                    // A null or empty headsign clears the text, and the visibility is left
                    // unchanged.
                    if (leg.headsign != null) {
                        if (leg.headsign!!.length > 0) {
                            binding.tvHeadsign.text = leg.headsign
                            binding.tvHeadsign.visibility = VISIBLE
                        } else binding.tvHeadsign.text = ""
                    } else binding.tvHeadsign.text = ""
                } else {
                    binding.tvHeadsign.text = ""
                }
                updateTimes()

                // The button shows when either endpoint is affected or the leg has at least one
                // report.
                if (leg.from.affected || leg.to.affected) {
                    binding.reportsButton.visibility = VISIBLE
                } else {
                    //show report button if trip has reports
                    if (leg.reportsAffected.size > 0) binding.reportsButton.visibility = VISIBLE else binding.reportsButton.visibility =
                        GONE
                }

                // The listener is attached only once, so binding again after resetDrawn doesn't
                // replace it.
                if (!binding.reportsButton.hasOnClickListeners()) binding.reportsButton.setOnClickListener { this.onReportsClick(it) }
            }

            //stops
            if (leg.details?.getReducedRouteStops() != null && leg.details?.getReducedRouteStops()?.size == 0) {
                // Stops are hidden only when the reduced list exists and is empty. Null details
                // fall through to the else branch.
                binding.layoutStops.visibility = GONE
            } else {
                val transportationTypeColor = transportationType?.color
                // The box is visible whenever wrapContent was set in the constructor, so the flat
                // icon loads in that case.
                if (binding.vehicleIconBox.visibility == VISIBLE) ImageUtils.loadImage(
                    transportationType?.flatIcon, binding.ivVehicleIcon, context
                )
                // A tap reads trip at tap time, so the listener gets the leg from the latest
                // setTrip. Long presses are ignored.
                val listener: AppUtils2.OnStopClickListener = object : AppUtils2.OnStopClickListener {
                    override fun onStopTap(position: Int, stop: Stop) {
                        stopClickListener?.onStopClicked(stop, trip)
                    }

                    override fun onStopLongPress(position: Int, stop: Stop) { }
                }
                // The adapter is created only when the transport type has a color. Without one,
                // rvStops has no adapter and the refresh below skips setStops.
                if (transportationTypeColor != null) {
                    val stops = trip.details?.getReducedRouteStops() ?: ArrayList<Stop>()
                    binding.rvStops.adapter = StopAdapter(
                        stops, transportationTypeColor, context, listener,
                        true, textColor, accentColor, configCiudad
                    )
                }

                // Duration is divided by 60 with integer division, so 930 gives "15".
                val stopsInfo = if (wrapContent) context.getString(R.string.number_of_stops_trip,
                    trip.details?.getReducedRouteStops()?.size.toString(), (trip.duration / 60).toString()) else context.getString(
                    R.string.see_all_stops
                )
                binding.tvStopsInfo.text = stopsInfo
                binding.layoutStops.setOnClickListener { v: View -> onToggleStopsClick(v) }
            }
            drawn = true
        }

        // This also runs on the first draw after setTrip, right after the binding block, because
        // setTrip always raises the flag.
        if (tripChanged) {
            // The visibility is saved and restored so that refreshing the data keeps the list open
            // or closed as the user left it.
            val previousVisibility = binding.rvStops.visibility

            val leg = trip
            if (leg.details?.getReducedRouteStops() != null && binding.rvStops.adapter != null) {
                val stopAdapter = binding.rvStops.adapter as StopAdapter
                val stops = leg.details?.getReducedRouteStops() ?: ArrayList<Stop>()
                stopAdapter.setStops(stops)
            }
            // Marks as many rows changed as there are reduced stops, or none when there are no
            // details.
            binding.rvStops.adapter?.notifyItemRangeChanged(0, leg.details?.getReducedRouteStops()?.size ?: 0)
            if(previousVisibility == View.VISIBLE) binding.rvStops.visibility = VISIBLE else binding.rvStops.visibility = GONE
            tripChanged = false

            if (wrapContent) {
                val stopsInfo = context.getString(R.string.number_of_stops_trip,
                    leg.details?.getReducedRouteStops()?.size.toString(), (leg.duration / 60).toString())
                binding.tvStopsInfo.text = stopsInfo
                updateTimes()
            }
        }

        if(order == 0){
            binding.ivIconPrimary.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_marker_circle_to))
            binding.ivIconSecondary.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_box_circle))
        } else {
            binding.ivIconPrimary.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_marker_circle_to_alt))
            binding.ivIconSecondary.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_box_circle_alt))
        }
    }

    /**
     * The context must be an Activity, or the cast throws.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        if(!wrapContent){
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The division happens before the multiplication: 2400 px gives 2400 / 10 * 3 = 720.
            // AT_MOST lets shorter content stay smaller.
            val height = displayMetrics.heightPixels / 10 * 3
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Along with setTrip, this is one of the two calls that must happen before onDraw binds
     * anything.
     */
    fun setConfigCiudad(configCiudad: ConfigCiudad) {
        this.configCiudad = configCiudad

        this.invalidate()
        this.requestLayout()
    }

    fun setOrder(order: Int) {
        this.order = order
        this.invalidate()
        this.requestLayout()
    }

    fun setPositionOnViewPager(positionOnViewPager: Int) {
        this.positionOnViewPager = positionOnViewPager

        this.invalidate()
        this.requestLayout()
    }

    fun setRoute(route: Route) {
        this.route = route

        this.invalidate()
        this.requestLayout()
    }

    fun setSeeAllStopsClickListener(seeAllStopsListener: AppUtils2.SeeAllStopsListener) {
        this.seeAllStopsListener = seeAllStopsListener

        this.invalidate()
        this.requestLayout()
    }

    fun setStopClickListener(stopClickListener: AppUtils2.StopClickListener) {
        this.stopClickListener = stopClickListener

        this.invalidate()
        this.requestLayout()
    }

    /**
     * This replaces the leg and marks it changed, so the next draw refreshes the stop list and,
     * with wrapContent, the stop count and times.
     */
    fun setTrip(leg: Leg) {
        this.trip = leg
        tripChanged = true
        this.invalidate()
        this.requestLayout()
    }

    companion object
}
