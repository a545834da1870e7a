/*
 * Shows city information cards whose title, description and card color come from each CityInfo,
 * and opens a card's content in WebViewActivity when it is tapped. Rows are read from the
 * companion's cityInfos, which is shared by all instances and replaced by each new adapter's
 * constructor. Before starting the activity, openCityInfo logs an analytics event built from the
 * user's profile, the user's location and the chosen entry.
 */
package app.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CityInfoItemBinding
import app.util.AppUtils2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.objects.CityInfo
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser

class CityInfoAdapter(context: Context, options: ArrayList<CityInfo>, currentCity:ConfigCiudad?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context = context
    private val currentCity = currentCity
    init {
        // Keeps the caller's list by reference, so changes the caller makes to it appear here
        // after a notify call.
        CityInfoAdapter.cityInfos = options
    }

    class CityInfoViewHolder(val binding: CityInfoItemBinding) : RecyclerView.ViewHolder(binding.root)
    private fun openCityInfo(cityInfo: CityInfo, view:View) {
        val bundle = Bundle()
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")
        /**
         * lat and lng are added only when a location is known; otherwise the event has neither
         * key.
         */
        UalabeeUser.getInstance().location?.let {
            bundle.putDouble(
                "lat",
                it.latitude
            )
            bundle.putDouble(
                "lng",
                it.longitude
            )
        }
        bundle.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().birthdayTimestamp
        )
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("city_id", currentCity?.cityId.toString())


        bundle.putString("city_info_id", cityInfo.cityInfoId)
        bundle.putString("title", cityInfo.title)

        /**
         * Both puts use the key city_id; this later one replaces the value taken from currentCity,
         * so the event carries the entry's city id.
         */
        bundle.putString("city_id", cityInfo.cityId)
        bundle.putString("color", cityInfo.color)
        AppUtils2.logEvent(context, "city_info_details", bundle)
        /**
         * CityInfo and ConfigCiudad go in as extras, so both types must be Parcelable or
         * Serializable for these putExtra calls to compile.
         */
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("html-content", cityInfo.content)
        intent.putExtra("city-info", cityInfo)
        intent.putExtra("title", cityInfo.title)
        intent.putExtra("extra-config-ciudad", currentCity)
        context.startActivity(intent)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CityInfoViewHolder {
        val binding = CityInfoItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CityInfoViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return cityInfos.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates CityInfoViewHolder.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindCityInfo(viewHolder as CityInfoViewHolder,position)
    }

    fun bindCityInfo(viewHolder : CityInfoViewHolder, position: Int) {
        val cityInfo = cityInfos[position]

        if (cityInfo.title != null) {
            viewHolder.binding.title.text = cityInfo.title
        } else {
            // Falls back to a fixed string resource when the entry has no title.
            viewHolder.binding.title.setText(R.string.app_city_info_title)
        }
        if (cityInfo.description != null) viewHolder.binding.description.text = cityInfo.description
        if (cityInfo.color != null) {
            // Color.parseColor throws IllegalArgumentException on text it cannot read; the error
            // is sent to Crashlytics and the card keeps its current background.
            try{
                viewHolder.binding.card.setCardBackgroundColor(Color.parseColor(cityInfo.color))
            } catch (e:Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
            }

        }

        viewHolder.binding.root.setOnClickListener {
            openCityInfo(cityInfo, it)
        }
    }

    companion object {
        var cityInfos: ArrayList<CityInfo> = ArrayList()
    }
}
