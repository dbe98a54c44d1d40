package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * The integration check being built: the params posted to the server.
 */
public final class CheckIntegrationRequest {

    private final MRGSMap postParams = new MRGSMap();

    public void addPostParam(@NonNull String name, Object value) {
        postParams.put(name, value);
    }

    @NonNull
    MRGSMap getPostParams() {
        return postParams;
    }
}
