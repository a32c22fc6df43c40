/*
 * Bridges a rewarded-ad listener's load result into a suspended coroutine: true when the ad loads,
 * false when loading fails, both passed through resumeIfActive.
 */
package app.ads

import core.Ad
import errors.AdError
import kotlinx.coroutines.CancellableContinuation
import util.resumeIfActive

class RewardAdLoadCallback(
    val continuation: CancellableContinuation<Boolean>
) : RewardAdListener() {

    override fun onAdLoaded(ad: Ad) {
        super.onAdLoaded(ad)
        continuation.resumeIfActive(true)
    }

    override fun onAdLoadFailed(ad: Ad, adError: AdError) {
        super.onAdLoadFailed(ad, adError)
        continuation.resumeIfActive(false)
    }
}
