package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SingleTextBinding
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportAffected

/**
 * The reports that affect a route (RouteStatusFragment's list, filled from the trip's
 * reportsAffected): one row per report, naming what it is about (entity type and id).
 */
class RouteReportAdapter(private val reports: List<Any>, private val configCiudad: ConfigCiudad) :
    RecyclerView.Adapter<RouteReportAdapter.ReportViewHolder>() {

    class ReportViewHolder(val binding: SingleTextBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder =
        ReportViewHolder(SingleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = reports.size

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val report = reports[position]
        holder.binding.text.text =
            if (report is ReportAffected) listOfNotNull(report.entityTypeId, report.entityId).joinToString(" ")
            else report.toString()
    }
}
