// Stand-in for the small-bang library's SmallBangView (xyz.hanks.library.bang), which is not served
// here: a frame that wraps its child view. The app only holds it in a binding field.
package xyz.hanks.library.bang;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SmallBangView extends FrameLayout {

    public SmallBangView(Context context) {
        super(context);
    }

    public SmallBangView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
