/*
 * Exception for targeted ads; every message gets the prefix TargetAds, with no separator.
 */
package com.cleversolutions.ads.targetad

class TargetAdException : Exception {

    constructor(message: String) : super("TargetAds$message")

    constructor(message: String, innerException: Throwable) : super("TargetAds$message", innerException)

}
