/*
 * Collects a free-text comment and hands it to a callback inside a JSONObject. create stores the
 * JSONObject and callback in companion fields shared by all instances, and also keeps the callback
 * in the instance's ownCallback. A send click writes the text into that JSONObject under
 * "feedback" and calls the callback with it; empty text shows a toast instead. onDestroy releases
 * the shared fields unless the activity is being recreated or a later create has replaced them.
 */
package app.ads

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.databinding.FeedbackBinding
import app.util.AppUtils2
import com.fenrevo.fenrevo.R
import org.json.JSONObject

class FeedbackFragment : Fragment() {
    private lateinit var binding: FeedbackBinding
    // The callback this instance was created with. onDestroy clears the shared fields only while
    // they still hold it, so a newer instance keeps its own.
    private var ownCallback: AppUtils2.ResultCallback? = null

    companion object {
        /**
         * Written by create and read by onSendClick; whichever create ran last sets these for
         * every instance.
         */
        private var pendingFeedback: JSONObject? = null
        private var onSendFeedback: AppUtils2.ResultCallback? = null

        fun create(
            feedback: JSONObject?,
            onButtonSendFeedbackClicked: AppUtils2.ResultCallback
        ): FeedbackFragment {
            return FeedbackFragment().apply {
                onSendFeedback = onButtonSendFeedbackClicked
                pendingFeedback = feedback
                ownCallback = onButtonSendFeedbackClicked
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FeedbackBinding.inflate(layoutInflater)

        binding.sendButton.setOnClickListener { onSendClick(it) }

        binding.commentTextBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This space intentionally empty
            }

            // Only the colour follows the text: grey when empty, blue otherwise. The button stays
            // clickable until a send disables it, and onSendClick checks the text.
            override fun afterTextChanged(s: Editable?) {
                val text = binding.commentTextBox.text
                if (text != null && text.length == 0) {
                    binding.sendButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.platinumDark))
                }else{
                    binding.sendButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue700))
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This space intentionally empty
            }

        })

        return binding.root
    }

    private fun onSendClick(view: View?) {

        val text = binding.commentTextBox.text
        if (text != null && text.length > 0) {

            // Stores the text under "feedback" in the JSONObject given to create; if that object
            // was null, nothing is stored and the callback receives null.
            pendingFeedback?.put("feedback", binding.commentTextBox.text)
            onSendFeedback?.onResult(pendingFeedback, false)
            // Disabling the button after a send keeps a second tap from calling the callback
            // again.
            binding.sendButton.setEnabled(false)
        } else {
            Toast.makeText(
                context,
                context?.getString(R.string.no_content),
                Toast.LENGTH_SHORT
            )
                .show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The clearing is skipped during a configuration change, so the recreated fragment still
        // finds its callback and JSONObject.
        if (activity?.isChangingConfigurations != true && onSendFeedback === ownCallback) {
            onSendFeedback = null
            pendingFeedback = null
        }
    }
}
