/*
 * Fills list rows for favourite places and stops, and exposes several image, route and app-version
 * calls from ImageUtils and AppUtils under static names. StopViewHolder holds the row's views: the
 * icon, its background and the title are always present, while the subtitle, action icon, car
 * image and text switcher may be absent. The two bindStopOrPlace overloads write into the same
 * holder, choosing by whether the item is a FavPlace or a Stop. Everything sits in a companion
 * object, so callers need no instance.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop

/** View helpers of the lists (favourite places and stops, transport types, route badges). */
class UiHelpers {
    companion object {

        /** A favourite place's or stop's row: icon on its background, name, and the optional trip views. */
        open class StopViewHolder(
            itemView: View,
            val icon: ImageView,
            val iconBackground: ImageView,
            val title: TextView,
            val subtitle: TextView?,
            val actionIcon: ImageView?,
            val carImage: SimpleDraweeView?,
            val textSwitcher: TextSwitcher?
        ) : RecyclerView.ViewHolder(itemView)

        /** Shows a favourite place: its name (home, work or the saved name), its icon and, unless [compact], its address. */
        @JvmStatic
        fun bindStopOrPlace(holder: StopViewHolder, place: FavPlace, compact: Boolean) {
            val context = holder.itemView.context
            /**
             * The type string picks the title and icon. Any type other than the three listed falls
             * to the else branch, which shows the place's own name.
             */
            when (place.type) {
                "home" -> {
                    holder.title.text = context.getString(R.string.home_fav)
                    holder.icon.setImageResource(R.drawable.ic_home_outline)
                }
                "work" -> {
                    holder.title.text = context.getString(R.string.work_fav)
                    holder.icon.setImageResource(R.drawable.ic_work)
                }
                "add_place_placeholder" -> {
                    holder.title.text = context.getString(R.string.add_a_fav)
                    holder.icon.setImageResource(R.drawable.ic_place_outline)
                }
                else -> {
                    holder.title.text = place.name
                    holder.icon.setImageResource(R.drawable.ic_saved_place_outline)
                }
            }
            /**
             * A holder built without a subtitle skips both lines. Otherwise the address is hidden
             * when compact is true or the address is empty, for example compact false with address
             * "" gives GONE.
             */
            holder.subtitle?.text = place.address
            holder.subtitle?.visibility = if (compact || place.address.isEmpty()) View.GONE else View.VISIBLE
        }

        /** Shows a favourite stop: its name and a stop icon. */
        @JvmStatic
        fun bindStopOrPlace(holder: StopViewHolder, stop: Stop, compact: Boolean) {
            holder.title.text = stop.stopName
            holder.icon.setImageResource(R.drawable.ic_directions_bus_black_24dp)
            // Holders are reused, so hiding the subtitle here keeps a place's address from staying
            // visible in a row now showing a stop.
            holder.subtitle?.visibility = View.GONE
        }

        @JvmStatic
        fun loadImageUrl(url: String?, view: ImageView, context: Context) = ImageUtils.loadImage(url, view, context)

        @JvmStatic
        fun buildRouteJson(name: String?, color: String?, transportTypeId: Int?, affectedRoute: AffectedRoute?) =
            AppUtils.buildRouteJson(name, color, transportTypeId, affectedRoute)

        @JvmStatic
        fun isAppVersionUpToDate() = AppUtils.isAppVersionUpToDate()

        /**
         * Calls the same AppUtils method as isAppVersionUpToDate, so both give the same result.
         */
        @JvmStatic
        fun isAppUpdated() = AppUtils.isAppVersionUpToDate()

        @JvmStatic
        fun showCompleteProfileDialog(cityId: Int, context: Context) = AppUtils.showCompleteProfileDialog(cityId, context)

        @JvmStatic
        fun openProfileSetup(cityId: Int, context: Context) = AppUtils.openProfileSetup(cityId, context)
    }
}
