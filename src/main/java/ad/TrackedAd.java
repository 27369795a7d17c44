package ad;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import registry.TrackedView;

/**
 * An ad in front of the visibility tracker: its view, the friendly views it lists, and the last
 * state the tracker handed it
 */
public class TrackedAd {
    private final String adId = UUID.randomUUID().toString();
    private final WeakReference<View> adView; // held weakly
    private final List<TrackedView> trackedViews = new CopyOnWriteArrayList<TrackedView>();
    private volatile boolean attached;
    private JSONObject lastState;
    private long lastTimestamp;

    /**
     * Creates an ad for the given view
     *
     * @param adView The ad view
     */
    public TrackedAd(View adView) {
        this.adView = new WeakReference<View>(adView);
    }

    public String getAdId() {
        return adId;
    }

    /**
     * Gets the ad view
     *
     * @return The ad view, null once it is gone
     */
    public View getAdView() {
        return adView.get();
    }

    /**
     * Lists a friendly view of this ad
     *
     * @param view The friendly view
     */
    public void addFriendlyView(View view) {
        trackedViews.add(new TrackedView(view));
    }

    public List<TrackedView> getTrackedViews() {
        return trackedViews;
    }

    /**
     * Puts the ad in front of the tracker
     */
    public void attach() {
        attached = true;
    }

    /**
     * Takes the ad away from the tracker
     */
    public void detach() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Keeps the state the tracker hands this ad
     *
     * @param state     The state tree
     * @param timestamp The timestamp of the state
     */
    public synchronized void setLastState(JSONObject state, long timestamp) {
        lastState = state;
        lastTimestamp = timestamp;
    }

    public synchronized JSONObject getLastState() {
        return lastState;
    }

    public synchronized long getLastTimestamp() {
        return lastTimestamp;
    }
}
