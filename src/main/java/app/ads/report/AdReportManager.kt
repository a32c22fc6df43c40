/*
 * Turns ad event keys passed to onAdEvent into report calls on ReportEvent and ReportGate objects.
 * Each gated path first checks isPending() and reads a value on the calling thread. It then
 * suspends in an IO coroutine until ReportManager.api.queryReportValue calls back, and reports
 * only if the job is still active and the result is not -1. Three gate fields point to one shared
 * ReportGate, so they share its state. The delayed path starts only from init and then re-runs
 * itself about once a second until its tick count reaches the queried limit.
 */
package app.ads.report

import android.annotation.SuppressLint
import android.app.Application
import com.leyun.ads.component.LeyunAdApplication
import com.leyun.ads.manager.AdConfig
import com.leyun.ads.manager.ReportManager
import com.umeng.commonsdk.UMConfigure
import flags.RuntimeFlags
import handler.AdEventHandler
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import params.EventParams
import tracker.EventTracker

/**
 * Acts as its own CoroutineScope, so every bare launch here runs under the MainScope job, on the
 * main dispatcher unless another dispatcher is passed.
 */
class AdReportManager : AdEventHandler(), CoroutineScope {

    /**
     * MainScope uses a SupervisorJob, so one failing report coroutine does not cancel the others.
     */
    private val scope = MainScope()

    /**
     * Each job field holds the newest in-flight query for one path, so a newer event replaces the
     * older query instead of both reporting.
     */
    private var interstitialClickJob : Job? = null
    private var nativeAutoClickJob : Job? = null
    private var interstitialShowJob : Job? = null
    private var delayJob : Job? = null
    private var actionJob : Job? = null

    // 广告展示回传
    private val bannerEvent = ReportEvent(this,"event_1", 16, false)
    /**
     * These show reporters take identical constructor arguments and differ only in their key.
     */
    private val nativeEvent = ReportEvent(this,"event_2", 16, false)
    private val interstitialEvent = ReportEvent(this,"event_3", 16, false)
    private val videoEvent = ReportEvent(this,"event_4", 16, false)
    private val splashEvent = ReportEvent(this,"event_5", 16, false)
    private val floatIconEvent = ReportEvent(this,"event_6", 16, false)

    /**
     * These click reporters fire on every matching click, before any gate check.
     */
    private val interstitialCEvent = ReportEvent(this,"event_7", 16, false)
    private val cNativeAutoEvent = ReportEvent(this,"event_8", 16, false)

    private val nativeAutoEvent = ReportEvent(this,"event_13", 16, false)

    /**
     * The interval is read from AdConfig once, when this object is built.
     */
    private val interstitialGate = ReportGate(this,"event_11",
        AdConfig.getInstance().getReportInterval())
    private val cInterstitialGate = ReportGate(this,"event_12",
        AdConfig.getInstance().getReportInterval())

    /**
     * This is an alias, not a copy: nativeAutoGate, delayGate and cInterstitialGate are the same
     * object, so all three paths check and report through one gate.
     */
    private val nativeAutoGate = cInterstitialGate

    private val delayGate = cInterstitialGate
    /**
     * Counts the ticks of scheduleDelayedReport that met the flag condition. It is reset to 0
     * whenever init stores a new limit.
     */
    private var delayCount = 0
    private var delayLimit = 0

    // 任意广告展示时检查回传
    private val actionGate = ReportGate(this,"event_14",AdConfig.getInstance().getReportInterval())

    /**
     * Delegating to scope makes a launch in this class the same as scope.launch.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun preInit(application: Application) {
        UMConfigure.preInit(application, null, null)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun init() {
        // The base init runs before any delayed-report query starts.
        super.init()

        // 延迟回传
        if (delayGate.isPending()){
            // The package lookup and the query run off the main thread, and the coroutine suspends
            // until the callback fires.
            launch(Dispatchers.IO) {
                val packageName = LeyunAdApplication.instance.packageName
                // Any Throwable from the lookup falls back to "1.0.0", so the query still runs.
                val versionName = try {
                    LeyunAdApplication.instance.packageManager.getPackageInfo(packageName, 1).versionName
                } catch (e: Throwable) {
                    "1.0.0"
                }
                // If the job is cancelled while waiting, the coroutine ends with a
                // CancellationException, and a later resume from the callback is ignored.
                val limit = suspendCancellableCoroutine<Int> { continuation ->
                    ReportManager.api.queryReportValue(packageName,versionName) { result ->
                        continuation.resume(result)
                    }
                }
                if (isActive){
                    // A result of -1 skips the delayed path. A limit of 0 is accepted and reports
                    // on the first tick, because delayCount >= 0 already holds.
                    if (limit != -1){
                        if (limit >= 0){
                            delayCount = 0
                            delayLimit = limit
                            // This first call runs on the IO coroutine. The ticks that follow are
                            // launched without a dispatcher, so they run on the main thread.
                            scheduleDelayedReport()
                        }
                    }
                }
            }
        }
    }

    /**
     * The base handler runs first, then the when block, then the separate if blocks. So
     * "s_Interstitial" reaches its show reporter first and its gate check after.
     */
    override fun onAdEvent(key: String) {
        super.onAdEvent(key)

        // Keys not listed here are ignored by the when block. The click and native-auto keys are
        // handled only by the if blocks below.
        when(key){
            "s_Banner" -> {
                bannerEvent.report()
            }
            "s_Native" -> {
                // Every show key except "s_Banner" starts the shared action check before its own
                // reporter.
                launchActionReport()
                nativeEvent.report()
            }
            "s_Interstitial" -> {
                launchActionReport()
                interstitialEvent.report()
            }
            "s_Video" -> {
                launchActionReport()
                videoEvent.report()
            }
            "s_Splash" -> {
                launchActionReport()
                splashEvent.report()
            }
            "s_floatIcon" -> {
                launchActionReport()
                floatIconEvent.report()
            }
        }
        if (key == "s_Interstitial"){
            if (interstitialGate.isPending()){
                // Read once per event on the calling thread, before the query starts, so the
                // comparison below uses this count.
                val count = com.google.gson.internal.d_2.j("k_p_i_a_c")
                // Cancelling the previous job means only the newest show event's value reaches the
                // comparison.
                interstitialShowJob?.cancel()
                interstitialShowJob = launch(Dispatchers.IO) {
                    val packageName = LeyunAdApplication.instance.packageName
                    val versionName = try {
                        LeyunAdApplication.instance.packageManager.getPackageInfo(packageName, 1).versionName
                    } catch (e: Throwable) {
                        "1.0.0"
                    }
                    val threshold = suspendCancellableCoroutine<Int> { continuation ->
                        ReportManager.api.queryReportValue(packageName,versionName) { result ->
                            continuation.resume(result)
                        }
                    }
                    // Nothing is reported if the job was cancelled by the time the result is
                    // handled.
                    if (isActive){
                        if (threshold != -1){
                            // Reports when the local count is at least the queried one. A local
                            // count of 3 reports for a queried 3 but not for 4.
                            if (count >= threshold){
                                val params = EventParams()
                                params.put("adAction", key)
                                EventTracker.instance.onEvent("vivo_report", params)
                                interstitialGate.report()
                            }
                        }
                    }
                }
            }
        }
        if (key == "c_Interstitial"){
            interstitialCEvent.report()
            if (cInterstitialGate.isPending()){
                // This path has its own stored key and its own job, so click and show queries
                // never cancel each other.
                val count = com.google.gson.internal.d_2.j("k_c_i_a_c")
                interstitialClickJob?.cancel()
                interstitialClickJob = launch(Dispatchers.IO) {
                    val packageName = LeyunAdApplication.instance.packageName
                    val versionName = try {
                        LeyunAdApplication.instance.packageManager.getPackageInfo(packageName, 1).versionName
                    } catch (e: Throwable) {
                        "1.0.0"
                    }
                    val threshold = suspendCancellableCoroutine<Int> { continuation ->
                        ReportManager.api.queryReportValue(packageName,versionName) { result ->
                            continuation.resume(result)
                        }
                    }
                    if (isActive){
                        if (threshold != -1){
                            if (count >= threshold){
                                val params = EventParams()
                                params.put("adAction", key)
                                EventTracker.instance.onEvent("vivo_report", params)
                                // This report goes through the same object that the native-auto
                                // and delayed paths check.
                                cInterstitialGate.report()
                            }
                        }
                    }
                }
            }
        }
        if (key == "s_Native_auto"){
            launchActionReport()
            nativeAutoEvent.report()
        }
        // Unlike the interstitial paths, this path sends no vivo_report tracker event before
        // reporting its gate.
        if (key == "c_Native_auto"){
            cNativeAutoEvent.report()
            if (nativeAutoGate.isPending()){
                val count = com.google.gson.internal.d_2.j("k_p_n_i_a_c")
                nativeAutoClickJob?.cancel()
                nativeAutoClickJob = launch(Dispatchers.IO) {
                    val packageName = LeyunAdApplication.instance.packageName
                    val versionName = try {
                        LeyunAdApplication.instance.packageManager.getPackageInfo(packageName, 1).versionName
                    } catch (e: Throwable) {
                        "1.0.0"
                    }
                    val threshold = suspendCancellableCoroutine<Int> { continuation ->
                        ReportManager.api.queryReportValue(packageName,versionName) { result ->
                            continuation.resume(result)
                        }
                    }
                    if (isActive){
                        if (threshold != -1){
                            if (count >= threshold){
                                nativeAutoGate.report()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun launchActionReport() {
        if (actionGate.isPending()){
            val count = com.google.gson.internal.d_2.j("k_p_a_c")
            // Here the package and version lookup runs on the calling thread before the launch.
            // The other gated paths do it inside the IO coroutine.
            val packageName = LeyunAdApplication.instance.packageName
            val versionName = try {
                LeyunAdApplication.instance.packageManager.getPackageInfo(packageName, 1).versionName
            } catch (e: Throwable) {
                "1.0.0"
            }
            // Six show keys share this job, so a show of one ad kind cancels a pending query
            // started by another kind.
            actionJob?.cancel()
            actionJob = launch(Dispatchers.IO) {
                val threshold = suspendCancellableCoroutine<Int> { continuation ->
                    ReportManager.api.queryReportValue(packageName,versionName) { result ->
                        continuation.resume(result)
                    }
                }
                if (isActive){
                    if (threshold != -1){
                        if (count >= threshold){
                            actionGate.report()
                        }
                    }
                }
            }
        }
    }

    // 每秒检查一次，计数达到 delayLimit 后回传
    private fun scheduleDelayedReport() {
        // Each tick re-checks the gate first. Once the gate is not pending, the loop stops and
        // clears delayJob.
        if (!delayGate.isPending()){
            delayJob?.cancel()
            delayJob = null
            return
        }
        if (delayLimit < 0) {return}
        // A tick counts only when RuntimeFlags.mode is 2 and the flag read from RuntimeFlags.get
        // is false. Otherwise the count stays the same, but the next tick is still scheduled. With
        // delayLimit 3 and the condition true each time, the third call reports, about two seconds
        // after the first.
        delayCount = if (RuntimeFlags.mode == 2 && !(RuntimeFlags.get(-1334398209) as Boolean)){
            delayCount + 1
        }else{
            delayCount
        }
        // After reporting, no further tick is launched, so the loop ends here.
        if (delayCount >= delayLimit){
            val reportParams = EventParams()
            reportParams.put("adAction","delayReport")
            EventTracker.instance.onEvent("vivo_report",reportParams)
            delayGate.report()
        }else{
            delayJob?.cancel()
            // Cancelling the prior job keeps at most one tick waiting.
            delayJob = launch {
                delay(1000L)
                scheduleDelayedReport()
            }
        }
    }

}
