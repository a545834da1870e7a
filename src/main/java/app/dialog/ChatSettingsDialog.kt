/*
 * Lets the user change three chat notification settings from a bottom sheet, each stored as a
 * boolean in the default SharedPreferences under a key taken from a string resource. newInstance
 * puts city_id and chat_type into the arguments. Every switch handler reads them back through
 * requireArguments, so an instance made without newInstance throws on the first toggle.
 * onCreateView loads the saved values into the switches before attaching listeners. After that,
 * each change first logs a chat_config_change analytics event with user data, the setting name and
 * the new value, then saves the value.
 */
package app.dialog

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.UalabeeUser
import app.util.AppUtils

class ChatSettingsDialog : BottomSheetDialogFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener {
            // The listener receives the shown dialog as a DialogInterface, so it is cast back to
            // BottomSheetDialog to reach findViewById.
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(
                    R.id.design_bottom_sheet
            )
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.chat_settings_dialog, container, false)

        val silenceMessagesSwitch: SwitchCompat = view.findViewById(R.id.silence_messages_switch)
        val messagesInteractionsAlertSwitch: SwitchCompat = view.findViewById(R.id.messages_interactions_alert_switch)
        val highActivityAlertSwitch: SwitchCompat = view.findViewById(R.id.high_activity_alert_switch)

        val closeBtn: ImageView = view.findViewById(R.id.close_btn)

        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // A missing key reads as false for silencing and true for both alerts, so on first open
        // the alerts are on and silencing is off. The trailing false applies only when pref itself
        // is null.
        silenceMessagesSwitch.isChecked = pref?.getBoolean(getString(R.string.silence_messages), false) ?: false
        messagesInteractionsAlertSwitch.isChecked = pref?.getBoolean(getString(R.string.messages_interactions_alert), true) ?: false
        highActivityAlertSwitch.isChecked = pref?.getBoolean(getString(R.string.high_activity_alert), true) ?: false

        // Listeners are attached only after isChecked is set above, so loading the stored values
        // neither logs events nor rewrites preferences.
        silenceMessagesSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onSilenceMessagesChanged(pref, buttonView, isChecked)
        }

        messagesInteractionsAlertSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onMessagesInteractionsAlertChanged(pref, buttonView, isChecked)
        }

        highActivityAlertSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onHighActivityAlertChanged(pref, buttonView, isChecked)
        }

        closeBtn.setOnClickListener {
            onCloseClick(it)
        }

        return view
    }

    private fun onCloseClick(v: View?) {
        dismiss()
    }

    /**
     * The three handlers differ only in config_name and the preference key, and buttonView is not
     * read. city_id and chat_type are stored as null when the arguments hold no value for them.
     */
    private fun onSilenceMessagesChanged(pref: SharedPreferences?, buttonView: CompoundButton?, isChecked: Boolean) {

        val description = Bundle()

        description.putString("os", "android")
        description.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        description.putString("user_gender", UalabeeUser.getInstance().gender)
        description.putString("city_id", requireArguments().getString("city_id"))
        description.putString("user_id", UalabeeUser.getInstance().userId)
        description.putString("config_name", "silence_messages")
        description.putString("chat_type", requireArguments().getString("chat_type"))
        // config_value is the switch's new state, for example true when the user turns silencing
        // on.
        description.putBoolean("config_value", isChecked)

        AppUtils.logEvent(requireContext(), "chat_config_change", description)

        // Saved with apply, which commits to memory at once and writes to disk asynchronously; the
        // key matches the one onCreateView reads.
        pref?.edit()?.putBoolean(getString(R.string.silence_messages), isChecked)?.apply()

    }

    private fun onMessagesInteractionsAlertChanged(pref: SharedPreferences?, buttonView: CompoundButton?, isChecked: Boolean) {

        val description = Bundle()

        description.putString("os", "android")
        description.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        description.putString("user_gender", UalabeeUser.getInstance().gender)
        description.putString("city_id", requireArguments().getString("city_id"))
        description.putString("user_id", UalabeeUser.getInstance().userId)
        description.putString("config_name", "messages_interactions_alert")
        description.putString("chat_type", requireArguments().getString("chat_type"))
        description.putBoolean("config_value", isChecked)

        AppUtils.logEvent(requireContext(), "chat_config_change", description)

        pref?.edit()?.putBoolean(getString(R.string.messages_interactions_alert), isChecked)?.apply()

    }

    private fun onHighActivityAlertChanged(pref: SharedPreferences?, buttonView: CompoundButton?, isChecked: Boolean) {

        val description = Bundle()

        description.putString("os", "android")
        description.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        description.putString("user_gender", UalabeeUser.getInstance().gender)
        description.putString("city_id", requireArguments().getString("city_id"))
        description.putString("user_id", UalabeeUser.getInstance().userId)
        description.putString("config_name", "high_activity_alert")
        description.putString("chat_type", requireArguments().getString("chat_type"))
        description.putBoolean("config_value", isChecked)

        AppUtils.logEvent(requireContext(), "chat_config_change", description)

        // Uses the same string-resource key that onCreateView reads, so the switch shows this
        // value the next time the sheet opens.
        pref?.edit()?.putBoolean(getString(R.string.high_activity_alert), isChecked)?.apply()

    }

    companion object {


        /**
         * Either value may be null. Each is stored as given and later sent in every analytics
         * event this sheet logs.
         */
        fun newInstance(
                cityId: String?,
                chatType: String?
        ): ChatSettingsDialog {
            val dialogFragment = ChatSettingsDialog()
            val args = Bundle()
            args.putString("city_id", cityId)
            args.putString("chat_type", chatType)
            dialogFragment.arguments = args

            return dialogFragment
        }
    }
}
