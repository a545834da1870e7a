/*
 * Shows routes given as Gson JSON objects, one card each, with the short name as the label and the
 * route colour tinting the card's thumbnail. Binding reads route_short_name and route_color, falls
 * back to the secondaryColor resource when no colour is given, and picks white or black text to
 * contrast with the tint.
 */
package app.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.AppUtils.Companion.isDarkColor
import app.util.AppUtils2.dpToPx
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class RouteListAdapter(myDataset: List<JsonElement>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * toList takes a copy, so later changes to the caller's list do not reach this adapter.
     */
    private var items: List<JsonElement> = myDataset.toList()
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val item: JsonObject = items[position].asJsonObject
            with(holder as RouteViewHolder) {
                // A route without route_short_name is hidden with GONE rather than dropped, so it
                // still counts in getItemCount.
                if(item.get("route_short_name") != null) {
                    nameText.text = item.get("route_short_name").asString
                    rootView.visibility = View.VISIBLE
                } else {
                    rootView.visibility = View.GONE
                }
                val colorHex: String? = if(item.get("route_color") != null) item.get("route_color").asString else null
                var mainColor: Int
                mainColor = ContextCompat.getColor(rootView.context, R.color.secondaryColor)
                if (colorHex != null) {
                    // A missing leading # is added, so "FF0000" and "#FF0000" both parse; an
                    // unparsable value throws and the catch skips the tint and text colour for
                    // that row.
                    mainColor = Color.parseColor(if(!colorHex.contains("#")) "#$colorHex" else colorHex)
                }
                // SRC_IN keeps the thumbnail's shape and replaces its colours with mainColor.
                ImageViewCompat.setImageTintMode(iconView, PorterDuff.Mode.SRC_IN);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(mainColor));
                // The text colour follows the tint's darkness so the label stays readable on it.
                if(isDarkColor(mainColor)) {
                    nameText.setTextColor(Color.WHITE)
                } else {
                    nameText.setTextColor(Color.BLACK)
                }
            }


        } catch (e: Exception) {
            // Errors such as a non-object element or a bad colour are only printed; the row keeps
            // whatever was set before the failure.
            e.printStackTrace()
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_item, parent, false)

        // The subtitle serves as the route label and gets 7dp horizontal and 3dp vertical padding.
        adapterLayout.findViewById<TextView>(R.id.subtitle).setPadding(dpToPx(7f, adapterLayout.context),
            dpToPx(3f, adapterLayout.context),
            dpToPx(7f, adapterLayout.context),
            dpToPx(3f, adapterLayout.context)
        )
        return RouteViewHolder(adapterLayout)
    }

    /**
     * Finds the label and thumbnail by id in the shared card_item layout.
     */
    class RouteViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameText: TextView = rootView.findViewById(R.id.subtitle)
        val iconView: ImageView = rootView.findViewById(R.id.thumbnail)
    }


}
