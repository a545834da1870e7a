/*
 * Binds route badges for a RecyclerView: each row shows a compacted route name and a badge image
 * tinted with the route's colour. The adapter works on its own copy of the list, and
 * onBindViewHolder does all the per-row work, optionally widening the margins of the first and
 * last rows.
 */
package app.adapters

import app.R
import app.util.AppUtils2
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.AffectedRoute

class AffectedRouteAdapter(
    list: ArrayList<AffectedRoute>?,
    private val showMargins: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @Suppress("UNCHECKED_CAST")
    var routes: ArrayList<AffectedRoute> = (list?.clone() as ArrayList<AffectedRoute>?) ?: ArrayList()

    override fun getItemCount(): Int {
        return routes.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any exception in the bind, including a holder of another type or layout params that are
        // not RecyclerView.LayoutParams, is only printed and not rethrown.
        try {
            val route = routes[position]
            val viewHolder = holder as AffectedRouteViewHolder
            // With margins on, every row gets 2 dp on each side, and the end rows get 10 dp more:
            // the first row 12 dp on the left, the last row 12 dp on the right. A one-row list
            // matches position 0 first, so only its left side is widened.
            if (showMargins) {
                val marginDefault = 2f
                val marginDefaultPx = AppUtils2.dpToPx(
                    marginDefault,
                    viewHolder.rootView.context
                )
                val marginFirst = 10f
                val marginFirstPx = AppUtils2.dpToPx(
                    marginFirst,
                    viewHolder.rootView.context
                )
                val layoutParams =
                    viewHolder.rootView.layoutParams as RecyclerView.LayoutParams
                when (position) {
                    0 -> {
                        layoutParams.setMargins(
                            marginFirstPx + marginDefaultPx, marginDefaultPx,
                            marginDefaultPx, marginDefaultPx
                        )
                    }
                    routes.size - 1 -> {
                        layoutParams.setMargins(
                            marginDefaultPx, marginDefaultPx,
                            marginFirstPx + marginDefaultPx, marginDefaultPx
                        )
                    }
                    else -> {
                        layoutParams.setMargins(
                            marginDefaultPx, marginDefaultPx,
                            marginDefaultPx, marginDefaultPx
                        )
                    }
                }
                viewHolder.rootView.layoutParams = layoutParams
            }

            // The short name is used when it is non-empty; otherwise the long name is used, and a
            // null long name becomes the text null.
            var routeName =
                if (route.routeShortName.isNullOrEmpty()) route.routeLongName.toString()
                else route.routeShortName.toString()

            val words = routeName.split(" ".toRegex()).toTypedArray()

            var routeNameBuilder = StringBuilder();
            // Compacts the name: the first word keeps a trailing space, the second is kept whole,
            // and from the third word on any word longer than two characters is cut to its first
            // letter, with no spaces between later words. For example, Linea 12 Centro Norte
            // becomes Linea 12CN.
            for ((index, word) in words.withIndex()) {
                val wordPart =
                    if ((index > 1) && (word.length > 2)) word.substring(0,1) else word.toString()
                if (index == 0)
                    routeNameBuilder.append(wordPart).append(" ")
                else
                    routeNameBuilder.append(wordPart)
            }

            // Trimming removes the trailing space left when the name is a single word.
            routeName = routeNameBuilder.toString().trim { it <= ' ' }
            viewHolder.routeNameView.text = routeName

            try {
                // A colour without # gets one prepended before parsing. A null or malformed value
                // makes parseColor throw; that is logged and sent to Crashlytics, and the recycled
                // badge keeps its previous tint.
                var color = if (route.routeColor?.contains("#") == true) {
                    android.graphics.Color.parseColor(route.routeColor)
                } else {
                    android.graphics.Color.parseColor("#" + route.routeColor) //parser needs #
                }
                ImageViewCompat.setImageTintMode(
                    viewHolder.routeBadge,
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
                ImageViewCompat.setImageTintList(
                    viewHolder.routeBadge, ColorStateList.valueOf(color)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            viewHolder.rootView.setOnClickListener { view -> onRouteClicked(view) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.vh_affected_route, parent, false)
        return AffectedRouteViewHolder(view)
    }

    companion object {

        @Suppress("UNUSED_PARAMETER")
        private fun onRouteClicked(view: View) {
        }
    }

    class AffectedRouteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var root = view
        val rootView get() = root

        var routeNameView = view.findViewById<TextView>(R.id.routeNameView)
        var routeBadge = view.findViewById<ImageView>(R.id.badge)
        val badge get() = routeBadge
    }
}
