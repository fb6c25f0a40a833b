package com.cleversolutions.basement

/**
 * CASWeakActivity calls onPause when its tracked activity stops, and onResume when one resumes.
 */
interface ApplicationPauseListener {
    /**
     * Called on Main Thread
     */
    fun onPause()

    /**
     * Called on Main Thread
     */
    fun onResume()
}
