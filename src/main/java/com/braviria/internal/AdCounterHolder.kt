package com.braviria.internal

/**
 * Holds the session's revenue stats; callers lock on the holder while they update them.
 */
internal class AdCounterHolder {
    val revenueStats = RevenueStats()
}
