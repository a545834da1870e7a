/*
 * Binds the web_screen layout: a RelativeLayout root with an error layout and text, a progress
 * bar, a status text, an included toolbar and a WebView. inflate builds the tree from web_screen,
 * optionally adds it to a parent, and calls bind. bind resolves six children in a fixed nested
 * order and wraps the toolbar include in its own binding once its container is found. The root is
 * stored twice, as rootView and browserLayout, and a missing child ends bind with a
 * NullPointerException naming its ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.fenrevo.fenrevo.R;

public final class WebScreenBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ConstraintLayout browserErrorLayout;

    @NonNull
    public final TextView browserErrorText;

    /**
     * Not a child: bind assigns the root itself, so it is the same object as rootView.
     */
    @NonNull
    public final RelativeLayout browserLayout;

    /**
     * Resolved through list_stats_times_loading, the ID ListScreenBinding uses for its loading
     * spinner.
     */
    @NonNull
    public final ProgressBar browserProgress;

    @NonNull
    public final TextView browserStatusText;

    /**
     * Nested binding built by TripModeToolbarBinding3.bind on the view with ID browser_toolbar.
     */
    @NonNull
    public final TripModeToolbarBinding3 browserToolbar;

    @NonNull
    public final WebView browserWebview;

    public WebScreenBinding(@NonNull RelativeLayout rootView,
            @NonNull ConstraintLayout browserErrorLayout, @NonNull TextView browserErrorText,
            @NonNull RelativeLayout browserLayout, @NonNull ProgressBar browserProgress,
            @NonNull TextView browserStatusText, @NonNull TripModeToolbarBinding3 browserToolbar,
            @NonNull WebView browserWebview) {
        this.rootView = rootView;
        this.browserErrorLayout = browserErrorLayout;
        this.browserErrorText = browserErrorText;
        this.browserLayout = browserLayout;
        this.browserProgress = browserProgress;
        this.browserStatusText = browserStatusText;
        this.browserToolbar = browserToolbar;
        this.browserWebview = browserWebview;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attach, so the caller must place getRoot() into a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached so bind receives the layout root rather than the parent.
        View root = inflater.inflate(R.layout.web_screen, parent, false);
        // With attachToParent true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebScreenBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.browser_error_layout;
        ConstraintLayout browserErrorLayout = ViewBindings.findChildViewById(rootView, id);
        if (browserErrorLayout != null) {
            id = R.id.browser_error_text;
            TextView browserErrorText = ViewBindings.findChildViewById(rootView, id);
            if (browserErrorText != null) {
                // Cast after only two lookups, so a root of the wrong type throws
                // ClassCastException before the remaining children are checked.
                RelativeLayout browserLayout = (RelativeLayout) rootView;
                // Renaming list_stats_times_loading in resources changes this lookup, and a
                // failure here reports that ID's name.
                id = R.id.list_stats_times_loading;
                ProgressBar browserProgress = ViewBindings.findChildViewById(rootView, id);
                if (browserProgress != null) {
                    id = R.id.browser_status_text;
                    TextView browserStatusText = ViewBindings.findChildViewById(rootView, id);
                    if (browserStatusText != null) {
                        id = R.id.browser_toolbar;
                        // Taken as a plain View so its presence is checked before it is wrapped.
                        View browserToolbar = ViewBindings.findChildViewById(rootView, id);
                        if (browserToolbar != null) {
                            TripModeToolbarBinding3 browserToolbarBinding = TripModeToolbarBinding3.bind(browserToolbar);
                            id = R.id.browser_webview;
                            WebView browserWebview = ViewBindings.findChildViewById(rootView, id);
                            if (browserWebview != null) {
                                // Reached only after all six lookups succeed; browserLayout and
                                // the first argument are the same root.
                                return new WebScreenBinding((RelativeLayout) rootView,
                                        browserErrorLayout, browserErrorText, browserLayout, browserProgress,
                                        browserStatusText, browserToolbarBinding, browserWebview);
                            }
                        }
                    }
                }
            }
        }
        // For example, with no browser_webview in the layout, id holds R.id.browser_webview and
        // getResourceName gives the name shown in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
