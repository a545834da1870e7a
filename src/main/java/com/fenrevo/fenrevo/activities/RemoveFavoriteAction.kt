/*
 * Removes the current route from the shared favRoutes map once a removal completes, and sets
 * has_fav_lines to false when the map is left empty.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.UalabeeUser

internal class RemoveFavoriteAction(private val mActivity: RouteDetailsActivity) : Function1<Void?, Unit> {
    override fun invoke(it: Void?) {
        UalabeeUser.getInstance().favRoutes.remove(
            RouteDetailsActivity.getRoute(mActivity)?.routeId
        )
        if (UalabeeUser.getInstance().favRoutes.isEmpty()) {
            UalabeeUser.getInstance().setUserProperty(mActivity, "has_fav_lines", "false")
        }
    }
}
