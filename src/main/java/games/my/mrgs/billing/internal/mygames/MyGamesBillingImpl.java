/*
 * Implements MyGames billing by delegation. Product queries go to ProductsFetcher with the
 * RestClient and host, and update registration goes to PurchaseUpdatesRegistrar with the context
 * and listener. A purchase is launched by packing the order into a bundle and opening
 * MyGamesBillingActivity, which reports the outcome by broadcast, so launchPurchase itself returns
 * nothing.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.billing.internal.BillingMarker;
import games.my.mrgs.billing.internal.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.PurchaseOrder;
import games.my.mrgs.billing.internal.SkuQuery;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

final class MyGamesBillingImpl extends MyGamesBillingBase {

    private final ProductsFetcher productsFetcher;
    private final PurchaseUpdatesRegistrar purchaseUpdatesRegistrar;

    MyGamesBillingImpl(final Context context, final RestClient client, final MRGSHost host, final OnPurchasesUpdatedListener listener) {
        super();
        this.productsFetcher = new ProductsFetcher(client, host);
        this.purchaseUpdatesRegistrar = new PurchaseUpdatesRegistrar(context, listener);
    }

    @Override
    public final void registerPurchaseUpdates() {
        this.purchaseUpdatesRegistrar.register();
    }

    @Override
    public final void launchPurchase(final Activity activity, final PurchaseOrder order) {
        // The capacity 12 is only a sizing hint; fourteen entries are added. Keys must match the
        // names MyGamesBillingActivity reads from "product.data". "product_id" is not read there
        // directly, but the whole bundle reaches PurchaseDataParser along with the result.
        final Bundle data = new Bundle(12);
        data.putString("product_id", order.getProduct().getProductId());
        data.putString("market_url", order.getProduct().getMarketUrl());
        data.putString("app_id", order.getAppId());
        data.putString("user_id", order.getUserId());
        data.putString("developer_payload", order.getDeveloperPayload());
        data.putString("mygames_auth_token", order.getMyGamesAuthToken());
        data.putString("device_id", order.getDeviceId());
        data.putString("country", order.getCountry());
        data.putString("language", order.getLanguage());

        data.putString("app_version_name", order.getAppVersionName());
        data.putString("app_version_code", order.getAppVersionCode());
        data.putString("app_store_title_key", order.getStoreTitle());
        data.putString("app_appsflyer_id", order.getAppsflyerId());

        data.putString("promo_code", order.getPromoCode());

        final Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        intent.putExtra("product.data", data);
        // Started without requesting a result; the outcome arrives later through the activity's
        // broadcast.
        activity.startActivity(intent);
    }

    @Override
    public final void fetchProducts(final SkuQuery skuQuery, final BillingMarker callback) {
        this.productsFetcher.fetchProducts(skuQuery, callback);
    }

}
