/*
 * Reads fields out of a validation response JSON that comes in one of two layouts: values at the
 * top level, or values nested under a "response" object whose "products" array holds one entry per
 * product. Each getter checks the top-level key first and then falls back to the nested form. When
 * neither form has the value, it returns an empty string, zero or false. isCache records whether
 * the result came from a stored copy. A result counts as successful only when it has neither an
 * "error" key nor an "errorText" key.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

/**
 * Результат выполнения валидации транзакции.
 */
class ValidationResult(
    private val originalJson: JSONObject,
    private val isCache: Boolean
) {
    companion object {
        private const val ERROR = "error"
        private const val ERROR_TEXT = "errorText"
    }

    /**
     * Skips non-object entries in the products array, and returns an empty list when "response" or
     * "products" is absent.
     */
    private fun getProducts(): ArrayList<JSONObject> {
        val result = ArrayList<JSONObject>()
        val json = originalJson.optJSONObject("response")
        if (json != null) {
            val array = json.optJSONArray("products")
            if (array != null) {
                for (i in 0 until array.length()) {
                    val productJson = array.optJSONObject(i)
                    if (productJson != null) {
                        result.add(productJson)
                    }
                }
            }
        }
        return result
    }

    fun getError(): String {
        return when {
            // "error" takes precedence when both keys are present, and an empty string means
            // neither is.
            originalJson.has(ERROR) -> originalJson.optString(ERROR)
            originalJson.has(ERROR_TEXT) -> originalJson.optString(ERROR_TEXT)
            else -> ""
        }
    }

    fun getOriginalJson(): JSONObject {
        return originalJson
    }

    fun getSqOrProductId(): String {
        // A top-level "sq" wins. Otherwise the first product's productId is used, and an empty
        // products list gives an empty string.
        val sq = if (originalJson.has("sq")) originalJson.optString("sq", "") else null
        return if (sq != null) {
            sq
        } else {
            val list = if (originalJson.has("sq")) {
                listOf(originalJson.optString("sq", ""))
            } else {
                val products = getProducts()
                ArrayList<String>(products.size).apply {
                    val it = products.iterator()
                    while (it.hasNext()) {
                        val json = it.next()
                        add(json.optString("productId") as String)
                    }
                }
            }
            (list as List<*>).firstOrNull() as String?
                ?: ""
        }
    }

    fun getTransactionId(): String {
        // Falls back to response.transactionId, and to an empty string when neither key is
        // present.
        return if (originalJson.has("transactionId")) {
            originalJson.optString("transactionId", "")
        } else {
            val json = originalJson.optJSONObject("response")
            return if (json != null) {
                json.optString("transactionId", "")
            } else {
                ""
            }
        }
    }

    fun getPaymentAmount(): Double {
        // Without a top-level value, the amounts of all products are summed, and a product lacking
        // the key adds 0; for example, products with 1.5 and 2.0 give 3.5.
        return if (originalJson.has("paymentAmount")) {
            originalJson.optDouble("paymentAmount", 0.0)
        } else {
            var price = 0.0
            val it = getProducts().iterator()
            while (it.hasNext()) {
                val json = it.next()
                price += json.optDouble("paymentAmount", 0.0)
            }
            price
        }
    }

    fun isCache(): Boolean {
        return isCache
    }

    fun isTestPurchase(): Boolean {
        // The top-level flag is numeric and counts as true only for 1, while the nested flag is
        // read as a boolean. A missing "response" object gives false.
        return if (originalJson.has("isTestPurchase")) {
            originalJson.optInt("isTestPurchase", 0) == 1
        } else {
            val json = originalJson.optJSONObject("response") ?: return false
            json.optBoolean("isTestPurchase")
        }
    }

    fun isSuccess(): Boolean {
        return !originalJson.has("error") && !originalJson.has("errorText")
    }

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
