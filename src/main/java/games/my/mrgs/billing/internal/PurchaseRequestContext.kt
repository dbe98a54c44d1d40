package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingProduct

/**
 * Контекст запроса на покупку.
 *
 * @param userId идентификатор пользователя, на имя которого идет покупка
 * @param product покупаемый продукт
 * @param originalRequest оригинальный запрос на покупку
 *
 */
internal class PurchaseRequestContext<out Product : MRGSBillingProduct>(
    private val userId: String,
    private val product: Product,
    private val originalRequest: MRGSBankPurchaseRequest
) {
    /**
     * Read once at construction. An empty Optional becomes null.
     */
    private val developerPayload: String? = originalRequest.developerPayload.orElse(null)

    /**
     * @return оригинальная полезная нагрузка.
     */
    fun getDeveloperPayload(): String? {
        return developerPayload
    }

    fun getOriginalRequest(): MRGSBankPurchaseRequest {
        return originalRequest
    }

    fun getProduct(): Product {
        return product
    }

    fun getUserId(): String {
        return userId
    }
}
