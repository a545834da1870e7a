/*
 * Binds the fragment_stop_details layout, a FrameLayout root with a RecyclerView and a
 * ProgressBar, to final fields. Both inflate methods load that layout and finish in bind. bind
 * looks up arrivals_recycler first and progress second, and throws on the first one it misses.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class FragmentStopDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView arrivalsRecycler;

  @NonNull
  public final ProgressBar progress;

  private FragmentStopDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView arrivalsRecycler,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.arrivalsRecycler = arrivalsRecycler;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStopDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStopDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but not attached by the inflater. The add happens next
    // only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.fragment_stop_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStopDetailsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that the error after the block names the exact child that
    // was missing. With arrivals_recycler present and progress absent, the message names progress.
    missingId: {
      id = R.id.arrivals_recycler;
      RecyclerView arrivalsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (arrivalsRecycler == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Only reached once both children are non-null, so no field of a built binding is null.
      return new FragmentStopDetailsBinding((FrameLayout) rootView, arrivalsRecycler, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
