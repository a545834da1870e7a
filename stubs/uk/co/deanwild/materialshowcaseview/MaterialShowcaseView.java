// Stand-in for uk.co.deanwild:materialshowcaseview (MaterialShowcaseView and its Builder, in the
// variant the app calls), which is not served here: a full-screen mask over the activity with a circle
// cut out around the target view and a card with an icon, a title and a text. It appears after its
// delay, is dismissed by a touch (as configured) and tells its listener when shown and dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseView extends FrameLayout {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout card;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView contentView;
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private View target;
    private boolean circleShape;
    private int shapePadding;
    private long delayMillis;
    private long fadeDurationMillis = 300;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch = true;
    private boolean dismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        maskPaint.setColor(Color.argb(0xDD, 0x20, 0x20, 0x20));
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        contentView = new TextView(context);
        titleView.setTextSize(20);
        iconView.setVisibility(GONE);
        card.addView(iconView);
        card.addView(titleView);
        card.addView(contentView);
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private float[] targetCircle() {
        int[] own = new int[2];
        int[] pos = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(pos);
        float cx = pos[0] - own[0] + target.getWidth() / 2f;
        float cy = pos[1] - own[1] + target.getHeight() / 2f;
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + shapePadding;
        return new float[] {cx, cy, radius};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The card goes to the half of the screen away from the target.
        if (target != null) {
            ((LayoutParams) card.getLayoutParams()).gravity =
                    targetCircle()[1] > getHeight() / 2f ? Gravity.TOP : Gravity.BOTTOM;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circleShape && target != null) {
            float[] circle = targetCircle();
            mask.addCircle(circle[0], circle[1], circle[2], Path.Direction.CW);
        }
        canvas.drawPath(mask, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = false;
            if (target != null) {
                float[] circle = targetCircle();
                onTarget = Math.hypot(event.getX() - circle[0], event.getY() - circle[1]) <= circle[2];
            }
            if (dismissOnTouch || (onTarget && dismissOnTargetTouch)) {
                hide();
            }
        }
        return true;
    }

    /** Removes the showcase and tells the listeners it was dismissed. */
    public void hide() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        animate().alpha(0f).setDuration(fadeDurationMillis).withEndAction(() -> {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            for (IShowcaseListener listener : new ArrayList<>(listeners)) {
                listener.onShowcaseDismissed(this);
            }
        }).start();
    }

    private void show(Activity activity) {
        setVisibility(INVISIBLE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        postDelayed(() -> {
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(fadeDurationMillis).start();
            for (IShowcaseListener listener : new ArrayList<>(listeners)) {
                listener.onShowcaseDisplayed(this);
            }
        }, delayMillis);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setTitleTextColor(int color) {
            view.titleView.setTextColor(color);
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        /** Text size of the content text, in sp. */
        public Builder setContentTextSize(int sp) {
            view.contentView.setTextSize(sp);
            return this;
        }

        /** Background colour of the card that holds the icon and texts. */
        public Builder setContentBackgroundColor(int color) {
            view.card.setBackgroundColor(color);
            return this;
        }

        /** Icon shown on the card above the title. */
        public Builder setIcon(Drawable icon) {
            view.iconView.setImageDrawable(icon);
            view.iconView.setVisibility(icon != null ? VISIBLE : GONE);
            return this;
        }

        /** Margins of the card in the screen, in pixels. */
        public Builder setContentMargins(int left, int top, int right, int bottom) {
            ((LayoutParams) view.card.getLayoutParams()).setMargins(left, top, right, bottom);
            return this;
        }

        /** Padding inside the card, in pixels. */
        public Builder setContentPadding(int left, int top, int right, int bottom) {
            view.card.setPadding(left, top, right, bottom);
            return this;
        }

        public Builder setMaskColour(int color) {
            view.maskPaint.setColor(color);
            return this;
        }

        /** Cuts a circle around the target out of the mask. */
        public Builder withCircleShape() {
            view.circleShape = true;
            return this;
        }

        /** Room between the target and the edge of its circle, in pixels. */
        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDelay(int delayInMillis) {
            view.delayMillis = delayInMillis;
            return this;
        }

        public Builder setFadeDuration(int fadeDurationInMillis) {
            view.fadeDurationMillis = fadeDurationInMillis;
            return this;
        }

        /** Whether a touch anywhere dismisses the showcase. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Whether a touch on the target dismisses the showcase. */
        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listeners.add(listener);
            return this;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}
