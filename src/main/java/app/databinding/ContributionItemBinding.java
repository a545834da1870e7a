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

public final class ContributionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView monthHeader;

  @NonNull
  public final SimpleDraweeView contributionImage;

  @NonNull
  public final TextView contributionText;

  @NonNull
  public final TextView dateText;

  private ContributionItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView monthHeader,
      @NonNull SimpleDraweeView contributionImage,
      @NonNull TextView contributionText,
      @NonNull TextView dateText) {
    this.rootView = rootView;
    this.monthHeader = monthHeader;
    this.contributionImage = contributionImage;
    this.contributionText = contributionText;
    this.dateText = dateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContributionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContributionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent, even when not attaching, gives the row layout params matching the
    // container. With the one-argument inflate the parent is null and no such params are derived.
    View root = inflater.inflate(R.layout.contribution_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContributionItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow field order: month_header, contribution_image, contribution_text, date_text.
    // Only the first missing one is reported; for example, if both contribution_text and date_text
    // are absent, the error names contribution_text.
    missingId: {
      id = R.id.month_header;
      TextView monthHeader = ViewBindings.findChildViewById(rootView, id);
      if (monthHeader == null) {
        break missingId;
      }

      id = R.id.contribution_image;
      SimpleDraweeView contributionImage = ViewBindings.findChildViewById(rootView, id);
      if (contributionImage == null) {
        break missingId;
      }

      id = R.id.contribution_text;
      TextView contributionText = ViewBindings.findChildViewById(rootView, id);
      if (contributionText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another type fails here rather
      // than at the lookups.
      return new ContributionItemBinding((LinearLayout) rootView, monthHeader, contributionImage, contributionText, dateText);
    }
    // Turns the numeric ID into its resource name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
