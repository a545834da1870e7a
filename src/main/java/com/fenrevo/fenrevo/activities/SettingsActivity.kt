/*
 * Hosts a preference fragment that reads the city config and location from the launching intent
 * and handles three kinds of choice. The city pick goes to CountriesActivity, and a successful
 * result intent is passed straight back while this screen closes. The two tone preferences open
 * the system ringtone picker and store the picked URI under the preference's own key. The transfer
 * option is picked in a dialog and stored as an Int. The fragment reaches the activity's
 * cityConfig and cityLocation by casting requireActivity().
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.databinding.FrameContainerBinding
import base.BaseActivity
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.ConfigCiudad

/**
 * The app's settings (MapsActivity request 22): the city (through CountriesActivity, whose result is
 * handed back as this screen's result), the notification switches and tones the services read, and
 * the default transfer option of trip searches.
 */
class SettingsActivity : BaseActivity() {
    /**
     * Read from extra-config-ciudad. It gives the city summary and the current country and city
     * ids sent to CountriesActivity.
     */
    var cityConfig: ConfigCiudad? = null
    /**
     * Passed on unchanged to CountriesActivity as extra-city-location.
     */
    var cityLocation: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = FrameContainerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        cityLocation = intent.getParcelableExtra("extra-city-location")
        setTitle(R.string.settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on a first start. After recreation the fragment manager restores the fragment
        // itself, and replacing it here would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(binding.content.id, SettingsFragment()).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
            val activity = requireActivity() as SettingsActivity
            // The summary is the current city's name, or no summary when no config was passed.
            findPreference<Preference>("pref-settings-city")?.apply {
                summary = activity.cityConfig?.cityName
                setOnPreferenceClickListener { openCities(activity); true }
            }
            // Both tone preferences share one picker flow; the request code is what tells
            // onActivityResult which key to store into.
            setupTone(getString(R.string.pref_notification_tone), REQUEST_NOTIFICATION_TONE)
            setupTone(getString(R.string.pref_sound_key), REQUEST_TRIP_SOUND)
            findPreference<Preference>(TRANSFER_KEY)?.apply {
                summary = transferName(requireContext())
                setOnPreferenceClickListener { chooseTransfer(it); true }
            }
        }

        private fun openCities(activity: SettingsActivity) {
            val intent = Intent(activity, CountriesActivity::class.java)
            // -1 is sent for the country and city ids when there is no config.
            intent.putExtra("extra-pref-current-country-id", activity.cityConfig?.country?.id ?: -1)
            intent.putExtra("extra-pref-current-city-id", activity.cityConfig?.cityId ?: -1)
            intent.putExtra("extra-city-location", activity.cityLocation)
            startActivityForResult(intent, REQUEST_CITY)
        }

        private fun setupTone(key: String, requestCode: Int) {
            findPreference<Preference>(key)?.setOnPreferenceClickListener {
                // With no stored tone, the picker opens with the system default notification tone
                // selected.
                val current = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getString(key, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current))
                startActivityForResult(intent, requestCode)
                true
            }
        }

        private fun chooseTransfer(preference: Preference) {
            val context = requireContext()
            val names = resources.getStringArray(R.array.transfer_options_array)
            val values = resources.getStringArray(R.array.transfer_options_array_values)
            // For example, a stored Boolean true gives option 2, so the item at the index of "2"
            // in the values array is checked. With no match the index is -1 and no item is
            // checked.
            val current = values.indexOf(transferOption(context).toString())
            AlertDialog.Builder(context)
                .setTitle(R.string.settings_transfer)
                .setSingleChoiceItems(names, current) { dialog, which ->
                    saveTransferChoice(
                        hashMapOf("key" to values[which], "name" to names[which]),
                        (requireActivity() as SettingsActivity).cityConfig?.cityId, context
                    )
                    // The summary is set here directly, because it is otherwise computed only
                    // once, in onCreatePreferences.
                    preference.summary = names[which]
                    dialog.dismiss()
                }
                .show()
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            when (requestCode) {
                // A cancelled city pick leaves the settings screen open.
                REQUEST_CITY -> if (resultCode == Activity.RESULT_OK && data != null) {
                    // The map applies the picked city when this screen returns (request 22).
                    requireActivity().setResult(Activity.RESULT_OK, data)
                    requireActivity().finish()
                }
                REQUEST_NOTIFICATION_TONE, REQUEST_TRIP_SOUND -> if (resultCode == Activity.RESULT_OK && data != null) {
                    // A result without EXTRA_RINGTONE_PICKED_URI, such as the picker's silent
                    // choice, returns here and keeps the stored tone.
                    val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
                    // The request code picks the preference key, the same key setupTone read the
                    // current tone from.
                    val key = getString(if (requestCode == REQUEST_TRIP_SOUND) R.string.pref_sound_key else R.string.pref_notification_tone)
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(key, uri.toString()).apply()
                }
            }
        }
    }

    companion object FragmentCompanion {
        /**
         * onActivityResult tells results apart by these codes alone, so the three must stay
         * distinct.
         */
        private const val REQUEST_CITY = 22
        private const val REQUEST_NOTIFICATION_TONE = 1
        private const val REQUEST_TRIP_SOUND = 2
        private const val TRANSFER_KEY = "pref_key_transfer_results_activity"

        /** The stored transfer option as trip searches read it (an older Boolean: true 2, false 1). */
        private fun transferOption(context: Context): Int {
            // Reading the raw value through all, instead of getInt, lets a Boolean under the key
            // be mapped without a ClassCastException. A missing value, or one of another type,
            // gives 0.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return when (val value = prefs.all[TRANSFER_KEY]) {
                is Boolean -> if (value) 2 else 1
                is Int -> value
                else -> 0
            }
        }

        private fun transferName(context: Context): String? {
            val values = context.resources.getStringArray(R.array.transfer_options_array_values)
            // For example, a stored 2 is looked up as "2" in the values array, and the label at
            // the same index in transfer_options_array is returned. With no match the result is
            // null, which leaves the preference without a summary.
            val index = values.indexOf(transferOption(context).toString())
            return if (index >= 0) context.resources.getStringArray(R.array.transfer_options_array)[index] else null
        }

        /**
         * Keeps [choice] (its "key" is one of transfer_options_array_values, its "name" the label) as the
         * default transfer option of trip searches. An empty choice keeps the stored option.
         */
        @JvmStatic
        fun saveTransferChoice(choice: HashMap<String?, String?>, cityId: Int?, context: Context) {
            // A key that is missing or not a number also returns without writing. The value is
            // stored as an Int, the type transferOption reads back.
            val key = choice["key"]?.toIntOrNull() ?: return
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TRANSFER_KEY, key).apply()
        }
    }
}
