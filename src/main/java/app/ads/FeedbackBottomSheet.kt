/*
 * Shows a bottom sheet that hosts a feedback form and submits what the user writes. onCreateDialog
 * sizes and expands the sheet once the dialog is shown. onCreateView inflates the layout and calls
 * setupFeedbackForm, which places a FeedbackFragment in the sheet. Its callback logs an analytics
 * event and writes a document to the Firestore "feedback" collection. The city and success
 * callback come from companion fields that newInstance fills, so newInstance must be called before
 * the sheet is created.
 */
package app.ads

import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import app.databinding.LinearImageListBinding
import app.styles.BuildConfig
import app.util.AppUtils
import app.util.AppUtils2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.firestore.FieldValue
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import org.json.JSONObject

/**
 * The sheet is built only through newInstance, which sets the shared city and callback that
 * setupFeedbackForm reads later.
 */
class FeedbackBottomSheet : BottomSheetDialogFragment() {

    private lateinit var binding: LinearImageListBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view only exists once the dialog is shown, so sizing is deferred to the show
        // listener; the !! throws if the material sheet id is absent.
        dialog.setOnShowListener {
            val dialogInstance = it as BottomSheetDialog

            val bottomSheet =
                dialogInstance.findViewById<FrameLayout?>(R.id.design_bottom_sheet)!!
            val metrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // Peek height is 65% of the screen height, e.g. 2000 px gives 1300 px; if there is no
            // activity the metrics stay 0 and the peek height is 0.
            behavior.peekHeight = (metrics.heightPixels * .65).toInt()
            view?.requestLayout()
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            // Lock dragging when the sheet fills nearly the whole screen
            if (metrics.heightPixels - bottomSheet.height <= 300) {
                behavior.isDraggable = false
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // binding must be assigned before setupFeedbackForm runs, because that method reads it.
        binding = LinearImageListBinding.inflate(layoutInflater)
        val view = binding.root.apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        setupFeedbackForm()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun setupFeedbackForm() {
        binding.secondImage.visibility = View.GONE
        binding.thirdImage.setOnClickListener {
            dismiss()
        }
        binding.titleText.text = getString(R.string.emblema_report_title)
        // The child gets an empty JSONObject; its callback must return a JSONObject with a
        // "feedback" string, or the cast or getString throws.
        FeedbackFragment.create(JSONObject()) { value, success ->
            value as JSONObject
            val params = AppUtils.getCityBundle(currentCity)
            params.putString("missing_line", value.getString("feedback"))
            AppUtils2.logEvent(requireContext(), "missing_line_report", params)

            val insert = HashMap<String, Any>()
            insert["feedback"] = value.getString("feedback")
            insert["user_id"] = UalabeeUser.getInstance().userId
            insert["os"] = "Android"
            insert["os_version"] = Build.VERSION.SDK_INT
            insert["status"] = "pending"
            insert["os_version_name"] = Build.VERSION.RELEASE
            insert["app_version"] = BuildConfig.VERSION_CODE
            insert["type"] = "app_feedback"
            // With no city set, the record stores 0 and an empty name.
            insert["current_city_id"] = currentCity?.cityId?:0
            insert["current_city"] = currentCity?.cityName?:""
            insert["timestamp"] = FieldValue.serverTimestamp()
            insert["subtype"] = "app_feedback"

            // document() with no id makes a new auto-id document, so each report adds a record;
            // serverTimestamp is filled in by the server at write time.
            AppUtils2.getFirestore().collection("feedback").document().set(insert).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Only a successful write marks feedback as sent and fires the caller's
                    // callback; a failure shows a toast only if the fragment still has a context.
                    AppUtils.markFeedbackSent(context)
                    onSuccessCallback?.onSuccess()
                } else {
                    context?.let { ctx ->
                        Toast.makeText(ctx, ctx.getString(R.string.missing_something), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.also {
            // The form goes into frameLayout through the child fragment manager and is only added
            // if it is not already attached.
            if (!it.isAdded) {
                childFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top)
                    .replace(R.id.frameLayout, it)
                    .commit()
            }
        }
    }

    companion object {
        /**
         * These companion fields are shared by every instance, and each newInstance call
         * overwrites them.
         */
        private var onSuccessCallback: AppUtils2.Callback? = null
        private var currentCity: ConfigCiudad? = null

        fun newInstance(ciudad: ConfigCiudad?, callback: AppUtils2.Callback?): FeedbackBottomSheet {
            currentCity = ciudad
            onSuccessCallback = callback
            return FeedbackBottomSheet()
        }
    }
}
