package com.cleversolutions.example

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the example app under Robolectric, which plays Android's part: it starts the activity and
 * idles the main looper until the rewarded ad has closed. The manager ID comes from the system
 * property example.managerId; without it the example runs in demo mode.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val intent = Intent().putExtra(ExampleActivity.EXTRA_MANAGER_ID, System.getProperty("example.managerId"))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 120_000
        while (!activity.done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        println(if (activity.done) "Example finished" else "Example timed out")
    }
}
