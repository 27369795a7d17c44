package processor;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the states of views and walks their children. The null view is the root: the screen,
 * whose children are the given root views.
 */
public class NodeProcessor {
    /**
     * Receives each child of a walked view
     */
    public interface ViewCallback {
        void trackView(View target, NodeProcessor processor, JSONObject json);
    }

    private final Collection<View> rootViews;

    public NodeProcessor(Collection<View> rootViews) {
        this.rootViews = rootViews;
    }

    /**
     * Gets the place and size of a view on the screen
     *
     * @param view The view, null for the screen
     * @return The state
     */
    public JSONObject getState(View view) {
        int[] location = new int[2];
        int width;
        int height;
        if (view == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            view.getLocationOnScreen(location);
            width = view.getWidth();
            height = view.getHeight();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("x", location[0]);
            json.put("y", location[1]);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Hands each child of a view to the callback. A parent's children come in drawing order
     * (lowest z first), since what is drawn after an ad covers it.
     *
     * @param view     The view, null for the root
     * @param json     The state of the view
     * @param callback The callback
     * @param isParent Whether the view is a parent of a tracked ad view
     */
    public void iterateChildren(View view, JSONObject json, ViewCallback callback, boolean isParent) {
        List<View> children = new ArrayList<View>();
        if (view == null) {
            children.addAll(rootViews);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(group.getChildAt(i));
            }
        }
        if (isParent) {
            children.sort(Comparator.comparingDouble(View::getZ));
        }
        for (View child : children) {
            callback.trackView(child, this, json);
        }
    }
}
