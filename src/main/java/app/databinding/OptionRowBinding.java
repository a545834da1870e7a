/*
 * Maps the option_row layout onto a binding with a LinearLayout root and seven required children:
 * a check box, a radio button, two image views, two text views and a RelativeLayout holding the
 * titles. inflate creates the rows from option_row and bind resolves each child by ID in a fixed
 * nested order. The binding is built only after every child is found. The first ID with no match
 * stops the chain, and bind throws a NullPointerException naming it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class OptionRowBinding implements ViewBinding {
    /**
     * Typed LinearLayout; the cast in bind runs after all seven lookups, so a root of another type
     * throws ClassCastException only once every child has been found.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final CheckBox fenrevoOptionValueCheckbox;

    /**
     * Declared as a RadioButton, so the view carrying fenrevo_option_value_icon must be one, or
     * the implicit cast in bind throws ClassCastException.
     */
    @NonNull
    public final RadioButton fenrevoOptionValueIcon;

    @NonNull
    public final ImageView fenrevoOptionValueIcon1;

    @NonNull
    public final ImageView fenrevoOptionValueIcon2;

    /**
     * fenrevoOptionValueTitle and fenrevoOptionValueTitles are separate TextViews, from
     * fenrevo_option_value_title and fenrevo_option_value_titles.
     */
    @NonNull
    public final TextView fenrevoOptionValueTitle;

    @NonNull
    public final TextView fenrevoOptionValueTitles;

    /**
     * A RelativeLayout found by its own ID, fenrevo_option_value_titles_layout; it is a child of
     * the root, not the root.
     */
    @NonNull
    public final RelativeLayout fenrevoOptionValueTitlesLayout;

    /**
     * Parameters follow field order; the two ImageViews and the two TextViews are each
     * interchangeable to the compiler, so their order matters.
     */
    public OptionRowBinding(@NonNull LinearLayout rootView,
            @NonNull CheckBox fenrevoOptionValueCheckbox,
            @NonNull RadioButton fenrevoOptionValueIcon,
            @NonNull ImageView fenrevoOptionValueIcon1,
            @NonNull ImageView fenrevoOptionValueIcon2,
            @NonNull TextView fenrevoOptionValueTitle, @NonNull TextView fenrevoOptionValueTitles,
            @NonNull RelativeLayout fenrevoOptionValueTitlesLayout) {
        this.rootView = rootView;
        this.fenrevoOptionValueCheckbox = fenrevoOptionValueCheckbox;
        this.fenrevoOptionValueIcon = fenrevoOptionValueIcon;
        this.fenrevoOptionValueIcon1 = fenrevoOptionValueIcon1;
        this.fenrevoOptionValueIcon2 = fenrevoOptionValueIcon2;
        this.fenrevoOptionValueTitle = fenrevoOptionValueTitle;
        this.fenrevoOptionValueTitles = fenrevoOptionValueTitles;
        this.fenrevoOptionValueTitlesLayout = fenrevoOptionValueTitlesLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OptionRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached; parent, if given, only supplies layout params at this point.
        View root = inflater.inflate(R.layout.option_row, parent, false);
        // addView runs only on request, and it requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OptionRowBinding bind(@NonNull View rootView) {
        // Overwritten before each lookup, so when the chain breaks it holds the ID that found
        // nothing.
        int id;
        id = R.id.fenrevo_option_value_checkbox;
        // Searches the root's child subtrees, not the root, and returns null when no view has this
        // ID.
        CheckBox fenrevoOptionValueCheckbox = ViewBindings.findChildViewById(rootView, id);
        if (fenrevoOptionValueCheckbox != null) {
            id = R.id.fenrevo_option_value_icon;
            RadioButton fenrevoOptionValueIcon = ViewBindings.findChildViewById(rootView, id);
            if (fenrevoOptionValueIcon != null) {
                id = R.id.fenrevo_option_value_icon1;
                ImageView fenrevoOptionValueIcon1 = ViewBindings.findChildViewById(rootView, id);
                if (fenrevoOptionValueIcon1 != null) {
                    id = R.id.fenrevo_option_value_icon2;
                    ImageView fenrevoOptionValueIcon2 = ViewBindings.findChildViewById(rootView, id);
                    if (fenrevoOptionValueIcon2 != null) {
                        id = R.id.fenrevo_option_value_title;
                        TextView fenrevoOptionValueTitle = ViewBindings.findChildViewById(rootView, id);
                        if (fenrevoOptionValueTitle != null) {
                            id = R.id.fenrevo_option_value_titles;
                            TextView fenrevoOptionValueTitles = ViewBindings.findChildViewById(rootView, id);
                            if (fenrevoOptionValueTitles != null) {
                                id = R.id.fenrevo_option_value_titles_layout;
                                RelativeLayout fenrevoOptionValueTitlesLayout = ViewBindings.findChildViewById(rootView, id);
                                if (fenrevoOptionValueTitlesLayout != null) {
                                    // Reached only when all seven lookups returned views.
                                    return new OptionRowBinding((LinearLayout) rootView, fenrevoOptionValueCheckbox,
                                            fenrevoOptionValueIcon, fenrevoOptionValueIcon1,
                                            fenrevoOptionValueIcon2, fenrevoOptionValueTitle,
                                            fenrevoOptionValueTitles, fenrevoOptionValueTitlesLayout);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, a row layout without fenrevo_option_value_titles leaves id set to that ID,
        // and getResourceName supplies its full package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
