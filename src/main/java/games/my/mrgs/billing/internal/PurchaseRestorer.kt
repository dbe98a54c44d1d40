/*
 * Collects existing Google Play purchases for a list of product types by querying one type at a
 * time with BillingClient.queryPurchasesAsync. restore stores the callback and starts the chain.
 * Each response appends its purchases and triggers the query for the next type. Once all types are
 * used up, the callback receives everything gathered.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList

internal class PurchaseRestorer(
    private val billingClient: BillingClient,
    productTypes: List<String>
) {

    private val purchases = ArrayList<Purchase>()
    private val pendingProductTypes = LinkedList(productTypes)
    private var callback: Consumer<List<Purchase>>? = null

    fun restore(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNextProductType()
    }

    private fun queryNextProductType() {
        val productType = pendingProductTypes.poll()
        if (productType != null) {
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()
            billingClient.queryPurchasesAsync(queryPurchasesParams, ::onPurchasesQueried)
        } else {
            callback?.accept(purchases)
        }
    }

    private fun onPurchasesQueried(result: BillingResult, purchases: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // A failed type is logged and skipped instead of ending the chain, so the callback
            // still gets the purchases of the types that succeeded. For example, types [inapp,
            // subs] with subs failing yield only the inapp purchases.
            this.purchases += purchases
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        queryNextProductType()
    }
}
