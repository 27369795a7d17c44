package ad.tracking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.iab.omid.library.fluctjp.walking.c_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import processor.NodeProcessor;
import processor.NodeProcessorFactory;
import task.TaskQueue;
import util.JsonUtils;
import util.TimeUtils;
import util.ViewUtils;

/**
 * A class that tracks visibility state of the ad views and reports it to
 * the registered {@link TickListener}s
 */
public class VisibilityTracker implements NodeProcessor.ViewCallback {
    /**
     * The inner tick listener
     */
    public static interface TickListener {
        /**
         * Event callback for ticking
         *
         * @param visibleViewCount The visible view count
         * @param tickMills  The elapsed time of the cycle in milliseconds
         */
        void onTick(int visibleViewCount, long tickMills);
    }

    /**
     * The second level tick listener
     */
    public static interface ViewTickListener extends TickListener {
        /**
         * Native tick event
         *
         * @param visibleViewCount The visible view count
         * @param tickNanos  The elapsed time of the cycle in nanoseconds
         */
        void onTickWithElapsed(int visibleViewCount, long tickNanos);
    }

    private static VisibilityTracker instance; // tracker instance

    private static Handler mainHandler; // the main handler

    private static Handler timerHandler; // the timer handler

    /**
     * Internal update runnable
     */
    private static final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            VisibilityTracker.getInstance().runCycle();
        }
    };

    /**
     * Internal timer runnable
     */
    private static final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // cancelTimer nulls timerHandler, so a tick that was already queued stops the chain
            // here instead of re-posting. cancelTimer does not remove an updateRunnable that is
            // already queued, so that one still runs once.
            if (timerHandler != null) {
                timerHandler.post(updateRunnable);
                // Re-posts itself, so a cycle runs about five times a second until the timer is
                // cancelled.
                timerHandler.postDelayed(timerRunnable, 200); // 200 MILLIS
            }
        }
    };

    static {
        // The instance is created eagerly. A null timerHandler means the timer is not running;
        // startTimer and cancelTimer rely on this.
        instance = new VisibilityTracker();
        mainHandler = new Handler(Looper.getMainLooper());
        timerHandler = null;
    }

    private List<TickListener> listeners; // the registered listeners
    private AdViewMapper viewRegistry; // the ad view registry
    private NodeProcessorFactory processorFactory; // the node processor factory
    private long startNanos; // the start time
    private int visibleCount; // the visible counter

    private AdSessionSender sessionSender; // the tracking message queue

    /**
     * Package-private constructor
     */
    VisibilityTracker() {
        listeners = new ArrayList<TickListener>();
        viewRegistry = new AdViewMapper();
        processorFactory = new NodeProcessorFactory();
        sessionSender = new AdSessionSender(new TaskQueue());
    }

    /**
     * Dispatches notification to registered listeners
     *
     * @param elapsedNanos The elapsed nano seconds
     */
    private void dispatchTick(long elapsedNanos) {
        // Every listener gets the elapsed time truncated to milliseconds. A ViewTickListener also
        // gets the raw nanoseconds. For example, 1,500,000 ns gives onTick 1 and onTickWithElapsed
        // 1500000.
        if (listeners.size() > 0) {
            for (TickListener listener : listeners) {
                listener.onTick(visibleCount, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
                // if this is the 2nd level listener
                if (listener instanceof ViewTickListener) {
                    ((ViewTickListener) listener).onTickWithElapsed(visibleCount, elapsedNanos);
                }
            }
        }

    }

    /**
     * Adds a tracked view raw json object
     *
     * @param view    The target view to track
     * @param processor The node processor
     * @param object The raw json object
     * @param state   The view state
     */
    private void processTrackedView(
            View view,
            NodeProcessor processor,
            JSONObject object, c_2 state
    ) {
        // Only PARENT_VIEW walks the children as a parent. Every other state passes false.
        boolean isParent = (state == c_2.PARENT_VIEW);
        processor.iterateChildren(view, object, this, isParent);
    }

    /**
     * Tries to attach ad id to the view object
     *
     * @param target     The target view object
     * @param jsonObject The current ad session json
     */
    private boolean attachAdId(View target, JSONObject jsonObject) {
        // takeAdId removes the mapping, so a given ad view is tagged at most once per cycle.
        // Setting the obstructed flag makes every later non-parent view report OBSTRUCTION_VIEW
        // instead of UNDERLYING_VIEW, until reset.
        boolean result = false;

        /**
         * Attach the ad id if the view is an ad view
         */
        String adId = viewRegistry.takeAdId(target);
        if (adId != null) {
            JsonUtils.setAdId(jsonObject, adId);
            viewRegistry.setObstructed();
            result = true;
        }

        return result;
    }

    /**
     * Attaches additional session info if available
     *
     * @param target     The target view object
     * @param jsonObject The current ad session json
     */
    private void attachSessionInfo(View target, JSONObject jsonObject) {
        // takeSession removes the entry, so session info is attached to a view only the first time
        // it is met in a cycle.
        AdViewMapper.ViewSession viewSession = viewRegistry.takeSession(target);
        if (viewSession != null) {
            JsonUtils.addViewSession(jsonObject, viewSession);
        }
    }

    /**
     * A child is added only when the ad has an error reason. For a "noAdView" error there is no
     * entry in idToView, so adView is null here.
     */
    private void attachAdData(String adId, View adView, JSONObject object) {
        NodeProcessor viewProcessor = processorFactory.getViewProcessor();
        String error = viewRegistry.getErrorReason(adId);
        if (error != null) {
            JSONObject data = viewProcessor.getState(adView);
            JsonUtils.setAdId(data, adId);
            JsonUtils.setNotVisibleReason(data, error);
            JsonUtils.addChild(object, data);
        }
    }

    /**
     * Returns the shared instance
     *
     * @return The shared instance
     */
    public static VisibilityTracker getInstance() {
        return instance;
    }

    /**
     * The run-cycle implementation
     *
     */
    private void runCycle() {
        // The order matters. Resetting first makes the elapsed time cover only reportViews, and
        // the tick reports the count that this walk produced.
        resetCounters();
        reportViews();
        reportElapsed();
    }

    /**
     * Resets the visible reports
     *
     */
    private void resetCounters() {
        visibleCount = 0;
        startNanos = TimeUtils.nanoTime();
    }

    /**
     * Reports elapsed time
     *
     */
    private void reportElapsed() {
        long elapse = TimeUtils.nanoTime() - startNanos;
        dispatchTick(elapse);
    }

    /**
     * Starts the visibility timer
     *
     */
    private void startTimer() {
        // The guard makes repeated start() calls a no-op. The first cycle runs right away and the
        // next one about 200 ms later.
        if (timerHandler == null) {
            timerHandler = new Handler(Looper.getMainLooper());
            timerHandler.post(updateRunnable);
            timerHandler.postDelayed(timerRunnable, 200);
        }
    }

    /**
     * Cancels the visibility timer
     *
     */
    private void cancelTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
        }
    }

    // -------------------------------------------------
    // NodeProcessor.ViewCallback
    // -------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void trackView(View target, NodeProcessor processor, JSONObject json) {
        // Untrackable views are skipped together with their subtree and are not counted.
        if (!ViewUtils.isTrackable(target)) {
            return;
        }
        /**
         * If this is an underlying view, then we discard it
         */
        c_2 state = viewRegistry.getViewState(target);
        // A view that is neither an ancestor of a valid ad view nor met after one is dropped here
        // with its subtree.
        if (state == c_2.UNDERLYING_VIEW) {
            return;
        }


        /**
         * Adds the state of this view to the parent json
         */
        JSONObject jsonObject = processor.getState(target);
        JsonUtils.addChild(json, jsonObject);

        // An ad view is a leaf in the reported tree: its children are not walked. Any view that
        // reaches this point is counted, ad views included.
        if (!attachAdId(target, jsonObject)) {
            attachSessionInfo(target, jsonObject);
            processTrackedView(target, processor, jsonObject, state);
        }
        ++visibleCount;
    }

    // -------------------------------------------------
    // Public Methods
    // -------------------------------------------------
    /**
     * Registers a tick listener
     *
     * @param listener The listener
     */
    public void addTickListener(TickListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the visibility tracker
     */
    public void start() {
        startTimer();
    }

    /**
     * Stops the visibility tracker
     */
    public void finish() {
        // Listeners are dropped right away. The final flush is posted to the main thread, so it
        // runs after any cycle that is already queued there.
        stopTimer();
        listeners.clear();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sessionSender.flush();
            }
        });
    }

    /**
     * Stop timer
     */
    public void stopTimer() {
        cancelTimer();
    }

    @VisibleForTesting
    void reportViews() {
        // Scanning must come first because it fills the registry that the rest of this method
        // reads. The one timestamp is shared by every message sent in this cycle.
        viewRegistry.scanAdViews();

        long timestamp = TimeUtils.nanoTime();

        NodeProcessor rootProcessor = processorFactory.getRootProcessor();

        /**
         * Handle for views with ads that can't be processed
         */
        if (viewRegistry.getInvalidIds().size() > 0) {
            // Each ad with an error gets its own failure message whose id set holds only that ad.
            for (String adId : viewRegistry.getInvalidIds()) {
                JSONObject entry = rootProcessor.getState(null);

                View adView = viewRegistry.getViewForAd(adId);
                attachAdData(adId, adView, entry);

                JsonUtils.completeTree(entry);

                HashSet<String> idSet = new HashSet<String>();
                idSet.add(adId);
                sessionSender.sendFailure(entry, idSet, timestamp);
            }
        }

        /**
         * Walk from the root and send the visible ad sessions,
         * or flush when there are none
         */
        if (viewRegistry.getValidIds().size() > 0) {
            // All visible ads are reported together in one tree walked from the root.
            JSONObject object = rootProcessor.getState(null);
            processTrackedView(null, rootProcessor, object, c_2.PARENT_VIEW);
            JsonUtils.completeTree(object);
            sessionSender.sendSuccess(object, viewRegistry.getValidIds(), timestamp);
        } else {
            // When there are no visible ads, a flush is submitted instead of a success message.
            sessionSender.flush();
        }

        // reset the registry
        viewRegistry.reset();
    }
}
