/*
 * Describes one ad impression reported by mediation. It carries identifiers, the networks
 * involved, revenue with its precision and currency, the country, and extra string pairs.
 */
package com.braviria.internal.mediation

import com.braviria.InternalAPI

@InternalAPI
public interface MediationImpressionData {
    public val auctionId: String?
    public val adUnit: String?
    public val placement: String?
    public val instanceId: String?
    public val adUnitName: String?
    public val monetizationNetwork: String?
    public val mediationNetwork: String?
    public val revenue: Double
    public val precision: String?
    public val currency: String?
    public val country: String?
    public val additionalData: Map<String, String>
}
