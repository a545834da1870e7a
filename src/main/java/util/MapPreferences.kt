package util

import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.UalabeeApplication

/** Map settings kept in the default preferences. */
class MapPreferences {
    companion object {
        /** Whether the map may leave the city's bounds (setting "pref-disable-bounds-check", off by default). */
        fun isBoundsCheckDisabled(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(UalabeeApplication.getContext()).getBoolean("pref-disable-bounds-check", false)
    }
}
