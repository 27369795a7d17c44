package registry;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A view that an ad lists as its own, held weakly
 */
public class TrackedView {
    private final WeakReference<View> viewRef;

    public TrackedView(View view) {
        viewRef = new WeakReference<View>(view);
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }
}
