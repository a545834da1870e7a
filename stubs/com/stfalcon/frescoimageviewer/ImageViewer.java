// Stand-in for com.github.stfalcon:frescoimageviewer (ImageViewer), which is not served here: a
// full-screen dialog that pages through the given images with Fresco drawees, over a background colour,
// with an optional overlay view. It offers no pinch-zoom or swipe-to-dismiss gestures; back or
// onDismiss() closes it.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    /** Gives the image address of one element of the list. */
    public interface Formatter<T> {
        String format(T t);
    }

    private final Dialog dialog;

    private <T> ImageViewer(Builder<T> builder) {
        dialog = new Dialog(builder.context, builder.hideStatusBar
                ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(builder.context);
        root.setBackgroundColor(builder.backgroundColor);
        ViewPager pager = new ViewPager(builder.context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                T item = builder.images.get(position);
                // This is a plain drawee. The library pages through zoomable drawees that take
                // pinch and double-tap zoom, so allowZooming changes nothing here.
                SimpleDraweeView drawee = new SimpleDraweeView(container.getContext());
                drawee.setImageURI(builder.formatter != null ? builder.formatter.format(item) : String.valueOf(item));
                container.addView(drawee);
                return drawee;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.startPosition);
        if (builder.imageChangeListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.imageChangeListener.onImageChange(position);
                }
            });
            builder.imageChangeListener.onImageChange(builder.startPosition);
        }
        root.addView(pager);
        if (builder.overlayView != null) {
            root.addView(builder.overlayView);
        }
        dialog.setContentView(root);
        // The window is made transparent so that the root's background colour is all that shows.
        // The library also fades that colour while an image is swiped away, and that never happens
        // here.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Closes the viewer. */
    public void onDismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;
        private boolean hideStatusBar = true;
        private int backgroundColor = Color.BLACK;
        private OnImageChangeListener imageChangeListener;
        private Formatter<T> formatter;
        private View overlayView;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> hideStatusBar(boolean shouldHide) {
            hideStatusBar = shouldHide;
            return this;
        }

        /** Accepted for the callers; this stand-in has no zoom gesture. */
        public Builder<T> allowZooming(boolean value) {
            return this;
        }

        /** Accepted for the callers; this stand-in has no swipe gesture. */
        public Builder<T> allowSwipeToDismiss(boolean value) {
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder<T> setBackgroundColorRes(int colorRes) {
            backgroundColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            imageChangeListener = listener;
            return this;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            overlayView = view;
            return this;
        }

        /** Builds the viewer and shows it, when there is an image to show. */
        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            if (!images.isEmpty()) {
                viewer.dialog.show();
            }
            return viewer;
        }
    }
}
