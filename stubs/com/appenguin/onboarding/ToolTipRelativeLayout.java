// Stand-in for the appenguin onboarding library's ToolTipRelativeLayout (com.appenguin.onboarding),
// which is not served here: the layout that holds tooltips over the screen.
package com.appenguin.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the tooltip's view pointing at the given view; the caller adds it to this layout. */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        return new ToolTipView(getContext(), toolTip, view);
    }
}
