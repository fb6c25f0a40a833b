package com.cleversolutions.basement

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import androidx.annotation.RequiresPermission

import com.cleversolutions.internal.NetworkStateManager

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Uses one background thread for general work and one for I/O, each running its tasks in order.
 */
object CallHandler {

    private val handlerThread = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND)
    private val ioThread = HandlerThread("CASHandlerIO", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val handler: Handler
    private val ioHandler: Handler

    private var networkState: NetworkStateManager? = null

    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        // On the main thread the action runs inline. Posting and then waiting would block until
        // the timeout, which is in seconds.
        return if (mainHandler.looper.thread === Thread.currentThread()) {
            action.call()
        } else {
            FutureTask(action).let { task ->
                mainHandler.post(task)
                task.get(timeout, TimeUnit.SECONDS)
            }
        }
    }

    fun isNetworkConnected(): Boolean {
        // Treated as connected until the network monitor is started.
        return networkState?.isConnected() ?: true
    }

    /**
     * Post event on Main Thread
     * @param delayMillis milliseconds when this event will be executed
     * @param action the code will be called in Main Thread
     */
    fun main(delayMillis: Long = 0, action: () -> Unit): CallJob {
        return CJob(action, mainHandler).apply {
            // A zero delay on the main thread runs the action before returning. From other threads
            // it is always queued.
            if (delayMillis < 1 && mainHandler.looper.thread === Thread.currentThread()) {
                run()
            } else {
                mainHandler.postDelayed(this, delayMillis)
            }
        }
    }

    fun mainRepeating(milliseconds: Long, action: () -> Unit): CallJob {
        val repeater = CJobRepeating(milliseconds, action, mainHandler)
        repeater.postDelayed()
        return repeater
    }

    /**
     * Post event on Background Thread
     * @param delayMillis milliseconds when this event will be executed
     * @param action the code will be called in Background Thread
     */
    fun post(delayMillis: Long = 0, action: () -> Unit): CallJob {
        return CJob(action, handler).also {
            handler.postDelayed(it, delayMillis)
        }
    }

    /**
     * Post event on Background I/O Thread for operation reading and writing data
     * @param delayMillis milliseconds when this event will be executed
     * @param action the code will be called in I/O Thread
     */
    fun postIO(delayMillis: Long = 0, action: () -> Unit): CallJob {
        return CJob(action, ioHandler).also {
            ioHandler.postDelayed(it, delayMillis)
        }
    }

    /**
     * Repeat event on Background Thread until `cancel()` function will be called in result
     * @param milliseconds interval in milliseconds
     * @param action the code will be called every milliseconds in Background Thread
     */
    fun repeating(milliseconds: Long, action: () -> Unit): CallJob {
        val repeater = CJobRepeating(milliseconds, action, handler)
        repeater.postDelayed()
        return repeater
    }

    /**
     * Post action on Background Thread
     * @param action the code will be called in Background Thread
     */
    fun self(action: () -> Unit): CallJob {
        val wrapperJob = CJob(action, handler)
        // Runs inline when already on the background thread.
        if (handlerThread === Thread.currentThread()) wrapperJob.run()
        else handler.post(wrapperJob)
        return wrapperJob
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun startNetworkMonitor(context: Context) {
        if (networkState == null) {
            // Built once; later calls are ignored.
            networkState = NetworkStateManager.Builder().build(context, ioHandler)
        }
    }

    private class CJob(
        private val action: () -> Unit,
        private val handler: Handler
    ) : CallJob, Runnable {

        override var isActive: Boolean = true

        override fun cancel() {
            if (isActive) {
                // Clearing the flag also makes an already dequeued run a no-op.
                isActive = false
                handler.removeCallbacks(this)
            }
        }

        override fun run() {
            try {
                if (isActive) {
                    // The flag is cleared before the action, so the job runs at most once.
                    isActive = false
                    action()
                }
            } catch (e: Throwable) {
                e.logException(message = "CallHandler")
            }
        }
    }

    private class CJobRepeating(
        private val milliseconds: Long,
        private val action: () -> Unit,
        private val handler: Handler
    ) : CallJob, Runnable {

        override var isActive: Boolean = true

        override fun cancel() {
            if (isActive) {
                isActive = false
                handler.removeCallbacks(this)
            }
        }

        fun postDelayed() {
            // postDelayed returns false when the looper is quitting. The job then reports itself
            // inactive.
            if (!handler.postDelayed(this, milliseconds)) {
                Debug.logError("CallHandler repeating invalid POST")
                isActive = false
            }
        }

        override fun run() {
            try {
                if (isActive) {
                    action()
                    // The next run is scheduled after the action returns, so the period is the
                    // action time plus milliseconds. If the action throws, repetition stops and
                    // the job reports itself inactive.
                    postDelayed()
                }
            } catch (e: Throwable) {
                isActive = false
                e.logException(message = "CallHandler")
            }
        }
    }

    /**
     * Each thread is started before its looper is read, so the handlers can be created.
     */
    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        ioThread.start()
        ioHandler = Handler(ioThread.looper)
    }
}
