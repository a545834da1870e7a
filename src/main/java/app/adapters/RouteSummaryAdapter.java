/*
 * Lists routes as tappable cards from a single layout, each showing the route name on a card in
 * the route color with its transport type icon. The city config comes from a shared singleton at
 * bind time and is used for the icon and passed to the details screen. Tapping a card starts
 * RouteDetailsActivity with the route, the config and a flag to collapse its panel.
 */
package app.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.activities.RouteDetailsActivity;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.TransportType;

import app.util.AppUtils2;

import java.util.List;

public class RouteSummaryAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied, so changes made by the caller show only after a notify call.
     */
    public final List routes;

    public RouteSummaryAdapter(List routes) {
        this.routes = routes;
    }


    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_lines_history_item, parent, false);

        return new SummaryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindSummary((SummaryViewHolder) holder, position);
    }

    public void bindSummary(final SummaryViewHolder holder, final int position) {

        final Route route = (Route) this.routes.get(position);

        holder.routeName.setText(route.getRouteName());

        // Read on each bind, so a config loaded later is used from the next bind on. When it is
        // null the icon image is not loaded and the click passes a null config.
        ConfigCiudad config = CityData.getInstance().getConfig();

        // Without a route colour, the card colour returns to its layout default and the icon is
        // cleared. parseColor throws IllegalArgumentException on an unparseable colour.
        if (route.getRouteColor() != null) {
            int color = Color.parseColor(route.getRouteColor());
            holder.card.setCardBackgroundColor(color);
            holder.icon.setColorFilter(color);
            if (config != null) {
                TransportType transportType = AppUtils2.findTransportType(config.getTransportTypes(), route.getTransportType().getTransportTypeId());
                holder.icon.setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequest.fromUri(transportType.getFlatIcon()))
                        .setAutoPlayAnimations(true)
                        .build());
                holder.icon.setColorFilter(color);
            }
        } else {
            holder.card.setCardBackgroundColor(holder.defaultCardColor);
            holder.icon.clearColorFilter();
            holder.icon.setController(null);
        }

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Route and config are the values captured at bind time, so the card opens the
                // route it was last bound to.
                Intent intent = new Intent(holder.card.getContext(), RouteDetailsActivity.class);
                intent.putExtra("extra-route", (android.os.Parcelable) route);
                intent.putExtra("extra-config-ciudad", config);
                intent.putExtra("extra-collapse-panel", true);
                holder.card.getContext().startActivity(intent);
            }
        });
    }

    public static class SummaryViewHolder extends RecyclerView.ViewHolder {

        public TextView routeName;
        public CardView card;
        public SimpleDraweeView icon;
        public final ColorStateList defaultCardColor;

        public SummaryViewHolder(View view) {

            super(view);

            routeName = view.findViewById(R.id.routeNameRecyclerView);
            card = view.findViewById(R.id.card_view);
            // Read right after inflation, before any bind changes the card color, so it holds the
            // layout default that the no-color branch restores.
            defaultCardColor = card.getCardBackgroundColor();
            icon = view.findViewById(R.id.history_icon);
        }


    }
}
