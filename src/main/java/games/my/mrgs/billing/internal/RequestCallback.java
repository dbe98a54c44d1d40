package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

/**
 * A billing that validates its receipts through the transfer manager; the module hands it the
 * server's answers with the request map that was sent.
 */
public interface RequestCallback {

    void requestSuccess(ValidationResult result, MRGSMap params);

    /**
     * @param sku the "sq" of the answer, or null when the server wasn't reached
     */
    void requestFail(int code, String message, String sku, MRGSMap params);
}
