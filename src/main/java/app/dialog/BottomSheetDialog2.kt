package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.util.AppUtils2
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The map screen's "edit favourites" sheet: one row per saved place (a tap opens it, the bin
 * removes it) and one per favourite stop (the bin removes it). The sheet closes after any action.
 */
class BottomSheetDialog2 : BottomSheetDialogFragment() {
    private var favPlaces: ArrayList<FavPlace> = ArrayList()
    private var stops: ArrayList<Stop>? = null
    private var configCiudad: ConfigCiudad? = null
    private var activity: Activity? = null
    private var favoriteListener: AppUtils2.AddPlaceListener? = null
    private var editListener: AppUtils2.DeletePlaceListener? = null
    private var deleteListener: AppUtils2.DeleteStopListener? = null

    fun setFavPlaces(places: ArrayList<FavPlace>) { favPlaces = places }
    fun setStops(stops: ArrayList<Stop>?) { this.stops = stops }
    fun setConfigCiudad(config: ConfigCiudad?) { configCiudad = config }
    fun setActivity(activity: Activity) { this.activity = activity }
    fun setFavoriteListener(listener: AppUtils2.AddPlaceListener?) { favoriteListener = listener }
    fun setEditListener(listener: AppUtils2.DeletePlaceListener?) { editListener = listener }
    fun setDeleteListener(listener: AppUtils2.DeleteStopListener?) { deleteListener = listener }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        for (place in favPlaces.filter { it.type != "add_place_placeholder" }) {
            list.addView(row("${place.name}\n${place.address}", { favoriteListener?.onPlaceSelected(place, null) }, { editListener?.onDeletePlace(place) }))
        }
        for (stop in stops.orEmpty()) {
            list.addView(row(stop.stopName ?: "", null, { deleteListener?.onDeleteStop(stop) }))
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    private fun row(text: String, onOpen: (() -> Unit)?, onRemove: () -> Unit): View {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(requireContext()).apply { setPadding(pad, pad / 2, pad, pad / 2) }
        val label = TextView(requireContext()).apply { this.text = text }
        if (onOpen != null) label.setOnClickListener { onOpen(); dismiss() }
        row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ImageButton(requireContext()).apply {
            setImageResource(android.R.drawable.ic_menu_delete)
            setOnClickListener { onRemove(); dismiss() }
        })
        return row
    }

    companion object {
        @JvmStatic
        fun newInstance(): BottomSheetDialog2 = BottomSheetDialog2()
    }
}
