package com.braviria.internal

/**
 * Runs once the SDK has started for the mediation adapter: impression listening is switched on.
 */
internal suspend fun InitializeCoroutine(adapter: BraviriaMediationAdapter) {
    adapter.activateImpressionListening()
}
