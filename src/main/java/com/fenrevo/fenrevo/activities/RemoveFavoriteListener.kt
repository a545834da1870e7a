/*
 * Handles completion of the task that removes a favorite route, in the same way as the add
 * handler. On success it logs fav_line_removed through AppUtils2.logEvent with the route, city,
 * user id, location, birthday timestamp and gender. On failure it logs to Logcat and Crashlytics
 * and shows a short toast. Unlike the add event, no from key is sent.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import app.util.AppUtils2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.UalabeeUser

internal class RemoveFavoriteListener(private val mActivity: RouteDetailsActivity) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        if (task.isSuccessful) {
            val eventParams = Bundle()
            eventParams.putString("line_id", RouteDetailsActivity.getRoute(mActivity)?.routeId)
            // A null city config gives city_id the text "null" rather than leaving the key out.
            eventParams.putString("city_id", RouteDetailsActivity.getCityConfig(mActivity)?.cityId.toString())
            eventParams.putString("line_name", RouteDetailsActivity.getRoute(mActivity)?.routeName)
            eventParams.putString("user_id", UalabeeUser.getInstance().userId)
            eventParams.putString("os", "android")
            val location = UalabeeUser.getInstance().location
            // lat and lng are present only when the user has a location.
            if (location != null) {
                eventParams.putDouble("lat", location.latitude)
                eventParams.putDouble("lng", location.longitude)
            }
            eventParams.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
            eventParams.putString("user_gender", UalabeeUser.getInstance().getGender())

            AppUtils2.logEvent(RouteDetailsActivity.getSelf(mActivity), "fav_line_removed", eventParams)

        } else {
            // Log.e also gets the exception, so its stack trace is printed when there is one.
            Log.e("LineAdapter.onComplete", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log(
                "E/" + RemoveFavoriteListener::class.java.name
                        + "LineAdapter.onComplete:Route: "
                        + AppUtils2.getDebugInfo()
            )
            // Only a non-null exception is recorded, while the log line above is sent either way.
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
            Toast
                .makeText(
                    RouteDetailsActivity.getSelf(mActivity),
                    "Se produjo un error al intentar eliminar de tus favoritos",
                    Toast.LENGTH_SHORT
                ).show()
        }

    }
}
