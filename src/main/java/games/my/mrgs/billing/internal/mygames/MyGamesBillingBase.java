/*
 * Defines the MyGames billing operations: registering for purchase updates, launching a purchase
 * and fetching products. Its Builder assembles MyGamesBillingImpl from a Context, RestClient,
 * MRGSHost and OnPurchasesUpdatedListener, and it refuses to build until all four are set.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.billing.internal.BillingMarker;
import games.my.mrgs.billing.internal.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.PurchaseOrder;
import games.my.mrgs.billing.internal.SkuQuery;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public abstract class MyGamesBillingBase {

    public abstract void registerPurchaseUpdates();

    public abstract void launchPurchase(Activity activity, PurchaseOrder order);

    public abstract void fetchProducts(SkuQuery skuQuery, BillingMarker callback);

    /**
     * The context is not checked here; a null context fails only when build is called.
     */
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private RestClient restClient;
        private MRGSHost host;
        private OnPurchasesUpdatedListener listener;

        Builder(final Context context) {
            super();
            this.context = context;
        }

        public final Builder setRestClient(final RestClient client) {
            this.restClient = client;
            return this;
        }

        public final Builder setHost(final MRGSHost host) {
            this.host = host;
            return this;
        }

        public final Builder setListener(final OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each missing dependency throws an IllegalArgumentException naming it, checked in the
         * order context, client, host, listener. Setters may be called in any order, and a later
         * call replaces an earlier value.
         */
        public final MyGamesBillingBase build() {
            if (null == context) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (null == restClient) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (null == host) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (null == listener) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new MyGamesBillingImpl(context, restClient, host, listener);
        }

    }

}
