/*
 * Identifies which ad cache a part of the repository works on: one of three fullscreen subtypes,
 * four banner size keys or two native sizes. Each variant compares by its single key, so a freshly
 * built instance equals the matching companion constant. toString turns a variant into a short
 * code, which is used in logs and as a map key.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.entities

import android.app.Application
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Native

internal sealed class AdCacheType {

    /**
     * Each of the nine combinations maps to its own code, e.g.
     * FullscreenCacheType(RewardedSubtype) gives "rew" and BannerCacheType(AdaptiveSizeKey) gives
     * "ban-adaptive"; anything keyed by this string treats equal types as one.
     */
    override fun toString(): String = when (this) {
        is FullscreenCacheType -> when (subtype) {
            FullscreenSubtype.AppOpenSubtype -> "apo"
            FullscreenSubtype.InterstitialSubtype -> "itt"
            FullscreenSubtype.RewardedSubtype -> "rew"
        }

        is BannerCacheType -> when (sizeKey) {
            BannerSizeKey.MrecSizeKey -> "ban-mrec"
            BannerSizeKey.PhoneSizeKey -> "ban-phone"
            BannerSizeKey.TabletSizeKey -> "ban-tablet"
            BannerSizeKey.AdaptiveSizeKey -> "ban-adaptive"
        }

        is NativeCacheType -> when (size) {
            Native.Size.COMPACT -> "nat_c"
            Native.Size.STANDARD -> "nat_s"
        }
    }

    class FullscreenCacheType(val subtype: FullscreenSubtype) : AdCacheType() {
        /**
         * Equality rests only on the subtype, and hashCode uses the same value, which keeps the
         * pair consistent for hash maps and sets.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FullscreenCacheType) return false

            if (subtype != other.subtype) return false

            return true
        }

        override fun hashCode(): Int {
            return subtype.hashCode()
        }
    }

    class BannerCacheType(val sizeKey: BannerSizeKey) : AdCacheType() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BannerCacheType) return false

            if (sizeKey != other.sizeKey) return false

            return true
        }

        override fun hashCode(): Int {
            return sizeKey.hashCode()
        }
    }

    /**
     * Native types compare by Native.Size alone, in the same way as the other two variants.
     */
    class NativeCacheType(val size: Native.Size) : AdCacheType() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NativeCacheType) return false
            return size == other.size
        }

        override fun hashCode(): Int {
            return size.hashCode()
        }
    }

    /**
     * The subtypes' own toString gives readable names such as "Rewarded", unlike the short codes
     * that AdCacheType.toString returns.
     */
    sealed class FullscreenSubtype {

        data object InterstitialSubtype : FullscreenSubtype() {
            override fun toString(): String {
                return "Interstitial"
            }
        }

        data object RewardedSubtype : FullscreenSubtype() {
            override fun toString(): String {
                return "Rewarded"
            }
        }

        data object AppOpenSubtype : FullscreenSubtype() {
            override fun toString(): String {
                return "AppOpen"
            }
        }
    }

    sealed class BannerSizeKey {
        data object PhoneSizeKey : BannerSizeKey() {
            override fun toString(): String {
                return "Phone"
            }
        }

        data object TabletSizeKey : BannerSizeKey() {
            override fun toString(): String {
                return "Tablet"
            }
        }

        data object MrecSizeKey : BannerSizeKey() {
            override fun toString(): String {
                return "Mrec"
            }
        }

        data object AdaptiveSizeKey : BannerSizeKey() {
            override fun toString(): String {
                return "Adaptive"
            }
        }

        /**
         * Only the adaptive key uses the context, asking Banner.Size.Adaptive to create a size
         * from it; the other keys map to fixed sizes.
         */
        fun toBannerSize(context: Application): Banner.Size = when (this) {
            is PhoneSizeKey -> Banner.Size.Phone
            is TabletSizeKey -> Banner.Size.Tablet
            is MrecSizeKey -> Banner.Size.Mrec
            is AdaptiveSizeKey -> Banner.Size.Adaptive.create(context)
        }
    }

    /**
     * Ready-made instances for every variant; because equality is by key, code may compare against
     * these or against newly built instances and get the same result.
     */
    companion object {
        val appOpen = FullscreenCacheType(FullscreenSubtype.AppOpenSubtype)
        val interstitial = FullscreenCacheType(FullscreenSubtype.InterstitialSubtype)
        val rewarded = FullscreenCacheType(FullscreenSubtype.RewardedSubtype)
        val bannerMrec = BannerCacheType(BannerSizeKey.MrecSizeKey)
        val bannerPhone = BannerCacheType(BannerSizeKey.PhoneSizeKey)
        val bannerTablet = BannerCacheType(BannerSizeKey.TabletSizeKey)
        val bannerAdaptive = BannerCacheType(BannerSizeKey.AdaptiveSizeKey)
        val nativeCompact = NativeCacheType(Native.Size.COMPACT)
        val nativeStandard = NativeCacheType(Native.Size.STANDARD)
    }
}
