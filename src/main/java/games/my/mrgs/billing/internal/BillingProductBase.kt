/*
 * Base product type that fixes all introductory price fields to empty strings and defaults the
 * original price to the current price. Equality and hash both use the sku, read through
 * GoogleBillingProduct.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

abstract class BillingProductBase : MRGSBillingProduct {

    final override fun getIntroductoryPriceCycles(): String {
        return ""
    }

    final override fun getIntroductoryPeriod(): String {
        return ""
    }

    final override fun getIntroductoryPrice(): String {
        return ""
    }

    final override fun getIntroductoryPriceMicros(): String {
        return ""
    }

    override fun getOriginalPrice(): String {
        return price
    }

    override fun getOriginalPriceMicros(): String {
        return priceMicros
    }

    /**
     * Uses the same sku as equals, so equal products hash alike.
     */
    final override fun hashCode(): Int {
        return (this as GoogleBillingProduct).sku.hashCode()
    }

    final override fun equals(other: Any?): Boolean {
        return when {
            this === other -> {
                true
            }
            // Objects of different runtime classes are never equal, even when their skus match.
            javaClass != other?.javaClass -> {
                false
            }
            else -> {
                (this as GoogleBillingProduct).sku == (other as GoogleBillingProduct).sku
            }
        }
    }

}
