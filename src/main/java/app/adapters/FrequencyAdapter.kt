/*
 * Lists timetable intervals as a vertical timeline, each with a start time, an end time and a
 * headway in seconds. For each row, bindFrequency parses the times and highlights the interval
 * that holds the current time of day. It then adjusts margins and height for the first and last
 * rows, formats the headway through formatHeadway, and starts a slide-in animation the first time
 * a new position is reached. The holder stores its layout's initial background, colors, height and
 * visibilities so every bind can reset a recycled row before applying row-specific changes.
 */
package app.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.FrequencyItemBinding
import app.util.AppUtils2
import com.fenrevo.fenrevo.objects.Frequency
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList

class FrequencyAdapter(freqs: ArrayList<Frequency>, private val context: Context) : RecyclerView.Adapter<FrequencyAdapter.FrequencyViewHolder>() {
    /**
     * The default values are read once at inflation, before any bind changes the views.
     */
    inner class FrequencyViewHolder(binding: FrequencyItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var binding: FrequencyItemBinding
        val defaultBackground: Drawable? = binding.headwayContainer.background
        val defaultTextColors: ColorStateList = binding.headwayText.textColors
        val defaultHeight: Int = binding.root.layoutParams.height
        val defaultMarkerVisibility: Int = binding.endTimeMarker.visibility
        val defaultEndTextVisibility: Int = binding.endTimeText.visibility

        init {
            this.binding = binding
        }
    }

    var frequencies: ArrayList<Frequency>
    private val timeFormat: SimpleDateFormat
    private var lastAnimatedPosition: Int

    init {
        frequencies = freqs
        // Parses the 24-hour "HH:mm:ss" strings of startTime and endTime in the default locale and
        // time zone.
        timeFormat = SimpleDateFormat("HH:mm:ss")
        lastAnimatedPosition = -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrequencyViewHolder {
        val binding: FrequencyItemBinding = FrequencyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FrequencyViewHolder(binding)
    }

    // Headways under a minute yield "0", which the binder shows as "available soon".
    fun formatHeadway(seconds: Double): String {
        return if (seconds < 60.0) {
            "0"
        } else if (seconds < 3600.0) {
            context.getString(R.string.headway_minutes, ((seconds / 60).toInt()).toString())
        } else {
            val hoursExact: Double = seconds / 3600
            val hours: Int = hoursExact.toInt()
            // Worked example: 5400 seconds gives hours 1 and minutes 30, so the hours-and-minutes
            // string with the singular word is used. 7200 seconds gives 2 hours and 0 minutes, so
            // only the hours string with the plural word is used.
            val minutes: Int = (seconds % 3600 / 60).toInt()
            val resourceId: Int = if (hours == 1) R.string.hora else R.string.horas
            var s: String = context.getString(R.string.headway_hours, hours.toString(), context.getString(resourceId))
            if (minutes != 0) {
                s = context.getString(R.string.headway_hours_minutes, hours.toString(), context.getString(resourceId), minutes.toString())
            }
            s
        }
    }

    override fun getItemCount(): Int {
        return frequencies.size
    }

    override fun onBindViewHolder(frequencyViewHolder: FrequencyViewHolder, i: Int) {
        bindFrequency(frequencyViewHolder, i)
    }

    fun bindFrequency(frequencyViewHolder: FrequencyViewHolder, i: Int) {
        try {
            // Only the hour, minute and second of each date are kept, so the times compare as
            // times of day. A string that does not parse throws ParseException, which skips the
            // rest of this bind and leaves the row as it was.
            val startDate: java.util.Date? = timeFormat.parse(frequencies[i].startTime)
            val start = java.sql.Time(startDate!!.hours, startDate.minutes, startDate.seconds)
            val endDate: java.util.Date? = timeFormat.parse(frequencies[i].endTime)
            val end = java.sql.Time(endDate!!.hours, endDate.minutes, endDate.seconds)
            val date: java.util.Date? = java.util.Date(System.currentTimeMillis())
            val now: java.sql.Time = java.sql.Time(
                date!!.hours, date!!.minutes, date!!.seconds
            )
            // Highlight the interval that contains the current time of day
            if (now.after(start) && now.before(end)) {
                // Both comparisons are strict, so a row is not highlighted at exactly its start or
                // end second. The highlighted row gets the red background tinted with the primary
                // color and white text.
                val activeDrawable: Drawable? = context.getResources().getDrawable(R.drawable.bg_text_red)
                activeDrawable!!.setTint(context.getResources().getColor(R.color.colorPrimary))
                frequencyViewHolder.binding.headwayContainer.setBackground(activeDrawable)
                frequencyViewHolder.binding.headwayText.setTextColor(context.getResources().getColor(R.color.white))
            } else {
                frequencyViewHolder.binding.headwayContainer.setBackground(frequencyViewHolder.defaultBackground)
                frequencyViewHolder.binding.headwayText.setTextColor(frequencyViewHolder.defaultTextColors)
            }
            // Margins and height are reset first because a recycled holder may still carry the
            // first-row or last-row adjustments from another position.
            val rowParams = frequencyViewHolder.binding.getRoot().getLayoutParams() as RecyclerView.LayoutParams
            rowParams.setMargins(0, 0, 0, 0)
            rowParams.height = frequencyViewHolder.defaultHeight
            if (i == 0) {
                (frequencyViewHolder.binding.getRoot().getLayoutParams() as RecyclerView.LayoutParams).setMargins(0, AppUtils2.dpToPx(20f, context).toInt(), 0, 0)
            }
            // The last row grows by 18 dp and gets a 20 dp bottom margin to fit the end-time
            // marker and label, which only this row shows. In a one-item list the row keeps the 20
            // dp top margin as well, because the top margin already set is read back.
            if (i == getItemCount() - 1) {
                val layoutParams: RecyclerView.LayoutParams = frequencyViewHolder.binding.getRoot().getLayoutParams() as RecyclerView.LayoutParams
                layoutParams.setMargins(0, layoutParams.topMargin, 0, AppUtils2.dpToPx(20f, context).toInt())
                layoutParams.height = (frequencyViewHolder.defaultHeight + AppUtils2.dpToPx(18f, context)).toInt()
                frequencyViewHolder.binding.endTimeMarker.setVisibility(View.VISIBLE)
                var endTime = frequencies[i].endTime!!
                // A trailing ":00" is dropped, so "18:30:00" shows as "18:30" while "18:30:15"
                // stays unchanged.
                if (endTime.endsWith(":00")) {
                    endTime = endTime.substring(0, endTime.length - 3)
                }
                frequencyViewHolder.binding.endTimeText.setText(endTime)
                frequencyViewHolder.binding.endTimeText.setVisibility(View.VISIBLE)
            } else {
                frequencyViewHolder.binding.endTimeMarker.setVisibility(frequencyViewHolder.defaultMarkerVisibility)
                frequencyViewHolder.binding.endTimeText.setVisibility(frequencyViewHolder.defaultEndTextVisibility)
            }
            val headway = formatHeadway(frequencies[i].headwaySecs)
            val noHeadway = "0"
            // A headway under a minute replaces the background and text color with the primary
            // button style, which overrides the highlight chosen above.
            if (noHeadway != headway) {
                frequencyViewHolder.binding.headwayText.setText(headway)
            } else {
                frequencyViewHolder.binding.headwayText.setText(context.getString(R.string.disponible_pronto))
                frequencyViewHolder.binding.headwayText.setTextColor(context.getResources().getColor(R.color.white))
                frequencyViewHolder.binding.headwayContainer.setBackground(context.getResources().getDrawable(R.drawable.btn_small_primary))
            }
            var startTime = frequencies[i].startTime!!
            if (startTime.endsWith(":00")) {
                startTime = startTime.substring(0, startTime.length - 3)
            }
            frequencyViewHolder.binding.startTimeText.setText(startTime)
            animateItem(frequencyViewHolder.binding.getRoot(), i)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Animates only when a position beyond every one already animated is bound, so rows bound
     * again while scrolling back do not animate.
     */
    private fun animateItem(view: View, i: Int) {
        if (i > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_faster))
            lastAnimatedPosition = i
        }
    }
}
