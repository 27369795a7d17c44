package ad.tracking;

import android.view.View;
import android.view.ViewParent;

import ad.TrackedAd;

import com.iab.omid.library.fluctjp.walking.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import registry.AdRegistry;
import registry.TrackedView;
import util.ViewUtils;

/**
 * A class which knows how to map between views and ads
 */
public class AdViewMapper {

    /**
     * A class that stores a tracked view
     * and the identifiers of the ads that list it
     */
    public static class ViewSession {
        /**
         * A view listed by several ads keeps one ViewSession. The ids collect every listing ad,
         * duplicates included.
         */
        private final TrackedView trackedView; // the tracked view
        private final ArrayList<String> ids; // the ad identifiers

        public ViewSession(TrackedView trackedView, String adId) {
            this.trackedView = trackedView;
            this.ids = new ArrayList<String>();
            addId(adId);
        }

        /**
         * Gets the tracked view
         *
         * @return The tracked view
         */
        public TrackedView getTrackedView() {
            return trackedView;
        }

        /**
         * Adds another ad id
         *
         * @param adId The ad id to add
         */
        public void addId(String adId) {
            ids.add(adId);
        }

        /**
         * Returns the ids assoicated with the view
         *
         * @return The ad identifier list
         */
        public ArrayList<String> getIds() {
            return ids;
        }
    }

    /**
     * Filled only for ads whose whole view chain has no visibility error.
     */
    private final HashMap<View, String> viewToAdId; // view to ad id
    private final HashMap<View, ViewSession> viewToSession; // view to session
    /**
     * Filled only for ads that have a view and an error.
     */
    private final HashMap<String, View> idToView; // ad id to view
    /**
     * The ad views of valid ads and all their ancestors. The tree walk uses this set to keep
     * descending toward them.
     */
    private final HashSet<View> parentViews; // the parent views
    private final HashSet<String> validIds; // valid ad ids
    private final HashSet<String> invalidIds; // invalid Ids
    private final HashMap<String, String> errorByAd; // error messages by Ads

    /**
     * Becomes true once the walk has reached an ad view. It is cleared only by reset.
     */
    private boolean obstructed; // the obstruction flag

    /**
     * Creates an empty mapper
     */
    public AdViewMapper() {
        viewToAdId = new HashMap<View, String>();
        viewToSession = new HashMap<View, ViewSession>();
        idToView = new HashMap<String, View>();
        parentViews = new HashSet<View>();
        validIds = new HashSet<String>();
        invalidIds = new HashSet<String>();
        errorByAd = new HashMap<String, String>();
    }

    // ---------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------

    private void addSessionsFor(TrackedAd ad) {
        for (TrackedView trackedView : ad.getTrackedViews()) {
            addViewSession(trackedView, ad);
        }
    }

    /**
     * Adds a tracked view with
     * a given ad. Note that the tracked view holds a weak reference to
     * the view
     *
     * @param trackedView The tracked view
     * @param ad        The ad that lists the tracked view
     */
    private void addViewSession(TrackedView trackedView, TrackedAd ad) {
        // The view is held weakly. Once it has been collected, this tracked view adds nothing.
        View adView = trackedView.getViewRef().get();
        if (adView == null) {
            return;
        }

        ViewSession session = viewToSession.get(adView);
        if (session != null) {
            session.addId(ad.getAdId());
        } else {
            session = new ViewSession(trackedView, ad.getAdId());
            viewToSession.put(adView, session);
        }
    }

    /**
     * Walks the parent hierachy looking for visibility errors
     *
     * @param target The target view
     * @return The error reason, null if there is none
     */
    private String findVisibilityError(View target) {
        // A view without window focus fails before its hierarchy is checked.
        if (!target.hasWindowFocus()) {
            return "noWindowFocus";
        }

        HashSet<View> visitedViews = new HashSet<View>();
        View cursorView = target;
        while (cursorView != null) {
            // The first error found on the target or on any ancestor wins, and the walk stops
            // there.
            String error = ViewUtils.getVisibilityError(cursorView);
            if (error != null) {
                return error;
            }

            // add the current view to the visited set
            visitedViews.add(cursorView);

            // advance on the view hierachy
            ViewParent parentView = cursorView.getParent();
            // The walk ends at the first parent that is not a View, the top of the hierarchy.
            if (parentView instanceof View) {
                cursorView = (View) parentView;
            } else {
                cursorView = null;
            }
        }

        // add the visted views to the parent
        parentViews.addAll(visitedViews);
        return null;
    }

    // ---------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------

    /**
     * Looks up and removes the ad id of the view
     *
     * @param adView The AdView
     * @return The ad id, null otherwise
     */
    public String takeAdId(View adView) {
        // Returns at once when the map is empty, which is the common case once every ad view has
        // been taken.
        if (viewToAdId.size() == 0) {
            return null;
        }

        String adId = viewToAdId.get(adView);
        if (adId != null) {
            viewToAdId.remove(adView);
        }
        return adId;
    }

    /**
     * Looks up errors
     *
     * @param adId The id of ad
     * @return The error, null otherwise
     */
    public String getErrorReason(String adId) {
        return errorByAd.get(adId);
    }

    /**
     * Gets the ad identifiers for the visible ad views
     *
     * @return The valid identifier set
     */
    public HashSet<String> getValidIds() {
        return validIds;
    }

    /**
     * Gets the View by id
     *
     * @param adId The id of the ad
     * @return The associated view
     */
    public View getViewForAd(String adId) {
        return idToView.get(adId);
    }

    /**
     * Looks up and removes the current session on the view
     *
     * @param adView The adView
     * @return The session, null if none is found
     */
    public ViewSession takeSession(View adView) {
        ViewSession session = viewToSession.get(adView);
        if (session != null) {
            viewToSession.remove(adView);
        }
        return session;
    }

    /**
     * Gets the ad identifiers of the ads with an error.
     *
     * @return invalidIds The invalid identifier set
     */
    public HashSet<String> getInvalidIds() {
        return invalidIds;
    }

    /**
     * Determines the view state
     *
     * @param target The given view
     * @return The view state
     */
    public c_2 getViewState(View target) {
        // Precedence is parent, then obstructed, then underlying. A parent view stays PARENT_VIEW
        // even after an ad view has been seen.
        if (parentViews.contains(target)) {
            return c_2.PARENT_VIEW;
        } else if (obstructed) {
            return c_2.OBSTRUCTION_VIEW;
        } else {
            return c_2.UNDERLYING_VIEW;
        }
    }

    /**
     * Scans the registry and updates
     */
    public void scanAdViews() {
        AdRegistry registry = AdRegistry.getInstance();
        // With no registry, nothing is added, so reportViews only flushes.
        if (registry == null) {
            return;
        }

        for (TrackedAd ad : registry.getActiveAds()) {
            View adView = ad.getAdView();
            boolean adAttached = ad.isAttached();
            // Ads that are not attached are skipped entirely. They are in neither the valid set
            // nor the error set.
            if (adAttached) {
                String adId = ad.getAdId();
                if (adView != null) {
                    String error = findVisibilityError(adView);
                    // valid adId
                    if (error == null) {
                        // A valid ad is recorded by id and by view, and every tracked view it
                        // lists is added as a session.
                        validIds.add(adId);
                        viewToAdId.put(adView, adId);
                        addSessionsFor(ad);
                    }
                    // invalid adId with error
                    else {
                        invalidIds.add(adId);
                        idToView.put(adId, adView);
                        errorByAd.put(adId, error);
                    }
                } else {
                    // This ad has no view, so there is no idToView entry and getViewForAd returns
                    // null for it.
                    invalidIds.add(adId);
                    errorByAd.put(adId, "noAdView");
                }
            }
        }
    }

    /**
     * Resets the registry
     */
    public void reset() {
        viewToAdId.clear();
        viewToSession.clear();
        idToView.clear();
        parentViews.clear();
        validIds.clear();
        invalidIds.clear();
        errorByAd.clear();
        // The flag must be cleared as well, or the next walk would mark every non-parent view as
        // an obstruction.
        obstructed = false;
    }

    /**
     * Sets the obstructed flag
     */
    public void setObstructed() {
        obstructed = true;
    }

}
