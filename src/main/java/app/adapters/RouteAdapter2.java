/*
 * Shows transit routes in a RecyclerView as grouped cards and lets the user toggle favorites and
 * filter the list. getItemViewType compares each route with its neighbours, by favorite flag and
 * transport type id, to pick a top, bottom, middle or single card shape. onCreateViewHolder
 * inflates the layout for that shape. bindRoute fills the holder and wires the favorite button,
 * which updates the local SQLite store first and then Firestore and a messaging topic. routes is
 * the list on screen and is sorted and refilled in place, while allRoutes keeps a copy of the
 * starting data that every search reads from.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenrevo.fenrevo.R;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.views.RouteItemView;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;

import java.util.Objects;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.dialog.AlertDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RouteAdapter2 extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy, so the caller sees every in-place change. Favorite
     * toggles sort it and publishResults clears and refills it. View types are worked out by
     * comparing neighbours in this list, which is why every sort is followed by
     * notifyDataSetChanged.
     */
    public ArrayList routes;
    public final AppUtils2.ItemClickListener itemClickListener;
    public final AppUtils2.ReportListener reportListener;
    public final AppUtils2.FavoriteChangeListener favoriteListener;
    /**
     * Called by publishResults with true when the filtered list has items and false when nothing
     * matched.
     */
    public AppUtils2.EmptyStateListener emptyStateListener;
    public SharedPreferences preferences;
    public int lastPosition = -1;
    public final ConfigCiudad config;

    // Datos de respaldo para el filtrado de datos
    public final ArrayList allRoutes;
    public Context context;
    public boolean compact;

    /**
     * data is kept by reference as routes and copied into allRoutes. The listeners are invoked
     * without null checks from the click, favorite, report and filter paths, so each must be
     * provided.
     */
    public RouteAdapter2(ArrayList data,
                         ConfigCiudad config,
                         Context context,
                         AppUtils2.ItemClickListener onItemClickListener,
                         AppUtils2.FavoriteChangeListener favoriteListener,
                         AppUtils2.ReportListener reportListener,
                         boolean compact,
                         AppUtils2.EmptyStateListener emptyStateListener) {
        itemClickListener = onItemClickListener;
        this.favoriteListener = favoriteListener;
        routes = data;
        this.config = config;
        // Copying means a filter always starts from the data given here, even after routes has
        // been cleared and refilled.
        this.allRoutes = new ArrayList<>(data);
        this.context = context;
        this.reportListener = reportListener;
        this.compact = compact;
        this.emptyStateListener = emptyStateListener;

    }

    /**
     * The route is read from the current routes list, so after filtering the position refers to
     * the filtered list.
     */
    private void onItemClicked(int position, View view) {
        itemClickListener.onItemClick(position, routes.get(position));
    }

    /**
     * Returns 0 for the first card of a group, 1 for the last, 2 for a middle card and 3 for a
     * card that stands alone. Favorites form one group, and other routes group by transport type
     * id. Example: favorites A, B, then bus C, bus D and train E give 0, 1, 0, 1, 3. B is followed
     * by a non-favorite, C follows the favorites, D is followed by a different type, and E differs
     * from D and is last.
     */
    @Override
    public int getItemViewType(int position) {

        // A single item is both first and last. Returning here also keeps position 0 from reading
        // a next item that does not exist.
        if (getItemCount() == 1) {
            return 3;
        }


        final Route currentItem = (Route) routes.get(position);

        // Position 0 has no previous item, so only the next item decides. The check above
        // guarantees there are at least two items here.
        if (position == 0) {
            final Route nextItem = (Route) routes.get(position + 1);
            if (currentItem.getFavorite() && !nextItem.getFavorite()) {
                return 3;
            }
            if (!currentItem.getFavorite() && (nextItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                return 3;
            }
            return 0;
        } else {
            final Route previousItem = (Route) routes.get(position - 1);
            // A favorite closes its group (1) when it is last or when the next route is not a
            // favorite. A favorite right after a non-favorite opens a group (0) without looking
            // ahead.
            if (currentItem.getFavorite()) {
                if (position == getItemCount() - 1) {
                    return 1;

                } else {
                    if (!previousItem.getFavorite()) {
                        return 0;
                    } else {
                        final Route nextItem = (Route) routes.get(position + 1);
                        if (nextItem.getFavorite()) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                }
            } else {
                // Among non-favorites, a change of type id from the previous item starts a group
                // and a change to the next item ends it. Both changes at once give a single card;
                // neither gives a middle card.
                if (!previousItem.getFavorite()) {

                    if (position == getItemCount() - 1) {
                        if ((previousItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                            return 3;
                        } else
                            return 1;
                    } else {
                        if ((previousItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                            final Route nextItem = (Route) routes.get(position + 1);
                            if ((nextItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                                return 3;
                            } else {
                                return 0;

                            }
                        } else {
                            final Route nextItem = (Route) routes.get(position + 1);
                            if ((nextItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                                return 1;
                            } else {
                                return 2;
                            }
                        }
                    }
                } else {
                    // The first non-favorite after the favorites always starts a new group. It is
                    // single if it is last or the next type differs, and a top card otherwise.
                    if (position == getItemCount() - 1) {
                        return 3;
                    } else {
                        final Route nextItem = (Route) routes.get(position + 1);
                        if ((nextItem.getTransportType().getTransportTypeId() != currentItem.getTransportType().getTransportTypeId())) {
                            return 3;
                        } else {
                            return 0;

                        }
                    }
                }
            }
        }

    }

    /**
     * A holder keeps the layout of the view type it was created with. Type 1 and any unknown type
     * share the plain item layout. Preferences are reloaded from the parent's context on every
     * call.
     */
    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        preferences = PreferenceManager.getDefaultSharedPreferences(parent.getContext());

        View view;

        switch (viewType) {
            case 0:
                // Top card
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.favorite_card_top, parent, false);
                break;
            case 1:
                // Bottom card
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.route_item_recyclerview, parent, false);
                break;
            case 2:
                // Middle card
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.favorite_card_single, parent, false);
                // With outline clipping off, content drawn beyond the view's outline is not cut
                // off.
                view.setClipToOutline(false);
                break;
            case 3:
                // Single card
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.favorite_card_single_last, parent, false);
                view.setClipToOutline(false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.route_item_recyclerview, parent, false);
        }

        return new RouteViewHolder(view, viewType);
    }

    /**
     * Runs when a row leaves the window. Clearing the root view's animation stops a running one
     * from carrying over when the holder is reused.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        unbindHolder((RouteViewHolder) holder);
    }

    public void unbindHolder(RouteViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clearAnimations();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRoute((RouteViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * Sets every part of the row from the route at position and resets state a recycled holder may
     * carry: the favorite check state, compact or full mode, the report icon and its listener.
     * Click listeners capture route and position at bind time. Every sort in this class is
     * followed by notifyDataSetChanged, which rebinds them.
     */
    public void bindRoute(final RouteViewHolder holder, final int position) {

        final Route route = (Route) routes.get(position);
        holder.favoriteButton.setChecked(route.getFavorite());

        AppUtils.Companion.updateFavouriteButton(context, holder.favoriteButton);

        // Compact mode hides the secondary card and details. It shows the compact view, built from
        // a JSON of name, color, transport type id and affected flag, plus the route description
        // as headsign.
        if (compact) {
            holder.cardSecondary.setVisibility(View.GONE);
            holder.detailsLayout.setVisibility(View.GONE);
            holder.compactView.setVisibility(View.VISIBLE);
            holder.compactView.
                    setRoute(
                            AppUtils.Companion.buildRouteJson(
                                    route.getRouteName(),
                                    route.getRouteColor(),
                                    route.getTransportType().getTransportTypeId(),
                                    route.getAffectedRoute()
                            )
                    );
            holder.compactView.setDataLoaded(false);
            holder.compactView.setConfigCiudad(config);
            holder.compactView.setTripHeadsign(route.getRouteDesc());

            // In compact rows the favorite button is given a fixed height of 60 dp, converted to
            // pixels.
            final ViewGroup.LayoutParams params = holder.favoriteButton.getLayoutParams();
            params.height = AppUtils2.dpToPx(60.0F, context);
            holder.favoriteButton.setLayoutParams(params);

        } else {
            // Visibility is set in both branches, so a reused holder never keeps the other mode's
            // state.
            holder.cardSecondary.setVisibility(View.VISIBLE);
            holder.detailsLayout.setVisibility(View.VISIBLE);
            holder.compactView.setVisibility(View.GONE);
        }

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without permission to edit favorites, a message is shown and nothing is written.
                if (AppUtils2.canEditFavorites(context)) {
                    if (route.getFavorite()) {
                        // Removal updates local SQLite first. In onComplete, which runs whether or
                        // not that task succeeded, the row is unmarked, re-sorted and redrawn, and
                        // only then are Firestore and the topic updated.
                        Route.Companion.updateFavRouteSQLite(context, String.valueOf(config.getCityId()), route.getRouteId(), false).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                route.setFavorite(false);
                                holder.favoriteButton.setChecked(false);
                                // Sorting before the notify moves the route out of the favorite
                                // group, so neighbour-based view types stay right.
                                Collections.sort(routes);
                                notifyDataSetChanged();
                                ArrayList tasks = new ArrayList<Task>();
                                // The Firestore document id is read from the user's
                                // favorite-routes map, keyed by route id. requireNonNull throws if
                                // the route has no entry there. A null documentId skips every
                                // remote step and the analytics event.
                                Bundle favRoute = (Bundle) UalabeeUser.getInstance().getFavRoutes().get(route.getRouteId());
                                Objects.requireNonNull(favRoute);
                                String documentId = favRoute.getString("documentId");
                                if (documentId != null) {
                                    // Favorites live as documents under the signed-in user's lines
                                    // collection, so getCurrentUser must not be null here.
                                    String collectionPath = "/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/lines";
                                    /* Delete from the user's lines in Firestore; mark the route as favorite again if it fails */
                                    tasks.add(AppUtils2.getFirestore().collection(collectionPath)
                                            .document(documentId)
                                            .delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    System.out.println("Linea borrada de favoritos correctamente");
                                                    favoriteListener.onFavoriteChanged(documentId, route, false);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    Toast.makeText(context, "Ocurrio un error al intentar eliminar la linea de favoritos", Toast.LENGTH_SHORT).show();
                                                    route.setFavorite(true);
                                                    notifyDataSetChanged();
                                                }
                                            }));
                                    // The topic name joins city id and route id; city 5 and route
                                    // 12 give city_5_line_12. The add path subscribes to the same
                                    // name.
                                    tasks.add(FirebaseMessaging.getInstance().unsubscribeFromTopic("city_" + config.getCityId() + "_line_" + route.getRouteId()));

                                    // whenAllComplete succeeds once both tasks have finished,
                                    // whether each one succeeded or failed. So the else branch
                                    // runs only when the combined task itself fails, and the event
                                    // is logged after a failed delete too.
                                    Tasks.whenAllComplete(tasks).addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if (task.isSuccessful()) {
                                                /*
                                                 * Loguear fav
                                                 * */
                                                Bundle params = new Bundle();
                                                // PARAMS
                                                params.putString("line_id", route.getRouteId());
                                                params.putString("city_id", String.valueOf(config.getCityId()));
                                                params.putString("line_name", route.getRouteName());
                                                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                                params.putString("os", "android");
                                                // Coordinates are added only when the user singleton
                                                // has a known location.
                                                if (UalabeeUser.getInstance().getLocation() != null) {
                                                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                                }
                                                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                                AppUtils2.logEvent(context, "fav_line_removed", params);
                                            } else {
                                                Log.e("RouteAdapter.onComplete", task.getException().toString(), task.getException());
                                                FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "RouteAdapter.onComplete:Route: " + AppUtils2.getDebugInfo());
                                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                                                Toast.makeText(context, "Se produjo un error al intentar eliminar de tus favoritos", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    } else {

                        // Adding follows the same order as removal. The SQLite task's Boolean
                        // result gates everything else: getResult throws if that task failed, and
                        // false leaves the route unchanged with nothing sent remotely.
                        Route.Companion.updateFavRouteSQLite(context, String.valueOf(config.getCityId()), route.getRouteId(), true).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {

                                boolean result = (Boolean) task.getResult();

                                if (result == true) {
                                    route.setFavorite(true);
                                    holder.favoriteButton.setChecked(true);
                                    holder.favoriteButton.playAnimation();
                                    // The re-sort is deferred to this listener's onEventAnimationStart callback,
                                    // instead of happening at once as in removal. This listener
                                    // replaces the empty one set in the holder constructor and
                                    // stays on the button when the holder is reused for another
                                    // route.
                                    holder.favoriteButton.setEventListener(new SparkEventListener() {
                                        @Override
                                        public void onEvent(ImageView button, boolean buttonState) {
                                        }

                                        @Override
                                        public void onEventAnimationEnd(ImageView button, boolean isLiked) {
                                        }

                                        @Override
                                        public void onEventAnimationStart(ImageView button, boolean isLiked) {
                                            Collections.sort(routes);
                                            notifyDataSetChanged();
                                        }
                                    });
                                    // Fields of the new Firestore document. The timestamp is
                                    // filled in by the server when the write is applied.
                                    Map<String, Object> routeData = new HashMap<>();
                                    routeData.put("city_id", Integer.toString(config.getCityId()));
                                    routeData.put("color", route.getRouteColor());
                                    routeData.put("line_id", route.getRouteId());
                                    routeData.put("line_name", route.getRouteName());
                                    routeData.put("timestamp", FieldValue.serverTimestamp());
                                    ArrayList tasks = new ArrayList<Task>();
                                    String collectionPath = "/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/lines";
                                    // Save to Firestore; if it fails, unmark the route as favorite
                                    tasks.add(AppUtils2.getFirestore().collection(collectionPath)
                                            .add(routeData)
                                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                                @Override
                                                public void onSuccess(DocumentReference documentReference) {
                                                    System.out.println(context.getString(R.string.route_added));
                                                    // Firestore assigns the document id on add, so it is
                                                    // known only here and is handed to favoriteListener
                                                    // with the route.
                                                    favoriteListener.onFavoriteChanged(documentReference.getId(), route, true);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    Toast.makeText(context, R.string.route_could_not_be_added, Toast.LENGTH_SHORT).show();
                                                    route.setFavorite(false);
                                                    notifyDataSetChanged();
                                                }
                                            }));
                                    // Subscribes to the same topic name that the removal path
                                    // unsubscribes from.
                                    tasks.add(FirebaseMessaging.getInstance().subscribeToTopic("city_" + config.getCityId() + "_line_" + route.getRouteId()));

                                    // Same completion rule as removal: success means both tasks
                                    // finished, not that both succeeded.
                                    Tasks.whenAllComplete(tasks).addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if (task.isSuccessful()) {
                                                /*
                                                 * Loguear fav
                                                 * */
                                                Bundle params = new Bundle();
                                                // PARAMS
                                                params.putString("line_id", route.getRouteId());
                                                params.putString("city_id", String.valueOf(config.getCityId()));
                                                params.putString("line_name", route.getRouteName());
                                                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                                params.putString("os", "android");
                                                if (UalabeeUser.getInstance().getLocation() != null) {
                                                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                                }
                                                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                                AppUtils2.logEvent(context, "fav_line_added", params);
                                            } else {
                                                Log.e("RouteAdapter.onComplete", task.getException().toString(), task.getException());
                                                FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "RouteAdapter.onComplete:Route: " + AppUtils2.getDebugInfo());
                                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                                                Toast.makeText(context, "Se produjo un error al intentar guardar en tus lineas favoritas", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                }


                            }
                        });
                    }
                } else {
                    AppUtils2.showFavoritesUnavailable(context, false, true);
                }


            }

        });

        holder.routeName.setText(route.getRouteName());
        holder.routeDesc.setText(route.getRouteDesc());
        // Transport icon retrieval
        TransportType transportType = AppUtils2.findTransportType(config.getTransportTypes(), route.getTransportType().getTransportTypeId());
        // The transport type's flat icon, looked up by id in the city config, is loaded through
        // Fresco, tinted white and drawn on the route color. parseColor throws
        // IllegalArgumentException if the route color cannot be parsed.
        holder.icon.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(transportType.getFlatIcon()))
                .setAutoPlayAnimations(true)
                .build());
        holder.icon.setColorFilter(Color.argb(255, 255, 255, 255));
        holder.icon.setBackgroundColor(Color.parseColor(route.getRouteColor()));
        // View reports
        if (route.getUserReportId() != null) {
            // A report by the user takes precedence over a route alert. Both show the red issue
            // icon, but a report goes to reportListener with its id, while an alert opens a
            // details dialog.
            holder.reportButton.setImageResource(R.drawable.ic_issue_report_24);
            ImageViewCompat.setImageTintList(holder.reportButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.my_red_trans)));
            holder.reportButton.setOnClickListener((view) -> onReportClicked(route, view));
        } else if (route.getAlert() != null) {
            holder.reportButton.setImageResource(R.drawable.ic_issue_report_24);
            ImageViewCompat.setImageTintList(holder.reportButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.my_red_trans)));
            holder.reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDetailsDialog(context, route.getAlert(), getClass().getName(), String.valueOf(config.getCityId())).show();
                }
            });
        } else {
            // The listener is cleared because holders are recycled. Otherwise a route with neither
            // report nor alert would still open the previous route's one.
            holder.reportButton.setImageResource(R.drawable.ic_do_not_disturb_on_24_gray);
            ImageViewCompat.setImageTintList(holder.reportButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.my_gray)));
            holder.reportButton.setOnClickListener(null);
        }

        holder.cardPrimary.setOnClickListener((v) -> onItemClicked(position, v));

        // Only group-start cards (0 and 3) get a label: the favorites string for the favorite
        // group, otherwise the transport type name. A holder's view type never changes, so holders
        // of other types never pass through here.
        if (holder.getItemViewType() == 0 || holder.getItemViewType() == 3) {
            if (route.getFavorite()) {
                holder.typeLabel.setText(R.string.favs);
            } else {
                holder.typeLabel.setText(AppUtils2.findTransportType(config.getTransportTypes(), route.getTransportType().getTransportTypeId()).getName());
            }
            holder.typeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards only the user report id. The only listener set in bindRoute that calls this does so
     * when that id is non-null.
     */
    public final void onReportClicked(Route route, View view) {
        reportListener.onReportClick(route.getUserReportId());
    }

    /**
     * Filters allRoutes, not routes, so each search starts from the full data rather than an
     * earlier result. Text matching normalizes the query and each field, then checks trimmed,
     * lowercased containment in name, long name, agency or description; any one field is enough.
     * type is compared as a string with the transport type id, ignoring case, so type "3" keeps
     * routes whose id is 3.
     */
    public final ArrayList searchRoutes(CharSequence constraint, String type) {

        Iterator iterator = allRoutes.iterator();

        ArrayList filteredResults = new ArrayList<Route>();

        // A blank query with no type returns allRoutes itself, not a copy; publishResults only
        // copies from it. type is checked untrimmed here, so a type of only spaces counts as
        // given, trims to empty and matches no id.
        if (constraint.toString().trim().isEmpty() && type.isEmpty()) {
            return allRoutes;
        } else {

            while (iterator.hasNext()) {

                Route result = (Route) iterator.next();
                final String stripped = AppUtils2.normalize(constraint.toString());
                final String strippedRouteDesc = AppUtils2.normalize(result.getRouteDesc());
                final String strippedRouteName = AppUtils2.normalize(result.getRouteName());
                final String strippedAgencyName = AppUtils2.normalize(result.getAgencyName());
                final String strippedLongName = AppUtils2.normalize(result.getRouteLongName());

                // With both a query and a type, a route must match the text and the type.
                if (!type.isEmpty() && !constraint.toString().trim().isEmpty()) {

                    if ((strippedRouteName.trim().toLowerCase().contains(stripped.trim().toLowerCase()) ||
                            (strippedLongName != null && strippedLongName.trim().toLowerCase().contains(stripped.trim().toLowerCase())) ||
                            (strippedAgencyName != null && strippedAgencyName.trim().toLowerCase().contains(stripped.trim().toLowerCase())) ||
                            (strippedRouteDesc != null && strippedRouteDesc.trim().toLowerCase().contains(stripped.trim().toLowerCase())))
                            &&
                            (String.valueOf(result.getTransportType().getTransportTypeId()).equalsIgnoreCase(type.trim()))) {
                        filteredResults.add(result);
                    }
                } else {
                    // Only one criterion is set here: a type alone filters by id, otherwise the
                    // text alone decides.
                    if (!type.isEmpty()) {
                        if (String.valueOf(result.getTransportType().getTransportTypeId()).equalsIgnoreCase(type.trim())) {
                            filteredResults.add(result);
                        }

                    } else if
                    (strippedRouteName.trim().toLowerCase().contains(stripped.trim().toLowerCase()) ||
                            (strippedRouteDesc != null && strippedRouteDesc.trim().toLowerCase().contains(stripped.trim().toLowerCase())) ||
                            (strippedAgencyName != null && strippedAgencyName.trim().toLowerCase().contains(stripped.trim().toLowerCase())) ||
                            (strippedLongName != null && strippedLongName.trim().toLowerCase().contains(stripped.trim().toLowerCase()))) {
                        filteredResults.add(result);
                    }
                }
            }
        }

        return filteredResults;
    }

    /**
     * Each call returns a new Filter bound to the given type, and the query comes from filter().
     * performFiltering runs on a worker thread and only reads allRoutes. publishResults runs on
     * the main thread and is the only place filtered data reaches routes.
     */
    public Filter getFilter(String type) {

        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                results.values = searchRoutes(constraint, type);
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // routes is refilled in place because it is the same list the caller passed in.
                routes.clear();
                routes.addAll((ArrayList) results.values);
                emptyStateListener.onEmptyStateChanged(!routes.isEmpty());
                // The search keeps the order of allRoutes, so the result is sorted again before
                // redrawing, ready for the neighbour-based view types.
                Collections.sort(routes);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up every row widget by id, whichever of the four layouts was inflated. A no-op spark
     * listener is installed here, so the button has a listener before any favorite is added.
     */
    public class RouteViewHolder extends RecyclerView.ViewHolder {

        public TextView routeName;
        public TextView routeDesc;
        public SimpleDraweeView icon;
        public ImageView reportButton;
        public SparkButton favoriteButton;
        public TextView typeLabel;
        public CardView cardPrimary;
        public CardView cardSecondary;
        public LinearLayout detailsLayout;
        public RouteItemView compactView;
        public View root;

        public RouteViewHolder(View view, int type) {

            super(view);

            root = view;

            routeName = view.findViewById(R.id.routeNameRecyclerView);
            routeDesc = view.findViewById(R.id.routeDescRecyclerView);
            icon = view.findViewById(R.id.route_icon);
            reportButton = view.findViewById(R.id.reportButton);
            favoriteButton = view.findViewById(R.id.favoriteButton);
            typeLabel = view.findViewById(R.id.type_label);
            cardPrimary = view.findViewById(R.id.card_primary);
            cardSecondary = view.findViewById(R.id.card_secondary);
            detailsLayout = view.findViewById(R.id.details_layout);
            compactView = view.findViewById(R.id.compact_view);

            favoriteButton.setEventListener(new SparkEventListener() {
                @Override
                public void onEvent(ImageView button, boolean buttonState) {

                }

                @Override
                public void onEventAnimationEnd(ImageView button, boolean buttonState) {

                }

                @Override
                public void onEventAnimationStart(ImageView button, boolean buttonState) {

                }
            });
        }

        /**
         * Called from unbindHolder when the row is detached. It stops only animations on the root
         * view.
         */
        public void clearAnimations() {
            this.root.clearAnimation();
        }
    }
}
