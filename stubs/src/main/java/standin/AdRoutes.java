/*
 * Stand-in for the ad server that gives the MRGS adverts their campaigns, which can't be had here.
 * POST /advertising/campaign?appId=... with the advert's settings as JSON (isrcInstanceId and the
 * rest): the campaign that standin/campaigns.json beside this class holds for that instance id as
 * {"campaign": {...}}, or 204 No Content (no fill) for an instance id it doesn't hold.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public final class AdRoutes {
    public static final String CAMPAIGN = "/advertising/campaign";

    private AdRoutes() {
    }

    public static void install(StandInServer server) {
        server.route(CAMPAIGN, AdRoutes::campaign);
    }

    static StandInServer.Reply campaign(StandInServer.Request request) throws IOException {
        if (!"POST".equals(request.method)) {
            return new StandInServer.Reply(405, "POST only");
        }
        String appId = request.query.get("appId");
        if (appId == null || appId.isEmpty()) {
            return new StandInServer.Reply(400, "appId is missing");
        }
        try {
            String instanceId = new JSONObject(request.body).optString("isrcInstanceId");
            if (instanceId.isEmpty()) {
                return new StandInServer.Reply(400, "isrcInstanceId is missing");
            }
            JSONObject campaign = campaigns().optJSONObject(instanceId);
            if (campaign == null) {
                return new StandInServer.Reply(204, "");
            }
            return new StandInServer.Reply(200, new JSONObject().put("campaign", campaign).toString());
        } catch (JSONException e) {
            return new StandInServer.Reply(400, "not JSON: " + e.getMessage());
        }
    }

    private static JSONObject campaigns() throws IOException, JSONException {
        try (InputStream in = AdRoutes.class.getResourceAsStream("campaigns.json")) {
            if (in == null) {
                throw new IOException("campaigns.json is missing");
            }
            return new JSONObject(StandInServer.read(in));
        }
    }
}
