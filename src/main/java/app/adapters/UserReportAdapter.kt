/*
 * Shows user reports as panels. Each panel takes its header title, picture and optional grid of
 * affected routes from the report type with the same type code, plus the report's own text and
 * creation time. The report and type lists are kept in the companion object, so every instance
 * shares them and each new adapter replaces them. Tapping a report ends the hosting activity with
 * the report id as its result.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.RecyclerPanelBinding
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.UserReport
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale

class UserReportAdapter(
    private val context: Context,
    reportsList: ArrayList<UserReport>?,
    reportTypesList: ArrayList<ReportType>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        reports = reportsList
        reportTypes = reportTypesList
    }

    private fun bindReport(viewHolder: UserReportViewHolder, position: Int) {
        val report = reports?.get(position)
        // The grid is hidden first because holders are reused; it is shown again only when this
        // report has affected routes.
        viewHolder.binding.itemRecycler.visibility = View.GONE
        // reportTypes must not be null here. Every type whose code matches is applied in order, so
        // if several types share a code, the last one's title and image remain.
        for (reportType in reportTypes!!) {
            val (type, title, _, _, _, _, _, url) = reportType
            if (type == report?.reportType) {
                if (report != null) {
                    if (!report.affectedRoutesJsonArray.isNullOrEmpty()) {
                        val gridView = viewHolder.binding.itemRecycler
                        val affectedRoutes = reports?.get(position)?.affectedRoutesJsonArray
                        // Margins are off, so the route badges in the grid get no extra edge
                        // spacing.
                        gridView.adapter = AffectedRouteAdapter(affectedRoutes, false)
                        gridView.visibility = View.VISIBLE
                    }
                }

                if(title != null) {
                    viewHolder.binding.panelHeaderText.text = title
                }

                // The report's own picture comes first, and the type's url is only a fallback.
                // With neither, the image view keeps whatever it showed before.
                if (report?.reportPictureUrl != null) {
                    viewHolder.binding.panelImage.controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(
                            ImageRequest.fromUri(
                                report?.reportPictureUrl
                            )
                        )
                        .setAutoPlayAnimations(true).build()
                } else if(url != null) {//Use default.
                    viewHolder.binding.panelImage.controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(
                            ImageRequest.fromUri(
                                url
                            )
                        )
                        .setAutoPlayAnimations(true).build()
                }
            }
        }

        viewHolder.binding.panelTitle.text = report?.reportText
        val format: Format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        // Shows day/month/year with 24-hour time in the device locale. createdAt must be set,
        // because formatting null throws.
        viewHolder.binding.panelText.text = format.format(report?.createdAt)

        viewHolder.itemView.setOnClickListener { view -> onReportClicked(report, this, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserReportViewHolder {
        val binding: RecyclerPanelBinding = RecyclerPanelBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return UserReportViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return if(reports == null) {
            0
        } else {
            reports!!.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindReport(holder as UserReportViewHolder, position)
    }

    companion object {
        private var reports: ArrayList<UserReport>? = ArrayList()
        private var reportTypes: ArrayList<ReportType>? = ArrayList()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        private fun onReportClicked(report: UserReport?, adapter: UserReportAdapter, view: View) {
            // hands the clicked report's id back to the calling activity
            if (report != null) {
                // The caller must match result code 25 and the extra-user-report_id key. The
                // adapter's context must be an Activity, or the cast throws.
                val intent = Intent()
                intent.putExtra("extra-user-report_id", report.id)
                (adapter.context as Activity).setResult(25, intent)
                (adapter.context as Activity).finish()
            }
        }
    }

    class UserReportViewHolder(
        val binding: RecyclerPanelBinding
    ) : RecyclerView.ViewHolder(binding.root)
}
