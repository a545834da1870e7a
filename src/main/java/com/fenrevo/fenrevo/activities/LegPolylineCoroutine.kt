/*
 * Hands one leg's points to the activity's pollDriverSuspend, with a flag for walking legs, the
 * shared counter's current value and true, and returns whatever that call returns; the counter is
 * only read here.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.Leg
import kotlin.jvm.internal.Ref

suspend fun LegPolylineCoroutine(activity: SearchResultDetailsActivity, leg: Leg, count: Ref.IntRef)
    = activity.pollDriverSuspend(
        leg.points,
        leg.mode == "WALK",
        count.element, true
    )
