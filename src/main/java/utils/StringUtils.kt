package utils

import util.TimeFormatter

/** Text helpers of the trip companion. */
object StringUtils {
    @JvmStatic
    fun formatDepartureTime(time: String?, relative: Boolean, abbreviated: Boolean): CharSequence =
        TimeFormatter.formatTime(time, relative, abbreviated)
}
