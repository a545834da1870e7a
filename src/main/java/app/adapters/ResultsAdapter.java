/*
 * Binds a list of trip search results to RecyclerView rows of four kinds: transit route cards for
 * CommonResult items, bike or shared-station summary cards for CityBikesStation items, summary
 * cards for other single-mode results, and taxi rows that can carry an error state. The
 * constructor and setResults delete results made of a single WALK leg from the list they are
 * given. getItemViewType picks a layout code from each item's class, first-leg mode and position,
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder then branches on the
 * item's class and reads the shared flags and the ConfigCiudad, so setConfig must run before the
 * first bind. Taps are forwarded to the ResultClickListener with the holder's current adapter
 * position.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.material.chip.Chip;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.fenrevo.fenrevo.objects.TaxiRideErrorType;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.views.RouteItemView;
import com.fenrevo.fenrevo.R;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.RealtimeRepository;
import app.format.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Items are held in a raw ArrayList and cast at each use, so every element must be a SearchResult
 * or one of its subclasses handled below.
 */
public class ResultsAdapter extends RecyclerView.Adapter {
    /**
     * Receives every selection tap and route-frame tap from the rows. Each handler passes
     * holder.getAdapterPosition() at click time rather than the position captured at bind time.
     */
    public final AppUtils2.ResultClickListener ResultsClickListener;
    /**
     * The constructor and setResults filter this list in place, so the caller's own list also
     * loses its walk-only results.
     */
    public ArrayList results;
    public Context context;
    /**
     * Stays null until setConfig is called. Every bind branch reads transport types, the country
     * coin symbol or the city flags from it.
     */
    public ConfigCiudad config;
    /**
     * When false, getItemCount stops at three rows whatever the list size.
     */
    public boolean showAll = false;
    /**
     * Fixed HH:mm pattern in the default locale. It formats leg start and end times, and the route
     * branch parses arrival strings back through it, so a realtime arrival string must also match
     * HH:mm.
     */
    public final SimpleDateFormat timeFormat;
    /**
     * Set through hideFareDetails. It hides headsign, fare, realtime info, alerts, crowding and
     * arrival time, and it makes the selection checkbox visible on route cards.
     */
    public boolean hideDetails = false;
    /**
     * Stricter than hideDetails. It applies every hideDetails effect and also removes the
     * checkbox, side icon, paddings, time area and leg distance badges.
     */
    public boolean compact = false;
    /**
     * Changes how arrival views are revealed in updateArrivalVisibility and which update indicator
     * the route branch toggles.
     */
    public boolean realtimeMode = false;
    /**
     * Chooses the alternate time views (primaryTimeAltView and secondaryTimeAltView) over
     * realtimeFrame and scheduledLayout.
     */
    public boolean useAlternateLayout = false;
    /**
     * When true, route cards show RouteItemView badges in place of the colored logo-and-text route
     * layouts.
     */
    public boolean showRouteBadge = false;

    /**
     * Supplies the bikes-available count written on bike-type summary rows. The station row being
     * bound is read from the list separately.
     */
    public final CityBikesStation station;

    /**
     * Only sets the flag and does not notify the adapter, so rows already bound keep their look
     * until they are rebound.
     */
    public void hideFareDetails() {
        hideDetails = true;
    }

    /**
     * The routine summary: every result shown, fares hidden.
     */
    public void enableRoutineMode() {
        // Both calls only set flags, so their order does not matter. Neither call refreshes the
        // list.
        showAllResults();
        hideFareDetails();
    }

    /**
     * Must be called before any row is bound, because each bind branch dereferences config.
     */
    public void setConfig(ConfigCiudad config) {
        this.config = config;
    }

    /**
     * Replaces the list reference and then removes walk-only results from it in place. The adapter
     * is not notified, so the caller must refresh it. Example: legs [WALK] are removed, while
     * [WALK, BUS, WALK] and [BUS] are kept.
     */
    public void setResults(ArrayList results) {
        this.results = results;
        // removeIf needs API 24. Older devices use the iterator loop below, which applies the same
        // predicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            results.removeIf(item -> isWalkOnly((SearchResult) item));
        }
        else{
            // The raw list's iterator is treated as an iterator of SearchResult, so a
            // non-SearchResult element would fail with a ClassCastException here.
            Iterator<SearchResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                SearchResult searchResult = iterator.next();
                if (hasOnlyWalkLeg(searchResult)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Same test as hasOnlyWalkLeg. It gives the removeIf lambda a separate name to call.
     */
    public static boolean isWalkOnly(SearchResult result) {
        return hasOnlyWalkLeg(result);
    }

    public static boolean hasOnlyWalkLeg(SearchResult result) {
        // True only for exactly one leg whose mode equals "WALK". A result with zero legs fails
        // the size test first, so get(0) is never reached for it.
        return result.getLegs().size() == 1 && result.getLegs().get(0).getMode().equals("WALK");
    }

    public void showAllResults() {
        showAll = true;
    }


    /**
     * Applies the same walk-only filter as setResults to the given list in place. It leaves config
     * null, so setConfig has to follow before binding.
     */
    public ResultsAdapter(ArrayList results, CityBikesStation station, Context context, AppUtils2.ResultClickListener cellClickListener, boolean compact, boolean realtimeMode, boolean useAlternateLayout, boolean showRouteBadge) {
        this.ResultsClickListener = cellClickListener;
        this.results = results;
        Iterator<SearchResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            SearchResult res = iterator.next();
            // Inline form of hasOnlyWalkLeg: one leg, and its mode is WALK.
            if (res.getLegs().size() == 1 && res.getLegs().get(0).getMode().equals("WALK")) {
                iterator.remove();
            }
        }
        this.context = context;
        this.station=station;
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.compact = compact;
        this.realtimeMode = realtimeMode;
        this.useAlternateLayout = useAlternateLayout;
        this.showRouteBadge = showRouteBadge;
        // Called after every field is assigned.
        AppUtils2.init();
    }

    /**
     * Only ever makes views VISIBLE and never hides them, so callers hide the opposite pair
     * themselves. The realtime argument picks the primary or the scheduled view, and
     * useAlternateLayout picks the alternate or the standard variant of it. Outside realtimeMode
     * nothing is revealed while the result's arrival time is still updating. Example: realtimeMode
     * false with updating true leaves every view unchanged, so the progress bar turned on later in
     * the bind stays up.
     */
    public final void updateArrivalVisibility(RouteViewHolder routeViewHolder, CommonResult commonResult, boolean realtime) {
        boolean alternate = useAlternateLayout;
        if (realtimeMode) {
            if (realtime) {
                if (alternate) {
                    routeViewHolder.primaryTimeAltView.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.realtimeFrame.setVisibility(View.VISIBLE);
                }
            } else {
                if (alternate) {
                    routeViewHolder.secondaryTimeAltView.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.scheduledLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (!commonResult.getUpdatingArrivalTime()) {
            // Hides the progress bar once the update has finished, before the finished time view
            // is revealed.
            routeViewHolder.progressBar.setVisibility(View.GONE);
            if (realtime) {
                if (alternate) {
                    routeViewHolder.primaryTimeAltView.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.realtimeFrame.setVisibility(View.VISIBLE);
                }
            } else {
                if (alternate) {
                    routeViewHolder.secondaryTimeAltView.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.scheduledLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Maps the codes from getItemViewType to layouts: 2, 5 and 9 are summary layouts for middle,
     * first and last positions, 10 is the taxi row, and any other code (0 for CommonResult) is the
     * route card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (viewType){
            case 2:
                // attachToRoot is false because RecyclerView attaches the row view itself.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_summary, parent, false);
                viewHolder= new SummaryViewHolder(view,viewType);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_summary_first, parent, false);
                viewHolder= new SummaryViewHolder(view,viewType);
                break;
            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_summary_last, parent, false);
                viewHolder= new SummaryViewHolder(view,viewType);
                break;
            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_error, parent, false);
                viewHolder= new ErrorViewHolder(view,viewType);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_item, parent, false);
                viewHolder = new RouteViewHolder(view,viewType);
                break;
        }
        return viewHolder;
    }

    /**
     * The CommonResult test comes first, so route cards get code 0 at any position. For other
     * results the MOTOTAXI test runs before the position tests, so a taxi result at position 0
     * still gets the taxi layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (results.get(position) instanceof CommonResult) {
           return 0;
        }else{
            // Reads the first leg with no size check, so every non-CommonResult item needs at
            // least one leg.
            if (((SearchResult) results.get(position)).getLegs().get(0).getMode().equals("MOTOTAXI")){
                 return 10;
            } else if (position == 0) {
                return 5;
            } else if (position == results.size() - 1) {
                return 9;
            }
            return 2;
        }

    }

    /**
     * Reads the item through holder.getAdapterPosition() rather than the position argument. It
     * branches on the item's class: CityBikesStation, then CommonResult, then any other result
     * with a SummaryViewHolder, and otherwise the taxi ErrorViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        SearchResult result=(SearchResult) results.get(holder.getAdapterPosition());
        // CityBikesStation is tested first, so a station gets this branch even if it would also
        // match a later test.
        if (result instanceof CityBikesStation){
            SummaryViewHolder summaryViewHolder = (SummaryViewHolder)holder;
            final CityBikesStation station = (CityBikesStation)results.get(holder.getAdapterPosition());
            try {
                String logoAddress=null;
                String color=null;
                // Type 5 rows take their name from the config's type 5, the logo from the conf
                // bike icon, and the color from that type. There is no break, so if several types
                // match, the last one wins. If none match, color stays null, the card-color parse
                // below fails, and the catch shows the retry toast.
                if (station.getTransportationTypeId() == 5){
                    for (TransportType tt: config.getTransportTypes()) {
                        if (tt.getTransportTypeId()==5){
                            SummaryViewHolder.getLineText(summaryViewHolder).setText(tt.getName());
                            logoAddress=config.getConf().getBikeFlatIcon();
                            color=tt.getColor();
                        }
                    }
                    // getDistanceLayout returns the duration_text layout, which is shown and
                    // aligned to the start here.
                    SummaryViewHolder.getDistanceLayout(summaryViewHolder).setVisibility(View.VISIBLE);
                    SummaryViewHolder.getDistanceLayout(summaryViewHolder).setGravity(Gravity.START);
                    SummaryViewHolder.getSeatsText(summaryViewHolder).setText(String.valueOf(this.station.getBikesAvailable()));
                }else {
                    // Non-bike stations hide that layout and take their name, icon and color from
                    // config type 17.
                    SummaryViewHolder.getDistanceLayout(summaryViewHolder).setVisibility(View.GONE);
                    for (TransportType tt: config.getTransportTypes()) {
                        if (tt.getTransportTypeId()==17){
                            SummaryViewHolder.getLineText(summaryViewHolder).setText(tt.getName());
                            logoAddress=tt.getFlatIcon();
                            color=tt.getColor();
                        }
                    }
                    SummaryViewHolder.getExtraLayout(summaryViewHolder).setGravity(Gravity.START);
                }
                // The transport type color is parsed as given, so it must already be a full color
                // string such as "#RRGGBB". Leg route colors, by contrast, get a "#" prefix below.
                SummaryViewHolder.getCard(summaryViewHolder).setCardBackgroundColor(Color.parseColor(color));
                SummaryViewHolder.getInfoLayout(summaryViewHolder).setVisibility(View.GONE);
                // Fresco loads the logo from the URI, and auto-play animates it if the image is
                // animated.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(logoAddress))
                        .setAutoPlayAnimations(true)
                        .build();
                SummaryViewHolder.getLogo(summaryViewHolder).setController(controller);
                // getEndTime is treated as epoch milliseconds and shown as HH:mm.
                SummaryViewHolder.getTimeText(summaryViewHolder).setText(timeFormat.format(new Date((station.getEndTime()))));
                Leg legForDistance = null;
                // No break, so the last BICYCLE leg supplies the distance.
                for (Leg leg: station.getLegs()){
                    if (leg.getMode().equals("BICYCLE")){
                        legForDistance=leg;
                    }
                }
                // When there is no BICYCLE leg, the duration text is left as it was.
                if (legForDistance != null){
                // Meters are divided by 1000 and rounded half up. Example: 2499 gives 2 and 2500
                // gives 3.
                SummaryViewHolder.getDurationText(summaryViewHolder).setText(context.getString(R.string.distance_km,String.valueOf(Math.round(legForDistance.getDistance()/1000.0))));}
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context,R.string.try_again,Toast.LENGTH_SHORT).show();
            }
            // Reports the station with the holder's position at tap time.
            summaryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultsClickListener.onSearchResultClick(holder.getAdapterPosition(),station);
                }
            });

        }else if (result instanceof CommonResult){
            RouteViewHolder routeViewHolder = (RouteViewHolder)holder;
            final CommonResult res = (CommonResult) results.get(holder.getAdapterPosition());

            // In hideDetails or compact mode the card is set up for selection: white tint, no
            // margins around the legs, and the checkbox ticked from the model's getSelectedByUser.
            // Compact then hides the checkbox again, so it only stays visible with hideDetails
            // alone.
            if (hideDetails|| compact){
                routeViewHolder.selectCheckBox.setVisibility(View.VISIBLE);
                routeViewHolder.cardView.setBackgroundTintList(context.getResources().getColorStateList(R.color.surface_white));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                routeViewHolder.legsLayout.setLayoutParams(params);
                routeViewHolder.selectCheckBox.setChecked(((SearchResult) results.get(holder.getAdapterPosition())).getSelectedByUser());
            }
            // Strips the card down to the legs row by removing the foreground, the side views, the
            // paddings and the time area.
            if (compact){
                routeViewHolder.mainLayout.setForeground(null);
                routeViewHolder.selectCheckBox.setVisibility(View.GONE);
                routeViewHolder.leftLayout.setVisibility(View.GONE);
                routeViewHolder.mainIcon.setVisibility(View.GONE);
                routeViewHolder.padLayout.setPadding(0,0,0,0);
                routeViewHolder.legsLayout.setPadding(0,0,0,0);
                routeViewHolder.mainLayout.findViewById(R.id.linear_layout9).setPadding(0,0,0,0);
                routeViewHolder.timeLayout.setVisibility(View.GONE);
            }

            // Distance divided by 100 and truncated. Example: 250 gives 2, and anything under 100
            // gives 0, which hides its badge. The middle badge below reads index 2, so each
            // CommonResult needs at least three secondary legs.
            int startDistance = (int) (res.getSecondaryLegs().get(0).getDistance() / 100.0);
            routeViewHolder.firstLegDistanceText.setText(String.valueOf(startDistance));

            int endDistance = (int) (res.getSecondaryLegs().get(res.getSecondaryLegs().size() - 1).getDistance() / 100.0);
            routeViewHolder.lastLegDistanceText.setText(String.valueOf(endDistance));

            // Both outcomes set the visibility, so a recycled holder never keeps the previous
            // row's state.
            if (endDistance==0||compact){
                routeViewHolder.lastDistanceLayout.setVisibility(View.GONE);
            }else routeViewHolder.lastDistanceLayout.setVisibility(View.VISIBLE);

            if (startDistance==0||compact){
                routeViewHolder.firstDistanceLayout.setVisibility(View.GONE);
            }else routeViewHolder.firstDistanceLayout.setVisibility(View.VISIBLE);

            // Picks the first non-WALK leg as the main transit leg. The following steps
            // dereference it without a null check, so each CommonResult is expected to contain at
            // least one non-WALK leg.
            Leg leg = null;
            for(Leg tmpLeg: res.getLegs()){
                if(!tmpLeg.getMode().equals("WALK")){
                    leg = tmpLeg;
                    break;
                }
            }

            // mutate() gives this row its own drawable state, so the tint and stroke below do not
            // spread to other rows that use the same background resource.
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.route_logo_background).mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.route_logo_gradient);
            // Route colors are stored without "#", so it is added here. SRC_IN paints the gradient
            // layer entirely in the route color.
            gradientDrawable.setColorFilter(Color.parseColor("#" + leg.getRouteColor()), PorterDuff.Mode.SRC_IN);
            GradientDrawable routeLogoBg = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.route_logo_bg);
            // A 0.6 dp outline in the same route color, converted to pixels for this screen.
            routeLogoBg.setStroke(AppUtils2.dpToPx(0.6f,context) , Color.parseColor("#" + leg.getRouteColor()));
            routeViewHolder.primaryRouteLayout.setBackground(layerDrawable);


            routeViewHolder.primaryRouteText.setText(leg.getRoute());
            // The badge uses the route name, or the short route when the name is null. The badge
            // is marked affected when either end stop of the leg is affected. The badge and the
            // plain route layout are always set to opposite visibilities.
            if (showRouteBadge) {
                String routeName = leg.getRouteName();
                if (routeName == null) {
                    routeName = leg.getRoute();
                }
                routeViewHolder.primaryRouteItem.setRoute(AppUtils.Companion.buildRoute(
                        routeName,
                        leg.getRouteColor(),
                        leg.getTransportTypeId(),
                        leg.getFrom().getAffected() || leg.getTo().getAffected()
                ));
                routeViewHolder.primaryRouteItem.setConfigCiudad(config);
                routeViewHolder.primaryRouteItem.setDataLoaded(false);
                routeViewHolder.primaryRouteItem.setVisibility(View.VISIBLE);
                routeViewHolder.primaryRouteLayout.setVisibility(View.GONE);
            } else {
                routeViewHolder.primaryRouteItem.setVisibility(View.GONE);
                routeViewHolder.primaryRouteLayout.setVisibility(View.VISIBLE);
            }

            // getHeadsign() is expected to be non-null. An empty headsign, hideDetails or compact
            // clears the text and hides the view.
            if (!leg.getHeadsign().isEmpty()&&!hideDetails&&!compact){
                routeViewHolder.headsignText.setText(leg.getHeadsign());
                routeViewHolder.headsignText.setSelected(true);
                routeViewHolder.headsignText.setVisibility(View.VISIBLE);
            }else{
                routeViewHolder.headsignText.setText("");
                routeViewHolder.headsignText.setVisibility(View.GONE);
            }

            // Hidden first, then shown only for a positive fare when details are allowed. Amount
            // is cents divided by ten to the fraction digits. Example: 1250 with 2 digits gives
            // 12.5, formatted "12.50" with the default locale's decimal separator. With no digit
            // count the factor is 1, giving "1250.00".
            routeViewHolder.fareLayout.setVisibility(View.GONE);
            if (res.getFare() != null && res.getFare().getCents() != null && res.getFare().getCents() > 0 && !hideDetails&&!compact) {
                double factor;
                if (res.getFare().getDefaultFractionDigits() != null)
                    factor = Math.pow(10, res.getFare().getDefaultFractionDigits());
                else factor = 1;
                float fare = Float.parseFloat(String.valueOf(res.getFare().getCents() / factor));
                String fareText = context.getString(R.string.fare_amount,String.format(Locale.getDefault(),"%.02f",fare),config.getCountry().getCoinSymbol());
                routeViewHolder.feeText.setText(fareText);
                routeViewHolder.fareLayout.setVisibility(View.VISIBLE);
            }

            // INVISIBLE keeps the icon's space. Only the realtime arrival branches below make it
            // visible again.
            routeViewHolder.realtimeIcon.setVisibility(View.INVISIBLE);

            // Shrinks the primary time to 15 sp only for city id 22 when the realtime hub flag is
            // explicitly false and the standard layout is in use. The size is not reset for other
            // rows.
            if (config.getCityId() == 22 && config.getConf().getRealtimeHubEnabled() != null && !config.getConf().getRealtimeHubEnabled()&& !useAlternateLayout){
                routeViewHolder.primaryTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            }
            if (hideDetails||compact){
                routeViewHolder.infoLayout.setVisibility(View.GONE);
            }else{
            // Shows the text from RealtimeRepository when there is one, and hides the info text
            // when it returns null.
            String realtimeText = RealtimeRepository.Companion.getRealtimeText(res);
            if (realtimeText!=null){
                routeViewHolder.infoText.setText(realtimeText);
                routeViewHolder.infoText.setVisibility(View.VISIBLE);
            }else{
                routeViewHolder.infoText.setVisibility(View.GONE);
            }
            }

            // The icon comes from the config transport type that matches the leg's type id.
            // findTransportType must find one, or getFlatIcon fails.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.fromUri(AppUtils2.findTransportType(config.getTransportTypes(), leg.getTransportTypeId()).getFlatIcon()))
                    .setAutoPlayAnimations(true)
                    .build();
            routeViewHolder.primaryLogo.setController(controller);
            String colorInitial = "#" + leg.getRouteColor();
            // All three channels are 255, so the filter paints the icon opaque white over the
            // route-colored background.
            int red = 255, green = 255, blue = 255;
            routeViewHolder.primaryLogo.setColorFilter(Color.argb(255, red, green, blue));
            routeViewHolder.primaryLogo.setBackgroundColor(Color.parseColor(colorInitial));

            int middleDistance = (int) (res.getSecondaryLegs().get(2).getDistance() / 100.0);
            routeViewHolder.middleLegDistanceText.setText(String.valueOf(middleDistance));

            if (middleDistance==0||compact){
                routeViewHolder.middleDistanceLayout.setVisibility(View.GONE);
            }else routeViewHolder.middleDistanceLayout.setVisibility(View.VISIBLE);


            // Runs only when the result reports transfers. It takes the second non-WALK leg.
            // Example: legs WALK, BUS A, WALK, BUS B give A as the main leg and B as the transfer
            // leg. If fewer than two non-WALK legs exist, transferLeg stays null and the binding
            // below fails on it.
            Leg transferLeg = null;
            if (res.getTransfers() != 0) {
                int legCount = 0;
                for(Leg tmpLeg: res.getLegs()){
                    if(!tmpLeg.getMode().equals("WALK")){

                        legCount++;
                        if(legCount > 1){
                            transferLeg = tmpLeg;
                            break;
                        }
                    }
                }

                // Same mutated-background steps as the main leg, so the transfer logo gets its own
                // colored copy.
                LayerDrawable transferLayerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.route_logo_background).mutate();
                GradientDrawable transferGradientDrawable = (GradientDrawable) transferLayerDrawable.findDrawableByLayerId(R.id.route_logo_gradient);
                transferGradientDrawable.setColorFilter(Color.parseColor("#" + transferLeg.getRouteColor()), PorterDuff.Mode.SRC_IN);
                GradientDrawable transferRouteLogoBg = (GradientDrawable) transferLayerDrawable.findDrawableByLayerId(R.id.route_logo_bg);
                transferRouteLogoBg.setStroke(AppUtils2.dpToPx(0.6f,context) , Color.parseColor("#" + transferLeg.getRouteColor()));
                routeViewHolder.secondaryRouteLayout.setBackground(transferLayerDrawable);

                routeViewHolder.transferLayout.setVisibility(View.VISIBLE);
                routeViewHolder.secondaryRouteText.setText(transferLeg.getRoute());

                DraweeController transferController = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(AppUtils2.findTransportType(config.getTransportTypes(), transferLeg.getTransportTypeId()).getFlatIcon()))
                        .setAutoPlayAnimations(true)
                        .build();

                routeViewHolder.secondaryLogo.setController(transferController);

                String transferColorInitial = "#" + transferLeg.getRouteColor();
                int transferRed = 255, transferGreen = 255, transferBlue = 255;
                routeViewHolder.secondaryLogo.setColorFilter(Color.argb(255, transferRed, transferGreen, transferBlue));
                routeViewHolder.secondaryLogo.setBackgroundColor(Color.parseColor(transferColorInitial));

                // Same badge rules as the main leg, built from the transfer leg.
                if (showRouteBadge) {
                    String routeName = transferLeg.getRouteName();
                    if (routeName == null) {
                        routeName = transferLeg.getRoute();
                    }
                    routeViewHolder.secondaryRouteItem.setRoute(AppUtils.Companion.buildRoute(
                            routeName,
                            transferLeg.getRouteColor(),
                            transferLeg.getTransportTypeId(),
                            transferLeg.getFrom().getAffected() || transferLeg.getTo().getAffected()
                    ));
                    routeViewHolder.secondaryRouteItem.setConfigCiudad(config);
                    routeViewHolder.secondaryRouteItem.setDataLoaded(false);
                    routeViewHolder.secondaryRouteItem.setVisibility(View.VISIBLE);
                    routeViewHolder.secondaryRouteLayout.setVisibility(View.GONE);
                } else {
                    routeViewHolder.secondaryRouteItem.setVisibility(View.GONE);
                    routeViewHolder.secondaryRouteLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without transfers only the transfer layout and its badge are hidden. The
                // secondary logo views inside the hidden layout are left as they were.
                routeViewHolder.transferLayout.setVisibility(View.GONE);
                routeViewHolder.secondaryRouteItem.setVisibility(View.GONE);
            }

            // Defaults to the scheduled start time. A realtime leg uses its realtime arrival
            // string instead, and hideDetails or compact clear both values. setRealtimeText(null)
            // changes the Leg object itself, so the cleared text stays cleared on later binds.
            String arrivalTime = timeFormat.format(new Date(leg.getStartTime()));
            if (leg.isRealtime()) {
                arrivalTime = leg.getRealtimeArrival();
            }
            if (hideDetails || compact) {
                leg.setRealtimeText(null);
                arrivalTime = null;
            }


            // The routine layout is used when realtimeMode is on and the remote config value
            // "show_routines_realtime" is 2. Both time views are hidden, the time area is pinned
            // to the end and centered vertically, and the route frame gets a 30 dp end margin to
            // make room for it. Only the live icon reflects realtime status here.
            if (realtimeMode && (int) FirebaseRemoteConfig.getInstance().getLong("show_routines_realtime") == 2) {
                routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                routeViewHolder.realtimeFrame.setVisibility(View.GONE);
                routeViewHolder.realtimeContainer.setPadding(0, 0, 0, 0);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                routeViewHolder.timeLayout.setLayoutParams(params);

                FrameLayout.LayoutParams secondParams = (FrameLayout.LayoutParams)
                 routeViewHolder.routeFrame.getLayoutParams();
                secondParams.setMarginEnd(AppUtils2.dpToPx(30,context));
                // The live icon shows for a realtime leg that has either an arrival string or
                // realtime text. Otherwise it is hidden.
                if (arrivalTime != null) {
                    if (leg.isRealtime()) {
                        routeViewHolder.liveIcon.setVisibility(View.VISIBLE);
                    } else {
                        routeViewHolder.liveIcon.setVisibility(View.GONE);
                    }
                } else {
                    if (leg.getRealtimeText() != null && leg.isRealtime()) {
                        routeViewHolder.liveIcon.setVisibility(View.VISIBLE);
                    } else {
                        routeViewHolder.liveIcon.setVisibility(View.GONE);
                    }
                }
            }else{
                // In the standard path the arrival string is parsed back through timeFormat. A
                // realtime arrival not in HH:mm throws ParseException, and the catch then hides
                // both time views.
                boolean alternate = useAlternateLayout;
                if (arrivalTime != null) {
                    try {
                        Date scheduleTime = timeFormat.parse(arrivalTime);
                        if (leg.isRealtime()) {
                            // Builds today's date at the parsed hour and minute with seconds set
                            // to zero. Milliseconds are carried over from the current time.
                            final Date currentTime = new Date(System.currentTimeMillis());
                            Calendar realScheduleTime = Calendar.getInstance(Locale.getDefault());
                            realScheduleTime.setTime(currentTime);
                            realScheduleTime.set(Calendar.HOUR_OF_DAY, scheduleTime.getHours());
                            realScheduleTime.set(Calendar.MINUTE, scheduleTime.getMinutes());
                            realScheduleTime.set(Calendar.SECOND, 0);
                            // Handles midnight. Example: at 23:58 an arrival of "00:03" first
                            // lands in the past earlier today, so it is moved to tomorrow and
                            // becomes five minutes ahead.
                            if (realScheduleTime.getTime().before(currentTime) && currentTime.getHours() == 23 && realScheduleTime.getTime().getHours() == 0) {
                                realScheduleTime.add(Calendar.DATE, 1);
                            }
                            // An arrival more than 60 seconds in the past hides the realtime
                            // views. Example: at 10:05:30 an arrival of 10:04 (90 s late) is
                            // hidden, while 10:05 (30 s) is still shown.
                            if (currentTime.after(realScheduleTime.getTime()) && currentTime.getTime() - realScheduleTime.getTimeInMillis() > 60000) {
                                routeViewHolder.realtimeFrame.setVisibility(View.GONE);
                                routeViewHolder.primaryTimeAltView.setVisibility(View.GONE);
                            }else {
                                // Shortens the relative phrase from DateFormatter. "minutos" is
                                // replaced before "minuto" so the longer word goes whole. Example:
                                // "dentro de 5 minutos" becomes "dentro de 5 min" and then " 5
                                // min", keeping the leading space. The two "just now" phrases
                                // become "Arribando".
                                String relativeTime = new DateFormatter().format(realScheduleTime.getTime())
                                        .replaceAll("minutes","min")
                                        .replaceAll("minutos","min")
                                        .replaceAll("minuto","min")
                                        .replaceAll("dentro de","")
                                        .replaceAll("from now","")
                                        .replaceAll("en un instante","Arribando")
                                        .replaceAll("hace instantes","Arribando");
                                SpannableString sizeSpan = new SpannableString(relativeTime);
                                // Finds the first letter. In the standard layout, the text from
                                // that letter to the end is shrunk and greyed. Example: in " 5
                                // min" the span starts at "m", so "min" is drawn smaller.
                                Pattern pattern = Pattern.compile("\\p{L}");
                                Matcher matcher = pattern.matcher(relativeTime);
                                // -1 means no realtime arrival in milliseconds, so the relative
                                // phrase is kept. Otherwise the value is rounded to minutes.
                                // Example: 150000 ms gives 2.5, which rounds to 3 and uses
                                // minutes_count. Any result of 1 or less uses one_minute. The
                                // matcher is rebuilt so the span search runs on the new text.
                                if (leg.getRealtimeArrivalv1() != -1) {
                                    double timeInMinutes=Math.round((double)leg.getRealtimeArrivalv1()/60000);
                                    String timeSpan;
                                    if (timeInMinutes<=1.0) timeSpan= context.getString(R.string.one_minute);
                                    else timeSpan = context.getString(R.string.minutes_count, String.valueOf((int)timeInMinutes));
                                    sizeSpan = new SpannableString(timeSpan);
                                    relativeTime = timeSpan;
                                    matcher = pattern.matcher(timeSpan);
                                }
                                // The alternate view gets the plain text at 18 sp. Spans are only
                                // added in the standard branch, so no spans are applied here.
                                if (alternate) {
                                    routeViewHolder.primaryTimeAltText.setText(sizeSpan);
                                    routeViewHolder.primaryTimeAltText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                                } else {
                                    routeViewHolder.realtimeIcon.setVisibility(View.VISIBLE);
                                    routeViewHolder.realtimeIcon.setColorFilter(context.getResources().getColor(R.color.realtime_green));
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) routeViewHolder.realtimeIcon.getLayoutParams();
                                    // Texts that are exactly "arribando" or "arriving", ignoring
                                    // case, or that have no letter, are left at full size.
                                    if (!relativeTime.equalsIgnoreCase("arribando") &&
                                            !relativeTime.equalsIgnoreCase("arriving")&&
                                            matcher.find()) {

                                        sizeSpan.setSpan(new RelativeSizeSpan(0.7f), matcher.start(), relativeTime.length(), 0); // set size
                                        sizeSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_secondary_hint)), matcher.start(), relativeTime.length(), 0);// set color
                                        // The static AppUtils2.cityId is checked here, not
                                        // config.getCityId(). Outside city 22, when the hub flag
                                        // is explicitly false, the realtime icon gets a 25 dp
                                        // start margin.
                                        if (AppUtils2.cityId!=22){
                                            if (config.getConf().getRealtimeHubEnabled() != null && !config.getConf().getRealtimeHubEnabled()){
                                                layoutParams.setMargins(AppUtils2.dpToPx(25,context),0, 0, 0);
                                            }
                                        }
                                    }
                                    routeViewHolder.primaryTimeText.setText(sizeSpan);
                                }
                                // Reveals the realtime view after its text is set. The scheduled
                                // views are hidden next on every realtime path, including when the
                                // arrival was too old to show.
                                updateArrivalVisibility(routeViewHolder, res, true);
                            }
                            routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                            routeViewHolder.secondaryTimeAltView.setVisibility(View.GONE);
                        } else {
                            // Fills both scheduled texts, hides the realtime pair, and reveals the
                            // scheduled view that matches the layout.
                            routeViewHolder.scheduledTimeText.setText(arrivalTime);
                            routeViewHolder.scheduledAltText.setText(arrivalTime);
                            routeViewHolder.scheduledAltText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                            routeViewHolder.realtimeFrame.setVisibility(View.GONE);
                            routeViewHolder.primaryTimeAltView.setVisibility(View.GONE);
                            updateArrivalVisibility(routeViewHolder, res, false);
                        }

                        // The fade runs once per flag: clearing isAnimated on the model stops
                        // later rebinds from repeating it.
                        if (res.isAnimated()){
                            routeViewHolder.primaryTimeText.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                            routeViewHolder.secondaryTimeText.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                            routeViewHolder.scheduledTimeText.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                            routeViewHolder.realtimeIcon.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                            res.setAnimated(false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        routeViewHolder.realtimeFrame.setVisibility(View.GONE);
                        routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                    }

                } else if (leg.getRealtimeText() != null && leg.isRealtime()) {
                    routeViewHolder.realtimeIcon.setVisibility(View.VISIBLE);
                    routeViewHolder.realtimeIcon.setColorFilter(context.getResources().getColor(R.color.realtime_green));
                    updateArrivalVisibility(routeViewHolder, res, true);
                    routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                    // A vehicle under 300 away shows one_minute. Otherwise " min." in the realtime
                    // text becomes an apostrophe. Example: "5 min." becomes "5'".
                    if (leg.getTransportDistance()!=null&&
                            leg.getTransportDistance().intValue()<300){
                        routeViewHolder.primaryTimeText.setText(context.getString(R.string.one_minute));
                        routeViewHolder.primaryTimeAltText.setText(context.getString(R.string.one_minute));
                    }else{
                        routeViewHolder.primaryTimeText.setText(leg.getRealtimeText().replace(" min.","\'"));
                        routeViewHolder.primaryTimeAltText.setText(leg.getRealtimeText().replace(" min.","\'"));
                    }
                    if (res.isAnimated()){
                        routeViewHolder.primaryTimeText.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                        routeViewHolder.realtimeIcon.startAnimation(AnimationUtils.loadAnimation(routeViewHolder.itemView.getContext(), android.R.anim.fade_in));
                        res.setAnimated(false);
                    }

                } else {
                    // With no time and no realtime text, both arrival views are hidden.
                    routeViewHolder.realtimeFrame.setVisibility(View.GONE);
                    routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                }


            }


            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ResultsClickListener.onSearchResultClick(holder.getAdapterPosition(), res);

                }
            };

            // Sets the checkbox to the opposite of the model's current selection and then reports
            // the tap. The checkbox shows the toggled value, while the model is left for the
            // listener to update.
            View.OnClickListener tapListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routeViewHolder.selectCheckBox.setChecked(!res.getSelectedByUser());
                    ResultsClickListener.onSearchResultClick(holder.getAdapterPosition(), res);
                }
            };

            // The checkbox is not clickable or focusable, so the row's tap listener is the only
            // way the selection changes.
            routeViewHolder.selectCheckBox.setClickable(false);
            routeViewHolder.selectCheckBox.setFocusable(false);

            routeViewHolder.primaryRouteLayout.setForeground(null);
            routeViewHolder.secondaryRouteLayout.setForeground(null);
            // The same tap listener is set on the inner legs container and on the main layout, so
            // a tap on either one toggles selection.
            routeViewHolder.mainLayout.findViewById(R.id.linear_layout9).setOnClickListener(tapListener);
            routeViewHolder.mainLayout.setOnClickListener(tapListener);

            // The alert checks do not return: for a row that shows an alert too, the crowding
            // badge, the update indicators and the routeFrame click listener below are bound, so a
            // recycled holder keeps nothing of its previous row.
            if ((leg.getFrom().getAffected() || leg.getTo().getAffected()) && !hideDetails && !compact) {
                // Alerts are checked in this order: the first transit leg's endpoints, then its
                // reports, then the transfer leg's endpoints.
                routeViewHolder.alertLayout.setVisibility(View.VISIBLE);
            } else {
                routeViewHolder.alertLayout.setVisibility(View.GONE);
                // Checked only when neither end stop of the main leg is affected. Any non-empty
                // reports list on that leg shows the alert. getReportsAffected() must not be null.
                if (leg.getReportsAffected().size()>0&& !hideDetails&& !compact){
                    routeViewHolder.alertLayout.setVisibility(View.VISIBLE);
                }else{
                    routeViewHolder.alertLayout.setVisibility(View.GONE);
                    // transferLeg is non-null only when the transfer search above found a second
                    // transit leg, so the null test guards the endpoint checks.
                    if (res.getTransfers()>0 && transferLeg!=null && (transferLeg.getFrom().getAffected() || transferLeg.getTo().getAffected()) && !hideDetails&& !compact){
                        routeViewHolder.alertLayout.setVisibility(View.VISIBLE);
                    }else{
                        routeViewHolder.alertLayout.setVisibility(View.GONE);
                    }
                }
            }

            // Reset before the check, so a recycled card loses the previous row's crowding badge.
            // Text and icon both come from AppUtils2 based on the same average.
            routeViewHolder.crowdedLayout.setVisibility(View.GONE);
            if (leg.getCrowdedAverage()>0 && !hideDetails && !compact){
                routeViewHolder.crowdedLayout.setVisibility(View.VISIBLE);
                routeViewHolder.crowdedText.setText(AppUtils2.getCrowdedText(leg.getCrowdedAverage()));
                routeViewHolder.crowdedIcon.setImageResource(AppUtils2.getCrowdedIcon(leg.getCrowdedAverage()));
            }

            // The remote config value is read again on each bind. With realtimeMode on it picks
            // which update indicator follows the updating state, and the other indicator is left
            // untouched.
            if (realtimeMode) {
                if (res.getUpdatingArrivalTime()) {
                    if ((int)FirebaseRemoteConfig.getInstance().getLong("show_routines_realtime")==2) {
                        routeViewHolder.routineUpdateLayout.setVisibility(View.VISIBLE);
                    } else {
                        routeViewHolder.updateLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((int)FirebaseRemoteConfig.getInstance().getLong("show_routines_realtime")==2) {
                        routeViewHolder.routineUpdateLayout.setVisibility(View.GONE);
                    } else {
                        routeViewHolder.updateLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Runs after the arrival views are bound. While the time is updating, the
                // scheduled view is hidden and the progress bar takes its place.
                // updateArrivalVisibility hides the bar once updating is false.
                if (res.getUpdatingArrivalTime()) {
                    routeViewHolder.scheduledLayout.setVisibility(View.GONE);
                    routeViewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.progressBar.setVisibility(View.GONE);
                }
            }
            // The route frame has its own listener, so a tap there opens the route through
            // onRouteClick instead of toggling selection.
            routeViewHolder.routeFrame.setOnClickListener(v -> onRouteClick(res, v));

        }else if (holder instanceof SummaryViewHolder){
            // Handles any other non-CommonResult item that got a summary layout (codes 2, 5 and
            // 9). The transport type comes from the first leg and is looked up before the try, so
            // a failed lookup is only caught where its fields are read.
            final SummaryViewHolder summaryViewHolder = (SummaryViewHolder)holder;
            final SearchResult searchResult = (SearchResult) results.get(holder.getAdapterPosition());
            TransportType transportType = AppUtils2.findTransportType(config.getTransportTypes(),searchResult.getLegs().get(0).getTransportTypeId());

            try {
                SummaryViewHolder.getDistanceLayout(summaryViewHolder).setVisibility(View.GONE);
                SummaryViewHolder.getInfoLayout(summaryViewHolder).setVisibility(View.VISIBLE);
                SummaryViewHolder.getLineText(summaryViewHolder).setText(transportType.getName());
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(transportType.getFlatIcon()))
                        .setAutoPlayAnimations(true)
                        .build();
                SummaryViewHolder.getLogo(summaryViewHolder).setController(controller);
                SummaryViewHolder.getCard(summaryViewHolder).setCardBackgroundColor(Color.parseColor(transportType.getColor()));
                // Starts with the "-" placeholder and hidden info. The amount and info are shown
                // whenever cents are present. Unlike route cards, this also applies to a zero fare
                // and ignores hideDetails and compact.
                SummaryViewHolder.getTitleText(summaryViewHolder).setText(context.getString(R.string.fare_value,"-"));
                SummaryViewHolder.getInfoLayout(summaryViewHolder).setVisibility(View.GONE);
                if (searchResult.getFare() != null) {
                    Double fCents = searchResult.getFare().getCents();
                    double factor;
                    if (searchResult.getFare().getDefaultFractionDigits() != null)
                        factor = Math.pow(10, searchResult.getFare().getDefaultFractionDigits());
                    else factor = 1;
                    if (fCents != null) {
                        float fare = Float.parseFloat(String.valueOf(fCents / factor));
                        String fareText = context.getString(R.string.fare_amount,String.format(Locale.getDefault(),"%.02f",fare),config.getCountry().getCoinSymbol());
                        SummaryViewHolder.getTitleText(summaryViewHolder).setText(fareText);
                        SummaryViewHolder.getInfoLayout(summaryViewHolder).setVisibility(View.VISIBLE);
                    }
                }
                SummaryViewHolder.getTimeText(summaryViewHolder).setText(timeFormat.format(new Date((searchResult.getEndTime()))));
                // Distance of the first leg in meters, divided by 1000 and rounded half up.
                SummaryViewHolder.getDurationText(summaryViewHolder).setText(context.getString(R.string.distance_km,String.valueOf(Math.round(searchResult.getLegs().get(0).getDistance()/1000.0))));
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context,"Intente nuevamente.",Toast.LENGTH_SHORT).show();
            }
            // Reports the result with the holder's position at tap time.
            summaryViewHolder.itemView.setOnClickListener(view -> onSearchResultClick(holder,searchResult,view));

        }else{
            // Taxi rows: the chip and both checkboxes are set to bold using the chip's typeface.
            ErrorViewHolder errViewHolder = (ErrorViewHolder)holder;
            final SearchResult searchResult = (SearchResult) results.get(holder.getAdapterPosition());

            ErrorViewHolder.getChip(errViewHolder).setTypeface(ErrorViewHolder.getChip(errViewHolder).getTypeface(), Typeface.BOLD);
            ErrorViewHolder.getCheckboxStart(errViewHolder).setTypeface(ErrorViewHolder.getChip(errViewHolder).getTypeface(), Typeface.BOLD);
            ErrorViewHolder.getCheckboxEnd(errViewHolder).setTypeface(ErrorViewHolder.getChip(errViewHolder).getTypeface(), Typeface.BOLD);

            // The warning text comes from the result's error type. It is hidden when there is no
            // error or when the pickup is outside coverage, and the block further down applies the
            // same rule again.
            ErrorViewHolder.getCheckboxStart(errViewHolder).setText(SearchResult.getWarningText(context,searchResult.getError()));

            if (searchResult.getError() == null || searchResult.getError() == TaxiRideErrorType.PICKUP_OUTSIDE_THE_COVERAGE_AREA) {
                ErrorViewHolder.getCheckboxStart(errViewHolder).setVisibility(View.GONE);
            } else {
                ErrorViewHolder.getCheckboxStart(errViewHolder).setVisibility(View.VISIBLE);
            }

            try {
                // bindTaxiCard fills the mode text, logo and card. The fee starts at "-" and is
                // replaced when cents are present, using the same cents-to-amount rule as the
                // other rows.
                AppUtils.Companion.bindTaxiCard(
                        context,
                        ErrorViewHolder.getModeText(errViewHolder),
                        ErrorViewHolder.getLogo(errViewHolder),
                        ErrorViewHolder.getCard(errViewHolder)
                );
                ErrorViewHolder.getFeeText(errViewHolder).setText(context.getString(R.string.fare_value, "-"));

                if (searchResult.getFare() != null) {
                    Double fCents = searchResult.getFare().getCents();
                    double factor;
                    if (searchResult.getFare().getDefaultFractionDigits() != null)
                        factor = Math.pow(10, searchResult.getFare().getDefaultFractionDigits());
                    else factor = 1;
                    if (fCents != null) {
                        float fare = Float.parseFloat(String.valueOf(fCents / factor));
                        String fareText = context.getString(R.string.fare_amount,
                                String.format(Locale.getDefault(), "%.02f", fare),
                                config.getCountry().getCoinSymbol());
                        ErrorViewHolder.getFeeText(errViewHolder).setText(fareText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Intente nuevamente.", Toast.LENGTH_SHORT).show();
            }

            // Pickup outside coverage shows the divider and the options, and fully disables the
            // row: no click listener, not clickable, not focusable, not enabled.
            if (searchResult.getError() == TaxiRideErrorType.PICKUP_OUTSIDE_THE_COVERAGE_AREA) {
                Drawable background = ContextCompat.getDrawable(context, R.drawable.error_row_background);
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setCornerRadius(context.getResources().getDisplayMetrics().density * 18);
                }
                ErrorViewHolder.getDivider(errViewHolder).setVisibility(View.VISIBLE);
                ErrorViewHolder.getOptionsLayout(errViewHolder).setVisibility(View.VISIBLE);
                errViewHolder.itemView.setOnClickListener(null);
                errViewHolder.itemView.setClickable(false);
                errViewHolder.itemView.setFocusable(false);
                errViewHolder.itemView.setEnabled(false);
            } else {
                // Every other taxi row re-enables the row and sets its tap listener. This undoes
                // whatever a recycled holder kept from an out-of-coverage row.
                if (searchResult.getError() != null) {
                    ErrorViewHolder.getCheckboxStart(errViewHolder).setVisibility(View.VISIBLE);
                } else {
                    ErrorViewHolder.getCheckboxStart(errViewHolder).setVisibility(View.GONE);
                }
                ErrorViewHolder.getDivider(errViewHolder).setVisibility(View.GONE);
                ErrorViewHolder.getOptionsLayout(errViewHolder).setVisibility(View.GONE);
                errViewHolder.itemView.setClickable(true);
                errViewHolder.itemView.setFocusable(true);
                errViewHolder.itemView.setEnabled(true);
                errViewHolder.itemView.setOnClickListener(view -> onSearchResultTap(holder, searchResult, view));
            }
        }
    }

    /**
     * The view argument is ignored. The result is passed on with the position at tap time.
     */
    public final void onSearchResultClick(RecyclerView.ViewHolder holder,SearchResult res,View view){
        ResultsClickListener.onSearchResultClick(holder.getAdapterPosition(),res);
    }

    /**
     * Same forwarding as onSearchResultClick, used by taxi rows.
     */
    public final void onSearchResultTap(RecyclerView.ViewHolder holder,SearchResult res,View view){
        ResultsClickListener.onSearchResultClick(holder.getAdapterPosition(),res);
    }

    /**
     * Route-frame taps go to onRouteClick, separate from the selection path.
     */
    public final void onRouteClick(CommonResult result,View view){
        ResultsClickListener.onRouteClick(result);
    }

    /**
     * A null list gives zero rows. Otherwise all rows are shown when showAll is set, and at most
     * three when it is not. Example: five results with showAll false give 3.
     */
    @Override
    public int getItemCount() {
           if (results==null) return 0;
        if(showAll)
            return results.size();
        else
          return Math.min(results.size(), 3);
    }

    /**
     * Holds the views of the three summary layouts and of station rows. All three layouts must
     * share these ids.
     */
    public static class SummaryViewHolder extends RecyclerView.ViewHolder{
        public final SimpleDraweeView logo;
        public final TextView titleText;
        public final TextView distanceLayout;
        public final TextView timeText;
        public final CardView card;
        /**
         * Redeclares itemView and hides RecyclerView.ViewHolder.itemView. The constructor assigns
         * the same view to both.
         */
        public View itemView;
        public final TextView lineText;
        public final LinearLayout infoLayout;
        public final LinearLayout extraLayout;
        public final TextView seatsText;
        /**
         * Holds the duration_text LinearLayout, which the adapter reaches through
         * getDistanceLayout.
         */
        public final LinearLayout durationText;




        public SummaryViewHolder(@NonNull View itemView,int viewType){
            super(itemView);
            this.itemView = itemView;
            logo = itemView.findViewById(R.id.logo);
            distanceLayout = itemView.findViewById(R.id.distance_layout);
            timeText = itemView.findViewById(R.id.text_view1);
            titleText = itemView.findViewById(R.id.title_text);
            lineText  = itemView.findViewById(R.id.line_text);
            card = itemView.findViewById(R.id.card_item_title_thumb);
            infoLayout = itemView.findViewById(R.id.info_layout);
            extraLayout = itemView.findViewById(R.id.extra_layout);
            durationText = itemView.findViewById(R.id.duration_text);
            seatsText = itemView.findViewById(R.id.seats_text);
        }

        public static TextView getLineText(SummaryViewHolder holder) {
            return holder.lineText;
        }

        /**
         * Returns durationText (the duration_text layout), not the distanceLayout field. The
         * adapter shows or hides it as the distance area.
         */
        public static LinearLayout getDistanceLayout(SummaryViewHolder holder) {
            return holder.durationText;
        }


        public static TextView getTitleText(SummaryViewHolder holder) {
            return holder.titleText;
        }

        public static TextView getSeatsText(SummaryViewHolder holder) {
            return holder.seatsText;
        }

        public static LinearLayout getExtraLayout(SummaryViewHolder holder) {
            return holder.extraLayout;
        }

        public static CardView getCard(SummaryViewHolder holder) {
            return holder.card;
        }

        public static LinearLayout getInfoLayout(SummaryViewHolder holder) {
            return holder.infoLayout;
        }

        public static SimpleDraweeView getLogo(SummaryViewHolder holder) {
            return holder.logo;
        }

        public static TextView getTimeText(SummaryViewHolder holder) {
            return holder.timeText;
        }

        /**
         * Returns the distanceLayout TextView (id distance_layout). The adapter writes the
         * kilometre text into it.
         */
        public static TextView getDurationText(SummaryViewHolder holder) {
            return holder.distanceLayout;
        }
    }

    /**
     * Holds the route_item views that onBindViewHolder and updateArrivalVisibility change. Each id
     * must be in that layout, or the field stays null.
     */
    public static class RouteViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public LinearLayout mainLayout;
        public LinearLayout routeLayout;
        public LinearLayout footerLayout;
        public CardView cardView;
        public LinearLayout updateLayout;
        public SimpleDraweeView primaryLogo;
        public SimpleDraweeView secondaryLogo;
        public TextView primaryRouteText;
        public TextView secondaryRouteText;
        public TextView feeText;
        public LinearLayout fareLayout;
        public CheckBox selectCheckBox;
        public LinearLayout infoLayout;
        public TextView primaryTimeText;
        public TextView secondaryTimeText;
        public TextView infoText;
        public ImageView primaryAlertIcon;
        public ImageView secondaryAlertIcon;
        public ImageView realtimeIcon;
        public TextView headsignText;
        public LinearLayout transferLayout;
        public LinearLayout alertLayout;
        public LinearLayout crowdedLayout;
        public ImageView crowdedIcon;
        public TextView crowdedText;
        public TextView firstLegDistanceText;
        public TextView middleLegDistanceText;
        public TextView lastLegDistanceText;
        public LinearLayout firstDistanceLayout;
        public LinearLayout middleDistanceLayout;
        public LinearLayout lastDistanceLayout;
        public LinearLayout primaryRouteLayout;
        public LinearLayout legsLayout;
        public LinearLayout secondaryRouteLayout;
        public LinearLayout scheduledLayout;
        public FrameLayout realtimeFrame;
        public TextView scheduledTimeText;
        public LinearLayout leftLayout;
        public ImageView mainIcon;
        public LinearLayout padLayout;
        public FrameLayout routeFrame;
        public ImageView liveIcon;
        public LinearLayout timeLayout;
        public FrameLayout realtimeContainer;
        public LinearLayout routineUpdateLayout;
        public ProgressBar progressBar;
        public View primaryTimeAltView;
        public View secondaryTimeAltView;
        public TextView primaryTimeAltText;
        public TextView scheduledAltText;
        public RouteItemView primaryRouteItem;
        public RouteItemView secondaryRouteItem;


        public RouteViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            this.itemView = itemView;
            mainLayout = itemView.findViewById(R.id.main_layout);
            routeLayout = itemView.findViewById(R.id.linear_layout13);
            footerLayout = itemView.findViewById(R.id.linear_layout14);
            cardView = itemView.findViewById(R.id.card_view2);
            updateLayout = itemView.findViewById(R.id.linear_layout2);
            primaryLogo = itemView.findViewById(R.id.drawee_view1);
            secondaryLogo = itemView.findViewById(R.id.drawee_view2);
            primaryRouteText = itemView.findViewById(R.id.text_view6);
            secondaryRouteText = itemView.findViewById(R.id.text_view10);
            feeText = itemView.findViewById(R.id.text_view12);
            fareLayout = itemView.findViewById(R.id.linear_layout7);
            selectCheckBox = itemView.findViewById(R.id.check_box);
            infoLayout = itemView.findViewById(R.id.linear_layout3);
            primaryTimeText = itemView.findViewById(R.id.text_view9);
            secondaryTimeText = itemView.findViewById(R.id.text_view4);
            infoText = itemView.findViewById(R.id.text_view1);
            primaryAlertIcon = itemView.findViewById(R.id.image_view8);
            secondaryAlertIcon = itemView.findViewById(R.id.image_view9);
            realtimeIcon = itemView.findViewById(R.id.image_view3);
            headsignText = itemView.findViewById(R.id.text_view13);
            transferLayout = itemView.findViewById(R.id.linear_layout15);
            alertLayout = itemView.findViewById(R.id.linear_layout21);
            crowdedLayout = itemView.findViewById(R.id.linear_layout4);
            crowdedIcon = itemView.findViewById(R.id.image_view1);
            crowdedText = itemView.findViewById(R.id.text_view2);
            firstLegDistanceText = itemView.findViewById(R.id.text_view7);
            middleLegDistanceText = itemView.findViewById(R.id.text_view11);
            lastLegDistanceText = itemView.findViewById(R.id.text_view8);
            firstDistanceLayout = itemView.findViewById(R.id.linear_layout11);
            middleDistanceLayout = itemView.findViewById(R.id.linear_layout17);
            lastDistanceLayout = itemView.findViewById(R.id.linear_layout12);
            primaryRouteLayout = itemView.findViewById(R.id.linear_layout10);
            legsLayout = itemView.findViewById(R.id.linear_layout8);
            secondaryRouteLayout = itemView.findViewById(R.id.linear_layout16);
            scheduledLayout = itemView.findViewById(R.id.linear_layout6);
            realtimeFrame = itemView.findViewById(R.id.frame_layout1);
            scheduledTimeText = itemView.findViewById(R.id.text_view3);
            leftLayout = itemView.findViewById(R.id.linear_layout1);
            mainIcon = itemView.findViewById(R.id.image_view4);
            padLayout = itemView.findViewById(R.id.linear_layout5);
            routeFrame = itemView.findViewById(R.id.frame_layout3);
            liveIcon = itemView.findViewById(R.id.image_view2);
            timeLayout = itemView.findViewById(R.id.linear_layout18);
            realtimeContainer = itemView.findViewById(R.id.frame_layout2);
            routineUpdateLayout = itemView.findViewById(R.id.linear_layout19);
            progressBar = itemView.findViewById(R.id.progress_bar1);
            primaryTimeAltView = itemView.findViewById(R.id.action_bar_view);
            secondaryTimeAltView = itemView.findViewById(R.id.footer_view2);
            // Both alternate texts are searched from the top of the view hierarchy rather than
            // inside their own views. The lookup runs at construction, before the row is attached
            // to the list.
            primaryTimeAltText = primaryTimeAltView.getRootView().findViewById(R.id.primary_time_alt_text);
            scheduledAltText = secondaryTimeAltView.getRootView().findViewById(R.id.scheduled_alt_text);
            primaryRouteItem = itemView.findViewById(R.id.route_item_view1);
            secondaryRouteItem = itemView.findViewById(R.id.route_item_view2);
        }
    }

    /**
     * Holds the taxi row views (layout code 10). Some of its ids (distance_layout, title_text,
     * line_text, logo) are the same ids used by the summary layout.
     */
    public static class ErrorViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public final TextView nameText;
        public final TextView feeText;
        public final Chip chip;
        public final AppCompatCheckBox checkboxStart;
        public final LinearLayout optionsLayout;
        public final AppCompatCheckBox checkboxEnd;
        public final View divider;
        public final TextView modeText;
        public final CardView card;
        public final SimpleDraweeView logo;

        public ErrorViewHolder(@NonNull View itemView,int viewType){
            super(itemView);
            this.itemView = itemView;
            // nameText is looked up here but is not read anywhere in the adapter.
            nameText = itemView.findViewById(R.id.distance_layout);
            feeText = itemView.findViewById(R.id.title_text);
            chip = itemView.findViewById(R.id.chip);
            checkboxStart = itemView.findViewById(R.id.checkbox_start);
            optionsLayout = itemView.findViewById(R.id.options_layout);
            checkboxEnd = itemView.findViewById(R.id.checkbox_end);
            divider = itemView.findViewById(R.id.divider);
            modeText = itemView.findViewById(R.id.line_text);
            card = itemView.findViewById(R.id.card_item_title_thumb);
            logo = itemView.findViewById(R.id.logo);
        }

        public static Chip getChip(ErrorViewHolder holder) {
            return holder.chip;
        }

        public static AppCompatCheckBox getCheckboxStart(ErrorViewHolder holder) {
            return holder.checkboxStart;
        }
        public static AppCompatCheckBox getCheckboxEnd(ErrorViewHolder holder) {
            return holder.checkboxEnd;
        }

        public static TextView getModeText(ErrorViewHolder holder) {
            return holder.modeText;
        }

        public static SimpleDraweeView getLogo(ErrorViewHolder holder) {
            return holder.logo;
        }

        public static CardView getCard(ErrorViewHolder holder) {
            return holder.card;
        }

        /**
         * Returns the title_text view, which the taxi branch fills with the fare or the "-"
         * placeholder.
         */
        public static TextView getFeeText(ErrorViewHolder holder) {
            return holder.feeText;
        }

        public static View getDivider(ErrorViewHolder holder) {
            return holder.divider;
        }
        public static LinearLayout getOptionsLayout(ErrorViewHolder holder) {
            return holder.optionsLayout;
        }

    }

}
