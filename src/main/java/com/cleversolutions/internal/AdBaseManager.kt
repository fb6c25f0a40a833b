/*
 * Drives the loading waterfall for one ad type. It keeps one agent slot per configured provider,
 * visits those slots in waves, creates agents for networks whose initialization has finished, and
 * sends load, show, click and close events on to the external callback and the parent's listeners.
 * Each wave is a StackInfo that walks the slots from top to bottom, or from bottom to top, and
 * only visits slots at or above targetLevel. A version counter lets a newer wave or a disable stop
 * an older wave that is still running. A repeating job polls agents that are waiting and starts
 * the next wave when one of them says it is due. When a source manager is passed in, its agents,
 * its active index and its callback move to the new manager before the source is disabled.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException

/**
 * The manager is itself a () -> Unit so that it can be handed to CallHandler as the task that runs
 * invoke(), which is the stack update. Both settings and the status array hold indices into the
 * providers, in priority order.
 */
internal abstract class AdBaseManager(
    val type: AdType,
    settings: IntArray,
    providers: Array<MediationInfoData>,
    val parent: MediationManagerImpl?,
    source: AdBaseManager?
) : () -> Unit {

    companion object {
        /**
         * This single delay is used both for the repeating interval loop and for every one-shot
         * retry of invoke().
         */
        private const val updateStackInterval = 2000L // 2 sec interval
    }

    var activeCallback: AdCallback? = null // External callback

    /**
     * Holds the slot index of the ad currently being shown, or -1 when no ad is shown; show events
     * from any other slot are ignored.
     */
    var activeIndex = -1

    /**
     * Set only by onEnable and cleared only by onDisable; invoke() and isAdCached() do nothing
     * while it is false.
     */
    protected var enabled = false

    // Initial values as MediationInfo list (And ordered).
    val mediationInfos: Array<MediationInfoData>
    // Agents ordered as MediationInfo, or null if not created yet.
    val status: Array<AdAgent?>

    // Requests in process
    val requesting: MutableMap<String, AdAgent> = mutableMapOf()

    /**
     * The number of request slots in a top-down wave, used when the levels have narrowed to a
     * single level and the loading mode is not slower than Optimal.
     */
    private val callCountInStack: Byte = 2

    // Last sent load event: 1 loaded, 0 failed, -1 none
    private var readyCalled: Int = -1
    /**
     * invoke() raises this counter and onDisable() also raises it, so any wave that compares it
     * with its own start value stops once a newer pass begins.
     */
    private var updateStackVersion = 0

    // Handler for change priority, updating ads statuses
    private var checkIntervalsLoopJob: CallJob? = null
    /**
     * A single bound reference is kept so that every repeating job is given the same action.
     */
    private val checkIntervalsAction = this::handleIntervalsInternalThread

    /**
     * minimumLevel and targetLevel both start at 0, so targetLevel is never below 0 and
     * minimumLevel is never above 0. targetLevel drops toward minimumLevel as waves fail to fill.
     */
    private var minimumLevel: Int = 0
    private var targetLevel: Int = 0

    private var waitValidUpdateStackJob: CallJob? = null

    init {
        val initedList: MutableList<AdAgent?> = mutableListOf()
        val mediationList: MutableList<MediationInfoData> = mutableListOf()
        // Entries in settings that are not valid provider indices are dropped, and the slot
        // positions are built only from the entries that are kept. For example, settings [2, 7, 0]
        // with 3 providers gives the slots [providers[2], providers[0]].
        for (origin in settings) {
            try {
                if (origin >= providers.size) continue

                val info = providers[origin]
                // Track the level range of the providers
                targetLevel = maxOf(targetLevel, info.lvl)
                minimumLevel = minOf(minimumLevel, info.lvl)

                var copyHandler: AdAgent?
                // Copy status from source handler
                if (source != null) {
                    // The provider is matched against the source by equality. If settings repeats
                    // an entry, the second copy finds the source slot already set to null, so it
                    // starts with no agent.
                    val sourceOrigin = source.mediationInfos.indexOf(info)
                    val sourceStatus = if (sourceOrigin > -1) {
                        copyHandler = source.status[sourceOrigin]
                        if (copyHandler != null) {
                            // Moved here, so the source's onDisable below leaves its ad alone
                            source.status[sourceOrigin] = null
                            // Update next order index
                            copyHandler.index = mediationList.size
                            // If handler was showed we save index
                            if (source.activeIndex == sourceOrigin) activeIndex = mediationList.size
                        }
                        copyHandler
                    } else null
                    copyHandler = sourceStatus
                } else copyHandler = null

                // Success. Save settings
                mediationList.add(info)
                initedList.add(copyHandler)
            } catch (ex: Throwable) {
                ex.logException()
            }
        }
        mediationInfos = mediationList.toTypedArray()
        status = initedList.toTypedArray()
        // Set agents parent and Listener.
        for (handle in status) {
            // Copied agents are attached to this manager only once both arrays exist, because
            // initManager runs after their indices have been rewritten.
            handle?.let { handler ->
                handler.initManager(this)
            }
        }

        // The source hands over its callback and then stops its timers. Its onDisable then
        // disposes only the agents that were not moved, because the moved ones were set to null in
        // its slots above.
        if (source != null) {
            activeCallback = source.activeCallback
            source.activeCallback = null

            source.stopStackHandler()
            source.waitValidUpdateStackJob?.cancel()
            source.onDisable()
        }

        log("init ${initedList.size} providers")
    }


    /**
     * A slot counts as cached only when its agent is Idle and also reports a cached ad. Any
     * exception thrown by the agent is logged and the slot is treated as not cached.
     */
    protected open fun isAdCached(index: Int): Boolean {
        return try {
            status[index]?.takeIf {
                it.currStatus == AdStatus.Idle && it.isAdCached()
            } != null
        } catch (ex: Throwable) {
            exception(ex, index)
            false
        }
    }

    /**
     * Returns true as soon as any slot is cached. It always returns false while the manager is
     * disabled.
     */
    fun isAdCached(): Boolean {
        if (!enabled) {
            log("You try get load state ${type.name} but manager is disabled!")
            return false
        }
        for (i in status.indices)
            if (isAdCached(i))
                return true
        return false
    }

    fun isEnabled(): Boolean = enabled

    /**
     * Runs one stack update. It first checks the guards, then runs a top-down wave, then possibly
     * a bottom-up wave, then adjusts the level and the timers, and finally notifies the load
     * listeners.
     */
    override fun invoke() {
        val mediation = parent ?: return
        if (!enabled || mediationInfos.isEmpty()) return

        if (mediation.paused) {
            log("Update stack are skipped because Mediation manager is paused")
            return
        }

        // Any pending one-second retry is cancelled, so that at most one deferred retry is stored
        // at a time.
        waitValidUpdateStackJob?.cancel()

        // While a fullscreen ad is visible, or while the network is unreachable, no wave runs and
        // a retry is scheduled after updateStackInterval instead.
        if (mediation.isFullscreenAdVisible()) {
            log("Update stack are skipped. Fullscreen Ad shown already.")
            waitValidUpdateStackJob = updateStackAfterSecond()
            return
        }

        if (!CallHandler.isNetworkConnected()) {
            log("Update stack are skipped. The internet is not reachable.")
            waitValidUpdateStackJob = updateStackAfterSecond()
            return
        }

        // The counter wraps at 1000. A wave started now stops as soon as onDisable or a later
        // invoke changes the counter.
        updateStackVersion = (updateStackVersion + 1) % 1000
        val startVersion = updateStackVersion

        val wave = updateStackInfo(
            fromBelow = false,
            startVersion = startVersion
        )

        // If we cannot find ready ad we trying launch next wave of requests
        if (startVersion != updateStackVersion) return
        // When the levels have narrowed to a single level, a mode below Optimal with nothing
        // cached launches a second wave from the lowest-priority slot upward.
        if (minimumLevel == targetLevel) {
            if (mediation.settings.loadingMode < LoadingManagerMode.Optimal) {
                var onlyErrors = true
                for (i in status.indices)
                    if (isAdCached(i)) {
                        onlyErrors = false
                        break
                    }
                if (onlyErrors) {
                    updateStackInfo(
                        fromBelow = true,
                        startVersion = startVersion
                    )
                }
            }
        }
        if (startVersion != updateStackVersion) return

        // Only the counters from the first wave are used for the fill ratio and for the ready
        // notification. activated caps the call slots by the slots that were not skipped; for
        // example, callStackSize 2 with 5 slots and 4 skipped gives 1.
        val runned = wave.inStack.toInt()
        val activated = minOf(wave.callStackSize.toInt(), status.size - wave.skipped)
        log("Update Stack status. Is filled: $runned/$activated")

        // We try next level because fill not full
        if (minimumLevel < targetLevel && (wave.readyOne || activated <= 0 || runned < activated)) {
            // If there are not enough details => Reduce the level and try again after a second
            targetLevel--
            log("After Update: Target level has been reduced to $targetLevel")

            // The level is lowered by one and the stack is retried after updateStackInterval. This
            // happens when an ad is ready, when no slot could take part, or when fewer slots ran
            // than there were call slots.
            updateStackAfterSecond()
        } else {
            // needUpdateMore is true in force-prepare mode, while a network is still initializing,
            // or while call slots are left unused; in any of these cases the interval loop keeps
            // polling.
            if (wave.needUpdateMore()) {
                startHandlerIntervals()
            } else {
                tryStopHandlerIntervals()
            }
        }

        // readyCalled makes sure each listener hears a loaded or a failed result only once per
        // change between them. The next node is read before the call, so a listener that removes
        // itself does not break the walk, and an exception in one listener does not stop the rest.
        if (wave.readyOne) {
            if (readyCalled != 1) {
                readyCalled = 1
                var node = mediation.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(type)
                    } catch (ex: Throwable) {
                        ex.logException("SafeEvent")
                    }
                    node = next
                }
            }
        } else if (readyCalled != 0) {
            readyCalled = 0
            var node = mediation.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(type, "No Fill")
                } catch (ex: Throwable) {
                    ex.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    // Walks the stack and updates status of every agent that is ready for it
    private fun updateStackInfo(fromBelow: Boolean, startVersion: Int): StackInfo {
        // The same StackInfo is both the loop source and the counter record that updateStatus
        // changes during the loop.
        val stack = StackInfo(this, targetLevel, fromBelow)
        for (index in stack) {
            // The wave stops at once if a newer wave has started or the manager was disabled while
            // updateStatus was running.
            if (startVersion != updateStackVersion) return stack
            if (checkAgentFor(index, stack)) updateStatus(stack)
        }
        return stack
    }

    // Prepares the agent at index; returns true if it is ready for status update
    private fun checkAgentFor(index: Int, stack: StackInfo): Boolean {
        // Returns false when the slot cannot be requested in this wave, updating the wave counters
        // as it goes. Returns true for an existing agent that is not Pending, and for a newly
        // created agent.
        var agent = status[index]
        val info = mediationInfos[index]

        // An empty slot, or a Pending placeholder, is resolved again on every wave until its
        // network has finished initializing.
        if (agent == null || agent.currStatus == AdStatus.Pending) {
            val network = parent?.networks?.get(info.net)
            if (network == null) {
                stack.skipped++
                return false
            }

            when (network.state) {
                // While a network is still initializing, it takes up one call slot in the wave and
                // marks the wave as waiting. Its pending request entry is dropped, and
                // subscribeOnInit lets this manager be notified when initialization completes.
                AdStatus.Pending -> {
                    network.subscribeOnInit(this)
                    network.initialize()
                    stack.setReadyCurrent(false)
                    requesting.remove(network.net)
                    return false
                }
                AdStatus.Loading -> {
                    // Network initialization is in progress, wait for it
                    network.subscribeOnInit(this)
                    stack.setReadyCurrent(false)
                    requesting.remove(network.net)
                    return false
                }
                AdStatus.Idle -> {
                }
                // A network that failed or timed out leaves a Pending placeholder that keeps the
                // error text, so the slot is checked again on later waves.
                AdStatus.Timeout, AdStatus.InitFailed -> {
                    stack.skipped++
                    if (agent == null) status[index] = AdAgentInvalid(
                        this,
                        index,
                        AdStatus.Pending,
                        network.errorMessage ?: ""
                    )
                    else
                        agent.message = network.errorMessage
                    return false
                }
                else -> {
                    stack.skipped++
                    return false
                }
            }
            // A blocked provider is given an InitFailed placeholder. That placeholder is not
            // Pending, so later waves do not try to create an agent for it here.
            if (info.isBlocked) {
                status[index] =
                    AdAgentInvalid(
                        this,
                        index,
                        AdStatus.InitFailed,
                        "in black list Remote Setting"
                    )
                log("in black list Remote Setting")
                return false
            }
            var message: String
            try {
                agent = network.initAgent(type, info)
                message = ""
            } catch (ex: Throwable) {
                // A placeholder left in agent is no agent
                agent = null
                message = ex.message ?: ""
            }
            // When creating the agent fails or returns null, the slot keeps a NotSupportedType
            // placeholder with the thrown message and is counted as skipped.
            if (agent == null) {
                status[index] =
                    AdAgentInvalid(this, index, AdStatus.NotSupportedType, message)
                log("${info.identifier} Set handler failed. $message")
                stack.skipped++
                return false
            }

            // Mark the new agent as ready for the first request
            agent.currStatus = AdStatus.FirstStart
            agent.message = ""
            agent.index = index
            agent.initManager(this)

            status[index] = agent
            // The new agent is marked FirstStart and stored at its slot, and the parent is then
            // told that the agent's status has changed.
            parent?.changeAdStatus(agent)
        }

        return true
    }

    abstract fun beforeRequest(index: Int)

    open fun onLoaded(handler: AdAgent) {
        log("Loaded. Response seconds: ${handler.getLastResponseTime()}", handler.index)
        // A loaded agent lowers targetLevel to one below its own level, but never raises it. For
        // example, targetLevel 4 with a loaded agent at level 2 gives 1, while an agent at level 6
        // leaves 4 unchanged.
        val startUpdateStack = minimumLevel < targetLevel
        if (startUpdateStack) {
            targetLevel = minOf(targetLevel, mediationInfos[handler.index].lvl - 1)
            log("After loaded: Target level has been reduced to $targetLevel")
        }

        // This uses the same deduplicated broadcast as invoke(), so the loaded event is sent only
        // once until a failed result resets readyCalled.
        if (readyCalled != 1) {
            readyCalled = 1
            var node = parent?.onAdLoadEvent?.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(type)
                } catch (ex: Throwable) {
                    ex.logException("SafeEvent")
                }
                node = next
            }
        }

        if (startUpdateStack) {
            updateStack()
        }
    }

    open fun onFailedToLoad(handler: AdAgent) {
        log("Failed to load: ${handler.message}", handler.index)
        updateStack()
    }

    open fun onShowFailedCallback(message: String) {
        try {
            activeCallback?.onShowFailed(message)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * With nothing active, the failure goes straight to the callback. Otherwise the failed ad is
     * disposed, its agent is put into an error state for the given delay, and the interval loop is
     * started so the delay will be checked later.
     */
    open fun onShowFailed(error: String, delay: Long) {
        val index = activeIndex
        if (index < 0) {
            onShowFailedCallback(error)
            return
        }
        // Dispose the failed ad and try to show the next one
        CallHandler.post {
            safeDisposeAd(index)
            val agent = status[index]
            if (agent != null) {
                agent.message = error
                agent.setErrorState(delay)
                startHandlerIntervals()
            }
            // The next ad is shown with the same callback only if no other show has changed
            // activeIndex in the meantime.
            if (index == activeIndex) {
                activeIndex = -1
                show(activeCallback)
            }
        }
    }

    open fun onShown(handler: AdAgent) {
        // Events from an agent that is not the one being shown are ignored.
        if (handler.index != activeIndex) return
        log("Shown", handler.index)
        try {
            activeCallback?.onShown(handler)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onClick(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Click", handler.index)
        analyticsLog("Click", handler.index)

        try {
            activeCallback?.onClicked()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onClosed(handler: AdAgent?) {
        // A null handler skips the index check and leaves activeIndex unchanged, but it still
        // sends the close to the callback and updates the stack.
        if (handler != null) {
            if (handler.index != activeIndex) return

            log("Closed", handler.index)

            activeIndex = -1
        }

        try {
            activeCallback?.onClosed()
        } catch (ex: Throwable) {
            exception(ex)
        }

        updateStack()
    }

    open fun onCompleted(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Completed", handler.index)
        try {
            activeCallback?.onComplete()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    protected abstract fun updateStatus(stack: StackInfo)

    /**
     * Disposes every slot and raises the version so that any running wave stops. A retry scheduled
     * earlier may still run, but invoke() returns early because enabled is false.
     */
    open fun onDisable(message: String = "") {
        if (!enabled) return

        log("Will disabled. $message")
        for (i in status.indices) safeDisposeAd(i)

        updateStackVersion++
        stopStackHandler()
        enabled = false
    }

    /**
     * The manager can only be enabled when at least one provider survived construction. Enabling
     * it starts a stack update at once.
     */
    fun onEnable() {
        if (enabled) return
        if (mediationInfos.isEmpty()) {
            log("Unsuccessful attempt to activate since providers list empty.")
            return
        }

        enabled = true
        log("Will enabled")
        updateStack()
    }

    protected fun safeDisposeAd(index: Int) {
        try {
            status[index]?.disposeAd()
        } catch (ex: Throwable) {
            exception(ex, index)
        }
    }

    abstract fun isVisible(): Boolean

    abstract fun show(callback: AdCallback?)

    fun updateStack() {
        // Hands this manager, whose invoke() is the stack update, to CallHandler.
        CallHandler.self(this)
    }

    protected fun startHandlerIntervals() {
        if (parent == null || parent.paused) return

        // Any existing loop is cancelled first, so only one repeating job polls the agents at a
        // time.
        checkIntervalsLoopJob?.cancel()
        checkIntervalsLoopJob = CallHandler.repeating(
            updateStackInterval,
            checkIntervalsAction
        )
    }

    /**
     * Runs invoke() once after updateStackInterval and returns the job so the caller can cancel
     * it.
     */
    private fun updateStackAfterSecond(): CallJob {
        return CallHandler.post(updateStackInterval, this)
    }

    /**
     * The loop stays alive in force-prepare mode or while any agent is still waiting on an
     * operation.
     */
    protected fun tryStopHandlerIntervals() {
        // If Prepare mode than allow to continue update
        if (parent != null && parent.forcePrepareAllNetworksMode)
            return

        // If we waiting some check then not stop update
        for (handler in status) {
            if (handler?.isWaitingOperation() == true) return
        }
        stopStackHandler()
    }

    fun stopStackHandler() {
        checkIntervalsLoopJob?.cancel()
        checkIntervalsLoopJob = null
    }

    /**
     * Called on each tick of the interval loop. Because checkState comes first in the condition,
     * it is called on every waiting agent, even after one of them has already asked for a new
     * wave.
     */
    private fun handleIntervalsInternalThread() {
        var needLaunchNextLoadWave = false
        var noWaiting = true
        val currentTime = System.currentTimeMillis()
        for (agent in status) {
            if (agent == null || !agent.isWaitingOperation())
                continue

            noWaiting = false
            if (agent.checkState(currentTime) || needLaunchNextLoadWave)
                needLaunchNextLoadWave = true
        }

        // In force-prepare mode every tick runs a wave, and the loop is never stopped here.
        if (parent != null && parent.forcePrepareAllNetworksMode) {
            // Always update stack in force prepare mode
            invoke()
        } else {
            if (noWaiting) stopStackHandler()
            if (needLaunchNextLoadWave) invoke()
        }
    }

    /**
     * Return list as MediationInfo list (And ordered)
     */
    val orderList: List<MediationInfo>
        get() = mediationInfos.asList()

    /**
     * Exposes the live slots; a slot is null until its agent or placeholder is created.
     */
    val statusList: List<AdStatusHandler?>
        get() = status.asList()

    /**
     * Request interval in milliseconds for the current loading mode
     */
    val requestInterval: Long
        get() = when (parent?.settings?.loadingMode) {
            // A loading mode not listed here, or a missing parent, falls back to 30000 ms.
            LoadingManagerMode.HighestPerformance -> 60000L
            LoadingManagerMode.HighePerformance -> 45000L
            LoadingManagerMode.FastRequests -> 25000L
            LoadingManagerMode.FastestRequests -> 15000L
            else -> 30000L
        }

    /**
     * Events are sent only with a parent, outside demo ad mode, and when analytics collection is
     * enabled. The adapter identifier is added only for an index inside the provider range.
     */
    fun analyticsLog(action: String, index: Int, responseSeconds: Int = -1) {
        if (parent != null && !parent.isDemoAdMode() && parent.settings.analyticsCollectionEnabled) {
            val params = mutableMapOf<String, Any?>(
                "ad" to type.name,
                "action" to action
            )
            if (index > -1 && index < mediationInfos.size) {
                params["adapter"] = mediationInfos[index].identifier
            }
            CASAnalytics.log("PSV_AdEvent", params)
        }
    }

    /**
     * exception, warning and log all add the adapter identifier only when the index falls inside
     * the provider range.
     */
    fun exception(ex: Throwable, index: Int = -1) {
        val adapterInfo = if (index < 0 || index > mediationInfos.lastIndex) "" else "[${mediationInfos[index].identifier}] "
        ex.logException(message = "${type.name} $adapterInfo")
    }

    fun warning(message: String, index: Int = -1) {
        val adapterInfo = if (index < 0 || index > mediationInfos.lastIndex) "" else "[${mediationInfos[index].identifier}] "
        Debug.logWarning("${type.name}\t$adapterInfo$message")
    }

    fun log(message: String, index: Int = -1) {
        // Nothing is formatted or logged outside debug builds.
        if (Debug.isDebugBuild) {
            val adapterInfo = if (index < 0 || index > mediationInfos.lastIndex) "" else "[${mediationInfos[index].identifier}] "
            Debug.log("${type.name}\t$adapterInfo$message")
        }
    }

    /**
     * StackInfo is one pass over the slots and can be iterated only once, because iterator()
     * returns the object itself and hasNext() is what moves the index.
     */
    protected class StackInfo(
        private val manager: AdBaseManager,
        private val targetLevel: Int,
        private val fromBelow: Boolean
    ) : Iterable<Int>, Iterator<Int> {

        /**
         * Sets how many slots may take part before the wave ends; inStack counts the slots that
         * have been used.
         */
        val callStackSize: Byte

        var inStack: Byte = 0

        // Contains manager was waiting network init due wave update launch
        var isWaiting = false

        // OR Contains ready ad network
        var readyOne = false

        var skipped: Byte = 0

        /**
         * The index starts one step outside the array, so the first hasNext() lands on the first
         * slot in the direction of travel.
         */
        var index: Int = if (fromBelow) manager.mediationInfos.size else -1

        /**
         * Without a parent, callStackSize is 0, so the wave visits no slots at all. Otherwise it
         * is 1 when going bottom-up, when the level range is still open, or when the mode is
         * slower than Optimal, and callCountInStack (2) in every other case.
         */
        init {
            callStackSize = manager.parent?.let {
                // Single call per wave when updating from below, when below the target level
                // or when the loading mode is slower than Optimal
                if (fromBelow || manager.minimumLevel < targetLevel || it.settings.loadingMode > LoadingManagerMode.Optimal) 1
                else manager.callCountInStack
            } ?: 0
        }

        override fun hasNext(): Boolean {
            // The wave ends once inStack reaches callStackSize.
            if (inStack > callStackSize - 1)
                return false

            while (true) {
                if (fromBelow) index--
                else index++

                if (index < 0 || index > manager.mediationInfos.lastIndex)
                    return false
                // Only slots at or above targetLevel are returned, and lower slots are counted as
                // skipped. For example, levels [3, 1, 3] with target 3, going top-down, return
                // slot 0, count slot 1 as skipped, and return slot 2.
                if (manager.mediationInfos[index].lvl >= targetLevel)
                    return true
                skipped++
            }
        }

        override fun iterator(): Iterator<Int> = this

        /**
         * next() does not advance the index, so it must always follow a call to hasNext(), which
         * is how a for loop uses it.
         */
        override fun next(): Int = index

        // Check is we must call wave update more one time
        // Either waiting ad network request init, either on init loaded ad but not fill target networks.
        fun needUpdateMore(): Boolean = manager.parent != null &&
                manager.parent.forcePrepareAllNetworksMode ||
                isWaiting || inStack < callStackSize

        /**
         * A ready slot fills every remaining call slot to end the wave, except in force-prepare
         * mode. A slot that is not ready takes up one call slot and marks the wave as waiting.
         */
        fun setReadyCurrent(ready: Boolean) {
            if (ready) {
                // In force prepare mode keep calling next networks
                if (manager.parent != null && !manager.parent.forcePrepareAllNetworksMode)
                    inStack = callStackSize // Only one ready per wave
                readyOne = true
            } else {
                inStack++
                isWaiting = true
            }
        }
    }
}
