/*
 * Wraps an already inflated route item view tree, whose root must be a LinearLayout, in one object
 * that holds typed references to its child views, so callers avoid repeated id lookups. The static
 * bind method looks up the children in a fixed order and passes them to the constructor, or stops
 * at the first absent id and throws a NullPointerException naming it. Two children, the action bar
 * and the footer, are not stored as plain views: bind hands each to its own binding class and
 * keeps the resulting object. The instance only stores final references once and never inflates or
 * changes views itself.
 */
package app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenrevo.fenrevo.views.RouteItemView;
import com.fenrevo.fenrevo.R;

/**
 * Instances are normally obtained through bind; the constructor is public but does no checks, so a
 * caller using it directly must supply matching views itself.
 */
public final class RouteItemBinding implements ViewBinding {
  /**
   * The same object as rootLayout when the instance comes from bind, since bind passes the cast
   * root for both parameters; getRoot returns this field.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final LinearLayout linearLayout6;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final LinearLayout linearLayout7;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final LinearLayout linearLayout8;

  @NonNull
  public final LinearLayout linearLayout9;

  /**
   * Typed as the app's RouteItemView, so the view found under route_item_view1 must be of that
   * class; a lookup of another class fails with a ClassCastException in bind rather than with the
   * missing-id exception.
   */
  @NonNull
  public final RouteItemView routeItemView1;

  @NonNull
  public final CardView cardView1;

  @NonNull
  public final LinearLayout linearLayout10;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final LinearLayout linearLayout11;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final ImageView imageView2;

  /**
   * Both drawee fields are typed as SimpleDraweeView, so the layout must declare that class, or a
   * subclass, for these ids.
   */
  @NonNull
  public final SimpleDraweeView draweeView1;

  @NonNull
  public final SimpleDraweeView draweeView2;

  @NonNull
  public final LinearLayout linearLayout12;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final CardView cardView2;

  /**
   * Duplicates rootView by design of bind: it is the root itself, cast to LinearLayout, not a
   * child found by id.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final LinearLayout linearLayout13;

  @NonNull
  public final LinearLayout linearLayout14;

  @NonNull
  public final FrameLayout frameLayout1;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final TextView textView9;

  /**
   * Holds a nested binding rather than a view; its own references come from ActionBarBinding.bind
   * run on the view found under action_bar_view.
   */
  @NonNull
  public final ActionBarBinding actionBar;

  @NonNull
  public final FrameLayout frameLayout2;

  /**
   * Holds a nested binding built by FooterBinding.bind from the view found under footer_view2.
   */
  @NonNull
  public final FooterBinding footer;

  @NonNull
  public final RouteItemView routeItemView2;

  @NonNull
  public final LinearLayout linearLayout15;

  @NonNull
  public final CardView cardView3;

  @NonNull
  public final LinearLayout linearLayout16;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final LinearLayout linearLayout17;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final LinearLayout linearLayout18;

  @NonNull
  public final FrameLayout frameLayout3;

  @NonNull
  public final LinearLayout linearLayout19;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final LinearLayout linearLayout20;

  @NonNull
  public final LinearLayout linearLayout21;

  @NonNull
  public final TextView textView12;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final ImageView imageView7;

  @NonNull
  public final ImageView imageView8;

  @NonNull
  public final ImageView imageView9;

  public RouteItemBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar1,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull LinearLayout linearLayout3, @NonNull TextView textView1,
      @NonNull CheckBox checkBox, @NonNull ImageView imageView1,
      @NonNull LinearLayout linearLayout4, @NonNull TextView textView2,
      @NonNull LinearLayout linearLayout5, @NonNull LinearLayout linearLayout6,
      @NonNull TextView textView3, @NonNull TextView textView4,
      @NonNull LinearLayout linearLayout7, @NonNull TextView textView5,
      @NonNull LinearLayout linearLayout8, @NonNull LinearLayout linearLayout9,
      @NonNull RouteItemView routeItemView1, @NonNull CardView cardView1,
      @NonNull LinearLayout linearLayout10, @NonNull TextView textView6,
      @NonNull LinearLayout linearLayout11, @NonNull TextView textView7,
      @NonNull ImageView imageView2, @NonNull SimpleDraweeView draweeView1,
      @NonNull SimpleDraweeView draweeView2, @NonNull LinearLayout linearLayout12,
      @NonNull TextView textView8, @NonNull CardView cardView2,
      @NonNull LinearLayout rootLayout, @NonNull LinearLayout linearLayout13,
      @NonNull LinearLayout linearLayout14, @NonNull FrameLayout frameLayout1,
      @NonNull ImageView imageView3, @NonNull ProgressBar progressBar2,
      @NonNull TextView textView9, @NonNull ActionBarBinding actionBar,
      @NonNull FrameLayout frameLayout2, @NonNull FooterBinding footer,
      @NonNull RouteItemView routeItemView2, @NonNull LinearLayout linearLayout15,
      @NonNull CardView cardView3, @NonNull LinearLayout linearLayout16,
      @NonNull TextView textView10, @NonNull LinearLayout linearLayout17,
      @NonNull TextView textView11, @NonNull ImageView imageView4,
      @NonNull ImageView imageView5, @NonNull LinearLayout linearLayout18,
      @NonNull FrameLayout frameLayout3, @NonNull LinearLayout linearLayout19,
      @NonNull ImageView imageView6, @NonNull LinearLayout linearLayout20,
      @NonNull LinearLayout linearLayout21, @NonNull TextView textView12,
      @NonNull TextView textView13, @NonNull TextView textView14,
      @NonNull ImageView imageView7, @NonNull ImageView imageView8,
      @NonNull ImageView imageView9) {
    // Parameters are matched by position, and many share a type, so passing two LinearLayouts or
    // TextViews in swapped order still compiles and silently binds the wrong views; bind relies on
    // passing them in exactly the declared order.
    this.rootView = rootView;
    this.progressBar1 = progressBar1;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.textView1 = textView1;
    this.checkBox = checkBox;
    this.imageView1 = imageView1;
    this.linearLayout4 = linearLayout4;
    this.textView2 = textView2;
    this.linearLayout5 = linearLayout5;
    this.linearLayout6 = linearLayout6;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.linearLayout7 = linearLayout7;
    this.textView5 = textView5;
    this.linearLayout8 = linearLayout8;
    this.linearLayout9 = linearLayout9;
    this.routeItemView1 = routeItemView1;
    this.cardView1 = cardView1;
    this.linearLayout10 = linearLayout10;
    this.textView6 = textView6;
    this.linearLayout11 = linearLayout11;
    this.textView7 = textView7;
    this.imageView2 = imageView2;
    this.draweeView1 = draweeView1;
    this.draweeView2 = draweeView2;
    this.linearLayout12 = linearLayout12;
    this.textView8 = textView8;
    this.cardView2 = cardView2;
    // Receives the same reference as rootView when called from bind.
    this.rootLayout = rootLayout;
    this.linearLayout13 = linearLayout13;
    this.linearLayout14 = linearLayout14;
    this.frameLayout1 = frameLayout1;
    this.imageView3 = imageView3;
    this.progressBar2 = progressBar2;
    this.textView9 = textView9;
    // Nested bindings are stored as given; nothing here re-checks the views they wrap.
    this.actionBar = actionBar;
    this.frameLayout2 = frameLayout2;
    this.footer = footer;
    this.routeItemView2 = routeItemView2;
    this.linearLayout15 = linearLayout15;
    this.cardView3 = cardView3;
    this.linearLayout16 = linearLayout16;
    this.textView10 = textView10;
    this.linearLayout17 = linearLayout17;
    this.textView11 = textView11;
    this.imageView4 = imageView4;
    this.imageView5 = imageView5;
    this.linearLayout18 = linearLayout18;
    this.frameLayout3 = frameLayout3;
    this.linearLayout19 = linearLayout19;
    this.imageView6 = imageView6;
    this.linearLayout20 = linearLayout20;
    this.linearLayout21 = linearLayout21;
    this.textView12 = textView12;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.imageView7 = imageView7;
    this.imageView8 = imageView8;
    this.imageView9 = imageView9;
  }

  /**
   * Returns a fully populated binding or throws; it never returns null and never returns a partial
   * object. The argument must be the root of the inflated route item layout, because every lookup
   * searches beneath it and the root itself is cast to LinearLayout.
   */
  @NonNull
  public static RouteItemBinding bind(@NonNull View rootView) {
    // Looks up every child view in turn; the first missing one is reported by its resource name.
    int id;
    // The labeled block turns each null lookup into a jump to the error path below; reaching the
    // return inside the block means every required view was found.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id that failed and
      // the error path can name it.
      id = R.id.progress_bar1;
      // Returns null when no view beneath rootView has this id; the generic result is cast to the
      // declared type on assignment.
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        // Leaves the block at once; later lookups are skipped, so when several views are absent
        // only the first one in this order is reported.
        break missingId;
      }

      id = R.id.linear_layout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linear_layout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.linear_layout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.text_view1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.image_view1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.linear_layout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.text_view2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.linear_layout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = R.id.linear_layout6;
      LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = R.id.text_view3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.text_view4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.linear_layout7;
      LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = R.id.text_view5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.linear_layout8;
      LinearLayout linearLayout8 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout8 == null) {
        break missingId;
      }

      id = R.id.linear_layout9;
      LinearLayout linearLayout9 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout9 == null) {
        break missingId;
      }

      // A view found here that is not a RouteItemView raises a ClassCastException at this
      // assignment instead of the missing-id exception, because only a null result takes the
      // break.
      id = R.id.route_item_view1;
      RouteItemView routeItemView1 = ViewBindings.findChildViewById(rootView, id);
      if (routeItemView1 == null) {
        break missingId;
      }

      id = R.id.card_view1;
      CardView cardView1 = ViewBindings.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = R.id.linear_layout10;
      LinearLayout linearLayout10 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout10 == null) {
        break missingId;
      }

      id = R.id.text_view6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.linear_layout11;
      LinearLayout linearLayout11 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout11 == null) {
        break missingId;
      }

      id = R.id.text_view7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.image_view2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      // Same rule as the other lookups: an id present with an unrelated view class fails by cast,
      // not by the missing-id path.
      id = R.id.drawee_view1;
      SimpleDraweeView draweeView1 = ViewBindings.findChildViewById(rootView, id);
      if (draweeView1 == null) {
        break missingId;
      }

      id = R.id.drawee_view2;
      SimpleDraweeView draweeView2 = ViewBindings.findChildViewById(rootView, id);
      if (draweeView2 == null) {
        break missingId;
      }

      id = R.id.linear_layout12;
      LinearLayout linearLayout12 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout12 == null) {
        break missingId;
      }

      id = R.id.text_view8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.card_view2;
      CardView cardView2 = ViewBindings.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      // The root is not looked up by id, so id is left unchanged here; a root that is not a
      // LinearLayout throws a ClassCastException at this point, after all earlier children were
      // found.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.linear_layout13;
      LinearLayout linearLayout13 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout13 == null) {
        break missingId;
      }

      id = R.id.linear_layout14;
      LinearLayout linearLayout14 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout14 == null) {
        break missingId;
      }

      id = R.id.frame_layout1;
      FrameLayout frameLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout1 == null) {
        break missingId;
      }

      id = R.id.image_view3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.progress_bar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.text_view9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      // Only the container view is required here; what it must hold is decided by
      // ActionBarBinding.bind below.
      id = R.id.action_bar_view;
      View actionBarView = ViewBindings.findChildViewById(rootView, id);
      if (actionBarView == null) {
        break missingId;
      }
      // Any exception from the nested bind propagates out of this method unchanged, since nothing
      // here catches it, and the remaining lookups are not run.
      ActionBarBinding actionBarBinding = ActionBarBinding.bind(actionBarView);

      id = R.id.frame_layout2;
      FrameLayout frameLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout2 == null) {
        break missingId;
      }

      // The footer container is looked up under footer_view2, and its contents are checked by
      // FooterBinding.bind.
      id = R.id.footer_view2;
      View footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }
      // As with the action bar, a failure inside the nested bind ends this method without reaching
      // the lookups that follow.
      FooterBinding footerBinding = FooterBinding.bind(footerView);

      id = R.id.route_item_view2;
      RouteItemView routeItemView2 = ViewBindings.findChildViewById(rootView, id);
      if (routeItemView2 == null) {
        break missingId;
      }

      id = R.id.linear_layout15;
      LinearLayout linearLayout15 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout15 == null) {
        break missingId;
      }

      id = R.id.card_view3;
      CardView cardView3 = ViewBindings.findChildViewById(rootView, id);
      if (cardView3 == null) {
        break missingId;
      }

      id = R.id.linear_layout16;
      LinearLayout linearLayout16 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout16 == null) {
        break missingId;
      }

      id = R.id.text_view10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.linear_layout17;
      LinearLayout linearLayout17 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout17 == null) {
        break missingId;
      }

      id = R.id.text_view11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = R.id.image_view4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.image_view5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.linear_layout18;
      LinearLayout linearLayout18 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout18 == null) {
        break missingId;
      }

      id = R.id.frame_layout3;
      FrameLayout frameLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout3 == null) {
        break missingId;
      }

      id = R.id.linear_layout19;
      LinearLayout linearLayout19 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout19 == null) {
        break missingId;
      }

      id = R.id.image_view6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.linear_layout20;
      LinearLayout linearLayout20 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout20 == null) {
        break missingId;
      }

      id = R.id.linear_layout21;
      LinearLayout linearLayout21 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout21 == null) {
        break missingId;
      }

      id = R.id.text_view12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      id = R.id.text_view13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = R.id.text_view14;
      TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = R.id.image_view7;
      ImageView imageView7 = ViewBindings.findChildViewById(rootView, id);
      if (imageView7 == null) {
        break missingId;
      }

      id = R.id.image_view8;
      ImageView imageView8 = ViewBindings.findChildViewById(rootView, id);
      if (imageView8 == null) {
        break missingId;
      }

      id = R.id.image_view9;
      ImageView imageView9 = ViewBindings.findChildViewById(rootView, id);
      if (imageView9 == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly; rootLayout appears twice,
      // first as rootView and again as rootLayout, so both fields refer to one object.
      return new RouteItemBinding(rootLayout, progressBar1, linearLayout1, linearLayout2,
          linearLayout3, textView1, checkBox, imageView1, linearLayout4, textView2,
          linearLayout5, linearLayout6, textView3, textView4, linearLayout7, textView5,
          linearLayout8, linearLayout9, routeItemView1, cardView1, linearLayout10, textView6,
          linearLayout11, textView7, imageView2, draweeView1, draweeView2, linearLayout12,
          textView8, cardView2, rootLayout, linearLayout13, linearLayout14, frameLayout1,
          imageView3, progressBar2, textView9, actionBarBinding, frameLayout2, footerBinding,
          routeItemView2, linearLayout15, cardView3, linearLayout16, textView10,
          linearLayout17, textView11, imageView4, imageView5, linearLayout18, frameLayout3,
          linearLayout19, imageView6, linearLayout20, linearLayout21, textView12, textView13,
          textView14, imageView7, imageView8, imageView9);
    }
    // Reached only through a break, so id holds the failed lookup. Example: if every view before
    // image_view3 is found and image_view3 is absent, id equals R.id.image_view3 and
    // getResourceName turns it into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception keeps the non-null contract of bind; callers get no binding at all
    // when the layout lacks a required child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root stored at construction; from bind this is the same LinearLayout also held
    // in rootLayout.
    return rootView;
  }
}
