/*
 * Stores, per product id, a small JSON record of the developer payload and the current user id in
 * a named shared-preferences file. putPayload writes the record, and getPayload and
 * retrieveUserFromPayload each read one field back through a shared parser.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Optional;

import org.json.JSONObject;

/**
 * The developer payload of each product's purchase in progress, with the user who started it;
 * kept across launches, as a purchase may complete in a later one.
 */
public final class PayloadStorage {

    private static final String PREFERENCES = "mrgs.billing.payloads";

    private SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(PREFERENCES);
    }

    public void putPayload(String productId, String payload) {
        try {
            JSONObject record = new JSONObject();
            // putOpt skips null values, so a null payload or user id leaves that key out and the
            // later read returns empty.
            record.putOpt("payload", payload);
            record.putOpt("userId", MRGSUsers.getInstance().getCurrentUserId());
            // A second purchase of the same product overwrites the earlier record; apply writes
            // asynchronously.
            preferences().edit().putString(productId, record.toString()).apply();
        } catch (Exception e) {
            MRGSLog.error("PayloadStorage couldn't save the payload of " + productId, e);
        }
    }

    public Optional<String> getPayload(String productId) {
        return read(productId, "payload");
    }

    public Optional<String> retrieveUserFromPayload(String productId) {
        return read(productId, "userId");
    }

    private Optional<String> read(String productId, String field) {
        if (productId == null) {
            return Optional.empty();
        }
        String json = preferences().getString(productId, null);
        if (json == null) {
            return Optional.empty();
        }
        try {
            JSONObject record = new JSONObject(json);
            // A present key is read as a string, while a missing key, a missing record, a null
            // product id or unparsable JSON all give an empty Optional.
            return Optional.ofNullable(record.has(field) ? record.getString(field) : null);
        } catch (Exception e) {
            MRGSLog.error("PayloadStorage couldn't read the payload of " + productId, e);
            return Optional.empty();
        }
    }
}
