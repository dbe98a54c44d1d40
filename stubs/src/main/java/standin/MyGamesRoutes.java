/*
 * Stand-in for the MyGames web store's server, which can't be had here, installed on the
 * StandInServer beside it:
 * - POST /mygames/products?appId=... with the form productIds[]=...&appVersion=...: the requested
 *   products that standin/store-catalogue.json beside this class holds (other ids are left out), as
 *   {"response": {"windowTitle": ..., "products": [each product as a JSON string]}}. Each product's
 *   marketUrl is this server's payment page, built from the host the request was sent to.
 * - GET /mygames/pay: a plain payment page that takes no payment. Its "Pay" button answers the
 *   payment screen through the screen's JS interface "MRGSBilling" (mrgsMarketPaymentCallback) with
 *   {"status": "failedPurchase", "detail": ...}; otherwise the user closes it. A request without the
 *   params the screen signs (appId, userId, productId, t, hash) gets a 400 page that moves on to the
 *   store's error page, which the screen takes as invalid params.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MyGamesRoutes {
    public static final String PRODUCTS = "/mygames/products";
    public static final String PAY = "/mygames/pay";
    /** The store's error page, which the payment screen watches for. */
    static final String ERROR_PAGE = "https://portal.example/pub/400.html";

    private MyGamesRoutes() {
    }

    public static void install(StandInServer server) {
        server.route(PRODUCTS, MyGamesRoutes::products);
        server.route(PAY, MyGamesRoutes::pay);
    }

    static StandInServer.Reply products(StandInServer.Request request) throws IOException {
        if (!"POST".equals(request.method)) {
            return new StandInServer.Reply(405, "POST only");
        }
        String appId = request.query.get("appId");
        if (appId == null || appId.isEmpty()) {
            return new StandInServer.Reply(400, "{\"errorText\":\"appId is missing\"}");
        }
        List<String> ids = new ArrayList<>();
        for (String pair : request.body.split("&")) {
            if (pair.startsWith("productIds[]=") || pair.startsWith("productIds%5B%5D=")) {
                ids.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            }
        }
        if (ids.isEmpty()) {
            return new StandInServer.Reply(400, "{\"errorText\":\"productIds is missing\"}");
        }
        try {
            JSONArray catalogue = catalogue().getJSONArray("products");
            JSONArray products = new JSONArray();
            for (String id : ids) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject item = catalogue.getJSONObject(i);
                    if (id.equals(item.getString("id"))) {
                        long micros = Math.round(Double.parseDouble(item.getString("price")) * 1_000_000);
                        products.put(new JSONObject()
                                .put("productId", id)
                                .put("title", item.optString("title"))
                                .put("description", item.optString("description"))
                                .put("price", item.optString("price"))
                                .put("priceMicros", micros)
                                .put("currency", item.optString("currency"))
                                .put("marketUrl", "https://" + request.headers.get("host") + PAY + "?productId=" + id)
                                .toString());
                    }
                }
            }
            JSONObject response = new JSONObject().put("windowTitle", "Stand-in store").put("products", products);
            return new StandInServer.Reply(200, new JSONObject().put("response", response).toString());
        } catch (JSONException e) {
            throw new IOException("store-catalogue.json: " + e.getMessage(), e);
        }
    }

    static StandInServer.Reply pay(StandInServer.Request request) {
        for (String name : new String[]{"appId", "userId", "productId", "t", "hash"}) {
            String value = request.query.get(name);
            if (value == null || value.isEmpty()) {
                return new StandInServer.Reply(400, "<!DOCTYPE html>\n<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                        + ERROR_PAGE + "?missing=" + name + "\"></head><body>Invalid params</body></html>\n");
            }
        }
        String answer = "{\"status\":\"failedPurchase\",\"detail\":\"Payment declined: this store takes no payment.\"}";
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>\n"
                + "<p>Product: " + escape(request.query.get("productId")) + "</p>\n"
                + "<p>This store takes no payment.</p>\n"
                + "<button onclick=\"pay()\">Pay</button>\n"
                + "<script>\nvar answer = " + answer + ";\n"
                + "function pay() { MRGSBilling.mrgsMarketPaymentCallback(JSON.stringify(answer)); }\n"
                + "</script>\n</body></html>\n";
        return new StandInServer.Reply(200, page);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject catalogue() throws IOException, JSONException {
        try (InputStream in = MyGamesRoutes.class.getResourceAsStream("store-catalogue.json")) {
            if (in == null) {
                throw new IOException("store-catalogue.json is missing");
            }
            return new JSONObject(StandInServer.read(in));
        }
    }
}
