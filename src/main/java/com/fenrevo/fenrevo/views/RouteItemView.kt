package com.fenrevo.fenrevo.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils2
import com.facebook.drawee.view.SimpleDraweeView
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import org.json.JSONObject

/**
 * One route as a row: the transport type's icon, the route's name on its colour, a warning when the
 * route is affected, the trip's headsign, and a live mark once arrival data is loaded. The route
 * comes as the JSON of AppUtils.buildRoute (route_name, route_color, transport_type_id, affected).
 */
class RouteItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val icon = SimpleDraweeView(context)
    private val name = TextView(context)
    private val alert = ImageView(context)
    private val headsign = TextView(context)
    private val live = ImageView(context)
    private var config: ConfigCiudad? = null
    private var route: JSONObject? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val size = AppUtils2.dpToPx(24f, context)
        val pad = AppUtils2.dpToPx(4f, context)
        addView(icon, LayoutParams(size, size))
        name.setPadding(pad * 2, pad, pad * 2, pad)
        name.setTextColor(Color.WHITE)
        addView(name, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = pad })
        alert.setImageResource(R.drawable.ic_warning)
        addView(alert, LayoutParams(size, size).apply { marginStart = pad })
        headsign.setSingleLine(true)
        addView(headsign, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = pad * 2 })
        live.setImageResource(android.R.drawable.presence_online)
        addView(live, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        alert.visibility = View.GONE
        headsign.visibility = View.GONE
        live.visibility = View.GONE
    }

    /** The city whose transport types give the icon. */
    fun setConfigCiudad(config: ConfigCiudad?) {
        this.config = config
        showIcon()
    }

    fun setRoute(route: JSONObject) {
        this.route = route
        name.text = route.optString("route_name")
        val color = route.optString("route_color")
        if (color.isNotEmpty()) name.setBackgroundColor(Color.parseColor(if (color.startsWith("#")) color else "#$color"))
        else name.setBackgroundColor(Color.TRANSPARENT)
        alert.visibility = if (route.optBoolean("affected")) View.VISIBLE else View.GONE
        showIcon()
    }

    /** Whether arrival data for the route has come: shows the live mark. */
    fun setDataLoaded(loaded: Boolean) {
        live.visibility = if (loaded) View.VISIBLE else View.GONE
    }

    fun setTripHeadsign(text: String?) {
        headsign.text = text
        headsign.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun showIcon() {
        val type = route?.let { AppUtils2.findTransportType(config?.transportTypes, it.optInt("transport_type_id")) }
        icon.setImageURI(type?.flatIcon)
    }
}
