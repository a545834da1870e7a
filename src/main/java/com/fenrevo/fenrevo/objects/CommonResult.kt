/*
 * Holds one trip-planner itinerary as a SearchResult. The duration, times, fare, legs,
 * secondaryLegs, transfers and selectedByUser fields are inherited. The walk, transit and waiting
 * split is kept here. The empty constructor leaves every default in place; the full one sets both
 * groups.
 */
package com.fenrevo.fenrevo.objects

import kotlinx.serialization.Serializable

/** A transit itinerary of the trip planner; secondaryLegs are the legs the screens show. */
@Serializable
class CommonResult() : SearchResult() {
    var walkTime: Long = 0
    var transitTime: Long = 0
    var waitingTime: Long = 0
    var walkDistance: Double = 0.0
    var transportationTypeSelect: Int? = null

    constructor(
        duration: Long, startTime: Long, endTime: Long, walkDistance: Double, walkTime: Long, transitTime: Long,
        waitingTime: Long, fare: Fare?, legs: ArrayList<Leg>, transportationTypeSelect: Int?,
        secondaryLegs: ArrayList<Leg>, transfers: Int, selectedByUser: Boolean
    ) : this() {
        this.duration = duration
        this.startTime = startTime
        this.endTime = endTime
        this.walkDistance = walkDistance
        this.walkTime = walkTime
        this.transitTime = transitTime
        this.waitingTime = waitingTime
        this.fare = fare
        // Both leg lists are stored by reference, not copied, so later changes to the caller's
        // lists also show up in this result.
        this.legs = legs
        this.transportationTypeSelect = transportationTypeSelect
        this.secondaryLegs = secondaryLegs
        this.transfers = transfers
        this.selectedByUser = selectedByUser
    }

    companion object {
        @JvmField val CREATOR = GsonCreator(CommonResult::class.java)
    }
}
