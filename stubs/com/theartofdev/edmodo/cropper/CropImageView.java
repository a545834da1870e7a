// Stand-in for com.theartofdev.edmodo:android-image-cropper (CropImageView), which is not served here:
// shows an image with a centred crop window of the requested aspect ratio and gives the cropped bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixAspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    void setOptions(CropShape shape, Guidelines lines, int aspectX, int aspectY, boolean fixAspectRatio) {
        this.cropShape = shape;
        this.guidelines = lines;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.fixAspectRatio = fixAspectRatio;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** The crop window in bitmap pixels: the whole image, or its largest centred part of the aspect ratio. */
    private Rect cropRect() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The window is fixed. Unlike the library's, the user cannot move or resize it, and
        // without a fixed ratio the crop is always the whole image, with aspectX and aspectY
        // ignored.
        if (!fixAspectRatio || aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, w, h);
        }
        int cw = w;
        int ch = (int) ((long) w * aspectY / aspectX);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * aspectX / aspectY);
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    /** The part of the image inside the crop window, resized to reqWidth x reqHeight when both are set. */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (bitmap == null) {
            return null;
        }
        Rect r = cropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        if (reqWidth > 0 && reqHeight > 0) {
            // The crop is scaled to exactly reqWidth x reqHeight, so it stretches when its aspect
            // ratio differs. By default the library resizes within those bounds and keeps the
            // aspect ratio.
            cropped = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
        }
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF window = new RectF(cropRect());
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(window, borderPaint);
        } else {
            canvas.drawRect(window, borderPaint);
        }
        // ON_TOUCH draws no lines here because this view takes no touch. The library shows the
        // guidelines while the window is being dragged.
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, borderPaint);
                canvas.drawLine(window.left, y, window.right, y, borderPaint);
            }
        }
    }
}
