/*
 * Shows a scrolling list of favourite places followed by stops. For home and work entries it finds
 * the user's last known location, requests trips to the place, and adds realtime arrivals to each
 * trip. It then sorts the trips and shows the best one in a text switcher that alternates with the
 * next departures. Three maps and lists hold the shared state: a looping Handler per place id, the
 * launched coroutine Jobs, and the last best trip per place id. clearPending, called by
 * setFavPlaces and refresh, stops the loops and jobs before everything is redrawn. A newly added
 * favourite with isAnimate flashes its pressed state once, or repeatedly on a Timer until it is
 * clicked.
 */
package app.adapters

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.GeoPoint
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser

import app.styles.ApiClient
import app.styles.BuildConfig
import app.databinding.CardItemAltBinding
import app.databinding.CardItemBinding
import app.util.AppUtils
import app.util.AppUtils2
import app.util.RealtimeRepository
import app.util.UiHelpers
import app.util.UiHelpers.Companion.StopViewHolder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Rows 0 until favPlaces.size are favourite places, and the rows after them are stops at index i -
 * favPlaces.size. showTransitBar and compact only change how the favourite rows are bound.
 */
class MapBottomBar(myDataset: ArrayList<FavPlace>, private val onClickListener: AppUtils2.AddPlaceListener, private val stops: ArrayList<Stop>?, private var showTransitBar: Boolean, val cityConfig: ConfigCiudad, val context: Context, private val compact: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var favPlaces: ArrayList<FavPlace> = myDataset
    /**
     * Holds at most one repeating flash at a time, because each new schedule first cancels the
     * previous Timer.
     */
    private var refreshTimer = Timer()
    /**
     * Only the footer type gets the alternate card layout, so header and item rows both inflate
     * CardItemBinding.
     */
    private val headerViewType = 2
    private val footerViewType = 0
    private val itemViewType = 1
    private val timeFormat = SimpleDateFormat(
        "HH:mm",
        Locale.getDefault()
    )

    /**
     * Keyed by favourite id, so a row that is bound again reuses the same Handler and can cancel
     * its own text loop.
     */
    private val pendingHandlers = HashMap<String, Handler?>()
    /**
     * Trip-loading coroutines started by loadAddress; clearPending cancels and forgets them.
     */
    private val jobs = ArrayList<Job>()
    /**
     * The first sorted trip for each favourite id, kept so a rebind can redraw without fetching
     * again; refresh empties it.
     */
    private val lastResults = HashMap<String?, CommonResult>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The no-argument Handler takes the looper of the thread that builds the adapter; the flash
     * runnables are posted to it.
     */
    private val handler = Handler()
    private var showShortcutsHint = false

    companion object

    class FooterViewHolder internal constructor(binding: CardItemAltBinding) :
        StopViewHolder(binding.root, binding.cardItemTitleIcon, binding.cardItemTitleThumb, binding.cardItemTitle, binding.cardItemSubtitle, binding.cardItemTrailingButton, binding.cardItemImage, binding.cardItemSubtitleSwitcher)

    class ItemViewHolder internal constructor(binding: CardItemBinding) :
        StopViewHolder(binding.root, binding.cardItemTitleIcon, binding.cardItemTitleThumb, binding.cardItemTitle, binding.cardItemSubtitle, binding.cardItemTrailingButton, binding.cardItemImage, binding.cardItemSubtitleSwitcher)


    /**
     * Re-reads the hint preference, stops every text loop and every running trip job, and then
     * redraws all rows. Any cached trips in lastResults stay in place.
     */
    fun clearPending(){
        showShortcutsHint = !prefs.contains("first-time-show-shortcuts-places") || prefs.getBoolean(
            "first-time-show-shortcuts-places", true)
        /**
         * Runnables are removed but the Handlers stay in the map, so showTripResult finds them
         * again on the next bind.
         */
        pendingHandlers.forEach { it.value?.removeCallbacksAndMessages(null) }
        jobs.forEach {
            it.cancel()
        }
        jobs.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is checked first, so a one-row list gets the header type, not the footer
        // type.
        if (position == 0) return headerViewType
        return if(itemCount - 1 == position) footerViewType else itemViewType
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == footerViewType) {
            FooterViewHolder(CardItemAltBinding.inflate(layoutInflater, parent, false))
        } else {
            ItemViewHolder(CardItemBinding.inflate(layoutInflater, parent, false))
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == footerViewType) {
            bindItem((holder as FooterViewHolder), position)
        } else {
            bindItem((holder as ItemViewHolder), position)
        }
    }

    override fun getItemCount(): Int {
        // Stops may be null, which counts as zero rows.
        return favPlaces.size + (stops?.size ?: 0)
    }

    /**
     * Binds a favourite or a stop by index; an index past both lists leaves the holder unchanged.
     */
    private fun bindItem(holder: StopViewHolder, i: Int) {
        val context = holder.icon.context
        var itemFav: FavPlace? = null
        var itemStop: Stop?
        if (i < favPlaces.size) {
            itemStop = null
            itemFav = favPlaces[i]
        } else if (i < favPlaces.size + (stops?.size ?: 0)) {
            itemStop = stops?.get(i - favPlaces.size)
        } else return

        if (i < favPlaces.size) {
            itemFav?.let{ UiHelpers.bindStopOrPlace(holder, it, compact) }
            // A favourite whose location equals GeoPoint(0.0, 0.0) gets no trip: the subtitle,
            // vehicle image and switcher are hidden, and only the shortcut icon may show.
            if (itemFav?.location ==  GeoPoint(0.0, 0.0)) {
                // Picks the other shortcut: "home" maps to "work", and every other type maps to
                // "home".
                val typeShortcuts = (if (itemFav!!.type.equals("home")) "work" else "home")
                var hideImgAction = true
                // The action icon shows only while the hint flag is on and the other shortcut also
                // sits at 0,0. The !! throws if no favourite of that type exists.
                if (showShortcutsHint && findFavPlaceByType(typeShortcuts)!!.location ==  GeoPoint(0.0, 0.0)) {
                    hideImgAction = false
                    holder.actionIcon?.visibility = View.VISIBLE
                }
                if (hideImgAction) {
                    holder.actionIcon?.visibility = View.GONE
                }

                holder.subtitle?.visibility = View.GONE
                holder.carImage?.visibility = View.GONE
                holder.textSwitcher?.visibility = View.GONE
            } else {
                if (showTransitBar) {
                    // setFactory creates the switcher's child views, so the children from an
                    // earlier bind of this recycled holder are removed first.
                    holder.textSwitcher?.removeAllViews()
                    val cntx = holder.itemView.context
                    holder.textSwitcher?.setFactory { createSwitcherView(holder, cntx) }
                    // With a cached trip the row is redrawn from lastResults at once. Otherwise
                    // only home and work start a location-based fetch, and other types keep the
                    // plain bound content.
                    if (lastResults.containsKey(itemFav?.id)) {
                        itemFav?.let { showTripResult(null, holder, it.id) }
                    } else if (itemFav != null && (itemFav.type == "home" || itemFav.type == "work")) {
                        loadAddress(itemFav, holder, cntx)
                    }
                }
            }
            holder.itemView.setOnClickListener { v: View ->
                onFavClick(
                    itemFav,
                    holder,
                    i,
                    v
                )
            }
            // Saved places never show a subtitle, whatever branch ran above.
            if (itemFav?.type.equals("saved_place")) {
                holder.subtitle?.visibility = View.GONE
            }
        } else {
            itemStop?.let {
                UiHelpers.bindStopOrPlace(holder, it, compact)
            }

            holder.itemView.setOnClickListener { v: View -> onStopClick(itemStop, context, holder, v) }

            holder.subtitle?.visibility = View.GONE
        }

        // A new favourite gets a grey ripple. pressAndRelease presses the row and releases it 400
        // ms later, and it turns the ripple transparent once isAnimate has been cleared.
        if(itemFav != null && itemFav.isAnimate){
            holder.itemView.foreground = setRippleColor(AppCompatResources.getDrawable(context, R.drawable.ripple) as RippleDrawable,
                R.color.grey_500
            )
            val pressAndRelease = Runnable {
                holder.itemView.isPressed = true
                holder.itemView.postOnAnimationDelayed({
                    holder.itemView.isPressed = false
                    if(!itemFav.isAnimate){
                        holder.itemView.foreground = setRippleColor(holder.itemView.foreground as RippleDrawable,
                            R.color.transparent
                        )
                    }
                }, 400)
            }

            // When the focus preference exists and is false, the row flashes once: pressed at 0
            // ms, released at 400 ms, pressed again at 800 ms and released at 1200 ms. isAnimate
            // is cleared at 400 ms, so the final release turns the ripple transparent.
            if(prefs.contains("pref_key_focus_on_new_fav_place") && !prefs.getBoolean("pref_key_focus_on_new_fav_place", false)) {
                val releaseAndRepress = Runnable {
                    holder.itemView.isPressed = false
                    holder.itemView.postOnAnimationDelayed(pressAndRelease, 400)
                    itemFav.isAnimate = false
                }

                handler.post {
                    holder.itemView.isPressed = true
                    holder.itemView.postOnAnimationDelayed(releaseAndRepress, 400)
                }
            }else{
                // A cancelled java.util.Timer cannot take new tasks, so a fresh one is made. The
                // flash then repeats every 2000 ms on the main handler until onFavClick cancels
                // it.
                refreshTimer.cancel()
                refreshTimer = Timer()
                refreshTimer.schedule(object : TimerTask() {
                    override fun run() {
                        handler.post(pressAndRelease)
                    }
                }, 0, 2000)
            }
        }
    }

    /**
     * Builds each switcher child as a single-line marquee with marqueeRepeatLimit -1, so long text
     * scrolls without end once the switcher is selected.
     */
    private fun createSwitcherView(holder: StopViewHolder, context: Context): View {
        val textView = TextView(holder.itemView.context, null, 0, R.style.BackTextView)
        textView.ellipsize = TextUtils.TruncateAt.MARQUEE
        textView.isSingleLine = true
        textView.marqueeRepeatLimit = -1
        textView.setTextColor(context.resources.getColor(R.color.grey_300))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        return textView
    }


    /**
     * Returns the first favourite whose type matches, ignoring case. Favourites with a null type
     * are skipped, and null is returned when none match.
     */
    fun findFavPlaceByType(type: String): FavPlace? {
        favPlaces.forEach { f ->
            f.type?.let { t -> if(t.equals(type, true)){
                return f
            } }
        }

        return null
    }

    /**
     * Keeps and orders the trips judged by their second leg (secondaryLegs[1]), so a trip with
     * fewer than two secondary legs throws here.
     */
    private fun sortResults(results: ArrayList<CommonResult>): ArrayList<CommonResult> {
        val tmp = ArrayList<CommonResult>()
        for (r in results) {
            val leg = r.secondaryLegs[1]
            val realtimeArrival = leg.component28()
            val realtimeText = leg.component31()
            val realtimeShow = leg.component33()
            // A trip is added once for a shown realtime arrival and once more for a shown realtime
            // text, so a trip with both is in tmp twice.
            if (realtimeArrival != null && realtimeShow) tmp.add(r)
            if (realtimeText != null && realtimeShow) tmp.add(r)
        }
        // When no trip has shown realtime data, the fallback keeps trips whose second leg has a
        // positive first component.
        if (tmp.isNullOrEmpty()) {
            for (r in results) {
                val leg = r.secondaryLegs[1]
                if(leg.component1() > 0){
                    tmp.add(r)
                }
            }
        }
        // For city 22 without the realtime hub, results are ordered by transportDistance, nearest
        // first, and a missing distance counts as Int.MAX_VALUE so it sorts last. Otherwise, when
        // both legs are realtime, their realtimeArrival texts are compared. The rest compare the
        // full start timestamps, so a trip on the next day sorts after one late the same evening.
        tmp.sortWith { r1, r2 ->
            if(cityConfig.cityId == 22 && cityConfig.conf.realtimeHubEnabled == false){
                (r1.secondaryLegs[1].transportDistance ?: Int.MAX_VALUE) - (r2.secondaryLegs[1].transportDistance ?: Int.MAX_VALUE)
            }else {
                when {
                    r1.secondaryLegs[1].isRealtime && r2.secondaryLegs[1].isRealtime -> r1.secondaryLegs[1].realtimeArrival!!.compareTo(
                        r2.secondaryLegs[1].realtimeArrival!!
                    )
                    else -> r1.secondaryLegs[1].startTime
                        .compareTo(r2.secondaryLegs[1].startTime)
                }
            }
        }
        return tmp
    }

    /**
     * Draws the best trip for a favourite. With a result list it sorts and caches the first trip;
     * with null it redraws the cached trip, and a missing cache entry throws into the catch below.
     * An empty sorted list removes the cache entry and hides the trip views.
     */
    private fun showTripResult(result: ArrayList<CommonResult>?, holder: StopViewHolder, key: String) {
        try {
            val alreadyComposed = pendingHandlers.containsKey(key)
            if(!alreadyComposed) {
                // Made once per key on the calling thread's looper. Looper.myLooper() is null on a
                // thread without a looper, and then no alternation is posted.
                pendingHandlers[key] = Looper.myLooper()?.let { Handler(it) }
            }

            val localHandler = pendingHandlers[key]
            val resultList = ArrayList<CommonResult>()

            if (result != null) {
                resultList.addAll(sortResults(result))
                if (resultList.isNotEmpty()) lastResults[key] = resultList[0] else lastResults.remove(key)
            } else {
                resultList.add(lastResults[key]!!)
            }

            if(resultList.isNotEmpty()){
                val rFirst = resultList[0]
                val legFirst = rFirst.secondaryLegs[1]
                // In city 22 without the realtime hub, a leg whose transportDistance is under 300
                // shows the your_stop text instead. This changes the cached leg, so redraws keep
                // it.
                if(cityConfig.cityId == 22 && cityConfig.conf.realtimeHubEnabled == false && legFirst.realtimeText != null){
                    if(legFirst.transportDistance!! < 300){
                        legFirst.realtimeText = context.getString(R.string.your_stop)
                    }
                }

                holder.subtitle?.visibility = View.GONE
                holder.carImage?.visibility = View.VISIBLE
                holder.textSwitcher?.visibility = View.VISIBLE

                holder.carImage?.controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(
                            ImageRequest.fromUri(
                                AppUtils.getTransportType(
                                    cityConfig.transportTypes,
                                    legFirst.transportTypeId
                                ).icon
                    )).setAutoPlayAnimations(true).build()

                // The template and arrival are chosen together. For example, the city 22 text "5
                // min." becomes "5'"; a realtime leg uses realtimeArrival; any other leg shows its
                // start time as HH:mm.
                val msg = if(cityConfig.cityId == 22 && legFirst.realtimeText != null) R.string.trip_realtime else R.string.trip_theoric
                val arrival = when {
                    cityConfig.cityId == 22 && legFirst.realtimeText != null -> {
                        legFirst.realtimeText!!.replace(" min.", "\'")
                    }
                    legFirst.isRealtime -> legFirst.realtimeArrival
                    else -> timeFormat.format(Date(legFirst.startTime)) }
                // The third format argument is the colour for the template: green when the leg is
                // realtime, amber otherwise.
                val spanned = Html.fromHtml(context.getString(msg,
                    legFirst.route,
                    arrival,
                    if (legFirst.isRealtime) "#a9eb1c" else "#ffbb33"))

                val animationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                val animationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)

                holder.textSwitcher?.inAnimation = animationIn
                holder.textSwitcher?.outAnimation = animationOut


                // Alternates every 10 s between the trip text and the next departures
                val runnable = object : Runnable {
                    override fun run() {
                        // The switcher's current text is compared with the trip text to decide
                        // which of the two to show next.
                        if ((holder.textSwitcher?.currentView as TextView).text.toString() == spanned.toString()) {
                            val nextTrips = legFirst.run {

                                RealtimeRepository.getNextTrips(
                                    rFirst
                                )
                            }

                            // When next trips are null or the text "null", the trip text stays on
                            // screen and the check runs again 10 s later.
                            if (nextTrips != null && nextTrips != "null") {
                                holder.textSwitcher?.setText(
                                    context.getString(R.string.next_trips,
                                        nextTrips)
                                )
                            }
                        } else {
                            holder.textSwitcher?.setText(spanned)
                            holder.textSwitcher?.isSelected = true
                        }

                        localHandler?.postDelayed(this, 10000)
                    }
                }

                // Stops any loop already running for this place id, so binding again does not
                // start a second alternation.
                localHandler?.removeCallbacksAndMessages(null)

                localHandler?.postDelayed(runnable, 10000)

                holder.textSwitcher?.setText(spanned)
                // Selecting the switcher starts the marquee on its TextView children.
                holder.textSwitcher?.isSelected = true
            }else{
                holder.subtitle?.visibility = View.GONE
                holder.carImage?.visibility = View.GONE
                holder.textSwitcher?.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while drawing is logged and recorded, and the views keep whatever state
            // they had reached.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun onFavClick(itemFav: FavPlace?, holder: StopViewHolder, i: Int, v: View){
        // Any click on a favourite stops the repeating flash, whichever row started it.
        refreshTimer.cancel()
        if(itemFav != null && itemFav.isAnimate){
            // After the first click the preference is false, so later new favourites take the
            // single-flash path in bindItem.
            prefs.edit().putBoolean("pref_key_focus_on_new_fav_place", false).apply()
            itemFav.isAnimate = false
            holder.itemView.foreground = setRippleColor(holder.itemView.foreground as RippleDrawable,
                R.color.transparent
            )
        }
        notifyItemChanged(i)
        // Favourite rows always pass a non-null itemFav, so the !! holds for clicks wired in
        // bindItem.
        onClickListener.onPlaceSelected(itemFav!!, null)
    }

    /**
     * Logs a fav_stop_click event with the stop and city, then opens stop details for a result
     * with request code 26. The item view's context must be an Activity.
     */
    private fun onStopClick(itemStop: Stop?, context: Context, holder: StopViewHolder, v: View) {

        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        bundle.putString("city_id", cityConfig.cityId.toString())
        bundle.putString("stop_id", itemStop?.stopId)
        bundle.putString("stop_name", itemStop?.stopName)
        itemStop?.latLng?.latitude?.let { bundle.putDouble("stop_lat", it) }
        itemStop?.latLng?.longitude?.let { bundle.putDouble("stop_lon", it) }
        bundle.putString("from", "home")
        AppUtils.logEvent(context, "fav_stop_click", bundle)
        val intent = Intent(context, StopDetailsActivity::class.java)
        intent.putExtra("extra-stop", itemStop)
        intent.putExtra("extra-config-ciudad", cityConfig)
        (holder.itemView.context as Activity).startActivityForResult(intent, 26)
    }

    /**
     * Needs both the GPS and the network provider on; if either is off it returns and leaves the
     * row as bound. Without any location permission it shows the stored address instead.
     */
    @SuppressLint("MissingPermission")
    fun loadAddress(place: FavPlace, holder: StopViewHolder, cntx: Context){
        val service = cntx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER) || !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            return
        }

        if (ContextCompat.checkSelfPermission(
                cntx,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                cntx, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            holder.subtitle?.text = place.address
            holder.subtitle?.visibility = View.VISIBLE
            return
        }

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(cntx)
        fusedLocationClient.lastLocation
            .addOnCompleteListener(object : OnCompleteListener<Location?> {
                override fun onComplete(@NonNull task: Task<Location?>) {
                    // The last known location may be null, which shows a toast and the address. A
                    // failed task is logged and also falls back to the address.
                    if (task.isSuccessful) {
                        if(task.result != null) {
                            val location = task.result!!
                            val startPos = LatLng(location.latitude, location.longitude)
                            val endPos = LatLng(place.location.latitude, place.location.longitude)

                            val distance = AppUtils.distanceBetween(startPos, endPos)

                            // Within 200 of the place, as AppUtils.distanceBetween measures it, no
                            // trip is fetched and the row keeps its bound content.
                            if (distance > 200) {

                                holder.subtitle?.visibility = View.GONE
                                holder.carImage?.visibility = View.GONE
                                holder.textSwitcher?.visibility = View.GONE

                                // The launch runs on the main thread, so the views can be updated
                                // directly. Its Job is stored so clearPending can cancel it.
                                jobs.add(GlobalScope.launch(Dispatchers.Main) {
                                        val tasks = ArrayList<Deferred<Bundle?>?>()
                                        val result = fetchTrips(startPos, endPos)

                                        if (result.size > 0) {
                                            try {
                                                val reallyResult = ArrayList<CommonResult>()
                                                val possibleResult = ArrayList<CommonResult>()

                                                result.forEach { r ->
                                                    r.secondaryLegs = AppUtils.getSecondaryLegs(
                                                        r
                                                    )
                                                    val leg = r.secondaryLegs[1]

                                                    // Legs that already carry an OTP realtime arrival
                                                    // get their bundle built locally. The others are set
                                                    // to the city's realtimeArrivalsEnabled flag, and
                                                    // their arrivals are fetched in parallel.
                                                    if(leg.isRealtimeOfOTP && leg.realtimeArrivalMs != -1L){
                                                        val data = bundleOf("arrivalTime" to RealtimeRepository.formatArrivalTime(
                                                            leg.realtimeArrivalMs
                                                        ), "isRealtime" to leg.isRealtimeOfOTP, "routeId" to leg.routeId)
                                                        LegBundleHelper.restoreLeg( data, r, leg, cityConfig)
                                                        reallyResult.add(r)
                                                    }else{
                                                        leg.isRealtimeOfOTP = cityConfig.conf.realtimeArrivalsEnabled
                                                        possibleResult.add(r)
                                                        // tasks and possibleResult grow together, so
                                                        // tasks[i] always belongs to possibleResult[i] in
                                                        // the await loop below.
                                                        tasks.add(GlobalScope.async {
                                                                val data = RealtimeRepository.fetchArrivals(
                                                                    cityConfig,
                                                                    leg.from.stopId, leg.transportTypeId, null)

                                                                RealtimeRepository.buildArrivalBundle(
                                                                    cityConfig,
                                                                    leg, data)
                                                            })
                                                    }
                                                }

                                                // Awaits the fetches in order and restores each leg
                                                // from the returned bundle, which may be null.
                                                tasks.indices.forEach{ i ->
                                                    val data = tasks[i]?.await()
                                                    LegBundleHelper.restoreLeg(data, possibleResult[i], possibleResult[i].secondaryLegs[1], cityConfig)
                                                }

                                                // The order of the combined list does not matter,
                                                // because showTripResult sorts it again.
                                                reallyResult.addAll(possibleResult)

                                                showTripResult(reallyResult, holder, place.id)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                FirebaseCrashlytics.getInstance().recordException(e)
                                            }
                                        }else{
                                            holder.subtitle?.visibility = View.GONE
                                            holder.carImage?.visibility = View.GONE
                                            holder.textSwitcher?.visibility = View.GONE
                                        }
                                    }
                                )
                            }
                        }else{
                            Toast.makeText(
                                cntx, R.string.no_current_position,
                                Toast.LENGTH_SHORT
                            ).show()

                            holder.subtitle?.text = place.address
                            holder.subtitle?.visibility = View.VISIBLE
                        }
                    } else {
                        Log.e("MapsActivity", task.exception.toString(), task.exception)
                        FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "MapsActivity.onComplete:Route: " + AppUtils.currentRoute())
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)

                        holder.subtitle?.text = place.address
                        holder.subtitle?.visibility = View.VISIBLE
                    }
                }
            })
    }


    /**
     * Posts a trip search on the IO dispatcher. Any failure, a missing result, a "403" result or
     * an empty itineraries list yields an empty list, which loadAddress treats as no trip.
     */
    private suspend fun fetchTrips(latLngFrom: LatLng, latLngTo: LatLng) = withContext(Dispatchers.IO) {
        val url = (ApiClient.getBaseUrl() + "tripPlanner/findTrips")

        val req = JSONObject()
        var types = ""

        // Joins every transport type id with commas, so ids 1, 3 and 7 give "1,3,7".
        cityConfig.transportTypes.forEach { t ->
            types =
                if (types.isEmpty()) t.transportTypeId.toString() else "$types,${t.transportTypeId}"
        }

        req.put("city_id", cityConfig.cityId)
        req.put("lat_from", latLngFrom.latitude)
        req.put("lng_from", latLngFrom.longitude)
        req.put("lat_to", latLngTo.latitude)
        req.put("lng_to", latLngTo.longitude)
        // Trips are searched within a radius of 500 with no transfers, leaving now from the from
        // point.
        req.put("radius", 500)
        req.put("transfer", false)
        req.put("self_search", false)
        req.put("transport_types", types)
        req.put("locale", context.resources.configuration.locale.language.toString())
        // org.json's put with a null value removes the key, so the station coordinates and
        // timestamp are left out of the request body.
        req.put("lat_from_station", null)
        req.put("lng_from_station", null)
        req.put("lat_to_station", null)
        req.put("lng_to_station", null)
        req.put("arrive_by", false)
        req.put("timestamp", null)

        var entries = ArrayList<CommonResult>()
        try {
            val jsonResponse = ApiClient.sendRequest(
                url,
                req,
                "POST",
                BuildConfig.VERSION_CODE,
                null
            )

            if (jsonResponse != null && jsonResponse.has("result") &&
                jsonResponse["result"].toString() != "403") {
                val res = jsonResponse["result"]
                println("findTrips = $res")
                val jo = jsonResponse.getJSONObject("result")
                // The decoder skips fields it does not know and accepts lenient JSON, so extra
                // server fields do not break decoding.
                val jsonFactory = Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                }
                if (!jo.isNull("itineraries") && jo.getJSONArray("itineraries").length() != 0) {
                    val data = jo.getJSONArray("itineraries").toString()
                    entries = jsonFactory.decodeFromString<ArrayList<CommonResult>>(data)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        entries
    }


    /**
     * The hint flag starts on when the preference is missing or true. clearPending re-reads it
     * with the same rule.
     */
    init {
        if (!prefs.contains("first-time-show-shortcuts-places") || prefs.getBoolean(
                "first-time-show-shortcuts-places", true)) {
            showShortcutsHint = true
        }
    }

    /**
     * Replaces the list and redraws it. Cached trips are keyed by id, so they survive for places
     * that remain.
     */
    fun setFavPlaces(favPlaces: ArrayList<FavPlace>){
        this.favPlaces = favPlaces
        clearPending()
    }

    /** Like [clearPending], but the cached trips are dropped too, so home and work fetch theirs anew. */
    fun refresh() {
        lastResults.clear()
        clearPending()
    }

    /**
     * Changes the given ripple in place, with one colour for the enabled state, and returns the
     * same drawable so it can be assigned to a foreground.
     */
    private fun setRippleColor(drawable: RippleDrawable, color:Int): RippleDrawable {
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(context.resources.getColor(color))
        drawable.setColor(ColorStateList(states, colors))
        return drawable
    }
}
