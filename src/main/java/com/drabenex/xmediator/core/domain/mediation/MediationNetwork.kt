/*
 * Declares what every ad network gives the SDK: a way to start itself, a check of whether it
 * started, and one adapter builder per ad format. Every call suspends and returns an Either, so a
 * network reports failure as an AdapterLoadError value. Only createAppOpenAdapter has a default,
 * which fails with InvalidConfiguration.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * One ad network, found by the class name the back end sends and built with its no-argument
 * constructor. params are the partner's parameters (for initialize and isInitialized) or the
 * waterfall instance's (for the create methods).
 */
interface MediationNetwork {
    /**
     * The activity arrives as a weak reference, so the network must cope with it being cleared.
     */
    suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>,
    ): Either<AdapterLoadError, Unit>

    /**
     * Success(false) means the check ran and the network is not started; Error means the check
     * itself failed.
     */
    suspend fun isInitialized(params: Map<String, Any>, applicationContext: Context): Either<AdapterLoadError, Boolean>

    /**
     * Built with the waterfall instance's params.
     */
    suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter>

    suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter>

    /**
     * Banners also take the requested size, alongside the instance's params.
     */
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter>

    /**
     * Only networks that serve app-open ads override this; the others have no such adapter.
     */
    suspend fun createAppOpenAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, AppOpenAdapter> = Either.Error(AdapterLoadError.InvalidConfiguration)
}
