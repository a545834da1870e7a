/*
 * Every 10 seconds, until the countdown ends, starts a coroutine on the main dispatcher. The
 * coroutine refreshes the activity's current CommonResult with its city config and then applies
 * that result to the activity. The latest job is kept in refreshJob so a still-running refresh can
 * be cancelled when a new tick arrives.
 */
package com.fenrevo.fenrevo.activities

import android.os.CountDownTimer
import com.fenrevo.fenrevo.objects.CommonResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import utils.ResultRefresher

/**
 * onFinish does nothing, so refreshes simply stop once millisInFuture has elapsed.
 */
class RefreshTimer(
    millisInFuture: Long,
    private val activity: SearchResultDetailsActivity
) : CountDownTimer(millisInFuture, 10000L) {
    /**
     * Null until the first tick; always holds the most recent job. GlobalScope does not tie it to
     * the activity's lifecycle.
     */
    var refreshJob: Deferred<*>? = null

    /**
     * Fires every 10 s. Both branches start the same refresh, and an active job is cancelled
     * before being replaced.
     */
    override fun onTick(millisUntilFinished: Long) {
        val currentJob = refreshJob
        if (currentJob != null) {
            if (currentJob.isActive) {
                currentJob.cancel()
                refreshJob = GlobalScope.async(Dispatchers.Main) {
                    val configCiudad = activity.getCityConfig()
                    // Throws if activity.result is not a CommonResult.
                    val searchResultForRefresh = activity.result as CommonResult
                    ResultRefresher.refresh(configCiudad, searchResultForRefresh)
                    // The result is re-read from the activity after the refresh call instead of
                    // using any returned value.
                    activity.applyResult(activity.result as CommonResult)
                }
                return
            }
        }
        refreshJob = GlobalScope.async(Dispatchers.Main) {
            val configCiudad = activity.getCityConfig()
            val searchResultForRefresh = activity.result as CommonResult
            ResultRefresher.refresh(configCiudad, searchResultForRefresh)
            activity.applyResult(activity.result as CommonResult)
        }
    }

    override fun onFinish() {}
}
