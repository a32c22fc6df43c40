/*
 * Waits five seconds, then shows the ad on the given activity.
 */
package app.ads

import android.app.Activity
import kotlinx.coroutines.delay

suspend fun AdShowController.delayedShow(activity: Activity) {
    delay(5_000L)
    showAd(activity)
}
