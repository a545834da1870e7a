/*
 * Lists UserReport entries, filling each row's title and icon from the ReportType whose type
 * matches the report, and its description from the report text. Both lists are held only in
 * companion fields shared by every instance, so item count and binding read whatever the latest
 * adapter stored. Each row also gets an AffectedRouteAdapter for the report's affected routes, and
 * a row click passes the report to the OnReportClickListener.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.UserReport
import app.util.AppUtils2.OnReportClickListener

class ReportAdapter(reports: ArrayList<UserReport>?, reporteTypes: ArrayList<ReportType>?, private val onClickListener: OnReportClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        var reports: ArrayList<UserReport>? = ArrayList()
        var reportTypes: ArrayList<ReportType>? = ArrayList()
    }

    init{
        ReportAdapter.reports = reports
        ReportAdapter.reportTypes = reporteTypes
    }

    class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.notification_title_textview)
        val descriptionText: TextView = view.findViewById(R.id.notification_description_textview)
        val rootView: View = view
        val iconView: SimpleDraweeView = view.findViewById(R.id.notification_simple_draweeview)
    }

    override fun getItemCount(): Int {
        // A null report list counts as zero rows.
        return reports?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // The last position gets view type 1, so with 5 reports position 4 is inflated from the
        // padding layout instead of the normal item layout.
        return if(position == itemCount - 1) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val report = reports?.get(position)

        val reportHolder = holder as ReportViewHolder
        // reportTypes must be non-null here because of the !! assertion; when no type matches, the
        // title and icon are left as they are in the view.
        for (reportType in reportTypes!!){
            // Destructuring takes the first and second components as type and text and the eighth
            // as iconUrl.
            val (type, text, _, _, _, _, _, iconUrl) = reportType
            if(type == report?.reportType){
                if(text != null) {
                    reportHolder.titleText.text = text
                }
                if(iconUrl != null) {
                    reportHolder.iconView.controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(iconUrl))
                        .setAutoPlayAnimations(true)
                        .build()
                }
            }
            val affectedRoutesRecyclerView = reportHolder.rootView.findViewById<RecyclerView>(R.id.report_affected_route_recyclerview)
            affectedRoutesRecyclerView.adapter = AffectedRouteAdapter(reports?.get(position)?.affectedRoutesJsonArray, false)
        }
        reportHolder.descriptionText.text = report?.reportText
        reportHolder.rootView.setOnClickListener {

            onReportClick(report)
        }
    }

    private fun onReportClick(report: UserReport?) {
        onClickListener.onReportClick(report)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var v = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_report_list_item, parent, false)

        if(viewType == 1){
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.report_list_padding_view, parent, false)
        }
        return ReportViewHolder(v)
    }
}
