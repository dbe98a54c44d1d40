/*
 * Shared part of the billing stand-ins for the store libraries that can't be had here (Samsung IAP
 * under com.samsung.android.sdk.iap.lib, ONE store under com.gaa.sdk, Huawei HMS IAP under
 * com.huawei.hms.iap and com.huawei.hmf.tasks): the small product catalogue they answer from
 * (store-catalogue.json beside this class; ids not in it come back unavailable), the switch that
 * decides whether a purchase is paid, and delivery of their answers on the main looper.
 *
 * Purchases answer UNPAID (the user cancels the store's payment screen). Only test code may set
 * {@link #paid} to true to have the stand-in stores complete purchases as paid, and must set it back
 * to false afterwards; nothing in the SDK or the example sets it.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInStore {

    /** Test code only: while true, the stand-in stores complete purchases as paid. */
    public static volatile boolean paid;

    private static final AtomicLong ORDERS = new AtomicLong();
    private static List<Item> catalogue;

    private StandInStore() {
    }

    /** One catalogue product; kind is "consumable", "nonconsumable" or "subscription". */
    public static final class Item {
        public final String id;
        public final String kind;
        public final String title;
        public final String description;
        public final String price;
        public final String currency;

        Item(JSONObject json) {
            id = json.optString("id");
            kind = json.optString("kind");
            title = json.optString("title");
            description = json.optString("description");
            price = json.optString("price");
            currency = json.optString("currency");
        }

        public boolean isSubscription() {
            return "subscription".equals(kind);
        }

        public boolean isConsumable() {
            return "consumable".equals(kind);
        }

        public long priceMicros() {
            return new BigDecimal(price).movePointRight(6).longValueExact();
        }

        /** The price as a store shows it, e.g. "$0.99". */
        public String displayPrice() {
            return Currency.getInstance(currency).getSymbol() + price;
        }
    }

    /** All catalogue products, in file order. */
    public static synchronized List<Item> all() {
        if (catalogue == null) {
            List<Item> items = new ArrayList<>();
            try (InputStream in = StandInStore.class.getResourceAsStream("store-catalogue.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                JSONArray products = new JSONObject(out.toString(StandardCharsets.UTF_8.name()))
                        .getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    items.add(new Item(products.getJSONObject(i)));
                }
            } catch (Exception e) {
                throw new IllegalStateException("store-catalogue.json unreadable", e);
            }
            catalogue = Collections.unmodifiableList(items);
        }
        return catalogue;
    }

    /** The catalogue product with this id, or null when the store doesn't sell it. */
    public static Item find(String id) {
        for (Item item : all()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** A new order id, unique in this process, e.g. "standin-3". */
    public static String newOrderId() {
        return "standin-" + ORDERS.incrementAndGet();
    }

    /** Runs the answer on the main looper, as the store libraries deliver theirs. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
