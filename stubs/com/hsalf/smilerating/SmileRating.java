// Stand-in for com.github.sujithkanna:smileyrating (SmileRating), which is not served here: a row of
// five faces, from terrible to great; tapping one selects it and reports its level (1-5) to the listener.
package com.hsalf.smilerating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {

    public interface OnRatingSelectedListener {
        void onRatingSelected(int level, boolean reselected);
    }

    private static final String[] FACES = {"\uD83D\uDE16", "\uD83D\uDE1E", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE04"};

    private OnRatingSelectedListener onRatingSelectedListener;
    private int rating;

    public SmileRating(Context context) {
        this(context, null);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < FACES.length; i++) {
            final int level = i + 1;
            TextView face = new TextView(context);
            face.setText(FACES[i]);
            face.setTextSize(32);
            face.setGravity(Gravity.CENTER);
            face.setAlpha(0.5f);
            face.setOnClickListener(v -> select(level));
            addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void select(int level) {
        boolean reselected = level == rating;
        rating = level;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == level - 1 ? 1f : 0.5f);
        }
        if (onRatingSelectedListener != null) {
            onRatingSelectedListener.onRatingSelected(level, reselected);
        }
    }

    public void setOnRatingSelectedListener(OnRatingSelectedListener listener) {
        onRatingSelectedListener = listener;
    }

    /** The selected level, 1 to 5, or 0 while none is selected. */
    public int getRating() {
        return rating;
    }
}
