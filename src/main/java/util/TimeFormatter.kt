package util

import app.util.RealtimeRepository
import java.util.Calendar

/** Arrival times ("HH:mm") shown as what is left until them. */
object TimeFormatter {

    /**
     * With [relative], the minutes left until [time] ("5'" when [abbreviated], else "5 min"); the
     * time itself otherwise, or when it is not a clock time. A time more than 12 h past is tomorrow's.
     */
    @JvmStatic
    fun formatTime(time: String?, relative: Boolean, abbreviated: Boolean): String {
        if (time == null || !relative) return time ?: ""
        val parsed = try {
            RealtimeRepository.timeFormat().parse(time)
        } catch (e: java.text.ParseException) {
            return time
        } ?: return time
        val now = Calendar.getInstance()
        val at = Calendar.getInstance().apply {
            val clock = Calendar.getInstance().apply { this.time = parsed }
            set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, clock.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (now.timeInMillis - at.timeInMillis > 12 * 60 * 60 * 1000L) at.add(Calendar.DAY_OF_YEAR, 1)
        val minutes = maxOf(0L, (at.timeInMillis - now.timeInMillis) / 60000L)
        return if (abbreviated) "$minutes'" else "$minutes min"
    }
}
