package games.my.mrgs.billing

/**
 * A store product as loaded by requestProductsInfo. Prices are the store's formatted strings,
 * micros their amounts in millionths of the currency unit.
 */
interface MRGSBillingProduct {
    val sku: String
    val title: String
    val description: String
    val price: String
    val priceMicros: String
    val currency: String
    val type: String

    fun getOriginalPrice(): String
    fun getOriginalPriceMicros(): String
    fun getIntroductoryPrice(): String
    fun getIntroductoryPriceMicros(): String
    fun getIntroductoryPeriod(): String
    fun getIntroductoryPriceCycles(): String
}
