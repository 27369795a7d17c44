package ad.tracking;

import static org.robolectric.Shadows.shadowOf;

import ad.TrackedAd;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import registry.AdRegistry;

/**
 * The visibility tracker's start under Robolectric: an activity with an ad view, its friendly
 * view and a view over it, and a second ad whose view is detached; prints what the tracker
 * gave each ad and what its tick listener heard.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void start() throws Exception {
        // setup() leaves the window without focus, which a device gives a resumed activity
        Activity activity = Robolectric.buildActivity(Activity.class).setup()
                .windowFocusChanged(true).get();
        FrameLayout layout = new FrameLayout(activity);
        View adView = new View(activity);
        View closeButton = new View(activity);
        View cover = new View(activity);
        layout.addView(adView, new FrameLayout.LayoutParams(300, 250));
        layout.addView(closeButton, new FrameLayout.LayoutParams(30, 30));
        layout.addView(cover, new FrameLayout.LayoutParams(320, 60));
        activity.setContentView(layout);

        TrackedAd ad = new TrackedAd(adView);
        ad.addFriendlyView(closeButton);
        TrackedAd detachedAd = new TrackedAd(new View(activity));
        for (TrackedAd each : new TrackedAd[] {ad, detachedAd}) {
            each.attach();
            AdRegistry.getInstance().add(each);
        }

        AtomicInteger ticks = new AtomicInteger();
        AtomicInteger lastCount = new AtomicInteger();
        AtomicLong totalMillis = new AtomicLong();
        VisibilityTracker tracker = VisibilityTracker.getInstance();
        tracker.addTickListener((count, millis) -> {
            ticks.incrementAndGet();
            lastCount.set(count);
            totalMillis.addAndGet(millis);
        });
        tracker.start();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50); // the state tasks run on their own thread
        }
        System.out.println("ticks: " + ticks + ", visible views in the last: " + lastCount
                + ", total ms: " + totalMillis);
        System.out.println("ad " + ad.getAdId() + ": " + ad.getLastState());
        System.out.println("detached ad " + detachedAd.getAdId() + ": "
                + detachedAd.getLastState());
        tracker.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
