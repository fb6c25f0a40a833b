package com.cleversolutions.basement

/**
 * Getting a new non-null value from a lambda expression when it is null.
 */
inline fun <T> T?.ifNull(block: () -> T, changed: (T) -> Unit): T {
    // block runs only when the receiver is null, and changed gets the new value, for example to
    // store it back.
    if (this == null) {
        val newValue = block()
        changed(newValue)
        return newValue
    }
    return this
}

/**
 * Simple way to log any exception.
 * Logged with the "CAS" tag when no tag is given.
 *
 * @param tag log tag. null = use default "CAS"
 * @param message point area start by this message
 */
fun Throwable.logException(tag: String? = null, message: String = "") =
    Debug.logException(tag, message, this)

/**
 * The same as [Throwable.logException], for callers that pass the exception first.
 */
@JvmName("logThrowable")
fun logException(e: Throwable, tag: String? = null, message: String = "") = e.logException(tag, message)
