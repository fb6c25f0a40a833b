package com.cleversolutions.example

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs the Unity piece under Robolectric: an activity stands in for Unity's, and each step of the
 * main looper is a frame that calls [UnityExample.update], until the banner has been hidden.
 */
@RunWith(RobolectricTestRunner::class)
class UnityRun {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val unity = UnityExample(activity, System.getProperty("example.managerId"))
        val end = System.currentTimeMillis() + 120_000
        while (!unity.done && System.currentTimeMillis() < end) {
            unity.update()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        println(if (unity.done) "Unity example finished" else "Unity example timed out")
    }
}
