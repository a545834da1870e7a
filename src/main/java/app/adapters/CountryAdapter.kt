/*
 * Shows a list of countries, each with its name and an emblem image, and can add a final footer
 * row that invites the user to add a country. The visible rows come from the shared companion list
 * countries, which the constructor points at the given list, while allCountries keeps a private
 * copy of the full set. The filter's performFiltering builds a match list from allCountries, and
 * publishResults copies it into countries and redraws. Row clicks report the row's current adapter
 * position and the country at that position.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.databinding.CountryItemBinding
import app.databinding.FooterItemBinding
import app.util.AppUtils
import app.util.AppUtils2.ItemClickListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.objects.Country
import java.text.Normalizer
import java.util.Locale

class CountryAdapter(
    private val context: Context,
    myDataset: ArrayList<Country>,
    private val showFooter: Boolean,
    private val onItemClicked: ItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val itemType = 0
    private val footerType = 1
    /**
     * A copy taken at construction, so filtering always searches the full set even after countries
     * has been cleared and refilled.
     */
    private val allCountries = ArrayList(myDataset)

    inner class CountryViewHolder(val binding: CountryItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    inner class FooterViewHolder(val binding: FooterItemBinding) :
        RecyclerView.ViewHolder(binding.root)


    init {
        // countries becomes the same list object as myDataset, so publishResults also changes the
        // list the caller passed in.
        countries = myDataset
    }

    override fun getItemCount(): Int {
        // The footer adds one row after the countries, for example 3 countries with a footer gives
        // 4 rows.
        return if (showFooter) countries.size + 1 else countries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == itemType) {
            val viewHolder = holder as CountryViewHolder
            val index = viewHolder.adapterPosition
            val country = countries[index]
            // Destructuring takes the third component as the name and the fifth as the emblem URL.
            val (_, _, nameEs, _, emblemUrl) = country
            viewHolder.binding.name.text = nameEs
            viewHolder.binding.logo.controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(emblemUrl))
                .setAutoPlayAnimations(true)
                .build()
            // The position is read again when the click happens, because the bound position may be
            // out of date after filtering or other changes.
            viewHolder.binding.root.setOnClickListener { v: View? ->
                val clickedPosition = holder.getAdapterPosition()
                // NO_POSITION means the holder is no longer tied to a row, so the click is
                // ignored.
                if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked.onItemClick(
                    clickedPosition, countries[clickedPosition])
            }
        } else {
            val viewHolder = holder as FooterViewHolder
            viewHolder.binding.message.text = context.getString(R.string.add_country)
            viewHolder.binding.message.setOnClickListener(AppUtils.createClickListener(context, -1))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is the footer, and only when showFooter is set; for example, with
        // 4 rows position 3 is the footer.
        return if (itemCount - 1 == position && showFooter) {
            footerType
        } else {
            itemType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        if (viewType == itemType) {
            val binding = CountryItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return CountryViewHolder(binding)
        } else {
            val binding = FooterItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return FooterViewHolder(binding)
        }
    }

    val filter: Filter
        get() = object : Filter() {
            override fun performFiltering(sequence: CharSequence): FilterResults {
                val results = FilterResults()
                results.values = filterCountries(sequence)
                return results
            }

            override fun publishResults(charSequence: CharSequence, results: FilterResults) {
                countries.clear()
                countries.addAll(results.values as ArrayList<Country>)
                notifyDataSetChanged()
            }
        }

    private fun filterCountries(sequence: CharSequence): ArrayList<Country> {
        val iterator = allCountries.iterator()
        val matchingCountries = ArrayList<Country>()
        // The trim removes spaces and control characters, that is, every char at or below the
        // space character.
        var originalString = sequence.toString().trim { it <= ' ' }
        if (originalString.isEmpty()) {
            // An empty query returns the full list, so clearing the search shows every country
            // again.
            return allCountries
        }
        while (iterator.hasNext()) {
            val country = iterator.next()
            var rawString = country.nameEs?.trim { it <= ' ' }?.lowercase(Locale.getDefault())
            // strip accents so that matching ignores diacritics
            rawString = Normalizer.normalize(rawString, Normalizer.Form.NFD)
            rawString = rawString!!.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            originalString = originalString.trim { it <= ' ' }.lowercase(Locale.getDefault())
            if (rawString.contains(originalString)) {
                matchingCountries.add(country)
            }
        }
        return matchingCountries
    }

    companion object {
        /**
         * Shared by every CountryAdapter instance, and replaced by each new adapter's constructor.
         */
        var countries = ArrayList<Country>()
    }
}
