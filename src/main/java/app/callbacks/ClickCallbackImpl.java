package app.callbacks;

/**
 * The click listener that data binding generates for a layout's {@code android:onClick}: it hands
 * the click to its binding with the source id the binding gave it.
 */
public final class ClickCallbackImpl implements android.view.View.OnClickListener {
    final ClickCallback mListener;
    final int mSourceId;

    public ClickCallbackImpl(ClickCallback listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View view) {
        mListener._internalCallbackOnClick(mSourceId, view);
    }

    public interface ClickCallback {
        void _internalCallbackOnClick(int sourceId, android.view.View view);
    }
}
