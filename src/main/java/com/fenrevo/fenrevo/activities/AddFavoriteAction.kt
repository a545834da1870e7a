/*
 * Runs once a favorite route has a document reference. It stores the route in the shared
 * UalabeeUser favRoutes map under its routeId, with a Bundle of the document id and city id, and
 * sets has_fav_lines to true. A routeId that is already in the map only shows a short toast.
 */
package com.fenrevo.fenrevo.activities

import androidx.core.os.bundleOf
import android.widget.Toast
import com.google.firebase.firestore.DocumentReference
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.UalabeeUser

internal class AddFavoriteAction(private val mActivity: RouteDetailsActivity) : Function1<DocumentReference, Unit> {
    override fun invoke(document: DocumentReference) {
        if (!UalabeeUser.getInstance().favRoutes.containsKey(
                RouteDetailsActivity.getRoute(
                    mActivity
                )?.routeId
            )
        ) {
            UalabeeUser.getInstance().favRoutes
                .put(
                    RouteDetailsActivity.getRoute(mActivity)!!.routeId,
                    bundleOf(
                        Pair("documentId", document.id),
                        Pair("cityId", mActivity.cityConfig?.cityId?.toString())
                    )
                )
            UalabeeUser.getInstance().setUserProperty(mActivity, "has_fav_lines", "true")
            println(mActivity.getString(R.string.add_favorite))
        } else {
            Toast.makeText(mActivity, R.string.already_added_fav_line, Toast.LENGTH_SHORT).show()
        }


    }
}
