package task;

import ad.TrackedAd;

import java.util.Set;

import org.json.JSONObject;

import registry.AdRegistry;

/**
 * A state task, run off the main thread by a {@link TaskQueue}
 */
public abstract class AsyncStateTask implements Runnable {
    /**
     * Keeps the last state that was handed to the ads
     */
    public interface StateProvider {
        JSONObject getContextJson();

        void setContextJson(JSONObject value);
    }

    protected final StateProvider provider;

    protected AsyncStateTask(StateProvider provider) {
        this.provider = provider;
    }

    /**
     * Hands a state to each registered ad whose id is in the set
     */
    protected static void handToAds(Set<String> adIds, JSONObject state, long timestamp) {
        for (TrackedAd ad : AdRegistry.getInstance().getActiveAds()) {
            if (adIds.contains(ad.getAdId())) {
                ad.setLastState(state, timestamp);
            }
        }
    }
}
