package com.cleversolutions.basement

/**
 * A job posted by [CallHandler].
 */
interface CallJob {
    /** False once the job has run or was cancelled. */
    val isActive: Boolean

    fun cancel()
}
