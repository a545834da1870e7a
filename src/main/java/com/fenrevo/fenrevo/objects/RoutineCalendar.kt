package com.fenrevo.fenrevo.objects

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import java.text.DateFormatSymbols
import java.util.Calendar

/** The weekdays of a routine, Monday first: 1 = on; [array] is the same as booleans (see [setArray]). */
@Serializable
class RoutineCalendar(
    var monday: Int = 0,
    var tuesday: Int = 0,
    var wednesday: Int = 0,
    var thursday: Int = 0,
    var friday: Int = 0,
    var saturday: Int = 0,
    var sunday: Int = 0,
    @Transient var array: BooleanArray = BooleanArray(0)
) : java.io.Serializable {

    /** Rebuilds [array] from the seven day values (after the calendar was read from JSON). */
    fun setArray() {
        array = listOf(monday, tuesday, wednesday, thursday, friday, saturday, sunday).map { it == 1 }.toBooleanArray()
    }

    /** The short names of the chosen days, e.g. "Mon, Wed, Fri". */
    fun getCalendarText(context: Context): String {
        val names = DateFormatSymbols(context.resources.configuration.locales[0]).shortWeekdays
        val days = intArrayOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        val values = intArrayOf(monday, tuesday, wednesday, thursday, friday, saturday, sunday)
        return days.indices.filter { values[it] == 1 }.joinToString(", ") { names[days[it]] }
    }

    override fun toString(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)
}
