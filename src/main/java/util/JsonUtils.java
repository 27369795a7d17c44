package util;

import ad.tracking.AdViewMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the state trees of the visibility tracker
 */
public final class JsonUtils {
    private static final String CHILDREN = "children";

    private JsonUtils() {
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void setAdId(JSONObject json, String adId) {
        put(json, "adId", adId);
    }

    public static void setNotVisibleReason(JSONObject json, String reason) {
        put(json, "notVisibleReason", reason);
    }

    /**
     * Appends a child to the children array of a node
     *
     * @param json  The node
     * @param child The child node
     */
    public static void addChild(JSONObject json, JSONObject child) {
        JSONArray children = json.optJSONArray(CHILDREN);
        if (children == null) {
            children = new JSONArray();
            put(json, CHILDREN, children);
        }
        children.put(child);
    }

    /**
     * Records on a node the ids of the ads that list its view as theirs
     *
     * @param json    The node
     * @param session The view session
     */
    public static void addViewSession(JSONObject json, AdViewMapper.ViewSession session) {
        put(json, "adIds", new JSONArray(session.getIds()));
    }

    /**
     * Finishes a tree before it is sent: its root always has a children array
     *
     * @param json The root of the tree
     */
    public static void completeTree(JSONObject json) {
        if (!json.has(CHILDREN)) {
            put(json, CHILDREN, new JSONArray());
        }
    }
}
