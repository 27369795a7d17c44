/*
 * Drives the visibility tracker under Robolectric over a real view hierarchy and checks the JSON
 * state trees it hands to ads. setUp stacks four square views of distinct sizes in a frame layout
 * and registers the 300-pixel one as an ad, with the 30-pixel one as its friendly view. Each test
 * triggers reporting, either through the singleton's looper cycles or through direct reportViews
 * calls, then idles the main looper and calls awaitTasks before reading results, because the
 * states are produced on a background queue. Tree nodes are found by width, which is why every
 * view gets a different size.
 */
package ad.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.TrackedAd;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.iab.omid.library.fluctjp.walking.c_2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import registry.AdRegistry;
import task.AsyncStateTask;
import task.FlushStateTask;
import task.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class VisibilityTrackerTest {
    private Activity activity;
    private FrameLayout layout;
    private View under;
    private View adView;
    private View friendly;
    private View cover;
    private TrackedAd ad;
    /**
     * An array so the listener lambda in listen can write to it; index 0 is bumped on every tick
     * and index 1 keeps the count passed with the latest one.
     */
    private final int[] ticks = new int[2]; // tick count, last visible count

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        layout = new FrameLayout(activity);
        // Order matters: a FrameLayout draws later children on top, so under (40) lies beneath
        // adView while friendly (30) and cover (50) lie over it.
        under = add(40);
        adView = add(300);
        friendly = add(30);
        cover = add(50);
        activity.setContentView(layout);
        // Runs the pending layout pass so the views are attached and sized before the ad is
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        ad = register(adView);
        ad.addFriendlyView(friendly);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the singleton first, idles so its last posted work runs, detaches every active ad,
        // then drains the queue so no task from this test runs into the next.
        VisibilityTracker.getInstance().finish();
        shadowOf(Looper.getMainLooper()).idle();
        for (TrackedAd each : AdRegistry.getInstance().getActiveAds()) {
            each.detach();
        }
        awaitTasks();
    }

    private View add(int size) {
        View view = new View(activity);
        layout.addView(view, new FrameLayout.LayoutParams(size, size));
        return view;
    }

    private static TrackedAd register(View view) {
        TrackedAd trackedAd = new TrackedAd(view);
        trackedAd.attach();
        AdRegistry.getInstance().add(trackedAd);
        return trackedAd;
    }

    /** Waits until the tasks submitted so far have run: all queues share one thread. */
    private static void awaitTasks() throws Exception {
        // The latch is released only when the flush task calls setContextJson; since the queues
        // share one thread, by then every earlier task has run, and the 5-second limit turns a
        // hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        new TaskQueue().submit(new FlushStateTask(new AsyncStateTask.StateProvider() {
            public JSONObject getContextJson() {
                return null;
            }

            public void setContextJson(JSONObject value) {
                done.countDown();
            }
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void listen() {
        // Only the count is kept; the second argument is ignored.
        VisibilityTracker.getInstance().addTickListener((count, millis) -> {
            ticks[0]++;
            ticks[1] = count;
        });
    }

    /**
     * Preorder walk, root first; a node with no children array is treated as a leaf.
     */
    private static List<JSONObject> nodes(JSONObject tree, List<JSONObject> into) {
        into.add(tree);
        JSONArray children = tree.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            nodes(children.optJSONObject(i), into);
        }
        return into;
    }

    /**
     * Returns the first node in preorder with the given width; optInt yields 0 when width is
     * absent, so asking for width 0 would match such nodes.
     */
    private static JSONObject nodeOfWidth(JSONObject tree, int width) {
        for (JSONObject node : nodes(tree, new ArrayList<JSONObject>())) {
            if (node.optInt("width") == width) {
                return node;
            }
        }
        return null;
    }

    @Test
    public void visibleAdGetsTheTreeAndDetachedAdItsReason() throws Exception {
        // This view never joins the layout, so its ad must fail and get a failure tree instead of
        // the walked one.
        TrackedAd detached = register(new View(activity));
        listen();
        // start only schedules the first cycle; idle runs it on the main looper and awaitTasks
        // waits for the background work that hands states to the ads.
        VisibilityTracker.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        awaitTasks();

        JSONObject tree = ad.getLastState();
        assertEquals(ad.getAdId(), nodeOfWidth(tree, 300).getString("adId"));
        assertEquals(ad.getAdId(), nodeOfWidth(tree, 30).getJSONArray("adIds").getString(0));
        // The cover, drawn over the ad, is kept in the tree, while the view under the ad is left
        // out.
        assertTrue(nodeOfWidth(tree, 50) != null); // obstruction
        assertNull(nodeOfWidth(tree, 40)); // underlying
        // A failed ad's tree holds one child carrying its adId and the reason.
        JSONObject failure = detached.getLastState().getJSONArray("children").getJSONObject(0);
        assertEquals(detached.getAdId(), failure.getString("adId"));
        assertEquals("noWindowFocus", failure.getString("notVisibleReason"));
        // One cycle ran, and the count passed to the listener equals every node of the tree except
        // the root.
        assertEquals(1, ticks[0]);
        assertEquals(nodes(tree, new ArrayList<JSONObject>()).size() - 1, ticks[1]);
    }

    @Test
    public void mapperStatesAndErrors() {
        FrameLayout hidden = new FrameLayout(activity);
        // The parent is hidden while inHidden keeps its own VISIBLE state, yet the mapper is
        // expected to report notVisible for it.
        hidden.setVisibility(View.INVISIBLE);
        View inHidden = new View(activity);
        hidden.addView(inHidden);
        layout.addView(hidden);
        TrackedAd hiddenAd = register(inHidden);
        // An ad with no view at all gets noAdView and maps to no view.
        TrackedAd goneAd = register(null);
        View clear = add(20);
        // Zero alpha gives transparent, the same reason ViewUtils.getVisibilityError returns.
        clear.setAlpha(0f);
        TrackedAd clearAd = register(clear);

        AdViewMapper mapper = new AdViewMapper();
        mapper.scanAdViews();
        assertEquals("notVisible", mapper.getErrorReason(hiddenAd.getAdId()));
        assertEquals("noAdView", mapper.getErrorReason(goneAd.getAdId()));
        assertNull(mapper.getViewForAd(goneAd.getAdId()));
        assertEquals("transparent", mapper.getErrorReason(clearAd.getAdId()));
        // Before setObstructed the layout is a parent and the lower view an underlying one; after
        // it the cover turns into an obstruction while the layout keeps its state.
        assertEquals(c_2.PARENT_VIEW, mapper.getViewState(layout));
        assertEquals(c_2.UNDERLYING_VIEW, mapper.getViewState(under));
        mapper.setObstructed();
        assertEquals(c_2.OBSTRUCTION_VIEW, mapper.getViewState(cover));
        assertEquals(c_2.PARENT_VIEW, mapper.getViewState(layout));
    }

    @Test
    public void unchangedTreeIsNotHandedTwiceAndNoVisibleAdFlushes() throws Exception {
        // A fresh tracker rather than the singleton: reportViews runs one pass at once, without
        // looper scheduling.
        VisibilityTracker tracker = new VisibilityTracker();
        tracker.reportViews();
        awaitTasks();
        JSONObject first = ad.getLastState();
        long firstTime = ad.getLastTimestamp();
        // The second pass sees the same tree and hands nothing on, so the timestamp stays put.
        tracker.reportViews();
        awaitTasks();
        assertEquals(firstTime, ad.getLastTimestamp());

        // Hiding the ad makes the next state a different one, carrying notVisible.
        adView.setVisibility(View.INVISIBLE);
        tracker.reportViews();
        awaitTasks();
        assertTrue(ad.getLastState().toString().contains("notVisible"));
        // Shown again, the tree equals the first in content but is handed on anew, because it
        // differs from the state just before.
        adView.setVisibility(View.VISIBLE);
        tracker.reportViews();
        awaitTasks();
        assertEquals(first.toString(), ad.getLastState().toString());
        assertNotEquals(firstTime, ad.getLastTimestamp());
    }

    @Test
    public void finishStopsTheCyclesAndFlushes() throws Exception {
        VisibilityTracker tracker = VisibilityTracker.getInstance();
        listen();
        tracker.start();
        // Advancing the looper 400 ms of simulated time gives exactly three cycles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, ticks[0]);
        awaitTasks();
        long firstTime = ad.getLastTimestamp();

        tracker.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // A second listener is added to the same array; since neither moves ticks[0] during a
        // further second, no cycle ran after finish.
        listen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, ticks[0]);
        // flushed: the same tree is handed on again
        tracker.reportViews();
        awaitTasks();
        assertNotEquals(firstTime, ad.getLastTimestamp());
        assertFalse(ad.getLastState().has("notVisibleReason"));
    }
}
