/*
 * Stand-in for the SDK core's server routes (transfer manager, remote config, integration check,
 * metrics, promo codes, Google payment validation, GDPR events, and the privacy and terms pages that
 * the agreement links to), installed on the StandInServer beside it. Each route records what it receives (the server does) and answers from
 * the request: the transfer endpoint echoes "action" and "sq"; the remote config is read from
 * standin/remote-config.json beside this class. Purchases are validated as unpaid and promo codes as
 * invalid; only test code may turn validation to paid (setValidationPaid). The privacy and terms
 * pages are plain pages that name the project id and language they were asked for.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public final class CoreRoutes {

    private static volatile boolean validationPaid = false;

    private CoreRoutes() {
    }

    /** Test code only: validation answers paid (true) or unpaid (false, the default). */
    public static void setValidationPaid(boolean paid) {
        validationPaid = paid;
    }

    public static void install(StandInServer server) {
        server.route("/transfer", CoreRoutes::transfer);
        server.route("/config", CoreRoutes::config);
        server.route("/integration/check", request -> forApp(request, () -> {
            JSONObject body = json(request);
            JSONArray checked = new JSONArray();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                checked.put(keys.next());
            }
            return ok(new JSONObject().put("status", "OK").put("checked", checked));
        }));
        server.route("/metrics", request -> forApp(request, () -> {
            JSONArray metrics = json(request).optJSONArray("metrics");
            return ok(new JSONObject().put("status", "OK").put("received", metrics == null ? 0 : metrics.length()));
        }));
        server.route("/promo/check", request -> forApp(request, () -> {
            String code = json(request).optString("promocode");
            if (code.isEmpty()) {
                return new StandInServer.Reply(400, new JSONObject().put("error", "promocode is missing").toString());
            }
            return ok(new JSONObject().put("response", new JSONObject().put("status", "INVALID").put("promocode", code)));
        }));
        server.route("/payments/google", request -> forApp(request, () -> googleValidation(json(request))));
        for (String page : new String[]{"/privacy", "/terms"}) {
            server.route(page, request -> new StandInServer.Reply(200, "<html><body><h1>" + page.substring(1)
                    + "</h1><p>Project " + request.query.get("project") + ", language " + request.query.get("lang")
                    + "</p></body></html>"));
        }
        server.route("/gdpr/event", request -> reply(() -> ok(new JSONObject().put("status", "OK"))));
    }

    private static StandInServer.Reply transfer(StandInServer.Request request) throws IOException {
        return forApp(request, () -> {
            String action = request.query.get("action");
            String sq = request.query.get("sq");
            JSONObject reply = new JSONObject().put("action", action).put("sq", sq);
            if (action == null || action.isEmpty()) {
                return new StandInServer.Reply(400, reply.put("errorText", "action is missing").toString());
            }
            switch (action) {
                case "BankCheckReceipt":
                    JSONObject post = json(request);
                    if (!validationPaid) {
                        return ok(reply.put("errorText", "purchase is not paid"));
                    }
                    JSONObject product = post.optJSONObject("product");
                    return ok(reply.put("transactionId", post.optString("transactionId"))
                            .put("paymentAmount", product == null ? 0 : product.optDouble("price", 0)));
                case "BankFinishReceipt":
                case "BankPayLog":
                    return ok(reply);
                default:
                    return new StandInServer.Reply(400, reply.put("errorText", "unknown action").toString());
            }
        });
    }

    private static StandInServer.Reply config(StandInServer.Request request) throws IOException {
        return forApp(request, () -> {
            try (InputStream in = CoreRoutes.class.getResourceAsStream("remote-config.json")) {
                if (in == null) {
                    return new StandInServer.Reply(404, "no config");
                }
                return new StandInServer.Reply(200, StandInServer.read(in));
            }
        });
    }

    private static StandInServer.Reply googleValidation(JSONObject post) throws JSONException {
        String transactionId = post.optString("transactionId");
        if (!validationPaid) {
            return ok(new JSONObject().put("error", "purchase is not paid").put("transactionId", transactionId));
        }
        JSONArray products = new JSONArray();
        JSONArray params = post.optJSONArray("productParams");
        for (int i = 0; params != null && i < params.length(); i++) {
            JSONObject item = params.getJSONObject(i);
            products.put(new JSONObject().put("productId", item.optString("productId"))
                    .put("paymentAmount", item.optDouble("price", 0)));
        }
        return ok(new JSONObject().put("response",
                new JSONObject().put("transactionId", transactionId).put("products", products)));
    }

    private interface Answer {
        StandInServer.Reply answer() throws IOException, JSONException;
    }

    /** Requests to the API must name their app. */
    private static StandInServer.Reply forApp(StandInServer.Request request, Answer answer) throws IOException {
        String appId = request.query.get("appId");
        if (appId == null || appId.isEmpty()) {
            return new StandInServer.Reply(400, "{\"errorText\":\"appId is missing\"}");
        }
        return reply(answer);
    }

    /** A body that isn't JSON is a bad request. */
    private static StandInServer.Reply reply(Answer answer) throws IOException {
        try {
            return answer.answer();
        } catch (JSONException e) {
            return new StandInServer.Reply(400, "{\"errorText\":\"bad request\"}");
        }
    }

    private static JSONObject json(StandInServer.Request request) throws JSONException {
        return request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body);
    }

    private static StandInServer.Reply ok(JSONObject body) {
        return new StandInServer.Reply(200, body.toString());
    }
}
