package com.fenrevo.fenrevo.objects

import android.content.Context
import kotlinx.serialization.Serializable

/** A trip-planner result row (base of [CommonResult]); times in ms, duration in s. */
@Serializable
open class SearchResult : GsonParcelable(), java.io.Serializable {
    var duration: Long = 0
    var startTime: Long = 0
    var endTime: Long = 0
    var fare: Fare? = null
    var legs: ArrayList<Leg> = ArrayList()
    var secondaryLegs: ArrayList<Leg> = ArrayList()
    var transfers: Int = 0
    var selectedByUser: Boolean = false
    var error: TaxiRideErrorType? = null
    var updatingArrivalTime: Boolean = false
    var isAnimated: Boolean = false

    /** The fare in [cents] of a currency with [defaultFractionDigits] decimals. */
    @Serializable
    class Fare(
        var cents: Double? = null,
        var currency: String? = null,
        var defaultFractionDigits: Int? = null
    ) : java.io.Serializable

    companion object {
        @JvmField val CREATOR = GsonCreator(SearchResult::class.java)

        /** The warning shown on a ride result that came back with [error]. */
        @JvmStatic
        fun getWarningText(context: Context, error: TaxiRideErrorType?): String =
            error?.name?.replace('_', ' ')?.lowercase()?.replaceFirstChar { it.uppercase() } ?: ""
    }
}

enum class TaxiRideErrorType { PICKUP_OUTSIDE_THE_COVERAGE_AREA }
