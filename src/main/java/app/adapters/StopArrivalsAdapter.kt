/*
 * Binds a list of StopArrival items into RecyclerView rows for one stop, each row showing the
 * route, headsign, crowding, alerts and a countdown or clock time. onCreateViewHolder inflates
 * either an arrival row or a feedback-button footer, based on getItemViewType. onBindViewHolder
 * fills a row by choosing among a server-text path, a realtime-minutes path, a schedule-countdown
 * path and a plain scheduled-clock path. getItemViewType also writes isLastItem, which binding
 * reads to add bottom space. onCreateViewHolder loads defaultPrefs, which binding needs, so
 * creation must come before binding, and clicks are forwarded to the ArrivalClickListener with the
 * item at the holder's current position.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.StopArrival
import app.databinding.ArrivalItemBinding
import app.databinding.FeedbackButtonBinding
import app.util.AppUtils2
import app.util.AppUtils2.ArrivalClickListener
import app.util.UiHelpers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The flags fix the row layout for the adapter's lifetime. compactMode swaps the full time block
 * for the compactRealtime or compactScheduled sub-layouts, showRoutes shows the routeItem widget
 * instead of the route button, showRealtime enables the minutes-based paths, and hasFooter decides
 * how the last position is typed. cityId and stop are only handed to the footer's feedback button.
 */
class StopArrivalsAdapter(
  private var cityId: Int,
  private var stop: JSONObject?,
  private var stopArrivals: ArrayList<StopArrival>,
  private var context: Context,
  private val clickListener: ArrivalClickListener,
  private var showRealtime: Boolean,
  private val compactMode: Boolean,
  private val showRoutes: Boolean,
  private val cityConfig: ConfigCiudad,
  private val hasFooter: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Set as a side effect of getItemViewType and read during binding and by setLastItemMargin. It
   * holds the result for whichever position was typed most recently, and is true only for the
   * final position when hasFooter is true.
   */
  var isLastItem: Boolean = false
  /**
   * Parses arrivalTime strings such as "14:35" into a Date whose hour and minute are copied onto
   * today's calendar. A string not in this pattern throws ParseException, which the bind path
   * catches.
   */
  private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

  /**
   * Assigned in onCreateViewHolder and read at the end of binding an arrival row; reading it
   * before any holder has been created throws UninitializedPropertyAccessException.
   */
  lateinit var defaultPrefs: SharedPreferences

  override fun getItemCount(): Int {
    return stopArrivals.size
  }

  /**
   * With hasFooter false, the final position returns type 1 and is inflated and bound as a
   * StopFooterHolder, so that arrival is not drawn as an arrival row. Every other position, and
   * all positions when hasFooter is true, return 0. For example, with 4 items and hasFooter true,
   * position 3 returns 0 and sets isLastItem to true, while positions 0 to 2 set it to false.
   */
  override fun getItemViewType(position: Int): Int {
    return if (itemCount == position + 1 && !hasFooter) {
      1
    } else {
      isLastItem = itemCount == position + 1 && hasFooter
      0
    }
  }

  /**
   * Only replaces the list reference; no change notification is sent from here, so rows reflect
   * the new list when they are next bound.
   */
  fun setStopArrivals(arrivals: ArrayList<StopArrival>) {
    this.stopArrivals = arrivals
  }

  /**
   * Shows the second and third upcoming realtime arrivals, already in whole minutes. Compact rows
   * get a plain formatted string, and full rows get an HTML string resource rendered with
   * Html.fromHtml.
   */
  private fun showArrivalsInMinutes(
    holder: ArrivalViewHolder, min1: Int,
    min2: Int
  ) {
    if (compactMode) {
      holder.binding.compactRealtime.nextArrivals.visibility = View.VISIBLE
      holder.binding.compactRealtime.nextArrivals.text =
        context.getString(R.string.arrival_in_min_compact, min1, min2)
    } else {
      // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
      // single-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        holder.binding.nextArrivals.text = Html.fromHtml(
          context.getString(R.string.CL_arrival_in_min_horizontal, min1, min2),
          Html.FROM_HTML_MODE_LEGACY
        )
      } else {
        @Suppress("DEPRECATION")
        holder.binding.nextArrivals.text = Html.fromHtml(
          context.getString(R.string.CL_arrival_in_min_horizontal, min1, min2)
        )
      }
      holder.binding.nextArrivals.visibility = View.VISIBLE
    }
  }

  /**
   * Single-value counterpart of showArrivalsInMinutes, used when only one arrival follows the
   * first.
   */
  private fun showArrivalInMinutes(holder: ArrivalViewHolder, min: Int) {
    if (this.compactMode) {
      holder.binding.compactRealtime.nextArrivals.visibility = View.VISIBLE
      holder.binding.compactRealtime.nextArrivals.text = context.getString(R.string.arrival_in_min_compact_single, min)
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        holder.binding.nextArrivals.text = Html.fromHtml(
          context.getString(R.string.CL_arrival_in_min_horizontal_single, min),
          Html.FROM_HTML_MODE_LEGACY
        )
      } else {
        @Suppress("DEPRECATION")
        holder.binding.nextArrivals.text = Html.fromHtml(context.getString(R.string.CL_arrival_in_min_horizontal_single, min))
      }
      holder.binding.nextArrivals.visibility = View.VISIBLE
    }
  }

  /**
   * Converts 65 dp to pixels with the screen density, so at a density of 2.0 the last row gets a
   * 130 px bottom margin and all others get 0. Used on the early-return paths that skip the same
   * logic at the end of onBindViewHolder.
   */
  private fun setLastItemMargin(holder: ArrivalViewHolder) {
    val params = holder.binding.buttonContainer.layoutParams as ViewGroup.MarginLayoutParams
    val bottom = if (isLastItem) (65 * context.resources.displayMetrics.density).toInt() else 0
    params.setMargins(0, 0, 0, bottom)
    holder.binding.buttonContainer.layoutParams = params
  }

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int
  ) {
    // The item is looked up by the holder's adapter position rather than by the position argument.
    val arrival = stopArrivals[holder.getAdapterPosition()]
    if (holder.itemViewType == 0) {
      // After this cast Kotlin smart-casts holder itself to ArrivalViewHolder, which is why later
      // lines can use holder.binding directly.
      val arrivalHolder = holder as ArrivalViewHolder

      // These local handlers read the holder's adapter position at click time rather than the
      // position seen at bind. getOrNull returns null for any index outside the list, including
      // -1, so such clicks call nothing.
      fun onArrivalDetailClick(holder: RecyclerView.ViewHolder, view: View) {
        stopArrivals.getOrNull(holder.getAdapterPosition())?.let { clickListener.onArrivalDetailClick(it) }
      }

      fun onRouteClick(holder: RecyclerView.ViewHolder, view: View) {
        stopArrivals.getOrNull(holder.getAdapterPosition())?.let { clickListener.onArrivalClick(it) }
      }

      fun onCrowdClick(holder: RecyclerView.ViewHolder, view: View) {
        stopArrivals.getOrNull(holder.getAdapterPosition())?.let { clickListener.onCrowdClick(it) }
      }

      // The routeItem widget receives a JSON route description built from the trip's route fields,
      // any of which may be null, and takes the place of the separate route button.
      if (showRoutes) {
        arrivalHolder.binding.routeItem.setConfigCiudad(cityConfig)
        arrivalHolder.binding.routeItem.setRoute(
          UiHelpers.buildRouteJson(
            arrival.trip.route?.routeName,
            arrival.trip.route?.routeColor,
            arrival.trip.route?.transportType?.transportTypeId,
            arrival.trip.route?.affectedRoute
          )
        )
        arrivalHolder.binding.routeItem.setDataLoaded(false)
        arrivalHolder.binding.routeItem.setTripHeadsign(arrival.trip.tripHeadSign)
        arrivalHolder.binding.routeItem.setVisibility(View.VISIBLE)
        arrivalHolder.binding.routeButton.visibility = View.GONE
        arrivalHolder.binding.routeItem.setOnClickListener({ view: View -> onRouteClick(holder, view) })
      } else {
        arrivalHolder.binding.routeItem.setVisibility(View.GONE)
      }
      // Route name and headsign are single-line marquees that scroll at most twice;
      // setSelected(true) lets the marquee run without focus.
      arrivalHolder.binding.routeName.text = arrival.trip.route?.routeName
      arrivalHolder.binding.headSign.text = arrival.trip.tripHeadSign
      arrivalHolder.binding.routeName.ellipsize = TextUtils.TruncateAt.MARQUEE
      arrivalHolder.binding.routeName.setSingleLine(true)
      arrivalHolder.binding.routeName.marqueeRepeatLimit = 2
      arrivalHolder.binding.routeName.setSelected(true)

      arrivalHolder.binding.headSign.ellipsize = TextUtils.TruncateAt.MARQUEE
      arrivalHolder.binding.headSign.setSingleLine(true)
      arrivalHolder.binding.headSign.marqueeRepeatLimit = 2
      arrivalHolder.binding.headSign.setSelected(true)
      // Rows are recycled, so every view that the branches below may show or hide is first reset
      // to a neutral state: no icons, "--" as the time, and the upcoming layout visible.
      arrivalHolder.binding.realtimeIcon.visibility = View.GONE
      arrivalHolder.binding.timeUnit.text = ""
      arrivalHolder.binding.arrivalTime.text = "--"
      arrivalHolder.binding.scheduledIcon.visibility = View.GONE
      arrivalHolder.binding.scheduledLabel.visibility = View.GONE
      arrivalHolder.binding.crowdLayout.visibility = View.GONE
      arrivalHolder.binding.alertIcon.visibility = View.GONE
      arrivalHolder.binding.departedLayout.visibility = View.GONE
      arrivalHolder.binding.upcomingLayout.visibility = View.VISIBLE
      arrivalHolder.binding.arrivalTime.visibility = View.VISIBLE

      // Crowding is shown only for a positive average. Null or zero keeps the crowd layout hidden,
      // so its click listener below has no visible target.
      if (arrival.trip.crowdedAverage != null && arrival.trip.crowdedAverage!! > 0) {
        arrivalHolder.binding.crowdLayout.visibility = View.VISIBLE
        arrivalHolder.binding.crowdText.text = AppUtils2.getCrowdedText(arrival.trip.crowdedAverage!!)
        arrivalHolder.binding.crowdIcon.setImageResource(AppUtils2.getCrowdedIcon(arrival.trip.crowdedAverage!!))
      }

      // The alert icon appears when at least one report affects this arrival; null and empty lists
      // are treated alike.
      if (arrival.reportsAffected != null && arrival.reportsAffected!!.isNotEmpty()) {
        arrivalHolder.binding.alertIcon.setImageDrawable(
          ContextCompat.getDrawable(
            context,
            R.drawable.baseline_alert_small
          )
        )
        arrivalHolder.binding.alertIcon.visibility = View.VISIBLE
      }
      // The isAnimated flag lives on the arrival object, so the fade-in plays once per realtime
      // arrival even if its row is rebound. It plays again only for a StopArrival whose flag is
      // still false.
      if (!arrival.isAnimated && arrival.isRealtime) {
        val arrivalAnimation = AnimationUtils.loadAnimation(
          arrivalHolder.binding.root.context,
          android.R.anim.fade_in
        )
        arrivalHolder.binding.arrivalTime.startAnimation(arrivalAnimation)
        arrival.isAnimated = true
      }
      // The transport icon is loaded by Fresco from the URI in the route's transport type, and
      // animated images play automatically.
      arrivalHolder.binding.transportIcon.controller = Fresco.newDraweeControllerBuilder()
        .setImageRequest(ImageRequest.fromUri(arrival.trip.route?.transportType?.icon))
        .setAutoPlayAnimations(true)
        .build()

      // Shared detail-click handler, attached to detailButton by the scheduled, server-text and
      // error paths.
      val arrivalClickListener = { view: View ->
        onArrivalDetailClick(holder, view)
      }
      arrivalHolder.binding.routeButton.setOnClickListener { view: View ->
        onRouteClick(holder, view)
      }

      arrivalHolder.binding.crowdLayout.setOnClickListener { view: View ->
        onCrowdClick(holder, view)
      }

      // Four display cases follow. Without server text and with realtime off, the raw arrival time
      // is shown. Without server text and with realtime on, the code splits into realtime minute
      // lists, a schedule countdown for realtime-flagged items without a list, and a plain clock
      // time for scheduled items. When server text is present, that text is used directly.
      if (arrival.realTimeText == null) {
        // With realtime off, arrivalTime is shown exactly as received, and the scheduled icon
        // marks the row as timetable data.
        if (!this.showRealtime) {
          arrivalHolder.binding.arrivalTime.textSize = 22F
          arrivalHolder.binding.realtimeIcon.visibility = View.INVISIBLE
          arrivalHolder.binding.timeUnit.text = ""
          arrivalHolder.binding.arrivalTime.text = arrival.arrivalTime
          arrivalHolder.binding.scheduledIcon.setVisibility(View.VISIBLE)
          arrivalHolder.binding.detailButton.setOnClickListener(View.OnClickListener(arrivalClickListener))
          // This early return skips the button spacing below.
          setLastItemMargin(arrivalHolder)
          return
        } else {
          try {
            if (stopArrivals[holder.adapterPosition].isRealtime) {
              // Values in nextRealtimeArrivals are treated as milliseconds and converted to
              // minutes. The first drives the main time, and up to two more are shown as
              // follow-ups.
              if (arrival.nextRealtimeArrivals.isNotEmpty()) {
                val millis0 = arrival.nextRealtimeArrivals.get(0)
                val millis1 = arrival.nextRealtimeArrivals.getOrNull(1)
                val millis2 = arrival.nextRealtimeArrivals.getOrNull(2)

                // Minutes are rounded to nearest. So 90,000 ms becomes 2 and fills
                // min_idle_real_time_with_value with "2", while 60,000 ms rounds to 1 and shows
                // the neg_real_time text at a smaller size.
                val min0 = Math.round(millis0 / 60000.0)
                if (min0 <= 1) {
                  holder.binding.arrivalTime.text = context.getString(R.string.neg_real_time)
                  holder.binding.compactRealtime.arrivalTime.text = context.getString(R.string.neg_real_time)
                  holder.binding.timeUnit.text = ""
                  holder.binding.arrivalTime.textSize = 18F
                } else {
                  holder.binding.arrivalTime.text =
                    context.getString(R.string.min_idle_real_time_with_value, min0.toString())
                  holder.binding.compactRealtime.arrivalTime.text =
                    context.getString(R.string.min_idle_real_time_with_value, min0.toString())
                  holder.binding.arrivalTime.textSize = 22F
                }

                // Both follow-ups need a second and a third entry. With only a second entry one
                // value is shown, and with just the first entry both next-arrival views are
                // hidden.
                if (millis1 != null && millis2 != null) {
                  val min1 = Math.round(millis1 / 60000.0).toInt()
                  val min2 = Math.round(millis2 / 60000.0).toInt()

                  showArrivalsInMinutes(holder, min1, min2)
                } else if (millis1 != null) {
                  val min1 = Math.round(millis1 / 60000.0).toInt()

                  showArrivalInMinutes(holder, min1)
                } else {
                  holder.binding.nextArrivals.visibility = View.GONE
                  holder.binding.compactRealtime.nextArrivals.visibility = View.GONE
                }

                // Compact mode moves the time into compactRealtime and hides the full time layout;
                // full mode shows the green realtime icon beside the time.
                if (compactMode) {
                  holder.binding.compactRealtime.root.visibility = View.VISIBLE
                  holder.binding.timeLayout.visibility = View.GONE
                  holder.binding.realtimeIcon.visibility = View.GONE
                } else {
                  holder.binding.arrivalTime.setTextAppearance(
                    context,
                    R.style.TextAppearance_AppCompat_Title
                  )
                  holder.binding.realtimeIcon.visibility = View.VISIBLE
                  holder.binding.realtimeIcon.setColorFilter(context.resources.getColor(R.color.accentGreen))
                  holder.binding.compactRealtime.root.visibility = View.GONE
                  holder.binding.timeLayout.visibility = View.VISIBLE
                }
                holder.binding.scheduledLabel.visibility = View.GONE
                holder.binding.compactScheduled.root.visibility = View.GONE
                holder.binding.scheduledIcon.visibility = View.GONE

                // Detail clicks here use the same click-time position lookup as the shared
                // handler.
                holder.binding.detailButton.setOnClickListener({ view: View ->
                  onArrivalDetailClick(holder, view)
                })
              } else {
                // A realtime-flagged item with no minute list falls back to a countdown computed
                // from its clock time. A time that does not match HH:mm throws ParseException and
                // lands in the catch block.
                val parsed = timeFormat.parse(arrival.arrivalTime)
                val currentTime = Date(System.currentTimeMillis())
                val calendar: Calendar = Calendar.getInstance(Locale.getDefault())
                calendar.time = currentTime
                // The parsed hour and minute are placed on today's date with seconds zeroed, and
                // now is also truncated to the minute, so the difference is whole minutes.
                calendar.set(Calendar.HOUR_OF_DAY, parsed.hours)
                calendar.set(Calendar.MINUTE, parsed.minutes)
                calendar.set(Calendar.SECOND, 0)
                currentTime.seconds = 0
                // An after-midnight time seen late at night counts for tomorrow
                if (calendar.time.before(currentTime)) {
                  if (currentTime.hours == 23 && calendar.time.hours == 0) {
                    calendar.add(Calendar.DATE, 1)
                  }
                }
                // For example, at 23:50 with arrival "00:10", today's 00:10 is before now, the
                // hour check moves it to tomorrow, and diff is 20 minutes. At 10:00 with "09:58",
                // diff is negative and the row shows the departed layout.
                val diff = calendar.timeInMillis - currentTime.time

                if (diff < 0) {
                  holder.binding.departedLayout.visibility = View.VISIBLE
                  holder.binding.upcomingLayout.visibility = View.GONE
                  // Returning here skips the button-spacing code at the end of the method. A
                  // recycled view keeps whatever spacing values it last had.
                  setLastItemMargin(arrivalHolder)
                  return
                } else {
                  holder.binding.departedLayout.visibility = View.GONE
                  holder.binding.upcomingLayout.visibility = View.VISIBLE
                }

                // Minutes are truncated, and 1 or fewer shows neg_real_time. Longer waits are
                // re-expressed in the largest whole unit: 61 minutes becomes "1 hora", 150 minutes
                // "2 horas", and 26 hours "1 día".
                val diffMin = TimeUnit.MILLISECONDS.toMinutes(diff)
                var unitText = ""
                var timeValue = ""

                if (diffMin <= 1) {
                  holder.binding.arrivalTime.text = context.getString(R.string.neg_real_time)
                  holder.binding.arrivalTime.textSize = 12F
                  holder.binding.timeUnit.text = ""
                  timeValue = context.getString(R.string.neg_real_time)
                } else {
                  // This minute count is only a first value; for full rows it is overwritten below
                  // by timeValue, which may hold hours or days.
                  holder.binding.arrivalTime.text = diffMin.toString()
                  timeValue = diffMin.toString()
                  unitText = "min"
                  val hours = TimeUnit.MILLISECONDS.toHours(diff)
                  if (hours >= 1) {
                    val days = TimeUnit.MILLISECONDS.toDays(diff)
                    if (days >= 1) {
                      timeValue = days.toString()
                      if (days == 1L) {
                        unitText = "día"
                      } else {
                        unitText = "días"
                      }
                    } else {
                      timeValue = hours.toString()
                      if (hours == 1L) {
                        unitText = "hora"
                      } else {
                        unitText = "horas"
                      }
                    }
                  }
                }

                // Compact rows join value and unit with a space, or show the value alone when the
                // unit is empty, e.g. "2 horas" or the neg_real_time text.
                if (compactMode) {
                  holder.binding.compactRealtime.root.visibility = View.VISIBLE
                  val fullTime =
                    if (unitText != "") "$timeValue $unitText" else timeValue
                  holder.binding.compactRealtime.arrivalTime.text = fullTime
                  holder.binding.timeLayout.visibility = View.GONE
                  holder.binding.realtimeIcon.visibility = View.GONE
                } else {
                  holder.binding.realtimeIcon.visibility = View.VISIBLE
                  holder.binding.realtimeIcon.setColorFilter(context.resources.getColor(R.color.accentGreen))
                  holder.binding.compactRealtime.root.visibility = View.GONE
                  holder.binding.arrivalTime.text = timeValue
                  holder.binding.timeUnit.text = unitText
                  holder.binding.timeLayout.visibility = View.VISIBLE
                }
                holder.binding.nextArrivals.visibility = View.GONE
                holder.binding.compactRealtime.nextArrivals.visibility = View.GONE
                holder.binding.compactScheduled.root.visibility = View.GONE
              }

            } else {
              // Scheduled items show a clock time instead of a countdown and never show realtime
              // follow-ups.
              holder.binding.nextArrivals.visibility = View.GONE
              holder.binding.compactRealtime.root.visibility = View.GONE
              holder.binding.realtimeIcon.visibility = View.GONE
              holder.binding.detailButton.setOnClickListener(View.OnClickListener(arrivalClickListener))
              // Only the first two colon-separated parts are kept, so "14:35:00" shows as "14:35";
              // a null arrivalTime leaves the text null.
              val minuteArrivalTime = arrival.arrivalTime?.split(":")
              var minuteArrivalTimeStr =
                if (minuteArrivalTime != null) minuteArrivalTime[0] + ":" + minuteArrivalTime[1] else null

              if (compactMode) {
                holder.binding.compactScheduled.root.visibility = View.VISIBLE
                holder.binding.compactScheduled.arrivalTime.text = minuteArrivalTimeStr
                holder.binding.timeLayout.visibility = View.GONE
                holder.binding.compactScheduled.nextArrival.visibility = View.GONE

                // In compact mode, the first entry of nextScheduledArrivals is read as an
                // epoch-millisecond timestamp. It is formatted as HH:mm in the default time zone
                // and shown as the next departure.
                if (arrival.nextScheduledArrivals.isNotEmpty()) {
                  val date = Date(arrival.nextScheduledArrivals[0])
                  minuteArrivalTimeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)

                  holder.binding.compactScheduled.nextArrival.text = minuteArrivalTimeStr
                  holder.binding.compactScheduled.nextArrival.visibility = View.VISIBLE
                }

              } else {
                holder.binding.compactScheduled.root.visibility = View.GONE
                holder.binding.scheduledIcon.setVisibility(View.VISIBLE)
                holder.binding.timeLayout.visibility = View.VISIBLE
                holder.binding.scheduledLabel.visibility = View.VISIBLE
                holder.binding.arrivalTime.setTextAppearance(
                  context,
                  R.style.TextAppearance_AppCompat_Title
                )
                holder.binding.arrivalTime.text = minuteArrivalTimeStr
                holder.binding.arrivalTime.textSize = 22f
                holder.binding.timeUnit.text = ""
              }
              holder.binding.departedLayout.visibility = View.GONE
              holder.binding.upcomingLayout.visibility = View.VISIBLE
            }
          } catch (e: ParseException) {
            // On a parse failure the time is hidden and the row is marked as scheduled, with the
            // detail button still clickable.
            e.printStackTrace()
            arrivalHolder.binding.arrivalTime.visibility = View.GONE
            arrivalHolder.binding.realtimeIcon.visibility = View.INVISIBLE
            arrivalHolder.binding.scheduledIcon.setVisibility(View.VISIBLE)
            arrivalHolder.binding.detailButton.setOnClickListener(View.OnClickListener(arrivalClickListener))
            arrivalHolder.binding.timeUnit.text = ""
            arrivalHolder.binding.nextArrivals.visibility = View.GONE
          }
        }
      } else {
        // When the server supplies realTimeText, it is shown directly in a small font with the
        // green realtime icon.
        if (stopArrivals[arrivalHolder.adapterPosition].realTimeText != null) {
          arrivalHolder.binding.timeUnit.text = ""
          arrivalHolder.binding.scheduledLabel.visibility = View.GONE
          arrivalHolder.binding.realtimeIcon.visibility = View.VISIBLE
          arrivalHolder.binding.scheduledIcon.visibility = View.GONE
          arrivalHolder.binding.detailButton.setOnClickListener(View.OnClickListener(arrivalClickListener))
          arrivalHolder.binding.realtimeIcon.setColorFilter(
            context.resources.getColor(
              R.color.accentGreen
            )
          )
          arrivalHolder.binding.arrivalTime.textSize = 11f
          // Below a busDistance of 300, the neg_real_time text replaces the server text. Otherwise
          // " min." is shortened to an apostrophe, so "5 min." shows as "5'".
          if (stopArrivals[arrivalHolder.adapterPosition].busDistance < 300) {
            arrivalHolder.binding.arrivalTime.text = context.getString(R.string.neg_real_time)
          } else {
            arrivalHolder.binding.arrivalTime.text = stopArrivals[arrivalHolder.adapterPosition].realTimeText?.replace(
              " min.",
              "'",
              false
            )
          }
        }
      }

      // Add a bottom margin to the button container of the last item
      val btnContainerLayoutParams =
        arrivalHolder.binding.buttonContainer.layoutParams as ViewGroup.MarginLayoutParams
      // Same 65 dp rule as setLastItemMargin. The margin is rewritten in both branches, so a
      // recycled row does not keep the last row's spacing.
      val scale = context.resources.displayMetrics.density
      if (isLastItem) {
        btnContainerLayoutParams.setMargins(
          0, 0, 0, (65 * scale).toInt()
        )
        arrivalHolder.binding.buttonContainer.layoutParams = btnContainerLayoutParams
      } else {
        btnContainerLayoutParams.setMargins(0, 0, 0, 0)
        arrivalHolder.binding.buttonContainer.layoutParams = btnContainerLayoutParams
      }
      // When the ex_new_report_fab preference is set, 10 dp of space is added to the left of the
      // route button and to the right of the detail button. With it unset, these margins are not
      // touched here.
      if (defaultPrefs.getBoolean("ex_new_report_fab", false)) {
        val routeButton = arrivalHolder.binding.routeButton
        var layoutParams = routeButton.layoutParams as ViewGroup.MarginLayoutParams
        val margin = (10 * scale).toInt()
        layoutParams.setMargins(margin, 0, 0, 0)
        routeButton.layoutParams = layoutParams

        val mapButton = arrivalHolder.binding.detailButton
        layoutParams = mapButton.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0, 0, margin, 0)
        mapButton.layoutParams = layoutParams
      }
    } else {
      // Footer rows pass the city id and stop JSON to the feedback button, which is made visible
      // only when this position is the list's final index.
      val arrivalFooter = holder as StopFooterHolder
      arrivalFooter.binding.feedbackButton.setCityId(cityId)
      arrivalFooter.binding.feedbackButton.setStop(stop)
      if (position == stopArrivals.size - 1) {
        arrivalFooter.binding.feedbackButton.visibility = View.VISIBLE
      }
    }
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder {
    // Loaded on every holder creation, so defaultPrefs is set before the first bind.
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)

    // Any view type other than 0 produces the feedback footer.
    if (viewType == 0) {
      val binding = ArrivalItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
      return ArrivalViewHolder(binding)
    }

    val footerBinding =
      FeedbackButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return StopFooterHolder(footerBinding)
  }

  /**
   * Holds the generated binding for one arrival row so binding code can reach its views by field.
   */
  class ArrivalViewHolder : RecyclerView.ViewHolder {
    val binding: ArrivalItemBinding

    constructor(binding: ArrivalItemBinding) : super(binding.root) {
      this.binding = binding
    }
  }

  /**
   * Holds the feedback-button binding for the footer row.
   */
  class StopFooterHolder : RecyclerView.ViewHolder {
    val binding: FeedbackButtonBinding

    constructor(binding: FeedbackButtonBinding) : super(binding.root) {
      this.binding = binding
    }
  }
}
