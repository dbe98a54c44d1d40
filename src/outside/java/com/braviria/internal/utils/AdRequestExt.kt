/*
 * Keeps the auction id, instance name and mediation network inside the additionalData map of
 * AdRequest and its Builder, so these details travel without new fields. Each getter returns null
 * when its key is absent or holds a value of another type.
 */
package com.braviria.internal.utils

import com.braviria.InternalAPI
import com.braviria.ads.AdRequest
import com.braviria.internal.ads.AdSystem

private const val AUCTION_ID = "auctionId"
private const val INSTANCE_NAME = "instanceName"
private const val MEDIATION_NETWORK = "mediationNetwork"

@InternalAPI
public var AdRequest.Builder.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String
    set(value) {
        // Null or empty values are ignored, so a stored auction id is never cleared or replaced
        // with an empty string.
        if (!value.isNullOrEmpty()) {
            additionalData[AUCTION_ID] = value
        }
    }

@InternalAPI
public val AdRequest.auctionId: String?
    get() = additionalData[AUCTION_ID] as? String

@InternalAPI
public var AdRequest.Builder.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String
    set(value) {
        // The instance name follows the same rule: null or empty input leaves the stored value
        // unchanged.
        if (!value.isNullOrEmpty()) {
            additionalData[INSTANCE_NAME] = value
        }
    }

@InternalAPI
public val AdRequest.instanceName: String?
    get() = additionalData[INSTANCE_NAME] as? String

@InternalAPI
public var AdRequest.Builder.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem
    set(value) {
        // A null network leaves any stored value in place.
        value?.let { additionalData[MEDIATION_NETWORK] = it }
    }

@InternalAPI
public val AdRequest.mediationNetwork: AdSystem?
    get() = additionalData[MEDIATION_NETWORK] as? AdSystem
