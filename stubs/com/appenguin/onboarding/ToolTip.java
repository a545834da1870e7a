// Stand-in for the appenguin onboarding library's ToolTip (com.appenguin.onboarding), which is not
// served here: what a tooltip shows (text or a content view) and how (colours, shadow, delay, side,
// margin, entry animation).
package com.appenguin.onboarding;

import android.view.View;

public class ToolTip {

    public enum AnimationType { FROM_MASTER_VIEW, FROM_TOP, NONE }

    public enum Position { LEFT, CENTER, RIGHT }

    CharSequence text;
    int color;
    int textColor;
    View contentView;
    AnimationType animationType = AnimationType.FROM_MASTER_VIEW;
    Position position = Position.CENTER;
    boolean shadow;
    int delayInMilliseconds;
    int screenMarginDp = 8;

    public ToolTip withText(CharSequence text) {
        this.text = text;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withTextColor(int color) {
        textColor = color;
        return this;
    }

    /** A view shown instead of the text. */
    public ToolTip withContentView(View view) {
        contentView = view;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    public ToolTip withDelay(int delayInMilliseconds) {
        this.delayInMilliseconds = delayInMilliseconds;
        return this;
    }

    /** Which part of the target view the tooltip points at. */
    public ToolTip withPosition(Position position) {
        this.position = position;
        return this;
    }

    /** The least distance in dp between the tooltip and the sides of its layout. */
    public ToolTip withScreenMargin(int dpMargin) {
        screenMarginDp = dpMargin;
        return this;
    }
}
