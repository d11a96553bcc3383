/*
 * Refills the owner's current ad id through the filler registered for its cache type, and does
 * nothing when that type has no filler.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

internal class FallbackFillCoroutine(
    private val owner: IafFullscreenLoadable
) {

    suspend fun run() {
        owner.fillerServices[owner.currentAd.adCacheType]?.fill(owner.currentAd.request.adId)
    }
}
