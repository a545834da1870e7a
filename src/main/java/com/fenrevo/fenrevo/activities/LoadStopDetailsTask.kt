/*
 * Loads a stop's details for StopDetailsActivity. It awaits a data source built from the
 * activity's stop id argument, decodes the result field into a Stop, stores it on the activity and
 * refreshes arrivals. Decoding or refresh failures go to Crashlytics. Last, when no city is
 * loaded, the city-dependent view is hidden whether or not loading succeeded.
 */
package com.fenrevo.fenrevo.activities

import kotlinx.coroutines.tasks.await
import kotlinx.serialization.decodeFromString

internal class LoadStopDetailsTask(private val activity: StopDetailsActivity) {
    suspend fun run() {
        val stopId = StopDetailsActivity.getStopIdArg(this.activity)
        val source = if (stopId != null) 
            app.util.AppUtils.createDataSource(StopDetailsActivity.getContextOf(activity), stopId) 
        else 
            null
        // Without a stop id no request is made, and the response stays null.
        val response = source?.let { ds -> 
            ds.await()
        }

        val json = kotlinx.serialization.json.Json(
            builderAction = StopJsonConfigLambda.instance
        )
        try {
            var data = response?.getString("result").toString()
            StopDetailsActivity.setStop(activity, json.decodeFromString<com.fenrevo.fenrevo.objects.Stop?>(data))
            StopDetailsActivity.refreshArrivals(activity);
        } catch (e: Exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics
                .getInstance()
                .recordException(e)
            e.printStackTrace()
        }

        if (!app.util.AppUtils.isCityLoaded(activity)) {
            StopDetailsActivity.getBinding(activity).cityDependentView.setVisibility(android.view.View.GONE)
        }
    }
}
