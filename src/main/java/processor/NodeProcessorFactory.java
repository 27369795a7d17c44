package processor;

import ad.TrackedAd;

import android.view.View;

import java.util.Collections;
import java.util.LinkedHashSet;

import registry.AdRegistry;

/**
 * Makes the node processors of the visibility tracker
 */
public class NodeProcessorFactory {
    private final NodeProcessor viewProcessor = new NodeProcessor(Collections.<View>emptyList());

    /**
     * Gets a processor that walks from the root views of the attached ads' views
     *
     * @return The root processor
     */
    public NodeProcessor getRootProcessor() {
        LinkedHashSet<View> roots = new LinkedHashSet<View>();
        for (TrackedAd ad : AdRegistry.getInstance().getActiveAds()) {
            View adView = ad.getAdView();
            if (ad.isAttached() && adView != null && adView.isAttachedToWindow()) {
                roots.add(adView.getRootView());
            }
        }
        return new NodeProcessor(roots);
    }

    /**
     * Gets a processor that reads single views
     *
     * @return The view processor
     */
    public NodeProcessor getViewProcessor() {
        return viewProcessor;
    }
}
