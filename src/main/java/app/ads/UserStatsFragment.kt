/*
 * Shows a user's travel statistics in a small view and can link to a detailed statistics screen.
 * The stats JSON, city and button flag come in through the constructor. onCreateView copies four
 * strings into the layout's text views and, unless told to hide it, wires a button that logs an
 * event and opens the detailed screen with the city.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.activities.UserProfileStatisticsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import app.util.AppUtils
import app.util.AppUtils2
import org.json.JSONObject

class UserStatsFragment(private var stats: JSONObject?, private var city: ConfigCiudad?, private var hideDetailsButton: Boolean) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.user_profile_stats_view, container, false)

        // With null stats the text views keep their layout defaults and the button is neither
        // hidden nor wired; getString throws if any of the four keys is missing.
        stats?.let {
            val distance = view.findViewById<TextView>(R.id.distance)
            distance.text = it.getString("distance_traveled")

            val money = view.findViewById<TextView>(R.id.money)
            money.text = it.getString("money_saved")

            val co2 = view.findViewById<TextView>(R.id.co2)
            co2.text = it.getString("co2_saved")

            val trees = view.findViewById<TextView>(R.id.trees)
            trees.text = it.getString("saved_trees")

            val statsButton = view.findViewById<MaterialButton>(R.id.stats_button)
            if (hideDetailsButton) {
                statsButton.visibility = View.GONE
            } else {
                statsButton.setOnClickListener {
                    // The event is logged before the activity check, so it is recorded even when
                    // no activity is attached to start the screen.
                    AppUtils2.logEvent(context, "check_stats_detail", AppUtils.getCityBundle(city))
                    this@UserStatsFragment.activity?.let { activity ->
                        val intent = Intent(activity, UserProfileStatisticsActivity::class.java)
                        // The city goes in under "extra-config-ciudad", the key the statistics
                        // activity is given it by; a null city is put as null.
                        intent.putExtra("extra-config-ciudad", city)
                        activity.startActivity(intent)
                    }
                }
            }
        }

        return view
    }
}
