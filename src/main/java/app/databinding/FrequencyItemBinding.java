/*
 * Binds frequency_item, a RelativeLayout root holding three TextViews, a plain View and a
 * LinearLayout, to final fields. inflate loads the layout and calls bind. bind looks up the five
 * children in a fixed order and throws naming the first one that is absent. Because the fields are
 * final, each instance keeps the views of the one layout it was bound to.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class FrequencyItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView startTimeText;

  @NonNull
  public final TextView endTimeText;

  /**
   * endTimeMarker is typed only as View, so callers get no widget-specific methods without a cast.
   */
  @NonNull
  public final View endTimeMarker;

  /**
   * headwayContainer and headwayText are found independently. bind does not check that the text
   * sits inside the container.
   */
  @NonNull
  public final LinearLayout headwayContainer;

  @NonNull
  public final TextView headwayText;

  private FrequencyItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView startTimeText,
      @NonNull TextView endTimeText,
      @NonNull View endTimeMarker,
      @NonNull LinearLayout headwayContainer,
      @NonNull TextView headwayText) {
    this.rootView = rootView;
    this.startTimeText = startTimeText;
    this.endTimeText = endTimeText;
    this.endTimeMarker = endTimeMarker;
    this.headwayContainer = headwayContainer;
    this.headwayText = headwayText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrequencyItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's declared layout parameters wait until it is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrequencyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frequency_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrequencyItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is start_time_text, end_time_text, end_time_marker, headway_container,
    // headway_text. If end_time_marker is missing, the block breaks with id set to it, and the
    // last two views are never searched.
    missingId: {
      id = R.id.start_time_text;
      TextView startTimeText = ViewBindings.findChildViewById(rootView, id);
      if (startTimeText == null) {
        break missingId;
      }

      id = R.id.end_time_text;
      TextView endTimeText = ViewBindings.findChildViewById(rootView, id);
      if (endTimeText == null) {
        break missingId;
      }

      id = R.id.end_time_marker;
      View endTimeMarker = ViewBindings.findChildViewById(rootView, id);
      if (endTimeMarker == null) {
        break missingId;
      }

      id = R.id.headway_container;
      LinearLayout headwayContainer = ViewBindings.findChildViewById(rootView, id);
      if (headwayContainer == null) {
        break missingId;
      }

      id = R.id.headway_text;
      TextView headwayText = ViewBindings.findChildViewById(rootView, id);
      if (headwayText == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout.
      return new FrequencyItemBinding((RelativeLayout) rootView, startTimeText, endTimeText, endTimeMarker, headwayContainer, headwayText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
