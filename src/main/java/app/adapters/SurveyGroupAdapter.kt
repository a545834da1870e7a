/*
 * Builds one card per survey group from a JSONArray whose items hold a transport_type_group
 * object, a transport_types array and a transport_type_group_id. The data, the listener and the
 * set of selected views live in the companion object, so they are shared by every instance, and
 * constructing a new adapter replaces the data and listener for all of them. A group with more
 * than one transport type gets an expandable panel: fuelRecycler lists its types, and typeRecycler
 * lists the fuels of one type. A single listener reports both type and fuel picks back through
 * onFuelOptionChanged. A group with one type or fewer instead toggles as a whole through
 * onTransportTypeChanged and is tracked in selectedViews.
 */
package app.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject

class SurveyGroupAdapter(
    jsonArray: JSONArray?,
    onSurveyItemClicked: AppUtils2.OnSurveyItemClickListener
) : RecyclerView.Adapter<SurveyGroupAdapter.SurveyGroupViewHolder>() {

    companion object {

        /**
         * The companion state is process-wide; the init block below overwrites both fields each
         * time an adapter is constructed.
         */
        var surveyData: JSONArray? = null
        lateinit var onItemClicked: AppUtils2.OnSurveyItemClickListener

        /**
         * Holds the selectLayout views of single-type groups that are currently selected.
         * Membership is checked by view identity, so a recycled holder carries its entry along
         * until bind removes it.
         */
        val selectedViews = ArrayList<LinearLayout>()
    }

    /* ---------------- ViewHolder ---------------- */

    class SurveyGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val icon: ImageView = itemView.findViewById(R.id.car_icon)
        /**
         * Despite the names, fuelRecycler shows the group's transport types and typeRecycler shows
         * the fuels of one type.
         */
        val fuelRecycler: RecyclerView = itemView.findViewById(R.id.vehicle_fuel_recycler)
        val typeRecycler: RecyclerView = itemView.findViewById(R.id.vehicle_size_recycler)
        val optionsLayout: LinearLayout = itemView.findViewById(R.id.options_layout)
        val selectLayout: LinearLayout = itemView.findViewById(R.id.select_layout)
        val fuelLayout: LinearLayout = itemView.findViewById(R.id.fuel_layout)
    }

    /* ---------------- Init ---------------- */

    init {
        Companion.surveyData = jsonArray
        Companion.onItemClicked = onSurveyItemClicked
    }

    /* ---------------- Adapter methods ---------------- */

    override fun getItemCount(): Int = surveyData?.length() ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyGroupViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle_cards, parent, false)
        return SurveyGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: SurveyGroupViewHolder, position: Int) {
        // item is null only when surveyData is null. getJSONObject, getJSONArray and getInt throw
        // JSONException when a key is missing.
        val item = surveyData?.getJSONObject(position)
        val group = item?.getJSONObject("transport_type_group")
        val transportTypes = item?.getJSONArray("transport_types")
        val groupId = item?.getInt("transport_type_group_id")
        // If group is null, toString on the null result yields the text "null" as the key.
        val fuelKey = group?.getString("property_name").toString()

        val context = holder.itemView.context

        /* ---------- Header ---------- */

        holder.title.text = group?.getString("name")
        holder.icon.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(group?.getString("color")))
        holder.icon.imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorLocation))

        Picasso.get()
            .load(group?.getString("icon"))
            .into(holder.icon)

        // Every bind resets the row to unselected, clearing both the shared selection entry and
        // the highlight, because the holder may have been showing another group.
        selectedViews.remove(holder.selectLayout)
        holder.selectLayout.background = ContextCompat.getDrawable(context,
            R.drawable.bg_item_vehicle_background)

        /* ---------- Multiple transport types ---------- */

        if ((transportTypes?.length() ?: 0) > 1) {
            holder.selectLayout.setOnClickListener {
                toggleExpansion(holder, it)
            }

            // The TransportAdapter constructors below receive its current value, false. Later
            // changes made in the listener reach an adapter only through setSelectable.
            var selectable = false
            // Maps transport_type_id to that type's fuel adapter. The loop below fills it, and the
            // listener reads it when a type is picked.
            val fuelAdapters = HashMap<Int, TransportAdapter>()

            // Type rows pass an object that has "transport_type", and fuel rows pass a fuel
            // object. An isNull value of -1 is treated as deselection and restores the default
            // background.
            val listener = AppUtils2.OnFuelOptionSelectedListener { jsonObject, isNull, typeGroupId ->
              if (jsonObject!!.has("transport_type")) {
                  val fuels = jsonObject.getJSONArray("transport_type_fuels")
                  // A type with no fuels, or a group where no type had fuels, is reported at once
                  // with its type id and the group id.
                  if (fuels.length() == 0 || holder.typeRecycler.adapter == null) {
                      val options = JSONObject()
                      options.put("transport_type_id", jsonObject.getJSONObject("transport_type").getInt("transport_type_id"))
                      options.put("transport_type_group_id", groupId)

                      if (groupId != null) {
                          onItemClicked.onFuelOptionChanged(options, fuelKey, isNull, groupId)
                      }

                      if (isNull == -1) {
                          holder.selectLayout.background = ContextCompat.getDrawable(context,
                              R.drawable.bg_item_vehicle_background)
                      } else {
                          holder.selectLayout.background = ContextCompat.getDrawable(context,
                              R.drawable.colorlocation_background)
                      }
                  } else {
                      // A type that has fuels swaps typeRecycler to that type's fuel adapter and
                      // enables fuel selection unless it is being deselected. It then reports null
                      // options with group id -1.
                      selectable = isNull != -1
                      fuelAdapters[jsonObject.getJSONObject("transport_type").getInt("transport_type_id")]?.let {
                          holder.typeRecycler.adapter = it
                      }
                      (holder.typeRecycler.adapter as TransportAdapter).setSelectable(selectable)
                      if (isNull == -1) {
                          holder.selectLayout.background = ContextCompat.getDrawable(context,
                              R.drawable.bg_item_vehicle_background)
                      }
                      onItemClicked.onFuelOptionChanged(null, fuelKey, isNull, -1)
                  }
              } else {
                  // typeGroupId is the transportTypeId given to the fuel adapter's constructor.
                  // For example, a fuel from type 7's adapter reports transport_type_id 7 with its
                  // own transport_type_fuel_id.
                  val options = JSONObject()
                  options.put("transport_type_id", typeGroupId)
                  options.put("transport_type_fuel_id", jsonObject.getInt("transport_type_fuel_id"))

                  onItemClicked.onFuelOptionChanged(options, fuelKey, isNull, -1)

                  if (isNull == -1) {
                      holder.selectLayout.background = ContextCompat.getDrawable(context,
                          R.drawable.bg_item_vehicle_background)
                  } else {
                      holder.selectLayout.background = ContextCompat.getDrawable(context,
                          R.drawable.colorlocation_background)
                  }
              }
            }

            // The type list gets the true flag and id -1, which the listener never uses for type
            // objects.
            holder.fuelRecycler.adapter =
                TransportAdapter(transportTypes, true, listener, selectable, -1)
            holder.fuelRecycler.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)


            // transportTypes is non-null here because its length passed the check above.
            // typeRecycler starts with the last type that has fuels; selecting a type shows its own fuels.
            // Any type without fuels hides fuelLayout, even if other types have fuels.
            holder.fuelLayout.visibility = View.VISIBLE
            holder.typeRecycler.adapter = null
            for (i in 0..<transportTypes!!.length()) {
                val typesData = transportTypes.getJSONObject(i)
                val fuels = typesData.getJSONArray("transport_type_fuels")
                if (fuels.length() == 0) {
                    holder.fuelLayout.visibility = View.GONE
                } else {
                    val transportTypeId = typesData.getJSONObject("transport_type").getInt("transport_type_id")
                    val fuelAdapter = TransportAdapter(fuels, false, listener, selectable, transportTypeId)
                    fuelAdapters[transportTypeId] = fuelAdapter
                    holder.typeRecycler.adapter = fuelAdapter
                    holder.typeRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                }
            }
        } else {

            /* ---------- Single transport type ---------- */

            holder.optionsLayout.visibility = View.GONE

            holder.selectLayout.setOnClickListener {
                onTransportTypeToggled(
                    holder,
                    transportTypes,
                    fuelKey,
                    context,
                    it
                )
            }
        }
    }

    /* ---------------- Click helpers ---------------- */

    private fun toggleExpansion(holder: SurveyGroupViewHolder, view: View) {
        // Visibility decides the direction, so a panel that is hidden at bind time expands on the
        // first tap.
        if (holder.optionsLayout.visibility == View.VISIBLE) {
            AppUtils.collapse(holder.optionsLayout)
        } else {
            AppUtils.expand(holder.optionsLayout)
        }
    }

    private fun onTransportTypeToggled(
        holder: SurveyGroupViewHolder,
        transportTypes: JSONArray?,
        fuelKey: String,
        context: Context,
        view: View
    ) {
        // The listener receives the group's whole transportTypes array with true on select and
        // false on deselect. The highlight follows membership in selectedViews.
        val isSelected = selectedViews.contains(holder.selectLayout)

        if (isSelected) {
            selectedViews.remove(holder.selectLayout)
            onItemClicked.onTransportTypeChanged(transportTypes, false, fuelKey)
            holder.selectLayout.background = ContextCompat.getDrawable(
                context,
                R.drawable.bg_item_vehicle_background
            )
        } else {
            selectedViews.add(holder.selectLayout)
            onItemClicked.onTransportTypeChanged(transportTypes, true, fuelKey)
            holder.selectLayout.background = ContextCompat.getDrawable(
                context,
                R.drawable.colorlocation_background
            )
        }
    }
}
