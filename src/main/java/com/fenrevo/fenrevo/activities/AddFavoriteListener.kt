/*
 * Handles completion of the task that adds a favorite route. On success it builds an analytics
 * Bundle from the activity's route and city config, plus the UalabeeUser id, location, birthday
 * timestamp and gender, and logs it as fav_line_added through AppUtils2.logEvent. On failure it
 * writes to Logcat and Crashlytics and shows a short error toast.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import app.util.AppUtils2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.UalabeeUser

internal class AddFavoriteListener(private val mActivity: RouteDetailsActivity) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        if (task.isSuccessful) {
            val routeLogicaBundle = Bundle()
            routeLogicaBundle.putString("line_id", RouteDetailsActivity.getRoute(mActivity)?.routeId)
            // With no city config, the safe call yields null and toString turns it into the text
            // "null", so city_id is always present in the Bundle.
            routeLogicaBundle.putString("city_id", RouteDetailsActivity.getCityConfig(mActivity)?.cityId.toString())
            routeLogicaBundle.putString("line_name", RouteDetailsActivity.getRoute(mActivity)?.routeName)
            routeLogicaBundle.putString("user_id", UalabeeUser.getInstance().userId)
            routeLogicaBundle.putString("os", "android")
            val location = UalabeeUser.getInstance().location
            // Without a known location, the lat and lng keys are left out of the Bundle rather
            // than sent as zero.
            if (location != null) {
                routeLogicaBundle.putDouble("lat", location.latitude)
                routeLogicaBundle.putDouble("lng", location.longitude)
            }
            routeLogicaBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
            routeLogicaBundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            routeLogicaBundle.putString("from", "button_line_details")

            AppUtils2.logEvent(RouteDetailsActivity.getSelf(mActivity), "fav_line_added", routeLogicaBundle)

        } else {
            Log.e("RouteAdapter.onComplete", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log(
                "E/" + AddFavoriteListener::class.java.name
                        + "RouteAdapter.onComplete:Route: "
                        + AppUtils2.getDebugInfo()
            )
            // The Crashlytics log line above is written on every failure, while recordException
            // runs only with a non-null exception.
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
            Toast.makeText(
                RouteDetailsActivity.getSelf(mActivity),
                R.string.there_was_an_error_adding_fav_route,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
