// Stand-in for com.github.varunest:sparkbutton (SparkButton), which is not served here: a star toggle.
// A click flips its state and reports it to the SparkEventListener (a click listener set by the app
// replaces that); playAnimation() pops the star and reports the animation's start and end.
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SparkButton extends FrameLayout {

    private final ImageView imageView;
    private boolean checked;
    private SparkEventListener listener;

    public SparkButton(Context context) {
        this(context, null);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        showState();
        setOnClickListener(v -> {
            setChecked(!checked);
            if (listener != null) {
                listener.onEvent(imageView, checked);
            }
            if (checked) {
                playAnimation();
            }
        });
    }

    private void showState() {
        imageView.setImageResource(checked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEventListener(SparkEventListener listener) {
        this.listener = listener;
    }

    public void playAnimation() {
        imageView.animate().cancel();
        imageView.setScaleX(0f);
        imageView.setScaleY(0f);
        imageView.animate().scaleX(1f).scaleY(1f).setDuration(300)
                .withStartAction(() -> {
                    if (listener != null) {
                        listener.onEventAnimationStart(imageView, checked);
                    }
                })
                .withEndAction(() -> {
                    if (listener != null) {
                        listener.onEventAnimationEnd(imageView, checked);
                    }
                })
                .start();
    }
}
