/*
 * Loads Google Play product details for a set of (productId, type) pairs and turns them into
 * GoogleBillingProduct objects. The init block splits the ids into an inapp query and a subs
 * query, queued inapp first. collect stores the callback and starts the chain, and each response
 * handler sends the next queued query, so one request is in flight at a time. When the queue is
 * empty, the accumulated list goes to onSuccess. The first failed response goes to onFailed, and
 * the queries still queued are not sent.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair
import java.util.LinkedList
import java.util.TreeMap

internal class ProductDetailsLoader(
    private val billingClient: BillingClient,
    products: Set<MRGSPair<String, String>>
) : Collector<List<GoogleBillingProduct>> {
    /**
     * Maps each product id to the type the caller asked for, used to tag each returned detail. A
     * later pair with the same id overwrites an earlier one.
     */
    private val productTypes = TreeMap<String, String>()
    private val details = ArrayList<GoogleBillingProduct>(products.size)
    private val pendingQueries = LinkedList<MRGSPair<String, List<Product>>>()
    private var callback: Collector.ResultCallback<List<GoogleBillingProduct>>? = null

    init {
        val inappProducts = ArrayList<Product>()
        val subsProducts = ArrayList<Product>()

        products.forEach { product ->
            productTypes[product.first] = product.second
            val queryProducts = Product.newBuilder().setProductId(product.first)
            // Any type other than SUBS, including unknown strings, is queried as INAPP.
            if (BillingClient.ProductType.SUBS == product.second) {
                queryProducts.setProductType(BillingClient.ProductType.SUBS)
                subsProducts.add(queryProducts.build())
            } else {
                queryProducts.setProductType(BillingClient.ProductType.INAPP)
                inappProducts.add(queryProducts.build())
            }
        }

        // Empty groups are not queued, so an empty product set makes collect report onSuccess at
        // once with an empty list.
        if (inappProducts.isNotEmpty()) {
            pendingQueries += MRGSPair(BillingClient.ProductType.INAPP, inappProducts)
        }
        if (subsProducts.isNotEmpty()) {
            pendingQueries += MRGSPair(BillingClient.ProductType.SUBS, subsProducts)
        }
    }

    private fun queryNextProducts() {
        val pair = pendingQueries.poll()
        if (pair != null) {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(pair.second)
                .build()
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, ::onProductDetailsQueried)
        } else {
            callback?.onSuccess(details)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<GoogleBillingProduct>>) {
        // The callback is kept in a field because results arrive later through
        // onProductDetailsQueried.
        this.callback = callback
        queryNextProducts()
    }

    private fun onProductDetailsQueried(result: BillingResult, productDetailsList: List<ProductDetails>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val iterator = productDetailsList.iterator()
            while (iterator.hasNext()) {
                val productDetails = iterator.next()
                val productId = productDetails.productId
                details.add(
                    GoogleBillingProduct(productDetails, productTypes[productId]!!)
                )
            }
            queryNextProducts()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")

            val code = result.responseCode
            val message = result.debugMessage
            val error = MRGSBillingError.google(
                code, if (message.isEmpty()) "Error loading skuDetails. Response code: $code" else message
            )
            callback?.onFailed(error)
        }
    }
}
