/*
 * Shows a list of frequencies taken from the fragment's arguments. newInstance stores the list and
 * a route in a Bundle, and onCreateView reads the list back and hands it to a FrequencyAdapter
 * inside a RecyclerView built in code, with no layout file.
 */
package ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.FrequencyAdapter
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route

/** One tab of RouteFrequenciesActivity: the frequencies of one service as a list. */
class FrequenciesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when no arguments were set, as newInstance does set them; a
        // missing list under the key falls back to an empty one.
        val frequencies = requireArguments().getParcelableArrayList<Frequency>("extra-frequencies") ?: ArrayList()
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = FrequencyAdapter(frequencies, context)
        }
    }

    companion object {
        fun newInstance(frequencies: ArrayList<Frequency>, route: Route?) = FrequenciesFragment().apply {
            arguments = bundleOf("extra-frequencies" to frequencies, "extra-route" to route)
        }
    }
}
