package com.cleversolutions.ads.mediation

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.targetad.TargetAdException
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.logException
import com.cleversolutions.internal.AdBaseManager
import com.cleversolutions.internal.AdsSettingsImpl
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlin.math.max
import kotlin.math.min

@Suppress("LeakingThis")
abstract class AdAgent : AdStatusHandler {

    internal var manager: AdBaseManager? = null
    internal var index = 0

    internal var currStatus = AdStatus.Pending
    // After errors, ads requests are suspended for a wee of time, then try again.
    private var requestInterval = 0L
    private var lastRequestTimeStamp = 0L
    private var statusTimeStamp = 0L
    internal var message: String? = null
    private var mAdReady = false

    override fun getError(): String = message ?: ""
    override fun getStatus(): AdStatus = currStatus
    override fun getLoadingMode(): String =
        manager?.let { LoadingNetMode.toString(it.mediationInfos[index].load_mode) }
                ?: "Unknown"

    override fun getIdentifier(): String =
        manager?.mediationInfos?.get(index)?.identifier ?: ""

    fun getLastResponseTime(): Int {
        // While a request runs the stamp is its start; after a load, the negated time it took
        val stamp = lastRequestTimeStamp
        return ((if (stamp > 0) System.currentTimeMillis() - stamp else -stamp) / 1000).toInt()
    }

    /**
     * @return Ad settings of the [MediationManager] the agent belongs to.
     * Throws if the agent has not been initialized by the manager yet.
     */
    val adSettings: AdsSettings
        get() = manager?.parent?.settings
                ?: throw Exception("To use this method, you must wait for the agent to initialize by MediationManager.")

    /**
     * @return Current [AdBaseManager] type for this [AdAgent].
     * If the agent is not connected to the manager, it will return [AdType.None], which is not entirely true,
     * but helps to avoid `null` checks.
     */
    override fun getAdType(): AdType = manager?.type ?: AdType.None

    protected open fun onDestroyMainThread(lastView: Any) {}

    /**
     * Request a new ad from the network.
     * @return <b>null</b> if ad loading started.
     * <br>Or return error message.
     */
    @Throws(ExecutionException::class)
    abstract fun requestAd(): String?

    /** Prepare new ad for show */
    @Throws(ExecutionException::class)
    internal fun tryRequestAd(): Boolean {
        val manager = manager ?: return false
        val mInfo = manager.mediationInfos[index]
        // Load modes above 1 allow a single agent per network to request at a time, tracked in the
        // manager's requesting map.
        if (mInfo.load_mode > LoadingNetMode.Default) {
            val another = manager.requesting[mInfo.net]
            if (another != null && another != this) {
                message = "Another is already processed"
                return false
            }
        }
        manager.beforeRequest(index)
        currStatus = AdStatus.Loading
        message = requestAd()
        val failed = !message.isNullOrEmpty()
        if (failed) {
            log("load canceled with error: $message")
            currStatus = AdStatus.Idle
            statusTimeStamp = 0L
            cancelManagerRequestMode()
        } else {
            lastRequestTimeStamp = System.currentTimeMillis()
            // Loading times out after a fifth of the request interval
            statusTimeStamp = lastRequestTimeStamp + requestInterval / 5
            // Readiness is kept only if requestAd() already left the agent Idle; otherwise the
            // previous cached ad no longer counts.
            if (currStatus != AdStatus.Idle) mAdReady = false
            if (mInfo.load_mode > LoadingNetMode.Default) manager.requesting[mInfo.net] = this
        }
        manager.parent?.changeAdStatus(this)
        return !failed
    }

    /**
     * @return <b>true</b>  if it is safe to display the Ad.
     */
    @MainThread
    open fun isAdReady(): Boolean = isAdCached()

    override fun isAdCached(): Boolean = mAdReady

    /**
     * @return <b>true</b> if the Ad is currently shown to user
     */
    fun isVisible(): Boolean {
        val manager = manager
        return manager != null && manager.activeIndex == index
    }

    /**
     * Return <b>true</b> if an ad request is in progress or has timed out.
     */
    fun isLoading(): Boolean {
        return currStatus == AdStatus.Loading || currStatus == AdStatus.Timeout
    }

    /**
     * Will display an ad when ad is loaded and ready to show.
     */
    @MainThread
    @Throws(TargetAdException::class)
    abstract fun showAd()

    /**
     * @return <b>true</b> if loaded Ad is `Test` Ad.
     */
    fun isDemo(): Boolean {
        // Without a manager the ad is treated as a demo ad.
        val manager = manager ?: return true
        return manager.parent?.isDemoAdMode == true
                || manager.mediationInfos[index].isDemo()
    }

    /**
     * Check timeout and expired request
     * @return <b>true</b> If status changed!
     */
    internal fun checkState(curr_time: Long): Boolean {
        // Ignored and Skiped use Long.MAX_VALUE as their deadline, so they never expire here. A
        // zero deadline means nothing is pending.
        if (currStatus === AdStatus.Pending
                || currStatus === AdStatus.InitFailed
                || statusTimeStamp <= 0L || statusTimeStamp >= curr_time) return false

        // A Loading deadline first turns into Timeout with one more full interval. Any other
        // expired deadline returns the agent to Idle.
        when (currStatus) {
            AdStatus.Loading -> {
                currStatus = AdStatus.Timeout
                message = "Request timeout"
                statusTimeStamp = curr_time + requestInterval
            }
            else -> {
                cancelManagerRequestModeIfThis()
                currStatus = AdStatus.Idle
                message = null
                statusTimeStamp = 0L
            }
        }
        manager?.parent?.changeAdStatus(this)
        return true
    }

    /**
     * Terminal statuses never wait. Any other status waits while a deadline is set.
     */
    internal fun isWaitingOperation(): Boolean {
        return when (currStatus) {
            AdStatus.NotSupportedType,
            AdStatus.Skiped,
            AdStatus.InitFailed -> false
            else -> statusTimeStamp > 0L
        }
    }

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    /**
     * Subclasses overriding this should call it so readiness is cleared.
     */
    open fun disposeAd() {
        mAdReady = false
        log("Disposed")
    }

    internal fun initManager(manager: AdBaseManager) {
        this.manager = manager
        requestInterval = manager.requestInterval
    }

    /**
     * This removes the network's slot even when another agent holds it, so it serves only a request
     * of this agent that failed at once.
     */
    private fun cancelManagerRequestMode() {
        val manager = manager ?: return
        if (manager.requesting.isEmpty()) return
        val mInfo = manager.mediationInfos[index]
        if (mInfo.load_mode > LoadingNetMode.Default) manager.requesting.remove(mInfo.net)
    }

    /**
     * The slot is removed only when this agent owns it, so another agent's request is kept.
     */
    private fun cancelManagerRequestModeIfThis() {
        val manager = manager ?: return
        if (manager.requesting.isEmpty()) return
        val mInfo = manager.mediationInfos[index]
        if (mInfo.load_mode > LoadingNetMode.Default && manager.requesting[mInfo.net] == this)
            manager.requesting.remove(mInfo.net)
    }

    override fun toggleIgnoreMode() {
        if (currStatus === AdStatus.NotSupportedType
                || currStatus === AdStatus.InitFailed) return

        val wrapper = manager?.parent?.networks?.get(network.name)
        if (wrapper == null) {
            log("Network wrapper not found for " + network.name)
            return
        }
        // The toggle is refused while the whole network is failed or timed out.
        when (wrapper.state) {
            AdStatus.InitFailed, AdStatus.Error, AdStatus.Timeout -> {
                log("Network right now " + wrapper.state.name)
                return
            }
            else -> {}
        }
        // Pending and Ignored toggle into each other, as do Skiped and Idle. Every other status
        // becomes Skiped.
        when (currStatus) {
            AdStatus.Ignored -> {
                currStatus = AdStatus.Pending
                statusTimeStamp = 0L
                message = ""
            }
            AdStatus.Pending -> {
                currStatus = AdStatus.Ignored
                statusTimeStamp = Long.MAX_VALUE
            }
            AdStatus.Skiped -> {
                currStatus = AdStatus.Idle
                statusTimeStamp = 0L
                message = ""
            }
            else -> {
                currStatus = AdStatus.Skiped
                statusTimeStamp = Long.MAX_VALUE
                message = "Ignored"
            }
        }
        manager?.apply {
            parent?.changeAdStatus(this@AdAgent)
            updateStack()
        }
    }

    @MainThread
    @Throws(TargetAdException::class)
    internal fun tryShowAd() {
        // The identifier is stored off the show path, under a key per ad type.
        CallHandler.post {
            val manager = manager ?: return@post
            AdsSettingsImpl.getSharedPreferences()?.edit()
                ?.putString("lastadsinfoshowmediation" + manager.type.name, identifier)
                ?.apply()
        }
        showAd()
    }

    protected fun destroyMainThread() {
        // With no view there is nothing to release, so no main-thread call is posted.
        val lastView = view ?: return
        CallHandler.main {
            onDestroyMainThread(lastView)
        }
    }

    fun showFailed(error: String, delay: Long) {
        // Readiness is cleared even for a hidden agent. Only the visible agent reports the failure
        // to the manager.
        mAdReady = false
        if (!isVisible()) return
        val manager = manager
        if (manager != null) manager.onShowFailed(error, delay) else
            warning("Show failed skipped because Manager is Null")
    }

    open fun onAdLoaded() {
        CallHandler.post(0, AgentCallback(0))
    }

    private fun onAdLoadedInternal() {
        setCached()
        message = null
        currStatus = AdStatus.Idle
        statusTimeStamp = 0L
        val manager = manager ?: return
        if (lastRequestTimeStamp > 0) {
            val time = System.currentTimeMillis()
            // Interval is at least the configured one, or the time the last load took
            requestInterval = max(manager.requestInterval, time - lastRequestTimeStamp)
            // Kept negated as the response time
            lastRequestTimeStamp -= time
        } else lastRequestTimeStamp = 0L
        val mInfo = manager.mediationInfos[index]
        // Only mode 2 releases the network slot on load; higher modes keep it until close, failure
        // or cancel.
        if (mInfo.load_mode == LoadingNetMode.SingleRequest && manager.requesting[mInfo.net] == this)
            manager.requesting.remove(mInfo.net)
        manager.onLoaded(this)
        manager.parent?.changeAdStatus(this)
    }

    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.post {
            onAdFailedToLoadInternal(message, delay)
        }
    }

    private fun onAdFailedToLoadInternal(message: String?, delay: Float = -1f) {
        mAdReady = false
        this.message = message
        currStatus = AdStatus.Error
        lastRequestTimeStamp = 0L
        when {
            // A negative delay means the network gave none, so the backoff is used. Zero allows an
            // immediate retry, and a positive delay is given in seconds.
            delay < 0f -> {
                statusTimeStamp = System.currentTimeMillis() + requestInterval
                // Each failure without a delay from the network grows the backoff by a sixth,
                // capped at 180000 ms, e.g. 60000 -> 70000 -> 81666. The deadline set above still
                // uses the interval from before this growth.
                requestInterval = min(requestInterval + requestInterval / 6, 180_000L)
            }
            delay == 0f -> {
                currStatus = AdStatus.Idle
                statusTimeStamp = 0L
            }
            else -> {
                statusTimeStamp = System.currentTimeMillis() + (delay * 1000f).toLong()
            }
        }
        cancelManagerRequestModeIfThis()
        val manager = manager ?: return
        manager.parent?.changeAdStatus(this)
        manager.onFailedToLoad(this)
    }

    open fun onAdShown() {
        CallHandler.self(AgentCallback(1))
    }

    open fun onAdClosed() {
        // The 200 ms delay lets the network settle before readiness is re-checked.
        CallHandler.post(200L, AgentCallback(4))
    }

    fun onAdClicked() {
        CallHandler.self(AgentCallback(2))
    }

    fun onAdCompleted() {
        CallHandler.self(AgentCallback(3))
    }

    private fun onClosedAfterDelay() {
        // Readiness is cleared first, so a timeout or failure of the main-thread check leaves the
        // agent not ready.
        mAdReady = false
        mAdReady = try {
            CallHandler.awaitMain(30L, Callable { isAdReady() })
        } catch (t: Throwable) {
            t.logException(message = "OnClosed")
            false
        }
        cancelManagerRequestModeIfThis()
        val manager = manager ?: return
        manager.onClosed(this)
        manager.parent?.changeAdStatus(this)
    }

    /**
     * Action codes: 0 loaded, 1 shown, 2 clicked, 3 completed, 4 closed.
     */
    private inner class AgentCallback(val action: Int) : () -> Unit {
        override fun invoke() {
            when (action) {
                0 -> onAdLoadedInternal()
                1 -> manager?.onShown(this@AdAgent)
                2 -> manager?.onClick(this@AdAgent)
                3 -> manager?.onCompleted(this@AdAgent)
                4 -> onClosedAfterDelay()
            }
        }
    }

    open fun setCached() {
        mAdReady = true
    }

    /**
     * Sets an error state and timeout for the interval between requests for a new ad.
     * Need use for `mediation` network only
     * @param delay timeout for the interval between requests or 0 for [MediationManager]-value
     */
    internal fun setErrorState(delay: Long = 0) {
        currStatus = AdStatus.Error
        // A non-positive delay falls back to the current request interval.
        statusTimeStamp = System.currentTimeMillis() + (if (delay > 0) delay else requestInterval)
        manager?.parent?.changeAdStatus(this)
        lastRequestTimeStamp = 0L
        cancelManagerRequestModeIfThis()
    }
}
