// Stand-in for com.github.vipulasri:timelineview (TimelineView), which is not served here: a vertical
// timeline cell that draws a marker with a line above and below it, the lines hidden at the ends.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    private static final int NORMAL = 0;
    private static final int START = 1;
    private static final int END = 2;
    private static final int ONLY_ONE = 3;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable marker;
    private int startLineColor = Color.GRAY;
    private int endLineColor = Color.GRAY;
    private boolean showStartLine = true;
    private boolean showEndLine = true;
    private final float markerSize;
    private final float lineWidth;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout attributes are ignored here: the marker is always 20dp, lines are 2dp wide and
        // both line colours start grey. The library instead reads the marker, its size, the line
        // width and the line colours from the view's XML attributes.
        float density = context.getResources().getDisplayMetrics().density;
        markerSize = 20 * density;
        lineWidth = 2 * density;
    }

    /** The row type for a position: the first and last rows draw no line beyond their marker. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) {
            return ONLY_ONE;
        } else if (position == 0) {
            return START;
        } else if (position == totalSize - 1) {
            return END;
        }
        return NORMAL;
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setStartLineColor(int color, int viewType) {
        startLineColor = color;
        initLine(viewType);
    }

    public void setEndLineColor(int color, int viewType) {
        endLineColor = color;
        initLine(viewType);
    }

    public void initLine(int viewType) {
        showStartLine = viewType != START && viewType != ONLY_ONE;
        showEndLine = viewType != END && viewType != ONLY_ONE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = Math.min(markerSize, Math.min(getWidth(), getHeight())) / 2f;
        linePaint.setStrokeWidth(lineWidth);
        if (showStartLine) {
            linePaint.setColor(startLineColor);
            canvas.drawLine(cx, 0, cx, cy - half, linePaint);
        }
        if (showEndLine) {
            linePaint.setColor(endLineColor);
            canvas.drawLine(cx, cy + half, cx, getHeight(), linePaint);
        }
        if (marker != null) {
            marker.setBounds((int) (cx - half), (int) (cy - half), (int) (cx + half), (int) (cy + half));
            marker.draw(canvas);
        }
    }
}
