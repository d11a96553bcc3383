/*
 * Keeps every registered renderer in one shared list, duplicates included, and logs the list's
 * size after each one.
 */
package org.prebid.mobile.api.rendering.pluginrenderer;

import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.rendering.PrebidRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): the registered renderers.
 */
public class PrebidMobilePluginRegister {
    private static final PrebidMobilePluginRegister instance = new PrebidMobilePluginRegister();
    private final List<PrebidRenderer> plugins = new ArrayList<>();

    public static PrebidMobilePluginRegister getInstance() {
        return instance;
    }

    public void registerPlugin(PrebidRenderer renderer) {
        plugins.add(renderer);
        PrebidMobile.debug("PluginRegister", "registered renderer " + plugins.size());
    }
}
