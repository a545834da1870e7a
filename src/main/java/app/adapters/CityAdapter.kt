/*
 * Lists cities in a RecyclerView with an optional trailing footer row, and narrows the list
 * through a Filter that matches typed text against accent-stripped city names. The shown rows live
 * in the companion's cities field, which is shared by every instance and replaced by each new
 * adapter. allCities keeps this adapter's own copy, so searches always run against the full
 * starting set. getFilter builds matches with matchCities off the main thread, then publishResults
 * swaps them into cities and refreshes. Clicks and binding both index cities, so a position always
 * refers to the currently filtered list.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.CityItemBinding
import app.databinding.FooterItemBinding
import app.util.AppUtils
import app.util.AppUtils2.ItemClickListener
import com.fenrevo.fenrevo.R
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.ConfigCiudad
import java.text.Normalizer
import java.util.Locale

class CityAdapter(context: Context, myDataset: ArrayList<City>, showTheFooter: Boolean, optionalCityId: Int?, hiddenCity: ConfigCiudad?, listener: ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    /**
     * View type ids returned by getItemViewType; onCreateViewHolder and onBindViewHolder treat any
     * value other than cityViewType as the footer.
     */
    private val cityViewType = 0
    private val footerViewType = 1
    private var showFooter:Boolean = false
    private val context: Context
    private var optionalId: Int ?=null
    /**
     * When null, no distance is shown on any row.
     */
    private var currentCity: ConfigCiudad ?=null
    private val clickListener: ItemClickListener
    private val allCities: ArrayList<City>

    init {
        // Stores the caller's list itself, not a copy, so publishResults later clears and refills
        // that same list object until another adapter replaces it.
        app.adapters.CityAdapter.cities = myDataset
        // Copies the starting data; matchCities reads only this snapshot, so cities removed by one
        // filter come back on a later, wider query.
        allCities = ArrayList(cities)
        this.context = context
        showFooter = showTheFooter
        optionalId = optionalCityId
        currentCity = hiddenCity
        clickListener = listener
    }

    companion object {
        private var cities = ArrayList<City>()

        fun getCities(): ArrayList<City> {
            return cities
        }

        // Lets the filter object reach matchCities() of the given adapter.
        private fun filterCities(adapter:CityAdapter, query: CharSequence):  ArrayList<City>{

            return adapter.matchCities(query)
        }
    }

    inner class CityViewHolder(val binding: CityItemBinding) : RecyclerView.ViewHolder(binding.root)

    inner class FooterViewHolder(val binding: FooterItemBinding) : RecyclerView.ViewHolder(binding.root)


    private fun onItemClick(viewHolder: RecyclerView.ViewHolder, view:View){
        val holder = viewHolder as CityViewHolder
        val clickedPosition = holder.adapterPosition
        /**
         * NO_POSITION is returned when the row was removed or the data changed before the click
         * was handled; indexing cities with it would throw.
         */
        if (clickedPosition == RecyclerView.NO_POSITION) return
        clickListener.onItemClick(clickedPosition,
            cities[clickedPosition]
        )

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder:  RecyclerView.ViewHolder
        if (viewType == cityViewType) {
            val binding = CityItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            viewHolder = CityViewHolder(binding)
        } else {
            val binding = FooterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            viewHolder = FooterViewHolder(binding)
        }

        return viewHolder
    }


    override fun getItemCount(): Int {
        // The footer adds one row after the cities: 5 cities with showFooter give a count of 6.
        return if(showFooter){
            cities.size +1
        } else{
            cities.size
        }

    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is the footer, and only when showFooter is set; with 5 cities and
        // a footer, position 5 is the footer and 0 to 4 are cities.
        return if (itemCount -1 == position && showFooter) {
            footerViewType
        } else {
            cityViewType
        }

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if(holder.itemViewType == cityViewType) {
            val city = cities[holder.adapterPosition]
            holder as CityViewHolder
            holder.binding.cityName.text = city.cityName

            // Distance is hidden for a zero distance, when no current city was given, or for the
            // current city itself.
            if(city.distance == 0.0f || currentCity == null || city.cityId == currentCity?.cityId ){
                holder.binding.cityDistance.visibility = View.GONE
            } else {
                holder.binding.cityDistance.visibility = View.VISIBLE
                // toInt drops the fraction, so 12.9 km shows as 12.
                val distance = city.distance.toInt()
                holder.binding.cityDistance.text = "${context.getString(R.string.app_quantity)} $distance ${
                    context.getString(R.string.km_away)
                }"
            }

            holder.binding.cityImage.setImageURI(cities[holder.adapterPosition].parImageCity)


            // Set on every bind, replacing whatever listener the recycled holder had for its
            // previous row.
            holder.binding.root.setOnClickListener {
                onItemClick(holder, it)

            }
        }else{
            holder as FooterViewHolder
            holder.binding.message.setOnClickListener(AppUtils.getFooterClickListener(context, optionalId))

        }
    }


    open fun matchCities(query: CharSequence?): ArrayList<City> {
        val iterator = allCities.iterator()
        val filteredCities = ArrayList<City>()

        // Trimming with it <= ' ' also strips control characters; a query that is blank after
        // trimming returns allCities itself, so an empty search restores the whole starting list.
        val pattern = query.toString().trim { it <= ' ' }

        if(pattern.isEmpty()){
            return allCities
        }
        while (iterator.hasNext()) {
            val city = iterator.next()
            // The name is lowercased and decomposed to NFD, which splits accented letters into a
            // base letter plus a combining mark, and the marks are then removed: "Bogotá" becomes
            // "bogota". The query is only trimmed and lowercased, so "bogo" and "bogota" both
            // match it.
            val stringCity = city.cityName.trim { it <= ' ' }.lowercase(Locale.getDefault())

            val normalizedCityName = Normalizer.normalize(stringCity, Normalizer.Form.NFD)

            /*\p{InCombiningDiacriticalMarks} is a regex character class that matches all
             codepoints that are diacritical marks. And since the Unicode spec defines all
             the diacritical marks to be in the U+0300 to U+036F range, you could just replace
             that character class with the explicit range match [\u0300-\u036F]. It won't match
             precomposed characters such as Æ or ê.*/
            val stringCityNoDiacritics = normalizedCityName.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"),"")

            val queryTrimmed = query.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
            // A substring match, not a prefix match: "ota" also finds "bogota".
            if (stringCityNoDiacritics.contains(queryTrimmed)) {
                filteredCities.add(city)
            }
        }
        return filteredCities

    }
    fun getFilter(): Filter {
        // run on a background thread

        val filter: Filter = object : Filter() {
            override fun performFiltering(query: CharSequence): FilterResults{
                val filterResults = FilterResults()

                filterResults.values = filterCities(this@CityAdapter, query)
                return filterResults
            }

            override fun publishResults(query: CharSequence, results: FilterResults) {
                // this means we're running on the ui thread again
                getCities().clear()
                // The cast holds because performFiltering always stores the ArrayList from
                // matchCities; clearing and refilling, rather than reassigning, keeps the same
                // list object that getCities() returns.
                getCities().addAll(results.values as ArrayList<City>)
                notifyDataSetChanged()
            }
        }
        return filter
    }

}
