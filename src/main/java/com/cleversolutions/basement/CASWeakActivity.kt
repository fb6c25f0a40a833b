/*
 * Tracks the app's current foreground activity through a weak reference. It turns lifecycle
 * callbacks into pause and resume events for every listener in pauseListeners. set creates the
 * single instance on its first call, which registers the callbacks; later calls only swap the
 * tracked activity. Stopping the tracked activity fires onPause. A resume fires onResume after a
 * pause, or when a different activity comes forward. The companion also checks installed packages
 * through the tracked activity's package manager.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import java.lang.ref.WeakReference

class CASWeakActivity private constructor(
    activity: Activity
) : Application.ActivityLifecycleCallbacks {

    /**
     * Holds the first activity's application context strongly, so it outlives that activity.
     */
    val context: Context = activity.applicationContext
    /**
     * Weak, so tracking never keeps an activity alive; get returns null once it is collected.
     */
    private var weakActivity: WeakReference<Activity> = WeakReference(activity)
    private var paused = false

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
        instance = this
    }

    fun get(): Activity? {
        return weakActivity.get()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // Resuming the same activity after only onPause fires nothing, since onActivityPaused does
        // not set paused. Moving from A to B fires onResume because B differs from A.
        val changed = paused || weakActivity.get() != activity
        weakActivity = WeakReference(activity)
        if (changed) {
            paused = false
            Debug.log("Main activity are resumed")
            var node = pauseListeners.root
            while (node != null) {
                val next = node.next
                try {
                    // A failing listener is logged and the rest still run.
                    node.value.onResume()
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Stops of untracked activities are ignored, such as A stopping after B was resumed.
        if (weakActivity.get() == activity) {
            paused = true
            Debug.log("Main activity are paused")
            var node = pauseListeners.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onPause()
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    companion object {
        var instance: CASWeakActivity? = null
            private set

        val pauseListeners = Event<ApplicationPauseListener>()

        /**
         * Returns the sorted indexes into bundlesList of the packages that are installed. It
         * returns an empty array when the list is empty, no activity is tracked, or the lookup
         * throws.
         */
        fun filterInstalledApps(bundlesList: List<String>): IntArray {
            if (bundlesList.isEmpty()) return IntArray(0)
            try {
                val pm = instance?.get()?.packageManager ?: return IntArray(0)
                @Suppress("DEPRECATION")
                val packageInfo = pm.getInstalledPackages(PackageManager.GET_META_DATA) ?: return IntArray(0)
                val indexesList = ArrayList<Int>()
                packageInfo.forEach { info ->
                    try {
                        val packageName = info.packageName
                        bundlesList.forEachIndexed { index, bundle ->
                            // improve performance for long strings
                            if (packageName.length == bundle.length && packageName == bundle) {
                                indexesList.add(index)
                                // Leaves this package's inner loop, so a duplicated bundle name
                                // yields only its first index: for ["a","b","a"] with "a"
                                // installed, the result is [0].
                                return@forEach
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }
                return indexesList.toIntArray().apply { sort() }
            } catch (e: Throwable) {
                e.logException("filterInstalledApps")
            }
            return IntArray(0)
        }

        /**
         * Returns 1 if the package is installed and 0 otherwise. It also returns 0 when no
         * activity is tracked or the lookup throws.
         */
        fun hasInstalled(bundle: String): Int {
            try {
                val pm = instance?.get()?.packageManager ?: return 0
                @Suppress("DEPRECATION")
                val packageInfo = pm.getInstalledPackages(PackageManager.GET_META_DATA) ?: return 0
                packageInfo.forEach { info ->
                    try {
                        if (info.packageName == bundle) {
                            return 1
                        }
                    } catch (e: Throwable) {
                    }
                }
                return 0
            } catch (e: Throwable) {
                e.logException("filterInstalledApps")
            }
            return 0
        }

        /**
         * Later calls keep the first context, the registration and the paused flag.
         */
        fun set(activity: Activity) {
            instance?.let {
                it.weakActivity = WeakReference(activity)
            } ?: CASWeakActivity(activity)
        }
    }
}
