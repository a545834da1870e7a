/*
 * Supplies place suggestions to an autocomplete view. The Filter from getFilter sends the typed
 * text to AutocompleteUtils.autocomplete, publishes the returned list into results, and getView
 * turns each entry into a row. The constructor and setConfig build bounds from the city config's
 * map corners. The static superMode flag is shared by every instance and changes how the search is
 * called. While the flag is off and AutocompleteUtils reports quota, the filter appends a copy of
 * the last result, which getView draws as a prompt row; its button turns super mode on and
 * refilters the saved query, and a delayed callback turns the flag off once those results are
 * published.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.PlaceAutocomplete;

import app.util.AppUtils2;
import app.util.AutocompleteUtils;

import java.util.Objects;

import java.util.ArrayList;

/**
 * Extends a raw ArrayAdapter but overrides getCount, getItem and getView, so rows come from
 * results rather than from ArrayAdapter's own item storage.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Last non-null constraint that performFiltering received, written on the filter's worker
     * thread; enableSuperMode refilters with it, and it is empty before the first filter run.
     */
    public String query = "";
    /**
     * Value from AutocompleteUtils.getProvider, passed unchanged to every autocomplete call.
     */
    public String token;
    /**
     * Rectangle built from the config's map corners; stays null when the constructor gets a null
     * config or both corner orders throw.
     */
    public LatLngBounds bounds;
    public ConfigCiudad config;
    public final Context context;
    /**
     * Static, so one adapter's switch affects every instance; enableSuperMode sets it and the
     * delayed callback in publishResults clears it.
     */
    public static boolean superMode = false;

    /**
     * Replaced as a whole in publishResults; while the super mode prompt can show, its last entry
     * is the same object as the one before it.
     */
    public ArrayList<PlaceAutocomplete> results = new ArrayList<>();


    public PlaceAutocompleteAdapter(final Context context, ConfigCiudad config) {
        super(context, R.layout.row_place_autocomplete);
        this.config = config;
        this.context = context;
        this.token = AutocompleteUtils.getProvider(context);
        if (config != null) {
            try {
                // LatLngBounds throws when the southwest latitude lies north of the northeast
                // latitude; that exception, or any other from reading the config, goes to the
                // catch below.
                bounds = new LatLngBounds(
                        new LatLng(config.getMapConf().getMapSouthwestLat(),
                                config.getMapConf().getMapSouthwestLng()),
                        new LatLng(config.getMapConf().getMapNortheastLat(),
                                config.getMapConf().getMapNortheastLng())
                );
            } catch (Exception e) {
                // Retry with the corners swapped
                try {
                    // Example: a southwest latitude of 40.5 and a northeast latitude of 40.3 fail
                    // the first attempt, but swapped they give a valid box from 40.3 to 40.5.
                    bounds = new LatLngBounds(
                            new LatLng(
                                    config.getMapConf().getMapNortheastLat(),
                                    config.getMapConf().getMapNortheastLng()),
                            new LatLng(
                                    config.getMapConf().getMapSouthwestLat(),
                                    config.getMapConf().getMapSouthwestLng())
                    );
                    // The first failure is printed even when the swapped retry succeeds.
                    e.printStackTrace();
                } catch (Exception ignored) {
                    // When the retry also throws, the first attempt's exception is printed and
                    // bounds keeps its earlier value, which is null in the constructor.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Click target of the prompt row's button, wired in getView; the clicked View is not read.
     */
    public final void onSuperModeClick(View view) {
        System.out.println("SWITCH TO SUPER MODE!");
        enableSuperMode();
    }

    /**
     * Rebuilds bounds the same way the constructor does but does not refilter; with a null config,
     * or when both corner orders throw, the previous bounds stay.
     */
    public void setConfig(ConfigCiudad config) {
        this.config = config;
        if (config != null) {
            try {
                bounds = new LatLngBounds(
                        new LatLng(config.getMapConf().getMapSouthwestLat(),
                                config.getMapConf().getMapSouthwestLng()),
                        new LatLng(config.getMapConf().getMapNortheastLat(),
                                config.getMapConf().getMapNortheastLng())
                );
            } catch (Exception e) {
                // Retry with the corners swapped
                try {
                    bounds = new LatLngBounds(
                            new LatLng(
                                    config.getMapConf().getMapNortheastLat(),
                                    config.getMapConf().getMapNortheastLng()),
                            new LatLng(
                                    config.getMapConf().getMapSouthwestLat(),
                                    config.getMapConf().getMapSouthwestLng())
                    );
                    e.printStackTrace();
                } catch (Exception ignored) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The count includes the duplicated prompt entry, so the prompt takes one position in the
     * list.
     */
    @Override
    public int getCount() {
        // An autocomplete call that returned nothing publishes an empty list.
        return results != null ? results.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new Filter, so the one enableSuperMode runs is separate from the one
        // the view holds; Android runs performFiltering on a worker thread and publishResults on
        // the main thread.
        return new Filter() {
            @Override
            public FilterResults performFiltering(final CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint yields empty results (values null, count 0) and leaves query
                // unchanged.
                if (constraint == null) {
                    return filterResults;
                }
                final CharSequence cs = constraint;

                query = cs.toString();
                filterResults = new FilterResults();
                // The current superMode value, config and token go into the search; a null return
                // leaves filterResults empty.
                ArrayList<PlaceAutocomplete> found = AutocompleteUtils.autocomplete(cs, "PhotonAutoComplete", superMode, 10, config, context, token);
                if(found != null){
                    // The last result is repeated so the final row can hold the super mode entry,
                    // only while that entry can show (super mode off and available)
                    if (!superMode && AutocompleteUtils.Companion.isHereMapsQuotaAvailable(context)) found.add(found.get(found.size()-1));
                    // The count includes the appended copy, so three places become four rows.
                    filterResults.values = found;
                    filterResults.count = found.size();
                }

                return filterResults;
            }

            // Clears the shared flag so the next filtering runs in normal mode, then logs the
            // named event with an empty Bundle.
            public final void sendHereMapsRequest(){
                superMode = false;
                Bundle bundle = new Bundle();
                AppUtils2.logEvent(context,"here_maps_request",bundle);
            }
            @Override
            @SuppressWarnings("unchecked")
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced only when both constraint and results are non-null, and
                // null values become an empty list; otherwise the old list stays.
                if (constraint != null && results != null) {
                    PlaceAutocompleteAdapter.this.results = results.values != null ? (ArrayList<PlaceAutocomplete>) results.values : new ArrayList<>();
                }
                // With a count of zero the view is told the data is invalid rather than changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
                // A Handler built here posts to the current thread's looper, so 100 ms after
                // super-mode results appear the flag is cleared and later typing searches
                // normally.
                if(superMode){
                    new Handler().postDelayed(
                            () -> {
                                sendHereMapsRequest();
                            },100);
                }


            }
        };
    }


    /**
     * Inflates a new row on every call; convertView is returned only on the fallback path.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An empty list or an out-of-range position logs the position and list size to Crashlytics
        // and returns convertView.
        if (!results.isEmpty() && position <= results.size() && position >= 0) {
            View row;

            // The last position becomes the super mode prompt when it is performFiltering's repeat
            // of the result before it.
            if(position > 0 && position == results.size()-1 && results.get(position) == results.get(position-1)){
                row = inflater.inflate(R.layout.row_supermode, parent, false);
                ((TextView)row.findViewById(R.id.switch_supermode_txt)).setMovementMethod(LinkMovementMethod.getInstance());
                // The button leads to onSuperModeClick and then enableSuperMode.
                row.findViewById(R.id.map_fab).setOnClickListener(this::onSuperModeClick);
            }else{
                row = inflater.inflate(R.layout.row_place_autocomplete, parent, false);

                TextView title = (TextView) row.findViewById(R.id.title);

                TextView distanceTxt = (TextView) row.findViewById(R.id.distance);
                TextView city = (TextView) row.findViewById(R.id.city);
                ImageView original_icon = (ImageView) row.findViewById(R.id.original_icon);
                ImageView star_icon = (ImageView) row.findViewById(R.id.star_icon);

                PlaceAutocomplete item = null;
                try {
                    item = results.get(position);
                    // A distance of 1.0 or less hides the label, so 0.8 is hidden and 2.5 is shown
                    // through the place_to_distance format.
                    if(item.getDistance() <= 1.0){
                        distanceTxt.setVisibility(View.GONE);
                    }else{
                        distanceTxt.setVisibility(View.VISIBLE);
                        distanceTxt.setText(context.getString(R.string.place_to_distance, item.getDistance()));
                    }

                    title.setText(item.toString());

                    // City is preferred, then state, then the label is hidden; Html.fromHtml
                    // renders any markup in these strings.
                    if (item.getCity() != null) {
                        city.setText(Html.fromHtml(item.getCity()));
                    } else if (item.getState() != null) {
                        city.setText(Html.fromHtml(item.getState()));
                    } else {
                        city.setVisibility(View.GONE);
                    }
                    // History entries get a gray history icon; other entries get a category icon,
                    // with the icon and star tinted by colors from
                    // PlaceAutocompleteAdapter2.Companion.
                    if (item.getFromHistory()) {
                        original_icon.setImageResource(R.drawable.ic_baseline_history_24);
                        ImageViewCompat.setImageTintList(original_icon, ColorStateList.valueOf(context.getResources().getColor(R.color.gray_meo_75)));
                    } else {
                        PlaceAutocompleteAdapter2.Companion c = PlaceAutocompleteAdapter2.Companion;
                        // requireNonNull throws on a null category, and the catch below handles
                        // it.
                        original_icon.setImageResource(c.getCategoryIcon(Objects.requireNonNull(item.getCategory()), context));
                        ImageViewCompat.setImageTintList(original_icon, ColorStateList.valueOf(context.getResources().getColor(c.getCategoryColor(item.getCategory(), context))));
                        ImageViewCompat.setImageTintList(star_icon, ColorStateList.valueOf(context.getResources().getColor(c.getCategoryColor(item.getCategory(), context))));
                    }
                } catch (Exception e) {
                    // Any failure while filling the row is printed and sent to Crashlytics, and
                    // the partly filled row is still returned.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return row;
        } else {
            FirebaseCrashlytics.getInstance().log(this.getClass().getName() + ": getView(), position: " + position + " size mResultList:" + results.size());
            return convertView;
        }
    }

    @Override
    public PlaceAutocomplete getItem(final int position) {
        // Positions at or past the end return null; the prompt position returns the duplicated
        // place.
        if (position >= results.size()) {
            return null;
        }

        return results.get(position);
    }

    /**
     * Sets the shared flag before refiltering, so performFiltering searches in super mode and does
     * not append the prompt copy.
     */
    public final void enableSuperMode(){
        superMode = true;
        getFilter().filter(query);
    }
}
