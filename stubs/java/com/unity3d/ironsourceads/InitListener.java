package com.unity3d.ironsourceads;

import com.ironsource.mediationsdk.logger.IronSourceError;

/** Stand-in for the ironSource SDK's start callback (not the real SDK). */
public interface InitListener {
    void onInitSuccess();

    void onInitFailed(IronSourceError error);
}
