package com.braviria.internal

/**
 * Impressions counted in this session with their highest and running average revenue.
 */
internal class RevenueStats {
    var count: Int = 0
    var maxRevenue: Double = 0.0
    var avgRevenue: Double = 0.0
}
