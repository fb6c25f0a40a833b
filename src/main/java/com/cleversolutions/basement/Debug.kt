/*
 * Writes log messages to Android's Log at warning, error and debug levels, under the default "CAS"
 * tag or a tag given by the caller. Two global flags control the output: debug messages are
 * printed only while isDebugBuild is set, and isPrintStackTrace adds a freshly made Error to each
 * warning, error or debug message. Exceptions passed to logException are always logged at error
 * level, whatever the flags.
 */
package com.cleversolutions.basement

import android.util.Log

object Debug {

    /**
     * Attach an Error stack trace to every log message.
     */
    var isPrintStackTrace = false

    /**
     * Enables debug log messages.
     */
    var isDebugBuild = false

    /**
     * Default log tag
     */
    private const val tag = "CAS"

    fun logWarning(message: String) {
        logWarning(tag, message)
    }

    fun logWarning(tag: String, message: String) {
        if (isPrintStackTrace) {
            // The Error is made here, so its stack trace shows the call path that led to this
            // warning.
            Log.w(tag, message, Error())
        } else {
            Log.w(tag, message)
        }
    }

    fun logError(message: String) {
        logError(tag, message)
    }

    fun logError(tag: String, message: String) {
        if (isPrintStackTrace) {
            Log.e(tag, message, Error())
        } else {
            Log.e(tag, message)
        }
    }

    /**
     * A null tag falls back to the default tag, and neither flag is checked, so caught exceptions
     * are never hidden.
     */
    fun logException(tag: String?, message: String, tr: Throwable) {
        Log.e(tag ?: this.tag, "Catched $message", tr)
    }

    fun log(message: String) {
        log(tag, message)
    }

    fun log(tag: String, message: String) {
        // Debug output is dropped completely while isDebugBuild is false, even when stack traces
        // are enabled.
        if (isDebugBuild) {
            if (isPrintStackTrace) {
                Log.d(tag, message, Error())
            } else {
                Log.d(tag, message)
            }
        }
    }

}
