/*
 * Offers a fixed list of five duration choices in a bottom sheet and passes the tapped one to a
 * callback supplied by the caller. Each choice is a HashMap: "key" holds a fixed identifier and
 * "name" holds the localized label. DurationAdapter receives the list, and its click lambda
 * reports the item and then dismisses the sheet. The callback is held only in a field set by
 * setCallback.
 */
package app.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.adapters.DurationAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenrevo.fenrevo.R
import java.util.ArrayList
import java.util.HashMap

class DurationDialogFragment : BottomSheetDialogFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireView().parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    private var callback: ResultCallback? = null

    fun setCallback(callback: ResultCallback?) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.duration_fragment_dialog, container, false)

        // Entries go into the list in this order: unknown, less_than_one_hour, some_hours,
        // all_day, some_days.
        val durations = ArrayList<HashMap<String, Any>>()

        var map: HashMap<String, Any> = HashMap()
        map.put("key", "unknown")
        var text = getString(R.string.unknown)
        map.put("name", text)
        durations.add(map)

        map = HashMap()
        map.put("key", "less_than_one_hour")
        text = getString(R.string.less_than_one_hour)
        map.put("name", text)
        durations.add(map)

        map = HashMap()
        map.put("key", "some_hours")
        text = getString(R.string.some_hours)
        map.put("name", text)
        durations.add(map)

        map = HashMap()
        map.put("key", "all_day")
        text = getString(R.string.all_day)
        map.put("name", text)
        durations.add(map)

        map = HashMap()
        map.put("key", "some_days")
        text = getString(R.string.some_days)
        map.put("name", text)
        durations.add(map)

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_duration_status)
        // Tapping the entry built second passes the map with key less_than_one_hour to onResult.
        // With no callback set, the sheet still closes.
        val adapter = DurationAdapter(durations) { _, item ->
            if (callback != null) {
                val selectedDuration = item as HashMap<*, *>?
                callback!!.onResult(selectedDuration)
            }
            dismiss()
        }
        recyclerView.adapter = adapter

        return view
    }

    interface ResultCallback {
        fun onResult(durationStatus: HashMap<*, *>?)
    }

    companion object {

        /**
         * JvmStatic lets Java callers write DurationDialogFragment.createInstance() without going
         * through Companion.
         */
        @JvmStatic
        fun createInstance(): DurationDialogFragment {
            return DurationDialogFragment()
        }
    }
}
