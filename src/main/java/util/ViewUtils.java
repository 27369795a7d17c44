package util;

import android.view.View;

/**
 * View checks for the visibility tracker
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Gets the reason a view can't be seen
     *
     * @param view The view
     * @return The reason, null if there is none
     */
    public static String getVisibilityError(View view) {
        if (!view.isAttachedToWindow()) {
            return "notAttached";
        }
        if (view.getVisibility() != View.VISIBLE) {
            return "notVisible";
        }
        if (view.getAlpha() == 0f) {
            return "transparent";
        }
        return null;
    }

    /**
     * Tells whether a view can be seen and so belongs in the walked tree
     *
     * @param view The view
     * @return True when the view has no visibility error
     */
    public static boolean isTrackable(View view) {
        return getVisibilityError(view) == null;
    }
}
