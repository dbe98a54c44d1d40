/*
 * Saves an ad error against the ad info's id on the background dispatcher. Any Exception thrown
 * while reading the repository or saving is logged rather than rethrown.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import kotlinx.coroutines.withContext

internal class ErrorReportAction(private val controller: AdController,
                                 private val info: AddInfo,
                                 private val error: AptError,
) {

    suspend fun run() {
        try {
            val repository = controller.repository
            val uuid = info.id
            withContext(AptDispatchers.background.value) {
                repository.saveError(uuid, error)
            }
        } catch (e: Exception) {
            ErrorReporter.ADS.error(e) { "Failed to report ad error" }
        }
    }
}
