/*
 * Waits for the activity's suspending data fetch to finish, then starts its countdown timer if one
 * is set.
 */
package com.fenrevo.fenrevo.activities

suspend fun CountdownStartCoroutine(activity: SearchResultDetailsActivity) {
    activity.fetchDataSuspend()
    activity.countdownTimer?.start()
}
