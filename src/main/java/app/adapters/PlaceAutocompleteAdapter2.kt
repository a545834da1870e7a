/*
 * Shows place autocomplete suggestions in a RecyclerView backed by a SortedList that is ordered by
 * the constructor's comparator. updateModels replaces the contents in one batched update, and the
 * SortedList callback forwards the resulting changes to the adapter's notify methods; insert
 * notifications are posted to the UI thread through the context cast to Activity. Binding picks a
 * history icon for history entries, otherwise an icon and tint from the companion's category
 * tables, and otherwise the holder's layout defaults when there is no category. The companion also
 * keeps a ConfigCiudad and an enabled flag that every instance shares, and search passes both to
 * AutocompleteUtils.autocomplete on Dispatchers.IO.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import app.R
import app.databinding.PlaceItemBinding
import app.util.AutocompleteUtils
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaceAutocompleteAdapter2(
    private val comparator: Comparator<PlaceAutocomplete>,
    configCiudad: ConfigCiudad,
    private val context: Context,
    private val mListener: OnPlaceSelectedListener
) :
    RecyclerView.Adapter<PlaceAutocompleteAdapter2.PlaceViewHolder>() {

    private var sortComparator: Comparator<PlaceAutocomplete> = comparator


    /**
     * Each new adapter overwrites the shared configCiudad, so search uses the config of the
     * adapter created most recently, and an adapter must exist before search reads the lateinit
     * value.
     */
    init {
        Companion.configCiudad = configCiudad
    }


    /**
     * The SortedList keeps items in comparator order and reports every insert, move, change and
     * removal through this callback, which drives the adapter's notifications.
     */
    private val items = SortedList(
        PlaceAutocomplete::class.java,
        object : SortedList.Callback<PlaceAutocomplete>() {
            override fun compare(o1: PlaceAutocomplete, o2: PlaceAutocomplete): Int {
                return comparator.compare(o1, o2);
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count);
            }

            // Only insertions are posted with runOnUiThread, which requires the constructor's
            // context to be an Activity; the other notifications run on whatever thread changes
            // the list.
            override fun onInserted(position: Int, count: Int) {
                (context as Activity).runOnUiThread {
                    notifyItemRangeInserted(position, count);
                }
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition);
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count);
            }

            // Equality of the whole item decides whether an already present item is reported
            // through onChanged when it is added again.
            override fun areContentsTheSame(
                oldItem: PlaceAutocomplete, newItem: PlaceAutocomplete
            ): Boolean {
                return oldItem == newItem;
            }

            // Two entries count as the same suggestion only when placeId, location and the
            // toString text all match.
            override fun areItemsTheSame(
                item1: PlaceAutocomplete,
                item2: PlaceAutocomplete
            ): Boolean {
                return item1.placeId == item2.placeId && item1.location == item2.location
                        && item1.toString() == item2.toString();
            }
        });

    var query: String = ""
    private var modelClass: Class<PlaceAutocomplete> = PlaceAutocomplete::class.java

    fun updateModels(models: List<PlaceAutocomplete>) {
        // Batch the updates
        items.beginBatchedUpdates();
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (i in items.size() - 1 downTo 0) {
            val model = items.get(i)
            // Entries with placeId "0" are removed even when models still contains them, and
            // addAll then puts back whatever models holds.
            if (!models.contains(model) || model.placeId == "0") {
                items.remove(model)
            }
        }
        // addAll inserts each model at its sorted position, and an item matching an existing one
        // through areItemsTheSame replaces it rather than being added twice.
        items.addAll(models)
        // Ending the batch sends the accumulated changes to the callback as combined range
        // notifications.
        items.endBatchedUpdates();
    }

    override fun getItemCount(): Int {
        return items.size();
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val element = items.get(holder.adapterPosition)
        if (element.fromHistory) {
            holder.icon.setImageResource(R.drawable.ic_history)
            ImageViewCompat.setImageTintList(holder.icon, holder.defaultIconTint)
            ImageViewCompat.setImageTintList(holder.iconBg, holder.defaultIconBgTint)
        } else {
            // With a category, the icon comes from getCategoryIcon and both the icon and its
            // background are tinted with the same category color.
            element.category?.let { category ->
                holder.icon.setImageResource(getCategoryIcon(category, context))
                ImageViewCompat.setImageTintList(
                    holder.icon,
                    ColorStateList.valueOf(
                        holder.icon.context.resources.getColor(
                            getCategoryColor(
                                category, context
                            )
                        )
                    )
                )
                ImageViewCompat.setImageTintList(
                    holder.iconBg,
                    ColorStateList.valueOf(
                        holder.icon.context.resources.getColor(
                            getCategoryColor(category, context)
                        )
                    )
                )
            } ?: run {
                // With no category, the drawable and tints captured when the holder was created
                // are restored, undoing any category styling left on a recycled row.
                holder.icon.setImageDrawable(holder.defaultIcon)
                ImageViewCompat.setImageTintList(holder.icon, holder.defaultIconTint)
                ImageViewCompat.setImageTintList(holder.iconBg, holder.defaultIconBgTint)
            }
        }
        // The icon is set first, then the binding receives the place and listener for the layout's
        // own expressions.
        holder.bind(element, mListener);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context);
        val itemBinding = PlaceItemBinding.inflate(layoutInflater, parent, false);
        return PlaceViewHolder(itemBinding);
    }

    /**
     * The default icon and tints are read right after inflation, before any bind changes them, so
     * they hold the layout's original values.
     */
    class PlaceViewHolder(binding: PlaceItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val binding: PlaceItemBinding = binding;
        val icon: ImageView = binding.iconView
        val iconBg: ImageView = binding.imageView
        val defaultIcon = icon.drawable
        val defaultIconTint = ImageViewCompat.getImageTintList(icon)
        val defaultIconBgTint = ImageViewCompat.getImageTintList(iconBg)

        /**
         * Distance is always passed as -1F, and executePendingBindings applies the bound values at
         * once instead of on the next frame.
         */
        fun bind(place: PlaceAutocomplete?, listener: OnPlaceSelectedListener) {
            binding.setPlace(place)
            binding.setListener(listener)
            binding.setDistance(-1F)
            binding.executePendingBindings()
        }
    }

    interface OnPlaceSelectedListener {
        fun onItemSelected(place: PlaceAutocomplete?)
    }

    companion object {
        private val TAG = "PlaceAutoComplete"
        /**
         * This is passed to autocomplete as the result limit.
         */
        private val MAX_RESULTS = 10
        private val VIEW_TYPE = 1
        private var enabled = false
        private lateinit var configCiudad: ConfigCiudad
        /**
         * Maps a category string to a drawable; any unknown category is printed to standard output
         * and gets the generic place outline icon.
         */
        fun getCategoryIcon(category: String, context: Context): Int {
            return when (category) {
                "retail" -> R.drawable.ic_rubik_bag_shopping
                "restaurant" -> R.drawable.ic_rubik_fast_food
                "fast_food" -> R.drawable.ic_rubik_fast_food
                "bus_stop" -> R.drawable.ic_rubik_pin
                "cafe" -> R.drawable.ic_rubik_bakery
                "home" -> R.drawable.ic_home_outline
                "mall" -> R.drawable.ic_rubik_bag_shopping
                "pharmacy" -> R.drawable.ic_rubik_pill
                "commercial" -> R.drawable.ic_rubik_bag_shopping
                "parking" -> R.drawable.vector_parking_icon
                "confectionery" -> R.drawable.ic_rubik_bakery
                "hospital" -> R.drawable.ic_rubik_hospital
                "university" -> R.drawable.ic_rubik_school
                "hotel" -> R.drawable.ic_rubik_hospitalar_manta
                "government" -> R.drawable.ic_rubik_location_city
                "building" -> R.drawable.ic_rubik_location_city
                "house_number" -> R.drawable.ic_rubik_location_city
                "kiosk" -> R.drawable.ic_kiosk
                "park" -> R.drawable.vector_park_icon
                "work" -> R.drawable.ic_work
                "recreation_ground" -> R.drawable.ic_rubik_tennis
                "school" -> R.drawable.ic_rubik_school
                "sports_centre" -> R.drawable.ic_rubik_tennis
                "stadium" -> R.drawable.ic_rubik_tennis
                "furniture" -> R.drawable.ic_rubik_bag_shopping
                "fitness_centre" -> R.drawable.ic_rubik_fitness
                "museum" -> R.drawable.ic_rubik_library
                "townhall" -> R.drawable.ic_rubik_location_city
                "place_of_worship" -> R.drawable.ic_rubik_location_city
                "social_facility" -> R.drawable.ic_rubik_location_city
                "cinema" -> R.drawable.ic_rubik_local_activity
                "residential" -> R.drawable.ic_rubik_location_city
                "saved_place" -> {
                    // The default SharedPreferences flag "favourite_icon" chooses the favourite
                    // icon, and a missing key reads as false, giving the outline icon.
                    if(PreferenceManager.getDefaultSharedPreferences(context!!)?.getBoolean(
                            "favourite_icon",
                            false
                        ) == true
                    )
                        R.drawable.ic_favourite
                    else R.drawable.ic_saved_place_outline
                }
                "saved_place_work" -> R.drawable.ic_work
                "saved_place_home" -> R.drawable.ic_home_outline
                else -> {
                    println("placeAutocomplete.category = $category")
                    R.drawable.ic_place_outline
                }
            }
        }

        /**
         * Maps a category to a color resource. "home" and "work" have icons but no entry here, so
         * they take the else branch: darkYellow plus a printed line.
         */
        fun getCategoryColor(category: String, context: Context): Int {
            return when (category) {
                "retail" -> R.color.turquoise
                "restaurant" -> R.color.dark_turquoise
                "fast_food" -> R.color.dark_turquoise
                "bus_stop" -> R.color.Anakiwa
                "cafe" -> R.color.coffee
                "mall" -> R.color.turquoise
                "pharmacy" -> R.color.bush
                "commercial" -> R.color.turquoise
                "parking" -> R.color.currantRed
                "confectionery" -> R.color.coffee
                "hospital" -> R.color.turquoise
                "university" -> R.color.dark_turquoise
                "hotel" -> R.color.darkYellow
                "government" -> R.color.darkYellow
                "building" -> R.color.darkYellow
                "house_number" -> R.color.darkYellow
                "kiosk" -> R.color.dark_turquoise
                "park" -> R.color.bush
                "recreation_ground" -> R.color.dark_turquoise
                "school" -> R.color.dark_turquoise
                "sports_centre" -> R.color.dark_turquoise
                "stadium" -> R.color.dark_turquoise
                "furniture" -> R.color.turquoise
                "fitness_centre" -> R.color.dark_turquoise
                "museum" -> R.color.dark_turquoise
                "townhall" -> R.color.darkYellow
                "place_of_worship" -> R.color.darkYellow
                "social_facility" -> R.color.darkYellow
                "cinema" -> R.color.darkOrange
                "residential" -> R.color.darkYellow
                "saved_place" -> {
                    // Uses the same "favourite_icon" flag as getCategoryIcon, so the saved-place
                    // icon and its color switch together.
                    if(PreferenceManager.getDefaultSharedPreferences(context!!)?.getBoolean(
                            "favourite_icon",
                            false
                        ) == true
                    )
                        R.color.crimsonRed
                    else R.color.turquoise
                }
                "saved_place_work" -> R.color.darkYellow
                "saved_place_home" -> R.color.bush
                else -> {
                    println("placeAutocomplete.category = $category")
                    R.color.darkYellow
                }
            }
        }

        /**
         * A null query returns null without calling any provider. The provider name is read before
         * the context switch, and the query runs on Dispatchers.IO.
         */
        suspend fun search(charSequence: CharSequence?, context: Context): Any? {
            // Filter autocomplete calls
            return if (charSequence == null) {
                // This branch only runs when charSequence is null, so it returns null.
                charSequence
            } else {
                val sharedPrefProvider = AutocompleteUtils.getProvider(context)
                withContext(Dispatchers.IO) {
                    AutocompleteUtils.autocomplete(
                        charSequence,
                        TAG,
                        isEnabled,
                        MAX_RESULTS,
                        configCiudad,
                        context,
                        sharedPrefProvider
                    )
                }
            }
        }

        /**
         * This is a single flag for all instances, false until setEnabled is called, and it is
         * passed through to autocomplete.
         */
        val isEnabled: Boolean
            get() = enabled

        /**
         * Setting the flag affects every adapter instance and every later search call, since it
         * lives in the companion.
         */
        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }

}
