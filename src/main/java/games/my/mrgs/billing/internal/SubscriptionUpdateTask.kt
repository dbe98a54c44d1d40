/*
 * Swaps a subscription the user holds for the one in the pending request. run asks the billing
 * client for owned subscriptions and picks the purchase whose products include the old product's
 * sku. It passes that purchase's token to launch, which builds a flow with immediate time
 * proration and the pending product with its offer token. After a successful launch the pending
 * request is stored on the service and its payload is saved under the new sku. A failure at any
 * step goes to service.onPurchaseFailed and ends the task.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGS
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSStringUtils

/**
 * Replaces a subscription the user owns with the requested one: finds the old subscription's
 * purchase token, then launches the flow with SubscriptionUpdateParams. Run once connected, on the
 * UI thread.
 */
internal class SubscriptionUpdateTask(
    private val service: GoogleBillingService,
    private val oldProduct: GoogleBillingProduct,
    private val pending: PurchaseRequestContext<GoogleBillingProduct>,
    private val activity: Activity
) : Runnable {

    override fun run() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // The callback runs when the query answers, not inside run, so run returns before any flow
        // is launched.
        service.billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = MRGSBillingError.google(result.responseCode, "queryPurchases with error: $result")
                // Failures before the launch are reported against the old product, because the new
                // one has not been offered to the user yet.
                service.onPurchaseFailed(oldProduct, null, null, error)
                return@queryPurchasesAsync
            }
            // If several owned purchases list the old sku, only the first in the returned list is
            // replaced.
            val oldPurchase = purchases.firstOrNull { it.products.contains(oldProduct.sku) }
            if (oldPurchase == null) {
                val error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription")
                service.onPurchaseFailed(oldProduct, null, null, error)
                return@queryPurchasesAsync
            }
            launch(oldPurchase.purchaseToken)
        }
    }

    private fun launch(oldPurchaseToken: String) {
        val product = pending.getProduct()
        val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldSkuPurchaseToken(oldPurchaseToken)
            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            .build()
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.getOriginalProduct())
            .setOfferToken(product.offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .setSubscriptionUpdateParams(updateParams)
        var accountId = pending.getOriginalRequest().obfuscatedAccountId
        // When the request has no account id of its own, the MD5 of the user id stands in for it.
        if (MRGSStringUtils.isEmpty(accountId)) {
            accountId = MRGS.md5(pending.getUserId())
        }
        // The profile id is set only inside this branch, so a request with a profile id but no
        // usable account id sends neither.
        if (MRGSStringUtils.isNotEmpty(accountId)) {
            flowParams.setObfuscatedAccountId(accountId)
            val profileId = pending.getOriginalRequest().obfuscatedProfileId
            if (MRGSStringUtils.isNotEmpty(profileId)) {
                flowParams.setObfuscatedProfileId(profileId)
            }
        }
        val result = service.billingClient.launchBillingFlow(activity, flowParams.build())
        // The pending request and payload are recorded only after a successful launch, so a
        // refused launch leaves service.pendingPurchase as it was.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            service.pendingPurchase = pending
            service.getPayloadStorage().putPayload(
                product.sku, pending.getUserId(), pending.getDeveloperPayload(), pending.getOriginalRequest().promoCode
            )
        } else {
            val error = MRGSBillingError.google(result.responseCode, "launchBillingFlow with error: $result")
            // This failure is reported for the new product, unlike the query failures above, which
            // name the old one.
            service.onPurchaseFailed(product, null, null, error)
        }
    }
}
