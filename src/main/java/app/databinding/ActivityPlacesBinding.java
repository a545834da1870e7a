/*
 * Typed access to the activity_places layout under a LinearLayout root. It wraps two included
 * sections in their own bindings, the search bar and the more-results block, and also holds two
 * RecyclerViews. bind resolves the views in a fixed order and throws naming the first missing id.
 * The inflate overloads create the tree and pass it to bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class ActivityPlacesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root: bind sets it by casting rootView, not by an id lookup.
   */
  @NonNull
  public final LinearLayout rootLayout;

  /**
   * Built by PlacesSearchBarBinding.bind on the view at search_bar.
   */
  @NonNull
  public final PlacesSearchBarBinding searchBar;

  @NonNull
  public final ImageView menuButton;

  /**
   * Typed as LinearLayout, so the view at this id must be one or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout currentLocationButton;

  @NonNull
  public final LinearLayout pickOnMapButton;

  @NonNull
  public final TextView recentPlacesHeader;

  @NonNull
  public final RecyclerView recentPlacesRv;

  /**
   * Built by MoreResultsBinding.bind on the view at more_results, which sits between the two lists
   * in lookup order.
   */
  @NonNull
  public final MoreResultsBinding moreResults;

  @NonNull
  public final RecyclerView favPlacesRv;

  @NonNull
  public final LinearLayout emptyHistoryView;

  @NonNull
  public final TextView emptyHistoryText;

  private ActivityPlacesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rootLayout,
      @NonNull PlacesSearchBarBinding searchBar,
      @NonNull ImageView menuButton,
      @NonNull LinearLayout currentLocationButton,
      @NonNull LinearLayout pickOnMapButton,
      @NonNull TextView recentPlacesHeader,
      @NonNull RecyclerView recentPlacesRv,
      @NonNull MoreResultsBinding moreResults,
      @NonNull RecyclerView favPlacesRv,
      @NonNull LinearLayout emptyHistoryView,
      @NonNull TextView emptyHistoryText) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.searchBar = searchBar;
    this.menuButton = menuButton;
    this.currentLocationButton = currentLocationButton;
    this.pickOnMapButton = pickOnMapButton;
    this.recentPlacesHeader = recentPlacesHeader;
    this.recentPlacesRv = recentPlacesRv;
    this.moreResults = moreResults;
    this.favPlacesRv = favPlacesRv;
    this.emptyHistoryView = emptyHistoryView;
    this.emptyHistoryText = emptyHistoryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlacesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlacesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as this layout's root.
    View root = inflater.inflate(R.layout.activity_places, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlacesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // There is no lookup here, so rootLayout can never send control to the missing-id path; it
      // and getRoot() return the same object.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.search_bar;
      View searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }
      // Bound right after the lookup, before the menu button is searched for.
      PlacesSearchBarBinding binding_searchBar = PlacesSearchBarBinding.bind(searchBar);

      id = R.id.menu_button;
      ImageView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.current_location_button;
      LinearLayout currentLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (currentLocationButton == null) {
        break missingId;
      }

      id = R.id.pick_on_map_button;
      LinearLayout pickOnMapButton = ViewBindings.findChildViewById(rootView, id);
      if (pickOnMapButton == null) {
        break missingId;
      }

      id = R.id.recent_places_header;
      TextView recentPlacesHeader = ViewBindings.findChildViewById(rootView, id);
      if (recentPlacesHeader == null) {
        break missingId;
      }

      id = R.id.recent_places_rv;
      // The two lists are separate lookups; neither gets an adapter here.
      RecyclerView recentPlacesRv = ViewBindings.findChildViewById(rootView, id);
      if (recentPlacesRv == null) {
        break missingId;
      }

      id = R.id.more_results;
      View moreResults = ViewBindings.findChildViewById(rootView, id);
      if (moreResults == null) {
        break missingId;
      }
      // Wrapped like search_bar: found as a plain View, then handed to its own binding.
      MoreResultsBinding binding_moreResults = MoreResultsBinding.bind(moreResults);

      id = R.id.fav_places_rv;
      RecyclerView favPlacesRv = ViewBindings.findChildViewById(rootView, id);
      if (favPlacesRv == null) {
        break missingId;
      }

      id = R.id.empty_history_view;
      LinearLayout emptyHistoryView = ViewBindings.findChildViewById(rootView, id);
      if (emptyHistoryView == null) {
        break missingId;
      }

      id = R.id.empty_history_text;
      TextView emptyHistoryText = ViewBindings.findChildViewById(rootView, id);
      if (emptyHistoryText == null) {
        break missingId;
      }

      // rootView is passed twice, as the root and as rootLayout; a root that is not a LinearLayout
      // has already failed at the cast at the top.
      return new ActivityPlacesBinding((LinearLayout) rootView, rootLayout, binding_searchBar, menuButton, currentLocationButton, pickOnMapButton, recentPlacesHeader, recentPlacesRv, binding_moreResults, favPlacesRv, emptyHistoryView, emptyHistoryText);
    }
    // For example, if empty_history_text alone is missing, all nine earlier lookups pass and the
    // message names empty_history_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
