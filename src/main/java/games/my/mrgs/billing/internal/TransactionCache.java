/*
 * Keeps validation results in shared preferences as one JSON string for each user and transaction
 * pair, so a later lookup with the same pair finds them after a restart. saveTransaction writes
 * validation.toJson() under key(...), and findTransaction reads that entry and rebuilds it.
 * Neither method throws: errors are logged, and an absent or unreadable entry gives null.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONObject;

/**
 * Validations of non-consumable purchases, kept per transaction and user across launches, so that
 * a restored purchase skips the server.
 */
public final class TransactionCache {

    private static final String PREFERENCES = "mrgs.billing.transactions";

    private SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(PREFERENCES);
    }

    public void saveTransaction(CachedValidation validation) {
        try {
            // apply() writes in the background; an exception from toJson or the editor is only
            // logged, and the entry is then missing.
            preferences().edit()
                    .putString(key(validation.getTransactionId(), validation.getUserId()), validation.toJson().toString())
                    .apply();
        } catch (Exception e) {
            MRGSLog.error("TransactionCache couldn't save " + validation.getTransactionId(), e);
        }
    }

    public CachedValidation findTransaction(String transactionId, String userId) {
        String json = preferences().getString(key(transactionId, userId), null);
        if (json == null) {
            return null;
        }
        try {
            return new CachedValidation(new JSONObject(json));
        } catch (Exception e) {
            MRGSLog.error("TransactionCache couldn't read " + transactionId, e);
            return null;
        }
    }

    /**
     * Example: user "u1" and transaction "t9" give the key "u1\nt9". A null part becomes the text
     * "null" through string concatenation.
     */
    private static String key(String transactionId, String userId) {
        return userId + "\n" + transactionId;
    }
}
