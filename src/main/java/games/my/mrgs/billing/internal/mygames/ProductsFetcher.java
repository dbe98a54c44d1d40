/*
 * Fetches MyGames product details from the server off the main thread and delivers them on the
 * main thread. fetchProducts queues a task that posts a form-encoded list of SKUs and the app
 * version to the host's products URL. The task parses response.products into MyGamesProductItem
 * objects and hands them, with the optional windowTitle, to the caller's SkuDetailsListener. Any
 * exception during the request or parsing becomes a code 6 result with a null title and list;
 * success carries code 0 "OK".
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.billing.MyGamesBillingService;
import games.my.mrgs.billing.internal.BillingMarker;
import games.my.mrgs.billing.internal.SkuQuery;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductsFetcher  {

    private final RestClient client;
    private final MRGSHost host;

    /**
     * Both outcomes are posted here, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Up to three fetches run in parallel and further ones queue, so callbacks for separate
     * queries may arrive in any order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    ProductsFetcher(final RestClient client, final MRGSHost host) {
        super();
        this.client = client;
        this.host = host;
    }

    /**
     * The marker must implement MyGamesBillingService.SkuDetailsListener; the cast happens inside
     * the posted main-thread runnable, outside the try block.
     */
    final void fetchProducts(final SkuQuery query, final BillingMarker marker) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    StringBuilder builder = new StringBuilder();
                    //noinspection ConstantConditions
                    for (String sku : query.getSkus()) {
                        // Example: SKUs "a" and "b" with app version "1.2" give
                        // "productIds[]=a&productIds[]=b&appVersion=1.2"; the separator is added
                        // only between SKU entries.
                        if (builder.length() != 0) {
                            builder.append("&");
                        }
                        builder.append("productIds").append("[]=").append(sku);
                    }
                    builder.append("&").append("appVersion").append("=").append(MRGSApplication.getInstance().getApplicationVersion());
                    final String postData = builder.toString();
                    final HttpRequest request = new HttpRequest.Builder()
                            .url(host.mygamesProducts(query.getAppId()))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, postData))
                            .build();
                    final HttpResponse response = client.newCall(request).execute();
                    // An unsuccessful response is turned into an exception carrying the HTTP code
                    // and message, so the catch below reports it as code 6.
                    if (!response.isSuccessful()) {
                        final int code = response.code();
                        final String message = response.message();
                        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
                    }
                    final String data = response.body();
                    //noinspection ConstantConditions
                    if (MRGSStringUtils.isEmpty(data)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }
                    // Expected shape: {"response":{"products":[...],"windowTitle":"..."}}. A
                    // missing response or products key throws, and invalid JSON throws
                    // JSONException; all of these are caught below.
                    final JSONObject json = new JSONObject(data);
                    if (!json.has("response")) {
                        throw new IllegalArgumentException("Response is null");
                    }
                    final JSONObject jsonResponse = json.getJSONObject("response");
                    if (!jsonResponse.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }
                    final JSONArray products = jsonResponse.getJSONArray("products");
                    final ArrayList<MyGamesProductItem> list = new ArrayList<>(products.length());
                    for (int i = 0; i < products.length(); i++) {
                        // Each element is read with getString and its text is handed to
                        // MyGamesProductItem; the array order is kept.
                        final String item = products.getString(i);
                        final MyGamesProductItem productItem = new MyGamesProductItem(item);
                        list.add(productItem);
                    }
                    // optString yields an empty string when windowTitle is absent, so success
                    // never passes a null title.
                    final String windowTitle = jsonResponse.optString("windowTitle");
                    final BillingResult.BillingResultBuilder resultBuilder = new BillingResult.BillingResultBuilder();
                    resultBuilder.setMessage("OK");
                    resultBuilder.setResponseCode(0);
                    final BillingResult result = new BillingResult(resultBuilder);
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            ((MyGamesBillingService.SkuDetailsListener) marker).handleSkuDetails(result, windowTitle, list);
                        }
                    });
                } catch (final Throwable throwable) {
                    // Catching Throwable routes every failure, including network and parse errors,
                    // to the listener as code 6; a null exception message becomes "Unknown error".
                    String message = throwable.getMessage();
                    if (null == message) {
                        message = "Unknown error";
                    }
                    final BillingResult.BillingResultBuilder resultBuilder = new BillingResult.BillingResultBuilder();
                    resultBuilder.setMessage(message);
                    resultBuilder.setResponseCode(6);
                    final BillingResult result = new BillingResult(resultBuilder);
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            ((MyGamesBillingService.SkuDetailsListener) marker).handleSkuDetails(result, null, null);
                        }
                    });
                }
            }
        });
    }

}
