package app.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.FavPlacesAdapter
import app.util.AppUtils2
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The map screen's "edit favourites" sheet: the saved places and favourite stops in a FavPlacesAdapter
 * (a tap on a place edits it, on a placeholder adds it; the bin removes a place or stop).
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            // A sheet the system recreated has none of what the map set before show(): it closes
            if (configCiudad == null) dismiss() else adapter = FavPlacesAdapter(favPlaces, stops, configCiudad!!, activity, favoriteListener!!, editListener!!, deleteListener!!, true)
        }

    companion object {
        @JvmStatic
        fun newInstance(): BottomSheetDialog2 = BottomSheetDialog2()
    }
}
