/*
 * Suspends until a rewarded ad load finishes. Returns true on success, and false on failure or
 * when AdLimiter blocks the request before any loading.
 */
package app.ads

import core.AdLimiter
import core.RewardAdRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import report.EventReporter
import report.EventType
import util.resumeIfActive

suspend fun RewardAdRequest.loadRewarded(): Boolean =
    suspendCancellableCoroutine { continuation ->

        if (AdLimiter.instance.isLimited(ad.adType, ad.placementId, false)) {
            continuation.resumeIfActive(false)
            return@suspendCancellableCoroutine
        }

        val holder = ad.listenerHolder()
        // The callback is attached before load() so that RewardAdLoadCallback can report the load
        // result to this continuation.
        holder.proxy.listener = RewardAdLoadCallback(continuation)

        EventReporter.instance.report(
            AdLimiter.instance.sessionId(),
            EventType.AD_LOAD,
            ad.placementId,
            ad.adType?.typeName,
            false
        )

        load()
    }
