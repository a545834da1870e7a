/*
 * Shows one bike service station's details in a bottom sheet. A caller creates it with
 * newInstance, passes the station through setBikeServiceStation and then shows it. The station
 * lives only in a field, not in the arguments, so onCreateView reads whatever that field holds
 * when the view is built. onCreateDialog makes the sheet open expanded, and onActivityCreated
 * clears the container background and turns off gesture-inset handling. onCreateView fills the
 * text fields, hides the rows that have nothing to show, and for each of the five amenity flags
 * either highlights that row in orange bold or removes it.
 */
package app.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.BikeServiceStation

class BikeServiceDetailsDialog : BottomSheetDialogFragment() {
    private var index = 0
    /**
     * Must be set before onCreateView. A null station leaves the fields empty and hides the
     * more-info icon.
     */
    private var bikeServiceStation: BikeServiceStation? = null
    fun setBikeServiceStation(bikeServiceStation: BikeServiceStation) {
        this.bikeServiceStation = bikeServiceStation
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
        // The dialog exists at this point because onCreateDialog has already built it for this
        // fragment.
        val dialog = dialog!!
        val behavior =
            BottomSheetBehavior.from(dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet))
        // Tells the behavior not to shift the sheet for the system gesture area at the bottom of
        // the screen; the show listener sets the same flag on the behavior of the same container.
        behavior.isGestureInsetBottomIgnored = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener {
            val bottomSheet =
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Looks up the container from the bottom sheet dialog's own layout and takes the
            // behavior attached to it; the !! throws if that container is absent.
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.isGestureInsetBottomIgnored = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_bikeservice_station_dialog, container, false)
        val tvTitle = view.findViewById<TextView>(R.id.title_bs)
        val tvDescription = view.findViewById<TextView>(R.id.description_bs)
        val tvType = view.findViewById<TextView>(R.id.type_bs)
        val phoneContainer = view.findViewById<FrameLayout>(R.id.phone_container_bs)
        val tvPhone = view.findViewById<TextView>(R.id.phone_bs)
        val scheduleContainer = view.findViewById<FrameLayout>(R.id.schedules_container_bs)
        val tvSchedule = view.findViewById<TextView>(R.id.schedules_bs)
        val ivRental = view.findViewById<ImageView>(R.id.rental_bs)
        val ivWorkshop = view.findViewById<ImageView>(R.id.workshop_bs)
        val ivBathroom = view.findViewById<ImageView>(R.id.bathroom_bs)
        val ivParking = view.findViewById<ImageView>(R.id.parking_bs)
        val ivShop = view.findViewById<ImageView>(R.id.shop_bs)
        val tvRental = view.findViewById<TextView>(R.id.rental_detail_bs)
        val tvWorkshop = view.findViewById<TextView>(R.id.workshop_detail_bs)
        val tvBathroom = view.findViewById<TextView>(R.id.bathroom_detail_bs)
        val tvParking = view.findViewById<TextView>(R.id.parking_detail_bs)
        val tvShop = view.findViewById<TextView>(R.id.shop_detail_bs)
        val ivMoreInfo = view.findViewById<ImageView>(R.id.more_info_bs)
        val closeDialog = view.findViewById<View>(R.id.fab_bs) as FloatingActionButton
        // The close button only dismisses the sheet; nothing is reported back to the caller.
        closeDialog.setOnClickListener { dismiss() }

        // With a null station these safe calls yield null, which leaves each text view empty.
        tvTitle.text = bikeServiceStation?.name
        tvDescription.text = bikeServiceStation?.address
        tvType.text = bikeServiceStation?.typeName

        // The container starts hidden and is shown only for a non-empty value: a phone of null or
        // "" keeps it GONE, while "123" makes it visible and fills the text.
        phoneContainer.visibility = View.GONE
        if (!bikeServiceStation?.phone.isNullOrEmpty()) {
            phoneContainer.visibility = View.VISIBLE
            // The !! cannot meet null here, because a null station makes bikeServiceStation?.phone
            // null and the check above false.
            tvPhone.text = bikeServiceStation!!.phone
        }

        scheduleContainer.visibility = View.GONE
        // Same rule as the phone: only a non-null, non-empty schedule shows its container.
        if (!bikeServiceStation?.schedule.isNullOrEmpty()) {
            scheduleContainer.visibility = View.VISIBLE
            tvSchedule.text = bikeServiceStation!!.schedule
        }

        // The more-info icon is hidden only when both phone and schedule are missing or empty; if
        // either is present, the icon keeps the visibility set in the layout.
        if(bikeServiceStation?.phone.isNullOrEmpty() && bikeServiceStation?.schedule.isNullOrEmpty()){
            ivMoreInfo.visibility = View.GONE
        }

        // Comparing with true treats a null station or a null flag the same as false, so in either
        // case ll_rent_bs is hidden.
        if(bikeServiceStation?.rental == true) {
            // Tints the icon and colours the label with app_text_orange and makes the label bold.
            // The four blocks below repeat this pattern for workshop, bathroom, parking and shop,
            // each with its own row id.
            ivRental.setColorFilter(
                ContextCompat.getColor(
                    activity!!,
                    R.color.app_text_orange
                )
            )
            tvRental.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_text_orange
                )
            )
            tvRental.setTypeface(null, Typeface.BOLD)
        }else{
            // Hides the whole row, icon and label together, so only amenities the station offers
            // appear.
            val llRental = view.findViewById<LinearLayout>(R.id.ll_rent_bs)
            llRental.visibility = View.GONE
        }

        if(bikeServiceStation?.workshop == true) {
            ivWorkshop.setColorFilter(
                ContextCompat.getColor(
                    activity!!,
                    R.color.app_text_orange
                )
            )
            tvWorkshop.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_text_orange
                )
            )
            tvWorkshop.setTypeface(null, Typeface.BOLD)
        }else{
            val llWorkshop = view.findViewById<LinearLayout>(R.id.ll_workshop_bs)
            llWorkshop.visibility = View.GONE
        }

        if(bikeServiceStation?.bathroom == true) {
            ivBathroom.setColorFilter(
                ContextCompat.getColor(
                    activity!!,
                    R.color.app_text_orange
                )
            )
            tvBathroom.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_text_orange
                )
            )
            tvBathroom.setTypeface(null, Typeface.BOLD)
        }else{
            val llBathroom = view.findViewById<LinearLayout>(R.id.ll_bathroom_bs)
            llBathroom.visibility = View.GONE
        }

        if(bikeServiceStation?.parking == true) {
            ivParking.setColorFilter(
                ContextCompat.getColor(
                    activity!!,
                    R.color.app_text_orange
                )
            )
            tvParking.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_text_orange
                )
            )
            tvParking.setTypeface(null, Typeface.BOLD)
        }else{
            val llParking = view.findViewById<LinearLayout>(R.id.ll_parking_bs)
            llParking.visibility = View.GONE
        }

        if(bikeServiceStation?.shop == true) {
            ivShop.setColorFilter(
                ContextCompat.getColor(
                    activity!!,
                    R.color.app_text_orange
                )
            )
            tvShop.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_text_orange
                )
            )
            tvShop.setTypeface(null, Typeface.BOLD)
        }else{
            val llShop = view.findViewById<LinearLayout>(R.id.ll_shop_bs)
            llShop.visibility = View.GONE
        }

        return view
    }

    companion object {

        /**
         * Returns a bare instance with no arguments; setBikeServiceStation must still be called
         * before the view is created.
         */
        fun newInstance(): BikeServiceDetailsDialog {
            return BikeServiceDetailsDialog()
        }
    }
}
