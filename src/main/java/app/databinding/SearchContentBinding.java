/*
 * Wraps the root of the search_content layout, which has no child views looked up by ID, so the
 * binding holds only that root. The inflate overloads build the tree and pass it to bind, which
 * checks for null and casts it to LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenrevo.fenrevo.R;

public final class SearchContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;


  private SearchContentBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens in the next step, and only
    // when asked.
    View root = inflater.inflate(R.layout.search_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchContentBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast unnoticed, since casting null never fails
    // in Java.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new SearchContentBinding((LinearLayout) rootView);
  }
}
