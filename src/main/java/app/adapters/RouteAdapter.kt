/*
 * Shows a list of Route objects in a RecyclerView, drawing each row with a name, a description, a
 * coloured swatch and a background that marks the selected route. The row layout depends on
 * position: the first, middle, last and only row each get their own binding type, which is chosen
 * in getItemViewType, inflated in onCreateViewHolder and unpacked in bindRoute. Filtering matches
 * route names against the full list kept in allRoutes and copies the matches into routes, the list
 * actually displayed. Row clicks go to the supplied AppUtils2.ItemClickListener with the position
 * and the route.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.R
import app.databinding.ItemRoutePathBinding
import app.databinding.ItemRoutePathBottomBinding
import app.databinding.ItemRoutePathSingleBinding
import app.databinding.ItemRoutePathTopBinding
import app.util.AppUtils2
import com.facebook.drawee.drawable.RoundedColorDrawable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.Route
import java.util.Locale

class RouteAdapter(
    private var routes: ArrayList<Route>,
    var context: Context,
    private val onClickListener: AppUtils2.ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Copy of the constructor list that filtering always searches, while routes holds what is
     * displayed, so publishResults can clear routes without losing the full set.
     */
    private val allRoutes = ArrayList(routes)

    /**
     * Chooses one of four layouts by position. With 3 items, positions 0, 1 and 2 get ITEM_FIRST,
     * ITEM_NORMAL and ITEM_LAST. A list of exactly one item gets ITEM_SINGLE_CIRCLE instead of
     * ITEM_FIRST.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemCount == 1) ITEM_SINGLE_CIRCLE else if (position == 0) ITEM_FIRST else if (position != itemCount - 1) ITEM_NORMAL else ITEM_LAST
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RouteViewHolder {
        // Each view type inflates its own binding class, and bindRoute later casts holder.binding
        // back to that same class, so the two when blocks must stay in step.
        val viewBinding: ViewBinding = when (viewType) {
            ITEM_FIRST -> {
                ItemRoutePathTopBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            }

            ITEM_SINGLE_CIRCLE -> {
                ItemRoutePathSingleBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            }

            ITEM_NORMAL -> {
                ItemRoutePathBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            }

            else -> {
                ItemRoutePathBottomBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            }
        }
        val routeViewHolder = RouteViewHolder(viewBinding)
        // The holder's init block has already applied clipToOutline = true to the root, so turning
        // it off means updating both the field and the root view here.
        if (viewType == ITEM_NORMAL || viewType == ITEM_SINGLE_CIRCLE) {
            routeViewHolder.clipToOutline = false
            routeViewHolder.binding.root.clipToOutline = false
        }

        return routeViewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.bindRoute(holder as RouteViewHolder, position)
    }

    /**
     * Pulls the same four views out of whichever binding the holder carries, then fills them from
     * routes[position].
     */
    fun bindRoute(holder: RouteViewHolder, position: Int) {
        val routeNameView: TextView
        val routeDirectionsView: TextView
        val routePicView: View
        val relativeLayoutRoute: View

        when (holder.itemViewType) {
            ITEM_FIRST -> {
                val binding: ItemRoutePathTopBinding = holder.binding as ItemRoutePathTopBinding
                routeNameView = binding.routeName
                routeDirectionsView = binding.routeDirections
                routePicView = binding.routePic
                relativeLayoutRoute = binding.relativelayoutRoute
            }

            ITEM_SINGLE_CIRCLE -> {
                val binding: ItemRoutePathSingleBinding = holder.binding as ItemRoutePathSingleBinding
                routeNameView = binding.routeName
                routeDirectionsView = binding.routeDirections
                routePicView = binding.routePic
                relativeLayoutRoute = binding.relativelayoutRoute
            }

            ITEM_NORMAL -> {
                val binding: ItemRoutePathBinding = holder.binding as ItemRoutePathBinding
                routeNameView = binding.routeName
                routeDirectionsView = binding.routeDirections
                routePicView = binding.routePic
                relativeLayoutRoute = binding.relativelayoutRoute
            }

            else -> {
                val binding: ItemRoutePathBottomBinding = holder.binding as ItemRoutePathBottomBinding
                routeNameView = binding.routeName
                routeDirectionsView = binding.routeDirections
                routePicView = binding.routePic
                relativeLayoutRoute = binding.relativelayoutRoute
            }
        }
        val route = routes[position]
        routeNameView.text = route.routeName
        routeDirectionsView.text = route.routeDesc
        // Stays 0, a fully transparent colour, when routeColor cannot be parsed; the failure is
        // logged and reported to Crashlytics instead of being thrown.
        var firstColor = 0
        try {
            firstColor = Color.parseColor(route.routeColor)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }


        // Both branches set a background because a recycled row would otherwise keep the colour
        // from the route it showed before.
        if (route.selected) {
            relativeLayoutRoute.setBackgroundColor(context.resources.getColor(R.color.teal))
        } else {
            relativeLayoutRoute.setBackgroundColor(context.resources.getColor(R.color.route_bg))
        }

        // Swatch with corners of 4 * 3 = 12 dp, converted to pixels through AppUtils2.dpToPxFloat.
        @SuppressLint("RestrictedApi") val drawable = RoundedColorDrawable(firstColor)
        drawable.setRadius(AppUtils2.dpToPxFloat(4 * 3.toFloat(), context))
        routePicView.background = drawable

        // The listener captures the position from this bind and hands it, with the route at that
        // index in routes, to onClickListener.
        holder.binding.root.setOnClickListener {
            onItemClick(
                position,
                it
            )
        }
    }

    override fun getItemCount(): Int {
        return routes.size
    }

    /**
     * Holds any of the four binding types as the base ViewBinding; bindRoute uses itemViewType to
     * know which one to cast to.
     */
    inner class RouteViewHolder(val binding: ViewBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var clipToOutline: Boolean = true

        init {
            binding.root.clipToOutline = clipToOutline
        }
    }


    /**
     * Case-insensitive substring match on routeName; trim { it <= ' ' } strips spaces and control
     * characters from both ends. For example, the constraint " Bus " becomes "bus" and keeps a
     * route named "Airport Bus". A blank constraint returns allRoutes itself, unfiltered.
     * routeName must be non-null, because it is dereferenced with !!.
     */
    private fun filterRoutes(constraint: CharSequence): ArrayList<Route> {
        val routeIterator = allRoutes.iterator()
        val filteredList = ArrayList<Route>()

        if (constraint.toString().trim { it <= ' ' }.isEmpty()) {
            return allRoutes
        }

        while (routeIterator.hasNext()) {
            val route = routeIterator.next()
            if (route.routeName!!.trim { it <= ' ' }.lowercase(Locale.getDefault()).contains(
                    constraint.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
                )
            ) filteredList.add(route)
        }

        return filteredList
    }

    fun getFilter(): Filter {
        return object : Filter() {
            /**
             * performFiltering runs off the main thread. publishResults then copies the result
             * into routes on the UI thread and redraws every row, which also recomputes the first,
             * middle and last view types.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                filterResults.values = filterRoutes(constraint)

                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                routes.clear()
                routes.addAll(results.values as ArrayList<Route>)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Replaces only the displayed list: allRoutes keeps the constructor copy, and no redraw is
     * requested here.
     */
    fun setRoutes(routes: ArrayList<Route>) {
        this.routes = routes
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        detachRoute(holder as RouteViewHolder)
    }

    /**
     * Stops any animation still running on the row's root view when it leaves the window.
     */
    fun detachRoute(holder: RouteViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.binding.root.clearAnimation()
    }

    private fun onItemClick(position: Int, view: View) {
        onClickListener.onItemClick(position, routes[position])
    }

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder and bindRoute.
     */
    companion object {
        private const val ITEM_FIRST = 0
        private const val ITEM_LAST = 1
        private const val ITEM_NORMAL = 2
        private const val ITEM_SINGLE_CIRCLE = 3
    }
}
