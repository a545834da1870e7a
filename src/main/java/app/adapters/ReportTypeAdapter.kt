/*
 * Shows report types as square tiles with an icon and a name, and can grey out the ones that are
 * not selected. Tile size, text size and icon size come from the constructor and are applied on
 * every bind. selectedType scans the instance list and returns the first selected entry. Taps go
 * through the companion function onReportTypeClick to the ReportTypeClickListener, which gets the
 * ReportType that was tapped.
 */
package app.adapters

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.databinding.AvatarRowBinding
import app.util.AppUtils2.ReportTypeClickListener
import com.fenrevo.fenrevo.objects.ReportType

class ReportTypeAdapter(
    myDataset: ArrayList<ReportType>,
    private val onReportTypeClicked: ReportTypeClickListener,
    private val itemWidth: Int,
    private val dimUnselected: Boolean,
    private val textSize: Float,
    private val iconSize: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ReportTypeViewHolder(val binding: AvatarRowBinding) :
        RecyclerView.ViewHolder(binding.root)

    private var reportTypes = myDataset

    init {
        /**
         * Also stored in the companion, which the newest adapter replaces; each adapter reads its own list.
         */
        Companion.reportTypes = myDataset
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val binding = AvatarRowBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ReportTypeViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reportType = reportTypes[position]
        val viewHolder = holder as ReportTypeViewHolder
        // The root's layout params are replaced with a new square of itemWidth by itemWidth on
        // each bind.
        viewHolder.binding.root.layoutParams = RelativeLayout.LayoutParams(itemWidth, itemWidth)
        viewHolder.binding.name.textSize = textSize
        viewHolder.binding.name.text = reportType.name ?: ""
        viewHolder.binding.photo.layoutParams.width = iconSize
        viewHolder.binding.photo.layoutParams.height = iconSize
        viewHolder.binding.photo.setImageURI(reportType.iconUrl)
        // Dimming happens only when dimUnselected is true and the item is not selected. A
        // saturation of 0 turns the icon grey, and the whole tile is drawn at half opacity.
        if (!reportType.isSelected && dimUnselected) {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            viewHolder.binding.photo.setColorFilter(filter)
            viewHolder.binding.root.alpha = 0.5f
        } else {
            // The filter and opacity are reset in every other case, because a recycled holder may
            // still carry the dimming from an earlier item.
            viewHolder.binding.photo.clearColorFilter()
            viewHolder.binding.root.alpha = 1f
        }
        viewHolder.binding.root.setOnClickListener { v: View? ->
            onReportTypeClick(
                this@ReportTypeAdapter,
                reportType,
                v
            )
        }
    }

    val selectedType: ReportType?
        get() {
            // Returns the first selected item in list order, or null when none is selected or the
            // list is empty.
            for (reportType in reportTypes) {
                if (reportType.isSelected) return reportType
            }
            return null
        }

    override fun getItemCount(): Int = reportTypes.size

    /**
     * Replaces the list without notifying, so the caller must refresh the view afterwards.
     */
    fun setReportTypes(mDataset: ArrayList<ReportType>) {
        reportTypes = mDataset
    }

    companion object {
        var reportTypes = ArrayList<ReportType>()
        fun onReportTypeClick(adapter: ReportTypeAdapter, reportType: ReportType, v: View?) {

            adapter.onReportTypeClicked.onReportTypeClick(reportType)
        }
    }
}
