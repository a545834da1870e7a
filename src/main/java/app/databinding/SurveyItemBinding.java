/*
 * Binds the survey_item layout, a LinearLayout root, to a Fresco SimpleDraweeView icon and two
 * text views for name and count. The inflate overloads create the tree and pass it to bind. bind
 * finds the three children in order and returns a binding only when all exist; otherwise it throws
 * with the missing ID's resource name.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.R;

public final class SurveyItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView surveyIcon;

  @NonNull
  public final TextView surveyName;

  /**
   * A TextView, so the count is held as text and must be set as text by the caller.
   */
  @NonNull
  public final TextView surveyCount;

  private SurveyItemBinding(@NonNull LinearLayout rootView,
      @NonNull SimpleDraweeView surveyIcon,
      @NonNull TextView surveyName,
      @NonNull TextView surveyCount) {
    this.rootView = rootView;
    this.surveyIcon = surveyIcon;
    this.surveyName = surveyName;
    this.surveyCount = surveyCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SurveyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SurveyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach set to false keeps the returned view as the layout root; the parent only contributes
    // layout parameters.
    View root = inflater.inflate(R.layout.survey_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SurveyItemBinding bind(@NonNull View rootView) {
    // Recorded before each lookup. For example, if survey_count is missing, it is still the ID
    // reported, even though the icon and name were found first.
    int id;
    missingId: {
      id = R.id.survey_icon;
      SimpleDraweeView surveyIcon = ViewBindings.findChildViewById(rootView, id);
      if (surveyIcon == null) {
        break missingId;
      }

      id = R.id.survey_name;
      TextView surveyName = ViewBindings.findChildViewById(rootView, id);
      if (surveyName == null) {
        break missingId;
      }

      id = R.id.survey_count;
      TextView surveyCount = ViewBindings.findChildViewById(rootView, id);
      if (surveyCount == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast.
      return new SurveyItemBinding((LinearLayout) rootView, surveyIcon, surveyName, surveyCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
