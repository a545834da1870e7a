/*
 * Shows a list of answer options parsed from a JSON string and reports the chosen option to a
 * feedback listener. newInstance puts the JSON in the arguments and keeps the listener on the
 * instance. onCreate parses the string, and onCreateView hands result.options to OptionAdapter2,
 * whose selection callback drives onOptionClicked. Checking an option enables and recolors the
 * send button: a TEXT_BOX option is reported at once, any other when send is clicked, and
 * unchecking disables the button again.
 */
package app.ads

import app.adapters.OptionAdapter2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenrevo.fenrevo.R
import app.databinding.QuestionOptionsBinding
import org.json.JSONObject
import app.util.AppUtils2

class QuestionFragment : Fragment() {
    /**
     * Parsed arguments; stays null when the "question_options" argument is missing, and then no
     * adapter is set.
     */
    private var questionOptions: JSONObject? = null
    /**
     * Last option passed to onOptionClicked; onSendButtonClicked reports this value.
     */
    private var selectedOption: JSONObject? = null
    private lateinit var binding: QuestionOptionsBinding

    /**
     * This is kept on the instance, not in the arguments. Each instance reports to the listener
     * passed to its own newInstance call, and it is not restored when the fragment is recreated.
     */
    private var sendFeedbackListener: AppUtils2.SendFeedbackListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val questionStrings = it.getString("question_options")

            // The JSONObject constructor throws JSONException on malformed text, so a bad argument
            // makes onCreate fail.
            questionOptions = questionStrings?.let { json -> JSONObject(json) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates with the fragment's own layoutInflater and no parent, not with the inflater and
        // container passed in.
        binding = QuestionOptionsBinding.inflate(layoutInflater)

        binding.recyclerViewOptions.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        val adapter = questionOptions?.let {
            // Expects {"result": {"options": [...]}}; a missing key throws JSONException and a
            // non-object "result" throws ClassCastException.
            val result = it.get("result") as JSONObject
            val options = result.getJSONArray("options")
            OptionAdapter2(options, AppUtils2.OptionSelectionListener { position, option, isChecked ->
            onOptionClicked(position, option, isChecked)
        }) }

        // A null adapter, when no options were parsed, leaves the list empty.
        binding.recyclerViewOptions.adapter = adapter

        // This first listener only shows a toast while the button is disabled; checking a non-text
        // option replaces it with onSendButtonClicked.
        binding.buttonSend.setOnClickListener { onDisabledSendClicked(it) }

        return binding.root
    }

    companion object {
        fun newInstance(questionOptions: String?, onButtonSendFeedbackClicked: AppUtils2.SendFeedbackListener): QuestionFragment {
            val fragment = QuestionFragment()
            fragment.sendFeedbackListener = onButtonSendFeedbackClicked
            val args = Bundle()
            args.putString("question_options", questionOptions)
            fragment.arguments = args
            return fragment
        }
    }

    private fun onOptionClicked(position: Int, option: Any?, isChecked: Boolean) {
        // The cast assumes the adapter passes JSONObject options; a null or other value throws.
        selectedOption = option as JSONObject

        if (isChecked) {
            binding.buttonSend.isEnabled = true
            binding.buttonSend.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.purple_500))

            // A text box option is reported right away instead of waiting for the send button
            if (selectedOption?.get("action_id") == "TEXT_BOX") {
                // The button is switched off again right after being enabled, so a text box option
                // never leaves send enabled.
                binding.buttonSend.isEnabled = false
                sendFeedbackListener?.onSendFeedback(selectedOption, isChecked)
            } else {
                // The lambda captures isChecked, which is true in this branch, so a send click
                // always reports true.
                binding.buttonSend.setOnClickListener{ onSendButtonClicked(isChecked, it) }
            }
        } else {
            // Unchecking greys the button but leaves selectedOption and any send listener set
            // earlier.
            binding.buttonSend.isEnabled = false
            binding.buttonSend.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray_disabled))
        }
    }

    private fun onSendButtonClicked(isChecked: Boolean, view: View) {
        // Disabling first blocks repeated sends until another option is checked.
        binding.buttonSend.isEnabled = false

        sendFeedbackListener?.onSendFeedback(selectedOption, isChecked)
    }

    private fun onDisabledSendClicked(view: View) {
        if (!binding.buttonSend.isEnabled) {
            Toast.makeText(context, context?.getString(R.string.disabled_send_feedback_button_toast_message), Toast.LENGTH_SHORT).show()
        }
    }
}
