/*
 * Launches a new coroutine in the receiver scope that runs loadRouteBlock for the activity and
 * returns without waiting for it.
 */
package com.fenrevo.fenrevo.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.RouteLoadCoroutine(activity: SearchResultDetailsActivity) {
    launch {
        com.fenrevo.fenrevo.activities.loadRouteBlock(activity)
    }
}
