/*
 * Declares an image-load target: size reporting, holding its Request, and load start, failure,
 * clear and ready callbacks, plus Glide's start, stop and destroy lifecycle calls inherited from
 * LifecycleListener.
 */
package app.target;

import com.bumptech.glide.manager.LifecycleListener;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

public interface ImageTarget extends LifecycleListener {
    void getSize(SizeReadyCallback sizeCallback);

    Request getRequest();

    void onLoadCleared(@Nullable Drawable drawable);

    void onLoadFailed(@Nullable Drawable drawable);

    void onLoadStarted(@Nullable Drawable drawable);

    /**
     * The loaded resource is an untyped Object and the transition a raw Transition, so
     * implementers cast to the type they expect.
     */
    void onResourceReady(@NonNull Object resource, @Nullable Transition transition);

    void removeCallback(SizeReadyCallback sizeCallback);

    void setRequest(Request request);
}
