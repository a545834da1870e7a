/*
 * Shows a bottom sheet asking the user to rate a trip whose details were stored as JSON in default
 * shared preferences under "pref-key-save-trip-data". onCreateView reads that entry, fills the
 * start and end addresses and up to two route rows, and wires the close and rate buttons. Close,
 * back and cancel all go through clearSavedTrip, which removes the entry and dismisses the sheet.
 * Rating passes the decoded CommonResult, the search id and any city given through setCity to
 * SatisfactionSurveyDialog, then dismisses. So setCity must be called before the rate tap for the
 * city to be forwarded.
 */
package app.ads

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import app.databinding.SurveyBinding
import app.dialog.SatisfactionSurveyDialog
import app.util.AppUtils2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad

import org.json.JSONObject

import kotlinx.serialization.json.Json

class TripSurveyFragment : BottomSheetDialogFragment() {
    private lateinit var binding: SurveyBinding
    /**
     * Assigned in onCreateView, so clearSavedTrip relies on the view having been created first.
     */
    private lateinit var defaultPrefs: SharedPreferences
    /**
     * Unknown keys in the stored common_result JSON are skipped instead of failing the decode.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Forwarded to the satisfaction dialog only when non-null.
     */
    private var selectedCity: ConfigCiudad? = null

    companion object {
        fun newInstance() = TripSurveyFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Expand the sheet on show and clear the saved trip on back or cancel
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dlg -> expandSheet(dlg) }
        dialog.setOnKeyListener { dlg, keyCode, event -> onBackKey(dlg, keyCode, event) }
        dialog.setOnCancelListener { dlg -> onCancelDialog(dlg) }
        return dialog
    }

    /**
     * Peek height is 65% of the display height, e.g. 1300 px on a 2000 px screen. The metrics stay
     * zero if the fragment has no activity.
     */
    private fun expandSheet(dlg: DialogInterface) {
        val bottomSheet = (dlg as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        val peek : Double = (0.65 * displayMetrics.heightPixels)
        BottomSheetBehavior.from(bottomSheet).peekHeight = peek.toInt()

        view?.requestLayout()

        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        // The height is read straight after asking for expansion, so it reflects the current
        // layout. For example, a 2000 px screen with a 1750 px sheet leaves 250 px, which locks
        // dragging.
        val height = bottomSheet.height;
        // Lock dragging when the sheet nearly fills the screen
        if (displayMetrics.heightPixels - height <= 300) {
            BottomSheetBehavior.from(bottomSheet).isDraggable = false
        }
    }

    /**
     * Returning true consumes the back key so the dialog does not handle it itself. Any other key
     * is left to the default handling.
     */
    private fun onBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearSavedTrip()
            return true
        }
        return false
    }

    private fun onCancelDialog(dlg: DialogInterface) {
        clearSavedTrip()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = SurveyBinding.inflate(inflater,container, false)
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(binding.root.context)
        // When no trip is saved, the layout is shown unfilled and no button listeners are set.
        val surveyData = defaultPrefs.getString("pref-key-save-trip-data", null)
        if(surveyData != null) {
            // getString and getJSONArray throw JSONException on a missing key, so the stored
            // object must hold all five keys read below.
            val dataJson = JSONObject(surveyData)

            binding.startLocationAddress.setText(dataJson.getString("start_location_address"))
            binding.endLocationAddress.setText(dataJson.getString("end_location_address"))

            val routesInformation = dataJson.getJSONArray("routes_information")
            val commonResultJson = dataJson.getString("common_result")
            json.serializersModule
            val resultData = json.decodeFromString(CommonResult.serializer(), commonResultJson)
            val searchUuid = dataJson.getString("search_uuid")

            // At least one route is required; an empty routes_information array throws here.
            binding.firstRouteName.text = routesInformation.getJSONObject(0).getString("route_name")
            var routeColor = routesInformation.getJSONObject(0).getString("route_color")

            applyRouteColor(routeColor, true)

            // Only two rows exist, so any route after the second is ignored.
            if(routesInformation.length() > 1) {
                binding.secondRouteName.text = routesInformation.getJSONObject(1).getString("route_name")
                routeColor = routesInformation.getJSONObject(1).getString("route_color")
                applyRouteColor(routeColor, false)
            } else {
                binding.secondRouteRow.visibility = View.GONE
            }

            binding.closeButton.setOnClickListener { view -> onCloseClick(view) }
            binding.rateButton.setOnClickListener { view ->
                onRateClick(resultData, searchUuid, view)
            }

            // Replaces the cancel listener set in onCreateDialog with one that does the same
            // clearing.
            dialog?.setOnCancelListener { dialog -> onCancelSurvey(dialog) }
        }

        return binding.root
    }

    private fun onCloseClick(view: View?) {
        clearSavedTrip()
    }

    /**
     * Unlike the close path, this dismisses without removing the saved trip entry.
     */
    private fun onRateClick(resultData: CommonResult, searchUuid: String, view: View?) {
        val dialog = SatisfactionSurveyDialog.newInstance()
        dialog.setResult(resultData)
        if(this.selectedCity != null) {
            dialog.setCity(this.selectedCity!!)
        }
        dialog.setSearchUuid(searchUuid)
        activity?.supportFragmentManager?.let { dialog.show(it, "trip_satisfaction_survey") }
        dismiss()
    }

    private fun onCancelSurvey(dlg: DialogInterface) {
        clearSavedTrip()
    }

    fun clearSavedTrip() {
        defaultPrefs.edit().remove("pref-key-save-trip-data").apply()
        dismiss()
    }

    fun setCity(city: ConfigCiudad?) {
        this.selectedCity = city;
    }

    /**
     * Accepts colors with or without a leading '#', e.g. "1A2B3C" becomes "#1A2B3C".
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private fun applyRouteColor(routeColor: String, isMain: Boolean) {
        var routeIconColor = routeColor;

        if(!routeIconColor.contains("#")) {
            routeIconColor = "#$routeIconColor"
        }

        // mutate gives this drawable its own state, so tinting one row does not change the other
        // row or other uses of the resource.
        val drawable = ContextCompat.getDrawable(binding.root.context, R.drawable.routes_card_circles)?.mutate() as LayerDrawable
        val fill = drawable.findDrawableByLayerId(R.id.fill) as GradientDrawable
        // Fill color of the drawable
        fill.setColorFilter(Color.parseColor(routeIconColor), PorterDuff.Mode.SRC_IN)
        val stroke = drawable.findDrawableByLayerId(R.id.ring) as GradientDrawable
        // Stroke width, color of the drawable
        stroke.setStroke(AppUtils2.dpToPx(0.60f, binding.root.context), Color.parseColor(routeIconColor))

        if(isMain) {
            binding.firstRouteIcon.setColorFilter(Color.argb(255, 255, 255, 255)) // White Tint
            binding.firstRouteIcon.setBackgroundColor(Color.parseColor(routeIconColor))
            binding.firstRouteIconContainer.background = drawable
        } else {
            binding.secondRouteIcon.setColorFilter(Color.argb(255, 255, 255, 255)) // White Tint
            binding.secondRouteIcon.setBackgroundColor(Color.parseColor(routeIconColor))
            binding.secondRouteIconContainer.background = drawable
        }
    }
}
