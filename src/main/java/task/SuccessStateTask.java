package task;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Hands the tree of the visible ads to each of them, when it differs from the last state
 */
public class SuccessStateTask extends AsyncStateTask {
    private final HashSet<String> adIds;
    private final JSONObject state;
    private final long timestamp;

    public SuccessStateTask(StateProvider provider, HashSet<String> adIds, JSONObject state,
            long timestamp) {
        super(provider);
        // copied now: the caller clears its set once the task is submitted
        this.adIds = new HashSet<String>(adIds);
        this.state = state;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        JSONObject last = provider.getContextJson();
        if (last != null && last.toString().equals(state.toString())) {
            return;
        }
        provider.setContextJson(state);
        handToAds(adIds, state, timestamp);
    }
}
