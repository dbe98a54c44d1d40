/*
 * Stand-in for the Braviria ad server's events endpoint, which can't be had here: POST /events takes
 * one event as JSON {"appKey", "name", "data"}. StandInServer records each request; this route
 * accepts a well-formed event with 200 and answers anything else with 400.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

public final class BraviriaRoutes {
    public static final String EVENTS = "/events";

    private BraviriaRoutes() {
    }

    public static void register(StandInServer server) {
        server.route(EVENTS, BraviriaRoutes::event);
    }

    static StandInServer.Reply event(StandInServer.Request request) {
        if (!"POST".equals(request.method)) {
            return new StandInServer.Reply(405, "POST only");
        }
        try {
            JSONObject event = new JSONObject(request.body);
            if (event.optString("appKey").isEmpty() || event.optString("name").isEmpty()
                    || event.optJSONObject("data") == null) {
                return new StandInServer.Reply(400, "appKey, name and data are required");
            }
            return new StandInServer.Reply(200, new JSONObject().put("accepted", event.getString("name")).toString());
        } catch (JSONException e) {
            return new StandInServer.Reply(400, "not JSON: " + e.getMessage());
        }
    }
}
