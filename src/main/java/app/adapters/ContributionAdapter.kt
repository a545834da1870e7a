/*
 * Binds a list of Contribution records into RecyclerView rows, each showing text, an image loaded
 * through Fresco and a day/month date. A month header is shown above the first row and above any
 * row whose month differs from the row before. onCreateViewHolder inflates
 * ContributionItemBinding, onBindViewHolder casts the holder and hands it to bindItem, and
 * getItemCount reports zero when the list is null. Header visibility and top margin are reset on
 * every bind, because recycled rows keep whatever the previous item set.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import app.databinding.ContributionItemBinding
import com.fenrevo.fenrevo.objects.Contribution
import java.text.SimpleDateFormat
import java.util.Locale

class ContributionAdapter(items: ArrayList<Contribution>?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items :ArrayList<Contribution>? = items

    class ContributionViewHolder(val binding:ContributionItemBinding):RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem((holder as ContributionViewHolder), position)
    }

    fun bindItem(holder : ContributionViewHolder, position: Int){
        // sdfHeaderTitle renders the full month name with the year for the header, while sdfBin
        // renders only the month number, which is what neighbouring rows are compared by.
        val sdfHeaderTitle = SimpleDateFormat("MMMM y", java.util.Locale.getDefault())
        val sdfBin = SimpleDateFormat("M", java.util.Locale.getDefault())
        // Recycled views may still show a header or extra margin from an earlier item, so both
        // start hidden and zero here and are only turned on below.
        holder.binding.monthHeader.visibility = View.GONE
        (holder.binding.root.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0,0,0,0)
        if(items != null) {
            // Destructuring is positional, taking the fifth, sixth and ninth components of
            // Contribution as image, text and timestamp; reordering Contribution's properties
            // changes what lands here.
            val (_, _, _, _, image, text, _, _, timestamp) = items!![position]


            // The first row always gets a header but keeps the zero top margin, so the list starts
            // flush.
            if (position == 0) {
                holder.binding.monthHeader.visibility = View.VISIBLE
                // Uppercases the first character and lowercases the rest of the formatted month
                // and year, so a month name that the locale renders in lowercase still starts with
                // a capital letter.
                val textHeader =
                    sdfHeaderTitle.format(timestamp).substring(0, 1).uppercase(java.util.Locale.getDefault()) +
                            sdfHeaderTitle.format(timestamp)
                        .substring(1).lowercase(java.util.Locale.getDefault())
                holder.binding.monthHeader.text = textHeader
            } else {
                val actualTimeStampBin = sdfBin.format(timestamp)
                // A null previous timestamp gives a null bin, which never equals the current
                // formatted month, so a header is shown in that case.
                val prevTimeStampBin = items!![position - 1].timestamp
                    ?.let { sdfBin.format(it) }
                if (actualTimeStampBin != prevTimeStampBin) {
                    holder.binding.monthHeader.visibility = View.VISIBLE
                    val textHeader =
                        sdfHeaderTitle.format(timestamp).substring(0, 1).uppercase(java.util.Locale.getDefault()) +
                                sdfHeaderTitle.format(timestamp).substring(1)
                            .lowercase(java.util.Locale.getDefault())
                    holder.binding.monthHeader.text = textHeader

                    // A 100-pixel top margin separates month groups; rows in the same month keep
                    // the zero margin set at the start of the bind.
                    val params = holder.binding.root.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(0,100,0,0)

                    // Asks for a new layout pass so the changed margin takes effect on a view that
                    // is already attached.
                    holder.binding.root.requestLayout()

                }
            }

            holder.binding.contributionText.text = text

            // A new controller is built on every bind, so a recycled row switches to this item's
            // image, and animated images play on their own.
            holder.binding.contributionImage.controller =
                Fresco.newDraweeControllerBuilder()
                    .setImageRequest(
                        ImageRequest.fromUri(
                            image
                        )
                    )
                    .setAutoPlayAnimations(true)
                    .build()

            // Formats the row's date as two-digit day and month, for example the 5th of March
            // shows as 05/03.
            val displayDate = SimpleDateFormat("dd/MM", Locale.getDefault()).format(timestamp)
            holder.binding.dateText.text = displayDate
        }
    }
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ContributionViewHolder {
        val binding = ContributionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContributionViewHolder(binding=binding)
    }
    override fun getItemCount() = items?.size?:0

}
