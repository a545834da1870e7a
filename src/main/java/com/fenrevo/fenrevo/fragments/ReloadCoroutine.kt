/*
 * Suspending wrapper that runs StopDetailsFragment.reloadStop with no progress indicator.
 */
package com.fenrevo.fenrevo.fragments

class ReloadCoroutine(private val fragment: StopDetailsFragment) {

    suspend fun run() {
        fragment.reloadStop()
    }

}
