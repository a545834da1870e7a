/*
 * Builds a report form from a ReportType, shows a single-choice options list and a duration list
 * only when the type asks for them, takes a comment, and can attach one camera photo, then passes
 * everything to a listener in a Bundle. The fragment is created through newInstance, onCreate
 * reads the ReportType, and onCreateView builds the lists, wires the listeners and sets whether
 * submit starts enabled. Each selection callback calls setSubmitEnabled(true) once every required
 * choice is made. The camera request returns through onActivityResult, which marks the photo as
 * attached. All of these share the fields selectedOption, selectedDuration, userUploadedPic and
 * alertPicFile.
 */
package app.ads

import app.adapters.OptionAdapter
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ReportType
import app.databinding.FragmentReportBinding
import app.util.AppUtils2
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class ReportFragment : Fragment() {

    private lateinit var binding: FragmentReportBinding // Binding para acceder a las Views
    /**
     * File the camera writes the photo into. Its path is sent on submit even when no photo was
     * taken, so receivers must check user_uploaded_pic.
     */
    private lateinit var alertPicFile: File

    private lateinit var reportType: ReportType
    private var secondaryParam: String? = null

    /**
     * Map of the chosen option row. It stays null until the user taps an option, and is sent as
     * null when the type has no options.
     */
    private var selectedOption: HashMap<String, Any>? = null
    private var selectedDuration: HashMap<String, Any>? = null
    /**
     * Set only by newInstance, so the submit handler checks isInitialized before using it.
     */
    private lateinit var reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener
    /**
     * Switches the attach button between taking a new photo and removing the current one.
     */
    private var userUploadedPic = false
    companion object {
        /**
         * The report type goes into arguments so the system keeps it when it recreates the
         * fragment. The listener and the default file are assigned straight onto the instance.
         */
        fun newInstance(type: ReportType, reportBottomSheetInterface: AppUtils2.ReportBottomSheetListener) =
            ReportFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("report_type", type)
                }
                this.reportBottomSheetInterface = reportBottomSheetInterface
                alertPicFile =
                    File(context?.filesDir?.path + "/images/stop_reports/tmp_stop_report_pic.webp")
            }
    }


    /**
     * Requires the report_type argument; the !! throws if a caller builds the fragment without
     * newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            reportType =
                it.getParcelable("report_type")!! // Se asegura de que no sea null al obtenerlo
            secondaryParam = it.getString("param2")
        }
    }

    /**
     * Turns submit, attach and comment input on or off together and recolors them. If a photo is
     * attached, enabling leaves the container background as onActivityResult left it (null).
     */
    fun setSubmitEnabled(enabled: Boolean) {
        binding.submitButton.isEnabled = enabled
        binding.attachPictureButton.isEnabled = enabled
        binding.commentInput.isEnabled = enabled

        if (enabled) {
            // Change submit button's background color and attach picture icon tint
            binding.submitButton.setBackgroundColor(resources.getColor(R.color.mi_green_500))
            binding.attachPictureIcon.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white_text_color
                ), PorterDuff.Mode.SRC_IN
            )

            // Change attach picture's background color
            if (!userUploadedPic) {
                // mutate() gives this drawable its own state, so changing the stroke does not
                // alter other users of round_rectangle. The cast requires round_rectangle to be a
                // shape (GradientDrawable) drawable.
                val drawableBackground =
                    ContextCompat.getDrawable(requireContext(), R.drawable.round_rectangle)?.mutate()
                val gradientDrawableBackground: GradientDrawable =
                    drawableBackground as GradientDrawable
                // Dashed border: stroke width 2dp, dashes 8dp long and gaps 4dp, converted to
                // pixels for the current screen.
                gradientDrawableBackground.setStroke(
                    AppUtils2.dpToPx(
                        2F,
                        requireContext()
                    ), ContextCompat.getColor(requireContext(), R.color.gray_200),
                    AppUtils2.dpToPxFloat(8F, requireContext()),
                    AppUtils2.dpToPxFloat(4F, requireContext())
                )
                binding.attachPictureContainer.background = gradientDrawableBackground
            }

        } else {
            // Change submit button's background color and attach picture icon tint
            binding.submitButton.setBackgroundColor(resources.getColor(R.color.mi_gray_200))
            binding.attachPictureIcon.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.mi_gray_200
                ), PorterDuff.Mode.SRC_IN
            )

            // Change attach picture's stroke color
            val drawableBackground =
                ContextCompat.getDrawable(requireContext(), R.drawable.round_rectangle)?.mutate()
            val gradientDrawableBackground: GradientDrawable =
                drawableBackground as GradientDrawable
            gradientDrawableBackground.setStroke(
                AppUtils2.dpToPx(
                    2F,
                    requireContext()
                ), ContextCompat.getColor(requireContext(), R.color.mi_gray_200),
                AppUtils2.dpToPxFloat(8F, requireContext()),
                AppUtils2.dpToPxFloat(4F, requireContext())
            )
            binding.attachPictureContainer.background = gradientDrawableBackground
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without the container. The returned root is attached by the fragment framework.
        binding =
            FragmentReportBinding.inflate(layoutInflater) // Usa layoutInflater para obtener el binding
        // Setting the raw input type changes only the keyboard type to single-line text, so the
        // keyboard offers its action key.
        binding.commentInput.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // Returning false for DONE lets the default action run. Any other action returns true and
        // is treated as consumed.
        binding.commentInput.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Oculta el teclado cuando se presiona el botón de acción
                    false
                }
                else -> true
            }
        }


        // The option block is shown only when optionName is non-null and non-empty. The same test,
        // written as isNullOrEmpty, decides submit enabling below.
        if (reportType.optionName != null && reportType.optionName!!.isNotEmpty()) {
            binding.optionNameText.visibility = View.VISIBLE
            binding.optionsList.visibility = View.VISIBLE
            binding.optionNameText.setText(reportType.optionName)

        } else {
            binding.optionNameText.visibility = View.GONE
            binding.optionsList.visibility = View.GONE
        }

        // Each option becomes a mutable map with "name" and "selected". The adapter reads these
        // flags to show which row is picked.
        var options = ArrayList<HashMap<String, Any>>()
        reportType.arrayOptions?.forEach { optionString ->
            val hashMap = HashMap<String, Any>()
            hashMap["name"] = optionString
            hashMap["selected"] = false
            options.add(hashMap)
        }
        // Clearing every flag and then setting one keeps exactly one option selected. indexOf
        // matches by map contents, so if two options share a name, the first of them gets the
        // flag.
        binding.optionsList.adapter = OptionAdapter(options) { _: Int, value: Any? ->

            selectedOption = value as HashMap<String, Any>

            // Change selected option
            for (option in options) {
                option["selected"] = false
            }

            options[options.indexOf(selectedOption!!)]["selected"] = true
            binding.optionsList.adapter?.notifyDataSetChanged()

            // When durations are required, submit turns on only if a duration was already picked.
            // Neither callback ever turns submit off again.
            if (reportType.itHasDuration == true) {

                if (selectedDuration != null)
                    setSubmitEnabled(true)

            } else {

                setSubmitEnabled(true)

            }

        }

        if (reportType.itHasDuration == true) {
            binding.durationsTitle.visibility = View.VISIBLE
            binding.durationsList.visibility = View.VISIBLE

            // There are four fixed durations, each with a stable "key" (unknown, some_hours,
            // all_day, some_days) beside its localized "name", so the receiver can use the key
            // whatever the language.
            var durations = ArrayList<HashMap<String, Any>>()
            HashMap<String, Any>().apply {
                put("key", "unknown")
                put("name", getString(R.string.unknown))
                put("selected", false)
                durations.add(this)
            }


            HashMap<String, Any>().apply {
                put("key", "some_hours")
                put("name", getString(R.string.some_hours))
                put("selected", false)
                durations.add(this)
            }


            HashMap<String, Any>().apply {
                put("key", "all_day")
                put("name", getString(R.string.all_day))
                put("selected", false)
                durations.add(this)
            }


            HashMap<String, Any>().apply {
                put("key", "some_days")
                put("name", getString(R.string.some_days))
                put("selected", false)
                durations.add(this)
            }


            // Mirrors the option callback: it keeps a single selected duration, then enables
            // submit if no option is required or one is already chosen.
            binding.durationsList.adapter = OptionAdapter(durations) { _: Int, value: Any? ->

                selectedDuration = value as HashMap<String, Any>

                // Change selected option
                for (duration in durations) {
                    duration["selected"] = false
                }

                durations[durations.indexOf(selectedDuration!!)]["selected"] = true
                binding.durationsList.adapter?.notifyDataSetChanged()

                if (!reportType.optionName.isNullOrEmpty()) {

                    if (selectedOption != null)
                        setSubmitEnabled(true)

                } else {

                    setSubmitEnabled(true)

                }

            }

        } else {
            binding.durationsTitle.visibility = View.GONE
            binding.durationsList.visibility = View.GONE
        }






        // Handle attach picture action
        binding.attachPictureButton.setOnClickListener {

            // Remove picture if user has uploaded one
            if (userUploadedPic) {
                // Cleared first, so the next tap on the button takes a new photo even if deleting
                // the file fails.
                userUploadedPic = false

                // Delete picture file
                alertPicFile.delete()
                // Deletion is tried three ways if the file still exists: the plain path, then the
                // canonical path, then Context.deleteFile, which looks up the bare file name in
                // the app's private files directory.
                if (alertPicFile.exists()) {
                    alertPicFile.canonicalFile.delete()
                    if (alertPicFile.exists()) {
                        requireContext().deleteFile(alertPicFile.name)
                    }
                }

                // Change image to non image icon
                binding.picturePreview.setImageURI("")
                // Together with the dashed stroke below, this puts the container back to its empty
                // look.
                binding.attachPictureIcon.setImageResource(R.drawable.ic_image_empty)

                // Restore the dashed stroke
                val drawableBackground =
                    ContextCompat.getDrawable(requireContext(), R.drawable.round_rectangle)?.mutate()
                val gradientDrawableBackground: GradientDrawable =
                    drawableBackground as GradientDrawable
                gradientDrawableBackground.setStroke(
                    AppUtils2.dpToPx(
                        2F,
                        requireContext()
                    ), ContextCompat.getColor(requireContext(), R.color.gray_200),
                    AppUtils2.dpToPxFloat(8F, requireContext()),
                    AppUtils2.dpToPxFloat(4F, requireContext())
                )
                binding.attachPictureContainer.background = gradientDrawableBackground
            } else { // Attach picture

                // Check if we can access the camera
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Goes on only if some app can handle image capture; otherwise the tap does
                // nothing.
                if (takePictureIntent.resolveActivity(requireContext().packageManager) != null) {
                    // Create the File where the photo should go
                    try {
                        // Each capture gets a new name built from the current time in
                        // milliseconds, so a new photo never reuses an earlier file.
                        val dir = File(
                            requireContext().filesDir.path + "/images/stop_reports"
                        )

                        // Creates the stop_reports folder if it is missing, so createNewFile does
                        // not throw for a missing parent.
                        dir.mkdirs()

                        // Try new file name
                        alertPicFile =
                            File(
                                requireContext().filesDir.path + "/images/stop_reports/tmp_stop_report_pic" + System.currentTimeMillis() + ".webp"
                            )

                        // The camera writes to the same file the preview and upload read
                        val file = alertPicFile
                        file.createNewFile()
                        // FileProvider hands the camera app a content URI it can write through.
                        // The authority string must match a provider declared in the manifest, or
                        // getUriForFile throws.
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                requireContext(),
                                "com.fenrevo.fenrevo.fileprovider",
                                file
                            )
                        )
                        // Request code 17 must equal the value checked in onActivityResult.
                        startActivityForResult(takePictureIntent, 17)
                    } catch (ex: IOException) {
                        // createNewFile raises an IOException on failure. The user sees a toast,
                        // and userUploadedPic stays false.
                        ex.printStackTrace()
                        Toast.makeText(
                            requireContext(),
                            R.string.couldnt_take_photo,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }

        }

        // Handle submit
        binding.submitButton.setOnClickListener {
            // A fragment the system recreated has no listener (it is set only in newInstance)
            if (!::reportBottomSheetInterface.isInitialized) return@setOnClickListener

            val comment = binding.commentInput.text.toString()

            if (reportType.requiredComment == true) {
                if (comment.isEmpty()) {
                    Toast.makeText(requireContext(), getString(R.string.required_comment), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            // The limit is 149 characters: a comment of exactly 150 characters is rejected.
            if (comment.length >= 150) {
                Toast.makeText(requireContext(), R.string.char_limit_alert_report, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Show progress
            binding.progress.visibility = View.VISIBLE
            // Submit stays disabled after sending, so further taps do nothing while the listener
            // handles the result.
            binding.submitButton.isEnabled = false


            // The option and duration maps are sent whole, including their "selected" flag, and
            // either one can be null.
            val bundle = Bundle()
            bundle.putSerializable("question_option", selectedOption)
            bundle.putSerializable("duration", selectedDuration)
            bundle.putString("comment", comment)
            bundle.putString("picture_path", alertPicFile.path)
            bundle.putBoolean("user_uploaded_pic", userUploadedPic)

            reportBottomSheetInterface.onResult(bundle)

        }



        // Esto deberá de estar después de que todo se configuró
        if (reportType.optionName.isNullOrEmpty() && (reportType.itHasDuration != true)) {
            setSubmitEnabled(true)
        } else {
            if ((!reportType.optionName.isNullOrEmpty() && selectedOption == null) || (reportType.itHasDuration == true && selectedDuration == null)) {
                setSubmitEnabled(false)
            } else {
                setSubmitEnabled(true)
            }
        }

        return binding.root

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The isInitialized check guards the file field. A cancelled capture leaves the empty file
        // created before launch in place, and userUploadedPic stays false.
        if (requestCode == 17 && resultCode == RESULT_OK && ::alertPicFile.isInitialized) { // Picture taken

            val uri: Uri = Uri.fromFile(alertPicFile)
            binding.picturePreview.setImageURI(uri.toString())
            // Removing the background hides the dashed border while a photo is shown.
            // setSubmitEnabled and the remove action restore it.
            binding.attachPictureContainer.background = null
            binding.attachPictureIcon.setImageResource(R.drawable.ic_image_solid)
            userUploadedPic = true

        }
    }

}
