/*
 * Shows a bottom sheet where the rider picks why a trip is cancelled and then asks the server to
 * cancel it. create stores the trip id and result callback in companion fields, so the most recent
 * call supplies them to whichever sheet is showing. The sheet first hosts a ReasonListFragment in
 * frameLayout. Most reasons go straight to sendCancelReason, while "other" swaps in a
 * FeedbackFragment whose text is sent along with the reason. The cancel result goes to the stored
 * callback, and the sheet closes only when the cancel succeeded.
 */
package app.ads

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentTransaction
import app.databinding.LinearImageListBinding
import app.geo.RideRepository
import app.util.AppUtils2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.CityData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CancelReasonSheet : BottomSheetDialogFragment() {
    private lateinit var binding: LinearImageListBinding
    /**
     * Both pages are kept so the back key and the secondImage button can tell which page is
     * showing and swap back to the list.
     */
    private var reasonListFragment: ReasonListFragment? = null
    private var feedbackFragment: FeedbackFragment? = null

    companion object {
        /**
         * Set by create and read by sendCancelReason; a null trip id makes sendCancelReason return
         * without sending anything.
         */
        private var tripId: Long? = null
        private var onTripCanceled: AppUtils2.ValueCallback? = null
        fun create(
            tripId: Long?,
            onTripCanceled: AppUtils2.ValueCallback
        ): CancelReasonSheet {
            CancelReasonSheet.tripId = tripId
            CancelReasonSheet.onTripCanceled = onTripCanceled
            return CancelReasonSheet()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Sizing runs in the show listener because design_bottom_sheet is looked up only once the
        // dialog is shown.
        dialog.setOnShowListener {
            var bottomSheetDialog = it as BottomSheetDialog
            var bottomSheet: FrameLayout? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)

            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            // Peek height is 65% of the screen height, e.g. a 2000 px tall display gives (2000 *
            // 0.65).toInt() = 1300 px.
            BottomSheetBehavior.from(bottomSheet!!).peekHeight =
                (displayMetrics.heightPixels * 0.65).toInt()


            view?.requestLayout()
            // Opens the sheet fully expanded rather than at the peek height.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED

            // Example: on a 2000 px screen, a sheet height of 1800 gives 2000 - 1800 = 200, which
            // is within 300, so dragging is turned off; a height of 1300 gives 700 and the sheet
            // stays draggable.
            val height = bottomSheet.height

            // The sheet stays fixed when it already fills almost the whole screen
            if (displayMetrics.heightPixels - height <= 300) {
                BottomSheetBehavior.from(bottomSheet).isDraggable = false
            }

        }

        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(
                dialog: DialogInterface?,
                keyCode: Int,
                event: KeyEvent?
            ): Boolean {
                // Only a completed, uncancelled back release is handled here; key-down events and
                // other keys return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event != null) {
                        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {

                            // On the feedback page, back acts like the secondImage button, whose
                            // listener at that point returns to the reason list.
                            if (feedbackFragment != null && feedbackFragment!!.isAdded) {
                                binding.secondImage.performClick()
                                return true
                            }

                            if (feedbackFragment != null && feedbackFragment!!.isAdded) {
                                dialog?.cancel()
                            }
                            // Otherwise the back release is consumed here as well, so the dialog's
                            // default back handling does not run on it.
                            return true
                        }
                    }
                }

                return false
            }

        })

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = LinearImageListBinding.inflate(layoutInflater)

        // At first both buttons simply close the sheet; choosing "other" later replaces the
        // secondImage listener.
        binding.thirdImage.setOnClickListener { onCloseIconClick(it) }
        binding.secondImage.setOnClickListener { onDismissButtonClick(it) }

        val view = binding.root
        view.setBackgroundColor(android.graphics.Color.TRANSPARENT)

        // Puts the reason list into the child frame as the first page.
        showReasonList()

        return view
    }

    /**
     * Clears the parent container's background too, so only the inflated layout's own drawing
     * shows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.parent as View).setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private fun showReasonList() {
        // Maps each reason key from ReasonListFragment to an action: every listed key except
        // "other" cancels at once, "other" opens the feedback page first, and an unlisted key does
        // nothing.
        val cancelTrip: (String) -> Unit = { optionType ->
            when (optionType) {
                "waited_too_long" -> sendCancelReason(optionType)
                "driver_arrived_early" -> sendCancelReason(optionType)
                "couldnt_find_driver" -> sendCancelReason(optionType)
                "other" -> showFeedbackFragment(optionType)
                "driver_wont_come" -> sendCancelReason(optionType)
                "asked_cancel" -> sendCancelReason(optionType)
            }

            // While the feedback page is shown, the button goes back to the reason list
            if (optionType == "other") {
                // This listener works once: a tap restores the reason list if the list was
                // replaced, then resets the button to a plain dismiss, so a second tap closes the
                // sheet.
                binding.secondImage.setOnClickListener {
                    reasonListFragment?.let {
                        if (!it.isAdded) {
                            // replace is used rather than add because the feedback page currently
                            // occupies frameLayout.
                            reasonListFragment?.let { fragment ->
                                childFragmentManager.beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .setCustomAnimations(
                                        R.anim.from_right,
                                        R.anim.to_left
                                    )
                                    .replace(
                                        R.id.frameLayout,
                                        fragment
                                    )
                                    .commit()
                            }
                        }
                    }
                    binding.secondImage.setOnClickListener { dismiss() }
                }
            }

        }
        val keepTrip: () -> Unit = {
            dismiss()
        }

        // A new list fragment is created on each call; its callbacks send keep-trip to dismiss and
        // cancel choices to cancelTrip.
        reasonListFragment = ReasonListFragment.create(
            onButtonKeepTrip = { keepTrip() },
            onOptionCancelTrip = { optionType -> cancelTrip(optionType) })

        binding.titleText.text = getString(R.string.cancel)

        reasonListFragment?.let {
            childFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .setCustomAnimations(
                    R.anim.from_right,
                    R.anim.to_left
                )
                .add(
                    R.id.frameLayout,
                    it
                )
                .commit()
        }
    }

    fun showFeedbackFragment(reasonId: String) {
        // Passes an empty JSONObject that FeedbackFragment fills with the typed text under
        // "feedback"; the filled object comes back through onFeedbackResponse.
        feedbackFragment = FeedbackFragment.create(JSONObject()) { response, _ ->
            onFeedbackResponse(reasonId, response as JSONObject)
        }

        feedbackFragment?.let {
            if (!it.isAdded) {
                childFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                    .replace(
                        R.id.frameLayout,
                        it
                    )
                    .commit()
            }
        }
    }

    private fun onFeedbackResponse(reasonId: String, response: JSONObject) {
        // The typed comment is sent together with the reason key chosen on the list, which on this
        // path is "other".
        val comment = response.optString("feedback")
        sendCancelReason(reasonId, comment)
    }


    fun sendCancelReason(reasonId: String, feedback: String? = null) {
        // Runs on the main dispatcher, so the callback and dismiss happen on the UI thread.
        // GlobalScope does not tie the launch to this fragment's lifecycle, which is why isAdded
        // is checked below.
        GlobalScope.launch(Dispatchers.Main) {
            val currentTripId = tripId ?: return@launch
            val canceled = RideRepository.cancelRide(
                CityData.getInstance().config!!.cityId,
                currentTripId.toString(),
                reasonId,
                feedback
            )
            // The callback receives the result whether or not the cancel succeeded.
            onTripCanceled?.onValue(canceled)

            // A failed cancel leaves the sheet open; isAdded prevents dismiss on a sheet that was
            // detached while the request ran.
            if (canceled && isAdded) {
                dismiss()
            }

        }
    }


    private fun onCloseIconClick(view: View?) {
        dismiss()
    }

    private fun onDismissButtonClick(view: View?) {
        dismiss()
    }
}
