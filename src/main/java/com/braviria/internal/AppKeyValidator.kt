package com.braviria.internal

import java.util.zip.CRC32

/**
 * Checks if provided app key is relevant
 */
internal abstract class AppKeyValidator {
    companion object {
        @Throws(AppKeyException::class)
        fun validate(appKey: String) {
            // Keys are checked in order: non-empty, at least 9 characters, then a "v01" version
            // and "p01" platform prefix, then the check sum in the last two characters.
            if (appKey.isEmpty()) {
                throw AppKeyException("App key cannot be empty.")
            }

            if (appKey.length < 9) {
                throw AppKeyException("App key has invalid length")
            }

            val currentVersion = "v01"
            val platform = "p01"
            val version = appKey.substring(0, 3)
            val appPlatform = appKey.substring(3, 6)
            if (version != currentVersion || appPlatform != platform) {
                throw AppKeyException("Invalid version or platform in AppKey: $appKey")
            }

            try {
                // The last two characters must parse as a number equal to the CRC32 of the rest
                // modulo 100; otherwise AppKeyException. For "v01p01abc97", 97 is parsed and CRC32
                // runs over "v01p01abc".
                val keyWithoutHash = appKey.substring(0, appKey.length - 2)
                val checkSumString = appKey.substring(appKey.length - 2, appKey.length)
                val checkSum = checkSumString.toInt()
                val crc32 = CRC32()
                crc32.update(keyWithoutHash.toByteArray())
                val newCheckSum = (crc32.value % 100)
                if (checkSum.toLong() != newCheckSum) {
                    throw AppKeyException("Invalid check sum in AppKey: $appKey")
                }
            } catch (e: NumberFormatException) {
                throw AppKeyException("Couldn't check sum for app key: $appKey", e)
            }
        }
    }
}
