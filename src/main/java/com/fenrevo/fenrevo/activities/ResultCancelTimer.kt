package com.fenrevo.fenrevo.activities

import android.os.CountDownTimer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

class ResultCancelTimer(
    millisRef: Ref.LongRef,
    private val job: Ref.ObjectRef<Deferred<*>?>,
    private val activity: SearchResultDetailsActivity,
    interval: Long
) : CountDownTimer(millisRef.element, interval) {
    override fun onFinish() {
        // Cancels only the latest job; earlier replaced jobs are not touched.
        job.element?.cancel(CancellationException("Timer finished"))
    }

    // Starts a fresh update job on every tick
    override fun onTick(millisUntilFinished: Long) {
        // Both branches launch a new job. A still-active job is cancelled before it is
        // replaced, so updates do not overlap.
        if (job.element?.isActive == true) {
            job.element?.cancel(CancellationException("Replaced by new update"))
            job.element = activity.launchUpdateJob()
            return
        }
        job.element = activity.launchUpdateJob()
    }
}
