/*
 * Lazily builds the log text for a file skipped as already present, naming the file and its URL.
 */
package com.braviria.internal

import java.net.URL

internal class SkippedFileLoadMessage(private val fileName: String, private val url: URL) :
    () -> String {
    override fun invoke(): String {
        return "Skipped loading file, cause it's already exist: $fileName - $url"
    }
}
