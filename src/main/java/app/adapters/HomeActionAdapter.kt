/*
 * Shows configurable home-screen shortcuts, each with a label, an icon loaded through Fresco and
 * an action run when its touch area is tapped. Rows come from the list passed to the constructor,
 * which also stores that list in a companion field shared by all instances. On a tap, the action
 * type selects one of three actions: open a WhatsApp chat, open the phone dialer, or open
 * WebViewActivity with the action data as its URL. In each case an analytics event is then logged
 * with a bundle built from the city and the action's fields.
 */
package app.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.HomeAction
import app.util.AppUtils
import app.util.AppUtils2
import java.util.ArrayList

class HomeActionAdapter(private val context: Context, actionList: ArrayList<HomeAction>?, city: ConfigCiudad?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The city and the action list shown are kept per instance; the companion list is also set.
     */
    val city: ConfigCiudad?
    private val actionItems: ArrayList<HomeAction>? = actionList
    /**
     * Looks up the label, icon and touch-area views once, when the row is inflated.
     */
    class HomeActionViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var actionView: View
        var iconView: SimpleDraweeView
        var labelView: TextView

        init {
            labelView = view.findViewById(R.id.action_label)
            iconView = view.findViewById(R.id.action_icon)
            actionView = view.findViewById(R.id.action_touch)
        }
    }

    companion object {
        var actions: ArrayList<HomeAction>? = ArrayList<HomeAction>()
    }

    init {
        this.city = city
        actions = actionList
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (actionItems != null) actionItems.size else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val homeAction = actionItems?.get(position)
        val homeActionViewHolder = holder as HomeActionViewHolder
        val labelStr: String? = homeAction?.label
        // Empty or missing labels and icons clear the views.
        if (labelStr != null && labelStr.isNotEmpty()) {
            homeActionViewHolder.labelView.text = labelStr
        } else {
            homeActionViewHolder.labelView.text = ""
        }
        val iconStr: String? = homeAction?.icon_uri
        if (iconStr != null && iconStr.isNotEmpty()) {
            // The icon string is loaded as a URI, and auto-play lets animated images run.
            homeActionViewHolder.iconView.controller = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(iconStr.toString())).setAutoPlayAnimations(true).build()
        } else {
            homeActionViewHolder.iconView.setImageURI(null as String?)
        }
        homeActionViewHolder.actionView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // homeAction is captured at bind time, so the handler acts on the item most
                // recently bound to this holder.
                if (homeAction != null) {
                    val bundle: Bundle = AppUtils.buildCityBundle(city)
                    bundle.putString("title", homeAction.label)
                    bundle.putString("package_name", context.packageName)
                    bundle.putString("action_type", homeAction.action_type)
                    bundle.putInt("variant_id", context.resources.getInteger(R.integer.variant_id))
                    val actionType: String? = homeAction.action_type
                    // In both the chat and dial cases, action_data is the phone number, used in
                    // the intent and in the logged bundle.
                    if ("action-open-whatsapp-chat" == actionType) {
                        bundle.putString("phone_number", homeAction.action_data)
                        val url: String = "https://api.whatsapp.com/send?phone=" + homeAction.action_data
                        val intent: Intent = Intent("android.intent.action.VIEW")
                        intent.setData(Uri.parse(url))
                        context.startActivity(intent)
                    } else if ("action-open-phone-call" == actionType) {
                        bundle.putString("phone_number", homeAction.action_data)
                        // Uri.fromParts builds a tel: URI, and ACTION_DIAL only opens the dialer
                        // with the number filled in, without placing the call.
                        val dialIntent = Intent("android.intent.action.DIAL", Uri.fromParts("tel", homeAction.action_data, null))
                        context.startActivity(dialIntent)
                    } else {
                        // Any other or missing action type falls through to the web view. It
                        // receives the label as its title, action_data as its URL, and the city.
                        val webIntent: Intent = Intent(context, WebViewActivity::class.java)
                        webIntent.putExtra("title", homeAction.label)
                        bundle.putString("url", homeAction.action_data)
                        webIntent.putExtra("url", homeAction.action_data)
                        webIntent.putExtra("extra-config-ciudad", city)
                        context.startActivity(webIntent)
                    }
                    // The event is logged only after startActivity returns, so if starting the
                    // activity throws, no event is logged.
                    AppUtils2.logEvent(context, "custom_action_click", bundle)
                }
            }
        })
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HomeActionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_action_item, viewGroup, false))
    }
}
