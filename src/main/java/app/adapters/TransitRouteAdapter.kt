/*
 * Shows transit legs from a JSON array, each row naming the transport type with the route's short
 * name and a distance text. The array is kept in a companion field that every construction
 * overwrites, so all instances read the most recent one.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import org.json.JSONArray
import org.json.JSONObject

class TransitRouteAdapter(private val context: Context, routeData: JSONArray?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class TransitRouteViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var distanceText: TextView
        var transportText: TextView

        init {
            transportText = view.findViewById(R.id.route_option_transport)
            distanceText = view.findViewById(R.id.route_option_walk)
        }
    }

    companion object {
        var routes: JSONArray? = null
    }

    init {
        routes = routeData
    }

    override fun getItemCount(): Int {
        return if (routes != null) routes!!.length() else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // getJSONObject and getString throw JSONException when a key is missing. Each element
        // therefore needs transport_type.name, route.route_short_name and
        // transit_distance_traveled.
        val routeObject: JSONObject? = routes?.getJSONObject(i)
        val transitRouteViewHolder = holder as TransitRouteViewHolder
        val sb: StringBuilder = StringBuilder()
        // For a transport name "Bus" and a short name "12", the text reads "Bus 12".
        sb.append(routeObject?.getJSONObject("transport_type")?.get("name"))
        sb.append(" ")
        sb.append(routeObject?.getJSONObject("route")?.getString("route_short_name"))
        transitRouteViewHolder.transportText.text = sb.toString()
        transitRouteViewHolder.distanceText.text = context.resources.getString(R.string.tramo_mas_verticales, routeObject?.getString("transit_distance_traveled"))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return TransitRouteViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.route_option_item, viewGroup, false))
    }
}
