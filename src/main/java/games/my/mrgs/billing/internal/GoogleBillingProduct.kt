/*
 * Wraps one Play Billing ProductDetails as a BillingProductBase and exposes its id, title,
 * description, type, price, currency and offer token. Each price-related getter first checks the
 * one-time purchase offer. If that offer is absent, the getter falls back to a single subscription
 * offer picked by selectSubscriptionOffer and reads that offer's first pricing phase. With neither
 * offer, the getter returns an empty string. The picked subscription offer is cached in a field,
 * so later getters reuse it without rescanning.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails

class GoogleBillingProduct(
    private val originalProduct: ProductDetails,
    private val productType: String
) : BillingProductBase() {
    /**
     * Cache for selectSubscriptionOffer; it stays null until an offer without an offer id has been
     * found.
     */
    private var subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails? = null

    fun getOriginalProduct(): ProductDetails {
        return originalProduct
    }

    /**
     * Token handed to the purchase flow by the service. When one-time offer details exist, the
     * value comes from them and subscription offers are never consulted; with no qualifying offer
     * at all, the token is an empty string.
     */
    val offerToken: String
        get() {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) {
                return offerDetails.zza()
            }
            val subscriptionOffer = selectSubscriptionOffer()
            return subscriptionOffer?.offerToken ?: ""
        }
    override val currency: String
        get() {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) {
                return offerDetails.priceCurrencyCode
            }
            val subscriptionOffer = selectSubscriptionOffer()
            if (subscriptionOffer != null) {
                // Only the first pricing phase of the chosen offer is read, and any later phases
                // are ignored; price and priceMicros below do the same.
                return subscriptionOffer.pricingPhases.pricingPhaseList[0].priceCurrencyCode
            }
            return ""
        }
    override val description: String
        get() = originalProduct.description
    override val price: String
        get() {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) {
                return offerDetails.formattedPrice
            }
            val subscriptionOffer = selectSubscriptionOffer()
            if (subscriptionOffer != null) {
                return subscriptionOffer.pricingPhases.pricingPhaseList[0].formattedPrice
            }
            return ""
        }
    override val priceMicros: String
        get() {
            val offerDetails = originalProduct.oneTimePurchaseOfferDetails
            if (offerDetails != null) {
                return offerDetails.priceAmountMicros.toString()
            }
            val subscriptionOffer = selectSubscriptionOffer()
            if (subscriptionOffer != null) {
                return subscriptionOffer.pricingPhases.pricingPhaseList[0].priceAmountMicros
                    .toString()
            }
            return ""
        }
    override val sku: String
        get() = originalProduct.productId
    override val title: String
        get() = originalProduct.title
    override val type: String
        get() = productType

    // Picks and caches the first subscription offer that has no offer id
    private fun selectSubscriptionOffer(): ProductDetails.SubscriptionOfferDetails? {
        // A cached offer is returned at once, so the offer list is scanned at most until a match
        // is stored.
        if (subscriptionOfferDetails != null) {
            return subscriptionOfferDetails
        }
        val offers = originalProduct.subscriptionOfferDetails
        // A product with no subscription offers, such as a one-time product, gets back the cached
        // value, which is null at this point.
        if (offers.isNullOrEmpty()) {
            return subscriptionOfferDetails
        }
        for (offer in offers) {
            // In Play Billing, an offer with a null offer id is the base plan offer. Offers that
            // carry an id are skipped, and the first null-id offer wins.
            if (offer.offerId == null) {
                subscriptionOfferDetails = offer
                break
            }
        }
        return subscriptionOfferDetails
    }

    override fun toString(): String {
        return "MRGSBillingProduct(" +
                "originalProduct=$originalProduct" +
                ", productType=$productType)"
    }
}
