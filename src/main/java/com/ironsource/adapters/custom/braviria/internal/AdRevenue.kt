/*
 * Turns one ironSource ImpressionData record into the MediationImpressionData shape. Most fields
 * are copied directly, the mediation network and currency are fixed constants, and three optional
 * values are folded into a string map.
 */
package com.ironsource.adapters.custom.braviria.internal

import com.braviria.internal.mediation.MediationImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionData

private const val MEDIATION_NETWORK = "ironsource"
private const val CURRENCY = "USD"

internal class AdRevenue(impressionData: ImpressionData) : MediationImpressionData {
    override val monetizationNetwork = impressionData.adNetwork
    override val mediationNetwork = MEDIATION_NETWORK
    override val revenue = impressionData.revenue
    override val currency = CURRENCY
    override val precision = impressionData.precision
    override val country = impressionData.country
    override val instanceId = impressionData.instanceId
    override val adUnitName = impressionData.instanceName
    override val adUnit = impressionData.adUnit
    override val placement = impressionData.placement
    override val auctionId = impressionData.auctionId
    /**
     * Nulls become empty strings, so every key is always present with a String value;
     * lifetimeRevenue is turned into a string before that fallback.
     */
    override val additionalData = mapOf(
        "segment_name" to (impressionData.segmentName ?: ""),
        "lifetime_revenue" to (impressionData.lifetimeRevenue?.toString() ?: ""),
        "ab" to (impressionData.ab ?: "")
    )
}
