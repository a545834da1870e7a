/*
 * Binds the sheet_profile layout to six LinearLayout children plus its LinearLayout root, so
 * callers reach each option row through a typed field. Either inflate overload creates the tree
 * and passes it to bind. bind looks the children up in a fixed order and builds the binding only
 * when all six exist. A missing child ends the lookup at once and raises an exception naming that
 * child's resource, so a constructed binding never holds a null field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class SheetProfileBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot as the view to attach or show.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout visualOptions;

  @NonNull
  public final LinearLayout fullModeSection;

  @NonNull
  public final LinearLayout fullModeOption;

  @NonNull
  public final LinearLayout compactModeOption;

  @NonNull
  public final LinearLayout compactModeExtraOption;

  @NonNull
  public final LinearLayout statsOption;

  private SheetProfileBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout visualOptions,
      @NonNull LinearLayout fullModeSection,
      @NonNull LinearLayout fullModeOption,
      @NonNull LinearLayout compactModeOption,
      @NonNull LinearLayout compactModeExtraOption,
      @NonNull LinearLayout statsOption) {
    this.rootView = rootView;
    this.visualOptions = visualOptions;
    this.fullModeSection = fullModeSection;
    this.fullModeOption = fullModeOption;
    this.compactModeOption = compactModeOption;
    this.compactModeExtraOption = compactModeExtraOption;
    this.statsOption = statsOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving a parent with attach set to false lets the root take layout parameters from that
    // parent while it stays detached until the addView below.
    View root = inflater.inflate(R.layout.sheet_profile, parent, false);
    // parent is marked nullable but must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetProfileBinding bind(@NonNull View rootView) {
    // Tracks the ID of the current lookup so the code after the labeled block knows which child
    // was missing. For example, with compact_mode_option absent, the first three lookups pass and
    // the message names compact_mode_option.
    int id;
    missingId: {
      id = R.id.visual_options;
      LinearLayout visualOptions = ViewBindings.findChildViewById(rootView, id);
      if (visualOptions == null) {
        break missingId;
      }

      id = R.id.full_mode_section;
      LinearLayout fullModeSection = ViewBindings.findChildViewById(rootView, id);
      if (fullModeSection == null) {
        break missingId;
      }

      id = R.id.full_mode_option;
      LinearLayout fullModeOption = ViewBindings.findChildViewById(rootView, id);
      if (fullModeOption == null) {
        break missingId;
      }

      id = R.id.compact_mode_option;
      LinearLayout compactModeOption = ViewBindings.findChildViewById(rootView, id);
      if (compactModeOption == null) {
        break missingId;
      }

      id = R.id.compact_mode_extra_option;
      LinearLayout compactModeExtraOption = ViewBindings.findChildViewById(rootView, id);
      if (compactModeExtraOption == null) {
        break missingId;
      }

      id = R.id.stats_option;
      LinearLayout statsOption = ViewBindings.findChildViewById(rootView, id);
      if (statsOption == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must itself be a LinearLayout, or
      // this cast throws ClassCastException.
      return new SheetProfileBinding((LinearLayout) rootView, visualOptions, fullModeSection, fullModeOption, compactModeOption, compactModeExtraOption, statsOption);
    }
    // Converts the failing numeric ID to its package-qualified resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
