package registry;

import ad.TrackedAd;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ads that are registered with the visibility tracker
 */
public class AdRegistry {
    private static final AdRegistry instance = new AdRegistry();

    // read from the task thread as well as the main thread
    private final Collection<TrackedAd> ads = new CopyOnWriteArrayList<TrackedAd>();

    public static AdRegistry getInstance() {
        return instance;
    }

    /**
     * Registers an ad
     *
     * @param ad The ad
     */
    public void add(TrackedAd ad) {
        ads.add(ad);
    }

    public Collection<TrackedAd> getActiveAds() {
        return ads;
    }
}
