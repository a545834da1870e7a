package app.target;

import app.lifecycle.LifecycleListener;

import app.request.Request;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.transition.Transition;

/**
 * Receives the callbacks of one image load and also follows lifecycle events through
 * LifecycleListener.
 */
public interface ImageTarget extends LifecycleListener {
    /**
     * The size arrives through the callback; removeCallback detaches one still pending.
     */
    void getSize(SizeCallback sizeCallback);

    Request getRequest();

    void onLoadCleared(@Nullable Drawable drawable);

    void onLoadFailed(@Nullable Drawable drawable);

    void onLoadStarted(@Nullable Drawable drawable);

    void onResourceReady(@NonNull Object obj, @Nullable Transition transition);

    void removeCallback(SizeCallback sizeCallback);

    void setRequest(Request request);
}
