/*
 * Manages rewarded-video ads through a lazily created singleton built on BaseAdManager. Both show
 * paths call prepareCache, force loadAds when readyAds is empty, and pass the chosen list on for
 * display. showInterstitial checks a time interval, falls back to backupAds and displays on the
 * main thread. showRewardVideo is gated by a config switch and hands off to showRewardAd on the IO
 * dispatcher.
 */
package app.ads

import android.app.Activity
import callback.AdShowCallback
import com.leyun.ads.manager.AdConfigManager
import core.AdType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class RewardAdManager : BaseAdManager() {
    companion object {
        val instance by lazy { RewardAdManager() }
    }

    override val adType: AdType = AdType.P_VIDEO

    val adStates = ConcurrentHashMap<Any, Any>()

    val isShowing = AtomicBoolean(false)

    override fun supportedAdTypes(): Array<AdType> =
        arrayOf(AdType.REWARD_VIDEO_AD)

    override suspend fun show(activity: Activity) {
        showRewardVideo(activity, false) { }
    }

    suspend fun showInterstitial(activity: Activity, callback: AdShowCallback?) {
        // Skip when the last show is more recent than the configured interval
        val interval = AdConfigManager.instance.getLong("srit", 1000L)
        // For example, with an interval of 1000 and the last show 400 ms ago, 400 < 1000, so the
        // callback fails and nothing is shown.
        if (System.currentTimeMillis() - lastShowTime.get() < interval) {
            callback?.onShowFailed()
            return
        }
        prepareCache()
        var ads = readyAds.takeIf { it.list.size > 0 }
        if (ads == null) {
            loadAds(true)
            // After the forced load, readyAds is checked again. If it is still empty, backupAds is
            // used, and if that is empty too, the callback fails.
            ads = if (readyAds.list.size == 0) {
                backupAds?.takeIf { it.list.size > 0 } ?: run {
                    callback?.onShowFailed()
                    return
                }
            } else {
                readyAds
            }
        }

        withContext(Dispatchers.Main) {
            super.showAds(activity, ads.list)
        }
    }

    suspend fun showRewardVideo(
        activity: Activity,
        onlyLoad: Boolean,
        adCallback: (Boolean) -> Unit
    ) {
        val proceedId = AdConfigManager.instance.currentSceneId()

        if (!AdConfigManager.instance.isEnabled("rewardPLS")) return
        prepareCache()
        if (readyAds.list.size == 0) {
            loadAds(true)
            if (readyAds.list.size == 0) return
        }

        val ads = readyAds
        withContext(Dispatchers.IO) {
            showRewardAd(ads, adCallback, this@RewardAdManager, activity, proceedId, onlyLoad)
        }
    }
}
