/*
 * Returns the MD5 digest of the string's UTF-8 bytes as lowercase hex, two characters per byte,
 * high nibble first.
 */
package com.cleversolutions.internal

import java.security.MessageDigest

internal fun toMD5Hash(data: String): String {
    val bytes = MessageDigest.getInstance("MD5").digest(data.toByteArray())
    return with(StringBuilder(bytes.size * 2)) {
        val hex = "0123456789abcdef"
        for (i in bytes.indices) {
            append(hex[bytes[i].toInt() shr 4 and 0x0f])
            append(hex[bytes[i].toInt() and 0x0f])
        }
        toString()
    }
}
