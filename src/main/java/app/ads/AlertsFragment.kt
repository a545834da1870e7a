/*
 * Lists the alerts passed to the host activity as two-line rows and opens a details dialog for the
 * row tapped. onCreateView reads the alert list and the optional city config from the activity
 * intent once. It then wires an inline adapter over that list and reveals the empty-state
 * animation when the list is empty.
 */
package app.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.LoadingListBinding
import app.dialog.AlertDetailsDialog
import com.fenrevo.fenrevo.objects.Alert
import com.fenrevo.fenrevo.objects.ConfigCiudad

/** The alerts tab of AlertsActivity: the city's alerts handed in through the activity intent; a tap opens one. */
class AlertsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LoadingListBinding.inflate(layoutInflater)
        // A missing activity or a missing extra yields an empty list rather than null, which leads
        // to the empty-state branch below.
        val alerts: ArrayList<Alert> = activity?.intent?.getParcelableArrayListExtra("extra-alerts") ?: ArrayList()
        val config: ConfigCiudad? = activity?.intent?.getParcelableExtra("extra-config-ciudad")
        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

            override fun getItemCount() = alerts.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val alert = alerts[position]
                // Falls back to the alert type name only when title is null; an empty title is
                // shown blank.
                holder.itemView.findViewById<TextView>(android.R.id.text1).text = alert.title ?: alert.alertTypeName
                holder.itemView.findViewById<TextView>(android.R.id.text2).text = alert.content
                holder.itemView.setOnClickListener {
                    // Inside this listener the implicit receiver is the anonymous adapter, so
                    // javaClass.name is that adapter's class name. The city id is null when no
                    // config came in.
                    AlertDetailsDialog(requireActivity(), alert, javaClass.name, config?.cityId?.toString()).show()
                }
            }
        }
        if (alerts.isEmpty()) binding.animationView.visibility = View.VISIBLE
        return binding.root
    }
}
