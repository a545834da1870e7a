// Stand-in for the appenguin onboarding library's ToolTipView (com.appenguin.onboarding), which is not
// served here: a coloured bubble showing the tooltip's text or content view, placed above its target
// view (below when there is no room), that removes itself and tells its listener when clicked.
package com.appenguin.onboarding;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTipView extends LinearLayout {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    private final ToolTip toolTip;
    private final View target;
    private OnToolTipViewClickedListener listener;

    ToolTipView(Context context, ToolTip toolTip, View target) {
        super(context);
        this.toolTip = toolTip;
        this.target = target;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        setPadding(2 * pad, pad, 2 * pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.color);
        background.setCornerRadius(pad);
        setBackground(background);
        if (toolTip.shadow) {
            setElevation(4 * density);
        }
        if (toolTip.contentView != null) {
            addView(toolTip.contentView);
        } else {
            TextView textView = new TextView(context);
            textView.setText(toolTip.text);
            if (toolTip.textColor != 0) {
                textView.setTextColor(toolTip.textColor);
            }
            addView(textView);
        }
        // Here the bubble leaves its parent at once on click, while the library's tooltip animates
        // out before it is removed.
        setOnClickListener(v -> {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (listener != null) {
                listener.onToolTipViewClicked(this);
            }
        });
        setVisibility(INVISIBLE);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                postDelayed(ToolTipView.this::appear, toolTip.delayInMilliseconds);
                return true;
            }
        });
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        this.listener = listener;
    }

    /** Places the bubble by its target inside the parent and shows it with the tooltip's animation. */
    private void appear() {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        int[] parentPos = new int[2];
        int[] targetPos = new int[2];
        parent.getLocationInWindow(parentPos);
        target.getLocationInWindow(targetPos);
        int targetX = targetPos[0] - parentPos[0];
        int targetY = targetPos[1] - parentPos[1];
        float margin = toolTip.screenMarginDp * getResources().getDisplayMetrics().density;
        float pointX;
        switch (toolTip.position) {
            case LEFT:
                pointX = targetX;
                break;
            case RIGHT:
                pointX = targetX + target.getWidth();
                break;
            default:
                pointX = targetX + target.getWidth() / 2f;
        }
        float x = Math.max(margin, Math.min(pointX - getWidth() / 2f, parent.getWidth() - getWidth() - margin));
        float y = targetY - getHeight();
        if (y < 0) {
            y = targetY + target.getHeight();
        }
        setX(x);
        setVisibility(VISIBLE);
        if (toolTip.animationType == ToolTip.AnimationType.NONE) {
            setY(y);
            return;
        }
        if (toolTip.animationType == ToolTip.AnimationType.FROM_TOP) {
            setY(0);
        } else {
            setY(targetY + (target.getHeight() - getHeight()) / 2f);
        }
        setScaleX(0f);
        setScaleY(0f);
        setAlpha(0f);
        animate().y(y).scaleX(1f).scaleY(1f).alpha(1f).start();
    }
}
