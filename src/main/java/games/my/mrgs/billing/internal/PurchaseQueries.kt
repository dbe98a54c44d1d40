/*
 * Extends PurchaseClient with a query that gathers purchases of the "inapp" type and then the
 * "subscription" type into one list. Each request is sent only after the previous one answers, and
 * the listener gets a single combined response.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import java.util.LinkedList
import java.util.Queue

internal fun PurchaseClient.queryAllPurchases(
    listener: QueryPurchasesListener
) {
    // Purchases are queried as "inapp" and then as "subscription".
    val types = LinkedList(listOf("inapp", "subscription"))
    queryPurchasesRecursively(types, this, listener, ArrayList())
}

private fun queryPurchasesRecursively(
    queue: Queue<String>,
    client: PurchaseClient,
    listener: QueryPurchasesListener,
    allPurchases: MutableList<PurchaseData>
) {
    // poll removes the next type, so each pass shrinks the queue; onPurchasesPage recurses only
    // while the queue is non-empty.
    client.queryPurchasesAsync(queue.poll()) { result, purchases ->
        onPurchasesPage(listener, allPurchases, queue, client, result, purchases)
    }
}

private fun onPurchasesPage(
    callback: QueryPurchasesListener,
    allPurchases: MutableList<PurchaseData>,
    queue: Queue<String>,
    client: PurchaseClient,
    result: IapResult,
    list: List<PurchaseData>?
) {
    // A failure ends the chain at once and passes on only this response's list, so purchases
    // gathered for earlier types are not delivered.
    if (result.isFailure) {
        callback.onPurchasesResponse(result, list)
        return
    }

    // A successful response must carry a non-null list. The final callback reuses the last result
    // object together with the accumulated list.
    allPurchases += list!!
    if (queue.isEmpty()) {
        callback.onPurchasesResponse(result, allPurchases)
    } else {
        queryPurchasesRecursively(queue, client, callback, allPurchases)
    }
}
