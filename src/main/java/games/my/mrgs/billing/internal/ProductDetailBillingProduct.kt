/*
 * Adapts a ProductDetail from the com.gaa.sdk.iap library into a BillingProduct by copying its
 * fields once in the init block. The product type comes from the caller rather than from the
 * detail; the store's own type stays available through getStoreProductType.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.BillingProduct
import java.util.Currency

internal class ProductDetailBillingProduct(
    private val productDetail: ProductDetail,
    productType: String
) : BillingProduct() {
    fun getStoreProductType(): String {
        return productDetail.type
    }

    fun getProductInfoJson(): String {
        return productDetail.originalJson
    }

    init {
        sku = productDetail.productId
        title = productDetail.title
        // If the price string parses as a number, the display price becomes that string plus a
        // space and the symbol Currency reports for priceCurrencyCode. A non-numeric price, or a
        // currency code that Currency.getInstance rejects, leaves the raw price string.
        price = productDetail.price.toDoubleOrNull()?.let {
            try {
                val priceCurrency = productDetail.priceCurrencyCode
                val currency = Currency.getInstance(priceCurrency)
                val currencySymbol = currency.symbol
                "${productDetail.price} $currencySymbol"
            } catch (e: Exception) {
                MRGSLog.error("ProductDetail#getLocalizedPrice failed: ${e.message}", e)
                productDetail.price
            }
        } ?: run {
            productDetail.price
        }
        originalPriceMicros = productDetail.priceAmountMicros
        priceMicros = originalPriceMicros
        currency = productDetail.priceCurrencyCode
        rawPurchaseInfo = productDetail.originalJson
        type = productType
    }
}
