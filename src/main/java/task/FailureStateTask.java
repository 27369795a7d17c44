/*
 * Hands the failure state to every registered ad whose id is in the set. Unlike SuccessStateTask,
 * it neither compares against nor updates the provider's last state.
 */
package task;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Hands a failure tree to each ad that can't be seen
 */
public class FailureStateTask extends AsyncStateTask {
    /**
     * The set is kept as passed, not copied, so any change the caller makes before run() is seen
     * here.
     */
    private final HashSet<String> adIds;
    private final JSONObject state;
    private final long timestamp;

    public FailureStateTask(StateProvider provider, HashSet<String> adIds, JSONObject state,
            long timestamp) {
        super(provider);
        this.adIds = adIds;
        this.state = state;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        handToAds(adIds, state, timestamp);
    }
}
